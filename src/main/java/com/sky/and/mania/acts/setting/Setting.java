/*
 * Hosts the pageAlm and pageBlock pages in a ViewPager whose adapter asks each
 * PageFragmentInterface for its view on demand and tells it to drop that view when the pager
 * removes it. Tab buttons and the header menu go through onClick, which moves the pager. The
 * pager's page change then sets the toggles and calls viewSelected on the page. Configuration
 * changes, activity results and resume reach one page, chosen by the current pager item or by the
 * request code.
 */
package com.sky.and.mania.acts.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.widget.ToggleButton;

/**
 * Settings screen (menu "설정"): the alarm page and the blocked member page in a ViewPager with
 * matching toggle tabs. Pager position, tabids index and tabs index are the same number.
 */
public class Setting extends CommonActivity implements ViewPager.OnPageChangeListener{
	
	private ViewPager mPager=null;
	
	/**
	 * This order fixes the pager order: index 0 is the tab for pageAlm and index 1 the tab for
	 * pageBlock. Both onPageSelected and onClick rely on it.
	 */
	private int tabids[]={R.id.tabAlm, R.id.tabBlock};
	/**
	 * Sized from tabids, so a new tab id needs a page stored in the matching slot in onCreate.
	 */
	private PageFragmentInterface tabs[]=new PageFragmentInterface[tabids.length];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_setting);
		
		findViewById(R.id.hdrMenu).setOnClickListener(this);
		for(int i=0;i<tabids.length;i++)
			findViewById(tabids[i]).setOnClickListener(this);
		
		// Pages must exist before the adapter below reads tabs[position].
		tabs[0]=new pageAlm(this);
		tabs[1]=new pageBlock(this);
		
		mPager=(ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return tabs.length;
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page owns its view. The pager only attaches it and keys the page by that
				// same object, which isViewFromObject compares by identity.
				View v=tabs[position].getFragmentView();
				container.addView(v);
				return v;
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View)object);
				// The page is told only after its view has left the container.
				tabs[position].destroyFragmentView();
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view==object;
			}
		});
		// A swipe and setCurrentItem in onClick both reach onPageSelected through this listener.
		mPager.setOnPageChangeListener(this);
		
		makeSlideMenu();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the page now showing hears the change.
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the slide menu first when it is open, and only otherwise calls
		// goToHomeAndMyFinish.
		if (_left_main_menu!=null&&_left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle();
		} else {
			goToHomeAndMyFinish();
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		tabs[position].viewSelected();
		// One pass sets every toggle, so exactly one is on: the one whose index equals position.
		for(int i=0;i<tabids.length;i++)
			((ToggleButton)findViewById(tabids[i])).setOnOff(i==position);
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Example: request code 200123 gives 200123/100000 = 2, minus 1 is index 1, so pageBlock
	 * handles the result before super sees it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes carry a 1-based page number in the hundred-thousands digit, as in QA.
		tabs[requestCode/100000-1].onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * ViewPager does not report its first page, so each resume selects the current one.
	 */
	@Override
	public void doResume() {
		// This also refreshes the toggles, as a swipe would.
		onPageSelected(mPager.getCurrentItem());
	}
	@Override
	public void doPause(){
	}
	
	@Override
	public boolean aliveOrDie() {
		return true;
	}
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int tid=v.getId();
		
		for(int i=0;i<tabids.length;i++) {
			// A click on the tab already showing leaves the pager alone.
			if(tid==tabids[i] && mPager.getCurrentItem()!=i)
				mPager.setCurrentItem(i);
		}
		// The header button opens or closes the slide menu built by makeSlideMenu in onCreate.
		if(tid==R.id.hdrMenu) {
			_left_main_menu.toggle();
		}
	}
	
	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
	}
}
