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
 * number of joined users, which TalkDlg compares with JON_NUM. BlockMemAdapter shows its users
 * the same way.
 */
public class JoinUserAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	protected Context base = null;
	protected SkyDataList source = new SkyDataList();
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
		return userRow(R.layout.row_join_user, R.id.layRow, position, convertView, parent);
	}

	/**
	 * A row of that layout with the user's photo (ivUsrImg) and nick (tvNick). A tap on the view
	 * tapId goes to the listener with the list as source.
	 */
	protected View userRow(int layout, int tapId, final int position, View row, final ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(base).inflate(layout, null);
		}
		SkyDataMap one = source.get(position);
		ImageView ivUsrImg = (ImageView) row.findViewById(R.id.ivUsrImg);
		// A reused row must not keep the previous user's photo while this one loads.
		ivUsrImg.setImageResource(R.drawable.unkown_prf);
		ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
		((TextView) row.findViewById(R.id.tvNick)).setText(one.getAsString("NICK"));
		row.findViewById(tapId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (osl != null) {
					osl.OnSkyEvent(new SkyEvent(parent, v, position));
				}
			}
		});
		return row;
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
