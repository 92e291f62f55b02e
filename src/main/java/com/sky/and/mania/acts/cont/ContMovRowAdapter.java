package com.sky.and.mania.acts.cont;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.widgets.ImageViewSquare;
import com.sky.and.widgets.YoutubeInfoLoader;

/**
 * Movies in rows of several cells: two a row in portrait, three in landscape. Cell n holds the
 * thumbnail tagged "ivImg"+n and the post button tagged "butBoard"+n; a tap reports the list, the
 * tapped view and the movie's index (the real position, see getItemWithRp).
 */
public class ContMovRowAdapter extends BaseAdapter {
	private static final int MAX_CELLS = 3;

	private Context base;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	private boolean hasMore = true;
	private int cells = 2;

	public ContMovRowAdapter(Context context) {
		base = context;
		setDirection(context.getResources().getConfiguration().orientation);
	}

	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}

	/** Cells a row for that orientation; the caller notifies. */
	public void setDirection(int orientation) {
		cells = orientation == Configuration.ORIENTATION_LANDSCAPE ? MAX_CELLS : 2;
	}

	/** MDA_SEQ of the last loaded movie, or -1 when empty. */
	public int getLastSeq() {
		return source.size() == 0 ? -1 : source.get(source.size()-1).getAsInt("MDA_SEQ");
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

	/** The movie at that index of the whole list (not a row position). */
	public SkyDataMap getItemWithRp(int rp) {
		return source.get(rp);
	}

	@Override
	public int getCount() {
		return (source.size() + cells - 1) / cells;
	}

	@Override
	public Object getItem(int position) {
		return source.get(position * cells);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(base).inflate(R.layout.row_cont_mov, null);
		}
		for(int n = 0; n < MAX_CELLS; n++){
			final int rp = position * cells + n;
			ImageViewSquare ivImg = (ImageViewSquare)convertView.findViewWithTag("ivImg" + n);
			View butBoard = convertView.findViewWithTag("butBoard" + n);
			View cell = (View)ivImg.getParent();
			// Cells past the row's count are gone; an empty cell at the end keeps its width.
			if(n >= cells){
				cell.setVisibility(View.GONE);
				continue;
			}
			if(rp >= source.size()){
				cell.setVisibility(View.INVISIBLE);
				continue;
			}
			cell.setVisibility(View.VISIBLE);
			View.OnClickListener ocl = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(osl != null) osl.OnSkyEvent(new SkyEvent(parent, v, rp));
				}
			};
			ivImg.setOnClickListener(ocl);
			butBoard.setOnClickListener(ocl);
			ivImg.setRatio(16, 9);
			ivImg.setImageResource(R.drawable.img_null_mov);
			YoutubeInfoLoader.getInstance().addToList(source.get(rp).getAsString("MOV_ID"), ivImg);
		}
		return convertView;
	}
}
