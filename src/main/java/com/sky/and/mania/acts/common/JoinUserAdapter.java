package com.sky.and.mania.acts.common;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

/**
 * The users joined in a talk (side panel of TalkDlg). No placeholder row: getCount is the true
 * number of joined users, which TalkDlg compares with JON_NUM.
 */
public class JoinUserAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private Context base = null;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;

	public JoinUserAdapter(Context base) {
		super();
		this.base = base;
	}

	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}

	/** A null list leaves the adapter empty. */
	public void setList(SkyDataList list) {
		source.clear();
		source.addAll(list);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater linflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = linflater.inflate(R.layout.row_join_user, null);
		}
		SkyDataMap one = (SkyDataMap) getItem(position);
		final int cpos = position;
		final View cview = parent;

		ImageView ivUsrImg = (ImageView) convertView.findViewById(R.id.ivUsrImg);
		ivUsrImg.setImageResource(R.drawable.unkown_prf);
		ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
		((TextView) convertView.findViewById(R.id.tvNick)).setText(one.getAsString("NICK"));

		convertView.findViewById(R.id.layRow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (osl != null) {
					osl.OnSkyEvent(new SkyEvent(cview, v, cpos));
				}
			}
		});
		return convertView;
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
		return Util.getCircledBitmap(bitmap);
	}

	@Override
	public int changCacheSecond(int urlid) {
		return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
	}

	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
		if (v instanceof ImageView && bitmap != null) {
			((ImageView) v).setImageBitmap(bitmap);
		}
	}
}
