/*
 * Shows and edits the signed-in user's profile (nickname, status text, age, sex, profile picture
 * and background image), and also offers device release and account withdrawal. The screen fills a
 * local SkyDataMap from doc.git().getMyInfo(), and dialogs, menus and camera or gallery results
 * change that map and the views. Saving sends the map's fields to the "maniam" web service, and
 * every reply comes back through webResultCallback keyed by the call id. Nickname editing turns on
 * only after getServerVersion succeeds, and the CHK_ID key then gates saving until any changed
 * nickname passes checkDupNick.
 */
package com.sky.and.mania.acts.talk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.SimpleInputDialog;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;

public class MyInfo extends CommonActivity implements
		DialogInterface.OnDismissListener,
		MenuDialogCallback,ConfirmCallback,
		TextWatcher
{
	/*
	 * 프로필 이미지 또는 배경 선택후 메뉴 콜백 
	 */
	private static final int MENU_WHAT_PIC = 10001;
	private static final int MENU_WHAT_BACK = 10002;

	
	/*
	 * 
	 * 액티비티 콜, 리턴 
	 * 
	 * 
	 */
	// 프로파일이미지 갤러리, 카메라
	// 배경이미지 갤러리, 카메라
	
	private static final int REQ_ACT_GALLERY = 45456;
	/**
	 * Each request code is distinct so onActivityResult can tell profile-picture results from
	 * background results and gallery results from camera results.
	 */
	private static final int REQ_ACT_CAMERA = 45457;
	
	private static final int REQ_ACT_GALLERY_BACK = 45458;
	private static final int REQ_ACT_CAMERA_BACK = 45459;
	
	/*
	 * 
	 * 사용자 입력 다얄로그 콜
	 * 
	 */
	private static final int SI_USR_STS_INPUT=7457;
	/**
	 * Both the age dialog and the sex dialog are created with this code, and onDismiss tells them
	 * apart by dialog class, checking WHAT only for the sex dialog.
	 */
	private static final int AS_USR_AGE=7458;
	
	/*
	 * 
	 * Confirm 콜
	 * 
	 */
	private static final int CONFIRM_FREE_DEV = 222457;
	private static final int CONFIRM_EXIT = 222458;
	private static final int CONFIRM_WHAT_ASK_BKG_CHG=65457;
	
	
	/**
	 * Makes the getServerVersion request go out only on the first doResume of this instance, so
	 * the nickname field is switched to edit mode once.
	 */
	private boolean isLoaded=false;
	
	private View hdrLeft=null;
	private View hdrRight=null;
	
	private ImageView ivUsrImg=null;
	private ImageView ivBack=null;
	private TextView tvNickTit=null;
	private TextView tvNick=null;
	private EditText etNick=null;
	private Button butDupId=null;
	private TextView tvEml=null;
	private TextView tvUsrStsSt=null;
	private TextView tvAge=null;
	private TextView tvSex=null;
	private View butFreeDev=null;
	private View butExit=null;
	
	/**
	 * Working copy of the profile. Dialogs write SEX, AGE and USR_STS_ST here, nickname checks add
	 * CHK_ID and OLD_NICK, and saveAction reads it back. Nothing reaches the server until save.
	 */
	private SkyDataMap myinfo=new SkyDataMap();

	/**
	 * Profile image to upload. Null means no new picture, and then delPrfImg decides whether
	 * saving asks the server to remove the current one.
	 */
	private File prflawfile=null;
	private boolean delPrfImg=false;
	/**
	 * Background image picked by gallery or camera, held until the user confirms the change in
	 * confirmDialogResult.
	 */
	private File rawbackfile=null;
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // putAll merges the stored profile into the local map, so setUpData can read every key
        // before any server reply.
        myinfo.putAll( doc.git().getMyInfo() );
        setUpLayout();
        setUpData();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	setIntent(intent);
    	// Merging keeps local-only keys such as CHK_ID and OLD_NICK, so a new intent does not
    	// reset the nickname check state.
    	myinfo.putAll( doc.git().getMyInfo() );
    	setUpData();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
    
	private void setUpLayout()
	{
		setContentView(R.layout.act_myinfo);
		
		hdrLeft=findViewById(R.id.hdrLeft);
		hdrRight=findViewById(R.id.hdrRight);
		
		ivUsrImg=(ImageView)findViewById(R.id.ivUsrImg);
		ivBack=(ImageView)findViewById(R.id.ivBack);
		tvNickTit=(TextView)findViewById(R.id.tvNickTit);
		tvNick=(TextView)findViewById(R.id.tvNick);
		
		etNick=(EditText)findViewById(R.id.etNick);
		butDupId=(Button)findViewById(R.id.butDupId);
		
		tvEml=(TextView)findViewById(R.id.tvEml);
		tvUsrStsSt=(TextView)findViewById(R.id.tvUsrStsSt);
		tvAge=(TextView)findViewById(R.id.tvAge);
		tvSex=(TextView)findViewById(R.id.tvSex);
		butFreeDev=findViewById(R.id.butFreeDev);
		butExit=findViewById(R.id.butExit);
		
		findViewById(R.id.butUsrStsSt).setOnClickListener(this);
		findViewById(R.id.butAge).setOnClickListener(this);
		findViewById(R.id.butSex).setOnClickListener(this);
		
		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
		ivUsrImg.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		findViewById(R.id.butUsrImg).setOnClickListener(this);
		findViewById(R.id.butBackground).setOnClickListener(this);
		butFreeDev.setOnClickListener(this);
		butExit.setOnClickListener(this);
		butDupId.setOnClickListener(this);
		
		// The ID filter limits what can be typed, while checkNick also enforces length and
		// defined-character rules before asking the server.
		etNick.setFilters(new InputFilter[]{Util.getIdFilter()});
	}

	private void setUpData()
	{
		Log.d(tag,"myinfo:"+myinfo);
		
		
		
		// The image loader fills both image views by user sequence number, using the thumbnail URL
		// for the avatar and the background URL for the backdrop.
		ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), ivUsrImg,R.string.prfThumbImgUrl,this);
		ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), ivBack,R.string.BkgImgUrl,this);
		
		tvNick.setText(myinfo.getAsString("NICK"));
		// USR_FLG picks the account label: SKY shows the email with a suffix, FAC and GOL show a
		// provider name, and any other value shows the raw email.
		if(myinfo.isEqual("USR_FLG", "SKY") )
		{
			tvEml.setText(myinfo.getAsString("EML") + "(별빛누리)");
		} else if(myinfo.isEqual("USR_FLG", "FAC") ) {
			tvEml.setText("Facebook 사용자");
			
		} else if(myinfo.isEqual("USR_FLG", "GOL") ) {
			tvEml.setText("Google 사용자");
			
		} else {
			tvEml.setText(myinfo.getAsString("EML"));
		}
	
		tvUsrStsSt.setText(myinfo.getAsString("USR_STS_ST"));

		tvAge.setText(myinfo.getAsString("AGE") + " 세");
		// Any SEX value other than "M", including a missing one, is shown as the female label.
		if(myinfo.isEqual("SEX", "M")) {
			tvSex.setText("남");
		} else {
			tvSex.setText("여");
		}		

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
		if(!isLoaded){
			loadFromServer();
			isLoaded=true;
		}
	}
	
	private void loadFromServer()
	{
		SkyDataMap wparam=doc.git().getBaseParam();
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getServerVersion", wparam, false);
	}
	
	@Override
	public void doPause()
	{}
	
	
	@Override
	public void onClick( View v )
	{
		int viewId=v.getId();
		
		if ( viewId ==  R.id.butSex )
		{
			// The dialog is not kept. Its choice is read later in onDismiss through the dismiss
			// listener.
			SexSelectDialog asdlg=new SexSelectDialog(this, AS_USR_AGE );
			asdlg.setOnDismissListener(this);
		}		
		else if ( viewId == R.id.ivUsrImg || viewId == R.id.butUsrImg) 
		{
			SkyDataList menulist=new SkyDataList();
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_camera));
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_gallery));
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_delete));
			// The menu items carry string resource ids, and menuDialogCallback compares resultIdx
			// against those same ids.
			new MenuDialog(this, MENU_WHAT_PIC, menulist, null);
		}		
		else if ( viewId == R.id.ivBack || viewId == R.id.butBackground) 
		{

			SkyDataList menulist=new SkyDataList();
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_camera));
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_gallery));
			menulist.add(MenuDialog.makeMenuItem(R.string.menu_delete));
			new MenuDialog(this, MENU_WHAT_BACK, menulist, null);
		}
		else if ( viewId == R.id.hdrLeft ) 
		{
			finish();
		}
		else if(viewId == R.id.butUsrStsSt)
		{
			new SimpleInputDialog(this, SI_USR_STS_INPUT, "자신의 상태를 표현하세요.",myinfo.getAsString("USR_STS_ST"),true).setOnDismissListener(this);
		}
		else if ( viewId == R.id.hdrRight ) 
		{
			// Saving is refused in saveAction while a changed nickname is still unchecked.
			saveAction();
		}
		else if ( viewId ==  R.id.butFreeDev )
		{
			ConfirmDialog.pushConfirm(
					this
					, CONFIRM_FREE_DEV
					, "매니아 서비스에서 이 장비를 해제 합니다.\n기존 아이디로 로그인 하면 그 장비로 세팅 됩니다."
					, "장비해제"
					, "취소"
					, null);
		}
		else if ( viewId ==  R.id.butExit )
		{
			ConfirmDialog.pushConfirm(
					this
					, CONFIRM_EXIT
					, getResources().getString(R.string.app_name)+"에서 탈퇴 합니다.\n탈퇴 하시면 작성된 모든 데이터는 삭제됩니다."
					, "탈퇴하기"
					, "취소"
					, null);
		}
		else if(viewId==R.id.butAge)
		{
			// The current AGE is passed in as the dialog's starting value.
			AgeSelectDialog asdlg=new AgeSelectDialog(this, AS_USR_AGE, myinfo.getAsInt("AGE"));
			asdlg.setOnDismissListener(this);
		}
		else if(viewId==R.id.butDupId)
		{
			checkNick();
		}
		
		
	}

	private void checkNick()
	{
		String nick=etNick.getText().toString();
		try
		{
			// Nicknames of 3 to 8 characters pass. For example, "ab" gets the minimum-length toast
			// and the 9-character "abcdefghi" gets the too-long toast, and neither reaches the
			// server.
			if(nick.length()>8)
			{
				Util.toastShort("닉네임이 너무 깁니다.");
				return;	
			}
		}
		catch(Exception e){}

		
		if(nick.length()>=3)
		{
			for(int i=0;i<nick.length();i++)
			{
				// Character.isDefined rejects code points that have no Unicode assignment, so the
				// whole nickname is refused if one such character appears.
				if(!Character.isDefined(nick.charAt(i)) )
				{
					Util.toastShort("사용할수 없는 문자가 있습니다.");
					return;						
				}
			}
			SkyDataMap param=new SkyDataMap();
			param.put("NICK", nick);
			param.put("MNA_CD", getResources().getString(R.string.ManiaCode) );
			// The checked nickname travels in param, and webResultCallback reads it back from
			// there to record it as NICK on success.
			SkyWebServiceCaller.webServiceAction(this, "maniam", "checkDupNick", param, true );
		}
		else
		{
			Util.toastShort("닉네임은 3자 이상이어야 합니다.");
		}
	}
	
	private void saveAction()
	{
		SkyDataMap wparam=doc.git().getBaseParam();
		// The nickname is sent only once checkSt reports a CHK_ID value, which happens after the
		// nickname field is made editable. The save is blocked unless that value is "Y".
		if( myinfo.checkSt("CHK_ID") )
		{
			if( !myinfo.isEqual("CHK_ID",	"Y") )
			{
				Util.toastShort("닉네임을 채크 하십시요");
				return;
			}
			
			wparam.put("NICK",	etNick.getText().toString() );
		}

		wparam.put("SEX",	myinfo.getAsString("SEX") );
		wparam.put("AGE",myinfo.getAsString("AGE") );
		wparam.put("USR_STS_ST",myinfo.getAsString("USR_STS_ST") );
		
		// With no new picture, the plain save runs, plus DEL_PRF_IMG when the user chose delete.
		// Otherwise the same fields go with the image file to saveUserInfoFile.
		if(prflawfile==null)
		{
			if(delPrfImg)
			{
				wparam.put("DEL_PRF_IMG","Y");
			}
			SkyWebServiceCaller.webServiceAction(this, "maniam", "saveUserInfo", wparam, true);
		}
		else
		{
			SkyWebServiceCaller.webServiceAction(this, "maniam", "saveUserInfoFile", wparam, prflawfile, true);
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		/*
		 *
		 * 액티비티를 통해서 이미지 등 모두 여기서 처리
		 * 
		 */

		
		if( requestCode == REQ_ACT_GALLERY && resultCode == Activity.RESULT_OK)
		{
			Uri selectedImageUri = data.getData();
			
		     String selectedImagePath = Util.getImageMediaPath(this,selectedImageUri);
		    
		     // The chosen gallery file is only the source for the circled bitmap. prflawfile is
		     // then pointed at the temp camera file and the circled copy is written there, so the
		     // upload sends the processed image.
		     prflawfile=new File(selectedImagePath);
		     Bitmap bitmap=Util.getCircledBitmap(prflawfile, 500);
		     // ImageView에 선택된 bitmap 세팅
		     ivUsrImg.setImageBitmap(bitmap);
		     
		     prflawfile=Util.tmpCameraFile(this);
		     Util.saveImageToFile(bitmap, prflawfile);
		     
		     // A newly picked picture cancels any earlier delete choice.
		     delPrfImg=false;
		}
		else if( requestCode == REQ_ACT_CAMERA && resultCode == Activity.RESULT_OK)
		{
		     // Calls Util.tmpCameraFile again, the same call whose file was passed as EXTRA_OUTPUT
		     // when the camera was launched. The circled bitmap is then written back over that
		     // file.
		     prflawfile=Util.tmpCameraFile(this);
		     Bitmap bitmap=Util.getCircledBitmap(prflawfile,500);
		     ivUsrImg.setImageBitmap(bitmap);
		     Util.saveImageToFile(bitmap, prflawfile);

		     delPrfImg=false;
		}
		else if( requestCode == REQ_ACT_GALLERY_BACK && resultCode == Activity.RESULT_OK)
		{
			Uri selectedImageUri = data.getData();
			
		     String selectedImagePath = Util.getImageMediaPath(this,selectedImageUri);
		    
		     // The background is not uploaded here. It waits for a yes in confirmDialogResult
		     // under CONFIRM_WHAT_ASK_BKG_CHG.
		     rawbackfile=new File(selectedImagePath);
		     
				ConfirmDialog.pushConfirm(
						this
						, CONFIRM_WHAT_ASK_BKG_CHG
						, "선택한 이미지로 프로파일 배경을 변경할까요?"
						, "확인"
						, "취소"
						, null);
		}
		else if( requestCode == REQ_ACT_CAMERA_BACK && resultCode == Activity.RESULT_OK)
		{
			rawbackfile=Util.tmpCameraFile(this);
				ConfirmDialog.pushConfirm(
						this
						, CONFIRM_WHAT_ASK_BKG_CHG
						, "촬영한 이미지로 프로파일 배경을 변경할까요?"
						, "확인"
						, "취소"
						, null);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void OnSkyEvent( SkyEvent se)
	{
		@SuppressWarnings("unused")
		int vid=se.obj.getId();
		
		
	}


	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param )
	{
		if ( id.equals("saveUserInfo") || id.equals("saveUserInfoFile") )
		{
			if(resultcode==1)
			{
				// The server's returned profile becomes the stored profile. The local map is then
				// rebuilt from the store, so later local edits do not write into the object held
				// by doc.
				myinfo=result.getAsSkyMap("myinfo");
				doc.git().setMyInfo(myinfo);
				myinfo=new SkyDataMap();
				myinfo.putAll( doc.git().getMyInfo() );
				// Both profile image caches are dropped so the next load fetches the new picture
				// instead of the cached one.
				ChangImgLoader.getInstance().deleteCache(myinfo.getAsString("USR_SEQ"), R.string.PrfImgUrl, this);
				ChangImgLoader.getInstance().deleteCache(myinfo.getAsString("USR_SEQ"), R.string.prfThumbImgUrl, this);
				Util.toastShort("저장이 완료 되었습니다.");
				setUpData();
				finish();
			}
			else if(result!=null && result.checkSt("ErrSt"))
	    	{
				Util.toastShort(result.getAsString("ErrSt"));
	    	}
	    	else
	    	{
	    		Util.toastShort(R.string.err_inet_com);
	    	}			
		}
		else if ( id.equals("freeDev")  )
		{
			// On success the local database and doc data are wiped and the profile reloaded before
			// the process exits, so the next launch starts without this device's session.
			if(resultcode==1)
			{
				DbHelper.getInstance().clearDatabase();
				Util.truncateDocDat();
				doc.git().reloadMyInfo();
				Util.toastShort("장비가 해제 되었습니다. 종료합니다.");
				System.exit(1);			
			}
			else if(resultcode==-15)
			{
				if(result!=null && result.checkSt("ErrSt"))
				{
					Util.toastShort(result.getAsString("ErrSt"));
				}
				else
				{
					Util.toastShort("불량 이용자 혹은 불량 장비는 장비해제 할수 없습니다.");
				}
				finish();					
			}
			else if(result!=null && result.checkSt("ErrSt"))
	    	{
				Util.toastShort(result.getAsString("ErrSt"));
	    	}
	    	else
	    	{
	    		Util.toastShort(R.string.err_inet_com);
	    	}
		}	
		else if ( id.equals("exitUsr")  )
		{
			if(resultcode==1)
			{
				DbHelper.getInstance().clearDatabase();
				Util.truncateDocDat();
				doc.git().reloadMyInfo();
				Util.toastShort("탈퇴가 완료 되었습니다. 종료합니다.");
				System.exit(1);			
			}
			else if(resultcode==2)
			{
				DbHelper.getInstance().clearDatabase();
				Util.truncateDocDat();
				doc.git().reloadMyInfo();
				Util.toastShort("탈퇴가 완료 되었습니다.\n다른 매니아 서비스에 등록된 사항이 있어\n아이디와 패스워드는 사용할수 있습니다.");
				System.exit(1);			
			}
			else if(resultcode==-15)
			{
				if(result!=null && result.checkSt("ErrSt"))
				{
					Util.toastShort(result.getAsString("ErrSt"));
				}
				else
				{
					Util.toastShort("불량 이용자 혹은 불량 장비는 탈퇴 할수 없습니다.");
				}
				finish();					
			}
			else if(result!=null && result.checkSt("ErrSt"))
	    	{
				Util.toastShort(result.getAsString("ErrSt"));
	    	}
	    	else
	    	{
	    		Util.toastShort(R.string.err_inet_com);
	    	}
		}	
		else if (id.equals("setBkgNull") )
		{
			// The background cache is dropped and the view re-queued whatever resultcode says.
			ChangImgLoader.getInstance().deleteCache(myinfo.getAsString("USR_SEQ"), R.string.BkgImgUrl,this);
			ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), ivBack,R.string.BkgImgUrl,this);
		}
		else if (id.equals("setBkgImg") )
		{
			if(resultcode==1)
			{
				ChangImgLoader.getInstance().deleteCache(myinfo.getAsString("USR_SEQ"), R.string.BkgImgUrl,this);
				ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), ivBack,R.string.BkgImgUrl,this);
			}
			else if(result!=null && result.checkSt("ErrSt"))
	    	{
				Util.toastShort(result.getAsString("ErrSt"));
	    	}
	    	else
	    	{
	    		Util.toastShort(R.string.err_inet_com);
	    	}
		}
		else if(id.equals("checkDupNick"))
		{
			if(resultcode==1)
			{
				butDupId.setVisibility(View.INVISIBLE);
				Util.toastShort("닉네임을 사용할수 있습니다.");
				// Storing the checked nickname as NICK lets afterTextChanged treat both it and
				// OLD_NICK as already verified.
				myinfo.put("CHK_ID", "Y");
				myinfo.put("NICK", param.getAsString("NICK"));
			}
			else if(resultcode==-1)
			{
				butDupId.setVisibility(View.VISIBLE);
				if(result!=null && result.checkSt("ErrSt"))
				{
					Util.toastShort(result.getAsString("ErrSt"));
				}
				else
				{
					Util.toastShort("사용할수 없는 닉네임입니다.");					
				}
				// Marking CHK_ID "N" keeps saveAction blocked until another check passes.
				myinfo.put("CHK_ID", "N");
			}
			else if(result!=null && result.checkSt("ErrSt"))
	    	{
				Util.toastShort(result.getAsString("ErrSt"));
	    	}
	    	else
	    	{
	    		Util.toastShort(R.string.err_inet_com);
	    	}			
		}
		else if( id.equals("getServerVersion") && resultcode==1)
		{
			tvNickTit.setTextColor(getResources().getColor(R.color.color_text_str));
			tvNick.setTextColor( getResources().getColor(R.color.color_text_str));
			tvNick.setVisibility(View.GONE);
			etNick.setVisibility(View.VISIBLE);
			butDupId.setVisibility(View.VISIBLE);
			// The watcher is added before setText, so setting the current nickname goes through
			// afterTextChanged.
			etNick.addTextChangedListener(this);
			etNick.setText(myinfo.getAsString("NICK"));
			// The starting nickname counts as checked and is kept as OLD_NICK, so typing it back
			// later needs no new server check.
			myinfo.put("CHK_ID", "Y");
			myinfo.put("OLD_NICK", myinfo.getAsString("NICK"));
			// Called by hand to bring the check button's visibility in line with the text just
			// set.
			afterTextChanged(etNick.getEditableText());
		}
			
	}

	
	
	@Override
	public void onDismiss( DialogInterface dialog )
	{
		if(dialog instanceof AgeSelectDialog)
		{
			SkyDataMap res=((AgeSelectDialog)dialog).getResponse();
			
			// Any response not marked CANCEL is taken as a choice, and the view is refreshed from
			// myinfo.
			if( !res.isEqual("RESULT", "CANCEL") )
			{
				myinfo.put("AGE", res.getAsInt("AGE"));
				tvAge.setText(myinfo.getAsString("AGE") + " 세");
			}
		}
		else if(dialog instanceof SimpleInputDialog)
		{
			SkyDataMap res=((SimpleInputDialog)dialog).getResponse();
			
			// WHAT is compared too, so only the status-text input updates USR_STS_ST.
			if( !res.isEqual("RESULT", "CANCEL")  && res.getAsInt("WHAT")==SI_USR_STS_INPUT)
			{
				myinfo.put("USR_STS_ST", res.getAsString("CNT"));
				tvUsrStsSt.setText(myinfo.getAsString("USR_STS_ST"));
			}
		}
		else if(dialog instanceof SexSelectDialog)
		{
			SkyDataMap res=((SexSelectDialog)dialog).getResponse();
			
			if( !res.isEqual("RESULT", "CANCEL") && res.getAsInt("WHAT")==AS_USR_AGE)
			{
				myinfo.put("SEX", res.getAsString("SEX"));
				if(myinfo.isEqual("SEX", "M"))
				{
					tvSex.setText("남");
				}
				else
				{
					tvSex.setText("여");
				}
			}
		}
	}
	
	
	/*
	 * 
	 * 선택 메뉴 리턴
	 * 
	 */
	@Override
	public void menuDialogCallback(int forwhat, int resultIdx, Object parameter)
	{
		if(forwhat==MENU_WHAT_PIC)
		{
			if( resultIdx == R.string.menu_camera )
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmpfile=Util.tmpCameraFile(this);
				// Any earlier capture at this path is deleted first, so the camera writes to a
				// clean file.
				if(tmpfile.exists())
				{
					tmpfile.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tmpfile));  
		        startActivityForResult(intent, REQ_ACT_CAMERA);
					
			}
			if( resultIdx ==R.string.menu_gallery)
			{
		        Intent intent = new Intent();
		        intent.setType("image/*");
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        startActivityForResult(Intent.createChooser(intent,"Select Picture"), REQ_ACT_GALLERY);				
			}
			if(resultIdx == R.string.menu_delete)
			{
				// Deletion is only recorded here. The picture is removed on the server when
				// saveAction sends DEL_PRF_IMG.
				delPrfImg=true;
				prflawfile=null;
				ivUsrImg.setImageResource(R.drawable.unkown_prf);
			}
	    }		
		else if(forwhat==MENU_WHAT_BACK)
		{
			if( resultIdx == R.string.menu_camera )
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmpfile=Util.tmpCameraFile(this);
				if(tmpfile.exists())
				{
					tmpfile.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tmpfile));  
		        startActivityForResult(intent, REQ_ACT_CAMERA_BACK);
					
			}
			if( resultIdx ==R.string.menu_gallery)
			{
		        Intent intent = new Intent();
		        intent.setType("image/*");
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        startActivityForResult(Intent.createChooser(intent,"Select Picture"), REQ_ACT_GALLERY_BACK);				
			}
			if(resultIdx == R.string.menu_delete)
			{
				// Unlike the profile picture, removing the background calls the server right away.
				rawbackfile=null;
				SkyDataMap wparam=doc.git().getBaseParam();
				SkyWebServiceCaller.webServiceAction(this, "maniam", "setBkgNull", wparam, true);
			}
			
		}
	}


	/*
	 * 
	 * Confirm 응답
	 * 
	 */
	@Override
	public void confirmDialogResult(	boolean yesorno, int what, Object param )
	{
		 if( yesorno )
		 {
			 SkyDataMap res=null;
			 if(param!=null)
			 {
				 // The cast is only attempted when param is not null. Every pushConfirm shown here
				 // passes null, so res stays null.
				 res=(SkyDataMap)param;
			 }
			 
			 if(what==CONFIRM_FREE_DEV)
			 {
				SkyDataMap wparam=doc.git().getBaseParam();
				wparam.put("DEV_ID", doc.git().getDevId() );
				SkyWebServiceCaller.webServiceAction(this, "maniam", "freeDev", wparam, true);
			 }
			 else if(what==CONFIRM_EXIT)
			 {
				SkyDataMap wparam=doc.git().getBaseParam();
				wparam.put("DEV_ID", doc.git().getDevId() );
				SkyWebServiceCaller.webServiceAction(this, "maniam", "exitUsr", wparam, true);				
			 }
			 else if(what==CONFIRM_WHAT_ASK_BKG_CHG)
			 {
				SkyDataMap wparam=doc.git().getBaseParam();
				
				File tofile=Util.getSendTmpFile(this);
				
				tofile=Util.generateImageFileForSend(rawbackfile,tofile);
				
				// The limit is 7*1024*1024 = 7,340,032 bytes. A prepared file of 7,340,033 bytes,
				// or a null result from generateImageFileForSend, gets the error toast and no
				// upload.
				if(  tofile!=null && tofile.length()<=7*1024*1024 )
				{
					SkyWebServiceCaller.webServiceAction(this, "maniam", "setBkgImg", wparam, tofile, true);
				}
				else
				{
					Util.toastLong("파일에 문제가 생겼거나 파일 사이즈가 너무 큽니다.");
				}							
			 }
		 }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after)
	{}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		String str=s.toString();
		// Keeps CHK_ID in step with the text. For example, with CHK_ID "Y" and OLD_NICK "sky",
		// typing "skyx" sets "N" and shows the button, and deleting back to "sky" sets "Y" and
		// hides it again.
		if( myinfo.isEqual("CHK_ID", "Y") )
		{
			if( myinfo.isEqual("NICK", str) || myinfo.isEqual("OLD_NICK",str) )
			{
				butDupId.setVisibility(View.INVISIBLE);
			}
			else
			{
				myinfo.put("CHK_ID", "N");
				butDupId.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Returning to NICK or OLD_NICK restores the verified state without a server call. Any
			// other text leaves CHK_ID at "N".
			if( myinfo.isEqual("NICK", str) || myinfo.isEqual("OLD_NICK",str) )
			{
				myinfo.put("CHK_ID", "Y");
				butDupId.setVisibility(View.INVISIBLE);
			}
		}
	}		
}
