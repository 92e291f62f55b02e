/*
 * Turns push payloads, which arrive as key/value maps, into local database changes and alerts the
 * user can see, choosing what to do by the SEP_WHAT kind. Each kind is handled in two steps. First
 * a ...Gcm method runs on the thread that delivers the payload: it does the database writes and,
 * for talk kinds, a web fetch of changed data, then posts a Message. The Message's what code
 * selects the matching ...Gui method in handleMessage, which runs on the looper this Handler was
 * bound to when git() first created it. The Gui step checks CommonActivity.getCurrentAct() and
 * then does one of three things: refreshes that screen, calls Util.vibeRing and shows a toast, or
 * launches a popup activity and posts a status-bar notification. Notification ids are a base
 * constant plus the related sequence number, and the public clear methods cancel them by the same
 * formula.
 */
package com.sky.and.mania.acts.talk;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.chat.Chat;
import com.sky.and.mania.acts.chat.ChatDlg;
import com.sky.and.mania.acts.chat.ChatView;
import com.sky.and.mania.acts.common.NotiPop;
import com.sky.and.mania.acts.common.TalkDlg;
import com.sky.and.mania.acts.common.TalkNotiPop;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * A Handler subclass, so the UI half of each kind is queued by sendMessage and run later by
 * handleMessage, off the delivering thread.
 */
public class PushProcessor extends Handler {
    
    /**
     * Tag for the Log.d calls that dump incoming payloads.
     */
    private String        tag       = "PushProcessor";
    
    /**
     * The one shared instance, created lazily by git(); the constructor is private, so git() is
     * the only way to get it.
     */
    private static PushProcessor     tp          = null;
    
    /**
     * Notification id used for every generic push message with no sequence added, so each new one
     * replaces the previous one; clearMsgNoti cancels it.
     */
    public static final int    MSG_NOTI_PUT   = 305211;
    /**
     * Base for comment notifications; BRD_SEQ is added, so BRD_SEQ 7 gives id 905218.
     */
    public static final int    SAT_NOTI_PUT   = 905211;
    /**
     * Base shared by friend-post, board-news and notice alerts; each adds BRD_SEQ, so those kinds
     * for the same sequence share one id and a later one replaces an earlier one.
     */
    public static final int    FRD_BRD_NOTI_PUT   = 405211;
    /**
     * Base for talk notifications; TLK_SEQ is added in pushTlkNoti, and clearTlkNoti uses the same
     * sum.
     */
    public static final int    TLK_NOTI_PUT   = 805211;
    /**
     * Fixed id for app-suggestion notifications, so only the latest suggestion stays shown.
     */
    public static final int    APP_NOTI_PUT   = 605211;
    /**
     * Base for chat notifications; CHT_SEQ is added, and clearChtNoti cancels the same sum.
     */
    public static final int    CHT_CNT_NOTI_PUT   = 705211;
    
    /**
     * Message.what codes used only inside this class: each Gcm method posts one code, and
     * handleMessage maps it back to the matching Gui method.
     */
    private static final int   PUS_MSG = 99;
    private static final int   TLK = 0;
    private static final int   TLK_RED = 1;
    private static final int   TLK_INV = 2;
    private static final int   SAT_ADD = 3;
    private static final int   FRD_BRD = 4;
    private static final int   NOTI = 5;
    private static final int   APP = 6;
    private static final int   BRD_NOTI = 8;
    private static final int   CHT_CNT = 9;
    private static final int   CHT_CNT_DEL = 10;
    private static final int   CHT_DEL = 11;
    
    private PushProcessor() {}
    
    /**
     * Compares SEP_WHAT against fixed kind names; a missing or unmatched kind does nothing. The
     * selected Gcm method runs on the caller's thread, including any database and web work it
     * does.
     */
    public void doProcessForGcm(SkyDataMap msg)
    { 
        Log.d(tag, msg.toString());
        if(msg.isEqual("SEP_WHAT", "TLK")) processTlkGcm(msg); 
        else if(msg.isEqual("SEP_WHAT", "TLK_RED")) processTlkRedGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "TLK_INV")) processTlkInvGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "SAT_ADD")) processSatAddGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "FRD_BRD")) processFrdBrdGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "NOTI")) processNotiGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "APP")) processAppGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "BRD_NOTI")) processBrdNotiGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "CHT_CNT")) processChtCntGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "CHT_CNT_DEL")) processChtCntDelGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "CHT_DEL")) processChtDelGcm(msg);
        else if(msg.isEqual("SEP_WHAT", "PUS_MSG")) processPusMsgGcm(msg);
    }
    
    /**
     * msg.obj is always the SkyDataMap posted by a Gcm method (for talk kinds a wrapper map); a
     * what code with no branch is ignored.
     */
    @Override
    public void handleMessage(Message msg)
    {
        if(msg.what == TLK) processTlkGui((SkyDataMap)msg.obj);
        else if(msg.what == TLK_RED) processTlkRedGui((SkyDataMap)msg.obj);
        else if(msg.what == TLK_INV) processTlkInvGui((SkyDataMap)msg.obj);
        else if(msg.what == SAT_ADD) processSatAddGui((SkyDataMap)msg.obj);
        else if(msg.what == FRD_BRD) processFrdBrdGui((SkyDataMap)msg.obj);
        else if(msg.what == NOTI) processNotiGui((SkyDataMap)msg.obj);
        else if(msg.what == APP) processAppGui((SkyDataMap)msg.obj);
        else if(msg.what == BRD_NOTI) processBrdNotiGui((SkyDataMap)msg.obj);
        else if(msg.what == CHT_CNT) processChtCntGui((SkyDataMap)msg.obj);
        else if(msg.what == CHT_CNT_DEL) processChtCntDelGui((SkyDataMap)msg.obj);
        else if(msg.what == CHT_DEL) processChtDelGui((SkyDataMap)msg.obj);
        else if(msg.what == PUS_MSG) processPusMsgGui((SkyDataMap)msg.obj);
    }
    
    /**
     * Generic push messages need no storage, so the payload is only passed on to the UI step.
     */
    private void processPusMsgGcm(SkyDataMap data)
    {
        Message msg = new Message();
        msg.obj = data;
        msg.what = PUS_MSG;
        sendMessage(msg);
    }
    
    /**
     * Picks the screen the message belongs to. If that screen is showing, it receives the data
     * directly; otherwise the user gets a toast and a notification under MSG_NOTI_PUT.
     */
    private void processPusMsgGui(SkyDataMap data)
    {
        String clsname = data.getAsString("CLS");
        
        // The fallback applies only when CLS is blank and at least one main menu exists; otherwise
        // CLS is kept as it is, even when blank.
        if(Util.checkSt(clsname) == false && doc.git().getMainMenus() != null && doc.git().getMainMenus().size() != 0)
        {
            SkyDataMap fmenu = doc.git().getMainMenus().get(0);
            clsname = fmenu.getAsString("menu_class");
            
            if(fmenu.checkSt("addst") == true)
            {
                // addst holds pipe-separated key=value pairs, which are copied into the payload so
                // they travel to the screen or the notification.
                String[] extras = fmenu.getAsString("addst").split("\\|");
                
                for(int i = 0 ;i < extras.length ; i++)
                {
                    // "tab=2|mode" gives tab="2" and mode=""; "a=b=c" stores only "b" for a,
                    // because only pair[1] is read.
                    String[] pair = extras[i].split("=");
                    String key = pair[0];
                    String value = "";
                    if(pair.length > 1) value = pair[1];
                    data.put(key, value);
                }
            }
        }
        
        // Set before any branch, because both pushMsgFromPush and pushNoti read CLASS_NAME and
        // NOTI_NUM from the same map.
        data.put("CLASS_NAME", clsname);
        data.put("NOTI_NUM", MSG_NOTI_PUT);
        
        if(CommonActivity.getCurrentAct() != null)
        {
            // The full class name of the current activity is compared; only an exact match
            // delivers the data in place, with no toast and no notification.
            if(CommonActivity.getCurrentAct().getClass().getName().equals(clsname) == false)
            {
                Util.vibeRing(true, false);
                Util.toastLong(data.getAsString("CNT"));
                pushNoti("매니아 알림", data);
            }
            else
            {
                Util.vibeRing(true, false);
                ((CommonActivity)CommonActivity.getCurrentAct()).pushMsgFromPush(data);
            }
        }
        else
        {
            // With no current activity the handling is the same as for a different screen: toast
            // plus notification.
            Util.vibeRing(true, false);
            Util.toastLong(data.getAsString("CNT"));
            pushNoti("매니아 알림", data);
        }
    }
    
    private void processTlkGcm(SkyDataMap data)
    {
        // If the count row is already stored locally, the push was already handled, so nothing is
        // fetched or posted.
        SkyDataMap tlkcnt = DbHelper.getInstance().selectForMap("selectTlkCnt_cntseq", data);
        if(tlkcnt == null)
        {
            SkyDataMap wparam = doc.git().getBaseParam();
            wparam.put("CHK_DAT", doc.git().getChkDat());
            // Fetches everything changed since the stored check date, so one push can bring
            // several talks and count rows.
            SkyDataMap result = SkyWebServiceCaller.callSyncWebService("maniam", "getChkDatas", wparam);
        
            // Any ResultCode other than 1 leaves the database and the UI untouched.
            if(result.getAsInt("ResultCode") == 1)
            {
                SkyDataList tlklist = result.getAsSkyList("tlklist");
                SkyDataList cntlist = result.getAsSkyList("tlkcntlist");
                
                // Stored before posting, so the Gui step's loadFromLocal and loadTlkListFromLocal
                // calls already see the new rows.
                processTlkDataToDb(result.getAsString("CHK_DAT"), tlklist, cntlist);
                
                SkyDataMap obj = new SkyDataMap();
                // The original pushed payload travels as tlkcnt and drives the alert; the lists
                // only decide which screens reload.
                obj.put("tlkcnt", data);
                obj.put("tlklist", tlklist);
                obj.put("cntlist", cntlist);
                
                Message msg = new Message();
                msg.obj = obj;
                msg.what = TLK;
                sendMessage(msg);
            }
        }
    }
    
    private void processTlkGui(SkyDataMap obj)
    {
        // The wrapper is built by processTlkGcm, processTlkInvGcm or processTlk; tlkcnt can be
        // null when processTlk is called with null.
        SkyDataMap tlkcnt = obj.getAsSkyMap("tlkcnt");
        SkyDataList tlklist = obj.getAsSkyList("tlklist");
        SkyDataList cntlist = obj.getAsSkyList("cntlist");
        
        if(tlkcnt != null)
        {
            // A popup and notification are wanted only for a count row that names a sender
            // (USR_SEQ).
            boolean iscntNpros = tlkcnt != null && tlkcnt.checkSt("USR_SEQ") == true;
            
            if(iscntNpros == true) {
                SkyDataMap localTlk = DbHelper.getInstance().selectForMap("selectTlk_Tlkseq", tlkcnt);
                
                // MUL_YN is copied from the local talk so the alert methods can choose between
                // group and one-to-one settings; an unknown talk counts as one-to-one.
                if(localTlk == null) tlkcnt.put("MUL_YN", 'N');
                else tlkcnt.put("MUL_YN", localTlk.getAsString("MUL_YN"));
            }
            
            // Every branch under a current activity sets iscntNpros to false, so the popup and
            // notification at the end happen only when no activity is current.
            if(CommonActivity.getCurrentAct() != null)
            {
                if(CommonActivity.getCurrentAct() instanceof Talk)
                {
                    // The talk list reloads only when the fetch brought talk rows.
                    if(tlklist != null && tlklist.size() > 0 ) {
                        ((Talk)CommonActivity.getCurrentAct()).loadTlkListFromLocal();
                    }
                    
                    iscntNpros = false;
                }
                else if(CommonActivity.getCurrentAct() instanceof TalkDlg)
                {
                    SkyDataMap tlk = ((TalkDlg)CommonActivity.getCurrentAct()).getCurruntTlk();
                    if(tlk != null)
                    {
                        if(cntlist != null && cntlist.size() > 0)
                        {
                            // Reloads the open dialog once if any fetched count row belongs to the
                            // talk it shows.
                            for(int i = 0 ; i < cntlist.size() ; i ++) 
                            {
                                if(tlk.isEqual("TLK_SEQ", cntlist.getAsMap(i).getAsString("TLK_SEQ")) == true)
                                {
                                    ((TalkDlg)CommonActivity.getCurrentAct()).loadFromLocal();
                                    break;
                                }
                            }
                        }
                        
                        // A message for the talk on screen uses the in-view alert settings; a
                        // message for another talk uses the not-in-view settings plus a toast.
                        if(tlkcnt != null && tlk.isEqual("TLK_SEQ", tlkcnt.getAsString("TLK_SEQ")) == true)
                        {
                            tlkAlertInDlg(tlkcnt);
                        }
                        else if(tlkcnt != null)
                        {
                            tlkAlertInPakage(tlkcnt);
                        }
                        
                        iscntNpros = false;
                    }
                    else
                    {
                        // A TalkDlg with no current talk is treated like any other screen.
                        tlkAlertInPakage(tlkcnt);
                        iscntNpros = false;
                    }
                }
                else
                {
                    tlkAlertInPakage(tlkcnt);
                    iscntNpros = false;
                }
                
                ((CommonActivity)CommonActivity.getCurrentAct()).touchBadge();
            }
            
            // Reached as true only with no current activity and a sender present.
            if(iscntNpros == true) pushTlkNotiAndPop(tlkcnt);
        }
    }
    
    /**
     * Same fetch-and-store path as processTlkGcm, but it posts TLK_INV so the UI also refreshes
     * members.
     */
    private void processTlkInvGcm(SkyDataMap data)
    {
        SkyDataMap tlkcnt = DbHelper.getInstance().selectForMap("selectTlkCnt_cntseq", data);
        if(tlkcnt == null)
        {
            SkyDataMap wparam = doc.git().getBaseParam();
            wparam.put("CHK_DAT", doc.git().getChkDat());
            SkyDataMap result = SkyWebServiceCaller.callSyncWebService("maniam", "getChkDatas", wparam);
        
            if(result.getAsInt("ResultCode") == 1)
            {
                SkyDataList tlklist = result.getAsSkyList("tlklist");
                SkyDataList cntlist = result.getAsSkyList("tlkcntlist");
                
                processTlkDataToDb(result.getAsString("CHK_DAT"), tlklist, cntlist);
                
                SkyDataMap obj = new SkyDataMap();
                obj.put("tlkcnt", data);
                obj.put("tlklist", tlklist);
                obj.put("cntlist", cntlist);
                
                Message msg = new Message();
                msg.obj = obj;
                msg.what = TLK_INV;
                sendMessage(msg);
            }
        }
    }
    
    private void processTlkInvGui(SkyDataMap obj)
    {
        // Runs the full talk handling first, including alerts and badge, then adds the member
        // refresh.
        processTlkGui(obj);
        
        SkyDataMap tlkcnt = obj.getAsSkyMap("tlkcnt");
        
        if(CommonActivity.getCurrentAct() != null)
        {
            if(CommonActivity.getCurrentAct() instanceof TalkDlg)
            {
                SkyDataMap tlk = ((TalkDlg)CommonActivity.getCurrentAct()).getCurruntTlk();
                if(tlk != null && tlkcnt != null)
                {
                    // resetJonUsr runs only when the invitation is for the talk open in the
                    // dialog.
                    if(tlk.isEqual("TLK_SEQ", tlkcnt.getAsString("TLK_SEQ")) == true)
                    {
                        ((TalkDlg)CommonActivity.getCurrentAct()).resetJonUsr();
                    }
                }
            }
            
            ((CommonActivity)CommonActivity.getCurrentAct()).touchBadge();
        }
    }
    
    /**
     * Unlike the other talk kinds there is no local lookup first: every read receipt triggers a
     * fetch.
     */
    private void processTlkRedGcm(SkyDataMap data)
    {
        SkyDataMap wparam = doc.git().getBaseParam();
        wparam.put("CHK_DAT", doc.git().getChkDat());
        SkyDataMap result = SkyWebServiceCaller.callSyncWebService("maniam", "getChkDatas", wparam);
    
        if(result.getAsInt("ResultCode") == 1)
        {
            SkyDataList tlklist = result.getAsSkyList("tlklist");
            SkyDataList cntlist = result.getAsSkyList("tlkcntlist");
            
            processTlkDataToDb(result.getAsString("CHK_DAT"), tlklist, cntlist);
            
            // The database is updated even without TLK_SEQ; only the screen refresh needs it.
            if(data.checkSt("TLK_SEQ"))
            {
                SkyDataMap obj = new SkyDataMap();
                obj.put("tlk", data);
                
                Message msg = new Message();
                msg.obj = obj;
                msg.what = TLK_RED;
                sendMessage(msg);
            }
        }
    }
    
    private void processTlkRedGui(SkyDataMap obj)
    {
        SkyDataMap tlk = obj.getAsSkyMap("tlk");
        
        if(CommonActivity.getCurrentAct() != null)
        {
            // The Talk list always reloads; a dialog reloads only if it shows the same TLK_SEQ.
            if(CommonActivity.getCurrentAct() instanceof Talk)
            {
                ((Talk)CommonActivity.getCurrentAct()).loadTlkListFromLocal();
            }
            else if(CommonActivity.getCurrentAct() instanceof TalkDlg)
            {
                SkyDataMap tlks = ((TalkDlg)CommonActivity.getCurrentAct()).getCurruntTlk();
                
                if(tlks != null && tlk != null)
                {
                    if(tlks.isEqual("TLK_SEQ", tlk.getAsString("TLK_SEQ")) == true)
                    {
                        ((TalkDlg)CommonActivity.getCurrentAct()).loadFromLocal();
                    }
                }
            }
        }
    }
    
    private void processAppGcm(SkyDataMap data)
    {
        
        Log.d(tag, data.toString());
        
        // The copyField calls map the kind-specific key and the kind onto the common REL_SEQ and
        // SEP_KEY pair that insertBasAlm stores, the same for every basic alarm kind.
        data.copyField("APP_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");
        data.put("CNT", data.getAsString("APP_NM") + "어플을 추천합니다.");
        
        // The alarm row is written on the delivering thread, before the UI step is queued.
        DbHelper.getInstance().excuteSql("insertBasAlm", data);
        
        Message msg = new Message();
        msg.obj = data;
        msg.what = APP;
        sendMessage(msg);
    }
    
    private void processAppGui(SkyDataMap data)
    {
        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        
        // Set before toTransString, so the popup extra and the notification both carry the target
        // screen and id.
        data.put("CLASS_NAME", "com.sky.and.mania.acts.etcs.Suggest");
        data.put("NOTI_NUM", APP_NOTI_PUT);
        
        intent.putExtra("DATA", data.toTransString());
        
        
        // Request code 0 with FLAG_ONE_SHOT; send() launches NotiPop at once. A CanceledException
        // is only printed, and the notification is still posted.
        PendingIntent pendingIntent = PendingIntent.getActivity(doc.getApplication(), 0, 
                intent, PendingIntent.FLAG_ONE_SHOT);
        
        try
        {
            pendingIntent.send();
        }
        catch(CanceledException e)
        {
            e.printStackTrace();
        }
        
        SkyDataMap myinfo = doc.git().getMyInfo();
        // Settings are compared to "Y", so a missing basic-alarm setting counts as off.
        Util.vibeRing(myinfo.isEqual("ALM_BAS_VIB", "Y"), myinfo.isEqual("ALM_BAS_SND", "Y"));
        pushNoti("매니아 어플 추천 알림", data);
        
        // Only the app kind refreshes the badge here.
        if(CommonActivity.getCurrentAct() != null) ((CommonActivity)CommonActivity.getCurrentAct()).touchBadge();
    }
    
    private void processNotiGcm(SkyDataMap data)
    {
        data.copyField("BRD_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");
        // For notices the shown text is the title TIT.
        data.put("CNT", data.getAsString("TIT"));
        
        DbHelper.getInstance().excuteSql("insertBasAlm", data);
        
        Message msg = new Message();
        msg.obj = data;
        msg.what = NOTI;
        sendMessage(msg);
    }
    
    private void processNotiGui(SkyDataMap data)
    {
        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        
        data.put("CLASS_NAME", "com.sky.and.mania.acts.etcs.NoticeView");
        // BRD_SEQ 7 gives 405218, the same id a board-news or friend-post alert for sequence 7
        // would use.
        data.put("NOTI_NUM", FRD_BRD_NOTI_PUT + data.getAsInt("BRD_SEQ") );
        
        intent.putExtra("DATA", data.toTransString());
        
        
        PendingIntent pendingIntent = PendingIntent.getActivity(doc.getApplication(), 0, 
                intent, PendingIntent.FLAG_ONE_SHOT);
        
        try
        {
            pendingIntent.send();
        }
        catch(CanceledException e)
        {
            e.printStackTrace();
        }
        
        SkyDataMap myinfo = doc.git().getMyInfo();
        Util.vibeRing(myinfo.isEqual("ALM_BAS_VIB", "Y"), myinfo.isEqual("ALM_BAS_SND", "Y"));
        pushNoti("매니아 공지 알림", data);
    }
    
    private void processBrdNotiGcm(SkyDataMap data)
    {
        Log.d(tag, data.toString());
        
        data.copyField("BRD_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");
        // Board news has fixed text; only BRD_SEQ identifies the post.
        data.put("CNT", "게시글에 새로운 소식이 있습니다.");
        
        DbHelper.getInstance().excuteSql("insertBasAlm", data);
        
        Message msg = new Message();
        msg.obj = data;
        msg.what = BRD_NOTI;
        sendMessage(msg);
    }
    
    private void processBrdNotiGui(SkyDataMap data)
    {
        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        
        data.put("CLASS_NAME", "com.sky.and.mania.acts.board.BoardView");
        // Opens BoardView and shares the id base with friend posts, so clearBrdNoti removes it.
        data.put("NOTI_NUM", FRD_BRD_NOTI_PUT + data.getAsInt("BRD_SEQ") );
        
        intent.putExtra("DATA", data.toTransString());
        
        
        PendingIntent pendingIntent = PendingIntent.getActivity(doc.getApplication(), 0, 
                intent, PendingIntent.FLAG_ONE_SHOT);
        
        try
        {
            pendingIntent.send();
        }
        catch(CanceledException e)
        {
            e.printStackTrace();
        }
        
        SkyDataMap myinfo = doc.git().getMyInfo();
        Util.vibeRing(myinfo.isEqual("ALM_BAS_VIB", "Y"), myinfo.isEqual("ALM_BAS_SND", "Y"));
        pushNoti("매니아 게시글 알림", data);
    }
    
    private void processFrdBrdGcm(SkyDataMap data)
    {
        Log.d(tag, data.toString());
        
        data.copyField("BRD_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");
        // The text is built from NICK; a missing NICK is joined in as whatever getAsString
        // returns.
        data.put("CNT", data.getAsString("NICK")+"님이 게시글을 작성하였습니다.");
        
        DbHelper.getInstance().excuteSql("insertBasAlm", data);
        
        Message msg = new Message();
        msg.obj = data;
        msg.what = FRD_BRD;
        sendMessage(msg);
    }
    
    private void processFrdBrdGui(SkyDataMap data)
    {
        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        
        data.put("CLASS_NAME", "com.sky.and.mania.acts.board.BoardView");
        // Same id formula as board news, so a friend post and board news for the same post replace
        // each other.
        data.put("NOTI_NUM", FRD_BRD_NOTI_PUT + data.getAsInt("BRD_SEQ") );
        
        intent.putExtra("DATA", data.toTransString());
        
        
        PendingIntent pendingIntent = PendingIntent.getActivity(doc.getApplication(), 0, 
                intent, PendingIntent.FLAG_ONE_SHOT);
        
        try
        {
            pendingIntent.send();
        }
        catch(CanceledException e)
        {
            e.printStackTrace();
        }
        
        SkyDataMap myinfo = doc.git().getMyInfo();
        Util.vibeRing(myinfo.isEqual("ALM_BAS_VIB", "Y"), myinfo.isEqual("ALM_BAS_SND", "Y"));
        pushNoti("매니아 게시글 알림", data);
    }
    
    private void processSatAddGcm(SkyDataMap data)
    {
        Log.d(tag, data.toString());
        
        data.copyField("BRD_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");
        // Comment alerts use the NICK of the commenter and store under the common alarm columns.
        data.put("CNT", data.getAsString("NICK")+"님이 댓글을 남겼습니다.");
        
        DbHelper.getInstance().excuteSql("insertBasAlm", data);
        
        Message msg = new Message();
        msg.obj = data;
        msg.what = SAT_ADD;
        sendMessage(msg);
    }
    
    private void processSatAddGui(SkyDataMap data)
    {
        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        
        data.put("CLASS_NAME", "com.sky.and.mania.acts.board.BoardView");
        // Uses SAT_NOTI_PUT, so a comment alert and a post alert for the same BRD_SEQ (905218 and
        // 405218 for 7) can be shown together; clearBrdNoti cancels both.
        data.put("NOTI_NUM", SAT_NOTI_PUT + data.getAsInt("BRD_SEQ") );
        
        intent.putExtra("DATA", data.toTransString());
        
        PendingIntent pendingIntent = PendingIntent.getActivity(doc.getApplication(), 0, 
                        intent, PendingIntent.FLAG_ONE_SHOT);
        try
        {
            pendingIntent.send();
        }
        catch(CanceledException e)
        {
            e.printStackTrace();
        }
        
        SkyDataMap myinfo = doc.git().getMyInfo();
        Util.vibeRing(myinfo.isEqual("ALM_BAS_VIB", "Y"), myinfo.isEqual("ALM_BAS_SND", "Y"));
        pushNoti("매니아 댓글 알림", data);
    }
    
    private void processChtCntGcm(SkyDataMap data)
    {
        // Updates the unread counter: with no local chat row it starts at 1 with alerts on;
        // otherwise, for example, 3 becomes 4 and the stored ALM_YN is kept.
        SkyDataMap dbobj = DbHelper.getInstance().selectForMap("selectCht_chtseq", data);
        if(dbobj == null)
        {
            data.put("UN_RED_NUM", 1);
            data.put("ALM_YN", "Y");
        }
        else
        {
            data.put("UN_RED_NUM", dbobj.getAsInt("UN_RED_NUM") + 1);
            data.put("ALM_YN", dbobj.getAsString("ALM_YN"));
        }
        
        // The updated counter and alert flag are written before the UI step reads ALM_YN from the
        // same map.
        DbHelper.getInstance().excuteSql("touchCht", data);
        
        Message msg = new Message();
        msg.obj = data;
        msg.what = CHT_CNT;
        sendMessage(msg);
    }
    
    private void processChtCntGui(SkyDataMap data)
    {
        if(data != null) 
        {
            SkyDataMap myinfo = doc.git().getMyInfo();
            
            if(CommonActivity.getCurrentAct() != null)
            {
                if(CommonActivity.getCurrentAct() instanceof Chat)
                {
                    ((Chat)CommonActivity.getCurrentAct()).reloadNewChat(data);
                    // Chat settings are tested as not equal to "N", so a missing setting means on,
                    // the opposite of the "Y" tests used for talks and basic alarms.
                    if(data.isEqual("ALM_YN", "Y")) Util.vibeRing(!(myinfo.isEqual("CHT_N_VIB", "N")), !(myinfo.isEqual("CHT_N_SND", "N")));
                }
                else if(CommonActivity.getCurrentAct() instanceof ChatDlg)
                {
                    SkyDataMap chat = ((ChatDlg)CommonActivity.getCurrentAct()).getCurruntChat();
                    if(chat != null)
                    {
                        // A dialog showing another channel gets only the badge refresh below, with
                        // no alert.
                        if(chat.isEqual("CHT_SEQ", data.getAsString("CHT_SEQ")) == true)
                        {
                            // The open channel uses the in-view CHT_V_* settings, and
                            // loadNewFromServer(false) pulls the new message.
                            if(data.isEqual("ALM_YN", "Y")) Util.vibeRing(!(myinfo.isEqual("CHT_V_VIB", "N")), !(myinfo.isEqual("CHT_V_SND", "N")));
                            ((ChatDlg)CommonActivity.getCurrentAct()).loadNewFromServer(false);
                        }
                    }                    
                }
                else
                {
                    if(data.isEqual("ALM_YN", "Y")) Util.vibeRing(!(myinfo.isEqual("CHT_N_VIB", "N")), !(myinfo.isEqual("CHT_N_SND", "N")));
                    // The toast shows even when ALM_YN is not "Y"; only the vibeRing call is
                    // gated.
                    Util.toastLong(data.getAsString("NICK") + ":" + data.getAsString("CNT"));
                }
                
                ((CommonActivity)CommonActivity.getCurrentAct()).touchBadge();
            }
            else
            {
                // With no current activity both the toast and the notification depend on ALM_YN.
                if(data.isEqual("ALM_YN", "Y")) Util.toastLong(data.getAsString("NICK") + ":" + data.getAsString("CNT"));
                
                // USR_SEQ is removed before the payload is serialized into the notification intent
                // for ChatDlg.
                data.remove("USR_SEQ");
                data.put("CLASS_NAME", "com.sky.and.mania.acts.chat.ChatDlg");
                // CHT_SEQ 12 gives 705223, the id clearChtNoti(12) cancels.
                data.put("NOTI_NUM", CHT_CNT_NOTI_PUT + data.getAsInt("CHT_SEQ"));
                
                if(data.isEqual("ALM_YN", "Y"))
                {
                    Util.vibeRing(!(myinfo.isEqual("CHT_N_VIB", "N")), !(myinfo.isEqual("CHT_N_SND", "N")));
                    pushNoti("채널에 새 메시지가 왔습니다.", data);
                }
            }
        }
    }
    
    /**
     * Nothing is stored for a count deletion; only an open dialog on that channel reacts.
     */
    private void processChtCntDelGcm(SkyDataMap data)
    {
        Message msg = new Message();
        msg.obj = data;
        msg.what = CHT_CNT_DEL;
        sendMessage(msg);
    }
    
    private void processChtCntDelGui(SkyDataMap data)
    {
        if(data != null) 
        {
            if(CommonActivity.getCurrentAct() != null)
            {
                if(CommonActivity.getCurrentAct() instanceof ChatDlg)
                {
                    SkyDataMap chat = ((ChatDlg)CommonActivity.getCurrentAct()).getCurruntChat();
                    if(chat != null)
                    {
                        if(chat.isEqual("CHT_SEQ", data.getAsString("CHT_SEQ")) == true)
                        {
                            ((ChatDlg)CommonActivity.getCurrentAct()).removeChtCnt(data);
                        }
                    }
                }
            }
        }
    }
    
    private void processChtDelGcm(SkyDataMap data)
    {
        // The local chat row is deleted before the UI step, so screens that reload from the
        // database no longer see it.
        DbHelper.getInstance().excuteSql("deleteCht", data);
        
        Message msg = new Message();
        msg.obj = data;
        msg.what = CHT_DEL;
        sendMessage(msg);
    }
    
    private void processChtDelGui(SkyDataMap data)
    {
        Log.d(tag, "processChtDelGui : " + data);
        if(data != null) 
        {
            if(CommonActivity.getCurrentAct() != null)
            {
                if(CommonActivity.getCurrentAct() instanceof ChatDlg)
                {
                    SkyDataMap chat = ((ChatDlg)CommonActivity.getCurrentAct()).getCurruntChat();
                    if(chat != null)
                    {
                        // Only a dialog showing the deleted channel is closed and a toast shown;
                        // list screens drop the channel through removeCht.
                        if(chat.isEqual("CHT_SEQ", data.getAsString("CHT_SEQ")) == true)
                        {
                            ((ChatDlg)CommonActivity.getCurrentAct()).finish();
                            Util.toastLong("채널이 삭제 되었습니다.");
                        }
                    }
                }
                else if(CommonActivity.getCurrentAct() instanceof Chat)
                {
                    ((Chat)CommonActivity.getCurrentAct()).removeCht(data);
                }
                else if(CommonActivity.getCurrentAct() instanceof ChatView)
                {
                    ((ChatView)CommonActivity.getCurrentAct()).removeCht(data);
                }
            }
        }
    }
    
    /**
     * Adds FROM_POP to the caller's map before serializing it. NOTI_NUM is both the notification
     * id and the request code, so a second call with the same NOTI_NUM replaces the first.
     */
    public void pushNoti(String title, SkyDataMap data)
    {
        Application app = doc.getApplication();
        NotificationManager mNM = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        
        data.put("FROM_POP", "Y");
        
        try
        {
            // CLASS_NAME must name a loadable class; otherwise Class.forName throws, the catch
            // below returns, and no notification is shown.
            Intent dlgintent = new Intent(app, Class.forName(data.getAsString("CLASS_NAME")));
            dlgintent.putExtra("POP_DATA", data.toTransString());
            
            // The request code is NOTI_NUM with FLAG_CANCEL_CURRENT. PendingIntent matching ignores
            // extras, so only a new notification that replaces this one cancels its pending intent.
            PendingIntent pintent = PendingIntent.getActivity(app, data.getAsInt("NOTI_NUM"), dlgintent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            Notification noti = new NotificationCompat.Builder(app)
                .setContentTitle(title)
                .setContentText(data.getAsString("CNT"))
                .setSmallIcon(R.drawable.noti_mania_tlk)
                .setAutoCancel(false)
                .setContentIntent(pintent).build();
            
            // setAutoCancel(false) is overridden here by OR-ing FLAG_AUTO_CANCEL into the built
            // notification, so tapping still dismisses it.
            noti.flags = noti.flags | Notification.FLAG_AUTO_CANCEL;
            mNM.notify(data.getAsInt("NOTI_NUM"), noti);
        }
        catch(Exception e)
        {
            // Every exception in building or posting ends the call quietly; the caller gets no
            // signal.
            return;
        }
        
    }
    
    public void clearChtNoti(int cht_seq)
    {
        NotificationManager mNM = ((NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Uses the same sum as processChtCntGui, so clearChtNoti(12) removes id 705223.
        mNM.cancel(CHT_CNT_NOTI_PUT + cht_seq);
    }
    
    public void clearTlkNoti(int tlk_seq)
    {
        NotificationManager mNM = ((NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        mNM.cancel(TLK_NOTI_PUT + tlk_seq);
    }
    
    public void clearMsgNoti()
    {
        ((NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MSG_NOTI_PUT);
    }
    
    public void clearBrdNoti(int brd_seq)
    {
        NotificationManager mNM = ((NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Removes both the comment alert and the post alert for the board sequence, because they
        // use different bases.
        mNM.cancel(SAT_NOTI_PUT + brd_seq);
        mNM.cancel(FRD_BRD_NOTI_PUT + brd_seq);
    }
    
    public void clearAppNoti()
    {
        ((NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(APP_NOTI_PUT);
    }
    
    /**
     * Public entry for a caller that already has fetched lists: it stores them and posts TLK with
     * no local lookup and no web call.
     */
    public void processTlk(String chk_dat, SkyDataMap tlkcnt, SkyDataList tlklist, SkyDataList cntlist)
    {
        processTlkDataToDb(chk_dat, tlklist, cntlist);
        
        SkyDataMap obj = new SkyDataMap();
        obj.put("tlkcnt", tlkcnt);
        obj.put("tlklist", tlklist);
        obj.put("cntlist", cntlist);
        
        Message msg = new Message();
        msg.obj = obj;
        msg.what = TLK;
        sendMessage(msg);
    }
    
    /**
     * Alert for a talk that is not on screen. The toast always shows when data is present, but
     * vibeRing runs only when the local talk exists with ALM_YN "Y", using the not-in-view
     * settings.
     */
    private void tlkAlertInPakage(SkyDataMap data)
    {
        if(data != null) 
        {
            SkyDataMap localTlk = DbHelper.getInstance().selectForMap("selectTlkSimpl", data);
            
            if(localTlk != null && localTlk.isEqual("ALM_YN", "Y"))
            {
                SkyDataMap myinfo = doc.git().getMyInfo();
                
                if(data.isEqual("MUL_YN", "Y"))
                {
                    // Group and one-to-one talks have separate not-in-view settings, chosen by the
                    // MUL_YN that processTlkGui copied in.
                    Util.vibeRing(myinfo.isEqual("TLK_MUL_N_VIB", "Y"), myinfo.isEqual("TLK_MUL_N_SND", "Y"));
                }
                else
                {
                    Util.vibeRing(myinfo.isEqual("TLK_ONE_N_VIB", "Y"), myinfo.isEqual("TLK_ONE_N_SND", "Y"));
                }
            }
            
            Util.toastShort(data.getAsString("NICK") + ":" + data.getAsString("CNT"));
        }
    }
    
    
    /**
     * Used only when no activity is current: same alert gating as tlkAlertInPakage, then the
     * TalkNotiPop popup, then the status-bar notification.
     */
    private void pushTlkNotiAndPop(SkyDataMap data)
    {
        if(data != null) 
        {
            SkyDataMap localTlk = DbHelper.getInstance().selectForMap("selectTlkSimpl", data);
            
            if(localTlk != null && localTlk.isEqual("ALM_YN", "Y"))
            {
                SkyDataMap myinfo = doc.git().getMyInfo();
                if(data != null && data.isEqual("MUL_YN", "Y"))
                {
                    Util.vibeRing(myinfo.isEqual("TLK_MUL_N_VIB", "Y"), myinfo.isEqual("TLK_MUL_N_SND", "Y"));
                }
                else
                {
                    Util.vibeRing(myinfo.isEqual("TLK_ONE_N_VIB", "Y"), myinfo.isEqual("TLK_ONE_N_SND", "Y"));
                }
            }
            
            if(data != null)
            {
                Intent intent = new Intent(doc.getApplication(), TalkNotiPop.class);
                intent.putExtra("TLK_CNT", data.toTransString());
                
                // NEW_TASK is needed because the intent starts from the application context;
                // SINGLE_TOP with CLEAR_TOP reuses an existing popup instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                // Request code 0 with FLAG_ONE_SHOT; send() starts the popup now. A
                // CanceledException is only printed, and the notification below is still posted.
                PendingIntent pendingIntent = PendingIntent.getActivity(doc.getApplication(), 0, 
                                intent, PendingIntent.FLAG_ONE_SHOT);
                
                try
                {
                    pendingIntent.send();
                }
                catch(CanceledException e)
                {
                    e.printStackTrace();
                }
                
                pushTlkNoti(data);
            }
        }
    }
    
    
    
    /**
     * Public so other code can post a talk notification directly. Tapping it opens TalkDlg with
     * the payload, including FROM_POP, as TLK_CNT.
     */
    public void pushTlkNoti(SkyDataMap data)
    {
        if(data != null)
        {
            Application app = doc.getApplication();
            NotificationManager mNM = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            
            data.put("FROM_POP", "Y");
            
            Intent dlgintent = new Intent(app, TalkDlg.class);
            
            dlgintent.putExtra("TLK_CNT", data.toTransString());
            dlgintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // One request code per talk, as the notification id, so another talk's notification
            // does not cancel this one's pending intent.
            PendingIntent pintent = PendingIntent.getActivity(app, TLK_NOTI_PUT + data.getAsInt("TLK_SEQ"), dlgintent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            Notification noti = new NotificationCompat.Builder(app)
                .setContentTitle(data.getAsString("NICK")+"님의 메세지")
                .setContentText(data.getAsString("CNT"))
                .setSmallIcon(R.drawable.noti_mania_tlk)
                .setAutoCancel(false)
                .setContentIntent(pintent).build();
            
            noti.flags = noti.flags | Notification.FLAG_AUTO_CANCEL;
            // TLK_SEQ 40 gives 805251, the same id clearTlkNoti(40) cancels, so each talk keeps
            // one notification that newer messages replace.
            mNM.notify(TLK_NOTI_PUT + data.getAsInt("TLK_SEQ"), noti);
        }
    }
    
    
    /**
     * Alert for the talk on screen: in-view settings and no toast. With no local talk row, or with
     * ALM_YN not "Y", nothing happens.
     */
    private void tlkAlertInDlg(SkyDataMap data)
    {
        SkyDataMap myinfo = doc.git().getMyInfo();
        
        SkyDataMap localTlk = DbHelper.getInstance().selectForMap("selectTlkSimpl", data);
        
        if(localTlk != null && data != null) 
        {
            if(localTlk.isEqual("ALM_YN", "Y"))
            {
                if(data.isEqual("MUL_YN", "Y"))
                {
                    Util.vibeRing(myinfo.isEqual("TLK_MUL_V_VIB", "Y"), myinfo.isEqual("TLK_MUL_V_SND", "Y"));
                }
                else
                {
                    Util.vibeRing(myinfo.isEqual("TLK_ONE_V_VIB", "Y"), myinfo.isEqual("TLK_ONE_V_SND", "Y"));
                }
            }
        }
        
    }
    
    
    public void processTlkDataToDb(String chk_dat, SkyDataList tlklist, SkyDataList cntlist)
    {
        // Tracks whether the talk section already wrote the check date, so the count section
        // writes it only as a fallback.
        boolean chk_processed = false;
        SQLiteDatabase db = null;
        
        if(tlklist != null && tlklist.size() > 0) 
        {
            db = DbHelper.getInstance().getWritableDatabase(); 
            
            try
            {
                for(int i = 0 ; i < tlklist.size() ; i ++) 
                {
                    // A known talk keeps the local ALM_YN instead of the server's value, so the
                    // user's alert choice survives the insert.
                    SkyDataMap localTlk = DbHelper.getInstance().selectForMap("selectTlkSimpl", tlklist.getAsMap(i), db);
                    
                    if(localTlk != null)
                    {
                        tlklist.getAsMap(i).put("ALM_YN", localTlk.getAsString("ALM_YN"));
                    }
                    
                    DbHelper.getInstance().excuteSql("insertTlk", tlklist.getAsMap(i), db, false);
                }
                
                // The check date is written only after every talk row is inserted, with the same
                // database handle.
                doc.git().setChkDat(chk_dat, db);
                
                chk_processed = true;
            }
            catch(Exception e)
            {
                // on failure the count list is still stored and sets the check date
            }
            finally
            {
                // Each section opens and closes its own handle, so the count section below gets a
                // fresh one.
                if(db != null) db.close();
            }
        }
        
        if(cntlist != null && cntlist.size() > 0) 
        {
            db = DbHelper.getInstance().getWritableDatabase();
            
            try
            {
                for(int i = 0 ; i < cntlist.size() ; i ++) 
                {
                    DbHelper.getInstance().excuteSql("insertTlkCnt", cntlist.getAsMap(i), db, false);
                }
                
                // If the talk list was empty or its section threw, the count section advances the
                // date; if both lists are null or empty, the stored check date stays as it was.
                if(chk_processed == false) doc.git().setChkDat(chk_dat, db);
            }
            catch(Exception e)
            {
                // A failure while storing counts ends the method quietly; the check date then
                // moves only if the talk section had already written it.
                return;
            }
            finally
            {
                if(db != null) db.close();
            }
        }
    }
    
    /**
     * The first call creates the instance, and the no-argument Handler constructor binds it to
     * that thread's Looper (throwing if the thread has none), so every Gui method runs on that
     * thread.
     */
    public static final PushProcessor git()
    {
        if(tp == null)
        {
            tp = new PushProcessor();
        }
        
        return tp;
    }

}
