/*
 * Board screen that shows four pageBoard pages (ALL, ISS, FRD, MINE) in a swipeable pager, with
 * matching tab toggles, a search header, a write button and a slide menu. Intent extras configure
 * it: BRD_KND_CD, TITLE, MENU_IDX, ONE, WRITE, and POP_DATA, which is unpacked into BRD_KND_CD and
 * TITLE. Selecting a page calls that page's viewSelected and highlights its tab. A search token
 * chosen in SearchDialog is pushed to every page, and back presses clear it. onNewIntent resets
 * the board kind, the search and the loaded flag, then reapplies the extras to the existing pages.
 */
package com.sky.and.mania.acts.board;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.acts.common.SearchDialog;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.CustomViewPager;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.util.Util;

/**
 * Receives the pager's page changes and the dismissals of the search and exit dialogs it opens.
 */
public class Board extends CommonActivity implements
ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener{

	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	
	private TextView hdrToken = null;
	private ImageView hdrSearch = null;

	private CustomViewPager mPager = null;
	private View layTabs = null;
	
	private ToggleButton tabAll = null;
	private ToggleButton tabIssue = null;
	private ToggleButton tabFriend = null;
	private ToggleButton tabMine = null;
	
	private ImageView flbutNew = null;
	
	private boolean isLoaded = false;
	/**
	 * The current search text; empty means no filter. It is mirrored in hdrToken and in every
	 * page.
	 */
	private String _cur_token = "";
	/**
	 * Board kind, "BRD" unless an extra overrides it. It is passed on to BoardForm when writing a
	 * new post.
	 */
	private String _brd_knd_cd = "BRD";
	/**
	 * Single-page mode from the ONE extra. It makes getPageCount return 1 and hides the tab bar.
	 */
	private boolean isOne = false;
	
	/**
	 * Parallel arrays: pager position i shows tabs[i], and tabids[i] is the toggle view for that
	 * page.
	 */
	private int[] tabids = null;
	private PageFragmentInterface[] tabs = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// These flags are set before super.onCreate so they already hold true while the base
    	// onCreate runs.
    	isFullAd = true;
    	isFullAdPopup = true;
        super.onCreate(savedInstanceState);

    	// POP_DATA is unpacked first, so the BRD_KND_CD check below sees the value it writes.
    	if(getIntent().getStringExtra("POP_DATA")!=null){
			setIntentFromPopData();
		}
        
        if(getIntent().getStringExtra("BRD_KND_CD")!=null){
        	_brd_knd_cd = getIntent().getStringExtra("BRD_KND_CD");
        }
        
        // finish does not return, so the layout is still built for a user with USR_SEQ below 1.
        if(doc.git().getMyInfo().getAsInt("USR_SEQ") < 1){
			finish();
		}
        setLayout();
        setUpData();
    }

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);

		// Resets the kind so that a new intent without BRD_KND_CD does not keep the previous board
		// kind.
		_brd_knd_cd = "BRD";
		if(getIntent().getStringExtra("POP_DATA")!=null){
			setIntentFromPopData();
		}
		if(getIntent().getStringExtra("BRD_KND_CD")!=null){
        	_brd_knd_cd = getIntent().getStringExtra("BRD_KND_CD");
        }
		// Clearing the flag makes the doResume call below select page 0 again.
		isLoaded = false;
		
		for(int i=0;i<tabids.length;i++){
			if(tabs[i] instanceof pageBoard){
				((pageBoard)tabs[i]).setSearchToken("");
			}
		}
		_cur_token = "";
		hdrToken.setText(_cur_token);
		setUpData();
		doResume();
	}
	
	private void setIntentFromPopData(){
		String tstr = getIntent().getStringExtra("POP_DATA");
		SkyDataMap tmap = new SkyDataMap();
		// Reads BRD_KND_CD and TITLE from the transport string and copies them into regular
		// extras.
		tmap.parseFromTransSt(tstr);
		getIntent().putExtra("BRD_KND_CD", tmap.getAsString("BRD_KND_CD"));
		getIntent().putExtra("TITLE", tmap.getAsString("TITLE"));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Only the page currently showing in the pager is told about the configuration change.
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}
	
	public String getBrdKndCd(){
		return _brd_knd_cd;
	}

	@Override
	public void onBackPressed(){
		// Back closes the open menu first, then clears an active search, and only after that
		// leaves the screen.
		if(_left_main_menu!=null && _left_main_menu.isMenuShowing()){
			_left_main_menu.toggle();
		}else{
			if(Util.checkSt(_cur_token)){
				_cur_token = "";
				hdrToken.setText(_cur_token);
				for(int i=0;i<tabs.length;i++){
					if(tabs[i] instanceof pageBoard){
						((pageBoard)tabs[i]).setSearchToken(_cur_token);
					}
				}
				onPageSelected(mPager.getCurrentItem());
			}else{
				// A missing MENU_IDX gives -1 and leads home. MENU_IDX 0 asks to exit instead, and
				// onDismiss finishes only on OK.
				if(getIntent().getIntExtra("MENU_IDX", -1) != 0){
					goToHomeAndMyFinish();
				}else{
					new EndPushDialog(this).setOnDismissListener(this);
				}
			}
		}
	}
	
	public int getPageCount(){
		return isOne ? 1 : tabids.length;
	}
	
	public View getFragmentView(int tabnum){
		return tabs[tabnum].getFragmentView();
	}
	
	public void destroyFragmentView(int tabnum){
		tabs[tabnum].destroyFragmentView();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		Log.d(tag,"public void onPageSelected(int arg0) {"+position);
		tabs[position].viewSelected();
		setSubTab(position);
	}
	
	private void setSubTab(int position){
		for(int i=0;i<tabids.length;i++){
			// Exactly one toggle is switched on: the one at the selected position.
			if(i==position){
				((ToggleButton)findViewById(tabids[i])).setOnOff(true);
			}else{
				((ToggleButton)findViewById(tabids[i])).setOnOff(false);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		Log.d(tag,"public void onPageScrollStateChanged(int state) {"+state);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code encodes the page. requestCode / 100000 - 1 gives the tab index, so
		// 200123 goes to tabs[1], the ISS page. Pages must therefore use codes in the range
		// starting at (index + 1) * 100000.
		int res = requestCode/100000;
		res = res-1;
		tabs[res].onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setLayout(){
		setContentView(R.layout.act_board);
		
		hdrMenu = (ImageView)findViewById(R.id.hdrMenu);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		
		hdrToken = (TextView)findViewById(R.id.hdrToken);
		hdrSearch = (ImageView)findViewById(R.id.hdrSearch);
		
		hdrTitle.setText(getString(R.string.app_name));
		hdrMenu.setOnClickListener(this);
		
		hdrSearch.setOnClickListener(this);
		
		flbutNew = (ImageView)findViewById(R.id.flbutNew);
		flbutNew.setOnClickListener(this);
		
		layTabs = findViewById(R.id.layTabs);
		
		// Builds tabids and tabs, which getPageCount and getFragmentView read, before the pager
		// gets its adapter.
		setUpTabConts();

		mPager = (CustomViewPager)findViewById(R.id.pager);
		mPager.setAdapter(new pageAdtBoard(this));
		mPager.setOnPageChangeListener(this);

		tabAll = (ToggleButton)findViewById(R.id.tabAll);
		tabIssue = (ToggleButton)findViewById(R.id.tabIssue);
		tabFriend = (ToggleButton)findViewById(R.id.tabFriend);
		tabMine = (ToggleButton)findViewById(R.id.tabMine);
		
		tabAll.setOnClickListener(this);
		tabIssue.setOnClickListener(this);
		tabFriend.setOnClickListener(this);
		tabMine.setOnClickListener(this);
		
		makeSlideMenu();
	}
	
	private void setUpTabConts(){
		
		tabids = new int[]{
			R.id.tabAll
			,R.id.tabIssue
			,R.id.tabFriend
			,R.id.tabMine
		};
		
		tabs = new PageFragmentInterface[this.tabids.length];
		
		tabs[0] = new pageBoard(this,"ALL");
		tabs[1] = new pageBoard(this,"ISS");
		tabs[2] = new pageBoard(this,"FRD");
		tabs[3] = new pageBoard(this,"MINE");
		
	}
	
	private void setUpData(){
		if(getIntent().getStringExtra("TITLE")!=null){
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
		}else{
			hdrTitle.setText(getResources().getString(R.string.app_name));
		}
		
		// Only the first page's notice flag changes, and it is on only when MENU_IDX is 0.
		if(getIntent().getIntExtra("MENU_IDX", -1) == 0){
			((pageBoard)tabs[0]).showNoti = true;
		}else{
			((pageBoard)tabs[0]).showNoti = false;
		}
		
		// Only the exact text "true", ignoring surrounding spaces, turns on single-page mode.
		if(getIntent().getStringExtra("ONE")!=null && getIntent().getStringExtra("ONE").trim().equals("true")){
			isOne = true;
		}else{
			isOne = false;
		}
		
		// The page count may have changed with isOne, so the adapter is told to refresh.
		mPager.getAdapter().notifyDataSetChanged();
		
		if(isOne){
			layTabs.setVisibility(View.GONE);
			mPager.setPagingEnabled(false);
		}else{
			layTabs.setVisibility(View.VISIBLE);
			mPager.setPagingEnabled(true);
		}

		// The write button shows by default and is hidden only when WRITE is "false".
		boolean iswrite = true;

		if(getIntent().getStringExtra("WRITE")!=null && getIntent().getStringExtra("WRITE").trim().equals("false")){
			iswrite = false;
		}
		if(iswrite){
			flbutNew.setVisibility(View.VISIBLE);
		}else{
			flbutNew.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void doResume() {
		Log.d(tag,"Home resume!!!!!");
		// The first resume opens page 0. Later resumes re-run selection for the current page,
		// which refreshes it and its tab highlight.
		if(!isLoaded){
			isLoaded = true;
			onPageSelected(0);
		}else{
			onPageSelected(mPager.getCurrentItem());
		}
	}
	
	@Override
	public void doPause() {
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
		switch(se.obj.getId()){
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		int tid = v.getId();
		// A tab click moves the pager only when it is on another page. The pager then reports the
		// change through onPageSelected.
		for(int i=0;i<tabids.length;i++){
			if(tid==tabids[i]){
				if(mPager.getCurrentItem()!=i) mPager.setCurrentItem(i);
			}
		}
		
		if(tid==R.id.hdrMenu){
			_left_main_menu.toggle();
		}else if(tid==R.id.flbutNew){
			Intent intent = new Intent(this, BoardForm.class);
			// With these flags an existing BoardForm is reused instead of a second copy being
			// stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("BRD_KND_CD", _brd_knd_cd);
			startActivity(intent);
			for(int i=0;i<tabs.length;i++){
				if(tabs[i] instanceof pageBoard){
					((pageBoard)tabs[i]).invalidate();
				}
			}
		}else if(tid==R.id.hdrSearch){
			new SearchDialog(this, _cur_token).setOnDismissListener(this);
		}
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
		// Only a failed nickname check reacts. It shows the server's ErrSt when there is one, and
		// a generic network error otherwise.
		if(id.equals("checkDupNick")){
			if(resultcode!=1){
				if(result!=null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(dialog instanceof SearchDialog){
			SkyDataMap res = ((SearchDialog)dialog).getResponse();
			// Any result other than CANCEL applies the new token to every page and refreshes the
			// current one.
			if(!res.isEqual("RESULT", "CANCEL")){
				_cur_token = res.getAsString("TOKEN");
				hdrToken.setText(_cur_token);
				for(int i=0;i<this.tabs.length;i++){
					if(tabs[i] instanceof pageBoard){
						((pageBoard)tabs[i]).setSearchToken(_cur_token);
					}
				}
				onPageSelected(mPager.getCurrentItem());
			}
		}else if(dialog instanceof EndPushDialog){
			// Only an OK answer from the exit dialog closes the board.
			if(((EndPushDialog)dialog).getResponse().isEqual("RESULT", "OK")){
				finish();
			}
		}
	}
}
