/*
 * Inflates one menu row into this LinearLayout and shows the string resource menuidx as its text.
 * When the text is tapped, it sends a SkyEvent built from menuidx to the listener set by
 * setOnSkyListener.
 */
package com.sky.and.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;

public class MenuItem extends LinearLayout implements View.OnClickListener {
	private OnSkyListener osl = null;
	private int menuidx = 0;
	private int menutextcoloridx = 0;
	private int backimgidx = 0;
	public MenuItem(Context context,int menuidx,int menutextcoloridx,int backimgidx) {
		super(context);
		this.menuidx = menuidx;
		this.menutextcoloridx = menutextcoloridx;
		this.backimgidx = backimgidx;
		init(context);
	}
	private void init(Context context){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dialog_menu_item,this);
		((TextView)findViewById(R.id.tvMenuText)).setText(getContext().getResources().getString(menuidx));
		setupEventHandler();
	}
	public void setDivider(boolean b){
		if(b){
			findViewById(R.id.vDivider).setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE is used rather than GONE, so the divider still takes up space and rows
			// keep the same height with or without a visible divider.
			findViewById(R.id.vDivider).setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		dispatchOnSkyListener();
	}
	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}
	public void dispatchOnSkyListener(){
		SkyEvent se = new SkyEvent(this,menuidx);
		// Without a listener, the tap is ignored.
		if(osl!=null){
			osl.OnSkyEvent(se);
		}
	}
	private void setupEventHandler(){
		// Only the text view is clickable, not the whole row.
		findViewById(R.id.tvMenuText).setOnClickListener(this);
	}
}
