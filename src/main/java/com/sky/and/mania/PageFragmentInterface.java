/*
 * Declares a page hosted by a CommonActivity that builds and destroys its own view, is told when
 * selected, and takes configuration changes and activity results; getContext returns the host,
 * null until base is set.
 */
package com.sky.and.mania;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.sky.and.net.WebServiceCallback;

public abstract class PageFragmentInterface implements WebServiceCallback {
	protected CommonActivity base = null;
	
	public Context getContext(){return base;}
	
	public abstract View getFragmentView();
	public abstract void destroyFragmentView();
	public abstract void viewSelected();
	
	public abstract void onConfigurationChanged(Configuration newConfig);
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
