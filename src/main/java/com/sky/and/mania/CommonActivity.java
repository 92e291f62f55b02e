/*
 * Base screen for the app. It records the resumed activity in a static slot, builds a left sliding
 * menu from stored or resource menu definitions, turns menu taps into intents, and shows a banner
 * ad and a rate-limited interstitial. onResume runs the shared steps (wake lock, aliveOrDie check,
 * menu and badge refresh, ads) before the subclass's doResume. onPause releases the lock and
 * clears the slot before doPause. The menu refresh, menu clicks and width reset only run once
 * makeSlideMenu has set showMainMenu. It also acts as the image loader's callback, circling
 * profile thumbnails and picking cache lifetimes per URL resource.
 */
package com.sky.and.mania;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.common.WebShow;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.acts.talk.PushProcessor;
import com.sky.and.mania.widget.MainMenuAdapter;
import com.sky.and.net.WebServiceCallback;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.ImageViewSquare;
import com.tpmn.adsdk.publisher.AdError;
import com.tpmn.adsdk.publisher.AdView;
import com.tpmn.adsdk.publisher.BannerAdView;
import com.tpmn.adsdk.publisher.InterstitialAd;

import java.util.Calendar;

public abstract class CommonActivity extends Activity implements OnSkyListener, WebServiceCallback, View.OnClickListener, ChangImgLoaderInterface {
	/**
	 * Used as both the log tag and the wake lock tag.
	 */
	public String tag = getClass().getName();
	protected boolean isBannerOn = true;
	protected boolean isFullAdsOn = false;
	protected boolean showMainMenu = false;
	/**
	 * When true, each onResume acquires a bright-screen wake lock that onPause releases.
	 */
	protected boolean isScreenLock = false;
	
	private PowerManager.WakeLock wl = null;
	protected SlidingMenu _left_main_menu = null;
	protected MainMenuAdapter __madapter = null;
	private boolean isBannerAdSetted = false;	// 광고적용여부 Flag필드임.
	/**
	 * Must be true, together with isAdPush, for doFullAd to load an interstitial.
	 */
	protected boolean isFullAd = false;
	protected boolean isFullAdPopup = false;
	
	BannerAdView bannerAdView = null;
	InterstitialAd mAdInter = null;
	
	/**
	 * The activity most recently resumed. resetCurrentAct clears it only when the caller is the
	 * stored one, so a pause from any other activity leaves it in place.
	 */
	private static Activity cact = null;
	/**
	 * setCurrentAct accepts any Activity, but this cast needs the stored one to be a
	 * CommonActivity, or a ClassCastException is thrown.
	 */
	public static void generateAorD() {
		if(cact != null) {
			((CommonActivity)cact).checkAliveOrDie();
		}
	}
	public static void setCurrentAct(Activity act) {
		CommonActivity.cact = act;
	}
	public static void resetCurrentAct(Activity act) {
		if(cact == act)CommonActivity.cact = null;
	}
	public static Activity getCurrentAct() {
		return cact;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every screen creation, so opening any screen clears push message notifications.
		PushProcessor.git().clearMsgNoti();
	}
	
	/**
	 * Reads counts from the getBadgeInfo query into each menu entry's badge. Talk and chat show
	 * the number, the suggestion entry shows "N", and a count of zero or less clears it. For
	 * example, TLK_UN_RED_NUM 3 sets the talk badge to "3" and switches the header icon to the
	 * checked drawable. It does nothing before makeSlideMenu creates the adapter, and any missing
	 * menu entry is skipped.
	 */
	public void touchBadge() {
		if(__madapter != null) {
			SkyDataMap appmenu = __madapter.getClassMenu("com.sky.and.mania.acts.etcs.Suggest");
			SkyDataMap tlkmenu = __madapter.getClassMenu("com.sky.and.mania.acts.talk.Talk");
			SkyDataMap chtmenu = __madapter.getClassMenu("com.sky.and.mania.acts.chat.Chat");
			SkyDataMap data = DbHelper.getInstance().selectForMap("getBadgeInfo");
			
			boolean isChecked = false;
			if(tlkmenu != null) {
				if(data.getAsInt("TLK_UN_RED_NUM")>0) {
					isChecked = true;
					tlkmenu.put("badge", data.getAsString("TLK_UN_RED_NUM"));
				} else {
					tlkmenu.put("badge", "");
				}
			}
			if(appmenu != null) {
				if(data.getAsInt("APP_UN_RED_NUM")>0) {
					isChecked = true;
					appmenu.put("badge", "N");
				} else {
					appmenu.put("badge", "");
				}
			}
			if(chtmenu != null) {
				if(data.getAsInt("CHT_UN_RED_NUM")>0) {
					isChecked = true;
					chtmenu.put("badge", data.getAsString("CHT_UN_RED_NUM"));
				} else {
					chtmenu.put("badge", "");
				}
			}
			// Redraws the menu rows so the badge values just written become visible.
			__madapter.rebuildView();
			
			// Screens whose layout has no hdrMenu view only get the menu badges.
			if(findViewById(R.id.hdrMenu) != null) {
				if(isChecked) {
					((ImageView)findViewById(R.id.hdrMenu)).setImageResource(R.drawable.hdr_menu_check);
				} else {
					((ImageView)findViewById(R.id.hdrMenu)).setImageResource(R.drawable.hdr_menu);
				}
			}
		}
	}
	
	/**
	 * Builds the sliding menu from the left, dragged open only from the margin, with its width
	 * taken from a dimen resource. It fills in the user's nick, status and images, then adds the
	 * menu rows and click handlers. This is the only shown place where showMainMenu becomes true.
	 */
	protected void makeSlideMenu() {
		this._left_main_menu = new SlidingMenu(this);
		this._left_main_menu.setMode(SlidingMenu.LEFT);
		this._left_main_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		this._left_main_menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		this._left_main_menu.setBehindWidthRes(R.dimen.slidingmenu_width);
		this._left_main_menu.setFadeDegree(0.35f);
		this._left_main_menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		this._left_main_menu.setMenu(R.layout.slide_menu);
		
		SkyDataMap myinfo = doc.git().getMyInfo();
		// 슬라이드 메뉴
		_left_main_menu.getMenu().findViewById(R.id.butMSModify).setOnClickListener(this);
		
		((TextView)_left_main_menu.getMenu().findViewById(R.id.tvNick)).setText(myinfo.getAsString("NICK") + (myinfo.isEqual("SEX", "M")?"/남":"/여"));
		((TextView)_left_main_menu.getMenu().findViewById(R.id.tvUsrsts)).setText(myinfo.getAsString("USR_STS_ST"));
		
		SkyDataList mainmenulist = getMainMenuList();
		
		LinearLayout layMenu = (LinearLayout)_left_main_menu.getMenu().findViewById(R.id.layMenu);
		
		this.__madapter = new MainMenuAdapter(this, layMenu);
		this.__madapter.setList(mainmenulist);
		
		_left_main_menu.getMenu().findViewById(R.id.butMSModify).setOnClickListener(this);
		_left_main_menu.getMenu().findViewById(R.id.layMSUseRule).setOnClickListener(this);
		_left_main_menu.getMenu().findViewById(R.id.layMSPrivate).setOnClickListener(this);
		
		ImageView ivUsrPrf = (ImageView)_left_main_menu.getMenu().findViewById(R.id.ivUsrPrf);
		// Both images are keyed by USR_SEQ. The URL resource ids decide how changImgGenProcessor
		// and changCacheSecond treat each result.
		ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), ivUsrPrf, R.string.prfThumbImgUrl, this, 80);
		ImageViewSquare ivBack = (ImageViewSquare)_left_main_menu.getMenu().findViewById(R.id.ivBack);
		// Keeps the background image at a 9:8 shape.
		ivBack.setRatio(9, 8);
		ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), ivBack, R.string.BkgImgUrl, this, 250);
		showMainMenu = true;
	}
	
	/**
	 * The menu key toggles the sliding menu instead. Returning false means no options menu is
	 * shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(this._left_main_menu != null)this._left_main_menu.toggle();
		return false;
	}
	
	/**
	 * Uses the stored main menus when that list is non-null and non-empty. Otherwise it parses
	 * arr_menu_res, where each entry is "label,class,finish_yn[,extras]" and needs at least three
	 * fields. For example, "Talk,a.b.Talk,true,tab=1" at position 2 gives menu_class a.b.Talk,
	 * finish_yn "true", addst "tab=1" and MENU_IDX 2.
	 */
	private SkyDataList getMainMenuList() {
		SkyDataList mainmenulist = null;
		if(doc.git().getMainMenus() == null || doc.git().getMainMenus().size()==0) {
			String[] menures = this.getResources().getStringArray(R.array.arr_menu_res);
			mainmenulist = new SkyDataList();
			for (int i = 0; i < menures.length; i++) {
				String[] onemenust = menures[i].split(",");
				SkyDataMap onemenu = new SkyDataMap();
				onemenu.put("menu_string", onemenust[0]);
				onemenu.put("menu_class", onemenust[1]);
				onemenu.put("finish_yn", onemenust[2]);
				if(onemenust.length > 3) {
					onemenu.put("addst", onemenust[3]);
				}
				onemenu.put("MENU_IDX", i);
				mainmenulist.add(onemenu);
			}
		} else {
			mainmenulist = doc.git().getMainMenus();
		}
		return mainmenulist;
	}
	/**
	 * A tap on the entry whose MENU_IDX matches this screen's own extra is ignored. If the launch
	 * throws, the toast shows and this screen stays open. When finish_yn is "true" this screen
	 * finishes, but only if the target is a different class; (0, 0) suppresses the transition
	 * animation.
	 */
	public void mainMenuAction(SkyDataMap map) {
		if(map.getAsInt("MENU_IDX") != getIntent().getIntExtra("MENU_IDX", -1)) {
			Intent intent = getMenuActivityIntent(map);
			if(intent != null) {
				_left_main_menu.toggle();
				try{
					startActivity(intent);
				}catch(Exception e){
					Util.toastLong("어플을 업그레이드 해 주세요.\n업그레이드 하시면 기능을 이용하실수 있습니다.");
					return;	
				}
				if(map.isEqual("finish_yn", "true")){
					if(!getClass().getName().equals(intent.getComponent().getClassName())){
						finish();
						overridePendingTransition(0, 0);
					}
				}	
			}
		}
	}
	
	/**
	 * Opens the first menu entry and finishes this screen unless it is the same class. Nothing
	 * happens when getFirstMenuIntent returns null, for example when this screen was itself opened
	 * as that first entry.
	 */
	protected void goToHomeAndMyFinish() {
		Intent firintent = getFirstMenuIntent();
		if(firintent != null) {
			startActivity(firintent);
			if(!getClass().getName().equals(firintent.getComponent().getClassName())){
			finish();
			overridePendingTransition(0, 0);
			}	
		}
	}
	private Intent getFirstMenuIntent() {
		SkyDataList menulist = getMainMenuList();
		SkyDataMap map = menulist.get(0);
		return getMenuActivityIntent(map);
	}
	/**
	 * Returns null when menu_class cannot be loaded, or when the entry is the one this screen was
	 * opened for. A screen opened without a MENU_IDX extra reads -1, so every entry counts as
	 * different.
	 */
	protected Intent getMenuActivityIntent(SkyDataMap info) {
		Intent intent = null;
		Class tar_act = null;
		try{
			tar_act = Class.forName(info.getAsString("menu_class"));
		}catch(Exception e){
			return intent;
		}
		if(info.getAsInt("MENU_IDX") != getIntent().getIntExtra("MENU_IDX", -1)) {
			intent = new Intent(this, tar_act);
			// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task
			// instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if(info.checkSt("addst")) {
				// addst holds "|"-separated key=value pairs, each passed as a String extra.
				// "mode=new|tab" gives mode "new" and tab "". In "a=b=c" only "b" is kept as the
				// value.
				String[] extras = info.getAsString("addst").split("\\|");
				for (int i = 0; i < extras.length; i++) {
					String[] keyValue = extras[i].split("=");
					String key = keyValue[0];
					String value = "";
					if(keyValue.length>1)value = keyValue[1];
					intent.putExtra(key, value);
				}
			}
			
			// The target gets its own MENU_IDX, which the equality checks above compare against.
			intent.putExtra("MENU_IDX", info.getAsInt("MENU_IDX"));
		}
		return intent;
	}
	/**
	 * Home 으로 돌아가기. Home 으로 돌아가기는 첫 IDX의 부가기능이 모두 적용됨.
	 */
	protected void goToHome() {
		// Unlike goToHomeAndMyFinish, this activity stays on the stack.
		Intent firintent = getFirstMenuIntent();
		if(firintent != null) {
			startActivity(firintent);
		}
	}
	
	@Override
	public abstract void OnSkyEvent(SkyEvent event);
	
	/**
	 * Returning false makes the screen finish, both on resume and when generateAorD reaches it.
	 */
	public abstract boolean aliveOrDie();
	
	@Override
	public abstract void webResultCallback(String serviceName, String methodName, int resultCode, SkyDataMap header, SkyDataMap body);
	
	@Override
	public void onClick(View v) {
		// Clicks are handled only after makeSlideMenu. The two document entries open WebShow with
		// a URL under HttpHost and a title, and the modify button opens MyInfo. Each one toggles
		// the menu shut before launching.
		if(showMainMenu) {
			int tid = v.getId();
			if(tid == R.id.layMSUseRule) {
				this._left_main_menu.toggle(false);
				String url = getResources().getString(R.string.HttpHost)+"/etcs/mob_agree.sky";
				Intent intent = new Intent(this, WebShow.class);
				intent.putExtra("url", url);
				intent.putExtra("title", "이용약관");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if(tid == R.id.butMSModify) {
				this._left_main_menu.toggle(false);
				Intent intent = new Intent(this, MyInfo.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if(tid == R.id.layMSPrivate) {
				this._left_main_menu.toggle(false);
				String url = getResources().getString(R.string.HttpHost)+"/etcs/mob_private.sky";
				Intent intent = new Intent(this, WebShow.class);
				intent.putExtra("url", url);
				intent.putExtra("title", "개인정보 취급방법");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}
	
	public abstract void doResume();
	
	public abstract void doPause();

	@Override
	protected void onResume() {
		super.onResume();
		// A new lock is created on each resume; onPause releases it and sets wl to null.
		if(isScreenLock){
			Log.d(tag, "screen lock aquireing....");
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tag);
			wl.acquire();	
		}
		// finish() only requests closing, so the rest of this method still runs in this call.
		if(!this.aliveOrDie()) {
			this.finish();
		}
		setCurrentAct(this);
		// Re-reads the user info on every resume so that changes, such as those made in MyInfo,
		// show in the menu header.
		if(showMainMenu) {
			SkyDataMap myinfo = doc.git().getMyInfo();
			((TextView)_left_main_menu.getMenu().findViewById(R.id.tvNick)).setText(myinfo.getAsString("NICK") + (myinfo.isEqual("SEX", "M")?"/남":"/여"));
			((TextView)_left_main_menu.getMenu().findViewById(R.id.tvUsrsts)).setText(myinfo.getAsString("USR_STS_ST"));
			
			ImageView ivUsrPrf = (ImageView)_left_main_menu.getMenu().findViewById(R.id.ivUsrPrf);
			ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), ivUsrPrf, R.string.prfThumbImgUrl, this, 80);
			ImageViewSquare ivBack = (ImageViewSquare)_left_main_menu.getMenu().findViewById(R.id.ivBack);
			ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), ivBack, R.string.BkgImgUrl, this, 250);
			touchBadge();
		}
		setBannerAd();
		doFullAd();
		
		// Called last, so subclasses see the shared setup already done.
		doResume();
	}
	@Override
	protected void onPause() {
		if(wl != null){
			// Release can throw if the lock is no longer held, so the exception is swallowed and
			// the field is still cleared.
			try{
				wl.release();
			}catch(Exception e){}
			wl = null;
		}
		// Keeps the soft keyboard hidden when the screen returns.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		CommonActivity.resetCurrentAct(this);
		
		doPause();
		super.onPause();
	}
	
	/**
	 * Finishes this activity when aliveOrDie returns false. generateAorD calls this on the
	 * activity in the current slot.
	 */
	public void checkAliveOrDie() {
		if(this.aliveOrDie()) {
		} else {
			this.finish();
		}
	}
	/**
	 * By default this only logs the push data.
	 */
	public void pushMsgFromPush(SkyDataMap data) {
		Log.d(tag, data+"");
	}
	
	@Override
	public Context getContext() {
		return this;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(showMainMenu) {
			// Re-reads the menu width so the value for the new configuration takes effect.
			this._left_main_menu.setBehindWidthRes(R.dimen.slidingmenu_width);
		}
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Only profile thumbnails are turned into circles; any other image is returned unchanged.
	 */
	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int urlid) {
		if(urlid == R.string.prfThumbImgUrl) {
			bitmap = Util.getCircledBitmap(bitmap);
		}
		return bitmap;
	}
	/**
	 * Profile and background images share prfImgAliveSeconds, emoji icons use
	 * permanentImgAliveSeconds, and every other URL resource uses defaultImgAliveSeconds.
	 */
	@Override
	public int changCacheSecond(int urlid) {
		if(urlid == R.string.prfThumbImgUrl) {
			return getResources().getInteger(R.integer.prfImgAliveSeconds);
		} else if(urlid == R.string.BkgImgUrl) {
			return getResources().getInteger(R.integer.prfImgAliveSeconds);
		} else if(urlid == R.string.emoIcoUrl) {
			return getResources().getInteger(R.integer.permanentImgAliveSeconds);
		} else {
			return getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
		// Only ImageViews get the bitmap, and a null bitmap leaves the view as it was.
		if(v instanceof ImageView && bitmap != null	&& v != null) {
			((ImageView)v).setImageBitmap(bitmap);
		}
	}
	/**
	 * Setup is skipped when isBannerAdSetted is already true, and every branch sets that flag. A
	 * banner already set up stays as it is on later resumes unless ads have been turned off.
	 */
	private void setBannerAd() {
		// Looked up on every resume. A screen without ad_view just has the flag set.
		bannerAdView = (BannerAdView) findViewById(R.id.ad_view);
		if(isBannerAdSetted || bannerAdView == null) {
			if(bannerAdView != null && !doc.git().isAdPush())bannerAdView.setVisibility(View.GONE);
			isBannerAdSetted = true;
		} else {
			if(!doc.git().isAdPush()) {
				bannerAdView.setVisibility(View.GONE);
				isBannerAdSetted = true;
			} else {
				// With ads enabled, the banner uses inventory and publisher ids from resources,
				// caching, and a refresh interval of 30.
				bannerAdView.setBackgroundResource(R.drawable.black_trans);
				bannerAdView.setOnAdLoadedListener(new AdView.OnAdLoadedListener() {						
					@Override
					public void OnAdLoaded() {
					}
				});

				bannerAdView.setInventoryId(getResources().getString(R.string.TpmnAdInvenId));
				bannerAdView.setPublisherId(getResources().getString(R.string.TpmnAdPubId));
				
				bannerAdView.setUseCache(true);
		        bannerAdView.setRefreshInterval(30);
				isBannerAdSetted = true;
			}
		}
	}
	/**
	 * Runs only when isAdPush and isFullAd are both true. It counts whole minutes since
	 * doc.lastFullAdSec, which holds milliseconds, and loads an ad only at 20 or more. For
	 * example, 19m59s truncates to 19 and is skipped, while 20m00s loads. The time is stored
	 * before loading, so a failed load also waits another 20 minutes. Because the time lives on
	 * doc, the gap applies across all screens.
	 */
	private void doFullAd() {
		if(!doc.git().isAdPush() || !isFullAd)return;
		
		long diff = Calendar.getInstance().getTimeInMillis() - doc.lastFullAdSec;
		diff /= 1000; // Seconds Diff
		diff /= 60; // Minute Diff
		if(diff>=20) {
			doc.lastFullAdSec = Calendar.getInstance().getTimeInMillis();
			mAdInter = new InterstitialAd(this);
			mAdInter.setInventoryId(getResources().getString(R.string.TpmnAdInvenId));
			mAdInter.setPublisherId(getResources().getString(R.string.TpmnAdPubId));
			// These size and animation settings are static on InterstitialAd, so they apply to
			// every interstitial.
			InterstitialAd.setFullSize(false);
			InterstitialAd.setStartAnimationDuration(300);
			InterstitialAd.setEndAnimationDuration(0);
			
			mAdInter.setOnAdLoadedListener(new AdView.OnAdLoadedListener() {						
				@Override
				public void OnAdLoaded() {
					Log.d(tag, "public void OnAdLoaded() {");
				}
			});

			mAdInter.setOnAdFailedListener(new AdView.OnAdFailedListener() {
				@Override
				public void OnAdFailed(AdError error, String errorMessage) {
					Log.d(tag, "public void OnAdFailed() {:" + errorMessage);
				}
			});
			
			mAdInter.loadAd();
		}
	}
	@Override
	protected void onDestroy() {
		// Destroys the banner's ad view and drops the interstitial reference when the screen goes
		// away.
		if(bannerAdView != null) {
			bannerAdView.destroy();
		}
		if(mAdInter != null) {
			mAdInter = null;
		}
		super.onDestroy();
	}
}
