/*
 * Lists the users the current account has blocked and lets them be unblocked. The first
 * viewSelected call clears the adapter and requests getMyBlockList; the callback fills the adapter
 * and the count header. An adapter event from lstMain sends unBlock for that row's USR_SEQ and
 * NICK. On success the whole list is fetched again and a toast names the user, taking the nickname
 * from the request parameters.
 */
package com.sky.and.mania.acts.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageBlock extends PageFragmentInterface implements View.OnClickListener, OnSkyListener{
	
	private static final int ACT_BRD_VIEW=100023;
	
	private String tag="pageBlock";
	
	private View myView=null;

	private TextView tvBlock=null;
	
	private ListView lstMain=null;
	private BlockMemAdapter adapter=null;
	
	/**
	 * Set when the first load is requested, so only the first selection of the page fetches the
	 * list; later loads come only after a successful unBlock.
	 */
	private boolean isLoaded=false;
	
	public pageBlock(Setting base){
		this.base=base;
		setUpLayout();
	}
	private void setUpLayout(){
		myView=LayoutInflater.from(base).inflate(R.layout.page_setting_block, null);
		
		tvBlock=(TextView)myView.findViewById(R.id.tvBlock);
		
		lstMain=(ListView)myView.findViewById(R.id.lstMain);
		adapter=new BlockMemAdapter(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
	}
	
	private void setUpData(){
		

	}
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
		// se.intValue is used as the adapter position of the row. unBlock is sent before the
		// sub-view id is checked, so a press on either the butAct or the layUsr part of a row
		// sends it.
		int target=se.obj.getId();
		
		if(target==R.id.lstMain){
			SkyDataMap one=(SkyDataMap)adapter.getItem(se.intValue);
			
			SkyDataMap wparam=doc.git().getBaseParam();
			wparam.put("TAR_SEQ",one.getAsString("USR_SEQ"));
			wparam.put("NICK",one.getAsString("NICK"));
			
			SkyWebServiceCaller.webServiceAction(this,"maniam","unBlock",wparam,true);
			
			int stid=((View)se.objValue).getId();
			if(stid==R.id.butAct){
				
			}else if(stid==R.id.layUsr){
				
			}
		}
	}

	@Override
	public void viewSelected() {
		if(!isLoaded){
			loadFromServer();
			isLoaded=true;
		}
	}
	
	private void loadFromServer(){

		// Rows are cleared before the request, so old entries do not stay visible while the reply
		// is pending or after it fails.
		adapter.removeAll();
		
		{
			SkyDataMap wparam=doc.git().getBaseParam();
			
			SkyWebServiceCaller.webServiceAction(this,"maniam","getMyBlockList",wparam,true);
		}
	}
	
	@Override
	public void onClick(View v) {
		int tid=v.getId();
		
		if(tid==R.id.layNoti){	//차단이 왜 필요한가?
			
		}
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
		if(id.equals("getMyBlockList")){
			if(resultcode==1){
				
				SkyDataList list=result.getAsSkyList("list");
				
				adapter.setList(list);
				// The header count is the size of the returned list; for example, a list of 3
				// entries shows 3.
				tvBlock.setText("차단 사용자 "+list.size()+"명");
				
			}else if(result!=null && result.checkSt("ErrSt")){
				Util.toastShort(result.getAsString("ErrSt"));
			}else{
				Util.toastShort(R.string.err_inet_com);
			}
		}else if(id.equals("unBlock")){

			if(resultcode==1){
				
				// The list is reloaded from the server rather than removing the row locally. The
				// nickname comes from param because the unBlock request itself carried NICK.
				loadFromServer();
				Util.toastLong(param.getAsString("NICK")+"님을 블록 해제했습니다.");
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
