package com.sky.and.mania.acts.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.SearchDialog;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.util.Util;

/**
 * Channel menu screen: pageChat pages (all channels, my channels) in a ViewPager with toggle tabs,
 * a search token the pages read, and a "my channel" bar that opens my own channel or creates it
 * through ChatForm. Pager position, tabids index and tabs index are the same number.
 */
public class Chat extends CommonActivity implements
ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener
{
	/** pageChat starts ChatView with this request code. */
	static final int REQ_ACT_CHATVIEW = 39500;
	private static final int REQ_ACT_CHATFORM = 39501;

	private TextView hdrToken = null;
	private TextView tvMyChat = null;
	private ViewPager mPager = null;

	private String _cur_token = "";
	/** My own channel from the last getChatList, or null when I have none. */
	private SkyDataMap myChat = null;

	private int tabids[] = {R.id.tabAll, R.id.tabMine};
	private PageFragmentInterface tabs[] = new PageFragmentInterface[tabids.length];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		if (_left_main_menu!=null&&_left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle();
		} else if (Util.checkSt(_cur_token)) {
			// Back first clears an active search.
			setSearchToken("");
		} else {
			goToHomeAndMyFinish();
		}
	}

	public View getFragmentView(int tabnum) {
		return tabs[tabnum].getFragmentView();
	}

	/** The search text pageChat sends as TOKEN; empty means no search. */
	public String getSearchToken() {
		return _cur_token;
	}

	/** Takes mychat of getChatList (null when I own no channel) for the "my channel" bar. */
	public void setMyChat(SkyDataMap mychat) {
		myChat = mychat;
		if (mychat != null) tvMyChat.setText("내 채널 : " + mychat.getAsString("TIT"));
		else tvMyChat.setText(R.string.cht_my_new);
	}

	/**
	 * The local unread count of the server row's channel, 0 without a local row. The matching local
	 * row gets USE_YN so that pageChat's delete pass keeps it.
	 */
	public int getUnReadThis(SkyDataMap row, SkyDataList localRows) {
		for (int i = 0; i < localRows.size(); i++) {
			if (localRows.get(i).isEqual("CHT_SEQ", row.getAsString("CHT_SEQ"))) {
				localRows.get(i).put("USE_YN", "Y");
				return localRows.get(i).getAsInt("UN_RED_NUM");
			}
		}
		return 0;
	}

	/** CHT_CNT push: the local count is already raised, so the shown rows are recounted. */
	public void reloadNewChat(SkyDataMap data) {
		for (int i = 0; i < tabs.length; i++)
			((pageChat)tabs[i]).checkNews(false);
	}

	/** CHT_DEL push: the local row is already gone; the current page reloads without it. */
	public void removeCht(SkyDataMap data) {
		tabs[mPager.getCurrentItem()].viewSelected();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		tabs[position].viewSelected();
		for(int i=0;i<tabids.length;i++)
			((ToggleButton)findViewById(tabids[i])).setOnOff(i==position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A channel just joined (ChatView) or created (ChatForm) opens at once. Other results,
		// DELETE_CHAT included, show in the reload that doResume runs next.
		if ((requestCode == REQ_ACT_CHATVIEW && resultCode == ChatView.RES_CHAT_IN)
				|| (requestCode == REQ_ACT_CHATFORM && resultCode == ChatForm.RES_CHAT_NEW)) {
			openChatDlg(data.getStringExtra("DATA"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void openChatDlg(String data) {
		Intent intent = new Intent(this, ChatDlg.class);
		intent.putExtra("DATA", data);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void setLayout()
	{
		setContentView(R.layout.act_chat);

		findViewById(R.id.hdrMenu).setOnClickListener(this);
		findViewById(R.id.hdrSearch).setOnClickListener(this);
		hdrToken = (TextView)findViewById(R.id.hdrToken);
		tvMyChat = (TextView)findViewById(R.id.tvMyChat);
		findViewById(R.id.layMyChat).setOnClickListener(this);
		for (int i = 0; i < tabids.length; i++)
			findViewById(tabids[i]).setOnClickListener(this);

		// Fills tabs before the pager asks for their views.
		tabs[0] = new pageChat(this, "ALL");
		tabs[1] = new pageChat(this, "MINE");

		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return tabs.length;
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = getFragmentView(position);
				container.addView(v);
				return v;
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View)object);
				tabs[position].destroyFragmentView();
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		mPager.setOnPageChangeListener(this);
		makeSlideMenu();
	}

	private void setSearchToken(String token) {
		_cur_token = token;
		hdrToken.setText(token);
		onPageSelected(mPager.getCurrentItem());
	}

	@Override
	public void doResume() {
		// ViewPager does not report its first page, so each resume selects the current one.
		onPageSelected(mPager.getCurrentItem());
	}
	@Override
	public void doPause(){
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int tid=v.getId();

		for(int i=0;i<tabids.length;i++) {
			if(tid==tabids[i] && mPager.getCurrentItem()!=i)
				mPager.setCurrentItem(i);
		}
		if(tid==R.id.hdrMenu) {
			_left_main_menu.toggle();
		}
		else if(tid==R.id.hdrSearch) {
			new SearchDialog(this, _cur_token).setOnDismissListener(this);
		}
		else if(tid==R.id.layMyChat) {
			if (myChat != null) openChatDlg(myChat.toTransString());
			else {
				Intent intent = new Intent(this, ChatForm.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, REQ_ACT_CHATFORM);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		SkyDataMap res = ((SearchDialog)dialog).getResponse();
		if (!res.isEqual("RESULT", "CANCEL")) setSearchToken(res.getAsString("TOKEN"));
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result, SkyDataMap param) {
	}

}
