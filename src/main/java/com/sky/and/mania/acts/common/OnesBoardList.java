/*
 * Lists the board posts of one member, whose data arrives as a transport string in the TAR_USR
 * extra. Posts load page by page through getBoardList. doResume clears the adapter and loads the
 * first page once per target, and onScroll asks for the next page when the last row comes into
 * view. isGetting blocks overlapping requests, and the adapter's hasMore flag stops paging after a
 * short page. Tapping a post opens BoardView for a result, and a returned MODIFY or DELETE updates
 * only that one row.
 */
package com.sky.and.mania.acts.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.board.BoardListAdatper;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class OnesBoardList extends CommonActivity implements AbsListView.OnScrollListener{
	
	/**
	 * Request code for the BoardView opened by a row tap, matched in onActivityResult.
	 */
	private static final int ACT_BRD_VIEW = 400023;
	private BoardListAdatper adapter;
	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private ListView lstMain = null;
	/**
	 * Set once the first page has been requested for the current target. onScroll waits for it, so
	 * paging cannot start before doResume has loaded.
	 */
	private boolean isLoaded = false;
	/**
	 * True while a getBoardList request is outstanding, so scrolling cannot request the same page
	 * twice.
	 */
	private boolean isGetting = false;
	
	private SkyDataMap tar = new SkyDataMap();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up_in, 0);
		
		String tstr = getIntent().getStringExtra("TAR_USR");
		tar.parseFromTransSt(tstr);
		
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
		
		
		String tstr = getIntent().getStringExtra("TAR_USR");
		tar = new SkyDataMap();
		// A fresh map is used so that keys of the previous member do not survive the parse.
		tar.parseFromTransSt(tstr);
		
		setUpData();
		
		// The flags are reset after setUpData, so the next doResume clears the list and loads the
		// new member's first page.
		isLoaded = false;
		isGetting = false;
	}
	
	
	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void doResume() {
		if(!isLoaded){
			adapter.removeAll();
			loadFromServer();
			isLoaded = true;
		}
	}

	@Override
	public void doPause() {
	}
	

	private void setUpLayout() {
		setContentView(R.layout.act_ones_boardlist);
		
		hdrLeft = (ImageView)findViewById(R.id.hdrLeft);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		lstMain = (ListView)findViewById(R.id.lstMain);
		
		lstMain.setOnScrollListener(this);
		adapter = new BoardListAdatper(this);
		lstMain.setAdapter(adapter);
		
		adapter.setOnSkyListener(this);
		
		hdrLeft.setOnClickListener(this);
	}

	private void setUpData(){
		hdrTitle.setText(tar.getAsString("NICK")+" 님의 게시글");
	}
	
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
		int target = se.obj.getId();
		if(target == R.id.lstMain){
			// se.intValue is the row position and se.objValue the view clicked inside the row.
			// Only a tap on the whole row opens the post.
			SkyDataMap one = (SkyDataMap)adapter.getItem(se.intValue);
			int stid = ((View)se.objValue).getId();
			
			if(stid == R.id.layRow){
				Intent intent = new Intent(this,BoardView.class);
				intent.putExtra("board", one.toTransString());
				
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				startActivityForResult(intent, ACT_BRD_VIEW);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.lstMain){
			// count is the first visible index at which the last row is on screen; for example, 20
			// rows with 8 visible gives 12. The totalItemCount check keeps an empty list from
			// triggering a load.
			int count = totalItemCount - visibleItemCount;
			if (firstVisibleItem >= count && totalItemCount != 0 && isGetting == false && adapter.getHasMore() && isLoaded) {
				loadFromServer();
			}
		}
	}
	
	private void loadFromServer(){
		isGetting = true;
		SkyDataMap wparam = doc.git().getBaseParam();
		wparam.put("TAR_SEQ", tar.getAsString("USR_SEQ"));
		
		// The first page is sent without START_SEQ. Later pages continue from the adapter's last
		// sequence, and a value of 0 or less counts as no starting point.
		if(adapter.getLastSeq() > 0){
			wparam.put("START_SEQ", adapter.getLastSeq());
		}
		wparam.put("SCR", "ONES");
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardList", wparam, true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int flag) {
		
	}

	@Override
	public void onClick(View v) {
		int tid = v.getId();
		
		if(tid == R.id.hdrLeft){
			finish();
		}
		
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result, SkyDataMap param) {
		if(id.equals("getBoardList")){
			// An answer for the member shown before a new intent is dropped.
			if(!tar.isEqual("USR_SEQ", param.getAsString("TAR_SEQ"))) return;
			isGetting = false;
			if(resultcode == 1){
				SkyDataList list = result.getAsSkyList("list"); 
				adapter.addAll(list);
				// A full page means more rows may exist. With ROW_NUM 20, a reply of 20 rows keeps
				// paging on, while 13 rows ends it.
				if(list.size() == result.getAsInt("ROW_NUM"))
					adapter.setHasMore(true);
				else
					adapter.setHasMore(false);
			}else{
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if(id.equals("getBoardForReplace")){
			if(resultcode == 1){
				SkyDataMap brd = result.getAsSkyMap("brd");
				// A modified post is fetched again and swapped in place, instead of reloading the
				// whole list.
				adapter.replaceBrd(brd);
			}else if(result != null && result.checkSt("ErrSt")){
				Util.toastShort(result.getAsString("ErrSt"));
			}else{
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == ACT_BRD_VIEW && resultCode == RESULT_OK){
			// 게시물이 수정되거나, 삭제되거나 하였다.
			if("MODIFY".equals(data.getStringExtra("MODE"))){
				// 게시물이 수정된 것. 그래서 해당되는 번호의 것을 리플레이스
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("BRD_SEQ", data.getStringExtra("BRD_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardForReplace", wparam, true);
			}else if("DELETE".equals(data.getStringExtra("MODE"))){
				// 삭제된것. 그래서 지운다.
				adapter.deleteOne_brdseq(data.getStringExtra("BRD_SEQ"));
			}
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
