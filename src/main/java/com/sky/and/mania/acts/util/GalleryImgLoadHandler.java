/*
 * Receives the loader's messages on its Looper's thread and sets one decoded bitmap on each image
 * view collected for that image.
 */
package com.sky.and.mania.acts.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**************************************************************************************************
 * Handler 클래스
 **************************************************************************************************/
public class GalleryImgLoadHandler extends Handler {
	
	/**Tag Name*/
	public String	tag	= this.getClass().getName();

	/**************************************************************************
	 * 생성자.
	 **************************************************************************/
	public GalleryImgLoadHandler(){}
		
	/**************************************************************************
	 * 메시지 취득.
	 * @param Message msg
	 **************************************************************************/
	@Override
	@SuppressWarnings({"unchecked"})
	public void handleMessage(Message msg) {
		// The object is the map posted by GalleryImageLoader; the what field is not checked.
		HashMap<String,Object> map = (HashMap<String,Object>) msg.obj;
		ArrayList<GalleryImageData> tlist =(ArrayList<GalleryImageData>)map.get("TARGET");
		Bitmap bitmap = (Bitmap)map.get("BIT_MAP");
		
		// A missing list or bitmap leaves the views unchanged. Each non-null view in the list gets
		// the same bitmap instance.
		if(tlist != null  && bitmap != null){
			for(int i=0;i<tlist.size();i++){
				ImageView iv = tlist.get(i).getIv();
				if(iv != null) iv.setImageBitmap(bitmap);
			}
		}
	}
}
