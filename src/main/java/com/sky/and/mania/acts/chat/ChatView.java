/*
 * An Android screen that shows one chat channel: its title, description, owner, member count and
 * member list. The `chat` map is first seeded from the "DATA" extra, then filled by the
 * "getChatInfoWithMember" web call, whose reply `webResultCallback` merges in before redrawing the
 * views and the adapter. What the viewer can do depends on `doc.git().isMe(chat)`. The owner can
 * edit or delete the channel and can approve members, grant or revoke their write rights, or
 * remove them. Other users can ask to join or quit. Menu and confirm dialogs report back through
 * `menuDialogCallback` and `confirmDialogResult`, which send the matching web calls, and the local
 * database keeps the alarm flag and unread count per channel.
 */
package com.sky.and.mania.acts.chat;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

public class ChatView extends CommonActivity
implements ConfirmCallback, MenuDialogCallback
{
	// for result //	
	public static final int DELETE_CHAT = 409992384;
	public static final int MODIFIED_CHAT = 409992385;	
	public static final int RES_CHAT_IN = 344594;

	// Confirm //
	private static final int CONFIRM_WHAT_QUIT_USR = 212334;
	/**
	 * Passed as the "what" of each confirm dialog so that confirmDialogResult can tell which
	 * question was answered.
	 */
	private static final int CONFIRM_WHAT_QUIT_ME = 212335;
	private static final int CONFIRM_WHAT_DEL_CHAT = 212336;	
	
	// Menu //
	private static final int MENU_WHAT_HDR_DOT = 1223212;
	
	// activity request code //
	private static final int REQ_ACT_CHATFORM = 3333;
	
	/**
	 * Checked in doResume, which calls loadFromServer whenever this is not true.
	 */
	private boolean isLoaded = false;

	// header //
	private View hdrLeft = null;
	
	private View layAlm = null;
	private ImageView butAlramOnOff = null;
	
	private View hdrRight = null;
	
	// contents //
	private TextView tvTit = null;
	private TextView tvCom = null;
		
	// user information //
	private ImageView ivUsrImg = null;
	private TextView tvNick = null;
	private TextView tvJonNum = null;
	
	// list view //
	private ListView lstMain = null;
	private ChatUsrListAdapter adapter = null;
	
	// footer //
	private View butAskJoin = null;
	
	/**
	 * The channel record shared by every method here. It is parsed from the launching intent,
	 * merged with server replies, sent to the local database queries and returned to the caller on
	 * back press.
	 */
	private SkyDataMap chat = new SkyDataMap();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// default value //
		setResult(RESULT_CANCELED);
		
		String tstr = getIntent().getStringExtra("DATA");
		// The extra is the transfer string made by toTransString. Without it `chat` stays empty,
		// and CHT_SEQ is sent empty to the server.
		if (tstr != null) chat.parseFromTransSt(tstr);

		setUpLayout();
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Replacing the stored intent makes the following getIntent read the new DATA. The screen
		// is launched with SINGLE_TOP, so an instance that is already showing receives its new
		// channel here instead of through onCreate.
		setIntent(intent);

		// default value //
		setResult(RESULT_CANCELED);
		
		String tstr = getIntent().getStringExtra("DATA");
		
		if (tstr != null) chat.parseFromTransSt(tstr);
	}	
	
	@Override
	public void onBackPressed() 
	{
		// Returns the current channel state, including any ALM_YN toggle or updated member count,
		// so the caller can refresh its row.
		Intent intent = new Intent();
		intent.putExtra("DATA", chat.toTransString());
		setResult(RESULT_OK, intent);
		finish();
	}		
	
	public void removeCht(SkyDataMap data)
	{
		// Closes only when the removed channel is the one on screen, comparing CHT_SEQ as
		// integers.
		if (chat.getAsInt("CHT_SEQ") == data.getAsInt("CHT_SEQ"))
		{
			Util.toastShort("채널이 삭제 되었습니다.");
			finish();
		}
	}

	/**
	 * Needs setUpLayout to have bound the views first; it runs after each successful
	 * getChatInfoWithMember reply.
	 */
	private void setUpDataGui()
	{
		// for user image //
		if (chat.checkSt("USR_SEQ"))
		{
			ChangImgLoader.getInstance().addToList(chat.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
		}
		
		// contents //
		tvTit.setText(chat.getAsString("TIT"));
		tvCom.setText(chat.getAsString("COM"));
		
		tvJonNum.setText("(참가인원 "+chat.getAsString("JON_NUM")+" 명)");
		
		// user information //
		String sex;		
		// Any SEX value other than "M", including a missing one, gets the second label.
		if (chat.isEqual("SEX", "M")) sex = "남";
		else sex = "여";
		
		tvNick.setText(chat.getAsString("NICK")+"/"+sex);
		
		// init //
		butAskJoin.setVisibility(View.GONE);
		hdrRight.setVisibility(View.GONE);

		if (chat.isEqual("JON_YN", "Y"))
		{
			hdrRight.setVisibility(View.VISIBLE);
			layAlm.setVisibility(View.VISIBLE);
			// Members who are not yet approved, and are not the owner, get no alarm toggle.
			if (!doc.git().isMe(chat) && !chat.isEqual("APR_YN", "Y")) 
			{
				layAlm.setVisibility(View.GONE);				
			}
			
			// A local row, if one exists, supplies ALM_YN. Otherwise a row is created through
			// touchCht with the alarm on and an unread count of zero, so the toggle below always
			// has a stored row to update.
			SkyDataMap lchat = DbHelper.getInstance().selectForMap("selectCht_chtseq", chat);
			if (lchat != null)
				chat.put("ALM_YN", lchat.getAsString("ALM_YN"));
			else
			{
				chat.put("ALM_YN", "Y");
				chat.put("UN_RED_NUM", 0);
				DbHelper.getInstance().excuteSql("touchCht", chat);
			}
			
			if (chat.isEqual("ALM_YN", "Y"))
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
			else
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_off);
		}
		else
		{
			hdrRight.setVisibility(View.GONE);
			butAskJoin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	private void setUpLayout()
	{
		// layout //
		setContentView(R.layout.act_chatview);
		
		// header //
		hdrLeft = findViewById(R.id.hdrLeft);
		layAlm = findViewById(R.id.layAlm);
		butAlramOnOff = (ImageView)findViewById(R.id.butAlramOnOff);
		hdrRight = findViewById(R.id.hdrRight);
		
		// contents //
		tvTit = (TextView)findViewById(R.id.tvTit);
		tvCom = (TextView)findViewById(R.id.tvCom);
		
		// user information //
		ivUsrImg = (ImageView)findViewById(R.id.ivUsrImg);
		tvNick = (TextView)findViewById(R.id.tvNick);
		tvJonNum = (TextView)findViewById(R.id.tvJonNum);		
		
		// list view //
		lstMain = (ListView)findViewById(R.id.lstMain);
		// `chat` already holds the intent data at this point because onCreate parses it before
		// calling setUpLayout, so the owner check sees the channel's USR_SEQ.
		adapter = new ChatUsrListAdapter(this, doc.git().isMe(chat));
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
		// footer //
		butAskJoin = findViewById(R.id.butAskJoin);
		
		// event //
		hdrLeft.setOnClickListener(this);
		butAlramOnOff.setOnClickListener(this);
		hdrRight.setOnClickListener(this);		
		butAskJoin.setOnClickListener(this);
	}	
	
	protected boolean isCanBeforeLogin() 
	{
		return true;
	}

	@Override
	public boolean aliveOrDie() 
	{
		return true;
	}

	@Override
	public void doResume() 
	{
		if (isLoaded != true)
		{
			loadFromServer();
			isLoaded = false;
		}
	}
	
	private void loadFromServer()
	{
		// The base parameters plus CHT_SEQ. The reply comes back through webResultCallback under
		// the id "getChatInfoWithMember".
		SkyDataMap wparam = doc.git().getBaseParam();
		wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));	
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getChatInfoWithMember", wparam, false);
	}

	@Override
	public void doPause() 
	{
		
	}

	@Override
	public void onClick(View v) 
	{
		int tid = v.getId();
		
		if (tid == R.id.hdrLeft)
		{
			finish();
		}
		else if (tid == R.id.hdrRight)
		{
			// Only members get the menu: the owner sees modify and delete, everyone else sees
			// quit. The picked string resource id comes back as resultIdx in menuDialogCallback.
			if (chat.isEqual("JON_YN", "Y"))
			{
				SkyDataList menulist = new SkyDataList();				
				
				if (doc.git().isMe(chat))
				{
					menulist.add(MenuDialog.makeMenuItem(R.string.menu_cht_modify));
					menulist.add(MenuDialog.makeMenuItem(R.string.menu_cht_delete));
				}
				else
				{
					menulist.add(MenuDialog.makeMenuItem(R.string.menu_cht_quit));
				}

				new MenuDialog(this, MENU_WHAT_HDR_DOT, menulist, null);
			}			
		}
		else if (tid == R.id.butAskJoin)
		{
			SkyDataMap wparam = doc.git().getBaseParam();
			wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
			SkyWebServiceCaller.webServiceAction(this, "maniam", "joinChatAsk", wparam, false);								
		}
		else if (tid == R.id.butAlramOnOff)
		{
			// Flips ALM_YN and its icon, then stores the flag locally through setChatAlm; no
			// server call is made.
			if (chat.isEqual("ALM_YN", "Y"))
			{
				chat.put("ALM_YN", "N");
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_off);
			}
			else
			{
				chat.put("ALM_YN", "Y");
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
			}
			
			DbHelper.getInstance().excuteSql("setChatAlm", chat);
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
		// For list events, intValue is the row position and objValue is the child view that was
		// tapped inside that row.
		int target = se.obj.getId();
		
		if (target == R.id.lstMain)
		{
			SkyDataMap one = (SkyDataMap) adapter.getItem(se.intValue);
			int stid = ((View)se.objValue).getId();
			
			if (stid == R.id.butAction)
			{
				Log.d(tag, "butAction");
				
				// Member management is open only to the channel owner; anyone else gets a toast.
				if (!doc.git().isMe(chat))
				{
					Util.toastShort("정상적인 사용이 아닙니다.");
				}
				else
				{
					// The action depends on the member's state. An approved member with write
					// rights gets minusChatWrite, an approved member without them gets
					// plusChatWrite, and an unapproved member gets joinChatAppr. All three send
					// the member's USR_SEQ as TAR_SEQ and share one reply handler.
					if (one.isEqual("APR_YN", "Y"))
					{
						if (one.isEqual("WRI_RIG_YN", "Y"))
						{
							// 쓰기 권한 해제 //
							SkyDataMap wparam = doc.git().getBaseParam();
							wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));	
							wparam.put("TAR_SEQ", one.getAsString("USR_SEQ"));							
							SkyWebServiceCaller.webServiceAction(this, "maniam", "minusChatWrite", wparam, true);
						}
						else
						{
							// 쓰기 권한 부여 //
							SkyDataMap wparam = doc.git().getBaseParam();
							wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));	
							wparam.put("TAR_SEQ", one.getAsString("USR_SEQ"));							
							SkyWebServiceCaller.webServiceAction(this, "maniam", "plusChatWrite", wparam, true);
						}
					}
					else
					{
						// 채널 가입 허가 //
						SkyDataMap wparam = doc.git().getBaseParam();
						wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));	
						wparam.put("TAR_SEQ", one.getAsString("USR_SEQ"));						
						SkyWebServiceCaller.webServiceAction(this, "maniam", "joinChatAppr", wparam, true);						
					}
				}
			}
			else if (stid == R.id.butRemove)
			{
				if (!doc.git().isMe(chat))
				{
					Util.toastShort("정상적인 사용이 아닙니다.");
				}
				else
				{					
					// The member map travels as the dialog parameter so that confirmDialogResult
					// can read its USR_SEQ.
					ConfirmDialog.pushConfirm(
							this, CONFIRM_WHAT_QUIT_USR, 
							one.getAsString("NICK")+"을 채널에서 탈퇴 시킵니다.\n진행 하시겠습니까?",
							"확인", "취소", one);
										
				}
			}			
		}
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result, SkyDataMap param) 
	{
		// In every branch, resultcode 1 means success. Otherwise ErrSt is shown if the reply has
		// one, else a generic network error.
		if (id.equals("getChatInfoWithMember"))
		{
			if (resultcode == 1)
			{
				chat.putAll(result.getAsSkyMap("chat"));
				setUpDataGui();
				
				SkyDataList memlist = result.getAsSkyList("memlist");
				adapter.setList(memlist);				
			}
			else if (result != null && result.checkSt("ErrSt"))
			{
				Util.toastShort(result.getAsString("ErrSt"));
			}		
			else Util.toastShort(R.string.err_inet_com);	
		}
		else if (id.equals("joinChatAsk"))
		{
			if (resultcode==1)
			{				
				SkyDataMap tchat = result.getAsSkyMap("chat"); 				
				// If the server approved the join at once, the channel goes back to the caller
				// with RES_CHAT_IN and the screen finishes. loadFromServer still runs afterwards,
				// as it does for a pending request.
				if (tchat.isEqual("APR_YN", "Y"))
				{
					Intent data = new Intent();					
					data.putExtra("DATA", tchat.toTransString());					
					setResult(RES_CHAT_IN, data);
					finish();
				}
				loadFromServer();
			}
			else if (resultcode == -1)
			{
				Util.toastShort( result.getAsString("ErrSt"));
				loadFromServer();
			}			
			else if (result != null && result.checkSt("ErrSt"))
			{
				Util.toastShort( result.getAsString("ErrSt"));
			}			
			else Util.toastShort(R.string.err_inet_com);
		}
		else if (id.equals("joinChatAppr") || id.equals("minusChatWrite") || id.equals("plusChatWrite"))
		{
			if (resultcode == 1)
			{
				// Only the changed member row is swapped in the adapter; the channel map is merged
				// only when the reply includes it.
				SkyDataMap mem = result.getAsSkyMap("mem");
				adapter.replaceOne(mem);
				
				SkyDataMap tchat = result.getAsSkyMap("chat");
				if (tchat != null) chat.putAll(tchat);				
			}
			else if (resultcode == -1) Util.toastShort( result.getAsString("ErrSt"));
			else if (result != null && result.checkSt("ErrSt")) Util.toastShort( result.getAsString("ErrSt"));
			else Util.toastShort(R.string.err_inet_com);
		}
		else if (id.equals("quitChatUsr"))
		{
			if (resultcode == 1)
			{
				SkyDataMap tchat = result.getAsSkyMap("chat");
				
				// Copies the removed user's sequence under USR_SEQ, the key member rows carry,
				// before the adapter deletes that row.
				param.copyField("TAR_SEQ", "USR_SEQ");
				adapter.deleteOne(param);
				chat.putAll(tchat);
				// Only the member-count label is redrawn, not the whole screen.
				tvJonNum.setText("(참가인원 "+chat.getAsString("JON_NUM")+" 명)");
				Util.toastShort("탈퇴 처리를 완료 하였습니다.");
				
				Intent intent = new Intent();
				intent.putExtra("DATA", chat.toTransString());
			}
			else if (resultcode == -1) Util.toastShort( result.getAsString("ErrSt"));
			else if (result != null && result.checkSt("ErrSt")) Util.toastShort(result.getAsString("ErrSt"));
			else Util.toastShort(R.string.err_inet_com);				
		}
		else if (id.equals("quitChatMe"))
		{
			if (resultcode == 1)
			{
				Util.toastShort("채널에서 탈퇴 하였습니다.");
				// Drops the channel's local row and reports DELETE_CHAT with no data before
				// closing; delChat below does the same.
				DbHelper.getInstance().excuteSql("deleteCht", chat);
				setResult(ChatView.DELETE_CHAT);
				finish();
			}
			else if (resultcode == -1) Util.toastShort( result.getAsString("ErrSt"));
			else if (result != null && result.checkSt("ErrSt")) Util.toastShort(result.getAsString("ErrSt"));
			else Util.toastShort(R.string.err_inet_com);			
		}
		else if (id.equals("delChat"))
		{
			if (resultcode == 1)
			{
				Util.toastShort("채널삭제를 완료 하였습니다.");
				DbHelper.getInstance().excuteSql("deleteCht", chat);
				setResult(ChatView.DELETE_CHAT);
				finish();				
			}
			else if (resultcode == -1) Util.toastShort( result.getAsString("ErrSt"));
			else if (result != null && result.checkSt("ErrSt")) Util.toastShort(result.getAsString("ErrSt"));
			else Util.toastShort(R.string.err_inet_com);
		}
	}

	@Override
	public void confirmDialogResult(boolean result, int what, Object param) 
	{
		// A cancel answer does nothing.
		if (result == true)
		{
			SkyDataMap data = null;
			// Only CONFIRM_WHAT_QUIT_USR passes a member map; the quit-me and delete confirms pass
			// null.
			if (param != null) data = (SkyDataMap) param;
			
			if (what == CONFIRM_WHAT_QUIT_USR)
			{
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				wparam.put("TAR_SEQ", data.getAsString("USR_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "quitChatUsr", wparam, true);
			}
			else if (what == CONFIRM_WHAT_QUIT_ME)
			{
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "quitChatMe", wparam, false);
			}
			else if (what == CONFIRM_WHAT_DEL_CHAT)
			{
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "delChat", wparam, false);				
			}			
		}
	}

	@Override
	public void menuDialogCallback(int forwhat, int resultIdx, Object parameter) 
	{		
		if (forwhat == MENU_WHAT_HDR_DOT)
		{
			// resultIdx holds the string resource id the menu item was made from, not a list
			// position.
			if (resultIdx == R.string.menu_cht_modify)
			{
				// chat information modify //
				Intent intent = new Intent(this, ChatForm.class);
				// Opened for result with REQ_ACT_CHATFORM. onActivityResult here only calls super,
				// so edits show after the next server load.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("DATA", chat.toTransString());
				startActivityForResult(intent, REQ_ACT_CHATFORM);
			}
			else if (resultIdx == R.string.menu_cht_quit)
			{
				// quit me //
				ConfirmDialog.pushConfirm(
						this, CONFIRM_WHAT_QUIT_ME, 
						"'"+chat.getAsString("TIT")+"' 채널에서 탈퇴 할까요?",
						"확인", "취소", null);
			}
			else if (resultIdx == R.string.menu_cht_delete)
			{
				// delete chat //
				ConfirmDialog.pushConfirm(
						this, CONFIRM_WHAT_DEL_CHAT, 
						"'"+chat.getAsString("TIT")+"' 채널을 삭제 할까요?\n가입된 모든 사용자와 메세지가 삭제 됩니다.",
						"확인", "취소", null);
			}
		}
	}
}
