/*
 * Runs one background thread that turns queued gallery image requests into downscaled bitmaps,
 * rotated to match their EXIF orientation, and hands them to image views through a handler.
 * Callers get the shared instance, set the context, and then call addToList. Each call queues one
 * view with its media id, file and target size, and wakes the worker. The worker always takes the
 * head of the shared queue. It reads a cached PNG for that media id, or decodes the file and
 * writes that cache, then posts the bitmap with every queued view of the same media id. setContext
 * must run before any request is processed, because both cache paths are built from it.
 */
package com.sky.and.mania.acts.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/********************************************************************************************************************************************
 * 갤러리에서 가져오는 파일 관련 이미지 불러오는 로더
 *
 */
public class GalleryImageLoader  extends Thread {

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Static
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**클래스 인스턴스*/
	private static GalleryImageLoader loader = null;
	/**Activity */
	private static Context  context = null;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Properties
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**실행대기시간*/
	private static final int INTERVAL = 10;
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Global 
	///////////////////////////////////////////////////////////////////////////////////////////////	
	/**TAG*/
	public String tag = this.getClass().getName();
	/**실행여부*/
	private boolean isGoing = true;
	/**대상ImageView 리스트*/
	private Vector<GalleryImageData> targets = new Vector<GalleryImageData>();
	/**이미지로드 핸들러*/
	private GalleryImgLoadHandler handler = new GalleryImgLoadHandler();
	/**이미지디렉토리*/
	private final String dir = "galthumb";
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**************************************************************************
	 * 생성자.
	 **************************************************************************/
	private GalleryImageLoader(){
		
		// Field initializers run before this body, so the handler already exists when the thread
		// starts. The handler is bound to the Looper of the thread that first calls getInstance.
		this.start();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 외부인터페이스 Method 
	///////////////////////////////////////////////////////////////////////////////////////////////	
	/*************************************************************************
	 * 현재 Activity  객체를 세팅한다.
	 * @param Context 현재 Activity 객체
	 *************************************************************************/
	public static void setContext(Context pContext){
		// This is static, so the one loader shares it and each call replaces it. Cache reads and
		// writes use whichever context was set last.
		GalleryImageLoader.context = pContext;
	}
	
	/*************************************************************************
	 * 리스트에 저장한다.
	 * @param String 이미지관련 MediaId
	 * @param File 이미지관련 경로
	 * @param ImageView 적용될 이미지뷰
	 * @param int 이미지 크기
	 *************************************************************************/
	public void addToList(String media_id,File path,ImageView iv,int size){
		// A null view is ignored: nothing is queued and the worker is not woken.
		if(iv != null){
			// The worker removes entries under the same lock, so no index goes stale here and no
			// entry is replaced after the worker has taken it.
			synchronized(this.targets){
				try{
					// If this view is already queued, its entry is replaced, so a reused row view
					// loads just its latest image, from its own path and size.
					for(int i=0;i<this.targets.size();i++){
						if(this.targets.get(i).isThisIv(iv)){
							this.targets.set(i, new GalleryImageData(media_id,path,iv,size));
							return;
						}
					}		
				}catch(Exception e){
					// If the scan throws, the request is dropped without queueing and without
					// waking the worker.
					return; 
				}
			
				GalleryImageData data = new GalleryImageData(media_id,path,iv,size);
				// New views go to the tail and the worker takes the head. A replaced entry keeps
				// its old place in the queue.
				this.targets.add(data);
			}
			/*	대기중인 스레드를 깨운다. */
			this.interrupt();
		}
	}
	
	/*************************************************************************
	 * 현재 클래스의 인스턴스를 반환한다.
	 * @return GalleryImageLoader 객체.
	 *************************************************************************/
	public static GalleryImageLoader getInstance(){
		// The first call builds and starts the worker thread; later calls return the same object.
		if(GalleryImageLoader.loader == null){
			GalleryImageLoader.loader = new GalleryImageLoader();
		}
		return GalleryImageLoader.loader;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 내부 Override Methods
	///////////////////////////////////////////////////////////////////////////////////////////////	

	/*************************************************************************
	 * Thread 실행 메쏘드.
	 *************************************************************************/
	@Override
	public void run() {
		
		while(isGoing){
			try{
				// This sleeps 60 * 10 * 1000 = 600,000 ms. The interrupt from addToList cuts it
				// short, lands in the empty catch, and falls through to the queue check. An
				// interrupt that arrives during a drain makes the next sleep return at once.
				sleep(60 * INTERVAL * 1000);
			}catch(Exception e){}
			if(this.targets.size() != 0) this.processImageLoad();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods
	///////////////////////////////////////////////////////////////////////////////////////////////	
	
	
	/*************************************************************************
	 * File 로부터 이미지를 읽어들인다.
	 * @return Bitmap 비트맵이미지
	 *************************************************************************/
	private Bitmap getImageFromGallery(String media_id,File path,int size){

		Bitmap bit = null;
		/*	먼저 이미지의 비율을 구한다. */
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only width and height and allocates no pixels, so the full-size
		// image never has to fit in memory.
		options.inJustDecodeBounds = true; 
		BitmapFactory.decodeFile(path.getAbsolutePath(),options); 
		int imgWidth = options.outWidth;
		int imgHeight = options.outHeight;

		int minpx = (imgWidth > imgHeight) ? imgHeight : imgWidth;
		// The shorter side is compared with the requested size. For a 3000x4000 photo with size
		// 200, minpx is 3000 and the rate is 15.0. The ladder below rounds that to 8, so the
		// decode comes out at 375x500.
		float scalerate = minpx / (float)size;
		// Rates snap to 1, 2, 4, 8 or 16. Up to 1.5 means no subsampling, and 16 or more is capped
		// at 16. A size of 0 makes the float rate infinite, which lands on 16.
		if(scalerate <= 1.5){
			scalerate = 1.0f;
		}else if(scalerate > 1.5 && scalerate < 4.0f){
			scalerate = 2.0f;
		}else if(scalerate < 8){
			scalerate = 4.0f;
		}else if(scalerate < 16){
			scalerate = 8.0f;
		}else{
			scalerate = 16.0f;
		}
		
		// A fresh Options object clears inJustDecodeBounds so the second decode returns pixels.
		// inSampleSize keeps its default when no reduction is chosen.
		options = new BitmapFactory.Options();
		if(scalerate > 1.0f)  options.inSampleSize = (int)scalerate;
		
		/*	방향을 체크한다. */
		int rotate = this.getRotateOfImage(path);
		
		bit = BitmapFactory.decodeFile(path.getAbsolutePath(),options);
		// A null decode is returned as null and nothing is cached; processZeroView then drops
		// every request for that media id.
		if(bit == null){
			bit = null;
		}else{
			if(rotate != 0){
				Matrix matrix = new Matrix();
				matrix.setRotate(rotate);
				// Rotation is applied to the already subsampled bitmap, so width and height swap
				// for 90 and 270 degrees. The source bitmap is recycled once the rotated copy
				// exists.
				Bitmap bitt = Bitmap.createBitmap(
											bit,
											0,0,
											bit.getWidth(),bit.getHeight(),
											matrix,
											false);
				
				if(bit != null)  bit.recycle();
				bit = bitt;
			}
			// The cache holds the final scaled and rotated image, so a later cache hit needs
			// neither subsampling nor EXIF handling.
			this.saveBitMap(media_id,bit);
		}
		
		return bit;
	}

	/*************************************************************************
	 * 만들어진 이미지를 저장한다.
	 * @param String 이미지관련 media id
	 * @param Bitmap 비트맵 이미지
	 *************************************************************************/
	private void saveBitMap(String accid,Bitmap bitmap){
		if(bitmap != null){
			// Cache files live in a galthumb folder under the app's external files directory,
			// named img_ plus the media id. getBitFromCache reads the same path.
			File file = new File(context.getExternalFilesDir(null),this.dir);			
			if (!file.exists()) file.mkdirs();
	
			File img = new File(file,"img_"+accid);		
			if (img.exists()) img.delete();
			
			FileOutputStream out = null;
			try { 
				out = new FileOutputStream(img);
				// PNG is lossless, so the quality argument of 100 does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG,100, out);
			} catch (FileNotFoundException e) {
				// Only an open failure is caught; the stream is closed in finally either way.
				e.printStackTrace();
			} finally{
				if( out != null ) try{ out.close(); }catch(Exception e){}
			}  
		}
	}	
	
	/*************************************************************************
	 * 로컬파일로부터 상태를 읽어들여 이미지의 방향을 반환한다.
	 * @return int 0, 90, 180, 270 
	 *************************************************************************/
	public int getRotateOfImage(File file){
		int result = 0;
		
		// A missing file or unreadable EXIF data gives 0. Orientations other than the four listed,
		// such as mirrored ones, also leave 0.
		if(file != null && file.exists()){
			try{
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
		        switch(orientation){
		            case ExifInterface.ORIENTATION_NORMAL:result = 0;break;
		            case ExifInterface.ORIENTATION_ROTATE_90:result = 90;break;
		            case ExifInterface.ORIENTATION_ROTATE_180:result = 180;break;
		            case ExifInterface.ORIENTATION_ROTATE_270:result = 270;break;					            	
		        }
			}catch(Exception e){}
		}
		
		return result;
	}
	
	/*************************************************************************
	 * 이미지뷰 리스트를 처리한다.
	 *************************************************************************/
	private void processImageLoad(){
		if(this.targets.size() != 0){
			// Each pass removes at least the head entry, since the head matches its own media id.
			while(this.targets.size() != 0){
				this.processZeroView();
			}
		}
	}

	/*************************************************************************
	 * 리스트 0번째  idx 를 처리한다.
	 *************************************************************************/
	private void processZeroView(){
		if(this.targets.size() != 0){
			// The head is only read here. It is removed below together with every other entry that
			// has the same media id.
			GalleryImageData data = this.targets.get(0);
			if(data != null){
				String media_id = data.getMediaId();
				int size = data.getSize();
				Bitmap b = null;
				
				// The disk cache is tried first, and only a miss decodes the original file.
				b = this.getBitFromCache(media_id);
				if(b == null){
					b = this.getImageFromGallery(media_id,data.getPath(),size);
				}
				
				if(b == null){
					// On failure every entry with this media id is dropped, so views waiting on
					// the same image are not retried.
					synchronized(this.targets){
						for(int i=this.targets.size()-1;i>=0;i--){
							if(this.targets.get(i).getMediaId().equals(media_id)) this.targets.remove(i);
						}
					}
				}else{
					ArrayList<GalleryImageData> tlist = new ArrayList<GalleryImageData>();
					// Matching entries move into a separate list under the lock, so the handler's
					// thread works on its own list while the worker keeps using the queue.
					synchronized(this.targets){
						for(int i=this.targets.size()-1;i>=0;i--){
							GalleryImageData tar = this.targets.get(i);
							if(this.targets.get(i).getMediaId().equals(media_id)){
								this.targets.remove(i);
								tlist.add(tar);
							}
						}
					}
					
					if(tlist.size() > 0){
						HashMap<String,Object> map = new HashMap<String,Object>();
						// The keys BIT_MAP and TARGET are what GalleryImgLoadHandler reads. One
						// bitmap instance is shared by every view in the list.
						map.put("BIT_MAP", b);
						map.put("TARGET", tlist);
						
						Message msg = new Message();
						msg.obj = map;
						msg.what = 0;
						
						// Posting through the handler moves setImageBitmap onto the handler's
						// thread, so this worker never touches a view.
						this.handler.sendMessage(msg);
					}
				}
			}
		}
	}
	
	/*************************************************************************
	 * 캐시로부터 비트맵을 읽어온다.
	 * @param String 이미지 key
	 * @return Bitmap 비트맵이미지
	 *************************************************************************/
	private Bitmap getBitFromCache(String accid){
		Bitmap result = null;
		// Creating the folder here means a first cache read makes it even when nothing has been
		// cached yet.
		File file = new File(context.getExternalFilesDir(null),this.dir);			
		if (!file.exists()) file.mkdirs();
		File img = new File(file,"img_"+accid);		
		// This returns null when no cached file exists or the file cannot be decoded, so the
		// caller falls back to the original file.
		if (img.exists()) result = BitmapFactory.decodeFile(img.getAbsolutePath());
		
		return result;
	}

}
