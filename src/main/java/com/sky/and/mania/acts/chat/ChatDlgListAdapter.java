package com.sky.and.mania.acts.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.sky.and.util.Util;

/**
 * Message rows of one channel, oldest first. My messages show on the right, others' on the left
 * with nick and profile; a row holds text, an emoticon, a picture (FIL_SEQ) and/or a Drive link.
 * Taps on the image, text and delete views go to the listener with the list as source.
 */
public class ChatDlgListAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private Context base = null;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/** The viewer owns the channel, so others' messages get a delete button too. */
	private boolean ismine = false;

	public ChatDlgListAdapter(Context base) {
		super();
		this.base = base;
	}

	public void setOnSkyListener(OnSkyListener osl)
	{
		this.osl = osl;
	}

	public void setMine(boolean b)
	{
		ismine = b;
		notifyDataSetChanged();
	}

	/** CHT_CNT_SEQ of the newest row, 0 when empty. */
	public int getMaxSeq()
	{
		if (source.size() == 0) return 0;
		return source.get(source.size() - 1).getAsInt("CHT_CNT_SEQ");
	}

	/** CHT_CNT_SEQ of the oldest row, 0 when empty. */
	public int getMinSeq()
	{
		if (source.size() == 0) return 0;
		return source.get(0).getAsInt("CHT_CNT_SEQ");
	}

	/** Drops from list the rows this adapter already holds. */
	public void genDupList(SkyDataList list)
	{
		for (int i = list.size() - 1; i >= 0; i--)
		{
			if (getIndexOf(list.get(i).getAsString("CHT_CNT_SEQ")) >= 0) list.remove(i);
		}
	}

	/** Puts older rows in front. */
	public void addBefore(SkyDataList list)
	{
		source.addAll(0, list);
		notifyDataSetChanged();
	}

	/** Appends newer rows. */
	public void addAfter(SkyDataList list)
	{
		source.addAll(list);
		notifyDataSetChanged();
	}

	/** Position of the row with that CHT_CNT_SEQ, or -1. */
	public int getIndexOf(String cntSeq)
	{
		for (int i = 0; i < source.size(); i++)
		{
			if (source.get(i).isEqual("CHT_CNT_SEQ", cntSeq)) return i;
		}
		return -1;
	}

	/** Removes the row with the CHT_CNT_SEQ of one (a deleted message). */
	public void deleteOne(SkyDataMap one)
	{
		int idx = getIndexOf(one.getAsString("CHT_CNT_SEQ"));
		if (idx >= 0) source.remove(idx);
		notifyDataSetChanged();
	}

	/** Same as deleteOne, for a message deleted by someone else (CHT_CNT_DEL push). */
	public void removeOne(SkyDataMap one)
	{
		deleteOne(one);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater linflater = (LayoutInflater) base
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = linflater.inflate(R.layout.row_chat_dlg, null);
		}
		final SkyDataMap one = (SkyDataMap) getItem(position);
		final int cpos = position;
		final View cview = parent;
		View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				SkyEvent se = new SkyEvent(cview, v, cpos);
				if (osl != null) {
					osl.OnSkyEvent(se);
				}
			}
		};

		boolean me = doc.git().isMe(one);
		convertView.findViewById(R.id.layMy).setVisibility(me ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.layYou).setVisibility(me ? View.GONE : View.VISIBLE);
		View butDel;
		if (me) {
			setBody(one, convertView, R.id.tvMyCnt, R.id.ivMyEmo, R.id.ivMyImg, R.id.tvMyLnk, click);
			butDel = convertView.findViewById(R.id.butMyDel);
			butDel.setVisibility(View.VISIBLE);
		} else {
			setBody(one, convertView, R.id.tvYouCnt, R.id.ivYouEmo, R.id.ivYouImg, R.id.tvYouLnk, click);
			((TextView)convertView.findViewById(R.id.tvYouNick)).setText(one.getAsString("NICK"));
			ImageView ivUsrYouImg = (ImageView)convertView.findViewById(R.id.ivUsrYouImg);
			ivUsrYouImg.setImageResource(R.drawable.unkown_prf);
			ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrYouImg, R.string.prfThumbImgUrl, this, 50);
			ivUsrYouImg.setOnClickListener(click);
			// Only the channel owner may delete others' messages.
			butDel = convertView.findViewById(R.id.butYouDel);
			butDel.setVisibility(ismine ? View.VISIBLE : View.GONE);
		}
		butDel.setOnClickListener(click);
		return convertView;
	}

	/** Fills one side of the row: each part shows only when the message has it. */
	private void setBody(final SkyDataMap one, View row, int cntId, int emoId, int imgId, int lnkId, View.OnClickListener click)
	{
		TextView tvCnt = (TextView)row.findViewById(cntId);
		tvCnt.setVisibility(one.checkSt("CNT") ? View.VISIBLE : View.GONE);
		tvCnt.setText(one.getAsString("CNT"));
		tvCnt.setOnClickListener(click);

		ImageView ivEmo = (ImageView)row.findViewById(emoId);
		ivEmo.setImageBitmap(null);
		ivEmo.setVisibility(one.checkSt("EMO_CD") ? View.VISIBLE : View.GONE);
		ChangImgLoader.getInstance().addToList(one.getAsString("EMO_CD"), ivEmo, R.string.emoIcoUrl, this);

		ImageView ivImg = (ImageView)row.findViewById(imgId);
		ivImg.setImageBitmap(null);
		ivImg.setVisibility(one.checkSt("FIL_SEQ") ? View.VISIBLE : View.GONE);
		ChangImgLoader.getInstance().addToList(one.getAsString("FIL_SEQ"), ivImg, R.string.TlkImgUrl, this, 300);
		ivImg.setOnClickListener(click);

		// A Drive link opens the shared item in the browser or the Drive app.
		TextView tvLnk = (TextView)row.findViewById(lnkId);
		tvLnk.setVisibility(one.checkSt("LNK_ID") ? View.VISIBLE : View.GONE);
		tvLnk.setText(one.getAsString("LNK_TIT"));
		tvLnk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				base.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://drive.google.com/open?id=" + one.getAsString("LNK_ID"))));
			}
		});
	}

	/**************************************************************/
	/* 이미지 로딩 처리 관련 */
	/**************************************************************/
	@Override
	public Context getContext() {
		return base;
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int urlid) {
		if (urlid == R.string.prfThumbImgUrl) {
			return Util.getCircledBitmap(bitmap);
		} else {
			return bitmap;
		}
	}

	@Override
	public int changCacheSecond(int urlid) {
		if (urlid == R.string.prfThumbImgUrl) {
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		} else if(urlid == R.string.emoIcoUrl){
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}else {
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}

	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
		if (v instanceof ImageView && bitmap != null && v != null) {
			((ImageView) v).setImageBitmap(bitmap);
		}
	}
}
