// Stand-in for WeChat's OpenSDK, which can't be had here: see WXAPIFactory.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public int errCode;
}
