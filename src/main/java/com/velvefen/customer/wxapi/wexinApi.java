/*
 * Starts WeChat login through the SDK and checks whether WeChat is installed; the login result
 * comes back through WXEntryActivity.onResp.
 */
package com.velvefen.customer.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class wexinApi {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;
    private Context mContext;

    public wexinApi(Context context) {
        this.mContext = context;
        api = WXAPIFactory.createWXAPI(mContext, APP_ID, false);
    }

    public void login() {
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wxLogin";//这里可以传一些自己的验证信息
        // Must stay "wxLogin", the value WXEntryActivity.onResp matches to route the code.
        req.transaction = "wxLogin";
        api.sendReq(req);
    }

    public boolean isHavaWeiXin() {
        return api.isWXAppInstalled();
    }
}
