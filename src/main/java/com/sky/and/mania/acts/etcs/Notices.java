/*
 * Lists notices from the "getBoardList" service (board kind NOTI, scope ALL), with pull-to-refresh
 * and paging on scroll. The first doResume loads page one. onScroll asks for the next page when
 * the end of the list is visible, the adapter reports more rows and no request is pending.
 * loadFromServer sets isGetting, and webResultCallback clears it and appends the rows. Tapping a
 * row opens NoticeView with that row's data, and a getBoardForReplace reply replaces a single row.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class Notices extends CommonActivity implements
SwipeRefreshLayout.OnRefreshListener
, AbsListView.OnScrollListener{

	private SwipeRefreshLayout swype=null;
	private ListView lstMain=null;

	private NoticeListAdatper adapter; 
	
	/**
	 * Set by the first doResume; scroll paging stays off until then.
	 */
	private boolean isLoaded=false;
	/**
	 * True while a getBoardList request is pending; getBoardForReplace replies do not touch it.
	 */
	private boolean isGetting=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) { // singleTop 일경우 다시 타고 들어와서 setIntent 를 해야한다.
		super.onNewIntent(intent);
		
		setIntent(intent);
		setUpData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setUpLayout() {
		setContentView(R.layout.act_notices);
		findViewById(R.id.hdrLeft).setOnClickListener(this);
		
		swype = (SwipeRefreshLayout) findViewById(R.id.swype);
		lstMain=(ListView) findViewById(R.id.lstMain);
		lstMain.setOnScrollListener(this);
		adapter=new NoticeListAdatper(this);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
		swype.setColorScheme(R.color.swipe_color1, R.color.swipe_color2
				, R.color.swipe_color3, R.color.swipe_color4);
		
		swype.setOnRefreshListener(this);
	}

	private void setUpData() {
	}

	@Override
	public void onRefresh() {
		// Empties the list and reloads from the first page; the spinner stops when the reply
		// arrives.
		adapter.removeAll();
		loadFromServer();
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.lstMain) {
			boolean enable = false;
			if(lstMain.getChildCount() > 0){
				// check if the first item of the list is visible
				boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			swype.setEnabled(enable);

			// Counts the rows that are not on screen; e.g. 30 rows with 6 visible gives 24, and
			// firstVisibleItem 24 means row 29, the last, is in view.
			int count=totalItemCount-visibleItemCount;

			if(firstVisibleItem>=count&&totalItemCount!=0&&!isGetting)
			{
				if(adapter.getHasMore()&&isLoaded)//다음 페이지가 존재할때
				{
					loadFromServer();
				}
			}
		}
	}
	private void loadFromServer()
	{
		isGetting=true;

		SkyDataMap wparam=doc.git().getBaseParam();
		// START_SEQ is sent only once the adapter has a positive last sequence, so the first page
		// omits it.
		if(adapter.getLastSeq()>0)
			wparam.put("START_SEQ",adapter.getLastSeq());
		wparam.put("SCR", "ALL");
		wparam.put("BRD_KND_CD", "NOTI");
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardList",wparam,true);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	protected boolean isCanBeforeLogin() {
		return true;
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void doResume() {
		// Loads only on the first resume; returning to the screen keeps the rows.
		if(!isLoaded) {
			adapter.removeAll();
			loadFromServer();
			isLoaded=true;
		}
	}

	@Override
	public void doPause() {
	}

	@Override
	public void onClick(View v) {
		int tid=v.getId();
		if(tid==R.id.hdrLeft) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
		int target=se.obj.getId();
		if(target==R.id.lstMain) {
			// intValue is the tapped row's position and objValue the tapped view; only a tap on
			// the row container opens the notice.
			SkyDataMap one=(SkyDataMap)adapter.getItem(se.intValue);
			int stid=((View)se.objValue).getId();
			if(stid==R.id.layRow) {
				Intent intent = new Intent(Notices.this, NoticeView.class);
				intent.putExtra("board", one.toTransString());
				// With CLEAR_TOP and SINGLE_TOP, an existing NoticeView in the task receives the
				// data through onNewIntent, which re-reads the board extra.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result, SkyDataMap param) {
		if(id.equals("getBoardList")) {
			swype.setRefreshing(false);
			isGetting=false;
			if(resultcode==1) {
				SkyDataList list=result.getAsSkyList("list");
				adapter.addAll(list);
				// A full page of ROW_NUM rows keeps hasMore on and a shorter page ends paging; a
				// failed request leaves hasMore as it was.
				if(list.size()==result.getAsInt("ROW_NUM"))
					adapter.setHasMore(true);
				else
					adapter.setHasMore(false);	
			}
			else {
				if(result!=null&&result.checkSt("ErrSt"))
					Util.toastShort(result.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
		}
		else if(id.equals("getBoardForReplace")) {
			if(resultcode==1) {
				SkyDataMap brd=result.getAsSkyMap("brd");
				// Swaps the returned brd map into its row; this reply neither stops the spinner
				// nor changes paging.
				adapter.replaceBrd(brd);
			}
			else {
				if(result!=null&&result.checkSt("ErrSt"))
					Util.toastShort(result.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
		}
	}
}
