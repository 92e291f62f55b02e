/*
 * Screen for finding members by nickname and changing friend or block state from the results. The
 * search button sends the typed token to the searchMember web service. webResultCallback receives
 * that reply and every friend or block reply, then fills MemberSearchAdapter or merges the changed
 * member back into it. Row button taps return from the adapter through OnSkyEvent, which picks the
 * request from the row's current FRD_CD. doResume reruns the search whenever text is present.
 */
package com.sky.and.mania.acts.talk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class SearchMember extends CommonActivity {
	private ImageView 	 hdrLeft 		= null;
	
	private			EditText 			etToken			= null;
	private			Button				butSearch		= null;
	private			ListView			lstMain			= null;
	private 		MemberSearchAdapter	adapter 		= null;
	private			View				layExp			= null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Canceled is the default result, and nothing in this screen sets another.
		setResult(RESULT_CANCELED);
		
		setLayout();
		setData();
	}
	private void setLayout() {
		setContentView(R.layout.act_member_search);
		
		hdrLeft			= (ImageView) findViewById(R.id.hdrLeft);
		lstMain 		= (ListView) findViewById(R.id.lstMain);
		
		layExp			= findViewById(R.id.layExp);
		
		etToken			= (EditText)  findViewById(R.id.etToken);
		butSearch		= (Button) findViewById(R.id.butSearch);
		lstMain			= (ListView)	findViewById(R.id.lstMain);
	
		// The activity itself is the adapter's SkyEvent listener and the click listener for the
		// header back image and the search button.
		adapter 		= new MemberSearchAdapter(this);
		lstMain.setAdapter(adapter);
			
		//등록
		adapter.setOnSkyListener		(this);
		hdrLeft.setOnClickListener			(this);
		butSearch.setOnClickListener		(this);
	}
	private void setData() {}
	
	@Override
	public void onClick(View v) {
		 int tid = v.getId();
		 
		 if(tid == R.id.hdrLeft) {
			 finish();
		 } else if(tid == R.id.butSearch) {
			 searchAct();
		 }
	}
	private void searchAct() {
		String token = etToken.getText().toString();
		// Blank input only shows an "enter a nickname to search" toast and sends nothing.
		if(!Util.checkSt(token)) {
			Util.toastLong("검색 닉네임을 입력하세요.");
		} else {
			// Base request parameters plus TOKEN; the reply arrives in webResultCallback under the
			// id searchMember.
			SkyDataMap wparam = doc.git().getBaseParam();
			wparam.put("TOKEN", token);
			SkyWebServiceCaller.webServiceAction(this, "maniam", "searchMember", wparam, true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public boolean aliveOrDie() {
		return true;
	}
	@Override
	public void doResume() {
	    // Repeats the search when the box still has text, so results are reloaded each time the
	    // screen resumes.
	    String token = etToken.getText().toString();
	    if(Util.checkSt(token))
	    	searchAct();
	}
	@Override
	public void doPause() {
	}

	

	
//callback methode
public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
	// Replies are dispatched by service id, and resultcode 1 means success. Failures show the
	// server's ErrSt text when present, otherwise the generic network error.
	if(id.equals("searchMember")) {
		if(resultcode == 1) {
			SkyDataList members = result.getAsSkyList("members");
			adapter.setList(members);
			// MemberSearchAdapter counts 0 for an empty or null list, which leads to the "No users
			// found" toast and the layExp panel.
			if(adapter.getCount() > 0)	layExp.setVisibility(View.GONE);
			else {
				Util.toastLong("검색된 사용자가 없습니다.");
				layExp.setVisibility(View.VISIBLE);
			}
		} else if(result != null && result.checkSt("ErrSt"))	Util.toastShort(result.getAsString("ErrSt"));
		else 													Util.toastShort(R.string.err_inet_com);
	} else if(id.equals("doFriend")) {
		if(resultcode == 1) {
			SkyDataMap tar = result.getAsSkyMap("tar");
			// MY_FRD_CD is copied into FRD_CD because getView and OnSkyEvent read FRD_CD.
			// replaceInfo then merges it into the row with the same USR_SEQ, and its buttons
			// redraw.
			tar.put("FRD_CD", tar.getAsString("MY_FRD_CD"));
			Util.toastLong(tar.getAsString("NICK") + "님을 친구 등록했습니다.");
			adapter.replaceInfo(tar);
		} else if(resultcode == -1) {
			SkyDataMap tar = result.getAsSkyMap("tar");
			Util.toastLong(tar.getAsString("NICK") + "님을 친구 등록할 수 없습니다.");
		} else if(result != null && result.checkSt("ErrSt"))	Util.toastShort(result.getAsString("ErrSt"));
		else 													Util.toastShort(R.string.err_inet_com);
	} else if(id.equals("unFriend")) {
		if(resultcode == 1) {
			SkyDataMap tar = result.getAsSkyMap("tar");
			// Same FRD_CD update as for doFriend, so the row switches back to showing friend and
			// block buttons if the server returns a code other than O, T or B.
			tar.put("FRD_CD", tar.getAsString("MY_FRD_CD"));
			Util.toastLong(tar.getAsString("NICK") + "님을 친구 해제했습니다.");
			adapter.replaceInfo(tar);
		} else if(result != null && result.checkSt("ErrSt"))	Util.toastShort(result.getAsString("ErrSt"));
		else 													Util.toastShort(R.string.err_inet_com);
	} else if(id.equals("unBlock")) {
		if(resultcode == 1) {
			SkyDataMap tar = result.getAsSkyMap("tar");
			tar.put("FRD_CD", tar.getAsString("MY_FRD_CD"));
			Util.toastLong(tar.getAsString("NICK") + "님을 차단 해제했습니다.");
			adapter.replaceInfo(tar);
		} else if(result != null && result.checkSt("ErrSt"))	Util.toastShort(result.getAsString("ErrSt"));
		else 													Util.toastShort(R.string.err_inet_com);
	} else if(id.equals("doBlock")) {
		if(resultcode == 1) {
			SkyDataMap tar = result.getAsSkyMap("tar");
			tar.put("FRD_CD", tar.getAsString("MY_FRD_CD"));
			Util.toastLong(tar.getAsString("NICK") + "님을 차단 했습니다.");
			adapter.replaceInfo(tar);
		} else if(result != null && result.checkSt("ErrSt"))	Util.toastShort(result.getAsString("ErrSt"));
		else 													Util.toastShort(R.string.err_inet_com);
	}
}
//이벤트 callback method
public void OnSkyEvent(SkyEvent se) {
	// Adapter events carry the list as obj, the tapped view as objValue and the row position as
	// intValue.
	int target = se.obj.getId();
	SkyDataMap	one 			= null;
	
	if(target == R.id.lstMain) {
		one = (SkyDataMap)adapter.getItem(se.intValue);
			
		int stid = ((View)se.objValue).getId();
		
		if(stid == R.id.ivUsrImg) {
			// The user's own avatar opens MyInfo, and any other member's avatar opens
			// OneMemberView with that USR_SEQ.
			if(doc.git().isMe(one)) {
				Intent intent = new Intent(this, MyInfo.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 		| 
								Intent.FLAG_ACTIVITY_SINGLE_TOP 	| 
								Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, OneMemberView.class);
				intent.putExtra("TAR_SEQ", one.getAsString("USR_SEQ"));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 		| 
								Intent.FLAG_ACTIVITY_SINGLE_TOP 	| 
								Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else if(stid == R.id.butFrd) {
			// FRD_CD O or T marks an existing friend, so this button unfriends; any other code
			// befriends. Either reply updates the row through webResultCallback.
			if(one.isEqual("FRD_CD", "O") || one.isEqual("FRD_CD", "T")) {
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("TAR_SEQ", one.getAsString("USR_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "unFriend", wparam, true);
			} else {
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("TAR_SEQ", one.getAsString("USR_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "doFriend", wparam, true);
			}
		} else if(stid == R.id.butBlock) {
			// B marks a blocked member, so this button unblocks; any other code blocks.
			if(one.isEqual("FRD_CD", "B")) {
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("TAR_SEQ", one.getAsString("USR_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "unBlock", wparam, true);
			} else {
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("TAR_SEQ", one.getAsString("USR_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "doBlock", wparam, true);
			}
		}
	}
}
}
