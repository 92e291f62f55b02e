package com.sky.and.mania.acts.oneln;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;

/**
 * Lines of the one-line wall, oldest first. My lines show a delete button; others' lines show the
 * author's photo and nick. A line holds its text and an emoticon (EMO_CD) or a picture (FIL_SEQ).
 * The host (a CommonActivity) loads the images.
 */
public class OnelineListAdapter extends BaseAdapter {
	private Context base;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;

	public OnelineListAdapter(Context context) {
		base = context;
	}

	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}

	/** ONL_SEQ of the newest (last) line, or 0 when empty. */
	public int getMaxSeq() {
		return source.size() == 0 ? 0 : source.get(source.size()-1).getAsInt("ONL_SEQ");
	}

	/** ONL_SEQ of the oldest (first) line, or 0 when empty. */
	public int getMinSeq() {
		return source.size() == 0 ? 0 : source.get(0).getAsInt("ONL_SEQ");
	}

	/** New lines may be posted at any time, so the bottom can always ask for more. */
	public boolean getHasMore() {
		return true;
	}

	/** Older lines go in front. */
	public void addBefore(SkyDataList list) {
		source.addAll(0, list);
		notifyDataSetChanged();
	}

	public void addAfter(SkyDataList list) {
		source.addAll(list);
		notifyDataSetChanged();
	}

	/** Position of the line with that ONL_SEQ, or -1. */
	public int getIndexOf(String seq) {
		for(int i = 0; i < source.size(); i++){
			if(source.get(i).isEqual("ONL_SEQ", seq)) return i;
		}
		return -1;
	}

	public void removeAll() {
		source.clear();
		notifyDataSetChanged();
	}

	/** Removes the line with the ONL_SEQ that one carries. */
	public void deleteOne(SkyDataMap one) {
		int idx = getIndexOf(one.getAsString("ONL_SEQ"));
		if(idx >= 0) source.remove(idx);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return source.size();
	}

	@Override
	public Object getItem(int position) {
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(base).inflate(R.layout.row_oneline, null);
		}
		SkyDataMap one = source.get(position);
		// The event carries the list, the tapped view and the row position.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(osl != null) osl.OnSkyEvent(new SkyEvent(parent, v, position));
			}
		};
		boolean mine = doc.git().isMe(one);
		convertView.findViewById(R.id.layMy).setVisibility(mine ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.layYou).setVisibility(mine ? View.GONE : View.VISIBLE);
		TextView tvCnt;
		ImageView ivEmo, ivImg;
		if(mine){
			tvCnt = (TextView)convertView.findViewById(R.id.tvMyCnt);
			ivEmo = (ImageView)convertView.findViewById(R.id.ivMyEmo);
			ivImg = (ImageView)convertView.findViewById(R.id.ivMyImg);
			convertView.findViewById(R.id.butDel).setOnClickListener(ocl);
		}else{
			tvCnt = (TextView)convertView.findViewById(R.id.tvYouCnt);
			ivEmo = (ImageView)convertView.findViewById(R.id.ivYouEmo);
			ivImg = (ImageView)convertView.findViewById(R.id.ivYouImg);
			ImageView ivUsrYouImg = (ImageView)convertView.findViewById(R.id.ivUsrYouImg);
			ivUsrYouImg.setImageResource(R.drawable.unkown_prf);
			ivUsrYouImg.setOnClickListener(ocl);
			ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrYouImg, R.string.prfThumbImgUrl, (ChangImgLoaderInterface)base, 50);
			((TextView)convertView.findViewById(R.id.tvYouNick)).setText(one.getAsString("NICK"));
		}
		tvCnt.setText(one.getAsString("CNT"));
		tvCnt.setVisibility(one.checkSt("CNT") ? View.VISIBLE : View.GONE);
		tvCnt.setOnClickListener(ocl);
		ivEmo.setVisibility(one.checkSt("EMO_CD") ? View.VISIBLE : View.GONE);
		ChangImgLoader.getInstance().addToList(one.getAsString("EMO_CD"), ivEmo, R.string.emoIcoUrl, (ChangImgLoaderInterface)base);
		ivImg.setVisibility(one.checkSt("FIL_SEQ") ? View.VISIBLE : View.GONE);
		ivImg.setImageResource(R.drawable.img_null_169img);
		ivImg.setOnClickListener(ocl);
		ChangImgLoader.getInstance().addToList(one.getAsString("FIL_SEQ"), ivImg, R.string.TlkImgUrl, (ChangImgLoaderInterface)base, 400);
		return convertView;
	}
}
