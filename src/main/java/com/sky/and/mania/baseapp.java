/*
 * Sets up shared services once when the process starts, before any screen runs. It registers the
 * query XML with DbHelper, points the web caller and display image loader at HttpHost, and gives
 * this context to the gallery, video-info and board-image helpers and to doc. It also starts push
 * processing and keeps a static reference for getApplication.
 */
package com.sky.and.mania;

import android.app.Application;
import android.util.Log;

import com.sky.and.data.DbHelper;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.common.BoardImageViewer;
import com.sky.and.mania.acts.talk.PushProcessor;
import com.sky.and.mania.acts.util.GalleryImageLoader;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ImgLoaderForDisplay;
import com.sky.and.widgets.YoutubeInfoLoader;

public class baseapp extends Application {
	private static Application application = null;
	private String tag = getClass().getName();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(tag, "Application oncreate");
		DbHelper.setQueryDbHelper(this, R.xml.query);
		// Set only after DbHelper is configured; getApplication returns null until this line runs.
		baseapp.application = this;
		
		SkyWebServiceCaller.setHttpUrlR(R.string.HttpHost);
		SkyWebServiceCaller.setApplication(this);
		GalleryImageLoader.setContext(this);
		YoutubeInfoLoader.setContext(this);
		ImgLoaderForDisplay.setHttpUrlR(R.string.HttpHost);
		
		doc.setApplication(this);
		doc.git().getDevId(); // 기기의 고유ID 확보를 위한 강제호출 구문.
		PushProcessor.git(); // Push Processor 구동 구문.
		BoardImageViewer.generateCache(this);
	}
	@Override
	public void onTerminate() {
	}
	
	public static Application getApplication(){
		return baseapp.application; 
	}
}
