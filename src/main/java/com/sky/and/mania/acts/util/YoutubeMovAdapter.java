/*
 * Backs a list of video rows held as SkyDataMap entries. Each row shows its title, description,
 * selection order and lock state, and row and play-button clicks go to one listener. Selection is
 * kept on the rows themselves in SEL_YN and ORD. getSelected and genOrd read those fields, and
 * genOrd rewrites ORD so selected rows are numbered from 1 without gaps. Each drawn row passes its
 * id and thumbnail view to YoutubeInfoLoader.
 */
package com.sky.and.mania.acts.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.widgets.YoutubeInfoLoader;

import java.util.Collections;

/***************************************************************************************************
 * 유튜브 동영상 리스트 어댑터
 ***************************************************************************************************/
public class YoutubeMovAdapter extends BaseAdapter {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Global 
	///////////////////////////////////////////////////////////////////////////////////////////////	
	/**TAG*/
	public String		tag		= this.getClass().getName();
	/**Activity*/
	private	Context 		base    		= null;
	/**데이터 리스트*/
	private SkyDataList		source	= new SkyDataList();

	
	/** 콜백리스너.*/
	private	OnSkyListener	omcl			= null;	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**************************************************************************
	 * 생성자.
	 **************************************************************************/

	public YoutubeMovAdapter(Context pBase){
		// The context is kept to obtain the layout inflater in getView.
		this.base = pBase; 
	}	

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 외부인터페이스 Method 
	///////////////////////////////////////////////////////////////////////////////////////////////	

	/*************************************************************************
	 * 선택된 리스트를 조회하여 반환한다.
	 * @return SkyDataList 조회된 리스트
	 *************************************************************************/
	@SuppressWarnings("unchecked")
	public SkyDataList getSelected(){
		SkyDataList result = new SkyDataList();
		
		for(int i=0;i<this.source.size();i++){
			SkyDataMap map = this.source.get(i);
			// Selected rows are those whose SEL_YN equals Y. The returned list holds the adapter's
			// own map objects, not copies.
			if(map.isEqual("SEL_YN", "Y")){
				result.add(map);
			}
		}
		// The sort uses MapCompareAsInt on ORD with order flag 1.
		Collections.sort(result, new MapCompareAsInt("ORD",1));

		return result;
	}
	
	/*************************************************************************
	 * 선택된 항목의 순서를 다시 매기고 선택된 갯수 +1 을 반환한다.
	 * @return int 다음 순서
	 *************************************************************************/
	@SuppressWarnings("unchecked")
	public int genOrd(){
		SkyDataList result = new SkyDataList();
		
		for(int i=0;i<this.source.size();i++){
			SkyDataMap map = this.source.get(i);
			// genOrd collects and sorts the same selection as getSelected.
			if(map.isEqual("SEL_YN", "Y")){
				result.add(map);
			}
		}
		Collections.sort(result, new MapCompareAsInt("ORD",1));
		Log.d(this.tag,result.toString());
		
		for(int i=0;i<result.size();i++){
			// The new ORD values are written into the shared maps, so the adapter's rows see them.
			// Three selected rows get ORD 1, 2 and 3 in the order the sort leaves them, and 4 is
			// returned.
			result.get(i).put("ORD", i+1);
		}
		
		// With no row selected, this returns 1.
		return result.size()+1;
	}
	
	/**************************************************************************
	 * OnSkyListener을 세팅한다.
	 * @param CallbackListener 콜백리스너
	 **************************************************************************/
	public void setOnSkyListener(OnSkyListener omcl){
		// Only one listener is held: a new call replaces it, and null turns clicks into no-ops.
		this.omcl = omcl;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 내부 Override Methods
	///////////////////////////////////////////////////////////////////////////////////////////////	
	/*************************************************************************
	 * 리스트의 갯수를 취득한다.
	 * @return int 리스트 수 리턴
	 *************************************************************************/
	@Override
	public int getCount() {
		return this.source.size(); 
	}
	
	/*************************************************************************
	 * 리스트를 설정한다.
	 * @param vector 리스트백터
	 *************************************************************************/
	public void setList(SkyDataList vector){
		this.source.clear();
		// The old rows are cleared first, so the new list replaces them; addAll then notifies the
		// view once.
		this.addAll(vector);
	}
	
	/*************************************************************************
	 * 리스트를 모두 삭제한다.
	 *************************************************************************/
	public void removeAll(){
		this.source.clear();
		this.notifyDataSetChanged();
	}
	
	/*************************************************************************
	 * 리스트를 갱신 후 추가한다.
	 * @param vector 리스트백터
	 *************************************************************************/
	public void addAll(SkyDataList  vector){
		// Rows are appended after the existing ones, and the list view is told to redraw.
		this.source.addAll(vector);
		this.notifyDataSetChanged();
	}
	
	/*************************************************************************
	 * 지정한 리스트아이템의 데이터를 취득한다.
	 * @param position 리스트아이템위치
	 * @return Object 데이터객체
	 *************************************************************************/
	@Override
	public Object getItem(int position) {
		return this.source.get(position);
	}

	/*************************************************************************
	 * 지정한 리스트아이템의 데이터 아이디를 취득한다.
	 * @param position 리스트아이템위치
	 * @return long 데이터 아이디
	 *************************************************************************/
	@Override
	public long getItemId(int position) {
		// The id is the row's BRD_SEQ value, and an empty list returns 0 for any position.
		return (this.source == null || this.source.size() == 0) ?
				0 : 
					this.source.get(position).getAsInt("BRD_SEQ");
	}

	/*************************************************************************
	 * 동영상 리스트를 뷰에 보여주기 위한 구현메소드.
	 * @param position 현재 아답터의 포지션값
	 * @param convertView 재사용할 행 뷰
	 * @param parent 칼럼 구성 정보가 저장된 상위 객체
	 * @return View 리스트 뷰
	 *************************************************************************/
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int finalPosition = position;
		final ViewGroup finalParent =  parent ;
        
		// A recycled row view is reused as is, so every field below is set again for this row
		// rather than assumed fresh.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_youtube, null);
		}
		
		/**표시할 데이터.*/
		final SkyDataMap one = (SkyDataMap)getItem(position);
		
		View layRow = convertView.findViewById(R.id.layRow);
		ImageView	ivImg = (ImageView)convertView.findViewById(R.id.ivImg);
		ImageView	ivButton = (ImageView)convertView.findViewById(R.id.ivButton);
		TextView tvOrd = (TextView)convertView.findViewById(R.id.tvOrd);
		ImageView 	ivPlay = (ImageView)convertView.findViewById(R.id.ivPlay);
		ImageView ivLock = (ImageView)convertView.findViewById(R.id.ivLock);
		
		TextView tvTit 	= (TextView)convertView.findViewById(R.id.tvTit);
		TextView tvDesc = (TextView)convertView.findViewById(R.id.tvDesc);
		
		tvTit.setText(one.getAsString("title"));
		tvDesc.setText(one.getAsString("DESC"));
		// The placeholder is set before the thumbnail is queued, so a reused row does not keep the
		// previous row's picture.
		ivImg.setImageResource(R.drawable.img_null_169img);
		// A selected row shows its order number in place of the select button; an unselected row
		// shows the button and hides the number.
		if(one.isEqual("SEL_YN", "Y")){
			ivButton.setVisibility(View.GONE);
			tvOrd.setVisibility(View.VISIBLE);
			
			tvOrd.setText(one.getAsString("ORD"));
		}else{
			ivButton.setVisibility(View.VISIBLE);
			tvOrd.setVisibility(View.GONE);
		}
		
		// Only PUB_YN equal to N shows the lock; any other value hides it.
		if(one.isEqual("PUB_YN", "N")){
			Log.d(this.tag,"PUB_YN is N");
			ivLock.setVisibility(View.VISIBLE);
		}else{
			Log.d(this.tag,"PUB_YN is Y");
			ivLock.setVisibility(View.GONE);
		}
		
		
		/*  이벤트를 처리한다.  */
		layRow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The row and the play button both send the parent, the clicked view and the row
				// position, so the listener tells them apart by the view.
				SkyEvent se = new SkyEvent(finalParent, v, finalPosition);
				// The listener is read at click time, so one set after the row was drawn still
				// receives the click.
				if(omcl != null) omcl.OnSkyEvent(se);
			}				
		});
		
		/*  이벤트를 처리한다.  */
		ivPlay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SkyEvent se = new SkyEvent(finalParent, v, finalPosition);
				if(omcl != null) omcl.OnSkyEvent(se);
			}				
		});
		 
		// The row's id and its image view are handed to the shared YoutubeInfoLoader each time the
		// row is drawn.
		YoutubeInfoLoader.getInstance().addToList(one.getAsString("id"), ivImg);
		return convertView;
	}
}
