/*
 * Shows a paged list fetched from the "getMdaList" service with media kind "MOV", as one page of a
 * Contents screen. The list loads on the first viewSelected call and reloads on pull-to-refresh.
 * It fetches the next page when scrolling reaches the end while the adapter reports more rows.
 * loadFromServer sets isGetting and webResultCallback clears it, so the scroll path never starts a
 * second request while one is pending; the callback appends rows and sets hasMore. Taps on a row's
 * board button or image arrive through OnSkyEvent.
 */
package com.sky.and.mania.acts.cont;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageMov extends PageFragmentInterface implements
View.OnClickListener
, SwipeRefreshLayout.OnRefreshListener
, OnSkyListener
, AbsListView.OnScrollListener {

	private String tag = "pageMov";
	private View myView=null;
	private SwipeRefreshLayout swype=null;
	private ListView lstMain=null;
	
	/**
	 * Holds the rows and the paging state: hasMore, and getLastSeq, which supplies START_SEQ for
	 * the next page.
	 */
	private ContMovRowAdapter adapter; 
	
	/**
	 * Set once the first load has started; until then, scrolling never requests more pages.
	 */
	private boolean isLoaded=false;
	/**
	 * True from a request until its getMdaList reply arrives, blocking repeated scroll-triggered
	 * loads.
	 */
	private boolean isGetting=false;
	
	private static final int ACT_BRD_VIEW=200023;
	
	public pageMov(Contents _base)
	{
		base=_base;
		setUpLayout();
	}

	private void setUpLayout()
	{
		myView=LayoutInflater.from(base).inflate(R.layout.page_cont_mov, null);
		
		swype = (SwipeRefreshLayout) myView.findViewById(R.id.swype);
		lstMain=(ListView) myView.findViewById(R.id.lstMain);
		lstMain.setOnScrollListener(this);
		adapter=new ContMovRowAdapter(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
		swype.setColorScheme(R.color.swipe_color1, R.color.swipe_color2
				, R.color.swipe_color3, R.color.swipe_color4);
		
		swype.setOnRefreshListener(this);
		
	}

	private void setUpData()
	{
		
	}
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
		// Row events carry the list's id, the row position in intValue and the tapped child view
		// in objValue; the child's tag prefix picks the action.
		int target=se.obj.getId();
		if(target==R.id.lstMain) {
			SkyDataMap one=adapter.getItemWithRp(se.intValue);
			Log.d(tag, one.toString());
			View sview=(View)se.objValue;
			if(sview.getTag().toString().startsWith("butBoard")) {
				Intent intent = new Intent(base, BoardView.class);
				intent.putExtra("board", one.toTransString());
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Started from base, so the result goes to the Contents activity under
				// ACT_BRD_VIEW.
				base.startActivityForResult(intent, ACT_BRD_VIEW);
			}
			else if(sview.getTag().toString().startsWith("ivImg")) {
				Util.playYoutube(base, one.getAsString("MOV_ID"));
			}
		}
		
	}

	@Override
	public void viewSelected() {
		// Only the first selection loads; later page switches keep the rows already shown.
		if(!isLoaded) {
			adapter.removeAll();
			loadFromServer();
			isLoaded=true;
		}
	}

	@Override
	public void onRefresh() {
		// Clears the rows before asking for a fresh first page; the spinner is stopped in
		// webResultCallback.
		adapter.removeAll();
		loadFromServer();
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.lstMain) {
			// Refresh is allowed only when the list is scrolled to its very top; with no child
			// rows it stays disabled.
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
			
			// Counts the rows that are not on screen; e.g. 20 rows with 5 visible gives 15, so
			// firstVisibleItem 15 means row 19, the last, is showing and the next page is
			// requested.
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
		// The first request sends no START_SEQ; later pages continue from the adapter's last
		// sequence.
		if(adapter.getLastSeq()>0)
			wparam.put("START_SEQ",adapter.getLastSeq());
		wparam.put("MDA_KND_CD","MOV");
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getMdaList",wparam,true);
	}
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onClick(View v) {
		int tid=v.getId();
		if(tid==R.id.layNoti) {
		}
	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void destroyFragmentView() {
		
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result, SkyDataMap param) {
		if(id.equals("getMdaList")) {
			// Stops the spinner and clears isGetting on success or failure, so a failed request
			// does not block later loads.
			swype.setRefreshing(false);
			isGetting=false;
			if(resultcode==1) {
				SkyDataList list=result.getAsSkyList("list");
				adapter.addAll(list);
				// A full page, as many rows as ROW_NUM, means more may follow; e.g. ROW_NUM 20
				// with 20 rows keeps paging on, while 12 rows turns it off.
				if(list.size()==result.getAsInt("ROW_NUM"))
					adapter.setHasMore(true);
				else
					adapter.setHasMore(false);	
			}
			else {
				// Prefers the server's ErrSt message and falls back to the generic network error
				// text when result is null or has no ErrSt.
				if(result!=null&&result.checkSt("ErrSt"))
					Util.toastShort(result.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setDirection();
	}
	private void setDirection() {
		// Passes the current orientation to the adapter and redraws the rows so they take the new
		// layout.
		adapter.setDirection(base.getResources().getConfiguration().orientation);
		adapter.notifyDataSetChanged();
	}

}
