/*
 * Supplies the rows of a chat channel list from a `SkyDataList` of `SkyDataMap` rows, and also
 * handles image loading for those rows. An empty source still counts as one item, drawn as a "no
 * data" row, so the list never appears blank. Each filled row shows the title, nickname, member
 * count and an unread badge, coloured by JON_YN. Row taps go to the registered `OnSkyListener` as
 * a `SkyEvent` carrying the parent view, the tapped view and the position. As the
 * `ChangImgLoaderInterface`, it circles profile thumbnails and picks cache lifetimes from integer
 * resources.
 */
package com.sky.and.mania.acts.chat;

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

public class ChatListAdapter extends BaseAdapter  implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private Context base = null;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/**
	 * Starts as true and is only stored and returned here.
	 */
	private boolean hasMore = true;
	
	public ChatListAdapter(Context base) {
		super();
		this.base = base;
	}
	
	/**
	 * Returns the BRD_SEQ of the last row, or -1 when the list is empty or that value is negative;
	 * for example, a last BRD_SEQ of 57 gives 57, and -5 gives -1.
	 */
	public int getLastKey() {
		int seq = -1;
		if (source == null || source.size() == 0) {
			seq = -1;
		} else {
			seq = source.get(source.size() - 1).getAsInt("BRD_SEQ");
			if (seq < 0) {
				seq = -1;
			}
		}
		return seq;
	}
	
	/**
	 * Returns the live list; changes made to it directly do not call `notifyDataSetChanged`.
	 */
	public SkyDataList getSource()
	{
		return source;
	}
	
	public void setHasMore(boolean b)
	{
		hasMore = b;
	}
	
	public boolean getHasMore()
	{
		return hasMore;
	}
	
	public void setOnSkyListener(OnSkyListener osl)
	{
		this.osl = osl;
	}

	@Override
	public int getCount() {
		// Reports 1 for an empty source so that `getView` can draw the placeholder row.
		if(source == null || source.size() == 0) return 1;
		return source.size();
	}
	
	/**
	 * Replaces the contents, with a single refresh through `addAll`.
	 */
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
		// Hands back an empty map for the placeholder position, so callers never get null.
		if(source == null || source.size() == 0) return new SkyDataMap();
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The placeholder row is inflated fresh on every call and never reuses `convertView`.
		if(source == null || source.size() == 0)
		{
			LayoutInflater linflater = (LayoutInflater) base
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = linflater.inflate(
					R.layout.row_nodata, null);
			TextView tvText = (TextView) convertView.findViewById(R.id.tvText);
			tvText.setText("채널이 없습니다.");
			return convertView;
		}else{
			// A recycled view may be the placeholder row, which has no `ivUsrImg`; in that case a
			// real chat row is inflated instead.
			if (convertView == null || convertView.findViewById(R.id.ivUsrImg) == null) {
				LayoutInflater linflater = (LayoutInflater) base
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = linflater.inflate(
						R.layout.row_chat,
						null);
			}
		}
		SkyDataMap one = (SkyDataMap) getItem(position);
		final int cpos = position;
		final View cview = parent;

		View layRow = (View) convertView.findViewById(R.id.layRow);
		ImageView ivUsrImg = (ImageView) convertView.findViewById(R.id.ivUsrImg);
		TextView tvTit = (TextView)convertView.findViewById(R.id.tvTit);
		TextView tvNick = (TextView)convertView.findViewById(R.id.tvNick);
		TextView tvEtc = (TextView)convertView.findViewById(R.id.tvEtc);
		TextView tvBadgeNum = (TextView)convertView.findViewById(R.id.tvBadgeNum);
		// Joined rows (JON_YN "Y") use the context colour for all three texts; other rows use the
		// normal text colours.
		if(one.isEqual("JON_YN", "Y")){
			tvTit.setTextColor(base.getResources().getColor(R.color.color_context));
			tvNick.setTextColor(base.getResources().getColor(R.color.color_context));
			tvEtc.setTextColor(base.getResources().getColor(R.color.color_context));
		}else{
			tvTit.setTextColor(base.getResources().getColor(R.color.color_text_str));
			tvNick.setTextColor(base.getResources().getColor(R.color.color_text_mid));
			tvEtc.setTextColor(base.getResources().getColor(R.color.color_text_mid));
		}
		
		// Queues the profile thumbnail keyed by USR_SEQ; the loader calls back into the three
		// image methods below.
		ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl,
				this, 50);
		
		tvTit.setText(one.getAsString("TIT"));
		// The badge shows only for a positive count, for example 3 shows "3"; 0 hides it with
		// GONE, so it takes no space.
		if(one.getAsInt("UN_RED_NUM") >0){
			tvBadgeNum.setVisibility(View.VISIBLE);
			tvBadgeNum.setText(one.getAsString("UN_RED_NUM"));
		}else{
			tvBadgeNum.setVisibility(View.GONE);
		}
		tvEtc.setText("총 "+one.getAsString("JON_NUM")+" 명");
		tvNick.setText(""+one.getAsString("NICK"));
		
		// The listener is set again on every bind, so a recycled row reports its current position.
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
		// Only profile thumbnails are turned into circles; other images pass through unchanged.
		if (urlid == R.string.prfThumbImgUrl) {
			// 프로필 이미지인 경우 둥근 이미지로 가공한다.
			return Util.getCircledBitmap(bitmap);
		} else { // 다른 종류의 이미지는 그대로 반환.
			return bitmap;
		}
	}

	@Override
	public int changCacheSecond(int urlid) {
		// Cache lifetime in seconds: profile images, emoticon icons and everything else each read
		// a separate integer resource.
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
		// The image is applied only to an `ImageView` with a non-null bitmap; otherwise the view
		// keeps its current image.
		if (v instanceof ImageView && bitmap != null && v != null) {
			((ImageView) v).setImageBitmap(bitmap);
		}
	}
}
