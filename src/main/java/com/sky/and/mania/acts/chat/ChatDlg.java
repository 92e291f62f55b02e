/*
 * Shows one chat's message list and lets the user send text, an emoticon, a camera or gallery
 * image, or a Google Drive share link. The chat map comes from the intent's "DATA" or "POP_DATA"
 * extra. doResume does a full first load and later fetches only newer rows, while swipe-refresh
 * fetches older rows. Every server call goes through SkyWebServiceCaller.webServiceAction, and its
 * reply comes back in webResultCallback, matched by id. isGetting blocks overlapping list loads,
 * and emo_cd and rawfile hold the one pending attachment. The Drive flow is menu, then connect,
 * then onConnected opens the picker, then onActivityResult reads metadata, then a confirm dialog,
 * then sendChatDlg.
 */
package com.sky.and.mania.acts.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.PushProcessor;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;

public class ChatDlg extends CommonActivity  implements SwipeRefreshLayout.OnRefreshListener, MenuDialogCallback, ConfirmCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	// 채팅 삭제 confirm
	private static final int CONFIRM_WHAT_ASK_DEL_CNT = 0xFFB1;
	/**
	 * Confirm id for sending a Drive link; the dialog's param carries the link map built in the
	 * metadata callback.
	 */
	private static final int CONFIRM_WHAT_ASK_SND_LNK = 0xFFB2;

	/**
	 * Passed to startResolutionForResult; an OK result for this code makes the client connect
	 * again.
	 */
	private static final int REQUEST_CODE_RESOLUTION = 103;

	/**
	 * Request codes for gallery, camera and the Drive picker, each matched in onActivityResult.
	 */
	private static final int REQ_ACT_GALLERY = 45456;
	private static final int REQ_ACT_CAMERA = 45457;
	private static final int REQ_ACT_GD_LINK = 45462;
	
	// 구글 드라이브 연결
	private GoogleApiClient googleApiClient = null;
	private static final int GD_WHAT_LINK_FILE = 2;			// 파일을 선택해 로드
	private static final int GD_WHAT_LINK_FOLDER = 3;		// 폴더를 선택해 로드
	/**
	 * Set by the plus menu before connecting; onConnected and the metadata callback read it to
	 * pick the picker type and LNK_KND_CD. It starts at 0, which makes onConnected do nothing.
	 */
	private int googleForWhat = 0;
	/**
	 * True only when the ChtGoogleDrive integer is 1 and the Drive app package is installed; it
	 * decides whether the plus menu offers the three Drive items.
	 */
	private boolean canGoogleDrive = false;

	private boolean isLoaded = false;	// 최초 로드 데이터 로드 플레그.
	
	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private ImageView hdrRight = null;

	private File rawfile = null;	// 전송할 이미지 파일...
	/**
	 * Pending emoticon code. The two showEtcIv overloads keep this and rawfile from both being
	 * set, and sendChatCnt checks this first.
	 */
	private String emo_cd = null;
	
	private TextView tvCom = null;

	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private ChatDlgListAdapter adapter;

	
	private ImageView butPlus = null;
	private EditText etCnt = null;
	private ImageView butEmo = null;
	private Button butSend = null;
	
	private View layIvEtc = null;
	private ImageView ivEtc = null;
	private ImageView butEtcX = null;
	
	private ListView lstEmo = null;
	private EmoAdapter emoadt;
	
	/**
	 * Set when a list load or send starts and cleared in webResultCallback; loadNewFromServer and
	 * loadFromServer skip their request while it is true.
	 */
	private boolean isGetting = false;
	
	/**
	 * Current chat fields such as CHT_SEQ, TIT, COM and NO_APR_NUM; server replies and ChatView
	 * results are merged in with putAll.
	 */
	private SkyDataMap chat = new SkyDataMap();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The first non-null extra wins; if both are absent, chat stays empty.
		String tstr = getIntent().getStringExtra("DATA");
		if( tstr ==  null )
			tstr = getIntent().getStringExtra("POP_DATA");
		if( tstr !=  null )
			chat.parseFromTransSt(tstr);
		
		int gddrive = getResources().getInteger(R.integer.ChtGoogleDrive);
		if( gddrive == 1 && Util.isInstalledPackage(this, getResources().getString(R.string.google_driver_app_package)) )
			canGoogleDrive= true;
			
		// Must follow the parse because it uses the chat's CHT_SEQ.
		clearChtNoti();
		// Layout must come first because setUpData writes into tvCom and hdrTitle.
		setUpLayout();
		setUpData();
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new extras. Resetting isLoaded and the rows makes
		// the next doResume do a full load for the newly given chat.
		setIntent(intent);
		isLoaded = false;
		adapter.setList(new SkyDataList());
		String tstr = getIntent().getStringExtra("DATA");
		if( tstr ==  null )
			tstr = getIntent().getStringExtra("POP_DATA");
		if( tstr !=  null )
			chat.parseFromTransSt(tstr);
		setUpData();
	}

	@Override
	public void onBackPressed() 
	{
		// Back first closes an open emoticon list and only finishes the activity when the list is
		// already gone.
		if( lstEmo.getVisibility() != View.GONE)
		{
			lstEmo.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() 
	{
		  // When this activity is the task root, goToHome runs before finishing, and the zero
		  // transition values remove the closing animation.
		  if(isTaskRoot())
		  {
			  Log.d(tag, "ROOT Task");
			  goToHome();
			  
			  super.finish();
			  overridePendingTransition(0, 0);
		  }
		  else
		  {
			  Log.d(tag, "No ROOT Task");
			  super.finish();
		  }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig); 
		// Orientation changes the screen height in dp, so the emoticon list height is worked out
		// again.
		setEmolistSize();
		emoadt.setDirection();
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	
        }
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning false keeps the system options menu from showing; the menu key opens ChatView
		// instead.
		showDotMenu();
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////
	// 푸시 메세지 수신 콜백
	@Override
	public void pushMsgFromPush(SkyDataMap data) 
	{
		// The toast shows for any push, but the list reloads only when the push is for this
		// CHT_SEQ and isMe(chat) holds.
		Util.toastLong(data.getAsString("CNT"));
		if( data.getAsInt("CHT_SEQ") == chat.getAsInt("CHT_SEQ")  && doc.git().isMe(chat) )
		{
			loadNewFromServer(true);
		}
	}

	private static final int REQ_CHAT_VIEW = 45458;
	/**
	 * Sends the current chat to ChatView; its reply comes back under REQ_CHAT_VIEW, where it may
	 * merge changes or close this screen.
	 */
	private void showDotMenu()
	{
		Intent intent = new Intent(this, ChatView.class);
		intent.putExtra("DATA", chat.toTransString());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQ_CHAT_VIEW);
	}
	
	public void loadNewFromServer(boolean withchat)
	{
		if( ! isGetting )
		{
			isGetting = true;
			clearChtNoti();
			// A max_seq of 0 leaves MAX_SEQ out of the request.
			int max_seq = adapter.getMaxSeq();
			SkyDataMap wparam = doc.git().getBaseParam();
			// NED_CHT=Y is sent only when withchat is false, so the push-driven reload leaves it
			// out.
			if( ! withchat )
				wparam.put("NED_CHT", "Y");
			wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
			if( max_seq != 0 )
				wparam.put("MAX_SEQ", max_seq);
			Log.d(tag, wparam.toString());
			SkyWebServiceCaller.webServiceAction(this,"maniam", "getChatDlgList", wparam, false);
		}
	}
	
	private void clearChtNoti()
	{
		// Resets this chat's unread count in the local database and clears its notification.
		DbHelper.getInstance().excuteSql("setChtUnredTo0", chat);
		PushProcessor.git().clearChtNoti(chat.getAsInt("CHT_SEQ"));
	}

	public SkyDataMap getCurruntChat()
	{
		return chat;
	}
	
	private void setEmolistSize()
	{
        // Height in dp is pixels divided by density. For example, 1920 px at density 3.0 is 640
        // dp, which is over 420, so the list gets 210 dp or 630 px. 800 px at density 2.0 is 400
        // dp, so the list gets 140 dp or 280 px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = height / density;

        if( dpHeight > 420 )
        {
        	lstEmo.getLayoutParams().height = (int)(210 * density);
        }
        else
        {
        	lstEmo.getLayoutParams().height = (int)(140 * density);
        }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private void setUpLayout()
	{
		setContentView(R.layout.act_chat_dlg);
		
		hdrLeft = (ImageView)findViewById(R.id.hdrLeft);
		hdrLeft.setOnClickListener(this);
		
		hdrRight = (ImageView)findViewById(R.id.hdrRight);
		hdrRight.setOnClickListener(this);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		
		tvCom = (TextView)findViewById(R.id.tvCom);
		
		swype = (SwipeRefreshLayout)findViewById(R.id.swype);
		
		lstMain = (ListView)findViewById(R.id.lstMain);
		adapter = new ChatDlgListAdapter(this);
		lstMain.setAdapter(adapter);

		butPlus = (ImageView)findViewById(R.id.butPlus);
		
		etCnt = (EditText)findViewById(R.id.etCnt);
		etCnt.setFilters(new InputFilter[]{Util.getFilterNoX()});

		butEmo = (ImageView)findViewById(R.id.butEmo);
		butSend = (Button)findViewById(R.id.butSend);
		butSend.setOnClickListener(this);
		
		lstEmo = (ListView)findViewById(R.id.lstEmo);
		emoadt = new EmoAdapter(this);
		lstEmo.setAdapter(emoadt);
		// Emoticon picks arrive in OnSkyEvent under the lstEmo branch.
		emoadt.setOnSkyListener(this);
		SkyDataList emolist = CodeData.getEmos();
		emoadt.setList(emolist);
		
		butPlus.setOnClickListener(this);
		butEmo.setOnClickListener(this);
		// Taps on message rows arrive in OnSkyEvent under the lstMain branch.
		adapter.setOnSkyListener(this);
		
		swype.setColorScheme(R.color.swipe_color1, R.color.swipe_color2, R.color.swipe_color3, R.color.swipe_color4);
		swype.setOnRefreshListener(this);
		
		layIvEtc = findViewById(R.id.layIvEtc);
		ivEtc = (ImageView)findViewById(R.id.ivEtc);
		butEtcX = (ImageView)findViewById(R.id.butEtcX);
		butEtcX.setOnClickListener(this);
		
		// Runs after setContentView so lstEmo already has layout params.
		setEmolistSize();
	}

	private void setUpData()
	{
		// The comment banner shows only when COM passes checkSt; otherwise it is removed from the
		// layout.
		if( chat.checkSt("COM") )
		{
			tvCom.setText(chat.getAsString("COM"));
			tvCom.setVisibility(View.VISIBLE);
		}
		else
			tvCom.setVisibility(View.GONE);
		
		hdrTitle.setText(chat.getAsString("TIT"));
	}

	//////////////////////////////////////////////////////////////////////////////////////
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
		// The first resume does a full load; later resumes fetch only rows newer than the
		// adapter's highest seq.
		if( ! isLoaded )
		{
			loadFromServer();
			isLoaded = true;
		}
		else
		{
			loadNewFromServer(false);
		}
	}
	
	private void loadFromServer()
	{
		if( ! isGetting )
		{
			isGetting = true;
			int max_seq = adapter.getMaxSeq();
			SkyDataMap wparam = doc.git().getBaseParam();
			// doResume calls this before setting isLoaded, so that first load sends NED_CHT=Y.
			if( !isLoaded )
				wparam.put("NED_CHT", "Y");
			wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
			if( max_seq != 0 )
				wparam.put("MAX_SEQ", max_seq);
			SkyWebServiceCaller.webServiceAction(this,"maniam", "getChatDlgList", wparam, true);
		}
	}

	@Override
	public void onRefresh() 
	{
		// Fetches rows older than the smallest loaded seq. It sets isGetting itself, so the other
		// loaders wait until this reply arrives.
		int min_seq = adapter.getMinSeq();
		isGetting = true;
		SkyDataMap wparam = doc.git().getBaseParam();
		wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
		
		// A MIN_SEQ in the request is what tells webResultCallback to prepend the rows.
		if( min_seq != 0 )
			wparam.put("MIN_SEQ", min_seq);
		SkyWebServiceCaller.webServiceAction(this,"maniam", "getChatDlgList", wparam, true);
	}

	private void checkNewMember()
	{
		// Only when isMe(chat) holds, the header info icon switches to its "new" form while
		// NO_APR_NUM is above 0.
		if( doc.git().isMe(chat) )
		{
			if( chat.getAsInt("NO_APR_NUM") > 0 )
				hdrRight.setImageResource(R.drawable.hdr_info_new);
			else
				hdrRight.setImageResource(R.drawable.hdr_info);
		}
	}
	@Override
	public void doPause() 
	{
	}
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		int tid = v.getId();
		
		if( tid == R.id.butSend ) {
			sendChatCnt();
		}
		else if( tid == R.id.hdrLeft ) {
			finish();
		}
		else if( tid == R.id.hdrRight ) {
			showDotMenu();
		}
		else if( tid == R.id.butEmo ) {
			lstEmo.setVisibility(View.VISIBLE);
		}
		else if( tid == R.id.butPlus ) {
			// Camera and gallery are always listed, and the Drive items only when canGoogleDrive
			// is set. The chosen item's string id comes back as resultIdx in menuDialogCallback.
			SkyDataList menulist = new SkyDataList();
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_camera));
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_gallery));
			if ( canGoogleDrive )
			{
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_google_pick_file));
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_google_pick_folder));
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_google_driver));
			}
			
			new MenuDialog(this, MENU_WHAT_PLUS, menulist, null);
		}
		else if( tid == R.id.butEtcX ) {
			// Clearing both attachment fields means the next send carries only the typed text.
			emo_cd = null;
			rawfile = null;
			layIvEtc.setVisibility(View.GONE);
		}
	}
	
	public void removeChtCnt(SkyDataMap data)
	{
		// Ignores null and rows without CHT_CNT_SEQ.
		if( data != null && data.checkSt("CHT_CNT_SEQ") )
		{
			adapter.removeOne(data);
		}
	}

	private void hideKeyBoard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if( imm.isActive() )
		{
			imm.toggleSoftInput(0, 0);
		}
	}
	
	private void sendChatCnt()
	{
		String cnt = etCnt.getText().toString();
		// Sends only when the text passes checkSt or an emoticon or image is pending; otherwise
		// the tap does nothing.
		if( Util.checkSt(cnt) || emo_cd != null || rawfile != null )
		{
			SkyDataMap wparam = doc.git().getBaseParam();
			wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
			wparam.put("CNT", cnt);
			// Default temp target; it is replaced by the prepared image when rawfile is set.
			File tofile = Util.getSendTmpFile(this);
			// An emoticon wins over an image, but showEtcIv already keeps only one of them set.
			if( emo_cd != null )
			{
				wparam.put("EMO_CD", emo_cd);
			}
			else if( rawfile != null )
			{
				tofile = Util.generateImageFileForSend(rawfile, tofile);
				// 7340032 bytes is 7 × 1024 × 1024. A larger prepared image stops here with a
				// toast, before butSend is disabled or any request goes out.
				if( tofile.length() > 7340032L )
				{
					Util.toastLong("파일 사이즈가 너무 큽니다.");
					return;
				}
			}
			// Stays disabled until webResultCallback handles sendChatDlg or sendChatDlgFile.
			butSend.setEnabled(false);
			isGetting = true;
			// Text and emoticons go through sendChatDlg, and images through sendChatDlgFile with
			// the prepared file attached.
			if( rawfile == null )
				SkyWebServiceCaller.webServiceAction(this, "maniam", "sendChatDlg", wparam, false);
			else
				SkyWebServiceCaller.webServiceAction(this, "maniam", "sendChatDlgFile", wparam, tofile, true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( requestCode == REQ_ACT_GALLERY && resultCode == RESULT_OK )
		{
	        Uri selectedImageUri = data.getData();
	        // The picked URI is turned into a file path, and a 200-size thumbnail previews it;
	        // showEtcIv(Bitmap) then drops any pending emoticon.
	        String selectedImagePath = Util.getImageMediaPath(this, selectedImageUri);
	        rawfile = new File(selectedImagePath);
			Bitmap bitmap = Util.getTumbImg(rawfile, 200);
			showEtcIv(bitmap);
		}
		else if( requestCode == REQ_ACT_CAMERA && resultCode == RESULT_OK )
		{
			// The camera wrote to the tmpCameraFile path chosen in menuDialogCallback, so the same
			// path is read back here.
			rawfile = Util.tmpCameraFile(this);
			Bitmap bitmap = Util.getTumbImg(rawfile, 200);
			showEtcIv(bitmap);
		}
		else if( requestCode == REQ_CHAT_VIEW )
		{
			// finish() does not return early, so any chat data in the result is still merged
			// below.
			if( resultCode == ChatView.DELETE_CHAT )
				finish();
			Log.d(tag, "REQ_CHAT_VIEW");
			if( data != null )
			{
				Log.d(tag, "REQ_CHAT_VIEW Data is Not null");
				String tstr = data.getStringExtra("DATA");
				if( tstr !=  null )
				{
					SkyDataMap tchat = new SkyDataMap();
					tchat.parseFromTransSt(tstr);
					// Merges ChatView's version of the chat, then refreshes the header icon and
					// title.
					chat.putAll(tchat);
					checkNewMember();
					setUpData();
				}
			}
		}
		else if( requestCode == REQ_ACT_GD_LINK && resultCode == RESULT_OK )
		{
			DriveId driveId = null;
			// The picker returns a DriveId. Metadata is then fetched without blocking, and the
			// wait popup is hidden in both outcomes.
			driveId = data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
			final DriveFile selectedFile =
					Drive.DriveApi.getFile(googleApiClient, driveId);
			Util.pushWaitPopup(this);
			selectedFile.getMetadata(googleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
				@Override
				public void onResult(DriveResource.MetadataResult metadataResult)
				{
					Metadata fileMetadata = metadataResult.getMetadata();
					// Unshared files or folders only get a toast; no link is offered.
					if( ! fileMetadata.isShared() )
					{
						Util.hideWaitPopup();
						Util.toastLong("공유 설정이 되어 있지 않은 파일이거나 폴더 입니다.\n구글 드라이브에 공유 설정을 하셔야 링크전송이 가능합니다.");
					}
					else
					{
						SkyDataMap lnk = new SkyDataMap();
						// The link is the resource id plus title, and its kind comes from
						// googleForWhat.
						lnk.put("LNK_ID", fileMetadata.getDriveId().getResourceId());
						lnk.put("LNK_TIT", fileMetadata.getTitle());
						
						if( googleForWhat == GD_WHAT_LINK_FILE )
							lnk.put("LNK_KND_CD", "FILE");
						else if( googleForWhat == GD_WHAT_LINK_FOLDER )
							lnk.put("LNK_KND_CD", "FOLD");
							
						// The confirm dialog carries lnk, and confirmDialogResult sends it if
						// accepted.
						ConfirmDialog.pushConfirm(ChatDlg.this, CONFIRM_WHAT_ASK_SND_LNK, lnk.getAsString("LNK_TIT")+" 링크를 전송 하시겠습니까?", "확인", "취소", lnk);
						Util.hideWaitPopup();
					}
				}
			});
		}
		else if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK) 
		{
		    /*
		     * If Result Code is -1 that means that the problem was resolved. As the Activity was started for
		     * Result we start the operation for which we required the resolution.
		     */
		    Log.i(tag,"in onActivityResult() - resolving connection, connecting...");
		    // The resolution succeeded, so connecting again leads to onConnected and the picker.
		    googleApiClient.connect();
		}
		// super runs for every request code, including ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void OnSkyEvent(SkyEvent se)
	{
		// se.obj is the list that raised the event, se.intValue the row position and se.objValue
		// the tapped child view.
		int target = se.obj.getId();
		if( target == R.id.lstMain)
		{
			SkyDataMap one = (SkyDataMap)adapter.getItem(se.intValue);
			int stid = ((View)se.objValue).getId();
			if( stid == R.id.ivUsrYouImg ) {
				Intent intent = new Intent(this, OneMemberView.class);
				intent.putExtra("TAR_SEQ", one.getAsString("USR_SEQ"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} else if( stid == R.id.ivYouImg || stid == R.id.ivMyImg ) {
				Util.showImageViewer(this, R.string.TlkImgUrl, one.getAsInt("FIL_SEQ"), one.getAsString("MNA_CD"));
			} else if( stid == R.id.tvMyCnt || stid == R.id.tvYouCnt) {
				SkyDataList menulist = new SkyDataList();
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_cnt_copy));
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_cnt_share));
				new MenuDialog(this, MENU_WHAT_CNT, menulist, one);
			} else if( stid == R.id.butYouDel ) {
				// Deleting someone else's message needs a confirm, while deleting your own
				// (butMyDel) sends the request at once.
				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_DEL_CNT, "타인의 메세지를 삭제 합니다.\n타인 메세지 삭제에는 신중해 주십시요.", "확인", "취소", one);
			} else if( stid == R.id.butMyDel ) {
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				wparam.put("CHT_CNT_SEQ", one.getAsString("CHT_CNT_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "deleteChtDlg", wparam, true);
			}
		}
		else if( target == R.id.lstEmo)
		{
			// The picked emoticon becomes the pending attachment and the list closes.
			showEtcIv(((SkyDataMap)emoadt.getItemWithRp(se.intValue)).getAsString("CD"));
			lstEmo.setVisibility(View.GONE);
		}
	}
	
	private void showEtcIv(Bitmap bitmap)
	{
		// The caller has already set rawfile, so only the emoticon is cleared.
		emo_cd = null;
		ivEtc.setImageBitmap(bitmap);
		layIvEtc.setVisibility(View.VISIBLE);
	}
	
	private void showEtcIv(String emo_cd)
	{
		// Picking an emoticon drops any pending image.
		this.emo_cd = emo_cd;
		rawfile = null;
		ChangImgLoader.getInstance().addToList(emo_cd, ivEtc, R.string.emoIcoUrl, this);
		layIvEtc.setVisibility(View.VISIBLE);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) 
	{
		// Replies are handled by the service id that was called.
		if( id.equals("getChatDlgList") )
		{
			// The lock and the refresh spinner are released before the result is checked, so a
			// failed load does not leave them stuck.
			isGetting = false;
			swype.setRefreshing(false);
			if( resultcode == 1 )
			{
				// When the reply includes the chat, it is merged, the adapter's mine flag is
				// updated and the header is refreshed.
				SkyDataMap tchat = result.getAsSkyMap("chat");
				if( tchat != null )
				{
					chat.putAll(tchat);
					adapter.setMine( doc.git().isMe(chat) );
					checkNewMember();
					setUpData();
				}	
				SkyDataList list = result.getAsSkyList("list");
				adapter.genDupList(list);
				// Older rows from swipe-refresh are prepended, and the view stays near the
				// previous top row. For example, if that row now sits at index 20, selection goes
				// to 19.
				if( param.checkSt("MIN_SEQ") )
				{
					adapter.addBefore(list);
					int idx = adapter.getIndexOf(param.getAsString("MIN_SEQ"));
					if( idx > 1 )
						lstMain.setSelection(idx-1);
					else
						lstMain.setSelection(0);
				}
				else 
				{
					// Newer rows are appended and the list scrolls to the last one; with a single
					// row, count-1 is 0 and no selection is made.
					adapter.addAfter(list);
					if( adapter.getCount()-1 > 0 )
						lstMain.setSelection(adapter.getCount()-1);
				}
			}
			else
			{
				Util.toastShort("인터넷 연결이 원할하지 않습니다.\n잠시후 시도해 주십시요.");
			}
		}
		else if( id.equals("sendChatDlg") || id.equals("sendChatDlgFile") )
		{
			// The lock and the send button are restored whatever the result code.
			isGetting = false;
			butSend.setEnabled(true);
			if( resultcode == 1 )
			{
				swype.setRefreshing(false);
				// On success the input and attachment are cleared, then newer rows, including the
				// sent message, are fetched.
				etCnt.setText("");
				emo_cd = null;
				rawfile = null;
				layIvEtc.setVisibility(View.GONE);
				loadNewFromServer(false);
			}
			else if( resultcode == -1 )
			{
				Util.toastShort(result.getAsString("ErrSt"));
			}
			else if( resultcode == -15 )
			{
				Util.toastShort("불량 이용자 혹은 불량 장비라 이용 정지 되었습니다.");
				// Code -15 shows the suspension message and closes the screen.
				finish();
			}
			else
			{
				if( result != null && result.checkSt("ErrSt") )
					Util.toastShort(result.getAsString("ErrSt"));
				else
					Util.toastShort(R.string.err_inet_com);
			}
		}
		else if( id.equals("deleteChtDlg") )
		{
			if( resultcode == 1 )
			{
				// param is the request map, so it holds the CHT_CNT_SEQ of the deleted row.
				adapter.deleteOne(param);
				Util.toastShort("메세지를 삭제 하였습니다.");
			}
			else
			{
				Util.toastShort("인터넷 연결이 원할하지 않습니다.\n잠시후 시도해 주십시요.");
			}
		}
		
	}
	
	/**
	 * Ids passed to MenuDialog and matched as forwhat in menuDialogCallback.
	 */
	private static final int MENU_WHAT_PLUS = 70001;
	private static final int MENU_WHAT_CNT = 70002;
	@Override
	public void menuDialogCallback(int forwhat, int resultIdx, Object parameter)
	{
		if( forwhat == MENU_WHAT_PLUS )
		{
			if( resultIdx == R.string.menu_gallery )
			{
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"),REQ_ACT_GALLERY);
			}
			else if( resultIdx == R.string.menu_camera )
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmpfile = Util.tmpCameraFile(this);
				// An old file at the temp path is removed first, so onActivityResult only reads
				// what this capture writes.
				if( tmpfile.exists() )
					tmpfile.delete();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpfile));
				startActivityForResult(intent, REQ_ACT_CAMERA);
			}
			else if( resultIdx == R.string.menu_google_pick_file )
			{
				googleForWhat = GD_WHAT_LINK_FILE;
				// The client is built on first use. Disconnecting first makes connect fire
				// onConnected again for this pick even if the client was already connected.
				if( googleApiClient == null )
					buildGoogleApiClient();
				
				Util.pushWaitPopup();
				if( googleApiClient.isConnected() || googleApiClient.isConnecting() ) 
					googleApiClient.disconnect();
				googleApiClient.connect();
			}
			else if( resultIdx == R.string.menu_google_pick_folder )
			{
				googleForWhat = GD_WHAT_LINK_FOLDER;
				if( googleApiClient == null )
					buildGoogleApiClient();
				Util.pushWaitPopup();
				if( googleApiClient.isConnected() || googleApiClient.isConnecting() ) 
						googleApiClient.disconnect();
				googleApiClient.connect();
			}
			else if( resultIdx == R.string.menu_google_driver )
			{
				// Opens the Drive app by its package name, or shows a toast when no launch intent
				// exists.
				Intent intent = doc.getApplication().getPackageManager().getLaunchIntentForPackage(getResources().getString(R.string.google_driver_app_package));
				if (intent!=null) {
					getContext().startActivity(intent);
				} else {
					Util.toastShort("구글 드라이브 어플을 실행할수 없습니다.");
				}
			}
		}
		else if( forwhat == MENU_WHAT_CNT )
		{
			SkyDataMap data = (SkyDataMap)parameter;
			if( resultIdx == R.string.menu_cnt_copy )
			{
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				// Copies the message's CNT text as plain text.
				ClipData clip = ClipData.newPlainText("label", data.getAsString("CNT")); 
				clipboard.setPrimaryClip(clip);
				Util.toastShort("내용이 클립보드에 복사되었습니다.");
			}
			else if( resultIdx == R.string.menu_cnt_share )
			{
				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.addCategory(Intent.CATEGORY_DEFAULT);  
				// Shares CNT through a chooser, with a title that includes the author's NICK.
				String subj = "매니아 공유 ("+data.getAsString("NICK")+" 님의 글)";
				String cnt = data.getAsString("CNT");
				msg.putExtra(Intent.EXTRA_TEXT, cnt);  
				msg.putExtra(Intent.EXTRA_TITLE, subj);  
				msg.setType("text/plain");
				startActivity(Intent.createChooser(msg, "매니아 공유"));
			}
		}
		
	}

	//////////////////////////////////////////////////////////////////////////////////
	@Override
	public void confirmDialogResult(boolean result, int what, Object param) 
	{
		if( result )
		{
			// A cancelled dialog does nothing; on OK the param is cast back to the row or link
			// map.
			SkyDataMap data = null;
			if( param != null )
				data = (SkyDataMap)param;
			if( what == CONFIRM_WHAT_ASK_DEL_CNT )
			{
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				wparam.put("CHT_CNT_SEQ", data.getAsString("CHT_CNT_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "deleteChtDlg", wparam, true);
			}
			else if( what == CONFIRM_WHAT_ASK_SND_LNK )
			{
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				wparam.putAllExceptMe(data);
				// CNT gets a fixed label naming a file link or a folder link, and the link fields
				// come from data.
				if( data.isEqual("LNK_KND_CD", "FILE") )
					wparam.put("CNT", "구글 드라이브 파일링크");
				else
			    	wparam.put("CNT", "구글 드라이브 폴더링크");
				// Uses the same lock and button handling as sendChatCnt, so the sendChatDlg reply
				// re-enables it and reloads.
				butSend.setEnabled(false);
				isGetting = true;
				SkyWebServiceCaller.webServiceAction(this, "maniam", "sendChatDlg", wparam, false);
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onStop()
	{
		// Only a connected or connecting client is disconnected and dropped; the next Drive pick
		// then builds a new one.
		if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting()))
		{
			googleApiClient.disconnect();
		    googleApiClient = null;
		}
	    super.onStop();
	}
	@Override
	public void onConnected(Bundle bundle) 
	{
		Util.hideWaitPopup();
		// Hides the popup; a file pick opens the picker without a type filter, and a folder pick
		// limits it to the Drive folder MIME type.
		if( googleForWhat == GD_WHAT_LINK_FILE || googleForWhat == GD_WHAT_LINK_FOLDER ){
			IntentSender intentSender = null;
			if( googleForWhat == GD_WHAT_LINK_FILE ) {
				intentSender = Drive.DriveApi.newOpenFileActivityBuilder().build(googleApiClient);
			}
			else if( googleForWhat == GD_WHAT_LINK_FOLDER ) {
				intentSender = Drive.DriveApi.newOpenFileActivityBuilder().setMimeType(
						new String[] { DriveFolder.MIME_TYPE, DriveFolder.MIME_TYPE }).build(googleApiClient);
			}
			try {
				// The pick comes back in onActivityResult under REQ_ACT_GD_LINK; if the sender
				// fails, only a log is written.
				startIntentSenderForResult(intentSender, REQ_ACT_GD_LINK, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.i(tag, "Unable to send intent", e);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) 
	{
		// Hides the wait popup and logs the suspension cause.
		Util.hideWaitPopup();
		switch(cause) {
	        case CAUSE_SERVICE_DISCONNECTED:
	            Log.i(tag, "Connection suspended - Cause: Service disconnected");
	            break;
	        case CAUSE_NETWORK_LOST:
	            Log.i(tag, "Connection suspended - Cause: Connection lost");
	            break;
	        default:
	            Log.i(tag, "Connection suspended - Cause: Unknown");
	            break;
	    }
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
		Util.hideWaitPopup();
		Log.i(tag, "Connection failed - result: " + result.toString());
		// Without a resolution, Play services shows its error dialog; otherwise the resolution
		// activity runs, and its result comes back under REQUEST_CODE_RESOLUTION.
		if (!result.hasResolution()) 
		{
		        GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
		} 
		else 
		{
		        try 
		        {
		        	Log.i(tag, "trying to resolve the Connection failed error...");
		        	result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
		        } 
		        catch (IntentSender.SendIntentException e) 
		        {
		        	Log.i(tag, "Exception while starting resolution activity", e);
		        }
		 }
	}
	
	private void buildGoogleApiClient()
    {
        Log.i(tag, "Building the client");
        // Builds the client only once, with the Drive API and file scope, and this activity as
        // both connection listener and failure listener.
        if( googleApiClient == null )
        {
        	googleApiClient = new GoogleApiClient.Builder(this)
	            .addApi(Drive.API)
	            .addScope(Drive.SCOPE_FILE)
	            .addConnectionCallbacks(this)
	            .addOnConnectionFailedListener(this)
	            .build();
        }
    }
}
