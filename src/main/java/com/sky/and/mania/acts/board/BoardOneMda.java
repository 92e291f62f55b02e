/*
 * Builds one media tile for a post from a SkyDataMap: an image or a YouTube video inside a square
 * view with the given ratio. An optional action button appears when the icon resource is positive.
 * Images with MDA_SEQ are fetched through ChangImgLoader, with this view as both target and
 * callback. Images without it are loaded from the local PATH file by GalleryImageLoader. Taps on
 * the image or the button reach the registered OnSkyListener as a SkyEvent carrying that view's
 * id.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.util.GalleryImageLoader;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.widgets.ImageViewSquare;
import com.sky.and.widgets.YoutubeInfoLoader;

import java.io.File;

public class BoardOneMda extends LinearLayout implements View.OnClickListener,ChangImgLoaderInterface {
	private String tag = getClass().getName();
	
	private OnSkyListener osl = null;
	private ImageViewSquare ivImg = null;
	private ImageView ivButton = null;
	private ImageView ivWhat = null;
	
	private int ivRes = -1;
	private int rwidth = 1;
	private int rheight = 1;
	private SkyDataMap data = null;

	/**
	 * The fields are assigned before init because init reads ivRes, the ratio and data.
	 */
	public BoardOneMda(SkyDataMap map,int ivRes,int rwidth,int rheight,Context context) {
		super(context);
		this.rwidth = rwidth;
		this.rheight = rheight;
		this.ivRes = ivRes;
		this.data = map;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.w_brd_one_img, this);
		
		ivImg = (ImageViewSquare) findViewById(R.id.ivImg);
		ivButton = (ImageView) findViewById(R.id.ivButton);
		ivWhat = (ImageView) findViewById(R.id.ivWhat);
		
		// A value of zero or less hides the button entirely.
		if(ivRes > 0){
			ivButton.setVisibility(View.VISIBLE);
			ivButton.setImageResource(ivRes);
		}else{
			ivButton.setVisibility(View.GONE);
		}
		
		ivImg.setRatio(rwidth, rheight);
		
		// A kind other than IMG or MOV gets only the ratio and the click handlers, with no
		// placeholder or loader.
		if(data.isEqual("MDA_KND_CD", "IMG")){
			ivWhat.setImageDrawable(null);
			
			ivImg.setImageResource(R.drawable.img_null_169img);
			// MDA_SEQ present means stored media from the server; otherwise the map is treated as
			// a locally picked file keyed by ID.
			if(data.checkSt("MDA_SEQ")){
				findViewById(R.id.prsImg).setVisibility(View.VISIBLE);
				ChangImgLoader.getInstance().addToList(data.getAsString("MDA_SEQ"), this , R.string.BrdThumbImgUrl, this, 200);
			}else{
				GalleryImageLoader.getInstance().addToList(data.getAsString("ID"), new File(data.getAsString("PATH")), ivImg, 200);
			}
		}else if(data.isEqual("MDA_KND_CD", "MOV")){
			ivWhat.setImageResource(R.drawable.ico_mov_play);
			ivImg.setImageResource(R.drawable.img_null_mov);
			YoutubeInfoLoader.getInstance().addToList(data.getAsString("MOV_ID"), ivImg);
		}
		ivImg.setOnClickListener(this);
		ivButton.setOnClickListener(this);
	}
	
	/**
	 * 미디어 데이터를 반환한다.
	 * @return : 미디어 데이터
	 * 
	 * */
	public SkyDataMap getData(){
		return data;
	}

	@Override
	public void onClick(View v) {
		// Each event carries this tile as its source and the clicked view's id, so a listener can
		// tell an image tap from a button tap.
		int tid = v.getId();
		if(tid == R.id.ivImg){
			dispatchOnSkyListener(new SkyEvent(this, R.id.ivImg, null));
		}else if(tid == R.id.ivButton){
			dispatchOnSkyListener(new SkyEvent(this, R.id.ivButton, null));
		}
	}
	
	public void dispatchOnSkyListener(SkyEvent se){
		if(osl != null){
			osl.OnSkyEvent(se);
		}
	}
	
	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int urlid) {
		return bitmap;
	}

	@Override
	public int changCacheSecond(int urlid) {
		return getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
		// The progress bar is looked up on this tile and hidden even when the bitmap is null,
		// which leaves the placeholder image showing.
		findViewById(R.id.prsImg).setVisibility(View.GONE);
		if(bitmap != null && v != null){
			ImageView imgview = (ImageView) v.findViewById(R.id.ivImg);
			imgview.setImageBitmap(bitmap);
		}
	}
}
