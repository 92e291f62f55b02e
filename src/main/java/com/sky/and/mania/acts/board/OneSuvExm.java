/*
 * Shows one vote option and its vote count and passes taps to the owner. VOT_NUM is read with
 * getAsInt, so a missing or unparsable count shows as 0 votes.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;

/**
 * One vote option: its text (CNT) and votes so far (VOT_NUM). A tap fires
 * SkyEvent(this, R.id.laySuvExm, null).
 */
public class OneSuvExm extends LinearLayout implements View.OnClickListener {
	private OnSkyListener osl = null;
	private SkyDataMap data = null;

	public OneSuvExm(SkyDataMap map, Context context) {
		super(context);
		this.data = map;

		inflate(context, R.layout.w_suv_exm, this);

		((TextView)findViewById(R.id.tvCnt)).setText(data.getAsString("CNT"));
		((TextView)findViewById(R.id.tvNum)).setText(data.getAsInt("VOT_NUM")+"표");
		// The whole option row is the tap target.
		findViewById(R.id.laySuvExm).setOnClickListener(this);
	}

	public SkyDataMap getData(){
		return data;
	}

	@Override
	public void onClick(View v) {
		// The event carries no option data; the owner reads it through getData() on the event's
		// view.
		if(osl != null) osl.OnSkyEvent(new SkyEvent(this, R.id.laySuvExm, null));
	}

	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}
}
