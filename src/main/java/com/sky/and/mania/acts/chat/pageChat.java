/*
 * One swipe-refreshable page listing chat channels, filtered by the SCR code and hosted by the
 * Chat activity. Each load calls "getChatList" with SCR and, if the host has one, a search token.
 * The reply gets per-row unread counts from the local database through the host, updates the
 * host's own-chat record and fills the adapter. Tapping a row opens the chat dialog for approved
 * members, or ChatView otherwise. isGetting and isLoaded gate the scroll-driven paging.
 */
package com.sky.and.mania.acts.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageChat extends PageFragmentInterface implements View.OnClickListener,
		OnSkyListener, SwipeRefreshLayout.OnRefreshListener
{
	private String tag = "pageChat";
	
	private View myView = null;
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private ChatListAdapter adapter;
	
	private boolean isLoaded = false;
	private boolean isGetting = false;
	/**
	 * Replaced by the constructor's argument and sent as the SCR parameter of every list request.
	 */
	private String SCR = "ALL";
	
	public pageChat(Chat base, String what)
	{
        this.base = base;
        SCR = what;
        // The view is inflated in the constructor, so getFragmentView can return it right away.
        setUpLayout();
    }
	
	private void setUpLayout()
	{
		// layout //		
		myView = LayoutInflater.from(base).inflate(R.layout.page_chat, null);
				
		// list view //
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		adapter = new ChatListAdapter(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
		// swipe refresh layout //
		swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
		swype.setColorScheme(R.color.swipe_color1, 
				R.color.swipe_color2,
		        R.color.swipe_color3, 
		        R.color.swipe_color4);
		swype.setOnRefreshListener(this);
	}	
	
	/**
	 * Clearing this turns off scroll paging in onScroll until it is set true again.
	 */
	public void invalidate() 
	{
		isLoaded = false;
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
		int target = se.obj.getId();
		
		if (target == R.id.lstMain)
		{
			SkyDataMap one = (SkyDataMap)adapter.getItem(se.intValue);
			int stid = ((View)se.objValue).getId();
			
			if (stid == R.id.layRow)
			{				
				// Only rows that are both joined and approved go straight to ChatDlg. Others open
				// ChatView, whose result is delivered to the host with Chat.REQ_ACT_CHATVIEW.
				if (one.isEqual("JON_YN", "Y") && one.isEqual("APR_YN", "Y"))
				{
					// chatting //
					Intent intent = new Intent(base, ChatDlg.class);
					intent.putExtra("DATA", one.toTransString());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					base.startActivity(intent);
				}
				else
				{
					// chat information view //
					Intent intent = new Intent(base, ChatView.class);
					intent.putExtra("DATA", one.toTransString());						
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);						
					base.startActivityForResult(intent, Chat.REQ_ACT_CHATVIEW);
				}
			}
		}
	}

	@Override
	public void viewSelected() 
	{
		// Init - load from server //
		adapter.removeAll();
		loadFromServer();
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		if (view.getId()==R.id.lstMain)
		{
			// Example: with 30 rows and 10 visible, count is 20, so a load starts once the first
			// visible index reaches 20. It also needs no request in flight, more data on the
			// server side, and isLoaded set.
			int count = totalItemCount - visibleItemCount;
			if(firstVisibleItem >= count && totalItemCount != 0&& !isGetting && adapter.getHasMore() && isLoaded)
			{
				// scroll event //
				loadFromServer();
			}
		}
	}

	private void loadFromServer()
	{
		// Cleared again in webResultCallback.
		isGetting = true;
		SkyDataMap wparam = doc.git().getBaseParam();
		wparam.put("SCR", SCR);
		String token = ((Chat)base).getSearchToken();
		// The token is only added when Util.checkSt accepts it; otherwise the request lists
		// without a search.
		if (Util.checkSt(token)) wparam.put("TOKEN", token);			
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getChatList", wparam, true);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onRefresh() 
	{
		loadFromServer();
	}

	@Override
	public void onClick(View v) {
		int tid = v.getId();
		
		if (tid == R.id.layNoti)
		{
			
		}
	}

	@Override
	public View getFragmentView() 
	{
		return myView;
	}

	@Override
	public void destroyFragmentView() 
	{
		
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result, SkyDataMap param) 
	{
		if (id.equals("getChatList"))
		{
			// Both flags are reset before the result code is checked, so failed requests also end
			// the loading state and the spinner.
			isGetting = false;
			swype.setRefreshing(false);
			
			if (resultcode == 1)
			{
				SkyDataList list = result.getAsSkyList("list");
				
				// A search-token request does not prune the local table. A plain request passes
				// afterdel as true, which deletes local rows without USE_YN.
				if (param.checkSt("TOKEN"))
					setNew(list, false);
				else
					setNew(list, true);
				
				SkyDataMap mychat = result.getAsSkyMap("mychat");
				((Chat)base).setMyChat(mychat);				
				
				// The list reaches the adapter only after setNew has written UN_RED_NUM into each
				// row.
				adapter.setList(list);				
			}
			else if (result != null && result.checkSt("ErrSt"))
			{
				Util.toastShort(result.getAsString("ErrSt"));
			}						
			else Util.toastShort(R.string.err_inet_com);
		}			
	}
	
	/**
	 * Recomputes unread counts on the rows the adapter already holds, then redraws them.
	 */
	public void checkNews(boolean afterdel)
	{
		SkyDataList source = adapter.getSource();
		setNew(source, afterdel);
		adapter.notifyDataSetChanged();
	}
	
	private void setNew(SkyDataList list, boolean afterdel)
	{
		// sync check & view set //
		SkyDataList localRows = DbHelper.getInstance().selectForList("selectMyCht");
				
		int i=0;
		for (i=0;i<list.size();i++)
		{
			// Local rows are fetched once, and the host works out each row's unread count against
			// them.
			list.get(i).put("UN_RED_NUM", ((Chat)base).getUnReadThis(list.get(i), localRows));
		}
		
		if (afterdel)
		{
			// delete local chats without USE_YN //
			for (i=0;i<localRows.size();i++)
			{
				// Local rows with no USE_YN value are deleted when pruning.
				if (!localRows.get(i).checkSt("USE_YN"))
				{
					DbHelper.getInstance().excuteSql("deleteCht", localRows.get(i));
				}
			}			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		setDirection();
    }
	
	private void setDirection()
	{
		
	}
}
