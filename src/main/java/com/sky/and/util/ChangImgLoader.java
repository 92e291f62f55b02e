/*
 * Loads images for views through a disk cache and a server, using one background thread that
 * getInstance shares. addToList serves a cached file at once through the caller's callback, or it
 * queues a request and interrupts the thread's sleep. run then drains the queue one head at a
 * time: it reads the cache or downloads, transforms and saves the image. It then hands the result
 * through ChangImgHandler to every queued request with the same key and url id.
 */
package com.sky.and.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.sky.and.mania.Base.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

public class ChangImgLoader extends Thread {

	/**
	 * Minutes between wake-ups when nothing interrupts; 10 * 60 * 1000 gives a sleep of 600000 ms.
	 */
	private static final int INTERVAL = 10;

	private static ChangImgLoader loader = null;

	/**
	 * Pending requests; the head is served first, and every entry with the same key and url id is
	 * removed with it.
	 */
	private Vector<ChangImgData> targets = new Vector<>();

	private boolean isGoing = true;

	private final String dirst = "__changimg";

	private String maniacd = null;

	private ChangImgLoader() {
		// The handler binds to the looper of the thread that first calls getInstance, and that is
		// where callbacks run.
		handler = new ChangImgHandler();
		start();
	}

	public String tag = getClass().getName();

	private ChangImgHandler handler;

	public void addToList(String imgkey, View view, int urlid,
			ChangImgLoaderInterface cili) {
		addToList(imgkey, view, urlid, cili, 0);
	}
	
	/**
	 * A later request for the same view and url id only swaps the key of the queued entry, so a
	 * reused view ends with its latest image. A cache hit is applied on the calling thread;
	 * otherwise the request is queued.
	 */
	public void addToList(String imgkey, View view, int urlid,
			ChangImgLoaderInterface cili, int longsize) {

		if (view == null)
			return;

		if (!Util.checkSt(imgkey))
			return;

		// The loader thread removes entries under the same lock, so no index goes stale here and
		// no key is written to an entry it has already taken.
		synchronized (targets) {
			try {
				for (int i = 0; i < targets.size(); i++) {
					if (targets.get(i).isThisView(view)
							&& targets.get(i).getUrlId() == urlid) {
						targets.get(i).setImgKey(imgkey);
						return;
					}
				}
			} catch (Exception e) {
				return;
			}
		}

		Bitmap bitmap = getBitFromDisk(imgkey, urlid, cili, longsize);
		if (bitmap != null) {
			cili.changAfterApplyProcess(bitmap, view, urlid);
		} else {
			ChangImgData data = new ChangImgData(imgkey,
					new WeakReference<View>(view), urlid, cili, longsize);
			targets.add(data);
			// Cuts the sleep in run short; the caught interrupt lets the loop go straight to
			// processing.
			interrupt();
		}
	}

	public static ChangImgLoader getInstance() {
		if (loader == null) {
			loader = new ChangImgLoader();
		}

		return loader;
	}

	@Override
	public void run() {
		while (isGoing) {
			try {
				sleep(INTERVAL * 60 * 1000L);
			} catch (Exception e) {
			}

			if (targets.size() != 0)
				processImageLoad();
		}
	}

	private void processImageLoad() {
		if (targets.size() != 0) {
			// Loops until the queue is empty; each pass serves the head request and removes the
			// entries that match the key read from it.
			while (true) {
				if (targets.size() == 0)
					break;
				processZeroView();
			}
		}
	}

	private void processZeroView() {

		if (targets.size() == 0)
			return;

		ChangImgData data = targets.get(0);
		if (data == null)
			return;

		// The key is read once, outside the lock; if addToList swaps the head's key meanwhile, the
		// head no longer matches below, stays queued and is served again with its new key.
		String imgkey = data.getImgkey();
		int urlid = data.getUrlId();
		ChangImgLoaderInterface cili = data.getCili();
		int longsize = data.getLongsize();

		Bitmap bitmap = null;

		bitmap = getBitFromDisk(imgkey, urlid, cili, longsize);

		if (bitmap == null) {
			// 이미 변환된 이미지가 없는 경우.
			// 서버에서 원본 이미지를 가져오고 변환한다음, 디스크 캐쉬를 만든다.
			bitmap = getImageFromServer(imgkey, urlid, cili);
			// A null download, from an exception or a DEFAULT reply, skips caching, and the
			// waiting requests still receive null.
			if (bitmap != null) {
				bitmap = cili.changImgGenProcessor(bitmap, urlid);
				// 디스크 캐쉬를 만든다.
				String filename = "" + cili.changCacheSecond(urlid) + "_"
						+ urlid + "_" + imgkey;
				File sdcard = cili.getContext().getExternalFilesDir(null);

				File tdir = new File(sdcard, dirst);
				if (!tdir.exists()) {
					tdir.mkdirs();
				}
				File target = new File(tdir, filename);
				saveBitToFile(target, bitmap);
				// The full result is recycled and the file is read back with longsize, so callers
				// get the copy as read from the cache.
				bitmap.recycle();

				// 캐쉬에서 다시 읽어드려서 가져옴.
				bitmap = getBitFromDisk(imgkey, urlid, cili, longsize);
			}
		}// end if == null check

		ArrayList<ChangImgData> tlist = new ArrayList<ChangImgData>();
		// 해당 이미지를 사용하고있는 리스트를 가져오고 삭제한다.
		synchronized (targets) {
			// Walks backwards so remove(i) does not shift entries that are still to be checked.
			for (int i = targets.size() - 1; i >= 0; i--) {
				ChangImgData tar = targets.get(i);
				if (imgkey.equals(tar.getImgkey()) && tar.getUrlId() == urlid) {
					targets.remove(i);
					tlist.add(tar);
				}
			}
		}

		if (tlist.size() > 0) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("BITMAP", bitmap);
			map.put("TARGET", tlist);

			Message msg = new Message();
			msg.obj = map;
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Builds the URL as host + the text of string resource urlid + key + "&MNA_CD=" + code; a
	 * content-disposition header containing DEFAULT, or any exception, yields null.
	 */
	private Bitmap getImageFromServer(String imgkey, int urlid,
			ChangImgLoaderInterface cili) {

		Bitmap bm = null;

		BufferedInputStream fis = null;
		boolean isProc = true;

		try {
			String hostname = cili.getContext().getResources()
					.getString(R.string.HttpHost);

			String url = cili.getContext().getResources().getString(urlid);

			if (maniacd == null)
				maniacd = cili.getContext().getResources()
						.getString(R.string.ManiaCode);

			// 이미지 파일을 불러오는부분.
			URL imageURL = new URL(hostname + url + imgkey + "&MNA_CD="
					+ maniacd);
			
			URLConnection conn = imageURL.openConnection();
			conn.connect();
			String headerst = conn.getHeaderField("content-disposition");
			if (headerst != null && headerst.indexOf("DEFAULT") != -1) {
				isProc = false;
			} else {
				fis = new BufferedInputStream(conn.getInputStream());
			}

		} catch (Exception e) {
			e.printStackTrace();
			isProc = false;
		}// end try~catch

		try {
			if (isProc)
				bm = BitmapFactory.decodeStream(fis);
		} catch (Exception e) {
			e.printStackTrace();
			bm = null;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}

		return bm;
	}

	/**
	 * Example name: cache seconds 3600, url id 12 and key "a.png" give "3600_12_a.png". Zero
	 * seconds never expires; a file modified 7200 s ago exceeds 3600 s, so it is deleted and null
	 * is returned.
	 */
	private Bitmap getBitFromDisk(String imgkey, int urlid, ChangImgLoaderInterface cili, int longsize) {

		Bitmap bitmap = null;

		String filename = "" + cili.changCacheSecond(urlid) + "_" + urlid + "_"
				+ imgkey;

		File sdcard = cili.getContext().getExternalFilesDir(null);

		File tdir = new File(sdcard, dirst);
		if (!tdir.exists()) {
			tdir.mkdirs();
		}
		File target = new File(tdir, filename);

		if (target.exists()) {
			if (cili.changCacheSecond(urlid) == 0) {
				// 영구 캐쉬
				bitmap = getBitFromFile(target, longsize);
			} else {

				if ((Calendar.getInstance().getTimeInMillis() - target
						.lastModified())
						/ 1000 > cili.changCacheSecond(urlid)) {
					target.delete();
				} else {
					bitmap = getBitFromFile(target, longsize);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Deletes every file in the cache folder and leaves any subfolders; nothing happens when the
	 * folder is absent.
	 */
	public void truncateDir(Context context) {

		File sdcard = context.getExternalFilesDir(null);

		File tdir = new File(sdcard, dirst);

		if (tdir.isDirectory()) {
			File[] fs = tdir.listFiles();
			for (int i = 0; i < fs.length; i++) {
				if (fs[i].isFile())
					fs[i].delete();
			}
		}
	}
	
	/**
	 * Rebuilds the name with the current changCacheSecond, so it finds the file only if that value
	 * matches the one used when the file was saved.
	 */
	public void deleteCache(String imgkey, int urlid, ChangImgLoaderInterface cili){
		String filename = "" + cili.changCacheSecond(urlid) + "_" + urlid + "_"
				+ imgkey;

		File sdcard = cili.getContext().getExternalFilesDir(null);

		File tdir = new File(sdcard, dirst);

		if (tdir.exists()) {
			File target = new File(tdir, filename);
			Log.d(tag, target.getAbsolutePath());
			if (target.exists())
				target.delete();
		}
	}
	
	

	/**
	 * Expires files without their callbacks by reading the cache seconds back from the part of the
	 * name before the first underscore; names that do not parse are skipped, and zero-second files
	 * are kept.
	 */
	public void regenDir(Context context) {
		File sdcard = context.getExternalFilesDir(null);

		File tdir = new File(sdcard, dirst);

		if (tdir.isDirectory()) {
			File[] fs = tdir.listFiles();
			for (int i = 0; i < fs.length; i++) {
				if (fs[i].isFile()) {
					File target = fs[i];
					String[] ar = target.getName().split("_");
					try {
						int lsec = Integer.parseInt(ar[0]);
						if (lsec != 0) {
							if ((Calendar.getInstance().getTimeInMillis() - target
									.lastModified())
									/ 1000 > lsec) {
								target.delete();
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private Bitmap getBitFromFile(File file, int longsize) {

		if (!file.exists())
			return null;
		
		return Util.getBitMapFromfileByLong(file, longsize);
	}

	/**
	 * Writes the bitmap as PNG over any existing file; if the file cannot be opened, nothing is
	 * written and that key stays uncached.
	 */
	private void saveBitToFile(File target, Bitmap bt) {

		if (target.exists())
			target.delete();

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(target);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			if (fos != null)
				try {
					fos.close();
				} catch (Exception ee) {
				}
			return;
		}

		try {
			bt.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception ee) {
				}
		}
	}

}
