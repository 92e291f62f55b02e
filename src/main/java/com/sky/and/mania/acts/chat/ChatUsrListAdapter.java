/*
 * Supplies the rows of a chat's member list, drawn from `row_chat_usr`, with each row's nickname,
 * status text and permission label. When it is built with `isMine` true, rows for members other
 * than the current user also show a management area holding a remove button and an action button.
 * The row and both buttons all send a `SkyEvent` with the parent view, the clicked view and the
 * position to one listener, which can tell them apart by the view id. `replaceOne` and `deleteOne`
 * find a row by USR_SEQ. Thumbnails are loaded and circled through the same
 * `ChangImgLoaderInterface` callbacks as the chat list adapter.
 */
package com.sky.and.mania.acts.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ChatUsrListAdapter extends BaseAdapter  implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private Context base = null;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/**
	 * Fixed at construction; decides whether the management buttons can appear at all.
	 */
	private boolean ismine = false;
	
	public ChatUsrListAdapter(Context base, boolean isMine) {
		super();
		this.base = base;
		ismine = isMine;
	}
	
	public void setOnSkyListener(OnSkyListener osl)
	{
		this.osl = osl;
	}
	
	/**
	 * Merges `one` into the first row with the same USR_SEQ; when nothing matches, the list is
	 * unchanged but is still refreshed.
	 */
	public void replaceOne(SkyDataMap one)
	{
		for(int i=0;i<source.size();i++)
		{
			if(source.get(i).isEqual("USR_SEQ", one.getAsString("USR_SEQ")))
			{
				source.get(i).putAll(one);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first row whose USR_SEQ matches.
	 */
	public void deleteOne(SkyDataMap one)
	{
		for(int i=0;i<source.size();i++)
		{
			if(source.get(i).isEqual("USR_SEQ", one.getAsString("USR_SEQ")))
			{
				source.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// An empty list gives 0 rows, with no placeholder.
		if(source == null || source.size() == 0) return 0;
		return source.size();
	}
	
	public void setList(SkyDataList list)
	{
		source.clear();
		addAll(list);
	}
	
	public void removeAll()
	{
		source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList list)
	{
		source.addAll(list);
		notifyDataSetChanged();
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
		// Inflates a new row when there is nothing to recycle or the recycled view lacks
		// `ivUsrImg`.
		if (convertView == null || convertView.findViewById(R.id.ivUsrImg) == null) {
			LayoutInflater linflater = (LayoutInflater) base
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = linflater.inflate(
					R.layout.row_chat_usr,
					null);
		}
		SkyDataMap one = (SkyDataMap) getItem(position);
		final int cpos = position;
		final View cview = parent;
		
		LinearLayout layRow = (LinearLayout) convertView.findViewById(R.id.layRow);
		ImageView ivUsrImg = (ImageView) convertView.findViewById(R.id.ivUsrImg);
		TextView tvNick = (TextView)convertView.findViewById(R.id.tvNick);
		TextView tvEtc = (TextView)convertView.findViewById(R.id.tvEtc);
		TextView tvStsSt = (TextView)convertView.findViewById(R.id.tvStsSt);
		View layMnt = (View)convertView.findViewById(R.id.layMnt);
		// Management buttons appear only for the owner's view and never on the current user's own
		// row.
		if(ismine && !doc.git().isMe(one))
		{
			layMnt.setVisibility(View.VISIBLE);
			Button butRemove = (Button)convertView.findViewById(R.id.butRemove);
			Button butAction = (Button)convertView.findViewById(R.id.butAction);
			// Action label: an unapproved member gets "승인"; an approved member with write rights
			// gets "읽기", and one without gets "쓰기".
			if(one.isEqual("APR_YN", "Y"))
			{
				if(one.isEqual("WRI_RIG_YN", "Y"))
				{
					butAction.setText("읽기");
				}else{
					butAction.setText("쓰기");
				}
			}else{
				butAction.setText("승인");
			}

			// Both buttons send the same kind of event as a row tap; the handler tells them apart
			// by `v.getId()`.
			butRemove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(cview, v, cpos);
					if (osl != null) {
						osl.OnSkyEvent(se);
					}
				}
			});
			
			butAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(cview, v, cpos);
					if (osl != null) {
						osl.OnSkyEvent(se);
					}
				}
			});
		}else{
			// Hiding the area covers recycled views whose buttons were made visible for an earlier
			// row.
			layMnt.setVisibility(View.GONE);
		}
		
		ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl,
				this, 50);
				
		tvNick.setText(one.getAsString("NICK"));
		tvStsSt.setText(one.getAsString("USR_STS_ST"));
		// Approved members show their read or read-write rights in the weak colour; unapproved
		// members show a pending-approval label in the context colour.
		if(one.isEqual("APR_YN", "Y"))
		{
			if(one.isEqual("WRI_RIG_YN", "Y"))
			{
				tvEtc.setText("읽기,쓰기 권한");
			}else{
				tvEtc.setText("읽기 권한");
			}
			tvEtc.setTextColor(base.getResources().getColor(R.color.color_text_weak));
		}else{
			tvEtc.setText("가입승인 신청중");
			tvEtc.setTextColor(base.getResources().getColor(R.color.color_context));
		}
		
		layRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SkyEvent se = new SkyEvent(cview, v, cpos);
				if (osl != null) {
					osl.OnSkyEvent(se);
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
		// Circles profile thumbnails and returns every other image unchanged.
		if (urlid == R.string.prfThumbImgUrl) {
			// 프로필 이미지인 경우 둥근 이미지로 가공한다.
			return Util.getCircledBitmap(bitmap);
		} else { // 다른 종류의 이미지는 그대로 반환.
			return bitmap;
		}
	}

	@Override
	public int changCacheSecond(int urlid) {
		// Each kind of image takes its cache lifetime in seconds from its own integer resource.
		if (urlid == R.string.prfThumbImgUrl) {
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		} else if(urlid == R.string.emoIcoUrl){
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}else {
			return base.getResources().getInteger(
					R.integer.defaultImgAliveSeconds);
		}
	}

	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
		// Applies the bitmap only when the target is an `ImageView` and the bitmap is not null.
		if (v instanceof ImageView && bitmap != null && v != null) {
			((ImageView) v).setImageBitmap(bitmap);
		}
	}
}
