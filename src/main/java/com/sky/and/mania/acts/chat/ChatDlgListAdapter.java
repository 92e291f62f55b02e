package com.sky.and.mania.acts.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.common.TalkDlgAdapter;

/**
 * Message rows of one channel, drawn like a talk's (TalkDlgAdapter) without the unread count.
 * Taps on the photo, image, text and delete views go to the listener with the list as source.
 */
public class ChatDlgListAdapter extends TalkDlgAdapter {
	/** The viewer owns the channel, so others' messages get a delete button too. */
	private boolean ismine = false;

	public ChatDlgListAdapter(Context base) {
		super(base);
	}

	public void setMine(boolean b)
	{
		ismine = b;
		notifyDataSetChanged();
	}

	/** CHT_CNT_SEQ of the newest row, 0 when empty. */
	public int getMaxSeq()
	{
		if (source.size() == 0) return 0;
		return source.get(source.size() - 1).getAsInt("CHT_CNT_SEQ");
	}

	/** CHT_CNT_SEQ of the oldest row, 0 when empty. */
	public int getMinSeq()
	{
		if (source.size() == 0) return 0;
		return source.get(0).getAsInt("CHT_CNT_SEQ");
	}

	/** Drops from list the rows this adapter already holds. */
	public void genDupList(SkyDataList list)
	{
		for (int i = list.size() - 1; i >= 0; i--)
		{
			if (getIndexOf(list.get(i).getAsString("CHT_CNT_SEQ")) >= 0) list.remove(i);
		}
	}

	/** Puts older rows in front. */
	public void addBefore(SkyDataList list)
	{
		source.addAll(0, list);
		notifyDataSetChanged();
	}

	/** Appends newer rows. */
	public void addAfter(SkyDataList list)
	{
		source.addAll(list);
		notifyDataSetChanged();
	}

	/** Position of the row with that CHT_CNT_SEQ, or -1. */
	public int getIndexOf(String cntSeq)
	{
		for (int i = 0; i < source.size(); i++)
		{
			if (source.get(i).isEqual("CHT_CNT_SEQ", cntSeq)) return i;
		}
		return -1;
	}

	/** Removes the row with the CHT_CNT_SEQ of one (a deleted message). */
	public void deleteOne(SkyDataMap one)
	{
		int idx = getIndexOf(one.getAsString("CHT_CNT_SEQ"));
		if (idx >= 0) source.remove(idx);
		notifyDataSetChanged();
	}

	/** Same as deleteOne, for a message deleted by someone else (CHT_CNT_DEL push). */
	public void removeOne(SkyDataMap one)
	{
		deleteOne(one);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View.OnClickListener click = tap(parent, position);
		convertView = messageRow(R.layout.row_chat_dlg, (SkyDataMap) getItem(position), convertView, click);
		convertView.findViewById(R.id.ivUsrYouImg).setOnClickListener(click);
		convertView.findViewById(R.id.butMyDel).setOnClickListener(click);
		// Only the channel owner may delete others' messages.
		View butYouDel = convertView.findViewById(R.id.butYouDel);
		butYouDel.setVisibility(ismine ? View.VISIBLE : View.GONE);
		butYouDel.setOnClickListener(click);
		return convertView;
	}
}
