/*
 * Shows one board post with its media, vote, comments and like and friend controls. It starts from
 * post data passed in the intent, then asks the "maniam" service for the full post on the first
 * resume. It redraws each section from the shared `board` map, which valueSetFromServer fills from
 * the reply. Each user action (like, vote, comment, delete, report, friend change) goes through a
 * menu or confirm dialog and then a web call. Every reply lands in webResultCallback, which merges
 * the result into `board` and redraws only the affected sections. changeFlag records whether
 * anything changed, so finish() can report MODIFY or DELETE back to the calling screen.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.BoardImageViewer;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.acts.talk.PushProcessor;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

/**
 * 설    명  : 개별 게시글 보기  Activity
 * param 값 : "board" 또는 "POP_DATA" (게시글 정보, BRD_SEQ 포함)
 */

public class BoardView extends CommonActivity implements ConfirmCallback, MenuDialogCallback, View.OnKeyListener {

    /**
     * When SAT_NUM exceeds this value, setDataSat draws only the last 30 comments and shows
     * butSatMore, which opens the full list in BoardSatList.
     */
    private static final int MAX_SAT_VIEW_NUM = 30;													// 리스트 보여줄 최대 사잇 수


    /**
     * Request codes sent with startActivityForResult; onActivityResult dispatches on them, so each
     * must stay distinct.
     */
    private static final int REQ_ACT_VOTE = 55000 + 459;											// 투표 화면 요청 코드
    private static final int ACT_BRD_FORM = 55000 + 460;											// 게시글 수정 화면 요청 코드
    private static final int REQ_ACT_SATLIST = 55000 + 461;											// 댓글 목록 화면 요청 코드


    /**
     * Menu ids passed to MenuDialog; menuDialogCallback receives them back as forwhat to tell the
     * header menu, the comment report menu and the post report menu apart.
     */
    private static final int MENU_WHAT_HDR_RIGHT = 70004;											// 클릭시 메뉴 아이디
    private static final int MENU_WHAT_SAT_COP = 70005;												// 답글 신고 메뉴 아이디
    private static final int MENU_WHAT_COP = 70006;													// 게시글 신고 메뉴 아이디

    /**
     * Confirm ids passed to ConfirmDialog.pushConfirm; confirmDialogResult receives them back as
     * `what` and uses them to choose which web call to make.
     */
    private static final int CONFIRM_WHAT_ASK_DEL_BRD = 80004;										// 게시글 삭제 확인
    private static final int CONFIRM_WHAT_ASK_SUV = 80005;											// 투표 확인
    private static final int CONFIRM_WHAT_ASK_GOOD = 80006;											// 좋아요 확인
    private static final int CONFIRM_WHAT_ASK_FRD = 80007;											// 친구 설정/해제 확인
    private static final int CONFIRM_WHAT_ASK_DEL_SAT = 80008;										// 댓글 삭제 확인
    private static final int CONFIRM_WHAT_ASK_END_SUV = 80009;										// 투표 종료 확인



    /**
     * Draws comment rows into laySatList; OnSkyEvent looks up a tapped row with adapter.getItem,
     * using the position carried in the event.
     */
    public  SatListAdapter adapter;

    /**
     * Guards doResume so getOneBoard is requested only once per create or new intent; onNewIntent
     * sets it back to false so the next resume reloads.
     */
    private boolean isLoaded = false;

    private ImageView hdrLeft = null;
    private ImageView hdrRight = null;
    private ScrollView mainScroll = null;
    private ImageView ivUsrImg = null;
    private TextView tvNick = null;
    private TextView tvEtc = null;
    private TextView tvTime = null;
    private TextView tvCnt = null;

    private View butGood = null;
    private TextView tvGood = null;
    private View butFrd = null;
    private TextView tvFrd = null;



    private LinearLayout lstSuvExm = null;

    private LinearLayout lstLink = null;
    private LinearLayout lstImage = null;
    private LinearLayout lstMov = null;

    private View laySuv = null;
    private View butEndSuv = null;


    private TextView tvToNick = null;
    private EditText etCnt = null;
    private ImageView butEmo = null;
    private Button butSat = null;
    private TextView tvSuvCnt = null;
    private TextView tvSuvEndYn = null;
    private TextView tvSuvJon = null;
    public  View butSatMore = null;					// 답글 더 보기
    public  LinearLayout laySatList = null;

    private ListView  lstEmo = null;
    private EmoAdapter emoadt = null;				  //사잇 이미지 Adapter

    private View layIvEtc = null;
    private ImageView ivEtc = null;
    private ImageView butEtcX = null;



    /**
     * Single state for the screen: first the intent's post data, then the server fields merged
     * over it, plus the SATS, TAR, VOTE_DATA and MDAS keys that valueSetFromServer adds.
     */
    private SkyDataMap board = new SkyDataMap();
    /**
     * An empty string means the next comment is not a reply. A tapped row sets it; it is cleared
     * by tapping tvToNick, by the delete key on empty text in onKey, and after a successful
     * addSat.
     */
    private String tar_seq = "";	// 댓글 단사람 사잇SEQ
    /**
     * Computed in setDataVote from the vote state; OnSkyEvent reads it when a vote item is tapped,
     * either to open the confirm or to show why voting is refused.
     */
    private boolean canSuv = false;
    private int changeFlag = 0;        //  0: no data change, 1: modify, 2: delete
    /**
     * Null means no emoticon is attached. showEtcIv sets it, butEtcX and a successful addSat clear
     * it, and satAction sends it as EMO_CD only when it is non-null.
     */
    private String emo_cd = null;					// 사잇 이모티콘



    /**************************************************************  생명 주기
     ***************************************************************  생명 주기
     ***************************************************************  생명 주기
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result starts as canceled; finish() sets it again from changeFlag in every case.
        setResult(RESULT_CANCELED);

        // Views must be bound before setInitData, which writes the header fields straight into
        // them.
        setLayout();

        // The "board" extra already holds list-row data, so the header is filled at once. The
        // POP_DATA path only parses the extra and leaves the header to the getOneBoard reply,
        // whose handler calls setInitData.
        String tstr = getIntent().getStringExtra("board");
        if(tstr != null) {
            board.parseFromTransSt(tstr);
            setInitData();
        }else{
            tstr = getIntent().getStringExtra("POP_DATA");
            board.parseFromTransSt(tstr);
        }

        // BAS_ALM 에서 삭제한다.
        SkyDataMap dparam = new SkyDataMap(board);
        // Copies the post id into REL_SEQ on a copy of the board map, so the deleteBasAlm
        // statement gets it under that key without touching `board`.
        dparam.copyField("BRD_SEQ", "REL_SEQ");
        DbHelper.getInstance().excuteSql("deleteBasAlm", dparam);

        // 푸쉬 Noti 제거한다.
        PushProcessor.git().clearBrdNoti(board.getAsInt("BRD_SEQ"));
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the getIntent calls below read the new post rather than
        // the one the activity was created with.
        setIntent(intent);

        // Clears the previous post's map, any reply target and the loaded flag, so the following
        // doResume fetches the new post.
        board = new SkyDataMap();
        tar_seq = "";
        isLoaded = false;

        String tstr = getIntent().getStringExtra("board");
        if(tstr != null) {
            board.parseFromTransSt(tstr);
            setInitData();
        }else{
            tstr = getIntent().getStringExtra("POP_DATA");
            board.parseFromTransSt(tstr);
        }

        // BAS_ALM 에서 삭제한다.
        SkyDataMap dparam = new SkyDataMap(board);
        dparam.copyField("BRD_SEQ", "REL_SEQ");
        DbHelper.getInstance().excuteSql("deleteBasAlm", dparam);

        // 푸쉬 Noti 제거한다.
        PushProcessor.git().clearBrdNoti(board.getAsInt("BRD_SEQ"));
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the emoticon list height for the new screen size, then tells the adapter to
        // update its layout direction before the framework handles the change.
        setEmolistSize();
        emoadt.setDirection();
        super.onConfigurationChanged(newConfig);
    }


    //화면 Size 변경될때
    private void setEmolistSize() {
        //휴대폰 Height 얻기

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        float density  = getResources().getDisplayMetrics().density;
        // Converts the pixel height to dp. For example, 1920 px at density 3 gives 640 dp, which
        // exceeds 420, so the list gets 210 × 3 = 630 px. At 800 px and density 2 the height is
        // 400 dp, so the list gets 140 × 2 = 280 px.
        float dpHeight = height / density;

        // 화면 높이가 큰 경우
        if(dpHeight > 420) {
            lstEmo.getLayoutParams().height = (int) (210 * density);
        }else {
            lstEmo.getLayoutParams().height = (int) (140 * density);
        }
    }



    @Override
    public void onBackPressed() {
        // While the emoticon list is open, Back only closes it; a second Back leaves the screen.
        if(lstEmo.getVisibility() != View.GONE) {
            lstEmo.setVisibility(View.GONE);
        }else {
            super.onBackPressed();
        }
    }


    /************************************************************** 예 약 함 수
     ***************************************************************  예 약 함 수
     ***************************************************************  예 약 함 수
     */
    private void setLayout(){
        // Binds every view and routes all clicks to onClick on this activity. The emoticon adapter
        // and the comment adapter deliver their events to OnSkyEvent.
        setContentView(R.layout.act_board_view);

        hdrLeft = (ImageView)findViewById(R.id.hdrLeft);
        hdrRight = (ImageView)findViewById(R.id.hdrRight);
        mainScroll = (ScrollView) findViewById(R.id.mainScroll);
        tvCnt = (TextView)findViewById(R.id.tvCnt);
        ivUsrImg = (ImageView)findViewById(R.id.ivUsrImg);
        tvNick = (TextView)findViewById(R.id.tvNick);
        tvEtc = (TextView)findViewById(R.id.tvEtc);
        tvTime = (TextView)findViewById(R.id.tvTime);

        butGood = findViewById(R.id.butGood);
        tvGood = (TextView) findViewById(R.id.tvGood);
        butFrd = findViewById(R.id.butFrd);
        tvFrd = (TextView) findViewById(R.id.tvFrd);

        lstLink = (LinearLayout)findViewById(R.id.lstLink);
        lstImage = (LinearLayout)findViewById(R.id.lstImage);
        lstMov = (LinearLayout)findViewById(R.id.lstMov);

        laySuv = findViewById(R.id.laySuv);
        tvSuvCnt = (TextView)findViewById(R.id.tvSuvCnt);
        tvSuvEndYn = (TextView)findViewById(R.id.tvSuvEndYn);
        tvSuvJon = (TextView)findViewById(R.id.tvSuvJon);
        lstSuvExm = (LinearLayout) findViewById(R.id.lstSuvExm);
        butEndSuv = findViewById(R.id.butEndSuv);

        butSatMore = findViewById(R.id.butSatMore);
        laySatList = (LinearLayout)findViewById(R.id.laySatList);

        tvToNick = (TextView)findViewById(R.id.tvToNick);
        etCnt = (EditText)findViewById(R.id.etCnt);
        // Lets onKey watch the delete key so the reply target can be dropped once the text is
        // empty.
        etCnt.setOnKeyListener(this);

        butEmo = (ImageView)findViewById(R.id.butEmo);
        butSat = (Button)findViewById(R.id.butSat);

        lstEmo = (ListView)findViewById(R.id.lstEmo);
        emoadt = new EmoAdapter(this);
        lstEmo.setAdapter(emoadt);
        emoadt.setOnSkyListener(this);
        // Emoticon choices come from CodeData.getEmos(); a pick arrives in OnSkyEvent with target
        // lstEmo.
        SkyDataList emolist = CodeData.getEmos();
        emoadt.setList(emolist);
        butEmo.setOnClickListener(this);


        // The adapter is given laySatList, a LinearLayout, and adds the comment rows to it itself.
        adapter = new SatListAdapter(this, laySatList);
        adapter.setOnSkyListener(this);

        butGood.setOnClickListener(this);
        butFrd.setOnClickListener(this);
        butSatMore.setOnClickListener(this);
        ivUsrImg.setOnClickListener(this);
        tvToNick.setOnClickListener(this);
        hdrLeft.setOnClickListener(this);

        hdrRight.setOnClickListener(this);
        butEndSuv.setOnClickListener(this);
        butSat.setOnClickListener(this);

        layIvEtc = findViewById(R.id.layIvEtc);
        ivEtc = (ImageView)findViewById(R.id.ivEtc);
        butEtcX = (ImageView)findViewById(R.id.butEtcX);
        butEtcX.setOnClickListener(this);


        // Runs last because it resizes lstEmo, which must already be bound.
        setEmolistSize();
    }


    private void setInitData(){
        // Loads the author's profile thumbnail, keyed by USR_SEQ, into the avatar view.
        ChangImgLoader.getInstance().addToList(board.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, BoardView.this, 50);
        // This code only ever makes the header menu visible, for the user's own post; for other
        // posts its visibility is whatever the layout sets.
        if(doc.git().isMe(board)) {
            Log.d(tag, "board is me true");
            hdrRight.setVisibility(View.VISIBLE);
        }
        String etcst;
        // "M" gets the male label; any other value, including a missing SEX, gets the female
        // label.
        if(board.isEqual("SEX", "M"))
            etcst = "/남";
        else
            etcst = "/여";

        tvNick.setText(board.getAsString("NICK"));
        tvEtc.setText(etcst);
        tvTime.setText(board.getAsString("REG_DTM_ST"));
        // CNT holds the post body text shown in tvCnt.
        tvCnt.setText(board.getAsString("CNT"));
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean aliveOrDie() {
        return true;
    }

    @Override
    public void doResume() {
        // Only the first resume after create or onNewIntent sends the request; later resumes keep
        // the data already on screen. The reply is handled in the getOneBoard branch of
        // webResultCallback.
        if(!isLoaded){
            isLoaded = true;

            SkyDataMap wparam =  doc.git().getBaseParam();
            wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
            SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", "getOneBoard", wparam, true);
        }
    }


    @Override
    public void doPause() {
    }

    @Override
    public void finish() {
        // Turns changeFlag into the result. 0 gives RESULT_CANCELED. 1 gives RESULT_OK with MODE
        // MODIFY, and 2 gives RESULT_OK with MODE DELETE; both also carry BRD_SEQ so the caller
        // can update or drop that post.
        if(changeFlag == 0) {
            setResult(RESULT_CANCELED);
        }else {
            Intent intent = new Intent();

            intent.putExtra("BRD_SEQ", board.getAsString("BRD_SEQ"));
            if(changeFlag == 1)
                intent.putExtra("MODE", "MODIFY");
            else if(changeFlag == 2)
                intent.putExtra("MODE", "DELETE");
            setResult(RESULT_OK, intent);
        }

        // When nothing lies below this screen in its task, goToHome runs first so leaving does not
        // exit the app, and the closing animation is turned off.
        if(isTaskRoot()){
            goToHome();
            super.finish();
            overridePendingTransition(0, 0);
        }else{
            super.finish();
        }
    }


    /**************************************************************  MenuDialog
     ***************************************************************  MenuDialog
     ***************************************************************  MenuDialog
     */
    // Menu Dialog 실행
    private void showDotMenu() {
        // Own posts get modify and delete; other posts get only report. The chosen item comes back
        // in menuDialogCallback under MENU_WHAT_HDR_RIGHT.
        SkyDataList menulist = new SkyDataList();
        if(doc.git().isMe(board)) {
            menulist.add(MenuDialog.makeMenuItem(R.string.menu_modify));
            menulist.add(MenuDialog.makeMenuItem(R.string.menu_delete));
        }else {
            menulist.add(MenuDialog.makeMenuItem(R.string.menu_cop));
        }

        new MenuDialog(this, MENU_WHAT_HDR_RIGHT, menulist, null);
    }


    /**************************************************************  Action Event
     ***************************************************************  Action Event
     ***************************************************************  Action Event
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view id. Every action that changes data only opens a dialog
        // here; the web call itself happens in confirmDialogResult.
        int tid = v.getId();
        if(tid == R.id.hdrLeft) {
            finish();
        }else if(tid == R.id.hdrRight) {
            showDotMenu();
        }else if(tid == R.id.butEmo) {
            lstEmo.setVisibility(View.VISIBLE);
        }else if(tid == R.id.butEtcX) {
            // Dropping the preview also clears emo_cd, so satAction will no longer send EMO_CD.
            emo_cd = null;
            layIvEtc.setVisibility(View.GONE);
        }else if(tid == R.id.butEndSuv) {
            ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_END_SUV, "투표를 종료할까요?\n종료하면 더이상 투표를 받을수 없습니다.", "확인", "취소", null);
        }else if(tid == R.id.butSatMore) {
            // Opens the full comment list with the whole post; the list it returns is applied in
            // onActivityResult under REQ_ACT_SATLIST.
            Intent intent = new Intent(this, BoardSatList.class);
            intent.putExtra("board", board.toTransString());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQ_ACT_SATLIST);
        }else if(tid == R.id.butSat) {
            satAction();
        }else if(tid == R.id.tvToNick) {
            // Tapping the reply label cancels the reply, so the next comment is a plain comment.
            tar_seq = "";
            tvToNick.setText("");
            tvToNick.setVisibility(View.GONE);
        }else if(tid == R.id.butGood) {
            // MY_FAC "Y" means the user already liked the post. Only the message differs; both
            // confirms lead to the same addFace call, and the reply code 1 or 2 says whether the
            // like was set or removed.
            if(board.isEqual("MY_FAC", "Y"))
                ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_GOOD, "이 게시글에 좋아요 를 회수 할까요?", "확인", "취소", null);
            else
                ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_GOOD, "이 게시글에 좋아요 마크 할까요?", "확인", "취소", null);
        }else if(tid == R.id.ivUsrImg) {
            Intent intent = new Intent(this, OneMemberView.class);
            intent.putExtra("TAR_SEQ", board.getAsString("USR_SEQ"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
        }else if(tid == R.id.butFrd) {
            // TAR describes the author's relation to the user. If it is missing, or the post is
            // the user's own, the button does nothing.
            SkyDataMap tar = board.getAsSkyMap("TAR");

            if(tar == null || doc.git().isMe(tar))
                return;

            // A "B" code in either direction stops the action here with a toast, before any
            // confirm is shown.
            if(tar.isEqual("MY_FRD_CD", "B") || tar.isEqual("YOU_FRD_CD", "B")) {
                Util.toastShort(tar.getAsString("NICK") + "님을 친구 설정 할수 없습니다.");
                return;
            }

            String message;
            // MY_FRD_CD "O" or "T" counts as already a friend, so the confirm offers to unfriend;
            // any other code offers to add.
            if(tar.isEqual("MY_FRD_CD", "O") || tar.isEqual("MY_FRD_CD", "T"))
                message = tar.getAsString("NICK") + "님을 친구 해제 할까요?";		// UNFRIEND
            else
                message = tar.getAsString("NICK") + "님을 친구 설정 할까요?";		// ADD FRIEND

            // Passes tar as the confirm parameter, because confirmDialogResult reads its MY_FRD_CD
            // to pick doFriend, unBlock or unFriend.
            ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_FRD, message, "확인", "취소", tar);
        }
    }


    private void satAction() {

        String cnt = etCnt.getText().toString();

        // A comment needs either text or an emoticon. For example, empty text with an emoticon
        // chosen is accepted, and the empty string is sent as CNT.
        if(!Util.checkSt(cnt) && !Util.checkSt(emo_cd)) {
            Util.toastShort("댓글이 입력되지 않았습니다.");
            return;
        }


        SkyDataMap wparam = doc.git().getBaseParam();
        wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
        // EMO_CD is added only when an emoticon is chosen. CNT and TAR_SEQ are always sent and may
        // be empty strings.
        if(emo_cd != null)
            wparam.put("EMO_CD", emo_cd);
        wparam.put("CNT", cnt);
        wparam.put("TAR_SEQ", tar_seq);
        // The reply is handled in the addSat branch of webResultCallback, which also resets the
        // input area.
        SkyWebServiceCaller.webServiceAction(this, "maniam", "addSat", wparam, true);
    }



    /**************************************************************  Sky Event
     ***************************************************************  Sky Event
     ***************************************************************  Sky Event
     */


    @Override
    public void OnSkyEvent(SkyEvent se){
        // The checks below are separate ifs, not else-ifs, so each event is tested against every
        // source: media views, vote items, the comment adapter and the emoticon adapter.
        int target = se.obj.getId();
        SkyDataMap data;
        // A tap on a media thumbnail opens the image viewer, passing the whole post plus the
        // tapped MDA_SEQ, for IMG items. It plays MOV items by their MOV_ID.
        if(se.obj instanceof BoardOneMda && se.intValue == R.id.ivImg){
            data = ((BoardOneMda)se.obj).getData();
            if(data.isEqual("MDA_KND_CD", "IMG")) {
                Intent intent = new Intent(this, BoardImageViewer.class);
                intent.putExtra("board", board.toTransString());
                intent.putExtra("mdaseq", data.getAsString("MDA_SEQ"));
                this.startActivity(intent);
            }else if(data.isEqual("MDA_KND_CD", "MOV")) {
                Util.playYoutube(this, data.getAsString("MOV_ID"));
            }
        }



        if(se.obj instanceof OneSuvExm && se.intValue == R.id.laySuvExm){				// 투표 항목 클릭
            data = ((OneSuvExm)se.obj).getData();

            // Chooses a reason for refusing the vote: an ended vote is reported before "already
            // voted"; otherwise the generic refusal is shown.
            if(!canSuv) {
                String str = "투표 할수 없습니다.";
                SkyDataMap votedata = board.getAsSkyMap("VOTE_DATA");
                SkyDataMap suvsts = votedata.getAsSkyMap("STS");
                if(votedata.isEqual("SUV_END_YN", "Y")) 				str = "종료된 투표 입니다.";
                else if(suvsts.isEqual("ME_TAR_YN", "Y"))	str = "이미 투표하였습니다.";

                Util.toastShort(str);
                return;
            }

            // The tapped item is passed with the confirm, so confirmDialogResult can send its
            // SUV_EXM_SEQ.
            ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_SUV, "'" + data.getAsString("CNT") + "' 에 투표 하시겠습니까?", "확인", "취소", data);
        }



        // For comment events, intValue is the row position and objValue is the child view that was
        // tapped, so stid tells which part of the row was hit.
        if(target == R.id.laySatList) {
            SkyDataMap one = (SkyDataMap) adapter.getItem(se.intValue);
            int stid = ((View)se.objValue).getId();

            // Tapping someone else's row makes that person the reply target and shows their nick;
            // tapping your own row does nothing.
            if(stid == R.id.layRow) {
                if(!doc.git().isMe(one)) {
                    tar_seq = one.getAsString("USR_SEQ");
                    tvToNick.setText(one.getAsString("NICK"));
                    tvToNick.setVisibility(View.VISIBLE);
                }
            }else if(stid == R.id.ivUsrImg ) {
                if(doc.git().isMe(one)) {
                    Intent intent = new Intent(this, MyInfo.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    this.startActivity(intent);
                }else {
                    Intent intent = new Intent(this, OneMemberView.class);
                    intent.putExtra("TAR_SEQ", one.getAsString("USR_SEQ"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    this.startActivity(intent);
                }
            }else if(stid == R.id.butSatDel ) {
                // Only the user's own comment can be deleted; the comment map rides along with the
                // confirm to supply SAT_SEQ.
                if(doc.git().isMe(one))
                    ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_DEL_SAT, "댓글을 삭제 할까요?", "확인", "취소", one);
                else
                    Util.toastShort("내가 단 댓글이 아닙니다.");
            }else if(stid == R.id.butSatCop) {
                // The comment being reported is the menu parameter, so menuDialogCallback can
                // build the report under MENU_WHAT_SAT_COP.
                SkyDataList menulist = new SkyDataList();
                menulist.add(MenuDialog.makeMenuItem(R.string.cop_sex));
                menulist.add(MenuDialog.makeMenuItem(R.string.cop_ad));
                menulist.add(MenuDialog.makeMenuItem(R.string.cop_violence));
                new MenuDialog(this, MENU_WHAT_SAT_COP, menulist, one);
            }
        }else if(target == R.id.lstEmo) {
            // Puts the picked emoticon's CD into the preview and emo_cd, then closes the list.
            showEtcIv(((SkyDataMap)emoadt.getItemWithRp(se.intValue)).getAsString("CD"));
            lstEmo.setVisibility(View.GONE);
        }
    }

    /**************************************************************  처리 함수
     ***************************************************************  처리 함수
     ***************************************************************  처리 함수
     */
    private void valueSetFromServer(SkyDataMap result) {
        // Merges a service reply into `board`. When brd is null the post is treated as gone: a
        // toast is shown and the screen finishes, so callers must check isFinishing before
        // drawing.
        SkyDataMap  brd		= result.getAsSkyMap("brd");
        SkyDataList sats 	= result.getAsSkyList("sats");
        SkyDataList mdas 	= result.getAsSkyList("mdas");
        SkyDataMap tar		= result.getAsSkyMap("tar");

        if(brd == null) {
            Util.toastShort("삭제된 게시글 이거나 존재하지 않는 게시글 입니다.");
            finish();
            return;
        }else {
            // putAll overwrites keys the reply provides; keys it lacks keep their intent values,
            // such as fields that came only with the list row.
            if(brd != null)
                board.putAll(brd);

            // SATS is replaced with whatever the reply carries, so setDataSat always draws the
            // server's list.
            board.put("SATS", sats);

            // VOTE_DATA is rebuilt on every call. It stays empty unless SUV_YN is "Y", and
            // setDataVote then hides the vote section.
            SkyDataMap votedata = new SkyDataMap();
            if(brd.isEqual("SUV_YN", "Y")) {
                SkyDataList exmlist = result.getAsSkyList("exmlst");
                votedata.put("SUV_CNT", brd.getAsString("SUV_CNT"));
                votedata.put("SUV_JON_NUM", brd.getAsString("SUV_JON_NUM"));
                votedata.put("SUV_TAR_CD", brd.getAsString("SUV_TAR_CD"));
                votedata.put("SUV_DUP_YN", brd.getAsString("SUV_DUP_YN"));
                votedata.put("SUV_END_YN", brd.getAsString("SUV_END_YN"));
                votedata.put("SUV_LST", exmlist);

                SkyDataMap suvsts = result.getAsSkyMap("suvsts");
                votedata.put("STS", suvsts);
            }

            // Each caller's reply replaces TAR, VOTE_DATA and MDAS, not only the section that
            // caller redraws.
            board.put("TAR", 	tar);			// FACE, BLOCK, FRIEND
            board.put("VOTE_DATA", votedata);	// SUV
            board.put("MDAS", 	mdas);			// 미디어
        }
    }


    private void setDataEtcs() {
        // Sets the friend button label and the visibility of the comment input from TAR, then the
        // like count.
        SkyDataMap tar = board.getAsSkyMap("TAR");

        if(doc.git().isMe(tar))
            tvFrd.setText("나의 글");
        else {
            if(tar.isEqual("MY_FRD_CD", "O") || tar.isEqual("MY_FRD_CD", "T"))
                tvFrd.setText("친구해제");		// UNFRIEND
            else
                tvFrd.setText("친구설정");		// ADD FRIEND
        }

        // A block in either direction hides the whole comment entry row, laySat.
        if(tar.isEqual("MY_FRD_CD", "B") || tar.isEqual("YOU_FRD_CD", "B")) 			{
            findViewById(R.id.laySat).setVisibility(View.GONE);
        }else{	findViewById(R.id.laySat).setVisibility(View.VISIBLE);}

        tvGood.setText("좋아요 " + board.getAsString("FAC_NUM"));
    }

    private void setDataSat() {
        SkyDataList satlist = board.getAsSkyList("SATS");
        // Shows the last 30 entries. For example, with SAT_NUM 45 and 45 items, indices 15 to 44
        // are kept. With SAT_NUM 45 but only 20 items loaded, the indices for i < 10 are negative
        // and skipped, so all 20 show. The more button follows SAT_NUM alone.
        if(board.getAsInt("SAT_NUM") > MAX_SAT_VIEW_NUM) {
            SkyDataList tmplist = new SkyDataList();
            int tnum = satlist.size();
            for(int i=0; i<MAX_SAT_VIEW_NUM; i++) {
                if((tnum - MAX_SAT_VIEW_NUM + i) >= 0)
                    tmplist.add(satlist.get(tnum - MAX_SAT_VIEW_NUM + i));
            }
            butSatMore.setVisibility(View.VISIBLE);
            satlist = tmplist;
        }else {
            butSatMore.setVisibility(View.GONE);
        }



        adapter.setList(satlist);
    }


    private void setDataVote() {
        SkyDataMap votedata = board.getAsSkyMap("VOTE_DATA");
        // With no vote, the section is hidden and canSuv keeps its previous value.
        if(votedata == null || !board.isEqual("SUV_YN", "Y")) {
            laySuv.setVisibility(View.GONE);
            return;
        }else {
            laySuv.setVisibility(View.VISIBLE);
        }

        tvSuvCnt.setText(votedata.getAsString("SUV_CNT"));
        tvSuvJon.setText(votedata.getAsString("SUV_JON_NUM") + "명 참가");
        SkyDataMap suvsts = votedata.getAsSkyMap("STS");

        // An ended vote disables voting and removes the end button, whoever the author is.
        if(votedata.isEqual("SUV_END_YN", "Y")) {		// 투표 종료
            canSuv = false;
            tvSuvEndYn.setText("종료됨");
            butEndSuv.setVisibility(View.GONE);
        }else {
            tvSuvEndYn.setText("투표중");

            // Voting is allowed only for a participant who may vote again or has not voted yet;
            // SUV_DUP_YN here is read from STS. For example, ME_TAR_YN "Y", SUV_DUP_YN "N" and
            // ME_NUM 1 leave canSuv false.
            if(suvsts.isEqual("ME_TAR_YN", "Y")) {							// 내가 투표 참가자인가????
                if(suvsts.isEqual("SUV_DUP_YN", "Y")) {						// 중복 가능 한가??
                    canSuv = true;
                }else if(suvsts.getAsInt("ME_NUM") == 0) {					// 아직 투표를 안했다면???
                    canSuv = true;
                }else {
                    canSuv = false;		    								// 이미 했다면
                }
            }else {
                canSuv = false;		    									// 투표 대상자가 아니다
            }

            // Only the author of a running vote sees the button to end it.
            if(doc.git().isMe(board))
                butEndSuv.setVisibility(View.VISIBLE);
            else
                butEndSuv.setVisibility(View.GONE);
        }


        setSuvExm(votedata.getAsSkyList("SUV_LST"));
    }


    private void setSuvExm(SkyDataList exms) {

        // Clears the old items first, so repeated redraws after addSuv or endSuv do not stack
        // duplicates.
        lstSuvExm.removeAllViews();

        for(int i=0; i<exms.size(); i++) {
            OneSuvExm one = new OneSuvExm(exms.get(i), this);
            one.setOnSkyListener(this);
            one.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.WRAP_CONTENT));
            lstSuvExm.addView(one);
        }
    }


    private void setDataDetail() {

        // Rebuilds every media container from MDAS, sorting items by MDA_KND_CD. Kinds other than
        // IMG, MOV and LNK are skipped.
        SkyDataList mdas = board.getAsSkyList("MDAS");
        lstLink.removeAllViews();
        lstImage.removeAllViews();
        lstMov.removeAllViews();
        lstSuvExm.removeAllViews();

        for(int i=0; i<mdas.size(); i++) {
            if(mdas.get(i).isEqual("MDA_KND_CD", "IMG"))
                addImg(mdas.get(i));
            else if(mdas.get(i).isEqual("MDA_KND_CD", "MOV"))
                addMov(mdas.get(i));
            else if(mdas.get(i).isEqual("MDA_KND_CD", "LNK"))
                addLink(mdas.get(i));
        }



        // Redraws the vote, then the comments, then the friend and like controls; setDataVote
        // refills lstSuvExm, which was cleared above.
        setDataVote(); // 투표
        setDataSat(); // 사잇
        setDataEtcs(); // FRD, FAC,
    }


    private void addImg(SkyDataMap mda) {
        // The container is made visible once it holds an item. Each item view reports taps to
        // OnSkyEvent through setOnSkyListener.
        lstImage.setVisibility(View.VISIBLE);
        BoardOneMda oi = new BoardOneMda(mda, LinearLayout.LayoutParams.MATCH_PARENT, 16, 9, this);
        oi.setOnSkyListener(this);
        oi.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.WRAP_CONTENT));
        lstImage.addView(oi);
    }


    private void addMov(SkyDataMap mov) {
        lstMov.setVisibility(View.VISIBLE);
        BoardOneMda oi = new BoardOneMda(mov, LinearLayout.LayoutParams.MATCH_PARENT, 16, 9, this);
        oi.setOnSkyListener(this);
        oi.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.WRAP_CONTENT));
        lstMov.addView(oi);
    }

    private void addLink(SkyDataMap link) {
        lstLink.setVisibility(View.VISIBLE);
        BoardOneLink oi = new BoardOneLink(link, LinearLayout.LayoutParams.MATCH_PARENT, this);
        oi.setOnSkyListener(this);
        oi.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.WRAP_CONTENT));
        lstLink.addView(oi);
    }



    /**************************************************************
     *************************************************** WEB SERVICE
     *************************************************** WEB SERVICE
     *************************************************** WEB SERVICE
     */

    @Override
    public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {

        // Dispatches on the service id. A resultcode of 1 is success. Failures show the reply's
        // ErrSt when present, otherwise a generic network error.
        if (id.equals("getOneBoard")) {
            if(resultcode == 1) {
                valueSetFromServer(result);
                // A deleted or missing post has closed the screen.
                if(isFinishing()) return;
                // Refreshes the header from the merged data, which is the first fill for screens
                // opened with POP_DATA.
                setInitData();
                setDataDetail();

            }else {
                if( result != null && result.checkSt("ErrSt")) 	{   Util.toastShort(result.getAsString("ErrSt"));}
                else 											{   Util.toastShort(R.string.err_inet_com);}
            }

        }else if (id.equals("addSat")) { // 댓글 등록
            if(resultcode == 1) {
                // Marks the post as changed so the caller refreshes it when this screen closes.
                changeFlag = 1;
                valueSetFromServer(result);
                // Only the comment section is redrawn, although valueSetFromServer updated the
                // whole `board` map.
                setDataSat();

                // 사잇창 초기화
                etCnt.setText("");
                tar_seq = "";
                tvToNick.setText("");
                tvToNick.setVisibility(View.GONE);
                emo_cd = null;
                layIvEtc.setVisibility(View.GONE);

                // 스크롤 끝까지
                goToScrollEnd();

                // 키보드 숨기기는.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard after sending, using the comment field's window token.
                imm.hideSoftInputFromWindow(etCnt.getWindowToken(), 0);
            }else if(resultcode == -3) {
                if(result != null && result.checkSt("ErrSt"))	{   Util.toastShort(result.getAsString("ErrSt"));	return;}
                Util.toastShort("이 게시판에 댓글을 달 수 없습니다.");

            }else {
                if( result != null && result.checkSt("ErrSt")) 	{   Util.toastShort(result.getAsString("ErrSt"));}
                else 											{   Util.toastShort(R.string.err_inet_com);}
            }

        }else if (id.equals("addSuv")) { // 투표 참여
            if(resultcode == 1) {
                changeFlag = 1;
                valueSetFromServer(result);
                setDataVote();
            }else {
                if( result != null && result.checkSt("ErrSt")) 	{   Util.toastShort(result.getAsString("ErrSt"));}
                else 											{   Util.toastShort(R.string.err_inet_com);}
            }

        }else if (id.equals("delSat")) { // 댓글 삭제
            if(resultcode == 1) {
                changeFlag = 1;
                valueSetFromServer(result);
                setDataSat();
            }else {
                if( result != null && result.checkSt("ErrSt")) 	{   Util.toastShort(result.getAsString("ErrSt"));}
                else 											{   Util.toastShort(R.string.err_inet_com);}
            }

        }else if (id.equals("addFace")) {
            // Code 1 means the like was set and 2 means it was removed; both mark the post changed
            // and redraw the like count.
            if(resultcode == 1) {
                changeFlag = 1;
                valueSetFromServer(result);			// 좋아요
                setDataEtcs();

                Util.toastShort("게시글에 대해 좋아요 설정하였습니다.");
            }else if(resultcode == 2) {
                changeFlag = 1;
                valueSetFromServer(result);
                setDataEtcs();

                Util.toastShort("게시글에 좋아요 설정을 해제 하였습니다.");
            }else {
                if( result != null && result.checkSt("ErrSt")) 	{   Util.toastShort(result.getAsString("ErrSt"));}
                else 											{   Util.toastShort(R.string.err_inet_com);}
            }


        }else if (id.equals("delBrd")) { // 게시글 삭제
            if(resultcode == 1) {
                // Set before finish() so the caller receives MODE DELETE.
                changeFlag = 2;

                Util.toastShort("게시글이 삭제되었습니다.");
                finish();
            }else {
                if( result != null && result.checkSt("ErrSt")) 	{   Util.toastShort(result.getAsString("ErrSt"));}
                else 											{   Util.toastShort(R.string.err_inet_com);}
            }

        }else if (id.equals("endSuv")) { // 투표 종료
            if(resultcode == 1) {
                // Only SUV_END_YN is copied, into both `board` and VOTE_DATA, because setDataVote
                // reads the end state from VOTE_DATA.
                SkyDataMap brd = result.getAsSkyMap("brd");
                board.put("SUV_END_YN", brd.getAsString("SUV_END_YN"));
                board.getAsSkyMap("VOTE_DATA").put("SUV_END_YN", brd.getAsString("SUV_END_YN"));
                setDataVote();
                Util.toastShort("투표가 종료 되었습니다.");
            }else {
                if( result != null && result.checkSt("ErrSt")) 	{   Util.toastShort(result.getAsString("ErrSt"));}
                else 											{   Util.toastShort(R.string.err_inet_com);}
            }


        }else if (id.equals("doFriend") || id.equals("unBlock") || id.equals("unFriend")) {
            // Friend, unblock and unfriend replies replace only TAR, then the friend label and the
            // comment input are redrawn.
            if(resultcode == 1) {
                SkyDataMap  tar		= result.getAsSkyMap("tar");
                board.remove("TAR");
                board.put("TAR", tar);
                setDataEtcs();

                if(id.equals("doFriend"))				Util.toastShort(tar.getAsString("NICK") + "님을 친구 등록했습니다.");
                else if(id.equals("unBlock"))			Util.toastShort(tar.getAsString("NICK") + "님을 차단 해제 하였습니다.");
                else if(id.equals("unFriend"))			Util.toastShort(tar.getAsString("NICK") + "님을 친구 해제 했습니다.");

            }else if(resultcode == -1) {
                if( result != null && result.checkSt("ErrSt")) 	{   Util.toastShort(result.getAsString("ErrSt"));}
                else 											{  	Util.toastShort("차단 이용자를 친구 등록할수 없습니다.");}
            }else {
                if( result != null && result.checkSt("ErrSt")) 	{   Util.toastShort(result.getAsString("ErrSt"));}
                else 											{   Util.toastShort(R.string.err_inet_com);}
            }



        }else if(id.equals("cop")){
            // Report reply: 1 is done, and -1 without ErrSt means the item was already reported.
            if (resultcode == 1) {
                Util.toastShort("신고를 완료 하였습니다.\n신고된 건은 매니아 운영 지침에 따라 조치가 취해 집니다.");


            } else if (resultcode == -1) {
                if (result != null && result.checkSt("ErrSt")) {
                    Util.toastShort(result.getAsString("ErrSt"));
                } else {
                    Util.toastShort("이미 신고된 내용입니다.");
                }
            } else {
                if (result != null && result.checkSt("ErrSt")) {
                    Util.toastShort(result.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }

        }
    }




    @Override
    public void confirmDialogResult(boolean result, int what, Object param){
        // Acts only when the user confirms. The vote, friend and comment-delete branches read
        // `data`, so their confirms must pass a SkyDataMap.
        if(result) {
            SkyDataMap data = null;
            if(param != null) 	 data = (SkyDataMap)param;

            if(what == CONFIRM_WHAT_ASK_DEL_BRD) {							// 게시글 삭제
                SkyDataMap wparam =  doc.git().getBaseParam();
                wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));

                SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", "delBrd", wparam, true);
            }else if(what == CONFIRM_WHAT_ASK_SUV) {						// 투표하기
                SkyDataMap wparam =  doc.git().getBaseParam();
                wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
                wparam.put("SUV_EXM_SEQ", data.getAsString("SUV_EXM_SEQ"));
                SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", "addSuv", wparam, true);
            }else if(what == CONFIRM_WHAT_ASK_GOOD) {
                SkyDataMap wparam =  doc.git().getBaseParam();
                wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
                // Liking and unliking send the same request; the reply code says which one took
                // effect.
                wparam.put("FAC_CD", "001");
                SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", "addFace", wparam, true);
            }else if(what == CONFIRM_WHAT_ASK_FRD) {
                SkyDataMap wparam =  doc.git().getBaseParam();
                wparam.put("TAR_SEQ", data.getAsString("USR_SEQ"));

                // MY_FRD_CD "B" sends unBlock, "O" or "T" sends unFriend, and any other code sends
                // doFriend.
                String module = "doFriend";
                if(data.isEqual("MY_FRD_CD", "B"))
                    module = "unBlock";
                else if(data.isEqual("MY_FRD_CD", "O") || data.isEqual("MY_FRD_CD", "T"))
                    module = "unFriend";

                SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", module, wparam, true);
            }else if(what == CONFIRM_WHAT_ASK_DEL_SAT) {
                SkyDataMap wparam =  doc.git().getBaseParam();
                wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
                wparam.put("SAT_SEQ", data.getAsString("SAT_SEQ"));
                SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", "delSat", wparam, true);
            }else if(what == CONFIRM_WHAT_ASK_END_SUV) {
                SkyDataMap wparam =  doc.git().getBaseParam();
                wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
                SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", "endSuv", wparam, true);
            }
        }
    }


    /**
     * Called after addSat so the newly added comments are brought into view.
     */
    private void goToScrollEnd() {
        // Posted, so it runs after the new rows are laid out.
        mainScroll.post(new Runnable() {
            @Override
            public void run() {
                mainScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }


    private void showEtcIv(String emo_cd) {
        // The parameter shadows the field, so `this.` is needed to keep the code for satAction.
        this.emo_cd = emo_cd;
        ChangImgLoader.getInstance().addToList(emo_cd,  ivEtc, R.string.emoIcoUrl, this);
        layIvEtc.setVisibility(View.VISIBLE);
    }


    @Override
    public void menuDialogCallback(int forwhat, int resultIdx, Object parameter) {
        // resultIdx is the string resource id of the chosen item, as created by
        // MenuDialog.makeMenuItem.
        if(forwhat == MENU_WHAT_HDR_RIGHT) {
            if(resultIdx == R.string.menu_delete) {
                ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_DEL_BRD, "이 게시글을 삭제 할까요??", "확인", "취소", null);
            }else if(resultIdx == R.string.menu_modify) {
                // Opens the edit form with the current post; on RESULT_OK, onActivityResult
                // reloads the post.
                Intent intent = new Intent(this, BoardForm.class);
                intent.putExtra("board", board.toTransString());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, ACT_BRD_FORM);

            }else if(resultIdx == R.string.menu_cop) {
                SkyDataList menulist = new SkyDataList();
                menulist.add(MenuDialog.makeMenuItem(R.string.cop_sex));
                menulist.add(MenuDialog.makeMenuItem(R.string.cop_ad));
                menulist.add(MenuDialog.makeMenuItem(R.string.cop_violence));
                new MenuDialog(this, MENU_WHAT_COP, menulist, null);
            }

        }else if(forwhat == MENU_WHAT_SAT_COP) {
            SkyDataMap one = (SkyDataMap) parameter;
            SkyDataMap wparam =  doc.git().getBaseParam();

            // Copies the comment's fields into the request first; TAR_SEQ, COP_KND, MAN_SEQ and
            // SUB_SEQ are then set after it, so they take precedence.
            wparam.putAllExceptMe(one);
            wparam.put("TAR_SEQ", one.getAsString("USR_SEQ"));
            wparam.put("COP_KND", "SAT");
            wparam.put("MAN_SEQ", board.getAsString("BRD_SEQ"));
            wparam.put("SUB_SEQ", one.getAsString("SAT_SEQ"));

            // The reason text sent as CNT comes from the chosen menu item.
            if(resultIdx == R.string.cop_sex) 				wparam.put("CNT", "선정적인 내용");
            else if(resultIdx == R.string.cop_ad) 			wparam.put("CNT", "광고성 내용");
            else if(resultIdx == R.string.cop_violence) 	wparam.put("CNT", "폭력적 내용");

            SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", "cop", wparam, true);
        }else if(forwhat == MENU_WHAT_COP){
            // A post report names the post author as TAR_SEQ and the post as MAN_SEQ, with COP_KND
            // "BRD".
            SkyDataMap wparam =  doc.git().getBaseParam();
            wparam.put("TAR_SEQ", board.getAsString("USR_SEQ"));
            wparam.put("COP_KND", "BRD");
            wparam.put("MAN_SEQ", board.getAsString("BRD_SEQ"));

            if(resultIdx == R.string.cop_sex) 				wparam.put("CNT", "선정적인 내용");
            else if(resultIdx == R.string.cop_ad) 			wparam.put("CNT", "광고성 내용");
            else if(resultIdx == R.string.cop_violence) 	wparam.put("CNT", "폭력적 내용");

            SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", "cop", wparam, true);
        }
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Pressing delete when the text is already empty and a reply target exists drops the
        // target. Returning false lets the EditText still handle the key.
        if(keyCode == KeyEvent.KEYCODE_DEL && !Util.checkSt(etCnt.getText().toString()) && !tar_seq.equals("")) {
            tar_seq = "";
            tvToNick.setText("");
            tvToNick.setVisibility(View.GONE);
        }
        return false;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Merges the post and the vote status returned by the vote screen, marks the post changed
        // and redraws only the vote section.
        if(requestCode == REQ_ACT_VOTE && resultCode == RESULT_OK) {			// 투표 참여
            SkyDataMap brd = new SkyDataMap();
            SkyDataMap suvsts = new SkyDataMap();
            brd.parseFromTransSt(data.getStringExtra("board").toString());
            suvsts.parseFromTransSt(data.getStringExtra("suvsts").toString());

            board.putAll(brd);

            board.getAsSkyMap("VOTE_DATA").put("STS", suvsts);
            changeFlag = 1;
            setDataVote();

        }else if(requestCode == ACT_BRD_FORM && resultCode == RESULT_OK) {		// 게시글 수정
            changeFlag = 1;
            // Reloads the edited post with the board map itself as the request parameters, which
            // carry BRD_SEQ. The getOneBoard branch redraws the screen.
            SkyWebServiceCaller.webServiceAction(BoardView.this, "maniam", "getOneBoard", board, true);
        }else if(requestCode == REQ_ACT_SATLIST && data != null){
            String tstr = data.getStringExtra("sats");
            if(tstr != null){
                board.remove("SATS");
                SkyDataList satlist = new SkyDataList();
                satlist.parseFromTransSt(tstr);
                board.put("SATS", satlist);
                // Sets SAT_NUM to the returned count and marks a change only when they differ. For
                // example, SAT_NUM 32 with 31 returned sets 31 and changeFlag 1.
                if(board.getAsInt("SAT_NUM") != satlist.size()){
                    board.put("SAT_NUM", satlist.size());
                    changeFlag = 1;
                }
                setDataSat();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
