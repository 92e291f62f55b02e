package com.sky.and.mania.app053;

import android.app.Application;

import com.sky.and.mania.baseapp;

public class Mania extends baseapp {
	private static Application application = null;
	private String tag = this.getClass().getName();

	/**
	 * Defers to the base class, where the startup work lives, and keeps itself for getApplication.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Mania.application = this;
	}
	
	@Override
	public void onTerminate() {
		// 앱이 종료되는 순간에 호출됨(유저가 종료하는 경우엔 호출 안됨)
		// 에뮬레이터에서 테스트하는 경우에는 실행됨.
	}
	
	public static Application getApplication() {
		return Mania.application;
	}
}
