/*
 * Collects the fields for a new account: nickname, age, sex and, depending on the sign-up type, an
 * email and a password. The DATA extra is parsed into the shared map data, and its USR_FLG value
 * decides which email and password views setUpData shows. The nickname is checked with the
 * checkDupNick service. Age and sex come from dialogs whose results are read in onDismiss.
 * doRegist validates the fields and calls regNewWithDevid. On success webResultCallback stores the
 * user info and opens Board; if the account already exists, a confirm dialog offers a route back
 * to JoinSelect.
 */
package com.sky.and.mania.acts.join;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.board.Board;
import com.sky.and.mania.acts.talk.AgeSelectDialog;
import com.sky.and.mania.acts.talk.SexSelectDialog;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

public class JoinForm extends CommonActivity  implements DialogInterface.OnDismissListener, TextWatcher, ConfirmCallback {
    /**
     * Request code passed to both the age and the sex dialogs; onDismiss compares the sex dialog's
     * WHAT value against it.
     */
    private static final int AS_USR_AGE = 7458;
    /**
     * Id of the existing-account confirm dialog; it is matched in confirmDialogResult.
     */
    private static final int CONFIRM_TO_LOGIN = 243342;

    private EditText etNick = null;
    private Button butDupId = null;
    private EditText etEml = null;
    private TextView tvEmlKind = null;
    private View layPwd = null;
    private EditText etPwd = null;
    private EditText etPwdC = null;
    private TextView tvAge = null;
    private TextView tvSex = null;
    /**
     * setUpData branches on NOR, FAC and GOL; doRegist sends the value as USR_FLG.
     */
    private String usr_flg = "NOR";

    /**
     * Holds the parsed intent data, the SEX and AGE selections, and CHK_ID and NICK, which record
     * the last nickname the server accepted.
     */
    private SkyDataMap data = new SkyDataMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tdata = getIntent().getStringExtra("DATA");
        data.parseFromTransSt(tdata);
        usr_flg = data.getAsString("USR_FLG");
        // setLayout must run before setUpData, because setUpData writes to the views that
        // setLayout looks up.
        setLayout();
        setUpData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setLayout is not called again here because the views are already bound; only the data is
        // refreshed.
        setIntent(intent);
        String tdata = getIntent().getStringExtra("DATA");
        data.parseFromTransSt(tdata);
        usr_flg = data.getAsString("USR_FLG");
        setUpData();
    }

    @Override
    public void onBackPressed(){
        this.goBack();
    }

    private void setLayout(){
        this.setContentView(R.layout.act_join_form);
        etNick = findViewById(R.id.etNick);
        butDupId = findViewById(R.id.butDupId);
        etEml = findViewById(R.id.etEml);
        tvEmlKind = findViewById(R.id.tvEmlKind);
        layPwd = findViewById(R.id.layPwd);
        etPwd = findViewById(R.id.etPwd);
        etPwdC = findViewById(R.id.etPwdC);
        tvAge = findViewById(R.id.tvAge);
        tvSex = findViewById(R.id.tvSex);

        etNick.setFilters(new InputFilter[] {Util.getIdFilter()});
        // The watcher resets the duplicate check whenever the nickname changes after it was
        // accepted.
        etNick.addTextChangedListener(this);

        butDupId.setOnClickListener(this);

        findViewById(R.id.butAge).setOnClickListener(this);
        findViewById(R.id.butSex).setOnClickListener(this);

        findViewById(R.id.hdrLeft).setOnClickListener(this);
        findViewById(R.id.butBack).setOnClickListener(this);
        findViewById(R.id.butStart).setOnClickListener(this);
    }

    private void setUpData(){
        if(this.usr_flg.equals("NOR")) {
            // If DATA already carries an email, the email is shown as a read-only label and the
            // password fields are hidden. etEml is still filled, because doRegist reads EML from
            // it.
            if(data.checkSt("EML")){
                this.etEml.setVisibility(View.GONE);
                this.tvEmlKind.setVisibility(View.VISIBLE);
                this.tvEmlKind.setText(data.getAsString("EML"));
                this.etEml.setText(data.getAsString("EML"));
                this.layPwd.setVisibility(View.GONE);
            }else{
                this.etEml.setVisibility(View.VISIBLE);
                this.tvEmlKind.setVisibility(View.GONE);
            }
        } else {
            // For social sign-up the email editor is hidden. For FAC and GOL the label gets a
            // provider text and the password fields are hidden; any other flag leaves both as they
            // are.
            this.etEml.setVisibility(View.GONE);
            this.tvEmlKind.setVisibility(View.VISIBLE);
            if(usr_flg.equals("FAC")){
                this.tvEmlKind.setText("페이스북 아이디로 가입");
                this.layPwd.setVisibility(View.GONE);
            }else if(usr_flg.equals("GOL")){
                this.tvEmlKind.setText("Google 아이디로 가입");
                this.layPwd.setVisibility(View.GONE);
            }
            this.etEml.setText(data.getAsString("EML"));
        }

        // Defaults apply when checkSt fails for the key. Any SEX value other than M is shown with
        // the female label.
        if(!data.checkSt("SEX")) data.put("SEX", "M");
        if(!data.checkSt("AGE")) data.put("AGE", "24");
        this.tvAge.setText(data.getAsString("AGE")+" 세");
        if(data.isEqual("SEX", "M")) this.tvSex.setText("남");
        else this.tvSex.setText("여");
    }

    @Override
    public void doResume(){ }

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
    public void onClick(View view) {
        int tid = view.getId();
        if(tid == R.id.butStart){//회원가입
            this.doRegist();
        }else if(tid == R.id.hdrLeft || tid == R.id.butBack){
            this.goBack();
        }else if(tid == R.id.butSex){
            SexSelectDialog dlg = new SexSelectDialog(this, AS_USR_AGE);
            // Whatever is picked in the dialog is applied in onDismiss.
            dlg.setOnDismissListener(this);
        }else if(tid == R.id.butAge){
            // The current AGE is passed in as the dialog's starting value.
            AgeSelectDialog dlg = new AgeSelectDialog(this, AS_USR_AGE, data.getAsInt("AGE"));
            dlg.setOnDismissListener(this);
        }else if(tid == R.id.butDupId){//중복체크
            this.checkNick();
        }
    }


    private void goBack(){
        Intent intent = new Intent(this, JoinSelect.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    private void checkNick(){
        String nick = etNick.getText().toString();
        try{
            // Nicknames longer than 8 characters are rejected; for example, a 9-character name
            // stops here and is not sent.
            if(nick.length() > 8){
                Util.toastShort("닉네임이 너무 깁니다.");
                return;
            }
        } catch(Exception e){

        }

        // Only lengths from 3 to 8 reach the server. Each UTF-16 char must be defined in Unicode;
        // an unassigned code unit aborts the check.
        if(nick.length() >= 3){
            for(int i = 0; i < nick.length(); i++) {
                // 정의되지 않은 문자 확인
                char _char = nick.charAt(i);
                if(!Character.isDefined(_char)){
                    Util.toastShort("사용할수 없는 문자가 있습니다.");
                    return;
                }
            }

            SkyDataMap param = new SkyDataMap();
            param.put("NICK", nick);
            param.put("MNA_CD", getResources().getString(R.string.ManiaCode));
            // The reply arrives in webResultCallback under the id checkDupNick, and its param
            // carries the NICK that was sent.
            SkyWebServiceCaller.webServiceAction(this, "maniam", "checkDupNick", param, true);
        }else{
            Util.toastShort("닉네임은 3자 이상이어야 합니다.");
        }
    }

    private void doRegist(){
        SkyDataMap info = new SkyDataMap();
        info.put("MNA_CD", getResources().getString(R.string.ManiaCode));
        info.put("NICK", etNick.getText().toString().trim());
        info.put("SEX", data.getAsString("SEX"));
        info.put("AGE", data.getAsString("AGE"));
        info.put("EML", etEml.getText());
        info.put("PWD", etPwd.getText());
        info.put("PWD_CHK", etPwdC.getText());
        info.put("USR_FLG", this.usr_flg);

        // NICK, AGE and SEX are required, and the checks run in order. The password must match its
        // confirmation only when the password layout is visible, and the email must be valid only
        // when the email editor is visible. A FAC or GOL sign-up therefore skips both.
        if(info.checkSt("NICK") && info.checkSt("AGE") && info.checkSt("SEX")){
            if(info.getAsString("NICK").length() > 8){
                Util.toastShort("닉네임이 너무 깁니다.");
            } else if(this.layPwd.getVisibility() == View.VISIBLE &&
                    !info.isEqual("PWD", info.getAsString("PWD_CHK"))){
                Util.toastShort("암호와 확인이 일치하지 않습니다.");
            } else if(this.etEml.getVisibility() == View.VISIBLE && !Util.isEmail(info.getAsString("EML"))){
                Util.toastShort("Email이 유효하지 않습니다.");
            } else {
                // The device id is added only after every check has passed, just before the
                // request is sent.
                info.put("DEV_ID", doc.git().getDevId());
                SkyWebServiceCaller.webServiceAction(this, "maniam", "regNewWithDevid", info, true);
            }
        }else{
            Util.toastShort("입력되지 않은 필드가 있습니다.");
        }
    }


    @Override
    public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
        if(id.equals("checkDupNick")){//닉네임 중복확인
            // Code 1 means the nickname is free. The nickname that was sent, not the current text,
            // is recorded as NICK, so a later edit can be detected. Code -1 means the nickname is
            // taken. Any other code leaves CHK_ID unchanged.
            if(resultcode == 1){
                this.butDupId.setVisibility(View.INVISIBLE);
                Util.toastShort("닉네임을 사용할수 있습니다.");
                this.data.put("CHK_ID", "Y");
                this.data.put("NICK", param.getAsString("NICK"));
            }else if(resultcode == -1){
                this.butDupId.setVisibility(View.VISIBLE);
                if (result != null && result.checkSt("ErrSt")) {
                    Util.toastShort(result.getAsString("ErrSt"));
                } else {
                    Util.toastShort("사용할수 없는 닉네임입니다.");
                }
                this.data.put("CHK_ID", "N");
                this.data.remove("NICK");
            } else {
                if (result != null && result.checkSt("ErrSt")) {
                    Util.toastShort(result.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }else if(id.equals("regNewWithDevid")){//회원 가입
            if(resultcode == 1){
                // The returned myinfo is stored before doPutIdProcess runs and the activity moves
                // on to Board.
                SkyDataMap myinfo = result.getAsSkyMap("myinfo");
                doc.git().setMyInfo(myinfo);
                JoinForm.this.setResult(RESULT_OK);

                doc.git().doPutIdProcess();
                this.startMania();
            } else if(resultcode == -1){
                // Code -1 means the account is already registered; the user's answer comes back in
                // confirmDialogResult with CONFIRM_TO_LOGIN.
                ConfirmDialog.pushConfirm(this, CONFIRM_TO_LOGIN, "기존 매니아 서비스에 등록된 계정입니다.\n로그인을 이용해 주세요.", "로그인", "닫기", null);
            }else{
                if (result != null && result.checkSt("ErrSt")) {
                    Util.toastShort(result.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }
    }

    /* 매니아 시작*/
    public void startMania(){
        Log.d(tag, "public void startLogin()");
        // The CommonActivity helper runs first, then Board is started with clear-top flags.
        super.goToHomeAndMyFinish();

        Intent intent = new Intent(this, Board.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Each dialog type is handled separately; a CANCEL result leaves the current value and
        // label unchanged.
        if(dialog instanceof AgeSelectDialog){
            AgeSelectDialog dlg = (AgeSelectDialog)dialog;
            SkyDataMap res = dlg.getResponse();
            if(!res.isEqual("RESULT", "CANCEL")){
                // AGE is stored as an int and read back as a string for the label.
                data.put("AGE", res.getAsInt("AGE"));
                tvAge.setText(data.getAsString("AGE")+" 세");
            }
        }else if(dialog instanceof SexSelectDialog){
            SexSelectDialog dlg = (SexSelectDialog)dialog;
            SkyDataMap res = dlg.getResponse();
            if(!res.isEqual("RESULT", "CANCEL")){
                // The sex is applied only when the dialog reports the request code that onClick
                // passed in.
                if(res.getAsInt("WHAT") == AS_USR_AGE){
                    data.put("SEX", res.getAsString("SEX"));
                    if(data.isEqual("SEX", "M")) tvSex.setText("남");
                    else tvSex.setText("여");
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String str = editable.toString();
        // Once a nickname has been accepted, any edit that makes the text differ from it resets
        // the check and shows the button again. For example, after sky12 is accepted, typing
        // sky123 sets CHK_ID to N, but typing sky12 again does not restore it.
        if(data.isEqual("CHK_ID", "Y") && !data.isEqual("NICK", str)){
            data.put("CHK_ID", "N");
            data.remove("NICK");
            this.butDupId.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void confirmDialogResult(boolean isOk, int id, Object obj) {
        // Only the OK answer to CONFIRM_TO_LOGIN acts: it returns to JoinSelect and finishes this
        // form. Closing the dialog does nothing.
        if(isOk){
            SkyDataMap userdata = (obj != null) ? (SkyDataMap)obj : null;
            if(id == JoinForm.CONFIRM_TO_LOGIN){
                Intent intent = new Intent(this, JoinSelect.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                this.finish();
            }
        }
    }
}
