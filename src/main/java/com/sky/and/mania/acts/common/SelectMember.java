/*
 * Lets the user check several friends for the talk and returns them to the caller. onCreate sets
 * up a multiple-choice list and asks getMyFriendList with the base params plus TLK_SEQ.
 * webResultCallback fills members and the adapter in the same order, so list position i is members
 * entry i. The right header button returns USR_SEQ and NICK of each checked position, and the left
 * one finishes without setting a result.
 */
package com.sky.and.mania.acts.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * Picks friends to invite into the talk TLK_SEQ (int extra). The server lists only those who can
 * be invited; RESULT is the trans string of the chosen users (USR_SEQ, NICK), possibly empty.
 */
public class SelectMember extends CommonActivity {
	private ListView lstMain = null;
	private ArrayAdapter<String> adapter = null;
	/**
	 * Starts empty, so pressing the right button before the reply arrives returns an empty list.
	 */
	private SkyDataList members = new SkyDataList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_member);

		findViewById(R.id.hdrLeft).setOnClickListener(this);
		findViewById(R.id.hdrRight).setOnClickListener(this);
		lstMain = (ListView) findViewById(R.id.lstMain);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
		lstMain.setAdapter(adapter);
		lstMain.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		SkyDataMap wparam = doc.git().getBaseParam();
		// Sent as 0 when the caller gave no TLK_SEQ extra.
		wparam.put("TLK_SEQ", getIntent().getIntExtra("TLK_SEQ", 0));
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getMyFriendList", wparam, true);
	}

	@Override
	public void onClick(View v) {
		int tid = v.getId();
		if (tid == R.id.hdrLeft) {
			finish();
		} else if (tid == R.id.hdrRight) {
			SkyDataList sel = new SkyDataList();
			// Positions never checked read as false, so only checked rows are copied, e.g. checks
			// at 0 and 2 of 3 members give two entries.
			SparseBooleanArray checked = lstMain.getCheckedItemPositions();
			for (int i = 0; i < members.size(); i++) {
				if (checked.get(i)) {
					SkyDataMap one = new SkyDataMap();
					one.put("USR_SEQ", members.get(i).getAsString("USR_SEQ"));
					one.put("NICK", members.get(i).getAsString("NICK"));
					sel.add(one);
				}
			}
			Intent data = new Intent();
			data.putExtra("RESULT", sel.toTransString());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void doResume() {
	}

	@Override
	public void doPause() {
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
		if (id.equals("getMyFriendList")) {
			if (resultcode == 1) {
				// The adapter is cleared and refilled from the new members so its positions stay
				// aligned with members.
				members = result.getAsSkyList("members");
				adapter.clear();
				for (int i = 0; i < members.size(); i++) {
					adapter.add(members.get(i).getAsString("NICK"));
				}
			} else if (result != null && result.checkSt("ErrSt")) {
				Util.toastShort(result.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}
}
