/*
 * Holds the app rows that setList replaces as a whole. getView reuses a given row view, fills the
 * two texts and sets a new click listener on layRow at each bind.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;

/**
 * Recommended apps: name (APP_NM) and description (CNT). A tap on layRow reports the list, the row
 * view and the position.
 */
public class AppListAdapter extends BaseAdapter {
	private Context base;
	private SkyDataList source = new SkyDataList();
	/**
	 * With no listener set, taps are dropped.
	 */
	private OnSkyListener osl = null;

	public AppListAdapter(Context context) {
		base = context;
	}

	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}

	/**
	 * Clears first, so each call replaces the rows rather than appending.
	 */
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
		// The id is only the position, not a key from the row data.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(base).inflate(R.layout.row_app, null);
		}
		SkyDataMap one = source.get(position);
		((TextView)convertView.findViewById(R.id.tvAppNm)).setText(one.getAsString("APP_NM"));
		((TextView)convertView.findViewById(R.id.tvAppCnt)).setText(one.getAsString("CNT"));
		// Rebuilt at each bind because a recycled view would otherwise report the position it was
		// first drawn for.
		convertView.findViewById(R.id.layRow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(osl != null) osl.OnSkyEvent(new SkyEvent(parent, v, position));
			}
		});
		return convertView;
	}
}
