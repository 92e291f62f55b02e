/*
 * Shows alarm settings as check images and toggles them. The constructor copies
 * doc.git().getMyInfo() into setinfo and paints the locally stored flags. The server-held flags
 * (board, notice, app and the talk-receive scope) are painted only after the first viewSelected
 * call sends getMyAlmSet and webResultCallback merges the returned "almset" map into setinfo.
 * Local toggles flip a "Y"/"N" key in setinfo, write it through DbHelper and repaint at once.
 * Server toggles send a copy with one value changed and repaint only when the reply arrives.
 * setinfo is the one piece of state all these paths read and write.
 */
package com.sky.and.mania.acts.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageAlm extends PageFragmentInterface implements View.OnClickListener, OnSkyListener{
	
	private String tag="pageAlm";
	/**
	 * Set once the first server load has been requested, so later selections of this page do not
	 * fetch again.
	 */
	private boolean isLoaded=false;
	
	private View myView=null;

	//기본
	private View butBaseSound=null;
	private ImageView ivBaseSound=null;
	private View butBaseVibe=null;
	private ImageView ivBaseVibe=null;
	
	//게시판
	private View butFrdBrd=null;
	private ImageView ivFrdBrd=null;
	private View butSat=null;
	private ImageView ivSat=null;
	private View butNotice=null;
	private ImageView ivNotice=null;
	private View butNewApp=null;
	private ImageView ivApp=null;
	
	//대화-허용친구
	private View butTlkFrdMine=null;
	private ImageView ivTlkFrdMine=null;
	private View butTlkFrdYou=null;
	private ImageView ivTlkFrdYou=null;
	private View butTlkAll=null;
	private ImageView ivTlkAll=null;
	
	//대화-1:1
	private View butTlkOneVSound=null;
	private ImageView ivTlkOneVSound=null;
	private View butTlkOneVVibe=null;
	private ImageView ivTlkOneVVibe=null;
	private View butTlkOneNSound=null;
	private ImageView ivTlkOneNSound=null;
	private View butTlkOneNVibe=null;
	private ImageView ivTlkOneNVibe=null;
	
	//대화-단체
	private View butTlkMulVSound=null;
	private ImageView ivTlkMulVSound=null;
	private View butTlkMulVVibe=null;
	private ImageView ivTlkMulVVibe=null;
	private View butTlkMulNSound=null;
	private ImageView ivTlkMulNSound=null;
	private View butTlkMulNVibe=null;
	private ImageView ivTlkMulNVibe=null;
	
	private View butChtVSound=null;
	private ImageView ivChtVSound=null;
	private View butChtVVibe=null;
	private ImageView ivChtVVibe=null;
	private View butChtNSound=null;
	private ImageView ivChtNSound=null;
	private View butChtNVibe=null;
	private ImageView ivChtNVibe=null;

	/**
	 * Working copy of every alarm key, both local and server-held; webResultCallback overwrites
	 * the server keys in place with putAll.
	 */
	private SkyDataMap setinfo=new SkyDataMap();
	
	public pageAlm(Setting base){
		this.base=base;
		
		// Must be filled before setUpData, which reads these values to paint the check images.
		setinfo.putAll(doc.git().getMyInfo());
		
		// Must run before setUpData, because checkSet uses the ImageViews found here.
		setUpLayout();
		
		setUpData();
	}
	
	/**
	 * Inflates the page and binds each button to its check image; every button gets this as
	 * listener, so all clicks go through onClick and are told apart by view id.
	 */
	private void setUpLayout(){
		myView=LayoutInflater.from(base).inflate(R.layout.page_setting_alm, null);
		
		butBaseSound=myView.findViewById(R.id.butBaseSound);
		ivBaseSound=(ImageView)myView.findViewById(R.id.ivBaseSound);
		butBaseVibe=myView.findViewById(R.id.butBaseVibe);
		ivBaseVibe=(ImageView)myView.findViewById(R.id.ivBaseVibe);
		
		butFrdBrd=myView.findViewById(R.id.butFrdBrd);
		ivFrdBrd=(ImageView)myView.findViewById(R.id.ivFrdBrd);
		butSat=myView.findViewById(R.id.butSat);
		ivSat=(ImageView)myView.findViewById(R.id.ivSat);
		butNotice=myView.findViewById(R.id.butNotice);
		ivNotice=(ImageView)myView.findViewById(R.id.ivNotice);
		butNewApp=myView.findViewById(R.id.butNewApp);
		ivApp=(ImageView)myView.findViewById(R.id.ivApp);
		
		butTlkFrdMine=myView.findViewById(R.id.butTlkFrdMine);
		ivTlkFrdMine=(ImageView)myView.findViewById(R.id.ivTlkFrdMine);
		butTlkFrdYou=myView.findViewById(R.id.butTlkFrdYou);
		ivTlkFrdYou=(ImageView)myView.findViewById(R.id.ivTlkFrdYou);
		butTlkAll=myView.findViewById(R.id.butTlkAll);
		ivTlkAll=(ImageView)myView.findViewById(R.id.ivTlkAll);
		
		butTlkOneVSound=myView.findViewById(R.id.butTlkOneVSound);
		ivTlkOneVSound=(ImageView)myView.findViewById(R.id.ivTlkOneVSound);
		butTlkOneVVibe=myView.findViewById(R.id.butTlkOneVVibe);
		ivTlkOneVVibe=(ImageView)myView.findViewById(R.id.ivTlkOneVVibe);
		butTlkOneNSound=myView.findViewById(R.id.butTlkOneNSound);
		ivTlkOneNSound=(ImageView)myView.findViewById(R.id.ivTlkOneNSound);
		butTlkOneNVibe=myView.findViewById(R.id.butTlkOneNVibe);
		ivTlkOneNVibe=(ImageView)myView.findViewById(R.id.ivTlkOneNVibe);
		
		butTlkMulVSound=myView.findViewById(R.id.butTlkMulVSound);
		ivTlkMulVSound=(ImageView)myView.findViewById(R.id.ivTlkMulVSound);
		butTlkMulVVibe=myView.findViewById(R.id.butTlkMulVVibe);
		ivTlkMulVVibe=(ImageView)myView.findViewById(R.id.ivTlkMulVVibe);
		butTlkMulNSound=myView.findViewById(R.id.butTlkMulNSound);
		ivTlkMulNSound=(ImageView)myView.findViewById(R.id.ivTlkMulNSound);
		butTlkMulNVibe=myView.findViewById(R.id.butTlkMulNVibe);
		ivTlkMulNVibe=(ImageView)myView.findViewById(R.id.ivTlkMulNVibe);
		
		butChtVSound=myView.findViewById(R.id.butChtVSound);
		ivChtVSound=(ImageView)myView.findViewById(R.id.ivChtVSound);
		butChtVVibe=myView.findViewById(R.id.butChtVVibe);
		ivChtVVibe=(ImageView)myView.findViewById(R.id.ivChtVVibe);
		butChtNSound=myView.findViewById(R.id.butChtNSound);
		ivChtNSound=(ImageView)myView.findViewById(R.id.ivChtNSound);
		butChtNVibe=myView.findViewById(R.id.butChtNVibe);
		ivChtNVibe=(ImageView)myView.findViewById(R.id.ivChtNVibe);
		
		
		butBaseSound.setOnClickListener(this);
		butBaseVibe.setOnClickListener(this);
		butFrdBrd.setOnClickListener(this);
		butSat.setOnClickListener(this);
		butNotice.setOnClickListener(this);
		butNewApp.setOnClickListener(this);
		
		butTlkFrdMine.setOnClickListener(this);
		butTlkFrdYou.setOnClickListener(this);
		butTlkAll.setOnClickListener(this);
		
		butTlkOneVSound.setOnClickListener(this);
		butTlkOneVVibe.setOnClickListener(this);
		butTlkOneNSound.setOnClickListener(this);
		butTlkOneNVibe.setOnClickListener(this);
		
		butTlkMulVSound.setOnClickListener(this);
		butTlkMulVVibe.setOnClickListener(this);
		butTlkMulNSound.setOnClickListener(this);
		butTlkMulNVibe.setOnClickListener(this);
		
		butChtVSound.setOnClickListener(this);
		butChtVVibe.setOnClickListener(this);
		butChtNSound.setOnClickListener(this);
		butChtNVibe.setOnClickListener(this);
	}
	
	/**
	 * Any value other than true, including a missing setting, shows check_off.
	 */
	private void checkSet(boolean tf,ImageView iv){
		if(tf){
			iv.setImageResource(R.drawable.check_on);
		}else{
			iv.setImageResource(R.drawable.check_off);
		}
	}
	
	/**
	 * Only the four CHT keys get defaults, and only when checkSt fails for them; the defaults live
	 * only in memory until setLocalAlm writes setinfo. A key whose value is not exactly "Y" paints
	 * unchecked; for example, a missing CHT_V_SND becomes "N" and shows check_off, while a missing
	 * CHT_V_VIB becomes "Y" and shows check_on.
	 */
	private void setUpData(){
		if(!setinfo.checkSt("CHT_V_SND"))		setinfo.put("CHT_V_SND", "N");
		if(!setinfo.checkSt("CHT_V_VIB"))		setinfo.put("CHT_V_VIB", "Y");
		if(!setinfo.checkSt("CHT_N_SND"))		setinfo.put("CHT_N_SND", "Y");
		if(!setinfo.checkSt("CHT_N_VIB"))		setinfo.put("CHT_N_VIB", "Y");
		
		checkSet(setinfo.isEqual("ALM_BAS_SND", "Y"),ivBaseSound);
		checkSet(setinfo.isEqual("ALM_BAS_VIB", "Y"),ivBaseVibe);

		checkSet(setinfo.isEqual("TLK_ONE_V_SND", "Y"),ivTlkOneVSound);
		checkSet(setinfo.isEqual("TLK_ONE_V_VIB", "Y"),ivTlkOneVVibe);
		checkSet(setinfo.isEqual("TLK_ONE_N_SND", "Y"),ivTlkOneNSound);
		checkSet(setinfo.isEqual("TLK_ONE_N_VIB", "Y"),ivTlkOneNVibe);
		
		checkSet(setinfo.isEqual("TLK_MUL_V_SND", "Y"),ivTlkMulVSound);
		checkSet(setinfo.isEqual("TLK_MUL_V_VIB", "Y"),ivTlkMulVVibe);
		checkSet(setinfo.isEqual("TLK_MUL_N_SND", "Y"),ivTlkMulNSound);
		checkSet(setinfo.isEqual("TLK_MUL_N_VIB", "Y"),ivTlkMulNVibe);
		
		checkSet(setinfo.isEqual("CHT_V_SND", "Y"),ivChtVSound);
		checkSet(setinfo.isEqual("CHT_V_VIB", "Y"),ivChtVVibe);
		checkSet(setinfo.isEqual("CHT_N_SND", "Y"),ivChtNSound);
		checkSet(setinfo.isEqual("CHT_N_VIB", "Y"),ivChtNVibe);
	}
	/**
	 * TLK_REV is a three-step scope painted as nested checks: ALL turns on all three images, FRD
	 * turns on Mine and You, and MINE turns on Mine only. Any other value leaves the three images
	 * as they were.
	 */
	private void setUpServerData(){

		if(setinfo.isEqual("TLK_REV", "ALL")){		
			checkSet(true,ivTlkFrdMine);
			checkSet(true,ivTlkFrdYou);
			checkSet(true,ivTlkAll);
		}else if(setinfo.isEqual("TLK_REV", "FRD")){		
			checkSet(true,ivTlkFrdMine);
			checkSet(true,ivTlkFrdYou);
			checkSet(false,ivTlkAll);
		}else if(setinfo.isEqual("TLK_REV", "MINE")){		
			checkSet(true,ivTlkFrdMine);
			checkSet(false,ivTlkFrdYou);
			checkSet(false,ivTlkAll);
		}
		
		checkSet(setinfo.isEqual("ALM_FRD_BRD", "Y"),ivFrdBrd);
		checkSet(setinfo.isEqual("ALM_SAT", "Y"),ivSat);
		checkSet(setinfo.isEqual("ALM_NOT", "Y"),ivNotice);
		checkSet(setinfo.isEqual("ALM_APP", "Y"),ivApp);

	}
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
		se.obj.getId();
	}
	
	@Override
	public void viewSelected() {
		// isLoaded is set as soon as the request is sent, not when it succeeds, so a failed load
		// is not retried by selecting the page again.
		if(!isLoaded){
			loadFromServer();
			isLoaded=true;
		}
	}
	
	private void loadFromServer(){

		{
			// The reply comes back to webResultCallback with id "getMyAlmSet".
			SkyDataMap wparam=doc.git().getBaseParam();
			wparam.put("DEV_ID",doc.git().getDevId());
			
			SkyWebServiceCaller.webServiceAction(this,"maniam","getMyAlmSet",wparam,true);
		}
	}
	
	@Override
	public void onClick(View v) {
		int tid=v.getId();
		
		// Local keys go to setLocalAlm and change setinfo at once. The board, notice, app and TLK
		// buttons send setMyAlmSet and leave setinfo unchanged until webResultCallback merges the
		// server's answer.
		if(tid==R.id.butBaseSound){
			setLocalAlm("ALM_BAS_SND",ivBaseSound);
		}else if(tid==R.id.butBaseVibe){
			setLocalAlm("ALM_BAS_VIB",ivBaseVibe);
		}else if(tid==R.id.butFrdBrd){
			// The current settings are copied into the request first; the changed value is put
			// afterwards, so it is the one sent for that key.
			SkyDataMap wparam=doc.git().getBaseParam();
			wparam.put("DEV_ID",doc.git().getDevId());
			wparam.putAllExceptMe(setinfo);
			
			// "Y" is sent as "N"; any other value, including a missing one, is sent as "Y". For
			// example, with ALM_FRD_BRD "Y" the request carries "N", and the image stays checked
			// until the reply arrives.
			if(setinfo.isEqual("ALM_FRD_BRD", "Y"))	wparam.put("ALM_FRD_BRD","N");
			else									wparam.put("ALM_FRD_BRD","Y");
			
			SkyWebServiceCaller.webServiceAction(this,"maniam","setMyAlmSet",wparam,true);
		}else if(tid==R.id.butSat){
			SkyDataMap wparam=doc.git().getBaseParam();
			wparam.put("DEV_ID",doc.git().getDevId());
			wparam.putAllExceptMe(setinfo);
			
			if(setinfo.isEqual("ALM_SAT", "Y"))	wparam.put("ALM_SAT","N");
			else								wparam.put("ALM_SAT","Y");
			
			SkyWebServiceCaller.webServiceAction(this,"maniam","setMyAlmSet",wparam,true);
		}else if(tid==R.id.butNotice){
			SkyDataMap wparam=doc.git().getBaseParam();
			wparam.put("DEV_ID",doc.git().getDevId());
			wparam.putAllExceptMe(setinfo);
			
			if(setinfo.isEqual("ALM_NOT", "Y"))	wparam.put("ALM_NOT","N");
			else								wparam.put("ALM_NOT","Y");
			
			SkyWebServiceCaller.webServiceAction(this,"maniam","setMyAlmSet",wparam,true);
		}else if(tid==R.id.butNewApp){
			SkyDataMap wparam=doc.git().getBaseParam();
			wparam.put("DEV_ID",doc.git().getDevId());
			wparam.putAllExceptMe(setinfo);
			
			if(setinfo.isEqual("ALM_APP", "Y"))	wparam.put("ALM_APP","N");
			else								wparam.put("ALM_APP","Y");
			
			SkyWebServiceCaller.webServiceAction(this,"maniam","setMyAlmSet",wparam,true);
		}else if(tid==R.id.butTlkFrdMine){
			
			// MINE is the narrowest scope, so pressing Mine there only shows a toast and sends
			// nothing. From FRD or ALL it sends MINE, which unchecks You and All once the reply is
			// painted.
			if(setinfo.isEqual("TLK_REV", "MINE")){
				Util.toastShort("내가 등록한 친구에게서 톡 받기는 끌수 없습니다.");
			}else{
				
				SkyDataMap wparam=doc.git().getBaseParam();
				wparam.put("DEV_ID",doc.git().getDevId());
				wparam.putAllExceptMe(setinfo);
				wparam.put("TLK_REV","MINE");
				
				SkyWebServiceCaller.webServiceAction(this,"maniam","setMyAlmSet",wparam,true);
			}
		}else if(tid==R.id.butTlkFrdYou){
			SkyDataMap wparam=doc.git().getBaseParam();
			wparam.put("DEV_ID",doc.git().getDevId());
			wparam.putAllExceptMe(setinfo);
			
			// Pressing You sends FRD → MINE, and anything else → FRD; so from ALL it sends FRD,
			// which drops All but keeps You checked.
			if(setinfo.isEqual("TLK_REV", "FRD"))	wparam.put("TLK_REV","MINE");
			else									wparam.put("TLK_REV","FRD");
			
			SkyWebServiceCaller.webServiceAction(this,"maniam","setMyAlmSet",wparam,true);
		}else if(tid==R.id.butTlkAll){
			SkyDataMap wparam=doc.git().getBaseParam();
			wparam.put("DEV_ID",doc.git().getDevId());
			wparam.putAllExceptMe(setinfo);
			
			// Pressing All sends ALL → FRD, and anything else → ALL; so from MINE it sends ALL,
			// which checks all three images.
			if(setinfo.isEqual("TLK_REV", "ALL"))	wparam.put("TLK_REV","FRD");
			else									wparam.put("TLK_REV","ALL");
			
			SkyWebServiceCaller.webServiceAction(this,"maniam","setMyAlmSet",wparam,true);
		}else if(tid==R.id.butTlkOneVSound){
			setLocalAlm("TLK_ONE_V_SND",ivTlkOneVSound);
		}else if(tid==R.id.butTlkOneVVibe){
			setLocalAlm("TLK_ONE_V_VIB",ivTlkOneVVibe);
		}else if(tid==R.id.butTlkOneNSound){
			setLocalAlm("TLK_ONE_N_SND",ivTlkOneNSound);
		}else if(tid==R.id.butTlkOneNVibe){
			setLocalAlm("TLK_ONE_N_VIB",ivTlkOneNVibe);
		}else if(tid==R.id.butTlkMulVSound){
			setLocalAlm("TLK_MUL_V_SND",ivTlkMulVSound);
		}else if(tid==R.id.butTlkMulVVibe){
			setLocalAlm("TLK_MUL_V_VIB",ivTlkMulVVibe);
		}else if(tid==R.id.butTlkMulNSound){
			setLocalAlm("TLK_MUL_N_SND",ivTlkMulNSound);
		}else if(tid==R.id.butTlkMulNVibe){
			setLocalAlm("TLK_MUL_N_VIB",ivTlkMulNVibe);
		}else if(tid==R.id.butChtVSound){
			setLocalAlm("CHT_V_SND",ivChtVSound);
		}else if(tid==R.id.butChtVVibe){
			setLocalAlm("CHT_V_VIB",ivChtVVibe);
		}else if(tid==R.id.butChtNSound){
			setLocalAlm("CHT_N_SND",ivChtNSound);
		}else if(tid==R.id.butChtNVibe){
			setLocalAlm("CHT_N_VIB",ivChtNVibe);
		}
	}
	
	/**
	 * Flips the key ("Y" → "N", anything else → "Y") and passes the whole setinfo, including any
	 * defaults setUpData filled in, as parameters to the "updateAlmSet" statement. It then
	 * refreshes doc's info and repaints the one image from the new value; for example, "Y" becomes
	 * "N" and shows check_off.
	 */
	private void setLocalAlm(String key,ImageView iv){
		if(setinfo.isEqual(key, "Y")){
			setinfo.put(key,"N");
		}else{
			setinfo.put(key,"Y");
		}

		DbHelper.getInstance().excuteSql("updateAlmSet", setinfo);
		doc.git().reloadMyInfo();
		
		checkSet(setinfo.isEqual(key, "Y"),iv);
	}

	@Override
	public View getFragmentView() {
		return myView;
	}
	
	
	@Override
	public void destroyFragmentView() {
		
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,SkyDataMap result, SkyDataMap param){
		// Both the get and the set reply carry the full "almset" map, which is merged into setinfo
		// before the server keys are repainted. On failure setinfo is untouched, so the check
		// images keep their last state; the server's ErrSt text is shown when present, otherwise a
		// generic network error.
		if(id.equals("getMyAlmSet") || id.equals("setMyAlmSet")){
			if(resultcode==1){
				SkyDataMap almset=result.getAsSkyMap("almset");
				
				setinfo.putAll(almset);
				setUpServerData();
			}else if(result!=null && result.checkSt("ErrSt")){
				Util.toastShort(result.getAsString("ErrSt"));
			}else{
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	}
}
