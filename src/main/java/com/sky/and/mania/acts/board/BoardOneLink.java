/*
 * Shows one Google Drive link as a row and reports its remove button to the owner. The constructor
 * keeps the given map, shows the title and shows or hides the button according to ivRes. onClick
 * then forwards a button tap to the listener, or opens the stored URL with ACTION_VIEW.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;

/**
 * One Drive link row (LNK_TIT); a tap opens LNK_URL. As with BoardOneMda, a positive ivRes shows
 * the overlay button, which fires SkyEvent(this, R.id.ivButton, null).
 */
public class BoardOneLink extends LinearLayout implements View.OnClickListener {
	private OnSkyListener osl = null;
	/**
	 * Kept by reference; getData returns this same map, which BoardForm sends when saving.
	 */
	private SkyDataMap data = null;

	public BoardOneLink(SkyDataMap map, int ivRes, Context context) {
		super(context);
		this.data = map;

		inflate(context, R.layout.w_brd_one_link, this);

		((TextView)findViewById(R.id.tvLnkTit)).setText(data.getAsString("LNK_TIT"));
		ImageView ivButton = (ImageView)findViewById(R.id.ivButton);
		if(ivRes > 0){
			ivButton.setVisibility(View.VISIBLE);
			ivButton.setImageResource(ivRes);
		}else{
			ivButton.setVisibility(View.GONE);
		}
		// The row and the button share one listener; onClick tells them apart by view id.
		findViewById(R.id.layLnk).setOnClickListener(this);
		ivButton.setOnClickListener(this);
	}

	public SkyDataMap getData(){
		return data;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivButton){
			// With no listener set, the button tap is ignored.
			if(osl != null) osl.OnSkyEvent(new SkyEvent(this, R.id.ivButton, null));
		}else if(data.checkSt("LNK_URL")){
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getAsString("LNK_URL"))));
		}
	}

	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}
}
