/*
 * Shows two lists on one screen. Talk rows are read from the local database into tlks and shown by
 * a SimpleAdapter. Friend rows are set into a MemberAdapter from the server's getMyFriendList
 * answer. Every resume reloads the talk rows and asks the server again, and the answer arrives in
 * webResultCallback. A talk row click and a friend's talk button both start TalkDlg with the row
 * as a trans string, under TLK or TAR_USR. The header's right button starts SearchMember for a
 * result.
 */
package com.sky.and.mania.acts.talk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.TalkDlg;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * Menu screen "톡": my talks from the local database (latest first, with the unread count) above
 * my friends from the server. A talk opens TalkDlg with TLK, a friend's talk button opens it with
 * TAR_USR, and the header's search opens SearchMember.
 */
public class Talk extends CommonActivity implements AdapterView.OnItemClickListener {
	private static final int REQ_ACT_SEARCH = 46001;

	/**
	 * Backing list of tlkadt. It is refilled in place and never replaced, because the
	 * SimpleAdapter holds this same list object.
	 */
	private SkyDataList tlks = new SkyDataList();
	private SimpleAdapter tlkadt = null;
	private MemberAdapter frdadt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
	}

	private void setLayout() {
		setContentView(R.layout.act_talk);

		findViewById(R.id.hdrMenu).setOnClickListener(this);
		findViewById(R.id.hdrRight).setOnClickListener(this);

		ListView lstTlk = (ListView) findViewById(R.id.lstTlk);
		// Each row binds TIT, LST_CNT and UN_RED_NUM of a talk map to tvTit, tvCnt and tvUnRed,
		// pairing them by position in the two arrays.
		tlkadt = new SimpleAdapter(this, tlks, R.layout.row_talk,
				new String[] { "TIT", "LST_CNT", "UN_RED_NUM" }, new int[] { R.id.tvTit, R.id.tvCnt, R.id.tvUnRed });
		lstTlk.setAdapter(tlkadt);
		lstTlk.setOnItemClickListener(this);

		ListView lstFrd = (ListView) findViewById(R.id.lstFrd);
		frdadt = new MemberAdapter(this);
		lstFrd.setAdapter(frdadt);
		// The friend adapter reports row button clicks as SkyEvents to OnSkyEvent below.
		frdadt.setOnSkyListener(this);

		makeSlideMenu();
	}

	/** Also called by PushProcessor when talk data arrives by push. */
	public void loadTlkListFromLocal() {
		// Clear then addAll keeps the adapter's list reference. The notify must follow, or the
		// list view keeps showing the old rows.
		tlks.clear();
		tlks.addAll(DbHelper.getInstance().selectForList("selectTlkList"));
		tlkadt.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Back closes the slide menu first when it is open.
		if (_left_main_menu != null && _left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle();
		} else {
			goToHomeAndMyFinish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, TalkDlg.class);
		// The clicked position indexes tlks directly, and the whole row map is passed.
		intent.putExtra("TLK", tlks.get(position).toTransString());
		// If a TalkDlg is already in the task, the screens above it are cleared and it receives
		// this intent instead of a second copy being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int tid = v.getId();
		if (tid == R.id.hdrMenu) {
			_left_main_menu.toggle();
		} else if (tid == R.id.hdrRight) {
			startActivityForResult(new Intent(this, SearchMember.class), REQ_ACT_SEARCH);
		}
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
		// Only the talk button of a friend row counts. obj is the list that raised the event,
		// objValue is the clicked view, and intValue is the row position.
		if (se.obj.getId() == R.id.lstFrd && ((View) se.objValue).getId() == R.id.butTalk) {
			Intent intent = new Intent(this, TalkDlg.class);
			intent.putExtra("TAR_USR", ((SkyDataMap) frdadt.getItem(se.intValue)).toTransString());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	/** Friends are asked again on each resume, so a change made in SearchMember shows. */
	@Override
	public void doResume() {
		loadTlkListFromLocal();
		// The answer comes back to webResultCallback on this screen's thread, through
		// WebServiceHandler.
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getMyFriendList", doc.git().getBaseParam(), false);
	}

	@Override
	public void doPause() {
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
		if (id.equals("getMyFriendList")) {
			// Result code 1 is success, and the members list replaces the friend rows.
			if (resultcode == 1) {
				frdadt.setList(result.getAsSkyList("members"));
			} else if (result != null && result.checkSt("ErrSt")) {
				Util.toastShort(result.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}
}
