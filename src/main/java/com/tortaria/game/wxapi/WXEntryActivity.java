package com.tortaria.game.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tortaria.game.Global;

/**
 * WeChat opens this activity with the result of a sign-in (and WXPayEntryActivity with the result of a
 * payment). It hands the result to Global and closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.getInstance(this).wechatApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            Global.getInstance(this).notifyWechatLoginFinish((SendAuth.Resp) resp);
        } else if (resp instanceof PayResp) {
            Global.getInstance(this).notifyWechatPayFinish((PayResp) resp);
        }
    }
}
