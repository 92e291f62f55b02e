/*
 * Shows the comment list of one board post, received as the "board" intent extra, and lets the
 * user post, delete and report comments. A comment holds text, an optional emoticon code (emo_cd)
 * and an optional addressed member (tar_seq). The addSat, delSat and cop requests go out through
 * SkyWebServiceCaller, and their replies return in webResultCallback by id. On success the reply
 * is merged into the shared board map, and the list adapter is refilled from its SATS entry.
 * finish always passes SATS back with RESULT_OK.
 */
package com.sky.and.mania.acts.board;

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
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

public class BoardSatList extends CommonActivity implements ConfirmCallback, MenuDialogCallback, View.OnKeyListener {
    public static final int RES_BRD_SAT_MODIFYEDFORM = 55460;
    /**
     * Request code for the report menu, passed back as forwhat in menuDialogCallback to tell this
     * menu's result apart.
     */
    private static final int MENU_WHAT_SAT_COP = 70005;
    /**
     * Request code for the delete confirmation, passed back as what in confirmDialogResult.
     */
    private static final int CONFIRM_WHAT_ASK_DEL_SAT = 80008;


    private SatListAdapter adapter;
    private EmoAdapter emoadt;
    private ImageView hdrLeft = null;
    private ListView lstMain = null;
    private TextView tvToNick = null;
    private EditText etCnt = null;
    private ImageView butEmo = null;
    private Button butSat = null;
    private ListView lstEmo = null;

    private View layIvEtc = null;
    private ImageView ivEtc = null;
    private ImageView butEtcX = null;

    /**
     * Holds the post fields plus the SATS, TAR, VOTE_DATA and MDAS entries written by
     * valueSetFromServer; setDataSat and finish both read SATS from here.
     */
    private SkyDataMap board = new SkyDataMap();

    /**
     * USR_SEQ of the member the next comment is addressed to; the empty string means no addressee
     * and is sent as-is in TAR_SEQ.
     */
    private String tar_seq = "";
    /**
     * Code of the emoticon picked for the next comment, null when none; a comment may consist of
     * only an emoticon.
     */
    private String emo_cd = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays in effect only if the activity ends without going through finish, which overrides
        // it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // Must run before setInitData, which fills the adapter created here.
        setLayout();
        String tstr = getIntent().getStringExtra("board");
        // Without the extra, board stays empty and the list shows only its no-data row.
        if (tstr != null) {
            board.parseFromTransSt(tstr);
            setInitData();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputed on rotation because the screen height in dp, and so the chosen panel height,
        // changes with orientation.
        setEmolistSize();
        emoadt.setDirection();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Picks the emoticon panel height from the screen height in dp. Example: at 1920 px and
     * density 3 the height is 640 dp, which is over 420, so the panel is 210*3 = 630 px. In
     * landscape at 1080 px it is 360 dp, so the panel is 140*3 = 420 px.
     */
    private void setEmolistSize() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        float density = this.getResources().getDisplayMetrics().density;
        float dpHeight = height / density;
        if (dpHeight > 420) {
            lstEmo.getLayoutParams().height = (int) (210 * density);
        } else {
            lstEmo.getLayoutParams().height = (int) (140 * density);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoticon panel; only a second press leaves the screen.
        if (lstEmo.getVisibility() != View.GONE) {
            lstEmo.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    private void setLayout() {
        setContentView(R.layout.act_board_sat);
        hdrLeft = (ImageView) findViewById(R.id.hdrLeft);
        lstMain = (ListView) findViewById(R.id.lstMain);
        adapter = new SatListAdapter(this, null);
        lstMain.setAdapter(adapter);
        // Both list adapters report clicks to this activity through OnSkyEvent, which tells them
        // apart by the list's id.
        adapter.setOnSkyListener(this);

        tvToNick = (TextView) findViewById(R.id.tvToNick);
        etCnt = (EditText) findViewById(R.id.etCnt);
        etCnt.setOnKeyListener(this);
        butEmo = (ImageView) findViewById(R.id.butEmo);
        butSat = (Button) findViewById(R.id.butSat);

        lstEmo = (ListView) findViewById(R.id.lstEmo);
        emoadt = new EmoAdapter(this);
        lstEmo.setAdapter(emoadt);
        emoadt.setOnSkyListener(this);
        SkyDataList emolist = CodeData.getEmos();
        emoadt.setList(emolist);

        butEmo.setOnClickListener(this);
        tvToNick.setOnClickListener(this);
        hdrLeft.setOnClickListener(this);
        butSat.setOnClickListener(this);

        layIvEtc = findViewById(R.id.layIvEtc);
        ivEtc = (ImageView) findViewById(R.id.ivEtc);

        butEtcX = (ImageView) findViewById(R.id.butEtcX);
        butEtcX.setOnClickListener(this);

        // Runs last because it sizes lstEmo, which must already be looked up.
        setEmolistSize();
    }

    private void setInitData() {
        setDataSat();
        // The isMe result is only logged here; nothing else depends on it.
        if (doc.git().isMe(board)) {
            Log.d(tag, "board is me true");
        }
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
    }

    @Override
    public void doPause() {
    }

    @Override
    public void finish() {
        // Back, once the emoticon panel is closed, and the header button both end here. The caller
        // therefore always gets RESULT_OK with the current SATS list, including comments added or
        // deleted on this screen.
        Intent data = new Intent();
        data.putExtra("sats", board.getAsSkyList("SATS").toTransString());
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Tapping the addressee label cancels the addressee, and butEtcX discards the picked
        // emoticon.
        int tid = v.getId();
        if (tid == R.id.hdrLeft) {
            finish();
        } else if (tid == R.id.butEmo) {
            lstEmo.setVisibility(View.VISIBLE);
        } else if (tid == R.id.butEtcX) {
            emo_cd = null;
            layIvEtc.setVisibility(View.GONE);
        } else if (tid == R.id.butSat) {
            satAction();
        } else if (tid == R.id.tvToNick) {
            tar_seq = "";
            tvToNick.setText("");
            tvToNick.setVisibility(View.GONE);
        }
    }

    private void satAction() {
        String cnt = etCnt.getText().toString();
        // Rejects the send only when checkSt fails for both the text and emo_cd. With an emoticon
        // alone, CNT is still sent with the empty text, while EMO_CD is left out when no emoticon
        // is picked.
        if (!Util.checkSt(cnt) && !Util.checkSt(emo_cd)) {
            Util.toastShort("댓글이 입력되지 않았습니다.");
        } else {
            SkyDataMap wparam = doc.git().getBaseParam();
            wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
            if (emo_cd != null) {
                wparam.put("EMO_CD", emo_cd);
            }
            wparam.put("CNT", cnt);
            wparam.put("TAR_SEQ", tar_seq);
            // The reply arrives in webResultCallback under the id addSat, which resets the
            // composer on success.
            SkyWebServiceCaller.webServiceAction(this, "maniam", "addSat", wparam, true);
        }
    }

    @Override
    public void OnSkyEvent(SkyEvent se) {
        // se.obj is the list that holds the row (the adapter sets it), se.objValue is the clicked
        // child view and se.intValue is the row position.
        int target = se.obj.getId();
        if (target == R.id.lstMain) {
            SkyDataMap one = (SkyDataMap) adapter.getItem(se.intValue);
            int stid = ((View) se.objValue).getId();
            if (stid == R.id.layRow) {
                // Tapping another member's row addresses the next comment to them. Tapping one's
                // own row does nothing.
                if (!doc.git().isMe(one)) {
                    tar_seq = one.getAsString("USR_SEQ");
                    tvToNick.setText(one.getAsString("NICK"));
                    tvToNick.setVisibility(View.VISIBLE);
                }
            } else if (stid == R.id.ivUsrImg) {
                // One's own avatar opens MyInfo; any other member's avatar opens OneMemberView
                // with that member's USR_SEQ.
                if (doc.git().isMe(one)) {
                    Intent intent = new Intent(this, MyInfo.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, OneMemberView.class);
                    intent.putExtra("TAR_SEQ", one.getAsString("USR_SEQ"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            } else if (stid == R.id.butSatDel) {
                // Rechecks ownership even though the adapter shows the delete button only on one's
                // own rows. The row map travels as the dialog param into confirmDialogResult.
                if (!doc.git().isMe(one)) {
                    Util.toastShort("내가 단 댓글이 아닙니다.");
                } else {
                    ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_DEL_SAT, "댓글을 삭제 할까요?", "확인", "취소", one);
                }
            } else if (stid == R.id.butSatCop) {
                SkyDataList menulist = new SkyDataList();
                // Menu items are built from string resource ids, and menuDialogCallback compares
                // resultIdx against those same ids. The row map is carried as the parameter.
                menulist.add(MenuDialog.makeMenuItem(R.string.cop_sex));
                menulist.add(MenuDialog.makeMenuItem(R.string.cop_ad));
                menulist.add(MenuDialog.makeMenuItem(R.string.cop_violence));
                new MenuDialog(this, MENU_WHAT_SAT_COP, menulist, one);
            }
        } else if (target == R.id.lstEmo) {
            // getItemWithRp maps the clicked position to an emoticon entry; its CD becomes the
            // pending emoticon and the panel closes.
            showEtcIv(((SkyDataMap) emoadt.getItemWithRp(se.intValue)).getAsString("CD"));
            lstEmo.setVisibility(View.GONE);
        }
    }

    /**
     * Merges brd into board, then overwrites SATS, TAR, VOTE_DATA and MDAS on every call. Callers
     * then run setDataSat to show the new SATS.
     */
    private void valueSetFromServer(SkyDataMap result) {
        SkyDataMap brd = result.getAsSkyMap("brd");
        SkyDataList sats = result.getAsSkyList("sats");
        SkyDataList mdas = result.getAsSkyList("mdas");
        SkyDataMap tar = result.getAsSkyMap("tar");

        if (brd != null) {
            board.putAll(brd);
        }
        board.put("SATS", sats);

        // VOTE_DATA is rebuilt from scratch each time and stays an empty map unless the post is a
        // survey (SUV_YN equal to "Y").
        SkyDataMap votedata = new SkyDataMap();
        if (brd != null && brd.isEqual("SUV_YN", "Y")) {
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

        board.put("TAR", tar);
        board.put("VOTE_DATA", votedata);
        board.put("MDAS", mdas);
    }

    private void setDataSat() {
        SkyDataList satlist = board.getAsSkyList("SATS");
        adapter.setList(satlist);
    }

    @Override
    public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
        // For every id, resultcode 1 means success. On failure a server ErrSt text, when checkSt
        // accepts it, wins over the local fallback message.
        if (id.equals("addSat")) {
            if (resultcode == 1) {
                // After a successful add, the composer is reset: text, addressee and emoticon are
                // cleared and the keyboard is hidden.
                valueSetFromServer(result);
                setDataSat();
                etCnt.setText("");
                tar_seq = "";
                tvToNick.setText("");
                tvToNick.setVisibility(View.GONE);
                emo_cd = null;
                layIvEtc.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etCnt.getWindowToken(), 0);
            } else if (resultcode == -3) {
                if (result != null && result.checkSt("ErrSt")) {
                    Util.toastShort(result.getAsString("ErrSt"));
                } else {
                    Util.toastShort("이 게시판에 댓글을 달 수 없습니다.");
                }

            } else {
                if (result != null && result.checkSt("ErrSt")) {
                    Util.toastShort(result.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }

        } else if (id.equals("delSat")) {
            if (resultcode == 1) {
                // The delete reply carries the refreshed post and comments, so the list is rebuilt
                // from it just like after an add.
                valueSetFromServer(result);
                setDataSat();
            } else {
                if (result != null && result.checkSt("ErrSt")) {
                    Util.toastShort(result.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }

        } else if (id.equals("cop")) {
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
    public void confirmDialogResult(boolean result, int what, Object param) {
        if (result) {
            SkyDataMap data = null;
            // param is the row map that OnSkyEvent gave to pushConfirm; SAT_SEQ is read from it.
            if (param != null) data = (SkyDataMap) param;

            if (what == CONFIRM_WHAT_ASK_DEL_SAT) {
                SkyDataMap wparam = doc.git().getBaseParam();
                wparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
                wparam.put("SAT_SEQ", data.getAsString("SAT_SEQ"));
                SkyWebServiceCaller.webServiceAction(this, "maniam", "delSat", wparam, true);
            }
        }
    }

    private void showEtcIv(String emo_cd) {
        // Stores the code as the pending emoticon and loads its icon into the preview ivEtc, which
        // butEtcX can dismiss.
        this.emo_cd = emo_cd;
        ChangImgLoader.getInstance().addToList(emo_cd, ivEtc, R.string.emoIcoUrl, this);
        layIvEtc.setVisibility(View.VISIBLE);
    }

    @Override
    public void menuDialogCallback(int forwhat, int resultIdx, Object parameter) {
        if (forwhat == MENU_WHAT_SAT_COP) {
            SkyDataMap one = (SkyDataMap) parameter;
            SkyDataMap wparam = doc.git().getBaseParam();
            // Starts from the reported row's fields, then sets the report fields. CNT is chosen by
            // resultIdx, which holds the string id used when the menu was built.
            wparam.putAllExceptMe(one);
            wparam.put("TAR_SEQ", one.getAsString("USR_SEQ"));
            wparam.put("COP_KND", "SAT");
            wparam.put("MAN_SEQ", board.getAsString("BRD_SEQ"));
            wparam.put("SUB_SEQ", one.getAsString("SAT_SEQ"));
            if (resultIdx == R.string.cop_sex) {
                wparam.put("CNT", "선정적인 내용");
            } else if (resultIdx == R.string.cop_ad) {
                wparam.put("CNT", "광고성 내용");
            } else if (resultIdx == R.string.cop_violence) {
                wparam.put("CNT", "폭력적 내용");
            }
            SkyWebServiceCaller.webServiceAction(this, "maniam", "cop", wparam, true);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The delete key pressed on an empty box drops the addressee, like backspacing over a
        // mention. Returning false lets the EditText still handle the key.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (!Util.checkSt(etCnt.getText().toString())) {
                if (!tar_seq.equals("")) {
                    tar_seq = "";
                    tvToNick.setText("");
                    tvToNick.setVisibility(View.GONE);
                }
            }
        }
        return false;
    }
}
