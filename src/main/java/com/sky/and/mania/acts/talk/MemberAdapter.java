/*
 * Feeds a ListView of member rows built from a SkyDataList of maps keyed by NICK, USR_SEQ,
 * USR_STS_ST, FRD_REL and TLK_CAN_YN. The owner fills it with setList or addAll, and can page by
 * reading getLastNick and keeping the hasMore flag here. An empty list still yields one
 * placeholder row. getView binds each row, forwards row and talk-button taps to the registered
 * OnSkyListener, and opens the member profile itself when the avatar is tapped. Profile images
 * load through ChangImgLoader, which gets this adapter as the callback for shaping, caching and
 * applying the bitmaps.
 */
package com.sky.and.mania.acts.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class MemberAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;

	/**
	 * Paging flag that is only stored and returned here; nothing in this adapter reads it.
	 */
	private boolean hasMore		= true;
	private Context base		= null;
	
	public MemberAdapter(Context base) {
		this.base		= base;
	}
	
	
	//페이징 관련
	public String getLastNick() {
		// Paging cursor: the nickname of the last loaded row, or null when nothing is loaded. For
		// example, rows [A, B] give B.
		return source.size() == 0 ? null : source.get(source.size()-1).getAsString("NICK");
	}
	
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	public boolean getHasMore() {
		return hasMore;
	}
	
	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}
	
	@Override
	public int getCount() {
		// Returns 1 for an empty or null list so getView can draw a single no-data row instead of
		// an empty list.
		return source == null || source.size() == 0 ? 1 : source.size();
	}

	
	public void setList(SkyDataList list) {
		// Clearing first means a null or empty list leaves the adapter empty rather than keeping
		// old rows, since addAll ignores null and empty input.
		removeAll();
		addAll(list);
	}
	public void removeAll() {
		source.clear();
		notifyDataSetChanged();
	}
	public void addAll(SkyDataList list) {
		if(list == null || list.size() == 0) return;
		source.addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		// The empty case returns a fresh empty map, matching the single placeholder row reported
		// by getCount.
		return source == null || source.size() == 0 ? new SkyDataMap() : source.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int 		 cpos  = position;
		// Captured so every SkyEvent carries the parent list view together with the tapped child
		// view and the row position.
		final View		 cview = parent;
		
		
		// With no data, a fresh no-data row showing "No users found" is always inflated, and the
		// method returns before any member binding.
		if(source == null || source.size() == 0) {
        	LayoutInflater vi = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        convertView = vi.inflate(R.layout.row_nodata, null);
	        
	        TextView tvText = (TextView)convertView.findViewById(R.id.tvText);
	        tvText.setText("검색된 사용자가 없습니다.");
	       
	        return convertView;
		}

		
		// A recycled view without ivUsrImg is the no-data row and cannot hold a member, so a
		// row_member layout is inflated in its place.
		if(convertView == null || convertView.findViewById(R.id.ivUsrImg) == null) {
        	LayoutInflater vi = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        convertView = vi.inflate(R.layout.row_member, null);
		}
		 
		final SkyDataMap one = (SkyDataMap)getItem(position);
		
		//기본 init
		final LinearLayout	layRow			= (LinearLayout) convertView.findViewById(R.id.layRow);
		final ImageView		ivUsrImg		= (ImageView)convertView.findViewById(R.id.ivUsrImg);
		final TextView 		tvNick			= (TextView)convertView.findViewById(R.id.tvNick);
		final TextView 		tvEtc			= (TextView)convertView.findViewById(R.id.tvEtc);
		final TextView 		tvStsSt			= (TextView)convertView.findViewById(R.id.tvStsSt);
		final ImageView 	butTalk			= (ImageView)convertView.findViewById(R.id.butTalk);
		
		//단순 입력한 나 
		if(doc.git().isMe(one)) {
		}
		
		//개별 정보 입력
		ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
		// The avatar request above is keyed by USR_SEQ and passes this adapter as the loader
		// callback, so changImgGenProcessor and the methods after it shape and apply the image.
		tvNick.setText(one.getAsString("NICK"));
		tvStsSt.setText(one.getAsString("USR_STS_ST"));

		// FRD_REL is shown only when set. "follow" uses the weak text color and any other value
		// uses the context color. An unset value hides the label with GONE, so it takes no space.
		if(one.checkSt("FRD_REL")) {
			tvEtc.setVisibility(View.VISIBLE);
			tvEtc.setText(one.getAsString("FRD_REL"));
			if(one.isEqual("FRD_REL", "follow"))	tvEtc.setTextColor(base.getResources().getColor(R.color.color_text_weak));
			else									tvEtc.setTextColor(base.getResources().getColor(R.color.color_context));
		} else 
			tvEtc.setVisibility(View.GONE);
		
		// When TLK_CAN_YN is not Y, INVISIBLE hides the talk button but keeps its space in the
		// row.
		if(one.isEqual("TLK_CAN_YN", "Y"))	butTalk.setVisibility(View.VISIBLE);
		else 								butTalk.setVisibility(View.INVISIBLE);
		
		//이벤트 입력
		layRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Listeners are set again on every bind, so a recycled row reports the position it
				// currently shows.
				SkyEvent se = new SkyEvent(cview, v, cpos);
				if(osl != null)
					osl.OnSkyEvent(se);
			}
		});
		butTalk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkyEvent se = new SkyEvent(cview, v, cpos);
				if(osl != null)
					osl.OnSkyEvent(se);
			}
		});
		ivUsrImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Avatar taps skip the listener and open the profile directly. NEW_TASK lets the
				// start succeed even when base is not an Activity context.
				Intent intent = new Intent(base, OneMemberView.class);
				intent.putExtra("TAR_SEQ", one.getAsString("USR_SEQ"));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 		| 
								Intent.FLAG_ACTIVITY_SINGLE_TOP 	| 
								Intent.FLAG_ACTIVITY_NEW_TASK);
				base.startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public Context getContext() {
		return base;
	}
	
	
//ChangImgLoaderInterface interface methode
public Bitmap changImgGenProcessor(Bitmap bitmap, int urlid) {
	// Only profile thumbnails are cropped to a circle; other url ids pass through unchanged.
	if(urlid == R.string.prfThumbImgUrl)
		bitmap = Util.getCircledBitmap(bitmap);
	return bitmap;
}
public int changCacheSecond(int urlid) {
	// Cache lifetime in seconds comes from integer resources. Profile thumbnails and emoticon
	// icons each have their own value, and any other url id gets the default.
	return urlid == R.string.prfThumbImgUrl 	? base.getResources().getInteger(R.integer.prfImgAliveSeconds)	:
		   urlid == R.string.emoIcoUrl			? base.getResources().getInteger(R.integer.permanentImgAliveSeconds)	:
			    									 base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
}
public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
	// The instanceof test already rejects a null view; the image is set only when a bitmap
	// actually arrived.
	if(v instanceof ImageView && bitmap != null)
		if(v != null)
			((ImageView)v).setImageBitmap(bitmap);	
}
}
