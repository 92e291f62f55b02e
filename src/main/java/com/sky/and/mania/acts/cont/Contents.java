package com.sky.and.mania.acts.cont;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;

/**
 * Contents menu screen. It hosts pageMov, the one content page, so the page gets every activity
 * result (its codes are in its own 2xxxxx band) and every configuration change.
 */
public class Contents extends CommonActivity {
	private pageMov page = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_contents);
		findViewById(R.id.hdrMenu).setOnClickListener(this);
		page = new pageMov(this);
		((ViewGroup)findViewById(R.id.layCont)).addView(page.getFragmentView());
		makeSlideMenu();
	}

	@Override
	public void onBackPressed() {
		if(_left_main_menu != null && _left_main_menu.isMenuShowing()){
			_left_main_menu.toggle();
		}else{
			goToHomeAndMyFinish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		page.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		page.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	/** The page loads on its first selection only. */
	@Override
	public void doResume() {
		page.viewSelected();
	}

	@Override
	public void doPause() {
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.hdrMenu) _left_main_menu.toggle();
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
	}
}
