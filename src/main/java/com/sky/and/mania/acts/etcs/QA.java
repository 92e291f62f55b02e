/*
 * Hosts two Q&A list pages in a ViewPager, with index 0 for all entries and index 1 for the user's
 * own, each a pageQa built in setUpTabConts. Selecting a page, by swipe or by tapping a tab
 * button, calls that page's viewSelected and lights only its tab button. The header's right button
 * opens QAForm for a result. When it returns, both pages' lists are invalidated and the current
 * page is reselected. Other activity results go to a page chosen from the request code.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.util.Util;

public class QA extends CommonActivity  implements 
ViewPager.OnPageChangeListener
{
	private static final int REQ_ACT_QAFORM=12333;
	
	private ImageView hdrMenu=null;
	private ViewPager mPager=null;
	private ToggleButton tabMyqa=null, tabAllqa=null;
	
	private boolean isLoaded=false;

	/**
	 * Tab button ids in page order; tabs, the page count and setSubTab all rely on this order.
	 */
	private int tabids[]={R.id.tabAllqa, R.id.tabMyqa};
	
	private PageFragmentInterface tabs[]=new PageFragmentInterface[tabids.length];
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) { // singleTop 일경우 다시 타고 들어와서 setIntent 를 해야한다.
		super.onNewIntent(intent);

		setIntent(intent);
		setUpData();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the page on screen is told about the configuration change.
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// An open slide menu is closed first; otherwise the activity goes home and finishes.
		if (_left_main_menu!=null&&_left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle();
		} else {
			goToHomeAndMyFinish();
		}
	}

	public int getPageCount() {
		return tabids.length;
	}

	/**
	 * Takes a page index, which must be below getPageCount.
	 */
	public View getFragmentView(int tabnum) {
		return tabs[tabnum].getFragmentView();
	}
	public void destroyFragmentView(int tabnum) {
		tabs[tabnum].destroyFragmentView();
	}
	
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		Log.d(tag,"public void onPageSelected(int arg0) {"+position);
		// Also called directly from doResume, since the first page is shown without any swipe.
		tabs[position].viewSelected();
		setSubTab(position);
	}
	
	private void setSubTab(int position) {
		for(int i=0;i<tabids.length;i++) {
			if(i==position)
				((ToggleButton)findViewById(tabids[i])).setOnOff(true);
			else 
				((ToggleButton)findViewById(tabids[i])).setOnOff(false);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		Log.d(tag,"public void onPageScrollStateChanged(int state) {"+state);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==REQ_ACT_QAFORM) {
			for(int i=0;i<tabs.length;i++)
				((pageQa)tabs[i]).invalidateList();
			tabs[mPager.getCurrentItem()].viewSelected();
		}
		else {
			// The page index is the request code's hundred-thousands digit minus one, e.g. 200023
			// / 100000 = 2, minus 1 gives page 1; only codes from 100000 to 299999 map to a page.
			int res = (requestCode / 100000);
			res--;
			Log.d(tag, "home res : " + res);
			tabs[res].onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void setLayout()
	{
		setContentView(R.layout.act_qa);
		
		hdrMenu=(ImageView) findViewById(R.id.hdrMenu);
		findViewById(R.id.hdrRight).setOnClickListener(this);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new pageAdtQa(this));
		mPager.setOnPageChangeListener(this);
		
		tabMyqa=(ToggleButton)findViewById(R.id.tabMyqa);
		tabAllqa=(ToggleButton)findViewById(R.id.tabAllqa);

		hdrMenu.setOnClickListener(this);
		
		tabMyqa.setOnClickListener(this);
		tabAllqa.setOnClickListener(this);
		setUpTabConts();
		makeSlideMenu();
	}
	private void setUpTabConts() {
		tabs[0]=new pageQa(this,"ALL");
		tabs[1]=new pageQa(this,"MINE");
	}
	private void setUpData()
	{
	}
	
	
	
	@Override
	public void doResume() {
		Log.d(tag, "Home resume!!!!!");
		// The first resume selects page 0 directly; later resumes reselect the current page so it
		// runs viewSelected again.
		if(!isLoaded) {
			isLoaded=true;
			onPageSelected(0);
		}
		else {
			onPageSelected(mPager.getCurrentItem());
		}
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
		se.obj.getId();
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles the click first; a tab button then changes page only when it
		// differs from the current one, and onPageSelected does the rest.
		super.onClick(v);
		int tid=v.getId();

		for(int i=0;i<tabids.length;i++) {
			if(tid==tabids[i]) {
				if(mPager.getCurrentItem()!=i)
					mPager.setCurrentItem(i);
			}
		}
		if(tid==R.id.hdrMenu) {
			_left_main_menu.toggle();
		}
		else if(tid==R.id.hdrRight) {
			Intent intent = new Intent(this, QAForm.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// REQ_ACT_QAFORM lets onActivityResult tell the form's return apart from page results.
			startActivityForResult(intent, REQ_ACT_QAFORM);
		}
	}



	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result, SkyDataMap param) {

		// Only error replies for checkDupNick produce output here.
		if(id.equals("checkDupNick")) {
			if(resultcode==1) {
			}
			else {
				if(result!=null&&result.checkSt("ErrSt"))
					Util.toastShort(result.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
		}
	}
}
