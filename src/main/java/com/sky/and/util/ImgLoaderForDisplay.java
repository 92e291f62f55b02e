/*
 * Downloads a numbered image from a server on a background thread, registers it with the device's
 * media store and opens it in an image viewer. The constructor starts the thread only when the
 * shared isBusy flag is clear, so a request made while another load is running is dropped. run
 * builds the file name and skips the download when the media store already has an image by that
 * name. Otherwise it fetches host+path+seq into a Meeting folder and inserts a media record, then
 * posts the resulting name to a Handler that opens the viewer. setHttpUrlR has to supply the
 * host's string resource id first, or the host lookup fails and nothing opens.
 */
package com.sky.and.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImgLoaderForDisplay extends Thread{
	public	String tag=this.getClass().getName();
	/**
	 * String resource id of the server host, shared by every load. It stays 0 until setHttpUrlR
	 * sets it.
	 */
	private static int httpurl=0;
	/**
	 * Static guard shared by all instances. It is set in the constructor and cleared at the end of
	 * run.
	 */
	private static boolean isBusy = false;
	private Context context				=null;
	private int		fileheadid			=0;
	private int		urlid				=0;
	private int		seq					=0;
	private loadHandler handler = null;
	public ImgLoaderForDisplay(Context context,int fheadid,int urlid,int seq) {
		if(!isBusy){
			isBusy = true;
			this.context = context;
			this.fileheadid = fheadid;
			this.urlid = urlid;
			this.seq = seq;
			// The Handler is created on the calling thread, so handleMessage and the startActivity
			// it triggers run on that thread's Looper, not on the download thread.
			this.handler = new loadHandler();
			this.start();
		}
	}
	public static void setHttpUrlR(int i){
		httpurl = i;
	}
	/**
	 * Creating the object is enough, because the constructor starts the thread itself.
	 */
	public static void load(Context context,int fheadid,int urlid,int seq){
		new ImgLoaderForDisplay(context,fheadid,urlid,seq);
	}
	@Override
	public void run() {
		String filename = processImageLoad();
		Message msg = new Message();
		if(filename!=null){
			msg.what = 1;
			msg.obj = filename;
		}else{
			msg.what = 0;
		}
		this.handler.sendMessage(msg);
		isBusy = false;
	}
	class loadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1 ){
				String filename = msg.obj.toString();
				openGallery(filename);
			}else if(msg.what==0){
			}
		}
	}
	public void openGallery(String filename){
		
		Uri fileuri = getUriOfFilename(filename);
		if(fileuri != null ){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(fileuri, "image/*");
			context.startActivity(intent);
		}
	}
	/**
	 * Looks up the media store by display name and builds a content URI from the first match's
	 * _ID. For example, id 42 gives EXTERNAL_CONTENT_URI followed by "/42". A null cursor, no rows
	 * or a non-positive id all return null.
	 */
	private Uri getUriOfFilename(String filename) {
		Uri uri = null;
		ContentResolver cr = context.getContentResolver();
		Cursor mCursor = null;
		int img_id   = -1;
		mCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_display_name=?", new String[]{filename}, null);
		if(mCursor!=null){
			mCursor.moveToFirst();
			if(mCursor.getCount()>0){
				img_id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.MediaColumns._ID));
			}
			mCursor.close();
		}
		if(img_id>0){
			Uri images_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String img_uri = images_uri.toString() + "/" + img_id;

			uri = Uri.parse(img_uri);
		}
		return uri;
	}
	private void insertToGallery(File file){
		ContentResolver cr = context.getContentResolver();
		Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		long dateTaken = System.currentTimeMillis();
		 //Save the name and description of an image in a ContentValues map.
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.Media.TITLE, "Meeting Dialog Images");
		// The display name is the file name, so a later getUriOfFilename call with the same name
		// finds this record and the download is skipped.
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.ORIENTATION, 0);   
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Meeting Dialog Images");
		values.put(MediaStore.Images.Media.SIZE, file.length());
		cr.insert(STORAGE_URI, values);
	}
	private String processImageLoad(){	
			// The name is the fileheadid string followed by seq and ".jpg"; for example, "pic_"
			// and 7 give "pic_7.jpg".
			String filename = context.getResources().getString(fileheadid)+seq + ".jpg";
			File dir = new File(Util.getExternalImageDir(context),  "Meeting");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, filename);
			// Download only when the image is not yet in the gallery.
			if(getUriOfFilename(filename) == null ){
				boolean isSuc = false;
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				try {
					URL url=null;
					try {
						String hostname = context.getResources().getString(httpurl);
						String path = context.getResources().getString(urlid);
						
						// The URL is the host string, the path string and seq joined with no
						// separator added.
						url = new URL(hostname+path+seq);
					} catch (Exception e) {
						throw e;
					}
					if (url != null) {
						try {
							URLConnection uc = url.openConnection();
							uc.connect();
							String disposition = uc.getHeaderField("content-disposition");
							// A content-disposition header containing DEFAULT is treated as no
							// image: nothing is written and null is returned.
							if (disposition!= null &&  disposition.indexOf("DEFAULT") != -1){
								return null;
							}
							bis = new BufferedInputStream(uc.getInputStream());
						} catch (Exception e) {
							throw e;
						}   
						try {
							fos = new FileOutputStream(file);
						} catch (Exception e) {
							throw e;
						}
						try {
							byte buffer[] = new byte[1024];
							int l;
							// Copies in 1024-byte chunks and stops as soon as read returns -1 or
							// 0.
							while ((l = bis.read(buffer)) > 0) {
								fos.write(buffer, 0, l);
							}
							isSuc = true;
						} catch (Exception e) {
							throw e;
						} finally {
							try { if(fos!=null) fos.close();	} catch (Exception e1) {	}
						} 
					} 
				} catch (Exception e) {
					// Any failure in the steps above ends here. The error is printed and null is
					// returned, so run posts what=0 and nothing opens.
					e.printStackTrace();
					filename=null;
					return null;
				} finally {
					try {
						if(fos!=null) fos.close();
						if(bis!=null)bis.close();
					} catch (Exception e2) {
					}
				}
				// Only a completed copy is registered in the media store and returned by name.
				if(isSuc){
					insertToGallery(file);
					return file.getName();
				}else{
					return null;
				}
			}
			// The image is already in the media store, so its name is returned without a download.
			return filename;
		}	
}
