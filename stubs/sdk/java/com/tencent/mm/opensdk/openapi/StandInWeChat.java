// Stand-in for the WeChat app behind the open SDK's IWXAPI: it answers a sign-in or a payment at once by starting
// the calling app's own <package>.wxapi.WXEntryActivity / WXPayEntryActivity with the answer in the extras, as
// WeChat does. Sign-in answers ERR_OK with a fresh auth code (ERR_USER_CANCEL when cancelSignIn is set); payment
// answers unpaid (ERR_COMM) unless a test sets paid (ERR_USER_CANCEL when cancelPay is set). A paid order is first told to the game's server, as WeChat's
// servers do, keyed by the PayReq's prepayId (GET of System property "standin.wechat.notify", default
// http://localhost:18080/wechat/pay/notify, with prepay_id).
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class StandInWeChat implements IWXAPI {

    /** Test hook: the next sign-ins are cancelled by the user. */
    public static boolean cancelSignIn = false;
    /** Test hook: payments succeed. Only tests set it; by default nothing is paid. */
    public static boolean paid = false;
    /** Test hook: the next payments are cancelled by the user. */
    public static boolean cancelPay = false;

    private static int codeCounter = 0;

    private static final String EXTRA_TYPE = "standin_wx_type";
    private static final String EXTRA_ERR_CODE = "standin_wx_err_code";
    private static final String EXTRA_ERR_STR = "standin_wx_err_str";
    private static final String EXTRA_CODE = "standin_wx_code";
    private static final String EXTRA_STATE = "standin_wx_state";

    private final Context context;

    StandInWeChat(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        Intent intent = new Intent();
        if (req instanceof SendAuth.Req) {
            intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"));
            intent.putExtra(EXTRA_TYPE, "auth");
            intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            if (cancelSignIn) {
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
            } else {
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                intent.putExtra(EXTRA_CODE, "standin-code-" + (++codeCounter));
            }
        } else if (req instanceof PayReq) {
            intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity"));
            intent.putExtra(EXTRA_TYPE, "pay");
            if (cancelPay) {
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
            } else if (paid) {
                notifyPaid(((PayReq) req).prepayId);
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            } else {
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                intent.putExtra(EXTRA_ERR_STR, "unpaid (stand-in)");
            }
        } else {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /** WeChat's payment notice to the merchant's server, sent before the app hears of the payment. */
    private static void notifyPaid(String prepayId) {
        Thread notice = new Thread(() -> {
            try {
                String url = System.getProperty("standin.wechat.notify", "http://localhost:18080/wechat/pay/notify")
                        + "?prepay_id=" + java.net.URLEncoder.encode(prepayId, "UTF-8");
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                connection.getInputStream().close();
                connection.disconnect();
            } catch (java.io.IOException e) {
                // The server missed the notice: the order stays unpaid there.
            }
        });
        notice.start();
        try {
            notice.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        String type = intent == null ? null : intent.getStringExtra(EXTRA_TYPE);
        BaseResp resp;
        if ("auth".equals(type)) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(EXTRA_CODE);
            auth.state = intent.getStringExtra(EXTRA_STATE);
            resp = auth;
        } else if ("pay".equals(type)) {
            resp = new PayResp();
        } else {
            return false;
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        handler.onResp(resp);
        return true;
    }
}
