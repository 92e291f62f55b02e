/*
 * Lays a flat emoticon list out as a grid: each ListView row holds cols icon cells, so list
 * position p covers emoticons p*cols to p*cols+cols-1. setDirection derives cols from the
 * orientation, and getView rebuilds a recycled row whose cell count differs. Icons load through
 * ChangImgLoader with this adapter as the callback, unchanged and cached for the permanent image
 * lifetime.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sky.and.data.SkyDataList;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;

/**
 * Emoticon grid in a ListView: each list row holds a row of icons (CD of the EMO codes). A tap
 * sends the list as source, the icon view and the real position in the emoticon list.
 */
public class EmoAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	private Context base = null;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	private int cols = 5;

	public EmoAdapter(Context base) {
		super();
		this.base = base;
		setDirection();
	}

	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}

	public void setList(SkyDataList list) {
		source.clear();
		source.addAll(list);
		notifyDataSetChanged();
	}

	/** Icons per row follow the orientation: 5 upright, 8 lying. */
	public void setDirection() {
		cols = base.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 8 : 5;
		notifyDataSetChanged();
	}

	/** The emoticon at the real position (the index in the flat list). */
	public Object getItemWithRp(int realPos) {
		return source.get(realPos);
	}

	@Override
	public int getCount() {
		// Ceiling division: 12 icons at 5 per row give (12+4)/5 = 3 rows; an empty source gives 0.
		return (source.size() + cols - 1) / cols;
	}

	@Override
	public Object getItem(int position) {
		// Returns the first emoticon of the row; taps carry the real position for getItemWithRp
		// instead.
		return source.get(position * cols);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		// A row made for the other orientation has the wrong number of cells, so it is built anew
		// rather than reused.
		if (row == null || row.getChildCount() != cols) {
			row = new LinearLayout(base);
			LayoutInflater linflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < cols; i++) {
				row.addView(linflater.inflate(R.layout.cell_emo, row, false));
			}
		}
		// The list, not the row, is sent as the event source.
		final View cview = parent;
		for (int i = 0; i < cols; i++) {
			final int rp = position * cols + i;
			ImageView ivEmo = (ImageView) row.getChildAt(i);
			// Cleared so a recycled cell does not show the earlier icon while the new one loads.
			ivEmo.setImageBitmap(null);
			// Cells past the end of the list stay invisible but keep their space: 12 icons at 5
			// per row leave cells 2 to 4 of row 2 hidden.
			if (rp >= source.size()) {
				ivEmo.setVisibility(View.INVISIBLE);
				continue;
			}
			ivEmo.setVisibility(View.VISIBLE);
			ChangImgLoader.getInstance().addToList(source.get(rp).getAsString("CD"), ivEmo, R.string.emoIcoUrl, this);
			ivEmo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (osl != null) {
						osl.OnSkyEvent(new SkyEvent(cview, v, rp));
					}
				}
			});
		}
		return row;
	}

	/**************************************************************/
	/* 이미지 로딩 처리 관련 */
	/**************************************************************/
	@Override
	public Context getContext() {
		return base;
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int urlid) {
		return bitmap;
	}

	@Override
	public int changCacheSecond(int urlid) {
		return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
	}

	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
		if (v instanceof ImageView && bitmap != null) {
			((ImageView) v).setImageBitmap(bitmap);
		}
	}
}
