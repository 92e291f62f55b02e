package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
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
import com.sky.and.mania.acts.talk.PushProcessor;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * Screen that recommends this app to friends and lists other apps from the server. Tapping a row
 * opens the app if it is installed, or its market page if not.
 */
public class Suggest extends CommonActivity {

	private boolean isLoaded = false;
	private ImageView	hdrMenu = null;

	private TextView	tvSuggestThis = null;

	// 목록 view
	private ListView        lstMain    = null;
	private AppListAdapter  adapter    = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpLayout();
		setUpData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent() returns the newest one. Only the alert cleanup
		// is repeated here; the app list is not reloaded.
		setIntent(intent);
		setUpData();
	}


	/**
	 *  Back키 처리
	 */
	@Override
	public void onBackPressed() {
		if(_left_main_menu != null && _left_main_menu.isMenuShowing()){
			_left_main_menu.toggle();
		}else{
			goToHomeAndMyFinish();
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){

		}else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
		}
	}

	/**
	 *  화면이 종료될때
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 *    화면의 레이아웃을 설정한다.
	 */
	private void setUpLayout(){
		setContentView(R.layout.act_suggest);

		//  Header에 Button 을 설정한다.
		hdrMenu			= (ImageView)findViewById(R.id.hdrMenu);
		hdrMenu.setOnClickListener(this);

		//  앱 목록 ListView 를 설정한다.
		lstMain	= (ListView)findViewById(R.id.lstMain);
		adapter = new AppListAdapter(this);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);	//ListView 내부에 이벤트처리를 위함

		//  TextView 추천 텍스트 설정
		tvSuggestThis = (TextView) findViewById(R.id.tvSuggestThis);

		//  친구 추천 버튼 클릭 처리
		findViewById(R.id.butKaKao).setOnClickListener(this);

		//  좌측 메뉴 설정
		makeSlideMenu();
	}

	/**
	 *  화면에 나타나는 DATA 설정한다.
	 */
	private void setUpData(){

		//  TextView 추천 텍스트 설정;
		tvSuggestThis.setText(getResources().getString(R.string.app_name) + "앱 친구 추천");

		//  기존 목록에서 APP 연관 알림 데이터를 삭제한다.
		SkyDataMap dparam =  new SkyDataMap();
		dparam.put("SEP_KEY","APP");
		// Deletes the locally stored alerts whose SEP_KEY is APP each time the screen is created
		// or receives a new intent.
		DbHelper.getInstance().excuteSql("deleteBasAlm_Sepkey",dparam );

		//  APP 관련 Notify 삭제
		PushProcessor.git().clearAppNoti();
	}



	/**
	 *  본 화면이 나타나기 이전에 로그인이 먼저 확인되어야 하는 Activity 일 경우에는
	 *  false 를 overriding 넘겨준다.
	 */
	protected boolean isCanBeforeLogin(){
		return true;
	}

	/**
	 *  CommonActivity 참조
	 */
	@Override
	public boolean aliveOrDie() {
		return true;
	}

	/**
	 *       화면이 최초 나타날때 서버로 부터 데이터를 가져온다.
	 */
	@Override
	public void doResume() {
		// The list is fetched once per activity instance. Later resumes reuse what the adapter
		// already holds.
		if(!isLoaded){
			loadFromServer();
			isLoaded = true;
		}
	}

	/**
	 *       서버에서 앱 목록 데이터를 가져온다 !
	 */
	private void loadFromServer(){
		SkyDataMap wparam = doc.git().getBaseParam();
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getAppList", wparam, true);
	}

	@Override
	public void doPause() {

	}

	/**
	 *		일반적인 OnClickListner 처리
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int tid = v.getId();
		if(tid == R.id.hdrMenu){
			_left_main_menu.toggle();
		}else if(tid == R.id.butKaKao){

			Intent msg = new Intent(Intent.ACTION_SEND);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			String subj = "'"+getResources().getString(R.string.app_name)+"'앱을 추천합니다.";

			String cnt = "'"+getResources().getString(R.string.app_name)+"'앱을 추천합니다.\n";
			// The store link is built from this app's own package name.
			cnt += "https://play.google.com/store/apps/details?id="+getPackageName();

			msg.putExtra(Intent.EXTRA_TEXT, cnt);
			msg.putExtra(Intent.EXTRA_TITLE, subj);
			msg.setType("text/plain");
			startActivity(Intent.createChooser(msg, "친구에게 추천"));

		}
	}


	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


	}

	//	 해당 CLASS에 설정된 모든 OnSkyListener 이벤트를 받는 부분이다.
	@Override
	public void OnSkyEvent(SkyEvent se) {
		int target  = se.obj.getId();
		if(target == R.id.lstMain){
			final SkyDataMap one = (SkyDataMap) adapter.getItem(se.intValue);
			int stid =  ((View)se.objValue).getId();
			if(stid == R.id.layRow){

				//  설치된 앱이면 실행하고, 아니면 마켓으로 이동한다.
				Intent intent = doc.getApplication().getPackageManager().getLaunchIntentForPackage(one.getAsString("AND_ID"));
				// getLaunchIntentForPackage returns null when the package is not installed or has
				// no launcher activity. In that case the market page opens instead.
				if (intent != null) {
					getContext().startActivity(intent);
				}else{
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse("market://details?id=" + one.getAsString("AND_ID")));
					// Without a store app the store's web page opens instead.
					if(it.resolveActivity(getPackageManager()) == null)
						it.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + one.getAsString("AND_ID")));
					getContext().startActivity(it);

				}
			}
		}
	}

	/**
	 * WebService Action 이 끝났을때 처리부........
	 */
	@Override
	public void webResultCallback(
			String module
			, String id
			, int resultcode
			, SkyDataMap result
			, SkyDataMap param) {
		if(id.equals("getAppList")){

			// Only result code 1 fills the list. Any other code shows a toast and leaves the
			// adapter unchanged.
			if(resultcode == 1){
				final SkyDataList list = result.getAsSkyList("list");
				final String myid = getContext().getPackageName();
				//  목록에서 현재 앱은 제외한다.
				for(int i=list.size()-1; i>=0; i--){
					if(list.getAsMap(i).isEqual("AND_ID", myid)){
						list.remove(i);
					}
				}
				adapter.setList(list);
			}else{
				Util.toastShort("인터넷 연결이 원할하지 않습니다.\n잠시후 시도해 주십시요.");
			}

		}
	}

}
