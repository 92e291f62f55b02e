/*
 * Runs a screen that lists short one-line posts from the server and lets the user post text with
 * an optional emoticon or photo. List data arrives through "getOnelineList" calls: one on first
 * resume, one on pull-to-refresh that sends MIN_SEQ, and one on reaching the bottom of the list
 * that sends MAX_SEQ. Every server reply comes back through webResultCallback, which fills the
 * adapter, which in turn sends row taps to OnSkyEvent. The attachment state lives in emo_cd and
 * rawfile; showEtcIv and the X button keep at most one of the two set, and sendOneline reads them.
 */
package com.sky.and.mania.acts.oneln;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;
import java.util.Calendar;

public class OneLine extends CommonActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, MenuDialogCallback{
	private boolean        														isLoaded             = false                  ;
	private ImageView															hdrMenu 			 = null		   			  ;

	// 게시판 관련 변수 모음.
	private static final int 													MENU_WHAT_PLUS		 = 70001				  ;		
	/**
	 * Passed to MenuDialog for the copy/share menu on a post's text and received back as forwhat
	 * in menuDialogCallback, where it separates that menu from the attach menu.
	 */
	private static final int 													MENU_WHAT_CNT		 = 70002				  ;	
	private OnelineListAdapter   												adapter				 = null 				  ;
	/**
	 * Request codes matched in onActivityResult to tell a gallery pick from a camera capture.
	 */
	private static final int REQ_ACT_GALLERY = 45456 ;
	private static final int REQ_ACT_CAMERA = 45457 ;
	/**
	 * Image picked from the gallery or taken by the camera; it is cleared whenever an emoticon is
	 * chosen, so sendOneline sees at most one attachment.
	 */
	private File rawfile = null ;
	private String emo_cd = null ;
	private SwipeRefreshLayout													swype 				 = null					  ;
	private ListView															lstMain 			 = null 				  ;
	private ImageView															butPlus				 = null  				  ;
	private EditText															etCnt				 = null				  	  ;
	private ImageView														    butEmo				 = null				  	  ;
	private Button			     												butSend 			 = null				  	  ;
	private View												                layIvEtc			 = null				  	  ;
	private ImageView														    ivEtc				 = null				  	  ;
	private ImageView														    butEtcX				 = null				  	  ;

	private ListView															lstEmo 				 = null 				  ;
	private EmoAdapter                                                          emoadt               = null                   ;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpLayout()						 ;
		setUpData()							 ;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent) ;
		// Replaces the stored intent before setUpData so later getIntent calls return the new one
		// rather than the launch intent.
		setIntent(intent)         ;
		setUpData()               ;
	}

	@Override
	public void onBackPressed() {
		// Back closes layers in order: the slide menu first, then the emoticon picker, and only
		// then leaves for home.
		if(_left_main_menu!=null && _left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle();
		} else if(lstEmo.getVisibility() != View.GONE){
			lstEmo.setVisibility(View.GONE) ;
		} else {
			goToHomeAndMyFinish();
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig) ;
		// The picker height depends on screen height, which changes on rotation, so it is measured
		// again here.
		setEmolistSize() ;
		emoadt.setDirection() ;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {

		} else {

		}

	}
	/**
	 * Sets the emoticon list height from the screen height in dp; e.g. 1920 px at density 3 is 640
	 * dp, above 420, so the list becomes 210 dp = 630 px tall, otherwise 140 dp.
	 */
	private void setEmolistSize(){
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		float desity=this.getResources().getDisplayMetrics().density;
		float dpHeight = height / desity ;
		if(dpHeight > 420) lstEmo.getLayoutParams().height=(int)(210 * desity) ;
		else lstEmo.getLayoutParams().height=(int)(140 * desity) ;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds the views, adapters and listeners; setEmolistSize runs near the end because it needs
	 * lstEmo to be assigned.
	 */
	private void setUpLayout(){
		setContentView(R.layout.act_oneline);

		hdrMenu 								= (ImageView)this.findViewById(R.id.hdrMenu);
		hdrMenu.setOnClickListener(this);
		swype									= (SwipeRefreshLayout)this.findViewById(R.id.swype) ;
		lstMain 								= (ListView)this.findViewById(R.id.lstMain) ;
		adapter										= new OnelineListAdapter(this)						 ;
		lstMain.setAdapter(adapter);
		butPlus									= (ImageView)this.findViewById(R.id.butPlus) 		 ;
		etCnt 									= (EditText)this.findViewById(R.id.etCnt)			 ;
		etCnt.setFilters(new InputFilter[]{ Util.getFilterNoX() }) ;
		butEmo 									= (ImageView)this.findViewById(R.id.butEmo)			 ;
		butSend 								= (Button)this.findViewById(R.id.butSend)			 ;
		butSend.setOnClickListener(this);
		lstEmo 									= (ListView)this.findViewById(R.id.lstEmo) ;
		emoadt									= new EmoAdapter(this) ;
		lstEmo.setAdapter(emoadt);
		emoadt.setOnSkyListener(this);
		SkyDataList emolist = CodeData.getEmos();
		emoadt.setList(emolist);
		butPlus.setOnClickListener(this);
		butEmo.setOnClickListener(this);
		adapter.setOnSkyListener(this);
		lstMain.setOnScrollListener(this);
		swype.setColorScheme(R.color.swipe_color1, R.color.swipe_color2, R.color.swipe_color3, R.color.swipe_color4);
		swype.setOnRefreshListener(this);
		layIvEtc								= this.findViewById(R.id.layIvEtc) ;
		ivEtc									= (ImageView)this.findViewById(R.id.ivEtc) ;
		butEtcX									= (ImageView)this.findViewById(R.id.butEtcX) ;
		butEtcX.setOnClickListener(this);
		setEmolistSize() ;
		makeSlideMenu();
	}
	private void setUpData(){

	}
	protected boolean isCanBeforeLogin(){
		return  true;
	}
	@Override
	public boolean aliveOrDie(){
		return  true ;
	}

	@Override
	public void doResume(){
		// Loads the first page only once; isLoaded also gates the bottom-of-list loads in
		// onScroll, so they cannot start before this first request.
		if(isLoaded == false){
			loadFromServer() ;
			isLoaded = true  ;
		}
	}
	/**
	 * Asks for the page after the adapter's highest sequence; with an empty adapter getMaxSeq
	 * gives 0, MAX_SEQ is left out and the plain request is sent.
	 */
	private void loadFromServer(){
		isGetting = true ;
		int max_seq = adapter.getMaxSeq() ;
		SkyDataMap wparam = doc.git().getBaseParam() ;
		if(max_seq != 0) wparam.put("MAX_SEQ", max_seq);
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getOnelineList", wparam, true) ;
	}
	@Override
	public void onRefresh(){
		// Pull-to-refresh asks for the page relative to the lowest sequence shown; the result goes
		// through addBefore in webResultCallback because MIN_SEQ is present.
		int min_seq = adapter.getMinSeq() ;
		isGetting = true ;
		SkyDataMap wparam = doc.git().getBaseParam() ;
		if(min_seq != 0) wparam.put("MIN_SEQ", min_seq);
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getOnelineList", wparam, true) ;
	}
	/**
	 * Set true before each list request and cleared by any getOnelineList result or a successful
	 * send result.
	 */
	private boolean isGetting = false ;
	/**
	 * Time in milliseconds of the last bottom-triggered load; starting at 0 lets the first such
	 * load pass the one-minute check.
	 */
	private long    lastgettime = 0 ;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.lstMain) {
			boolean enable = false;
			// Pull-to-refresh is enabled only while the first row sits exactly at the top, so the
			// swipe gesture cannot fire while the user scrolls up through the middle of the list.
			if (lstMain.getChildCount() > 0) {
				// check if the first item of the list is visible
				boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			swype.setEnabled(enable);
			// Rows not visible on screen; e.g. 20 rows total with 8 visible gives 12, and
			// firstVisibleItem reaching 12 means the last row is on screen.
			int chk = totalItemCount - visibleItemCount ;
			// Loads more only when the list is non-empty, no request is in flight, the adapter
			// reports more data and the first load has run.
			if (firstVisibleItem >= chk && totalItemCount != 0 && isGetting == false && adapter.getHasMore() && isLoaded) {
				// 하단 도달 시 추가 로드는 1분에 한 번으로 제한.
				if(Calendar.getInstance().getTimeInMillis() - lastgettime > (60 * 1000)) {
					lastgettime = Calendar.getInstance().getTimeInMillis() ;
					loadFromServer();
				}
			}
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int flag) {

	}


	public void doPause(){

	}
	public void onClick(View v){
		super.onClick(v);
		int tid = v.getId() ;
		if(tid == R.id.butSend){
			sendOneline() ;
		} else if(tid == R.id.hdrMenu){
			_left_main_menu.toggle();
		} else if(tid == R.id.butEmo){
			lstEmo.setVisibility(View.VISIBLE) ;
		} else if(tid == R.id.butPlus){
			SkyDataList menulist = new SkyDataList() ;
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_camera)) ;
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_gallery)) ;
			new MenuDialog(this,MENU_WHAT_PLUS, menulist,null) ;
		} else if(tid == R.id.butEtcX){
			// The X button drops whichever attachment is set and hides its preview.
			this.emo_cd = null ;
			this.rawfile = null ;
			layIvEtc.setVisibility(View.GONE) ;
		}
	}
	private void hideKeyBoard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.toggleSoftInput(0, 0);
		}
	}
	private void sendOneline(){
		String cnt = etCnt.getText().toString() ;
		// Returns without sending when Util.checkSt rejects the text and there is no emoticon and
		// no image.
		if(Util.checkSt(cnt) == false && emo_cd == null && rawfile == null) return ;
		SkyDataMap wparam = doc.git().getBaseParam() ;
		wparam.put("CNT", cnt) ;
		File tofile = Util.getSendTmpFile(this) ;
		// An emoticon is sent as the EMO_CD code; otherwise the image is converted into the temp
		// send file first.
		if(emo_cd != null) wparam.put("EMO_CD", emo_cd) ;
		else if(rawfile != null){
			tofile = Util.generateImageFileForSend(rawfile,tofile) ;
			// Refuses files over 7 * 1024 * 1024 = 7,340,032 bytes, showing a toast that says the
			// file is too large.
			if(tofile.length() > (7 * 1024 * 1024)) {
				Util.toastLong("파일 사이즈가 너무 큽니다.");
				return;
			}
		}
		// A post with an image uses the file-upload call; otherwise the plain call is used, with
		// or without EMO_CD.
		if(rawfile == null) SkyWebServiceCaller.webServiceAction(this, "maniam", "sendOneline", wparam, true) ;
		else SkyWebServiceCaller.webServiceAction(this, "maniam", "sendOnelineFile", wparam,tofile, true) ;
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQ_ACT_GALLERY && resultCode == RESULT_OK){
			Uri selectedImageUri = data.getData();
			String selectedImagePath = Util.getImageMediaPath(this, selectedImageUri);
			rawfile = new File(selectedImagePath) ;
			Bitmap bitmap = Util.getTumbImg(rawfile,200) ;
			showEtcIv(bitmap) ;
		} else if(requestCode == REQ_ACT_CAMERA && resultCode == RESULT_OK){
			// The camera wrote to the Util.tmpCameraFile path set as EXTRA_OUTPUT in
			// menuDialogCallback, so the image is read back from that same path.
			rawfile = Util.tmpCameraFile(this) ;
			Bitmap bitmap = Util.getTumbImg(rawfile,200) ;
			showEtcIv(bitmap) ;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

  @Override
  public void OnSkyEvent(SkyEvent se) {
	  // se.obj is the list that raised the event, se.intValue the row position and se.objValue the
	  // child view tapped in that row.
	  int target = se.obj.getId() ;
	  if(target == R.id.lstMain){
		  SkyDataMap one = (SkyDataMap)adapter.getItem(se.intValue) ;
		  int stid = ((View)se.objValue).getId() ;
		  if(stid == R.id.ivUsrYouImg){
			  Intent intent = new Intent(this, OneMemberView.class);
			  intent.putExtra("TAR_SEQ",one.getAsString("USR_SEQ"));
			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK) ;
			  startActivity(intent) ;
		  } else if(stid == R.id.ivYouImg || stid == R.id.ivMyImg) {
			  // The photo viewer takes the post's file sequence and MNA_CD value.
			  Util.showImageViewer(this, R.string.TlkImgUrl,one.getAsInt("FIL_SEQ"),one.getAsString("MNA_CD")) ;
		  } else if(stid == R.id.tvMyCnt || stid == R.id.tvYouCnt) {
			  SkyDataList menulist = new SkyDataList() ;
			  menulist.add(MenuDialog.makeMenuItem(R.string.menu_cnt_copy)) ;
			  menulist.add(MenuDialog.makeMenuItem(R.string.menu_cnt_share)) ;
			  new MenuDialog(this,MENU_WHAT_CNT, menulist,one) ;
		  } else if(stid == R.id.butDel) {
			  SkyDataMap wparam = doc.git().getBaseParam() ;
			  wparam.put("ONL_SEQ",one.getAsString("ONL_SEQ")) ;
			  // The post is removed locally only when the server confirms, in the deleteOneLine
			  // branch of webResultCallback.
			  SkyWebServiceCaller.webServiceAction(this, "maniam", "deleteOneLine", wparam, true) ;
		  }


	  } else if(target == R.id.lstEmo){
		  SkyDataMap emo = (SkyDataMap)emoadt.getItemWithRp(se.intValue) ;
		  showEtcIv(emo.getAsString("CD")) ;
		  lstEmo.setVisibility(View.GONE) ;
	  }
  }

	/**
	 * A photo preview clears emo_cd; rawfile must already be set by the caller.
	 */
	private void showEtcIv(Bitmap bitmap){
		this.emo_cd = null ;
		ivEtc.setImageBitmap(bitmap);
		layIvEtc.setVisibility(View.VISIBLE) ;
	}
	/**
	 * An emoticon clears rawfile and loads its icon into the preview through ChangImgLoader.
	 */
	private void showEtcIv(String emo_cd){
		this.emo_cd = emo_cd ;
		this.rawfile = null ;
		ChangImgLoader.getInstance().addToList(emo_cd,ivEtc, R.string.emoIcoUrl,this);
		layIvEtc.setVisibility(View.VISIBLE) ;
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
								  SkyDataMap result, SkyDataMap param) {

		if(id.equals("getOnelineList")){
			// Stops the refresh spinner and clears isGetting on both success and failure, so
			// scrolling and refresh can request again.
			swype.setRefreshing(false);
			isGetting = false ;
			if(resultcode == 1){
				SkyDataList list = result.getAsSkyList("list") ;
				// A request with MIN_SEQ came from pull-to-refresh and goes to addBefore; any
				// other list result goes to addAfter.
				if(param.checkSt("MIN_SEQ")) adapter.addBefore(list);
				else                         adapter.addAfter(list) ;
				// Selects the row that held MIN_SEQ so the view stays on the item the user was
				// looking at after rows are added above it; idx below 0 leaves the scroll position
				// alone.
				int idx = adapter.getIndexOf(param.getAsString("MIN_SEQ")) ;
				if(idx >= 0) lstMain.setSelection(idx);
			} else {
				// The toast says the connection is poor and asks the user to try again later.
				Util.toastShort("인터넷 연결이 원할하지 않습니다.\n잠시후 시도해 주십시요.");
			}
		} else if(id.equals("sendOneline") || id.equals("sendOnelineFile")){
			if(resultcode == 1){
				swype.setRefreshing(false);
				isGetting = false ;
				// A successful send replaces the whole list with the rows returned, then clears
				// the input and the attachment.
				adapter.removeAll() ;
				SkyDataList list = result.getAsSkyList("list") ;
				if(param.checkSt("MIN_SEQ")) adapter.addBefore(list);
				else                         adapter.addAfter(list) ;
				int idx = adapter.getIndexOf(param.getAsString("MIN_SEQ")) ;
				if(idx >= 0) lstMain.setSelection(idx);
				etCnt.setText("");
				emo_cd = null ;
				rawfile = null ;
				layIvEtc.setVisibility(View.GONE);
			} else if(resultcode == -15){
				Util.toastShort("불량 이용자 혹은 불량 장비라 이용 정지 되었습니다.");
				finish() ;
			} else {
				Util.toastShort("인터넷 연결이 원할하지 않습니다.\n잠시후 시도해 주십시요.");
			}
		} else if(id.equals("deleteOneLine")){
			if(resultcode == 1){
				adapter.deleteOne(param) ;
				Util.toastShort("인삿말을 삭제 하였습니다.") ;
			} else {
				Util.toastShort("인터넷 연결이 원할하지 않습니다.\n잠시후 시도해 주십시요.");
			}
		}
	}

	@Override
	public void menuDialogCallback(int forwhat, int resultIdx, Object parameter) {
		if(forwhat == MENU_WHAT_PLUS){
			// resultIdx carries the string resource id of the chosen menu item, so it is compared
			// with the ids used to build the menu.
			if(resultIdx == R.string.menu_gallery){
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQ_ACT_GALLERY);
			} else if(resultIdx == R.string.menu_camera){
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmpfile = Util.tmpCameraFile(this) ;
				// Deletes a leftover capture so an earlier photo is not read back if the camera
				// writes nothing.
				if(tmpfile.exists()) tmpfile.delete() ;
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpfile));
				startActivityForResult(intent, REQ_ACT_CAMERA);
			}
		} else if(forwhat == MENU_WHAT_CNT){
			// The post's map was passed as the MenuDialog parameter in OnSkyEvent, so CNT and NICK
			// come from the tapped post.
			SkyDataMap data = (SkyDataMap)parameter ;
			if(resultIdx == R.string.menu_cnt_copy){
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", data.getAsString("CNT")) ;
				clipboard.setPrimaryClip(clip);
				Util.toastShort("내용이 클립보드에 복사되었습니다.");
			} else if(resultIdx == R.string.menu_cnt_share){
				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				// Share subject reads "Mania share (NICK's post)"; the post text goes in
				// EXTRA_TEXT.
				String subj = "매니아 공유 (" + data.getAsString("NICK") + " 님의 글)" ;
				String cnt = data.getAsString("CNT") ;
				msg.putExtra(Intent.EXTRA_TEXT, cnt);
				msg.putExtra(Intent.EXTRA_TITLE, subj);
				msg.setType("text/plain");
				startActivity(Intent.createChooser(msg, "매니아 공유"));
			}
		}
	}

}
