package com.sky.and.util;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 서버이미지 다운로드 데이터<br>
 * 이미지 다운로드를 위해 이미지경로, 리턴되는 이미지를 반영할 View, 각 CASE에 따른 구분자
 */
public class ChangImgData {

	/**
	 * Holds one queued load: image key, target view, url resource id, callback and longest-side
	 * hint. The view is held weakly so a waiting request does not keep it alive.
	 */
	public ChangImgData(String imgkey, WeakReference<View> view, int urlid,
			ChangImgLoaderInterface cili, int longsize) {
		this.imgkey = imgkey;
		this.view = view;
		this.urlid = urlid;
		this.cili = cili;

		this.longsize = longsize;
	}

	// 해상도에 맞는 이미지를 가져오기 위한 참조값. 해당 사진에서 가장 긴값을 적으면 됨.
	// 예를 들어 width가 1280이면 1280설정.
	// 기본 0으로 설정되어있으면 해상도 최적화 하지 않음.
	private int longsize = 0;

	public int getLongsize() {
		return longsize;
	}

	private String imgkey;
	private WeakReference<View> view;
	private int urlid;
	private ChangImgLoaderInterface cili;

	public WeakReference<View> getView() {
		return view;
	}

	public int getUrlId() {
		return urlid;
	}

	/**
	 * True only while the reference is still set and points to this exact instance. A cleared
	 * reference never matches a non-null target.
	 */
	public boolean isThisView(View target) {
		if (view != null)
			return view.get() == target ? true : false;
		return false;
	}

	public String getImgkey() {
		return imgkey;
	}

	public void setImgKey(String imgkey) {
		this.imgkey = imgkey;
	}

	public ChangImgLoaderInterface getCili() {
		return cili;
	}

	public void setCili(ChangImgLoaderInterface cili) {
		this.cili = cili;
	}

	@Override
	public String toString() {
		return "" + imgkey;
	}
}
