package com.sky.and.mania.acts.board;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over Board's pages. The page views live as long as their pages, so a view is
 * taken out of any old parent before it is added again.
 */
public class pageAdtBoard extends PagerAdapter {
	private Board board = null;

	public pageAdtBoard(Board board) {
		this.board = board;
	}

	@Override
	public int getCount() {
		return board.getPageCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = board.getFragmentView(position);
		if(v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		board.destroyFragmentView(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Every page is rebuilt on notifyDataSetChanged, so the count can switch between 1 and 4.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
