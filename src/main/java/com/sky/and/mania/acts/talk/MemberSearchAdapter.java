/*
 * Feeds the member search result list. Each SkyDataMap becomes a row with avatar, nickname,
 * status, sex/age, and friend or block buttons chosen from FRD_CD. An empty list gives zero rows,
 * so the hosting screen shows its own empty message. Button taps go as SkyEvents to the
 * OnSkyListener. SearchMember sends the matching request and passes the server's updated map back
 * through replaceInfo, and the row then redraws with new buttons. Avatars load through
 * ChangImgLoader with this adapter as callback, and tapping one opens the member profile directly.
 */
package com.sky.and.mania.acts.talk;

import android.content.Context;
import android.content.Intent;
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
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class MemberSearchAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;

	private Context base		= null;
	
	public MemberSearchAdapter(Context base) {
		this.base		= base;
	}
	
	/**
	 * Merges the new keys into the first row whose USR_SEQ matches. If no row matches, nothing
	 * changes, but the list is still told to redraw.
	 */
	public  void replaceInfo(SkyDataMap one) {
		for(int i=0; i<source.size(); i++) {
			if(source.get(i).isEqual("USR_SEQ", one.getAsString("USR_SEQ"))) {
				source.get(i).putAll(one);
				break;
			}
		}
		notifyDataSetChanged();
	}
		
	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}
	
	@Override
	public int getCount() {
		// Zero when empty, so no placeholder row is drawn.
		return source == null || source.size() == 0 ? 0 : source.size();
	}

	
	public void setList(SkyDataList list) {
		// Clearing before adding means a null or empty result list empties the screen.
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
		// The empty-map fallback covers calls made while the list holds no rows.
		return source == null || source.size() == 0 ? new SkyDataMap() : source.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int 		 cpos  = position;
		final View		 cview = parent;
		
		
		// A recycled view is reused only if it contains the avatar view; otherwise
		// row_member_search is inflated.
		if(convertView == null || convertView.findViewById(R.id.ivUsrImg) == null) {
        	LayoutInflater vi = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        convertView = vi.inflate(R.layout.row_member_search, null);
		}
		 
		final SkyDataMap one = (SkyDataMap)getItem(position);
		
		//기본 init
		final LinearLayout	layRow			= (LinearLayout) convertView.findViewById(R.id.layRow);
		final ImageView		ivUsrImg		= (ImageView)convertView.findViewById(R.id.ivUsrImg);
		final TextView 		tvNick			= (TextView)convertView.findViewById(R.id.tvNick);
		final TextView 		tvEtc			= (TextView)convertView.findViewById(R.id.tvEtc);
		final TextView 		tvStsSt			= (TextView)convertView.findViewById(R.id.tvStsSt);
		final Button 		butFrd			= (Button)convertView.findViewById(R.id.butFrd);
		final Button 		butBlock		= (Button)convertView.findViewById(R.id.butBlock);
		
		//개별 정보 입력
		ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
		tvNick.setText(one.getAsString("NICK"));
		tvStsSt.setText(one.getAsString("USR_STS_ST"));
		// Any SEX other than M, including a missing one, shows the female label. For example,
		// SEX=M and AGE=25 give "남/25".
		tvEtc.setText((one.isEqual("SEX", "M") ? "남" : "여") + "/" + one.getAsString("AGE"));
		
		//버튼 표시 설정
		if(doc.git().isMe(one)) {
			butFrd.setVisibility(View.GONE);
			butBlock.setVisibility(View.GONE);
		} else {
			if(one.isEqual("FRD_CD", "O") || one.isEqual("FRD_CD", "T")) {
				butFrd.setVisibility(View.VISIBLE);
				butFrd.setText("친구해제");
				butBlock.setVisibility(View.GONE);
			} else if(one.isEqual("FRD_CD", "B")){
				butBlock.setVisibility(View.VISIBLE);
				butBlock.setText("차단해제");
				butFrd.setVisibility(View.GONE);
			} else {
				butFrd.setVisibility(View.VISIBLE);
				butBlock.setVisibility(View.VISIBLE);
				butFrd.setText("친구");
				butBlock.setText("차단");
			}
		}
		
		//버튼 동작 입력
		butFrd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is fixed when the row is bound; rebinding a recycled row replaces
				// this listener.
				SkyEvent se = new SkyEvent(cview, v, cpos);
				if(osl != null)
					osl.OnSkyEvent(se);
			}
		});
		butBlock.setOnClickListener(new View.OnClickListener() {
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
				// The intent carries the row's USR_SEQ as TAR_SEQ, the key the profile screen is
				// opened with.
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
	// Only profile thumbnails are cropped to a circle.
	if(urlid == R.string.prfThumbImgUrl)
		bitmap = Util.getCircledBitmap(bitmap);
	return bitmap;
}
public int changCacheSecond(int urlid) {
	// Picks the cache lifetime resource by url id, with the default for any id not listed.
	return urlid == R.string.prfThumbImgUrl 	? base.getResources().getInteger(R.integer.prfImgAliveSeconds)	:
		   urlid == R.string.emoIcoUrl			? base.getResources().getInteger(R.integer.permanentImgAliveSeconds)	:
			    									 base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
}
public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
	// Applies the bitmap only to an ImageView and only when one was loaded.
	if(v instanceof ImageView && bitmap != null)
		if(v != null)
			((ImageView)v).setImageBitmap(bitmap);	
}
}
