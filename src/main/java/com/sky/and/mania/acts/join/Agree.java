/*
 * Shows a terms page in a WebView and then sends the user either on to the join form or back to
 * the join selection screen. The page is requested only the first time doResume runs. The DATA
 * extra from the launching intent is kept as a raw string and passed unchanged to JoinForm when
 * the OK button is pressed. The close button, the header's left button and the back key all lead
 * to JoinSelect.
 */
package com.sky.and.mania.acts.join;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.util.Util;

public class Agree extends CommonActivity {
    /**
     * Set on the first doResume so that the terms page is requested only once per activity
     * instance, however often the activity resumes.
     */
    private boolean isLoaded = false;
    private WebView wvCont = null;
    private View butClose = null;
    private View butOk = null;
    /**
     * The DATA extra is not parsed here; it is only forwarded to JoinForm. It is replaced whenever
     * onNewIntent delivers a new intent.
     */
    private String data = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = getIntent().getStringExtra("DATA");
        setLayout();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, the getIntent call below would still return the old intent and its
        // stale DATA extra.
        setIntent(intent);
        data = getIntent().getStringExtra("DATA");
    }

    private void setLayout(){
        this.setContentView(R.layout.act_agree);
        wvCont = findViewById(R.id.wvCont);
        butClose = findViewById(R.id.butClose);
        butOk = findViewById(R.id.butOk);

        findViewById(R.id.hdrLeft).setOnClickListener(this);
        butClose.setOnClickListener(this);
        butOk.setOnClickListener(this);

        wvCont.getSettings().setLoadWithOverviewMode(true);
    }

    @Override
    public void onBackPressed(){ this.goBack(); }

    @Override
    protected void onDestroy(){ super.onDestroy(); }

    @Override
    public boolean aliveOrDie() {
        return true;
    }


    @Override
    public void doResume(){
        if(!isLoaded){
            isLoaded = true;
            // 약관 페이지는 처음 한 번만 로드
            wvCont.loadUrl(getResources().getString(R.string.HttpHost)+"/etcs/mob_agree.sky");
        }
    }

    @Override
    public void doPause(){
    }

    @Override
    public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
        // Only the getMyInfoWithDevid result is handled, and only failures are acted on: any code
        // other than 1 shows a toast.
        if(id.equals("getMyInfoWithDevid")){
            if (resultcode != 1) {
                Util.toastShort("인터넷에 연결이 없습니다.\n인터넷 연결 후 다시 시도해 주십시요.");
            }
        }
    }

    @Override
    public void onClick(View v){
        int tid = v.getId();
        if(tid == R.id.butClose || tid == R.id.hdrLeft){
            this.goBack();
        }else if(tid == R.id.butOk){
            Intent intent = new Intent(this, JoinForm.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing JoinForm receives onNewIntent with the
            // new DATA instead of a second copy being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("DATA", this.data);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    public void OnSkyEvent(SkyEvent se) {
        se.obj.getId();
    }

    private void goBack(){
        // Agree is finished after the launch, so it does not stay on the back stack.
        Intent intent = new Intent(this, JoinSelect.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

}
