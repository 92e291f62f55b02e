package com.sky.and.mania.acts.etcs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * One tab page of the QA board, selected by SCR. It loads rows in pages keyed by the last
 * sequence, supports pull-to-refresh, and toggles a row's expanded state on tap.
 */
public class pageQa extends PageFragmentInterface
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnSkyListener, ListView.OnScrollListener {

	private String SCR = "MINE";

	private String tag 	= "pageQa";
	private View myView 	= null;
	private SwipeRefreshLayout swype = null;

	// 목록 view
	private ListView        lstMain  = null ;
	private QaListAdatper   adapter  = null;
	private boolean         isLoaded = false;

	/**
	 * base must be assigned before setUpLayout, because the layout is inflated from it.
	 */
	public pageQa(QA base, String scr){
		this.base 	= base;
		this.SCR 	= scr;
		setUpLayout();
	}

	//  화면의 레이아웃을 설정한다.
	private void setUpLayout(){
		this.myView = View.inflate(this.base, R.layout.page_qa, null);

		swype =  (SwipeRefreshLayout) myView.findViewById(R.id.swype);
		//  게시판 : ListView 를 설정한다.
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		lstMain.setOnScrollListener(this);
		adapter = new QaListAdatper(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);	//ListView 내부에 이벤트처리를 위함

		swype.setColorScheme(R.color.swipe_color1, R.color.swipe_color2, R.color.swipe_color3, R.color.swipe_color4);
		swype.setOnRefreshListener(this);

	}
	//  부모 Activity 에서 목록을 다시 가저오게 할때.
	public void invalidateList(){
		// This only clears the flag. The actual reload happens on the next viewSelected.
		isLoaded = false;
	}


	/*
	 *      화면에 나타나는 DATA 설정한다.
	 */
	private void setUpData(){

	}


	//	 해당 CLASS에 설정된 모든 OnSkyListener 이벤트를 받는 부분이다.
	@Override
	public void OnSkyEvent(SkyEvent se) {

		int target  = se.obj.getId();

		if(target == R.id.lstMain){
			SkyDataMap one = (SkyDataMap) adapter.getItem(se.intValue);

			int stid =  ((View)se.objValue).getId();
			if(stid == R.id.layRow){
				// A row counts as expanded only while EXP_YN is "Y". Collapsing removes the key
				// instead of storing another value.
				if(one.isEqual("EXP_YN", "Y")) one.remove("EXP_YN");
				else one.put("EXP_YN", "Y");
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 *   부모 Activity 에서 Tab 이동시 해당 화면이 나타나면 호출
	 */
	@Override
	public void viewSelected() {
		if(!isLoaded){
			adapter.removeAll();
			loadFromServer();
			isLoaded = true;
		}
	}

	@Override
	public void onRefresh() {
		adapter.removeAll();
		loadFromServer();
	}



	private boolean isGetting = false ;//  true 로 설정시 목록을 다시 가저오지 않는다.
	private static final int ACT_BRD_VIEW = 100023 ; // 게시글 보기 요청 코드

	/**
	 *  목록에서 bottom 이 로딩되어 더이상 안보일때 다음 내용을 가저왔으면 하는 내용을 처리한다.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.lstMain){

			/**
			 * 첫번째 아이템이 보여서 위로 스크롤 할수 있으면 swipe 를 enable!
			 */
			boolean enable = false;
			// Pull-to-refresh is enabled only when the first row is at the very top, so a swipe
			// down in the middle of the list scrolls instead of refreshing.
			if(lstMain.getChildCount() > 0){
				// check if the first item of the list is visible
				boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			swype.setEnabled(enable);
			/*
			 * 목록의 끝까지 스크롤되어 더 가저와야 할 상황!
			 */
			int count = totalItemCount - visibleItemCount;
			// Loads the next page when the last row is visible. For example, with 20 rows and 8
			// visible, count is 12. It skips an empty list, a request already in flight, a server
			// that reported no more rows, and the time before the first load.
			if(firstVisibleItem >= count && totalItemCount != 0 && !isGetting &&  adapter.getHasMore() && isLoaded){
				loadFromServer();
			}
		}
	}

	/**
	 *       서버에서 QA 게시판 데이터를 가져온다 !
	 */
	private void loadFromServer(){
		// Set before the request and cleared in the getBoardList callback. This keeps repeated
		// onScroll calls from sending duplicate page requests.
		isGetting = true;
		SkyDataMap wparam = doc.git().getBaseParam();

		// The first page omits START_SEQ. Later pages continue after the adapter's last sequence.
		if(adapter.getLastSeq() > 0) wparam.put("START_SEQ", adapter.getLastSeq()) ;
		wparam.put("SCR", SCR) ;
		wparam.put("BRD_KND_CD","QA" ) ;
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardList", wparam, true);
	}

	/*
	 *              Scroll 의 상태가 변할때...
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int flag) {
	}

	/**
	 *        OnClickListener 처리
	 */
	@Override
	public void onClick(View v) {
		int tid = v.getId();
		if(tid == R.id.layNoti){

			swype.setRefreshing(false);

		}
	}

	@Override
	public View getFragmentView(){
		return this.myView;
	}

	@Override
	public void destroyFragmentView() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	/**
	 * WebService Action 이 끝났을때 처리부........
	 */
	@Override
	public void webResultCallback(
			String module
			, String id
			, int resultcode
			, SkyDataMap result
			, SkyDataMap param) {
		if(id.equals("getBoardList")){

			// The spinner and isGetting are reset on both success and failure, so a later scroll
			// can retry.
			swype.setRefreshing(false);
			isGetting = false ;

			if(resultcode == 1){
				SkyDataList list = result.getAsSkyList("list");
				adapter.addAll(list);
				// A full page means more rows may follow. With ROW_NUM 20, receiving 20 keeps
				// paging on, while receiving 13 stops it.
				if(list.size() == result.getAsInt("ROW_NUM")){  // 가져온 data 가 ROW_NUM 만큼이면 더 있을 수 있다
					adapter.setHasMore(true);

				}else{

					adapter.setHasMore(false);
				}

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
				adapter.replaceBrd(brd);

			}else{
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}


	/**
	 *       하위 activity  의 return 정보를 처리한다.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MODIFY fetches the single post again and swaps it into the list. DELETE removes the post
		// locally without a server call.
		if(requestCode == ACT_BRD_VIEW && resultCode == Activity.RESULT_OK){
			if("MODIFY".equals(data.getStringExtra("MODE"))){
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("BRD_SEQ",data.getStringExtra("BRD_SEQ") );
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardForReplace", wparam, true);

			}else if("DELETE".equals(data.getStringExtra("MODE"))){
				adapter.deleteOne_brdseq(data.getStringExtra("BRD_SEQ"));
			}

		}
	}

}
