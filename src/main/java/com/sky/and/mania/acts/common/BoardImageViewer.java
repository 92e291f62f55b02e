/*
 * Reads the post from the "board" extra, keeps only its image rows in their order, and pages
 * through them. Each page is a fresh ImageView, filled from the shared static cache or, on a miss,
 * queued to ChangImgLoader, whose callback fills both the view and the cache. generateCache must
 * have run before any page is built, because the cache is only created there and instantiateItem
 * reads it directly. The header shows the one-based position out of the image count.
 */
package com.sky.and.mania.acts.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.util.ChangImgLoader;

/**
 * Full-screen viewer of a post's images (the IMG rows of board's MDAS), one page each, opened at
 * the image "mdaseq". Decoded images are kept in a memory cache that generateCache makes at
 * start-up, so paging back and forth does not decode them again.
 */
public class BoardImageViewer extends CommonActivity {
	/**
	 * Static, so it outlives one viewer and is shared by every instance; keys are MDA_SEQ strings.
	 */
	private static LruCache<String, Bitmap> cache = null;

	private ViewPager pager = null;
	private TextView hdrTitle = null;
	private SkyDataList imgs = new SkyDataList();
	/**
	 * The longer screen side in pixels, passed to ChangImgLoader with each image request.
	 */
	private int longSide = 0;

	/**
	 * Makes the memory cache, an eighth of the app's memory class, sized in KB.
	 */
	public static void generateCache(Context context) {
		// A memory class of 64 MB gives 64*1024/8 = 8192 KB; sizeOf also counts in KB, so the
		// limit and the entry sizes share a unit.
		int kb = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()*1024/8;
		cache = new LruCache<String, Bitmap>(kb){
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount()/1024;
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_board_image);
		findViewById(R.id.hdrLeft).setOnClickListener(this);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		pager = (ViewPager)findViewById(R.id.pager);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		longSide = Math.max(dm.widthPixels, dm.heightPixels);

		SkyDataMap board = new SkyDataMap();
		board.parseFromTransSt(getIntent().getStringExtra("board"));
		SkyDataList mdas = board.getAsSkyList("MDAS");
		// start is an index into imgs, not mdas: rows [IMG a, non-IMG row, IMG b] with mdaseq b
		// give start 1. It stays 0 when no image matches.
		int start = 0;
		for(int i=0; i<mdas.size(); i++){
			if(mdas.get(i).isEqual("MDA_KND_CD", "IMG")){
				if(mdas.get(i).isEqual("MDA_SEQ", getIntent().getStringExtra("mdaseq"))) start = imgs.size();
				imgs.add(mdas.get(i));
			}
		}

		pager.setAdapter(new PagerAdapter(){
			@Override
			public int getCount() {
				return imgs.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(BoardImageViewer.this);
				String seq = imgs.get(position).getAsString("MDA_SEQ");
				// The key rides on the view, so changAfterApplyProcess can cache the image under it.
				iv.setTag(seq);
				Bitmap bitmap = cache.get(seq);
				if(bitmap != null) iv.setImageBitmap(bitmap);
				else ChangImgLoader.getInstance().addToList(seq, iv, R.string.BrdThumbImgUrl, BoardImageViewer.this, longSide);
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View)object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				hdrTitle.setText((position+1)+" / "+imgs.size());
			}
		});
		pager.setCurrentItem(start);
		// Set by hand as well, since the listener is not told of a page that is already current;
		// for example, start 0 of 3 images shows 1 / 3.
		hdrTitle.setText((start+1)+" / "+imgs.size());
	}

	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid) {
		if(bitmap != null && v != null){
			cache.put((String)v.getTag(), bitmap);
			((ImageView)v).setImageBitmap(bitmap);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.hdrLeft) finish();
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void doResume() {
	}

	@Override
	public void doPause() {
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
	}
}
