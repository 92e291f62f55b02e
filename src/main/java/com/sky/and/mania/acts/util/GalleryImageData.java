package com.sky.and.mania.acts.util;

import android.widget.ImageView;

import java.io.File;

/********************************************************************************************************************************************
 * 갤러리에서 가져오는 파일 관련 이미지 데이터 클래스
 *
 */
public class GalleryImageData {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Global 
	///////////////////////////////////////////////////////////////////////////////////////////////	
	/**너비*/
	private int size = 0;
	/**패스*/
	private File path = null;
	/**사진관련 Id*/
	private String media_id =  null;
	/**관련이미지뷰*/
	private ImageView ivImg = null;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**************************************************************************
	 * 생성자.
	 **************************************************************************/
	public GalleryImageData(String media_id,File path,ImageView iv,int size){
		// The view reference is what identifies an entry; the loader finds a queued request by
		// this view, not by media id or path.
		this.ivImg = iv;
		this.path = path;
		this.media_id = media_id;
		this.size = size;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// 외부인터페이스 Method 
	///////////////////////////////////////////////////////////////////////////////////////////////	
	/*************************************************************************
	 *관련 이미지뷰 ImageView 를 반환한다.
	 * @return ImageView 관련 이미지뷰
	 *************************************************************************/
	public ImageView getIv(){
		return this.ivImg;
	}
	
	/*************************************************************************
	 *사진이 담길 media_id 를 반환한다.
	 * @return String 사진이 담길 media_id
	 *************************************************************************/
	public String getMediaId(){
		return this.media_id;
	}
	
	/*************************************************************************
	 *사진 파일 path 를 반환한다.
	 * @return File 사진 파일 경로
	 *************************************************************************/
	public File getPath(){
		return this.path;
	}
	
	/*************************************************************************
	 *media_id 를 수정한다.
	 * @param String 사진이담길media_id
	 *************************************************************************/
	public void setMediaId(String  media_id){
		// Only the media id can change after construction, and path and size keep the values given
		// when the entry was created.
		this.media_id = media_id;
	}
	
	/*************************************************************************
	 *size 를 반환한다.
	 * @return int 사이즈
	 *************************************************************************/
	public int getSize(){
		// Target edge in pixels, which the loader compares with the shorter side of the image to
		// choose a sample size.
		return this.size;
	}
	
	/*************************************************************************
	 * 현재 ImageView 가 현재 클래스가 가진 ImageView 와 동일한지 여부를 반환
	 * @return boolean 동일여부
	 *************************************************************************/
	public boolean isThisIv(ImageView  iv){
		// Compares references, so only the very same view object matches, never a different view
		// that looks equal.
		return (this.ivImg == iv) ? true : false;
	}
	
	/*************************************************************************
	 * 클래스상태 출력
	 * @return String 클래스상태
	 *************************************************************************/
	@Override
	public String toString() {
		return "";
	}

}
