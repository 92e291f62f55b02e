/*
 * Lets a ViewPager show QA's pages. The count and views come from QA. destroyItem detaches the
 * view and tells QA to drop it, so QA supplies it again on the next instantiateItem.
 */
package com.sky.and.mania.acts.etcs;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over QA's pages: page p is the view of QA's tabs[p].
 */
public class pageAdtQa extends PagerAdapter {
	private QA qa;

	public pageAdtQa(QA qa) {
		this.qa = qa;
	}

	@Override
	public int getCount() {
		return qa.getPageCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = qa.getFragmentView(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		qa.destroyFragmentView(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the view itself.
		return view == object;
	}
}
