package com.sky.and.mania.acts.etcs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

/**
 * Q&A rows: the question with its author, date and answer state; a row whose EXP_YN is "Y" is
 * expanded and shows the answer (ANS_CNT).
 */
public class QaListAdatper extends NoticeListAdatper {

	public QaListAdatper(Context context) {
		super(context);
	}

	/** Removes the row with that BRD_SEQ; null does nothing. */
	public void deleteOne_brdseq(String brdseq) {
		if(brdseq == null) return;
		for(int i = source.size()-1; i >= 0; i--){
			if(source.get(i).isEqual("BRD_SEQ", brdseq)){
				source.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = rowView(R.layout.row_qa, position, convertView, parent);
		SkyDataMap one = source.get(position);
		boolean answered = one.checkSt("ANS_CNT");
		((TextView)convertView.findViewById(R.id.tvCnt)).setText(one.getAsString("CNT"));
		((TextView)convertView.findViewById(R.id.tvEtc)).setText(one.getAsString("NICK") + "  " + one.getAsString("REG_DTM_ST") + "  " + (answered ? "답변 완료" : "답변 대기"));
		TextView tvAns = (TextView)convertView.findViewById(R.id.tvAns);
		tvAns.setText(answered ? one.getAsString("ANS_CNT") : "아직 답변이 없습니다.");
		tvAns.setVisibility(one.isEqual("EXP_YN", "Y") ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
