/*
 * Feeds a selection list in which each row shows the value under the keyview key with a checked or
 * unchecked icon taken from SELECT_YN. A tap sends a SkyEvent with the list view, the tapped row
 * and its position to the listener; the adapter never changes the selection itself. An empty
 * source still reports one row, drawn as a no-data message.
 */
package com.sky.and.util;

import android.content.Context;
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

public class ComboSelectAdapter extends BaseAdapter {

	private Context base;
	private SkyDataList source = new SkyDataList();
	private String keyview = null;

	private OnSkyListener osl = null;
	
	public ComboSelectAdapter(Context base, String keyview) {
		this.base = base;
		this.keyview = keyview;
	}
	
	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}

	@Override
	public int getCount() {
		// Returning 1 for an empty source keeps a single no-data row on screen, and getView draws
		// it without calling getItem.
		if (source == null || source.size() == 0)
			return 1;
		return source.size();
	}
	
	/**
	 * Copies the entries into the held list instead of keeping the passed list.
	 */
	public void setList(SkyDataList list){
		source.clear();
		source.addAll(list);
		notifyDataSetChanged();
	}
	
	public void removeAll(){
		source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList list){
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
		final View cview = parent;
		final int cpos = position;

		if (source == null || source.size() == 0) {
			LayoutInflater inflater = (LayoutInflater) base
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.row_nodata, null);

			TextView tvText = (TextView) convertView.findViewById(R.id.tvText);
			tvText.setText("선택할 대상이 없습니다.");
		} else {

			if (convertView != null) {
				// A reused no-data row lacks ivSelectCheck, so it is dropped and a combo row is
				// inflated instead.
				if (convertView.findViewById(R.id.ivSelectCheck) == null)
					convertView = null;
			}

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) base
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.row_combo_select, null);
			}

			SkyDataMap one = (SkyDataMap) getItem(position);

			View layRow = convertView.findViewById(R.id.layRow);
			// Even and odd positions alternate backgrounds; for example, position 3 gets
			// bkg_list_row_odd.
			if (position % 2 == 0) {
				layRow.setBackgroundResource(R.drawable.bkg_list_row_even);
			} else {
				layRow.setBackgroundResource(R.drawable.bkg_list_row_odd);
			}

			ImageView ivSelectCheck = (ImageView)convertView.findViewById(R.id.ivSelectCheck);
			
			TextView tvMainView = (TextView)convertView.findViewById(R.id.tvMainView); 
			tvMainView.setText(one.getAsString(keyview));
			
			if(one.isEqual("SELECT_YN", "Y")){
				ivSelectCheck.setImageResource(R.drawable.ico_selected);
			}else{
				ivSelectCheck.setImageResource(R.drawable.ico_unselected);
			}
			
			
			// The listener is set on every call because reused rows move to new positions; cpos
			// and cview capture the values of this call.
			convertView.findViewById(R.id.layRow).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SkyEvent se = new SkyEvent(cview, v, cpos);
							if(osl!=null)
								osl.OnSkyEvent(se);
						}

					});
		}// end if null return

		return convertView;
	}

}
