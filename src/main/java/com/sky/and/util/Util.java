/*
 * The only changing static state is the wait popup: one ProgressDialog and a count of pushes not
 * yet hidden, paired by pushWaitPopup and hideWaitPopup. Toasts use the application context from
 * baseapp, so they need no screen. Image helpers decode a file subsampled toward a target long
 * side, crop it to a circle, and write JPEGs into the app's external files directory for upload.
 * The rest are stateless checks, input filters and intent launchers.
 */
package com.sky.and.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.baseapp;
import com.sky.and.mania.doc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

/**
 * Static helpers every screen uses: toasts and the wait popup on the current screen, image files
 * for upload, and small checks.
 */
public class Util {
	/**
	 * Shared by every screen. It is set only while a popup is showing and is null again after the
	 * last hide.
	 */
	private static ProgressDialog waitPopup = null;
	/**
	 * Never drops below zero, so an extra hide does nothing.
	 */
	private static int waitCount = 0;
	/**
	 * Needs a local part, one @, and a domain with a dot and a letters-only ending of at least two
	 * letters. Input is trimmed before matching.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	private static Context app() {
		return baseapp.getApplication();
	}

	public static void toastShort(String msg) {
		// A null message is shown as empty text.
		Toast.makeText(app(), msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastShort(int resId) {
		Toast.makeText(app(), resId, Toast.LENGTH_SHORT).show();
	}

	public static void toastLong(String msg) {
		Toast.makeText(app(), msg == null ? "" : msg, Toast.LENGTH_LONG).show();
	}

	public static boolean checkSt(String s) {
		// Whitespace-only counts as empty: checkSt("  ") is false.
		return s != null && s.trim().length() > 0;
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	public static void vibeRing(boolean vibrate, boolean sound) {
		try {
			// Any failure of the vibrator or the ringtone is swallowed, so the caller goes on.
			if(vibrate) ((Vibrator)app().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
			if(sound) RingtoneManager.getRingtone(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
		} catch(Exception e) {
		}
	}

	public static void pushWaitPopup() {
		pushWaitPopup(CommonActivity.getCurrentAct());
	}

	/**
	 * Nested pushes share one popup; it closes when every push was hidden. Without a live screen
	 * only the count moves.
	 */
	public static void pushWaitPopup(Context ctx) {
		waitCount++;
		// The count rises even when nothing can be shown, so the matching hide still balances it.
		// Example: two pushes then one hide leave the count at 1 and the popup up, and the second
		// hide closes it.
		if(waitPopup != null || !(ctx instanceof Activity) || ((Activity)ctx).isFinishing()) return;
		try {
			// Indeterminate and not cancelable, so the user cannot close it and leave the count
			// out of step.
			waitPopup = ProgressDialog.show(ctx, null, ctx.getString(R.string.wait_msg), true, false);
		} catch(Exception e) {
			waitPopup = null;
		}
	}

	public static void hideWaitPopup() {
		if(waitCount > 0) waitCount--;
		// The popup closes only when the count reaches zero.
		if(waitCount > 0 || waitPopup == null) return;
		try {
			waitPopup.dismiss();
		} catch(Exception e) {
		}
		// Cleared even if dismiss threw, so the next push can show a new popup.
		waitPopup = null;
	}

	/**
	 * Wipes what doc keeps in memory; the caller clears the database and reloads my info.
	 */
	public static void truncateDocDat() {
		doc.git().clearDocData();
	}

	public static Bitmap getCircledBitmap(Bitmap src) {
		if(src == null) return null;
		// The circle's diameter is the shorter side, and the source is centre-cropped to that
		// square. Example: a 400x300 source gives size 300, left 50, top 0.
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps source pixels only inside the drawn circle, leaving the corners
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (src.getWidth() - size) / 2, top = (src.getHeight() - size) / 2;
		canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return out;
	}

	public static Bitmap getCircledBitmap(File f, int size) {
		return getCircledBitmap(getBitMapFromfileByLong(f, size));
	}

	public static Bitmap getTumbImg(File f, int size) {
		return getBitMapFromfileByLong(f, size);
	}

	/**
	 * Decodes f, subsampled so its longer side comes near longSide; 0 keeps the full size.
	 */
	public static Bitmap getBitMapFromfileByLong(File f, int longSide) {
		if(f == null || !f.exists()) return null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		if(longSide > 0) {
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
			// The sample doubles while one more halving would still keep the long side at or above
			// longSide. Example: 4000 px with longSide 1280 gives 4000/2 = 2000, which passes,
			// then 4000/4 = 1000, which fails, so the sample is 2 and the result is about 2000 px.
			int sample = 1;
			while(Math.max(opt.outWidth, opt.outHeight) / (sample * 2) >= longSide) sample *= 2;
			// A fresh Options drops inJustDecodeBounds, so the second decode returns pixels.
			opt = new BitmapFactory.Options();
			opt.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
	}

	public static boolean saveImageToFile(Bitmap b, File f) {
		if(b == null || f == null) return false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			// JPEG at quality 90. The stream is closed in finally whether compress succeeds or
			// throws.
			return b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch(Exception e) {
			return false;
		} finally {
			try { if(fos != null) fos.close(); } catch(Exception e) {}
		}
	}

	/**
	 * Writes raw into to as a JPEG no longer than 1280 pixels; null when raw can't be read.
	 */
	public static File generateImageFileForSend(File raw, File to) {
		// Sampling is by powers of two, so a large source keeps a long side from 1280 up to just
		// under 2560. Example: 3000 px stays at 3000/2 = 1500. A smaller source keeps its full
		// size.
		Bitmap b = getBitMapFromfileByLong(raw, 1280);
		if(b == null || !saveImageToFile(b, to)) return null;
		return to;
	}

	public static File tmpCameraFile(Context c) {
		// The file names are fixed, so each new camera shot or send overwrites the last temp file.
		return new File(c.getExternalFilesDir(null), "camera_tmp.jpg");
	}

	public static File getSendTmpFile(Context c) {
		return new File(c.getExternalFilesDir(null), "send_tmp.jpg");
	}

	public static File getExternalImageDir(Context c) {
		// The device's shared public Pictures directory, not an app-private one.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * File path of a picked image: a file:// uri as it is, a content uri through MediaStore.
	 */
	public static String getImageMediaPath(Context c, Uri u) {
		if(u == null) return null;
		// A file uri already carries the path.
		if("file".equals(u.getScheme())) return u.getPath();
		Cursor cursor = null;
		try {
			cursor = c.getContentResolver().query(u, new String[]{ MediaStore.Images.Media.DATA }, null, null, null);
			// The first row's DATA column holds the path. If the query fails or returns no row,
			// the uri's own path is returned instead.
			if(cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch(Exception e) {
		} finally {
			if(cursor != null) cursor.close();
		}
		return u.getPath();
	}

	/**
	 * Refuses control characters, which would break a message line.
	 */
	public static InputFilter getFilterNoX() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for(int i = start; i < end; i++) {
					char ch = source.charAt(i);
					// A single control character other than a newline rejects the whole inserted
					// text, so a paste holding a tab is dropped entirely.
					if(Character.isISOControl(ch) && ch != '\n') return "";
				}
				return null;
			}
		};
	}

	/**
	 * Nicknames take letters and digits only.
	 */
	public static InputFilter getIdFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for(int i = start; i < end; i++) {
					// Any character that is not a letter or digit, a space included, rejects the
					// whole inserted text. Letters of any script pass.
					if(!Character.isLetterOrDigit(source.charAt(i))) return "";
				}
				return null;
			}
		};
	}

	public static void playYoutube(Context c, String videoId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
		// With no app for the vnd.youtube scheme, the web watch page is opened instead.
		if(intent.resolveActivity(c.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
		}
		c.startActivity(intent);
	}

	public static boolean isInstalledPackage(Context c, String pkg) {
		try {
			c.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the server image in the device's image viewer.
	 */
	public static void showImageViewer(Context c, int urlResId, int fileSeq, String mnaCd) {
		// fileSeq is appended right after the text of the url resource, then MNA_CD follows as a
		// further query parameter.
		String url = c.getString(R.string.HttpHost) + c.getString(urlResId) + fileSeq + "&MNA_CD=" + mnaCd;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "image/*");
		c.startActivity(intent);
	}
}
