/*
 * Runs one chat conversation screen: it works out which conversation to show from one of three
 * intent extras, lists its messages from the local database, and sends text, an emoticon, a photo
 * or a Google Drive link through web service calls. Every web reply arrives in webResultCallback,
 * which usually writes the returned conversation data to the database through PushProcessor and
 * then redraws the list with loadFromLocal, so the screen always reflects stored rows. The fields
 * tar_usr, tlk and tlk_cnt record which entry path was taken, and doResume branches on which of
 * them are null. A pending attachment is held in rawfile or emo_cd, and the showEtcIv overloads
 * keep at most one of them set. Drive linking builds and connects a GoogleApiClient only on
 * demand, opens a picker in onConnected, and asks for confirmation before sending the chosen
 * shared item as a message.
 */
package com.sky.and.mania.acts.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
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
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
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

public class TalkDlg extends CommonActivity  implements ConfirmCallback, MenuDialogCallback, GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener{

	/**
	 * Built lazily by buildGoogleApiClient when a Drive pick is chosen, and set back to null in
	 * onStop after a disconnect, so the next pick builds a new client.
	 */
	private GoogleApiClient googleApiClient=null;
	/**
	 * Set just before connecting; onConnected reads it to choose the file or folder picker, and
	 * the metadata callback reads it to fill LNK_KND_CD.
	 */
	private int googleForWhat = 0;
    /**
     * True only when the TlkGoogleDrive integer resource is 1 and the Drive app package is
     * installed; it decides whether the plus menu offers the three Drive items.
     */
    private boolean canGoogleDrive = false;

	/**
	 * These codes are only compared for equality in the menu, confirm and activity result
	 * callbacks, so within each group they must stay distinct.
	 */
	private static final int MENU_WHAT_PLUS   = 70001;
	private static final int MENU_WHAT_CNT    = 70002;
	private static final int CONFIRM_WHAT_ASK_DEL = 80004;
	private static final int CONFIRM_WHAT_ASK_SND_LNK = 65458;
	private static final int REQ_ACT_GALLERY   = 45456;
	private static final int REQ_ACT_CAMERA    = 45457;
	private static final int REQ_ACT_INVITE   = 45453;
	private static final int REQ_ACT_GD_LINK   = 45462;
	private static final int GD_WHAT_LINK_FILE = 2;
	private static final int GD_WHAT_LINK_FOLDER = 3;
	private static final int REQUEST_CODE_RESOLUTION = 103;

	private TalkDlgAdapter adapter;
	private EmoAdapter emoadt;

	/**
	 * Non-null only on the TAR_USR path, where only the other user is known and doResume must ask
	 * the server for the conversation.
	 */
	private SkyDataMap tar_usr = new SkyDataMap();
	/**
	 * The current conversation; null until it is known, so most actions check it first.
	 */
	private SkyDataMap tlk     = new SkyDataMap();
	/**
	 * Non-null only on the TLK_CNT path, where the conversation is looked up locally from a
	 * message's fields.
	 */
	private SkyDataMap tlk_cnt = new SkyDataMap();

	/**
	 * Pending photo to upload; cleared after a successful send, by the close button or by back.
	 */
	private File       rawfile = null;
	/**
	 * Pending emoticon code; never set together with rawfile.
	 */
	private String     emo_cd  = null;

	// views
	private ImageView hdrLeft  = null;
	private TextView  hdrTitle = null;
	private ImageView hdrRight = null;

	private ListView    lstMain = null;
	private ImageView    butPlus = null;
	private EditText    etCnt   = null;
	private ImageView    butEmo = null;
	private Button      butSend = null;
	private View        layIvEtc = null;
	private ImageView   ivEtc = null;
	private ImageView butEtcX = null;
	private ListView lstEmo = null;

	private SlidingMenu dlgtool = null;
	private ListView lstJonUsr = null;
	private JoinUserAdapter jonadt = null;
	private ImageView butAlramOnOff = null;

	
	
	/**
	 * Fallback only; onCreate replaces it with the MAX_TLK_CNT_SIZE resource.
	 */
	private int MAX_CNT_SIZE = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "protected void onCreate(Intent intent) {");

		super.onCreate(savedInstanceState);

		int gddrive = getResources().getInteger(R.integer.TlkGoogleDrive);
		if( gddrive==1 && Util.isInstalledPackage(this, getResources().getString(R.string.google_driver_app_package))){
			canGoogleDrive = true;
		}

		MAX_CNT_SIZE = getResources().getInteger(R.integer.MAX_TLK_CNT_SIZE);


		// Exactly one extra is honoured, checked in the order TAR_USR, TLK, TLK_CNT; the maps for
		// the other paths become null so doResume can tell which path was taken. If no extra is
		// present, all three stay as empty maps and doResume takes the tar_usr branch.
		if( getIntent().getStringExtra("TAR_USR") != null){
			String tstr = getIntent().getStringExtra("TAR_USR");
			tar_usr.parseFromTransSt(tstr);
			Log.d(tag, "tlk set to null Intent TAR_USR!!!");
			tlk = null;
			tlk_cnt = null;
		}else if( getIntent().getStringExtra("TLK") != null){
			String tstr = getIntent().getStringExtra("TLK");
			tar_usr = null;
			tlk.parseFromTransSt(tstr);
			Log.d(tag, "tlk set to load  Intent TLK!!!");
			tlk_cnt = null;
			// The conversation is now on screen, so its pending notification is removed.
			PushProcessor.git().clearTlkNoti( tlk.getAsInt("TLK_SEQ"));			
		}else if( getIntent().getStringExtra("TLK_CNT") != null){
			String tstr = getIntent().getStringExtra("TLK_CNT");
			tar_usr = null;
			tlk_cnt.parseFromTransSt(tstr);
			// The message map is the query parameter for selectTlk_Tlkseq, so tlk may come back
			// null if the conversation is not stored locally.
			tlk = DbHelper.getInstance().selectForMap("selectTlk_Tlkseq", tlk_cnt);
			Log.d(tag, "tlk set by dbload  TLK_CNT!!!");
			if( tlk != null){
				PushProcessor.git().clearTlkNoti( tlk.getAsInt("TLK_SEQ"));
			}else{
				Log.d(tag, "TLK IS NULL WARNNING!!!");
			}
		}


		// setUpLayout must come first, because setUpData writes into hdrTitle and butAlramOnOff,
		// which are created there.
		setUpLayout();
		setUpData();
	}



	/**
	 * Reused instance: the three maps are reset and the same selection as onCreate runs again; the
	 * layout and adapters from onCreate are kept and only the header is refreshed.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would keep returning the intent that first created the
		// activity.
		setIntent(intent);

		tar_usr = new SkyDataMap();		
		tlk = new SkyDataMap();
		tlk_cnt = new SkyDataMap();

		if( getIntent().getStringExtra("TAR_USR") != null){
			String tstr = getIntent().getStringExtra("TAR_USR");
			tar_usr.parseFromTransSt(tstr);
			Log.d(tag, "onNewIntent tlk set to null Intent TAR_USR!!!");
			tlk = null;
			tlk_cnt = null;
		}else if( getIntent().getStringExtra("TLK") != null){
			String tstr = getIntent().getStringExtra("TLK");
			tar_usr = null;
			tlk.parseFromTransSt(tstr);
			Log.d(tag, "onNewIntent tlk set to load  Intent TLK!!!");
			tlk_cnt = null;
			PushProcessor.git().clearTlkNoti( tlk.getAsInt("TLK_SEQ"));			
		}else if( getIntent().getStringExtra("TLK_CNT") != null){
			String tstr = getIntent().getStringExtra("TLK_CNT");
			tar_usr = null;
			tlk_cnt.parseFromTransSt(tstr);
			tlk = DbHelper.getInstance().selectForMap("selectTlk_Tlkseq", tlk_cnt);
			Log.d(tag, "onNewIntent tlk set by dbload  TLK_CNT!!!");
			if( tlk != null){
				PushProcessor.git().clearTlkNoti( tlk.getAsInt("TLK_SEQ"));
			}else{
				Log.d(tag, "onNewIntent TLK IS NULL WARNNING!!!");
			}
		}

		setUpData();
	}       
	
	
	


	//////////////////////////////////////////////
	// right tools menu
	//////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key opens or closes the right side menu; returning false means no options menu
		// is shown.
		dlgtool.toggle();
		return false;
	}	
	
	

	@Override
	public void onBackPressed() {
		// Back closes layers one at a time: emoticon list, then side menu, then a pending
		// attachment, and only then leaves the screen.
		if( lstEmo.getVisibility() != View.GONE){
			lstEmo.setVisibility(View.GONE);
			
		}else if( dlgtool != null && dlgtool.isMenuShowing()){
			dlgtool.toggle();
		}else{
			if( rawfile==null && emo_cd==null){
				super.onBackPressed();
			}else{
				rawfile = null;
				emo_cd  = null;
				layIvEtc.setVisibility(View.GONE);
			}
		}
	}	


	@Override
	public void finish() {

		// When no other activity of this task lies below, goToHome is called before finishing and
		// the exit animation is suppressed.
		if( isTaskRoot() ) {
			Log.d(tag, "ROOT Task");
			goToHome();
			super.finish();
			overridePendingTransition(0,0);			
		}else{
			Log.d(tag, "No ROOT Task");
			super.finish();
		}

	}	


	// 레이아웃을 설정한다
	private void setUpLayout(){
		setContentView(R.layout.act_talk_dlg);

		hdrLeft  = (ImageView) findViewById(R.id.hdrLeft);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);
		hdrRight = (ImageView) findViewById(R.id.hdrRight);
		// Every clickable view reports to onClick, while the list adapters report row taps to
		// OnSkyEvent.
		hdrRight.setOnClickListener(this);

		lstMain  = (ListView)  findViewById(R.id.lstMain);
		adapter = new TalkDlgAdapter(this);
		lstMain.setAdapter(adapter);
		// Row taps come back through OnSkyEvent carrying the row index and the child view that was
		// tapped.
		adapter.setOnSkyListener(this);

		butPlus  = (ImageView)findViewById(R.id.butPlus);;
		etCnt    = (EditText) findViewById(R.id.etCnt);
		etCnt.setFilters( new InputFilter[] { Util.getFilterNoX() } );
				
		butEmo   = (ImageView) findViewById(R.id.butEmo);;
		butSend  = (Button) findViewById(R.id.butSend);;
		butSend.setOnClickListener(this);		
		lstEmo   = (ListView) findViewById(R.id.lstEmo);
		emoadt = new EmoAdapter(this);
		lstEmo.setAdapter(emoadt);
		emoadt.setOnSkyListener(this);

		// The emoticon list is filled once from CodeData; a tapped row's CD becomes the pending
		// emoticon.
		SkyDataList emolist = CodeData.getEmos();
		emoadt.setList(emolist);

		butPlus.setOnClickListener(this);
		butEmo.setOnClickListener(this);		
		hdrLeft.setOnClickListener(this);

		layIvEtc = findViewById(R.id.layIvEtc);
		ivEtc    = (ImageView) findViewById(R.id.ivEtc);
		butEtcX  = (ImageView)findViewById(R.id.butEtcX);
		butEtcX.setOnClickListener(this);		

		makeRightMenu();
	}	


	private void makeRightMenu(){

		// Right-hand sliding menu that is opened by an edge swipe, by hdrRight or by the menu key;
		// it holds the alarm toggle, invite, exit and the member list.
		dlgtool = new SlidingMenu(this);
		dlgtool.setMode(SlidingMenu.RIGHT);
		dlgtool.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		dlgtool.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		dlgtool.setBehindWidthRes(R.dimen.slidingmenu_tlk_width);
		dlgtool.setFadeDegree(0.35f);
		dlgtool.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		dlgtool.setMenu(R.layout.slide_dlg_menu);
		
		
		// These views live in the menu layout, not the activity content, so they are found through
		// getMenu().
		butAlramOnOff = (ImageView) dlgtool.getMenu().findViewById(R.id.butAlramOnOff);
		butAlramOnOff.setOnClickListener(this);
		
		dlgtool.getMenu().findViewById(R.id.layInvite).setOnClickListener(this);
		dlgtool.getMenu().findViewById(R.id.layExit).setOnClickListener(this);

		

		lstJonUsr = (ListView) dlgtool.getMenu().findViewById(R.id.lstJonUsr);
		jonadt = new JoinUserAdapter(this);
		lstJonUsr.setAdapter(jonadt);
		jonadt.setOnSkyListener(this);

	}



	/**
	 * Returns null while the conversation is still unknown, such as on the TAR_USR path before the
	 * server replies.
	 */
	public SkyDataMap getCurruntTlk(){
		return tlk;
	}


	/**
	 * Does nothing when tlk is null; the title is set even when no messages are stored, but the
	 * read marking, alarm icon, list and member refresh run only when at least one message row
	 * exists.
	 */
	public void loadFromLocal(){

		// 데이타 목록을 새로고침!!! 
		if( tlk != null){		
			
			hdrTitle.setText(tlk.getAsString("TIT"));
			SkyDataList list = DbHelper.getInstance().selectForList("selectTlkCntList_Tlkseq", tlk);
			if( list != null && list.size() != 0){
				
				// 전체 대화량이 MAX_CNT_SIZE개 이상이면, 
				// 최근 대화만 남기고 이전 대화는 지운다 
				if( list.size() >= MAX_CNT_SIZE){
					// Example with MAX_CNT_SIZE 1000 and 1200 rows: the row at index 200 is passed
					// as the threshold to deleteTlkCntLess_Tlkcntseq. Only the database is
					// trimmed; the list shown this time still holds all 1200 rows.
					DbHelper.getInstance().excuteSql("deleteTlkCntLess_Tlkcntseq", list.get(list.size()-MAX_CNT_SIZE), true);					
				}
				
				
				// 읽음 적용 설정을 한다.. (읽지 않은 피드가 있다면!!!)
				boolean isNeedRedFeed = false;
				// One unread row (MY_RED_YN equal to N) is enough to trigger a single read update
				// for the whole conversation.
				for(int i=0; i<list.size();i++){
					if( list.getAsMap(i).isEqual("MY_RED_YN", "N")){
						isNeedRedFeed = true;
					}
				}
				if( isNeedRedFeed ){
					SkyDataMap wparam = doc.git().getBaseParam();
					wparam.put("TLK_SEQ",   tlk.getAsString("TLK_SEQ"));
					wparam.put("CHK_DAT",   doc.git().getChkDat());
					
					// The server is told first, then local rows are marked read; the server's
					// setMyRedYn reply triggers another loadFromLocal, which then finds no unread
					// rows.
					SkyWebServiceCaller.webServiceAction(this,  "maniam", "setMyRedYn", wparam, false);				
					DbHelper.getInstance().excuteSql("setMyRedYn_Tlkseq", tlk);
				}


				// 대화창에 대한 알람 설정 표시
				if( tlk.isEqual("ALM_YN", "Y")){
					butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
				}else{
					butAlramOnOff.setImageResource(R.drawable.ico_onoff_off);
				}



				adapter.setList(list);


				// On the first load the member adapter is empty, so any non-zero JON_NUM fetches
				// the member list from the server.
				if( tlk.getAsInt("JON_NUM") != jonadt.getCount()){
					resetJonUsr();
				}



			}					
		}
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void doResume() {
		Log.d(tag, "public void doResume()");

		// The branch follows onCreate's choice: TAR_USR fetches the conversation from the server,
		// which sets tlk in the getTlkOfPP reply, while the other paths read only the local
		// database.
		if( tar_usr != null){

			// 서버에서 정보를 최신으로 가져옴
			SkyDataMap wparam = doc.git().getBaseParam();
			wparam.put("TAR_SEQ",   tar_usr.getAsString("USR_SEQ"));
			wparam.put("CHK_DAT",  doc.git().getChkDat());				
			SkyWebServiceCaller.webServiceAction(this,  "maniam", "getTlkOfPP", wparam, true);

		}else if( tlk_cnt != null){

			// 로컬 데이타 베이스에서 정보를 가져옴!!	
			loadFromLocal();

			if( tlk!=null){
				PushProcessor.git().clearTlkNoti( tlk.getAsInt("TLK_SEQ"));		
			}
		}else{			

			// 로컬 데이타 베이스에서 정보를 가져옴!!	
			loadFromLocal();
		}
		
		if( tlk != null ){
			Log.d(tag, tlk.toString());
		}
		

		// Jumps to the last row so the newest message is visible.
		if( adapter.getCount() > 0){		
			lstMain.setSelection(adapter.getCount()-1);
		}

	}

	
	/**
	 * Reply is handled under getTlkJonUsers, which only refills the side menu's member list.
	 */
	public void resetJonUsr(){
		if( tlk!=null ){
			// 서버에서 정보를 최신으로 가져옴
			SkyDataMap wparam = doc.git().getBaseParam();
			wparam.put("TLK_SEQ",  tlk.getAsString("TLK_SEQ"));
			wparam.put("CHK_DAT",  doc.git().getChkDat());				
			SkyWebServiceCaller.webServiceAction(this,  "maniam", "getTlkJonUsers", wparam, false);
		}
	}


	@Override
	public void doPause() {
	}

	private void setUpData(){
		// Cleared first so a previous conversation's title does not remain after onNewIntent when
		// tlk ends up null.
		hdrTitle.setText("");

		if( tlk != null){
			hdrTitle.setText(tlk.getAsString("TIT"));
			if( tlk.isEqual("ALM_YN", "Y")){
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
			}else{
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_off);
			}
		}
	}


	//////////////////////////////////////////////
	// user define listener 
	//////////////////////////////////////////////

	@Override
	public void OnSkyEvent( final SkyEvent se) {

		// se.obj is the list that raised the event, se.intValue the row index and se.objValue the
		// tapped child view.
		int target = se.obj.getId();

		if( target == R.id.lstMain){
			SkyDataMap one = (SkyDataMap)adapter.getItem(se.intValue);
			int stid = ((View)se.objValue).getId();

			if( stid == R.id.layRow ){
				// doNothing..
			}else if( stid ==  R.id.ivYouImg  || stid ==  R.id.ivMyImg ){
				// Either side's picture opens the viewer using the row's FIL_SEQ and MNA_CD.
				Util.showImageViewer(this, R.string.TlkImgUrl, one.getAsInt("FIL_SEQ"), one.getAsString("MNA_CD"));						

			}else if( stid ==  R.id.tvMyCnt || stid ==  R.id.tvYouCnt ){

				SkyDataList menulist = new SkyDataList();
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_cnt_copy));
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_cnt_share));
				// The row map is passed as the menu parameter and comes back to menuDialogCallback
				// for copy or share.
				new MenuDialog(this, MENU_WHAT_CNT, menulist, one);		

			}


		}else if( target == R.id.lstEmo){
			// The chosen emoticon replaces any pending photo, and the list closes.
			showEtcIv(((SkyDataMap)emoadt.getItemWithRp(se.intValue)).getAsString("CD"));
			lstEmo.setVisibility(View.GONE);
		}
	}


	@Override
	public void onClick(View v) {
		int tid = v.getId();

		if( tid == R.id.hdrLeft ){
			finish();
		}else if( tid == R.id.hdrRight ){
			dlgtool.toggle();
		}else if( tid == R.id.butEmo ){
			lstEmo.setVisibility(View.VISIBLE);
			
		}else if( tid == R.id.butPlus ){
			SkyDataList menulist = new SkyDataList();
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_camera));
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_gallery));			
			if(canGoogleDrive){
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_google_pick_file));
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_google_pick_folder));
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_google_driver));
			}
			new MenuDialog(this, MENU_WHAT_PLUS, menulist, null);		
		}else if( tid == R.id.butSend){
			sendTalk();
		}else if( tid == R.id.layInvite){	
			if( tlk != null){
				// With fewer than two members the tap is ignored; above MAX_TALK_JOIN_NUM members
				// a toast is shown instead of the member picker.
				if( jonadt.getCount() < 2){
					
				}else{
					if( jonadt.getCount() > getResources().getInteger(R.integer.MAX_TALK_JOIN_NUM) ){
						Util.toastShort("그룹 토크는 최대 "+getResources().getInteger(R.integer.MAX_TALK_JOIN_NUM)+"명 입니다.");
					}else{
						Intent intent = new Intent( this, SelectMember.class);
						intent.putExtra("TLK_SEQ", tlk.getAsInt("TLK_SEQ"));
						// The picked users return under REQ_ACT_INVITE in onActivityResult.
						startActivityForResult(intent, REQ_ACT_INVITE);
					}
					
				}
			}		
		}else if( tid == R.id.layExit){			
			if( tlk != null){
				// The answer returns to confirmDialogResult with CONFIRM_WHAT_ASK_DEL, which sends
				// delTalk.
				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_DEL, "대화을 종료 할까요?\n종료하시면 대화 내용이 삭제 됩니다.", "확인", "취소", null);
			}
		}else if( tid == R.id.butAlramOnOff){			
			if( tlk != null){
				// The alarm flag is flipped in memory and stored through setTlk_alm; no server
				// call is made.
				if( tlk.isEqual("ALM_YN", "Y")){
					tlk.put("ALM_YN", "N");
				}else{
					tlk.put("ALM_YN", "Y");
				}
				
				DbHelper.getInstance().excuteSql("setTlk_alm", tlk, true);
				
				if( tlk.isEqual("ALM_YN", "Y")){
					butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
				}else{
					butAlramOnOff.setImageResource(R.drawable.ico_onoff_off);
				}				
			}	

		}else if( tid == R.id.butEtcX){
			emo_cd = null;
			rawfile = null;
			layIvEtc.setVisibility(View.GONE);
		}
	}


	private void sendTalk(){
		if( tlk != null){
			String cnt = etCnt.getText().toString();				
			// Sends when there is text accepted by Util.checkSt or a pending attachment; otherwise
			// nothing happens.
			if( Util.checkSt(cnt) || emo_cd !=null|| rawfile!=null ){
				// Disabled until webResultCallback answers, so repeated taps cannot send twice;
				// the size check below re-enables it before returning.
				butSend.setEnabled(false);

				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("TLK_SEQ",   tlk.getAsString("TLK_SEQ"));
				wparam.put("MUL_YN",   tlk.getAsString("MUL_YN"));					
				// TAR_SEQ is added only for a one-to-one conversation (MUL_YN equal to N).
				if( tlk.isEqual("MUL_YN", "N")) {
					wparam.put("TAR_SEQ",   tlk.getAsString("TAR_SEQ"));
				}
				wparam.put("CNT",       cnt);
				wparam.put("CHK_DAT",  doc.git().getChkDat());


				File tofile = Util.getSendTmpFile(this);
				// An emoticon is sent as EMO_CD with no file; a photo is first regenerated into
				// the temporary send file.
				if( emo_cd != null){
					wparam.put("EMO_CD",   emo_cd);
				}else if( rawfile != null){
					tofile = Util.generateImageFileForSend(rawfile, tofile);	
					// The limit is checked on the regenerated file: 7*1024*1024 = 7,340,032 bytes.
					if( tofile.length() > 7*1024*1024){
						Util.toastLong("파일 사이즈가 너무 큽니다.");
						butSend.setEnabled(true);
						return;
					}
				}


				// Text and emoticons go through sendTalk, photos through sendTalkFile with the
				// file; both replies are handled in the same branch.
				if( rawfile == null ){
					SkyWebServiceCaller.webServiceAction(this,  "maniam", "sendTalk",     wparam, false);
				}else{
					SkyWebServiceCaller.webServiceAction(this,  "maniam", "sendTalkFile", wparam, tofile, true);	
				}

			}
		}
	}



	//////////////////////////////////////////////
	// web service processor
	//////////////////////////////////////////////

	@Override
	public void webResultCallback(String module, String id,int resultcode, SkyDataMap result, SkyDataMap param) {

		// Dispatches on the service id; resultcode 1 means success, and on failure a server ErrSt
		// text is preferred over the generic message.
		if(id.equals("getTlkOfPP")){

			if( resultcode == 1){
				// tlk comes from the server here; tar_usr stays set, so every later doResume asks
				// the server again.
				tlk = result.getAsSkyMap("tlk");
				hdrTitle.setText(tlk.getAsString("TIT"));				

				String chk_dat = result.getAsString("CHK_DAT");				
				// Returned conversations and messages are stored first, then loadFromLocal redraws
				// from the database.
				PushProcessor.git().processTlkDataToDb(chk_dat, 
						result.getAsSkyList("tlklist"),
						result.getAsSkyList("tlkcntlist") );

				loadFromLocal();	

				// 참여중인 회원 정보들도 가져옴 --> 서브 메뉴 업데이트
				SkyDataList jonusers = result.getAsSkyList("jonusers");
				// The reply's member list fills the side menu directly.
				jonadt.setList(jonusers);		


				// 알림을 제거 한다.
				PushProcessor.git().clearTlkNoti( tlk.getAsInt("TLK_SEQ"));		

			}else{
				if( result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}	
			}


		} else if(id.equals("getTlkJonUsers")){
			
			if( resultcode == 1){
				SkyDataList jonusers = result.getAsSkyList("jonusers");
				jonadt.setList(jonusers);		
			}

			
		}else if(id.equals("sendTalk") ||  id.equals("sendTalkFile") ){

			// Re-enabled whatever the outcome, undoing the disable in sendTalk and
			// confirmDialogResult.
			butSend.setEnabled(true);
			if( resultcode == 1){

				String chk_dat = result.getAsString("CHK_DAT");				
				PushProcessor.git().processTlkDataToDb(chk_dat, 
						result.getAsSkyList("tlklist"),
						result.getAsSkyList("tlkcntlist") );

				loadFromLocal();					
				// Input and pending attachment are cleared only after a successful send, so a
				// failed send keeps them for a retry.
				etCnt.setText("");

				// clear
				emo_cd = null;
				rawfile = null;			
				layIvEtc.setVisibility(View.GONE);

			}else if( resultcode == -3 ){
				if( result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort("상대방에 톡을 보내거나 받을수 없습니다.");	
				}

			}else if( resultcode == -4 ){
				if( result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort("상대방이 메세지를 받을 장비가 설정되지 않았거나 탈퇴한 회원 입니다.");	
				}

			}else if( resultcode == -15 ){				
				if( result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort("불량 이용자 혹은 불량 장비는 사용 할수 없습니다.");	
				}				
				// Code -15 shows a toast and then closes the screen.
				finish();

			}else{
				if( result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}

		}else if( id.equals("setMyRedYn")){

			if( resultcode == 1 ){			
				String chk_dat = result.getAsString("CHK_DAT");				
				PushProcessor.git().processTlkDataToDb(chk_dat, 
						result.getAsSkyList("tlklist"),
						result.getAsSkyList("tlkcntlist") );
				loadFromLocal();
			}else{
				if( result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}	
			}

		}else if( id.equals("inviteTalk")){



			butSend.setEnabled(true);
			if( resultcode == 1){

				String chk_dat = result.getAsString("CHK_DAT");				
				PushProcessor.git().processTlkDataToDb(chk_dat, 
						result.getAsSkyList("tlklist"),
						result.getAsSkyList("tlkcntlist") );

				loadFromLocal();					

			}else if( resultcode == -2 ){
				if( result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort("이미 대화 멤버 이거나 초대 할수 없는 사용자 입니다.");	
				}

			}else{
				if( result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}


		}else if( id.equals("delTalk")){

			if( resultcode == 1){
				// param is the request map, so TLK_SEQ is the one sent with delTalk; the local
				// conversation is removed before the screen closes.
				doc.git().deleteTlkSeq(param.getAsString("TLK_SEQ"));

				finish();
			}else{
				if( result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}

	}



	//////////////////////////////////////////////
	// system define listener 
	//////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		if (requestCode == REQ_ACT_GALLERY && resultCode == RESULT_OK)  
		{  
			// The content URI is turned into a file path through Util, and a 200-pixel thumbnail
			// is shown as the pending photo.
			Uri selectedImageUri = data.getData();  
			String selectedImagePath = Util.getImageMediaPath(this, selectedImageUri);  
			rawfile = new File(selectedImagePath);
			Bitmap bitmap = Util.getTumbImg(rawfile, 200);
			showEtcIv(bitmap);
		}else if( requestCode == REQ_ACT_CAMERA && resultCode == RESULT_OK) {

			// The camera wrote to the file chosen in menuDialogCallback, so the same
			// Util.tmpCameraFile path is read back rather than taken from data.
			rawfile = Util.tmpCameraFile(this);				
			Bitmap bitmap = Util.getTumbImg(rawfile, 200);
			showEtcIv(bitmap);

		}else if( requestCode == REQ_ACT_INVITE && resultCode == RESULT_OK) {

			String tstr = data.getStringExtra("RESULT");				
			SkyDataList tids = new SkyDataList();
			// RESULT holds the chosen users in the transfer-string format parsed by SkyDataList.
			tids.parseFromTransSt(tstr);				

			if( tids.size() == 0 ){
				Util.toastShort("선택된 사용자가 없습니다.");
				return;
			}

			SkyDataMap wparam = doc.git().getBaseParam();
			wparam.put("TLK_SEQ",  tlk.getAsString("TLK_SEQ") );	
			// The reply is handled under inviteTalk, which stores the returned data and reloads
			// the list.
			wparam.put("targets",  tids);
			wparam.put("CHK_DAT",  doc.git().getChkDat());	

			SkyWebServiceCaller.webServiceAction(this,  "maniam", "inviteTalk", wparam, true);

		}else if( requestCode == REQ_ACT_GD_LINK && resultCode == RESULT_OK) {

			// The picker returns only a DriveId; title, sharing state and resource id come from an
			// asynchronous metadata call.
			DriveId driveId = (DriveId)data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
			DriveFile selectedFile = Drive.DriveApi.getFile(googleApiClient, driveId);		

			// The wait popup stays up until the metadata callback hides it on either branch.
			Util.pushWaitPopup(this);
			selectedFile.getMetadata(googleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
				@Override
				public void onResult( DriveResource.MetadataResult metadataResult) {
					Metadata fileMetadata = metadataResult.getMetadata();

					// Only items already shared in Drive can be sent as links.
					if (!fileMetadata.isShared()) {				
						Util.hideWaitPopup();
						Util.toastLong("공유 설정이 되어 있지 않는 파일이거나 폴더 입니다.\n구글 드라이브에 공유 설정을 하셔야 링크전송이 가능합니다.");						
					}else{
						SkyDataMap lnk = new SkyDataMap();
						// The link is identified by the Drive resource id and shown with the item
						// title.
						lnk.put("LNK_ID", fileMetadata.getDriveId().getResourceId());
						lnk.put("LNK_TIT", fileMetadata.getTitle());

						if( googleForWhat ==GD_WHAT_LINK_FILE ){
							lnk.put("LNK_KND_CD", "FILE");
						}else if( googleForWhat ==GD_WHAT_LINK_FOLDER ){
							lnk.put("LNK_KND_CD", "FOLD");
						}

						// lnk travels as the confirm parameter and comes back to
						// confirmDialogResult under CONFIRM_WHAT_ASK_SND_LNK.
						ConfirmDialog.pushConfirm(TalkDlg.this, CONFIRM_WHAT_ASK_SND_LNK, lnk.getAsString("LNK_TIT")+" 링크를 전송 하시겠습니까?", "확인", "취소", lnk);
						Util.hideWaitPopup();
					}
				}
			});			

		}else if( requestCode == REQUEST_CODE_RESOLUTION && 
				resultCode == RESULT_OK) {
			Log.i(tag, "in onActivityResult() - resolving connection, connecting...");
			// The connection problem was resolved by the user, so connecting again leads to
			// onConnected and the picker.
			googleApiClient.connect();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * The caller sets rawfile before this; clearing emo_cd keeps only one attachment pending.
	 */
	private void showEtcIv(Bitmap bitmap){
		emo_cd = null;			
		ivEtc.setImageBitmap(bitmap);
		layIvEtc.setVisibility(View.VISIBLE);	
	}

	/**
	 * Clearing rawfile keeps only one attachment pending; the emoticon image is fetched by
	 * ChangImgLoader and shown in ivEtc.
	 */
	private void showEtcIv(String emo_cd){
		this.emo_cd = emo_cd;	
		rawfile = null;
		ChangImgLoader.getInstance().addToList(emo_cd, ivEtc, R.string.emoIcoUrl, this);
		layIvEtc.setVisibility(View.VISIBLE);	
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);

		// The emoticon list height and the menu width are recalculated because the screen size
		// changed with the rotation.
		setEmolistSize();
		emoadt.setDirection();
		dlgtool.setBehindWidthRes(R.dimen.slidingmenu_tlk_width);		

		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
			
		}else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
			
		}
	}

	private void setEmolistSize(){

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		float density  = getResources().getDisplayMetrics().density;
		float dpHeight = height / density;	
		// Example: 1920 px at density 3.0 is 640 dp, above 420, so the list gets 210 dp = 630 px;
		// 800 px at density 2.0 is 400 dp, so it gets 140 dp = 280 px.
		if( dpHeight > 420){
			lstEmo.getLayoutParams().height = (int) (210*density);
		}else{
			lstEmo.getLayoutParams().height = (int) (140*density);
		}
	}


	//////////////////////////////////////////////
	// 확인 대화창 처리  ConfirmCallback
	//////////////////////////////////////////////

	@Override
	public void confirmDialogResult(boolean result, int what, Object param) {

		// A cancelled dialog does nothing; param is the object given to pushConfirm.
		if( result){

			SkyDataMap data = null;
			if( param != null ){
				data = (SkyDataMap)param;				
			}

			if( what == CONFIRM_WHAT_ASK_DEL){
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("TLK_SEQ",  tlk.getAsString("TLK_SEQ") );	

				SkyWebServiceCaller.webServiceAction(this,  "maniam", "delTalk", wparam, true);

			}else if( what == CONFIRM_WHAT_ASK_SND_LNK){		

				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("TLK_SEQ",   tlk.getAsString("TLK_SEQ"));
				wparam.put("MUL_YN",   tlk.getAsString("MUL_YN"));					
				if( tlk.isEqual("MUL_YN", "N")) {
					wparam.put("TAR_SEQ",   tlk.getAsString("TAR_SEQ"));
				}
				// The link fields from the confirm parameter (LNK_ID, LNK_TIT, LNK_KND_CD) are
				// added to the request.
				wparam.putAllExceptMe(data);

				// Any kind other than FILE gets the folder message text.
				if( data.isEqual("LNK_KND_CD", "FILE")){
					wparam.put("CNT",       "구글 드라이브 파일링크");
				}else{
					wparam.put("CNT",       "구글 드라이브 폴더링크");
				}

				wparam.put("CHK_DAT",  doc.git().getChkDat());
				butSend.setEnabled(false);

				// Sent as an ordinary sendTalk, so the reply re-enables butSend and reloads the
				// list.
				SkyWebServiceCaller.webServiceAction(this,  "maniam", "sendTalk",     wparam, false);
			}
		}
	}


	//////////////////////////////////////////////
	// 메뉴 처리   MenuDialogCallback
	//////////////////////////////////////////////

	@Override
	public void menuDialogCallback(int forwhat, int resultIdx, Object parameter) {

		if( forwhat == MENU_WHAT_PLUS){
			// resultIdx is the string resource of the chosen item, not its position in the menu.
			if( resultIdx ==  R.string.menu_gallery) {
				Intent intent = new Intent();  
				intent.setType("image/*");  
				intent.setAction(Intent.ACTION_GET_CONTENT);  
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQ_ACT_GALLERY);
			}else if( resultIdx ==  R.string.menu_camera) {				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);				
				File tmpfile = Util.tmpCameraFile(this);
				// A leftover photo is deleted so the camera writes a new file at the path that
				// onActivityResult reads.
				if( tmpfile.exists()) {
					tmpfile.delete();
				}				
				intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(tmpfile) );
				startActivityForResult(intent, REQ_ACT_CAMERA);
				
			}else if( resultIdx ==  R.string.menu_google_pick_file) {
				// googleForWhat must be set before connect, because onConnected reads it to choose
				// the picker.
				googleForWhat = GD_WHAT_LINK_FILE;

				if(googleApiClient == null) {
					buildGoogleApiClient();
				}

				Util.pushWaitPopup();				
				// Disconnecting first makes the following connect fire onConnected again even when
				// a connection already exists, so the picker always opens.
				if( googleApiClient.isConnected() || googleApiClient.isConnecting() ){
					googleApiClient.disconnect();}
				googleApiClient.connect();

			}else if( resultIdx ==  R.string.menu_google_pick_folder) {
				googleForWhat = GD_WHAT_LINK_FOLDER;

				if(googleApiClient == null) {
					buildGoogleApiClient();
				}

				Util.pushWaitPopup();				
				if( googleApiClient.isConnected() || googleApiClient.isConnecting() ){
					googleApiClient.disconnect();}
				googleApiClient.connect();

			}else if( resultIdx == R.string.menu_google_driver){

				// Only launches the installed Drive app; nothing comes back to this screen.
				Intent intent = doc.getApplication().getPackageManager().getLaunchIntentForPackage(getResources().getString(R.string.google_driver_app_package));
				if(intent!=null){
					getContext().startActivity(intent);                       
				}
				else{
					Util.toastShort("구글 드라이브 어플을 실행할수 없습니다.");
				}				
			}
		}else if( forwhat == MENU_WHAT_CNT){

			SkyDataMap data = (SkyDataMap)parameter;

			if( resultIdx ==  R.string.menu_cnt_copy) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// Only the CNT text of the tapped row is copied.
				ClipData clip = ClipData.newPlainText("label", data.getAsString("CNT"));
				clipboard.setPrimaryClip(clip);

				Util.toastShort("내용이 클립보드에 복사되었습니다.");				

			}else if( resultIdx ==  R.string.menu_cnt_share) {

				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.addCategory(Intent.CATEGORY_DEFAULT);

				// The title names the row's NICK; only the CNT text is shared.
				String subj = "매니아 공유 (" + data.getAsString("NICK") + " 님의 글)";
				String cnt  =  data.getAsString("CNT");

				msg.putExtra(Intent.EXTRA_TEXT, cnt);
				msg.putExtra(Intent.EXTRA_TITLE, subj);
				msg.setType("text/plain");
				startActivity(Intent.createChooser(msg, "매니아 공유"));
			}


		}
	}





	/////////////////////////////////////////////////////////////////////////////////
	// GooGle Api Service
	/////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onStop() {
		// The client is released here, so a Drive pick after returning to the screen builds a new
		// one.
		if( googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting()) ){			
			googleApiClient.disconnect();
			googleApiClient = null;
		}
		
		super.onStop();
	}


	@Override
	public void onConnected(Bundle bundle) {
		// Hides the popup shown by the menu callback before connecting.
		Util.hideWaitPopup();

		IntentSender intentSender = null;

		if( googleForWhat == GD_WHAT_LINK_FILE || googleForWhat == GD_WHAT_LINK_FOLDER ) {						
			if( googleForWhat == GD_WHAT_LINK_FILE ) {				
				intentSender = Drive.DriveApi.newOpenFileActivityBuilder().build(googleApiClient);
			}else if( googleForWhat == GD_WHAT_LINK_FOLDER ) {
				// The folder picker is limited to the Drive folder MIME type.
				intentSender = Drive.DriveApi.newOpenFileActivityBuilder().setMimeType(new String[] {DriveFolder.MIME_TYPE, DriveFolder.MIME_TYPE}).build(googleApiClient);
			}

			try {
				// The picked item returns under REQ_ACT_GD_LINK in onActivityResult.
				startIntentSenderForResult( intentSender, REQ_ACT_GD_LINK,null,0,0,0);
			} catch (IntentSender.SendIntentException e) {
				Log.i(tag, "Unable to send intent", e);
			}
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {
		Util.hideWaitPopup();

		switch (cause) {
		case CAUSE_SERVICE_DISCONNECTED:
			Log.i(tag, "Connection suspended - Cause: Service disconnected");
			break;
		case CAUSE_NETWORK_LOST:
			Log.i(tag, "Connection suspended - Cause: Connection lost");
			break;
		default:
			Log.i(tag, "Connection suspended - Cause: Unknown");
		}		

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Util.hideWaitPopup();
		Log.i(tag, "Connection failed - result: " + result.toString());

		// Without a resolution a Play services error dialog is shown; otherwise the resolution
		// screen starts and its result arrives under REQUEST_CODE_RESOLUTION.
		if (!result.hasResolution()) {
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
			return;
		}
		try {
			Log.i(tag, "trying to resolve the Connection failed error...");
			result.startResolutionForResult( this, REQUEST_CODE_RESOLUTION);
		} catch (IntentSender.SendIntentException e) {
			Log.i(tag, "Exception while starting resolution activity", e);
		}
	}


	private void buildGoogleApiClient() {
		Log.i(tag, "Building the client");
		if( googleApiClient == null){
			// The client uses the Drive API with SCOPE_FILE and sends its connection callbacks to
			// this activity.
			googleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API)
					.addScope(Drive.SCOPE_FILE)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}
	}


}
