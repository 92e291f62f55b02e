package com.sky.and.mania.acts.common;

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
 * Messages (local TLK_CNT rows) of one talk, oldest first. Mine show on the right, others' on the
 * left with nick and profile; a row holds text, an emoticon, a picture (FIL_SEQ) and/or a Drive
 * link, and the number of members who have not read it yet (UN_RED_NUM). Taps on the row, the
 * picture and the text go to the listener with the list as source. ChatDlgListAdapter draws a
 * channel's messages the same way.
 */
public class TalkDlgAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	protected Context base = null;
	protected SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;

	public TalkDlgAdapter(Context base) {
		super();
		this.base = base;
	}

	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}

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
		SkyDataMap one = (SkyDataMap) getItem(position);
		View.OnClickListener click = tap(parent, position);
		convertView = messageRow(R.layout.row_talk_dlg, one, convertView, click);
		convertView.findViewById(R.id.layRow).setOnClickListener(click);
		((TextView) convertView.findViewById(doc.git().isMe(one) ? R.id.tvMyRed : R.id.tvYouRed)).setText(one.getAsInt("UN_RED_NUM") > 0 ? one.getAsString("UN_RED_NUM") : "");
		return convertView;
	}

	/** Reports a tap on a view of row position to the listener, with the list as source. */
	protected View.OnClickListener tap(final View list, final int position) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if (osl != null) {
					osl.OnSkyEvent(new SkyEvent(list, v, position));
				}
			}
		};
	}

	/** A message row of that layout: my side, or the sender's side with nick and photo. */
	protected View messageRow(int layout, SkyDataMap one, View row, View.OnClickListener click) {
		if (row == null) {
			row = LayoutInflater.from(base).inflate(layout, null);
		}
		boolean me = doc.git().isMe(one);
		row.findViewById(R.id.layMy).setVisibility(me ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.layYou).setVisibility(me ? View.GONE : View.VISIBLE);
		if (me) {
			setBody(one, row, R.id.tvMyCnt, R.id.ivMyEmo, R.id.ivMyImg, R.id.tvMyLnk, click);
		} else {
			setBody(one, row, R.id.tvYouCnt, R.id.ivYouEmo, R.id.ivYouImg, R.id.tvYouLnk, click);
			((TextView) row.findViewById(R.id.tvYouNick)).setText(one.getAsString("NICK"));
			ImageView ivUsrYouImg = (ImageView) row.findViewById(R.id.ivUsrYouImg);
			ivUsrYouImg.setImageResource(R.drawable.unkown_prf);
			ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrYouImg, R.string.prfThumbImgUrl, this, 50);
		}
		return row;
	}

	/** Fills one side of the row: each part shows only when the message has it. */
	private void setBody(final SkyDataMap one, View row, int cntId, int emoId, int imgId, int lnkId, View.OnClickListener click) {
		TextView tvCnt = (TextView) row.findViewById(cntId);
		tvCnt.setVisibility(one.checkSt("CNT") ? View.VISIBLE : View.GONE);
		tvCnt.setText(one.getAsString("CNT"));
		tvCnt.setOnClickListener(click);

		ImageView ivEmo = (ImageView) row.findViewById(emoId);
		ivEmo.setImageBitmap(null);
		ivEmo.setVisibility(one.checkSt("EMO_CD") ? View.VISIBLE : View.GONE);
		ChangImgLoader.getInstance().addToList(one.getAsString("EMO_CD"), ivEmo, R.string.emoIcoUrl, this);

		ImageView ivImg = (ImageView) row.findViewById(imgId);
		ivImg.setImageBitmap(null);
		ivImg.setVisibility(one.getAsInt("FIL_SEQ") > 0 ? View.VISIBLE : View.GONE);
		ChangImgLoader.getInstance().addToList(one.getAsString("FIL_SEQ"), ivImg, R.string.TlkImgUrl, this, 300);
		ivImg.setOnClickListener(click);

		// A Drive link opens the shared item in the browser or the Drive app.
		TextView tvLnk = (TextView) row.findViewById(lnkId);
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
		}
		return bitmap;
	}

	@Override
	public int changCacheSecond(int urlid) {
		if (urlid == R.string.prfThumbImgUrl) {
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		} else if (urlid == R.string.emoIcoUrl) {
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}
		return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
		if (v instanceof ImageView && bitmap != null) {
			((ImageView) v).setImageBitmap(bitmap);
		}
	}
}
