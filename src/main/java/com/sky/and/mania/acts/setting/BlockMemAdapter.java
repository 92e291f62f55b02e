package com.sky.and.mania.acts.setting;

import android.content.Context;
import android.content.Intent;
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
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

/**
 * Blocked member rows: photo, nick and the unblock button. The button fires SkyEvent(list, clicked
 * view, position), on which pageBlock unblocks; the user area opens the member view directly.
 */
public class BlockMemAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	private Context base = null;
	
	public BlockMemAdapter(Context base) {
		this.base = base;
	}
	
	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}
	
	/**
	 * Replaces the rows; null adds nothing.
	 */
	public void setList(SkyDataList list) {
		source.clear();
		if(list != null) source.addAll(list);
		notifyDataSetChanged();
	}
	public void removeAll() {
		source.clear();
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
		if(convertView == null)
			convertView = LayoutInflater.from(base).inflate(R.layout.row_block_mem, null);
		
		final SkyDataMap one = (SkyDataMap)getItem(position);
		
		ImageView ivUsrImg = (ImageView)convertView.findViewById(R.id.ivUsrImg);
		// A reused row must not keep the previous member's photo while this one loads.
		ivUsrImg.setImageResource(R.drawable.unkown_prf);
		ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
		((TextView)convertView.findViewById(R.id.tvNick)).setText(one.getAsString("NICK"));
		
		convertView.findViewById(R.id.butAct).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(osl != null)
					osl.OnSkyEvent(new SkyEvent(parent, v, position));
			}
		});
		convertView.findViewById(R.id.layUsr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(base, OneMemberView.class);
				intent.putExtra("TAR_SEQ", one.getAsString("USR_SEQ"));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				base.startActivity(intent);
			}
		});
		return convertView;
	}
	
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
		if(v instanceof ImageView && bitmap != null)
			((ImageView)v).setImageBitmap(bitmap);
	}
}
