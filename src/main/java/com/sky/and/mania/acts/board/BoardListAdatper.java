/*
 * Adapts a list of board posts, each a SkyDataMap, into list rows, and shows a single placeholder
 * row while the list is empty. Callers fill or page the list through setList, addAll, removeAll,
 * deleteOne_brdseq and replaceBrd, each of which refreshes the view. They also use getLastSeq and
 * the hasMore flag to decide whether to load another page. Each row queues profile and thumbnail
 * downloads with ChangImgLoader, passing this adapter as the callback. The loader then calls
 * changImgGenProcessor, changCacheSecond and changAfterApplyProcess, which branch on the URL
 * resource id to shape the bitmap, set its cache life and fill the row. Row clicks go to the
 * registered OnSkyListener.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.ImageViewSquare;
import com.sky.and.widgets.YoutubeInfoLoader;

public class BoardListAdatper extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();

	private Context base;
	/**
	 * Never reassigned, so the null checks below only guard the empty case in practice.
	 */
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/**
	 * Set by the caller after each page load; removeAll resets it to true so a fresh list can load
	 * again.
	 */
	private boolean hasMore = true;
	
	public BoardListAdatper(Context context) {
		base = context;
	}

	/**
	 * Returns BRD_SEQ of the last row, or -1 when the list is empty or that value is negative; for
	 * rows with sequences 50, 49 and 48 it returns 48.
	 */
	public int getLastSeq() {
		int seq;
		if(source == null || source.size() == 0){
			seq = -1;
		}else{
			SkyDataMap one = source.get(source.size()-1);
			seq = one.getAsInt("BRD_SEQ");
			if(seq < 0) seq = -1;
		}
		return seq;
	}
	
	public void setHasMore(boolean b){
		hasMore = b;
	}
	
	public boolean getHasMore(){
		return hasMore;
	}
	
	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}

	@Override
	public int getCount() {
		// Reports one row when empty so getView can draw the no-data placeholder; getItem and
		// getItemId return an empty map and 0 for that phantom row.
		if(source == null || source.size() == 0) return 1;
		return source.size();
	}

	/**
	 * Clears first and then delegates to addAll, so observers are notified only once.
	 */
	public void setList(SkyDataList list){
		source.clear();
		this.addAll(list);
	}
	
	public void removeAll(){
		hasMore = true;
		source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList list){
		source.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Scans from the end and removes only the first match found, then notifies even if nothing
	 * matched.
	 */
	public void deleteOne_brdseq(String brdseq){
		if(brdseq == null) return;
		for(int i = source.size()-1;i >= 0;i--){
			SkyDataMap one = source.get(i);
			if(one.isEqual("BRD_SEQ", brdseq)){
				source.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Merges the new fields into the existing map with putAll, so keys absent from brd keep their
	 * old values and the row keeps its position.
	 */
	public void replaceBrd(SkyDataMap brd){
		if(brd == null) return;
		for(int i = source.size()-1;i >= 0;i--){
			SkyDataMap one = source.get(i);
			if(one.isEqual("BRD_SEQ", brd.getAsString("BRD_SEQ"))){
				source.get(i).putAll(brd);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		if(source == null || source.size() == 0) return new SkyDataMap();
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(source == null || source.size() == 0) return 0;
		// Uses the post sequence as the stable row id.
		return source.get(position).getAsInt("BRD_SEQ");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int cpos = position;
		// The parent list view, not the row, becomes the event source, and cpos carries the
		// position into the click handlers.
		final View cview = parent;
		
		if(source == null || source.size() == 0){
			LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_nodata, null);
			TextView tvText = (TextView) convertView.findViewById(R.id.tvText);
			tvText.setText("작성된 게시물이 없습니다.");
		}else{
			// A recycled view may be the placeholder row, which has no ivUsrImg, so it is inflated
			// again as a board row.
			if(convertView == null || convertView.findViewById(R.id.ivUsrImg) == null){
				LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_board, null);
			}
			
			SkyDataMap one = (SkyDataMap) getItem(position);
			
			View layRow = convertView.findViewById(R.id.layRow);
			View layUsr = convertView.findViewById(R.id.layUsr);
			View layLink = convertView.findViewById(R.id.layLink);
			View layMda = convertView.findViewById(R.id.layMda);
			View laySuv = convertView.findViewById(R.id.laySuv);
			// The survey block shows only when SUV_YN is exactly "Y".
			if(one.isEqual("SUV_YN", "Y")){
				laySuv.setVisibility(View.VISIBLE);
				TextView tvSuvCnt = (TextView) convertView.findViewById(R.id.tvSuvCnt);
				tvSuvCnt.setText(one.getAsString("SUV_CNT"));
				TextView tvSuvJon = (TextView) convertView.findViewById(R.id.tvSuvJon);
				tvSuvJon.setText(one.getAsString("SUV_JON_NUM")+"명 참가");
			}else{
				laySuv.setVisibility(View.GONE);
			}
			//layLink layMda
			if(one.getAsInt("MDA_LNK_NUM") > 0){
				layLink.setVisibility(View.VISIBLE);
				((TextView)convertView.findViewById(R.id.tvLinkNum)).setText("구글 드라이브 링크 : "+one.getAsInt("MDA_LNK_NUM")+" 개");
			}else{
				layLink.setVisibility(View.GONE);
			}
			
			// The media block appears if the post has any images or videos; each sub-block then
			// depends on whether its own id field is set.
			if(one.getAsInt("MDA_IMG_NUM")+one.getAsInt("MDA_MOV_NUM") > 0){
				layMda.setVisibility(View.VISIBLE);
				
				if(one.checkSt("MDA_IMG_SEQ")){
					ImageViewSquare ivImg = (ImageViewSquare) convertView.findViewById(R.id.ivImg);
					ProgressBar prsImg = (ProgressBar) convertView.findViewById(R.id.prsImg);
					ivImg.setRatio(16, 9);
					convertView.findViewById(R.id.layImg).setVisibility(View.VISIBLE);
					prsImg.setVisibility(View.VISIBLE);
					ivImg.setImageResource(R.drawable.img_null_169img);
					// The loader targets layRow, and changAfterApplyProcess later finds ivImg and
					// prsImg under that view; the placeholder and progress bar are reset first
					// because the row view may be recycled.
					ChangImgLoader.getInstance().addToList(one.getAsString("MDA_IMG_SEQ"), layRow,R.string.BrdThumbImgUrl, this, 400);
					((TextView)convertView.findViewById(R.id.tvImgNum)).setText("사진 "+one.getAsString("MDA_IMG_NUM")+"개");
				}else{
					convertView.findViewById(R.id.layImg).setVisibility(View.GONE);
				}
				
				if(one.checkSt("MOV_ID")){
					ImageViewSquare ivMov = (ImageViewSquare) convertView.findViewById(R.id.ivMov);
					ivMov.setRatio(16, 9);
					convertView.findViewById(R.id.layMov).setVisibility(View.VISIBLE);
					ivMov.setImageResource(R.drawable.img_null_mov);
					// The video thumbnail is requested from YoutubeInfoLoader straight into ivMov.
					YoutubeInfoLoader.getInstance().addToList(one.getAsString("MOV_ID"), ivMov);
					((TextView)convertView.findViewById(R.id.tvMovNum)).setText("동영상 "+one.getAsString("MDA_MOV_NUM")+"개");
				}else{
					convertView.findViewById(R.id.layMov).setVisibility(View.GONE);
				}
				
			}else{
				layMda.setVisibility(View.GONE);
			}

			ImageView ivUsrImg = (ImageView) convertView.findViewById(R.id.ivUsrImg);
			ProgressBar prsUsrImg = (ProgressBar) convertView.findViewById(R.id.prsUsrImg);
			TextView tvNick = (TextView) convertView.findViewById(R.id.tvNick);
			TextView tvEtc = (TextView) convertView.findViewById(R.id.tvEtc);
			TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			TextView tvCnt = (TextView) convertView.findViewById(R.id.tvCnt);
			TextView tvGood = (TextView) convertView.findViewById(R.id.tvGood);
			TextView tvSat = (TextView) convertView.findViewById(R.id.tvSat);
			
			if(doc.git().isMe(one)){
			}
			
			String etcst;
			// Any value other than "M", including a missing one, takes the female text and default
			// icon.
			if(one.isEqual("SEX", "M")){
				etcst = "/남 ";
				ivUsrImg.setImageResource(R.drawable.sel_sex_male);
			}else{
				etcst = "/여 ";
				ivUsrImg.setImageResource(R.drawable.sel_sex_female);
			}

			// The gendered icon stays in place until the profile bitmap arrives; the progress bar
			// is hidden again in changAfterApplyProcess.
			prsUsrImg.setVisibility(View.VISIBLE);
			ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), layRow,R.string.prfThumbImgUrl, this, 50);
			tvNick.setText(one.getAsString("NICK"));
			tvEtc.setText(etcst);
			tvTime.setText(one.getAsString("REG_DTM_ST"));
			tvCnt.setText(one.getAsString("CNT"));
			tvGood.setText("좋아요 "+one.getAsString("FAC_NUM"));
			tvSat.setText("댓글 "+one.getAsString("SAT_NUM"));
			
			// Listeners are replaced on every bind so a recycled view reports its current
			// position, not the one it was first built for.
			layRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(cview, v,cpos);
					if(osl != null) osl.OnSkyEvent(se);
				}
			});
			layUsr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(cview, v,cpos);
					if(osl != null) osl.OnSkyEvent(se);
				}
			});
		}
		return convertView;
	}

	@Override
	public Context getContext() {
		return base;
	}
	
	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap,int urlid) {
		// Only profile thumbnails are cropped to a circle; board thumbnails pass through
		// unchanged.
		if(urlid == R.string.prfThumbImgUrl){
			return Util.getCircledBitmap(bitmap);
		}
		return bitmap;
	}

	@Override
	public int changCacheSecond(int urlid) {
		// Profile images use their own lifetime resource; all other URLs use the default.
		if(urlid == R.string.prfThumbImgUrl){
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}
		return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}
	
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View v,int urlid) {
		if(urlid == R.string.prfThumbImgUrl){
			// Returns early if the target view is gone or is not a board row; otherwise the
			// progress bar is hidden even when the bitmap is null, leaving the placeholder
			// visible.
			if(v == null || v.findViewById(R.id.prsUsrImg) == null) return;
			v.findViewById(R.id.prsUsrImg).setVisibility(View.GONE);
			if(bitmap != null){
				ImageView imgview = (ImageView) v.findViewById(R.id.ivUsrImg);
				imgview.setImageBitmap(bitmap);
			}
		}else if(urlid == R.string.BrdThumbImgUrl){
			if(v == null || v.findViewById(R.id.prsImg) == null) return;
			v.findViewById(R.id.prsImg).setVisibility(View.GONE);
			if(bitmap != null){
				ImageView imgview = (ImageView) v.findViewById(R.id.ivImg);
				imgview.setImageBitmap(bitmap);
			}
		}
	}

}
