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
 * Notice rows (title TIT and date), paged by BRD_SEQ like the board list. A tap on layRow reports
 * the list, the row view and the position. QaListAdatper shares the list handling.
 */
public class NoticeListAdatper extends BaseAdapter {
	protected Context base;
	protected SkyDataList source = new SkyDataList();
	protected OnSkyListener osl = null;
	private boolean hasMore = true;

	public NoticeListAdatper(Context context) {
		base = context;
	}

	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}

	/** BRD_SEQ of the last loaded row, or -1 when empty. */
	public int getLastSeq() {
		return source.size() == 0 ? -1 : source.get(source.size()-1).getAsInt("BRD_SEQ");
	}

	public void setHasMore(boolean b) {
		hasMore = b;
	}

	public boolean getHasMore() {
		return hasMore;
	}

	/** Also resets hasMore. */
	public void removeAll() {
		hasMore = true;
		source.clear();
		notifyDataSetChanged();
	}

	public void addAll(SkyDataList list) {
		source.addAll(list);
		notifyDataSetChanged();
	}

	/** Merges brd's fields into the row with the same BRD_SEQ. */
	public void replaceBrd(SkyDataMap brd) {
		if(brd == null) return;
		for(SkyDataMap one : source){
			if(one.isEqual("BRD_SEQ", brd.getAsString("BRD_SEQ"))) one.putAll(brd);
		}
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
		return source.get(position).getAsInt("BRD_SEQ");
	}

	/** A row view of that layout with layRow reporting taps. */
	protected View rowView(int layout, final int position, View convertView, final ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(base).inflate(layout, null);
		}
		convertView.findViewById(R.id.layRow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(osl != null) osl.OnSkyEvent(new SkyEvent(parent, v, position));
			}
		});
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = rowView(R.layout.row_notice, position, convertView, parent);
		SkyDataMap one = source.get(position);
		((TextView)convertView.findViewById(R.id.tvTit)).setText(one.getAsString("TIT"));
		((TextView)convertView.findViewById(R.id.tvTime)).setText(one.getAsString("REG_DTM_ST"));
		return convertView;
	}
}
