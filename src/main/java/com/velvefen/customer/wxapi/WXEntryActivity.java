/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass the launching intent to the SDK,
 * which calls onResp. A login response is matched by the "wxLogin" transaction that wexinApi.login
 * sets, and its authorization code goes to a main activity chosen by Android version. A "wxShare"
 * response just closes the screen.
 */
package com.velvefen.customer.wxapi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.utils.CommonUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private static String TAG = WXEntryActivity.class.getSimpleName();


    private String Appid="YOUR_WECHAT_APP_ID";

    private IWXAPI api;
    public static BaseResp mResp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, Appid,false);
        api.registerApp(Appid);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Needed when the activity is reused, since onCreate does not run again for the new
        // intent.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    //微信发送的请求将回调到onResp方法中
    @Override
    public void onResp(BaseResp baseResp) {
        // Comparing from the literal tolerates a null transaction; a wxLogin response is then cast
        // to SendAuth.Resp.
        if ("wxLogin".equals(baseResp.transaction)){
            CommonUtils.tag("onResp",((SendAuth.Resp) baseResp).errStr);
            CommonUtils.tag("onRespErrCode",String.valueOf(((SendAuth.Resp) baseResp).errCode));
            final String code = ((SendAuth.Resp) baseResp).code;
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {// 用户取消或拒绝授权时没有code
                // Android 8.0 (API 26) and above use MainNoX5Activity; older versions use
                // MainX5Activity.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    MainNoX5Activity.getCode(code);
                }else{
                    MainX5Activity.getCode(code);
                }
            }
            // Finishes on every wxLogin response, including cancel or denial, when no code is
            // forwarded.
            finish();
        }

        //以下为分享回调
        if(baseResp.transaction != null && baseResp.transaction.equals("wxShare")){
            finish();
        }
    }
}
