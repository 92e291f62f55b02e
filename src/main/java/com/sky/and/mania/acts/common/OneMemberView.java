/*
 * Shows one member's profile: a background image and a profile thumbnail loaded through
 * ChangImgLoader, the nickname with sex and status text, and four buttons for talk, the member's
 * posts, friend and block. The target starts as just USR_SEQ from the TAR_SEQ extra. doResume
 * requests getUserDetailInfo once per target, and webResultCallback replaces or merges tar from
 * each server answer, then calls setDetailInfo to redraw the buttons. On the user's own profile
 * the friend button opens a camera or gallery menu instead; the chosen image goes through
 * onActivityResult and a confirm dialog, then is uploaded with setBkgImg. onNewIntent resets tar
 * and isLoaded so one instance can show another member.
 */
package com.sky.and.mania.acts.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;

public class OneMemberView extends CommonActivity implements MenuDialogCallback,ConfirmCallback,ChangImgLoaderInterface{

	/**
	 * Each code is compared only inside its own callback, either the confirm dialog, the menu
	 * dialog or onActivityResult, where it tells this screen's request apart.
	 */
	private static final int CONFIRM_WHAT_ASK_BKG_CHG = 65457;
	private static final int MENU_WHAT_BKG = 70001;
	private static final int REQ_ACT_GALLERY = 45456;
	private static final int REQ_ACT_CAMERA = 45457;
	private View hdrLeft = null;
	private ImageView ivBkg = null;
	private ImageView ivUsrImg = null;
	private TextView tvNick = null;
	private TextView tvUsrStsSt = null;
	private ImageView but001 = null;
	private ImageView but002 = null;
	private ImageView but003 = null;
	private ImageView but004 = null;
	/**
	 * True once getUserDetailInfo has been requested for the current target. doResume checks it so
	 * that coming back to the screen does not fetch again, and onNewIntent clears it.
	 */
	private boolean isLoaded = false;
	/**
	 * The source image chosen in onActivityResult, either the gallery file or the shared camera
	 * temp file. confirmDialogResult reads it later, so it must be set before the confirm dialog
	 * answers.
	 */
	private File rawfile = null;
	/**
	 * Recomputed by setDetailInfo. While it is false, onClick ignores the talk button for another
	 * member.
	 */
	private boolean cantalk = true;
	
	/**
	 * Target member data. It holds only USR_SEQ until the detail answer arrives, so keys such as
	 * NICK and MY_FRD_CD are missing before then.
	 */
	private SkyDataMap tar = new SkyDataMap();



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_up_in, 0);
		
		// TAR_SEQ is stored under USR_SEQ, the key that every later call reads.
		String tar_seq = getIntent().getStringExtra("TAR_SEQ");
		tar.put("USR_SEQ", tar_seq);
		
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent is needed so that getIntent below reads the new extra, not the one the
		// activity was created with.
		setIntent(intent);
		
		tar = new SkyDataMap();
		// Clearing isLoaded makes the next doResume fetch details for the new member.
		isLoaded = false;
		String tar_seq = getIntent().getStringExtra("TAR_SEQ");
		tar.put("USR_SEQ", tar_seq);
		
		setUpData();
	}
	
	
	
	public void finish(){
		super.finish();
		// Replaces the default exit animation with a slide down, matching the slide-up entry set
		// in onCreate.
		overridePendingTransition(0, R.anim.slide_down_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setUpLayout() {
		setContentView(R.layout.act_one_member);
		
		hdrLeft = findViewById(R.id.hdrLeft);
		hdrLeft.setOnClickListener(this);
		
		
		ivBkg = (ImageView)findViewById(R.id.ivBkg);
		ivUsrImg = (ImageView)findViewById(R.id.ivUsrImg);
		tvNick = (TextView)findViewById(R.id.tvNick);
		tvUsrStsSt = (TextView)findViewById(R.id.tvUsrStsSt);
		
		but001 = (ImageView)findViewById(R.id.but001);
		but002 = (ImageView)findViewById(R.id.but002);
		but003 = (ImageView)findViewById(R.id.but003);
		but004 = (ImageView)findViewById(R.id.but004);
		
		but001.setOnClickListener(this);
		but002.setOnClickListener(this);
		but003.setOnClickListener(this);
		but004.setOnClickListener(this);
	}

	
	private void setUpData() {
		// The background is requested as soon as the target sequence is known, without waiting for
		// the detail fetch.
		ChangImgLoader.getInstance().addToList(tar.getAsString("USR_SEQ"), ivBkg, R.string.BkgImgUrl, this);
	}
	
	/**
	 * Redraws text and button icons from tar. Icons and cantalk are reset to their defaults first,
	 * because this runs again after every friend or block change and must not keep the previous
	 * state.
	 */
	private void setDetailInfo(){
		Log.d(tag,tar.toString());
		// user 정보 표시
		tvNick.setText(tar.getAsString("NICK") + "/" + (tar.isEqual("SEX", "M") ? "남" : "여"));
		tvUsrStsSt.setText(tar.getAsString("USR_STS_ST"));
		// 친구, 차단 버튼에 대한 것을 정의
		but004.setImageResource(R.drawable.but_img_block);
		but003.setImageResource(R.drawable.but_img_frd);
		but001.setImageResource(android.R.drawable.sym_action_chat);
		cantalk = true;
		
		// The friend and block icons change only for another member. On the user's own profile
		// but003 keeps the friend image, even though clicking it opens the background menu.
		if(!doc.git().isMe(tar)){
			if(tar.isEqual("MY_FRD_CD","B")){
				but004.setImageResource(R.drawable.but_img_unblock);
			}else if(tar.isEqual("MY_FRD_CD","O") || tar.isEqual("MY_FRD_CD","T")){
				but003.setImageResource(R.drawable.but_img_unfrd);
			}
		}
		
		// 톡, 코멘트에 따른 것을 정의
		if(tar.isEqual("MY_FRD_CD","B") || tar.isEqual("YOU_FRD_CD", "B")){
			but001.setImageResource(R.drawable.but_img_tlkunable);
			cantalk = false;
		}else if(tar.isEqual("TLK_REV", "MINE") && !tar.isEqual("YOU_FRD_CD","O") && !tar.isEqual("YOU_FRD_CD","T")){
			but001.setImageResource(R.drawable.but_img_tlkunable);
			cantalk = false;
		}else if(tar.isEqual("TLK_REV", "FRD") && (!tar.checkSt("YOU_FRD_CD") && !tar.checkSt("MY_FRD_CD"))){
			but001.setImageResource(R.drawable.but_img_tlkunable);
			cantalk = false;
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
		// Details are fetched only once per target, but the profile thumbnail is requested again
		// on every resume.
		if(!isLoaded){
			loadFromServer();
			isLoaded = true;
		}
		
		ChangImgLoader.getInstance().addToList(tar.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this,150);
	}
	
	
	private void loadFromServer(){
		SkyDataMap wparam = doc.git().getBaseParam();
		wparam.put("TAR_SEQ", tar.getAsString("USR_SEQ"));
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getUserDetailInfo", wparam, true);
	}


	@Override
	public void doPause() {

	}

	@Override
	public void onClick(View v) {
		int tid = v.getId();
		
		if(tid == R.id.hdrLeft){
			finish();
		}else if(tid == R.id.but001){
			// On the user's own profile the talk button opens MyInfo instead of a talk dialog.
			if(doc.git().isMe(tar)){
				Intent intent = new Intent(this,MyInfo.class);
				
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else{
				if(cantalk){
					if(tar.isEqual("MY_FRD_CD","B") || tar.isEqual("YOU_FRD_CD", "B")){
						Util.toastShort("상대방과 톡을 할수 없습니다.");
					}else{
						Intent intent = new Intent(this,TalkDlg.class);
						// The whole tar map is passed as a transport string, which the receiver
						// parses back, as OnesBoardList does with parseFromTransSt.
						intent.putExtra("TAR_USR", tar.toTransString());
						
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
			
		}else if(tid == R.id.but002){
			Intent intent = new Intent(this,OnesBoardList.class);
			intent.putExtra("TAR_USR", tar.toTransString());
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			
		}else if(tid == R.id.but003){
			// On the own profile this button picks a new background. Otherwise it toggles
			// friendship: unFriend when MY_FRD_CD is O or T, and doFriend for any other value,
			// including none.
			if(doc.git().isMe(tar)){
				SkyDataList menulist = new SkyDataList();
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_camera));
				menulist.add(MenuDialog.makeMenuItem(R.string.menu_gallery));
				
				new MenuDialog(this,MENU_WHAT_BKG,menulist,null);
			}else{
				if(tar.isEqual("MY_FRD_CD","O") || tar.isEqual("MY_FRD_CD","T")){
					SkyDataMap wparam = doc.git().getBaseParam();
					wparam.put("TAR_SEQ", tar.getAsString("USR_SEQ"));
					SkyWebServiceCaller.webServiceAction(this, "maniam", "unFriend", wparam, true);
				}else{
					SkyDataMap wparam = doc.git().getBaseParam();
					wparam.put("TAR_SEQ", tar.getAsString("USR_SEQ"));
					SkyWebServiceCaller.webServiceAction(this, "maniam", "doFriend", wparam, true);
				}
			}
		}else if(tid == R.id.but004){
			// Blocking toggles on MY_FRD_CD alone: B sends unBlock, and any other value sends
			// doBlock.
			if(tar.isEqual("MY_FRD_CD", "B")){
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("TAR_SEQ", tar.getAsString("USR_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "unBlock", wparam, true);
			}else{
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("TAR_SEQ", tar.getAsString("USR_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "doBlock", wparam, true);				
			}
		}
	}
	

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The gallery returns a content Uri, which Util.getImageMediaPath turns into a file path.
		// The camera puts no image in data; it writes to the temp file passed as EXTRA_OUTPUT in
		// menuDialogCallback, so the same Util.tmpCameraFile is read back here.
		if(requestCode == REQ_ACT_GALLERY && resultCode == RESULT_OK){
			Uri selectedImageUri = data.getData();
			String selectedImagePath = Util.getImageMediaPath(this, selectedImageUri);
			rawfile = new File(selectedImagePath);
			
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_BKG_CHG, "선택한 이미지로 프로파일 배경을 변경할까요?", "확인", "취소", null);
			
		}else if(requestCode == REQ_ACT_CAMERA && resultCode == RESULT_OK){
			rawfile = Util.tmpCameraFile(this);
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_BKG_CHG, "촬영한 이미지로 프로파일 배경을 변경할까요?", "확인", "취소", null);
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    

	@Override
	public void OnSkyEvent(SkyEvent se) {
		se.obj.getId();
		
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result,SkyDataMap param) {
		// getUserDetailInfo, doFriend and unFriend replace tar with the returned map. unBlock and
		// doBlock merge it with putAll instead, so keys missing from the answer are kept.
		if(id.equals("getUserDetailInfo")){
			if(resultcode == 1){
				tar = result.getAsSkyMap("tar");
				setDetailInfo();
			}else{
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if(id.equals("doFriend")){
			if(resultcode == 1){
				// The toast reads NICK before tar is replaced, so it names the member as known
				// before the change.
				Util.toastShort(tar.getAsString("NICK")+"님을 친구 등록했습니다.");
				tar = result.getAsSkyMap("tar");
				setDetailInfo();
			}else if(resultcode == -1){
				// ErrSt 검색
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(tar.getAsString("NICK")+"님을 친구 등록할 수 없습니다.");
				}
			}else{
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if(id.equals("unFriend")){
			if(resultcode == 1){
				Util.toastShort(tar.getAsString("NICK")+"님을 친구 해제했습니다.");
				tar = result.getAsSkyMap("tar");
				setDetailInfo();
			}else{
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if(id.equals("unBlock")){
			if(resultcode == 1){
				Util.toastShort(tar.getAsString("NICK")+"님을 차단 해제했습니다.");
				tar.putAll(result.getAsSkyMap("tar"));
				setDetailInfo();
			}else{
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if(id.equals("doBlock")){
			if(resultcode == 1){
				Util.toastShort(tar.getAsString("NICK")+"님을 차단 했습니다.");
				tar.putAll(result.getAsSkyMap("tar"));
				setDetailInfo();
			}else{
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if(id.equals("setBkgImg")){
			if(resultcode == 1){
				// The cached background is deleted before reloading, so the loader fetches the
				// uploaded image instead of returning the cached one.
				ChangImgLoader.getInstance().deleteCache(tar.getAsString("USR_SEQ"), R.string.BkgImgUrl, this);
				ChangImgLoader.getInstance().addToList(tar.getAsString("USR_SEQ"), ivBkg, R.string.BkgImgUrl, this);
			}else{
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}

	@Override
	public void menuDialogCallback(int forwhat, int resultIdx, Object parameter) {
		if(forwhat == MENU_WHAT_BKG){
			if(resultIdx == R.string.menu_gallery){
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQ_ACT_GALLERY);
			}
			if(resultIdx == R.string.menu_camera){
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmpfile = Util.tmpCameraFile(this);
				// Any leftover temp file is deleted first, so an image from an earlier shot is not
				// read back as the result of this capture.
				if(tmpfile.exists()) tmpfile.delete();
					
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpfile));
					
				startActivityForResult(intent, REQ_ACT_CAMERA);
			}
		}
	}

	@Override
	public void confirmDialogResult(boolean result, int what, Object param) {
		if(result){
			SkyDataMap map = null;
			if(param != null) map = (SkyDataMap)param;
			
			if(what == CONFIRM_WHAT_ASK_BKG_CHG){
				SkyDataMap wparam = doc.git().getBaseParam();
				
				File tofile = Util.getSendTmpFile(this);
				// generateImageFileForSend prepares the upload file from rawfile. The size check
				// below runs on that prepared file, not on the raw image.
				tofile = Util.generateImageFileForSend(rawfile, tofile);
				
				// 7MB 제한
				if(tofile.length() > 7340032L){
					Util.toastLong("파일 사이즈가 너무 큽니다.");
				}else{
					// wparam holds only the base parameters; the image reaches the server as the
					// attached file.
					SkyWebServiceCaller.webServiceAction(this, "maniam", "setBkgImg", wparam, tofile, true);
				}
			}
			
		}
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int urlid) {
		if(urlid == R.string.prfThumbImgUrl)
			return Util.getCircledBitmap(bitmap);
		else
			return bitmap;
	}

	@Override
	public int changCacheSecond(int urlid) {
		if(urlid == R.string.prfThumbImgUrl)
			return getResources().getInteger(R.integer.prfImgAliveSeconds);
		else if(urlid == R.string.BkgImgUrl)
			return getResources().getInteger(R.integer.prfImgAliveSeconds);
		else
			return getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
		if(urlid == R.string.prfThumbImgUrl){
			if(bitmap != null && v != null)
				((ImageView)v).setImageBitmap(bitmap);
		}else if(urlid == R.string.BkgImgUrl){
			if(bitmap != null && v != null)
				((ImageView)v).setImageBitmap(bitmap);
		}
	}

	
}
