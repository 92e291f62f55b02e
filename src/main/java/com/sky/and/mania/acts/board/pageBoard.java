package com.sky.and.mania.acts.board;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.etcs.NoticeView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

import java.util.Arrays;

/**
 * One tab page of Board: the posts of scope SCR (ALL, ISS, FRD, MINE) of Board's board kind,
 * filtered by the search token, paged on scroll and refreshed on pull. With showNoti the first page
 * also asks for the newest notice and shows it in the strip above the list.
 */
public class pageBoard extends PageFragmentInterface
		implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnSkyListener, ListView.OnScrollListener {

	private static final String[] SCRS = {"ALL", "ISS", "FRD", "MINE"};

	public boolean showNoti = false;

	private final String SCR;
	/**
	 * Board routes results by the hundred-thousands digit, so each tab asks in its own band: ALL
	 * 100023, ISS 200023, FRD 300023, MINE 400023.
	 */
	private final int ACT_BRD_VIEW;

	private View myView = null;
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private View layNoti = null;
	private TextView tvNoti = null;
	private BoardListAdatper adapter = null;

	private SkyDataMap noti = null;
	private String token = "";
	private boolean isLoaded = false;
	private boolean isGetting = false;

	public pageBoard(Board base, String scr) {
		this.base = base;
		this.SCR = scr;
		ACT_BRD_VIEW = (Arrays.asList(SCRS).indexOf(scr)+1)*100000+23;
		setUpLayout();
	}

	private void setUpLayout() {
		myView = View.inflate(base, R.layout.page_board, null);

		layNoti = myView.findViewById(R.id.layNoti);
		tvNoti = (TextView)myView.findViewById(R.id.tvNoti);
		layNoti.setOnClickListener(this);

		swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		lstMain.setOnScrollListener(this);
		adapter = new BoardListAdatper(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);

		swype.setColorScheme(R.color.swipe_color1, R.color.swipe_color2, R.color.swipe_color3, R.color.swipe_color4);
		swype.setOnRefreshListener(this);
	}

	/**
	 * Only clears the flag; the list reloads on the next viewSelected.
	 */
	public void invalidate() {
		isLoaded = false;
	}

	public void setSearchToken(String token) {
		this.token = token;
		isLoaded = false;
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
		if(se.obj.getId() == R.id.lstMain){
			SkyDataMap one = (SkyDataMap)adapter.getItem(se.intValue);
			int stid = ((View)se.objValue).getId();

			if(stid == R.id.layRow){
				Intent intent = new Intent(base, BoardView.class);
				intent.putExtra("board", one.toTransString());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				base.startActivityForResult(intent, ACT_BRD_VIEW);
			}else if(stid == R.id.layUsr){
				Intent intent;
				if(doc.git().isMe(one)){
					intent = new Intent(base, MyInfo.class);
				}else{
					intent = new Intent(base, OneMemberView.class);
					intent.putExtra("TAR_SEQ", one.getAsString("USR_SEQ"));
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				base.startActivity(intent);
			}
		}
	}

	/**
	 * Board calls this on every resume, so it reloads only when the list was invalidated.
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.lstMain){
			// Pull-to-refresh only while the first row is at the very top.
			boolean enable = false;
			if(lstMain.getChildCount() > 0){
				enable = lstMain.getFirstVisiblePosition() == 0 && lstMain.getChildAt(0).getTop() == 0;
			}
			swype.setEnabled(enable);

			int count = totalItemCount - visibleItemCount;
			if(firstVisibleItem >= count && totalItemCount != 0 && !isGetting && adapter.getHasMore() && isLoaded){
				loadFromServer();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int flag) {
	}

	private void loadFromServer() {
		isGetting = true;
		SkyDataMap wparam = doc.git().getBaseParam();
		if(adapter.getLastSeq() > 0){
			wparam.put("START_SEQ", adapter.getLastSeq());
		}else if(showNoti){
			wparam.put("NOTI_YN", "Y");
		}
		wparam.put("SCR", SCR);
		wparam.put("BRD_KND_CD", ((Board)base).getBrdKndCd());
		if(Util.checkSt(token)) wparam.put("TOKEN", token);
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardList", wparam, true);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.layNoti){
			Intent intent = new Intent(base, NoticeView.class);
			intent.putExtra("board", noti.toTransString());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			base.startActivity(intent);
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
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
		if(id.equals("getBoardList")){
			swype.setRefreshing(false);
			isGetting = false;
		}
		if(resultcode != 1){
			if(result != null && result.checkSt("ErrSt")){
				Util.toastShort(result.getAsString("ErrSt"));
			}else{
				Util.toastShort(R.string.err_inet_com);
			}
		}else if(id.equals("getBoardList")){
			// A first page sets the notice strip: shown only when the answer holds a notice.
			if(!param.checkSt("START_SEQ")){
				noti = result.getAsSkyMap("noti");
				layNoti.setVisibility(noti == null ? View.GONE : View.VISIBLE);
				if(noti != null) tvNoti.setText(noti.getAsString("TIT"));
			}
			SkyDataList list = result.getAsSkyList("list");
			adapter.addAll(list);
			adapter.setHasMore(list.size() == result.getAsInt("ROW_NUM"));
		}else if(id.equals("getBoardForReplace")){
			adapter.replaceBrd(result.getAsSkyMap("brd"));
		}
	}

	/**
	 * BoardView's result: MODIFY fetches the post again and merges it into its row, DELETE drops
	 * the row.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ACT_BRD_VIEW && resultCode == Activity.RESULT_OK){
			if("MODIFY".equals(data.getStringExtra("MODE"))){
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("BRD_SEQ", data.getStringExtra("BRD_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardForReplace", wparam, true);
			}else if("DELETE".equals(data.getStringExtra("MODE"))){
				adapter.deleteOne_brdseq(data.getStringExtra("BRD_SEQ"));
			}
		}
	}
}
