package com.sky.and.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.sky.and.mania.Base.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the thumbnail of a YouTube video into an ImageView off the UI thread. The thumbnail URL is
 * HttpHost + R.string.YoutubeThumbUrl with the video id in place of %1$s. A recycled view shows
 * only the last id it was given.
 */
public class YoutubeInfoLoader {
	private static YoutubeInfoLoader loader = null;
	private static Context context = null;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public static void setContext(Context pContext) {
		YoutubeInfoLoader.context = pContext;
	}

	public static synchronized YoutubeInfoLoader getInstance() {
		if( loader == null ) loader = new YoutubeInfoLoader();
		return loader;
	}

	public void addToList(final String videoId, final ImageView iv) {
		synchronized( wanted ){
			wanted.put( iv , videoId );
		}
		final String url = context.getString( R.string.HttpHost ) + context.getString( R.string.YoutubeThumbUrl , videoId );
		worker.execute( new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = fetch( url );
				if( bm == null ) return;
				handler.post( new Runnable() {
					@Override
					public void run() {
						synchronized( wanted ){
							if( !videoId.equals( wanted.get( iv ) ) ) return;
						}
						iv.setImageBitmap( bm );
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		InputStream in = null;
		try{
			in = new URL( url ).openStream();
			return BitmapFactory.decodeStream( in );
		}catch( Exception e ){
			return null;
		}finally{
			try{ if( in != null ) in.close(); }catch( Exception e ){}
		}
	}
}
