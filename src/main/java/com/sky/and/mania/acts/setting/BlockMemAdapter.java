package com.sky.and.mania.acts.setting;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.common.JoinUserAdapter;
import com.sky.and.mania.acts.common.OneMemberView;

/**
 * Blocked member rows: photo, nick and the unblock button. The button fires SkyEvent(list, clicked
 * view, position), on which pageBlock unblocks; the user area opens the member view directly.
 */
public class BlockMemAdapter extends JoinUserAdapter {
	
	public BlockMemAdapter(Context base) {
		super(base);
	}
	
	public void removeAll() {
		source.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = userRow(R.layout.row_block_mem, R.id.butAct, position, convertView, parent);
		final String usrSeq = source.get(position).getAsString("USR_SEQ");
		convertView.findViewById(R.id.layUsr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(base, OneMemberView.class);
				intent.putExtra("TAR_SEQ", usrSeq);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				base.startActivity(intent);
			}
		});
		return convertView;
	}
}
