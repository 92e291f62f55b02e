/*
 * Feeds a ViewPager with page views that Board owns: the count, and the creation and removal of
 * each page, all go to Board by position. Each page's key object is its own view, so
 * isViewFromObject compares by identity.
 */
package com.sky.and.mania.acts.board;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over Board's pages.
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
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		// Board frees its page only after the view has left the container.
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
