/*
 * Shows a form for creating or editing one chat: a title, a comment and two Y/N options, all held
 * in the single map `chat`. The record arrives as a serialized string under the intent extra
 * "DATA". `doResume` fills the map once per intent, either from the server via `getChatInfo` or
 * with defaults for a new chat. Server replies come back through `webResultCallback`, which merges
 * them into `chat` and redraws the views. A successful `saveChat` returns `RES_CHAT_NEW` with the
 * updated record serialized back into "DATA". `setUpLayout` must run before `setUpDataGui`,
 * because it looks up the views that `setUpDataGui` writes to.
 */
package com.sky.and.mania.acts.chat;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class ChatForm extends CommonActivity {
	/**
	 * Result code set only after a successful save, together with the saved record in the "DATA"
	 * extra.
	 */
	public static final int RES_CHAT_NEW = 23499;
	
	/**
	 * Guards `doResume` so the load-or-default step runs once until `onNewIntent` clears it.
	 */
	private boolean isLoaded = false;
	private View hdrLeft = null;
	private View hdrRight = null;
	private EditText etTit = null;
	private EditText etCom = null;
	private View butAtoJonY = null;
	private ImageView ivAtoJonY = null;
	private View butAtoJonN = null;
	private ImageView ivAtoJonN = null;
	private View butDefWriY = null;
	private ImageView ivDefWriY = null;
	private View butDefWriN = null;
	private ImageView ivDefWriN = null;
	
	/**
	 * Holds all form state; on save its entries are merged into the request, so keys such as
	 * CHT_SEQ and NEW_YN travel with it.
	 */
	private SkyDataMap chat = new SkyDataMap();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exit before a successful save, such as back or `hdrLeft`, reports a cancel.
		setResult(RESULT_CANCELED);
		String tstr = getIntent().getStringExtra("DATA");
		if(tstr != null)
		{
			// Reads the same format that `toTransString` writes when the form returns its result.
			chat.parseFromTransSt(tstr);
		}
		// Only finds the views and wires the click handlers; the field contents are filled later,
		// from `doResume` or a server reply.
		setUpLayout();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that `getIntent` on the following lines reads the new
		// extras.
		setIntent(intent);
		setResult(RESULT_CANCELED);
		String tstr = getIntent().getStringExtra("DATA");
		// A fresh map and isLoaded cleared, so doResume loads and redraws the fields for this
		// intent; without DATA it is a new chat.
		chat = new SkyDataMap();
		isLoaded = false;
		if(tstr != null)
		{
			chat.parseFromTransSt(tstr);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void setUpLayout()
	{
		setContentView(R.layout.act_chatform);
		hdrLeft = (View)findViewById(R.id.hdrLeft);
		hdrRight = (View)findViewById(R.id.hdrRight);
		
		etTit = (EditText)findViewById(R.id.etTit);
		etCom = (EditText)findViewById(R.id.etCom);
		
		butAtoJonY = (View)findViewById(R.id.butAtoJonY);
		ivAtoJonY = (ImageView)findViewById(R.id.ivAtoJonY);
		butAtoJonN = (View)findViewById(R.id.butAtoJonN);
		ivAtoJonN = (ImageView)findViewById(R.id.ivAtoJonN);
		
		butDefWriY = (View)findViewById(R.id.butDefWriY);
		ivDefWriY = (ImageView)findViewById(R.id.ivDefWriY);
		butDefWriN = (View)findViewById(R.id.butDefWriN);
		ivDefWriN = (ImageView)findViewById(R.id.ivDefWriN);
		
		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
		butAtoJonY.setOnClickListener(this);
		butAtoJonN.setOnClickListener(this);
		butDefWriY.setOnClickListener(this);
		butDefWriN.setOnClickListener(this);
	}
	
	private void setUpDataGui()
	{
		etTit.setText(chat.getAsString("TIT"));
		etCom.setText(chat.getAsString("COM"));
		
		// Any value other than "Y", including a missing key, shows the "N" image as checked.
		checkSet(chat.isEqual("ATO_JON_YN", "Y"),
				ivAtoJonY, ivAtoJonN);

		checkSet(chat.isEqual("DEF_WRI_YN", "Y"),
				ivDefWriY, ivDefWriN);
	}
	
	/**
	 * Draws a Y/N pair as two images with exactly one checked; when `b` is true, `tiv` gets
	 * `check_on` and `fiv` gets `check_off`.
	 */
	private void checkSet(boolean b, ImageView tiv, ImageView fiv)
	{
		Log.d(tag,"checkSet"+b);
		if (b) {
			tiv.setImageResource(R.drawable.check_on);
			fiv.setImageResource(R.drawable.check_off);
		} else {
			tiv.setImageResource(R.drawable.check_off);
			fiv.setImageResource(R.drawable.check_on);
		}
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
		// Runs once per intent. isLoaded is set before any server reply, so a resume
		// while getChatInfo is pending does not send another request.
		if (!isLoaded) {
			// A CHT_SEQ in the map means an existing chat, which is fetched and drawn when the
			// reply arrives; otherwise defaults are filled and drawn right away.
			if(chat.checkSt("CHT_SEQ"))
			{
				loadFromServer();
			}else{
				// A new chat starts with both options set to "Y", is marked with NEW_YN "Y", and
				// takes the code from the `ManiaCode` string resource.
				chat.put("ATO_JON_YN", "Y");
				chat.put("DEF_WRI_YN", "Y");
				chat.put("NEW_YN", "Y");
				chat.put("MNA_CD", getResources().getString(R.string.ManiaCode));
				setUpDataGui();
			}
			isLoaded = true;
		}
	}

	private void loadFromServer()
	{
		// Sends the base parameters plus only CHT_SEQ; the reply is handled under the id
		// "getChatInfo".
		SkyDataMap wparam = doc.git().getBaseParam();
		wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getChatInfo",
				wparam, false);
	}
	
	@Override
	public void doPause() {

	}

	@Override
	public void onClick(View v) {
		int tid = v.getId();
		// Closes the form, keeping whatever result was last set.
		if (tid == R.id.hdrLeft) {
			finish();
		} else  if (tid == R.id.butAtoJonY) {
			// Each option button first writes the value into `chat` and then redraws the pair from
			// the map, so the images always follow the map.
			chat.put("ATO_JON_YN", "Y");
			Log.d(tag,"butAtoJonY");
			checkSet(chat.isEqual("ATO_JON_YN", "Y"), ivAtoJonY, ivAtoJonN);
		} else if (tid == R.id.butAtoJonN) {
			chat.put("ATO_JON_YN", "N");
			Log.d(tag,"butAtoJonN");
			checkSet(chat.isEqual("ATO_JON_YN", "Y"), ivAtoJonY, ivAtoJonN);
		} else if (tid == R.id.butDefWriY) {
			chat.put("DEF_WRI_YN", "Y");
			Log.d(tag,"butDefWriY");
			checkSet(chat.isEqual("DEF_WRI_YN", "Y"), ivDefWriY, ivDefWriN);
		} else if (tid == R.id.butDefWriN) {
			chat.put("DEF_WRI_YN", "N");
			Log.d(tag,"butDefWriN");
			checkSet(chat.isEqual("DEF_WRI_YN", "Y"), ivDefWriY, ivDefWriN);
		} else if (tid == R.id.hdrRight) {
			// The right header button is the save action.
			saveAction();
		}
	}
	
	private void saveAction() {
		String tit = etTit.getText().toString();
		// An empty title shows a toast and sends no request.
		if(!Util.checkSt(tit))
		{
			Util.toastShort("제목을 입력하세요.");
			return;
		}
		String com = etCom.getText().toString();
		
		// The text fields are copied into `chat` only at this point; edits are not held in the map
		// before saving.
		chat.put("TIT", tit);
		chat.put("COM", com);
		
		SkyDataMap wparam = doc.git().getBaseParam();
		// Sends every entry of `chat`, not just the edited fields, along with the base parameters.
		wparam.putAll(chat);
		SkyWebServiceCaller.webServiceAction(this, "maniam", "saveChat",
				wparam, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
		@SuppressWarnings("unused")
		int tid = se.obj.getId();
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result, SkyDataMap param) {
		// A result code of 1 is success; otherwise the server's ErrSt message is shown when
		// present, else a generic network error.
		if (id.equals("getChatInfo")) {
			if (resultcode == 1) {
				// Merges the server's "chat" sub-map over the local map, so local keys missing
				// from the reply are kept.
				chat.putAll(result.getAsSkyMap("chat"));
				setUpDataGui();
			} else if (result != null && result.checkSt("ErrSt")) {
				Util.toastShort(result.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		} else if (id.equals("saveChat")) {
			if (resultcode == 1) {
				// The merged record, including any values the server returned, becomes the form's
				// result.
				chat.putAll(result.getAsSkyMap("chat"));
				setUpDataGui();
				Intent data = new Intent();
				data.putExtra("DATA", chat.toTransString());
				setResult(RES_CHAT_NEW, data);
				finish();
			} else if (result != null && result.checkSt("ErrSt")) {
				Util.toastShort(result.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}

}
