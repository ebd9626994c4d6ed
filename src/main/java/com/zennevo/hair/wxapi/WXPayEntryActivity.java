/*
 * Shows a purchase screen for either ad removal or unlocking all areas, and takes the payment
 * through Alipay or WeChat Pay. onCreate reads the pay type from the intent, the price from shared
 * preferences and the WeChat app id from preferences or the "cf" asset, then wires up the buttons.
 * The pay button asks the server for a signed order, which payWithAlipay runs on a worker thread
 * or launchWxPay hands to WeChat, whose result comes back through onResp. While a payment is under
 * way the "onpay" preference holds its pay type, so onResume can ask the server whether it
 * finished. reportPurchase stores the purchase flag, reports it and closes the screen.
 */
package com.zennevo.hair.wxapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.koodroid.AdInstanceImpl;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the click listener for its own views and as the WeChat event handler that receives the
 * pay result.
 */
public class WXPayEntryActivity extends Activity implements View.OnClickListener, IWXAPIEventHandler {

    private Handler handler;
    private TextView titleView;
    private View closeView;
    private View okPayView;
    private View alipayView;
    private View wxPayView;
    private ImageView wxSelectView;
    private ImageView aliSelectView;
    /**
     * Alipay is the default; onCreate switches to WeChat only when WeChat is usable and Alipay is
     * not installed.
     */
    private boolean alipaySelected = true;
    /**
     * Stops a second payment or a close while paying. setPayInProgress also writes it to the onpay
     * preference, but onResp and onResume clear only this field.
     */
    private boolean payInProgress = false;
    public static String PAY_TYPE_NOADS = "noads";
    public static String PAY_TYPE_UNLOCK = "unlock";
    /**
     * Replaced in onCreate by the intent extra, or by ad removal when the extra is missing.
     */
    private String payType = PAY_TYPE_NOADS;
    public static String PAY_TYPE = "pay_type";
    /**
     * Replaced in onCreate by the stored price. Alipay orders send it as is, while WeChat orders
     * send it times 100, so 5.0 becomes 500.
     */
    private double price = 5.0;

    /**
     * Stays empty unless loadWxConfig finds an id, and WeChat payment is unavailable while it is
     * empty.
     */
    private String wxAppId = "";
    private static String logTag="AdInstanceImpl";
    private IWXAPI wxApi;
    /**
     * True only when an app id was found and, after onCreate, the WeChat app is installed; it
     * decides whether the WeChat option is shown.
     */
    private boolean wxAvailable = false;
    /**
     * Assigned in onCreate, so setPayInProgress needs onCreate to have run first.
     */
    SharedPreferences prefs;
    /**
     * Read from the active_day preference, capped at 99 in onCreate, and sent with each order
     * request.
     */
    private int activeDay = 0;

    /**
     * Finds view ids by resource name at run time instead of compile-time constants; an unknown
     * name gives 0.
     */
    private int getIdByName(String resName){
        return getResources().getIdentifier(resName,"id",getPackageName());
    }
    /**
     * Takes the success message posted by the Alipay worker thread and runs reportPurchase on the
     * main thread, because onCreate builds the handler there. The message fields are not read.
     */
    private class MyHandler extends Handler {
        private final WeakReference<WXPayEntryActivity> activityRef;

        public MyHandler(WXPayEntryActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            reportPurchase(true);
        }
    }
    /**
     * Requests an Alipay order with the raw price, a description made of the app name and a label
     * for the pay type, and the capped active-day count. The task callback passes the returned
     * order string to payWithAlipay.
     */
    private void startAlipayPay(){
        String url = String.format("http://pay.example/pay/alipay.php?uid=%s&type=%s&pr=%s&fee=%s&des=%s&day=%d",
                AdInstanceImpl.getUniqueId(this), payType, AdInstanceImpl.getProductName(this), price, getAppName()+"-"+(this.payType.equals(PAY_TYPE_NOADS)?"付费去广告":"解锁所有区域"), activeDay);
        AdInstanceImpl.UrlTask getOrderSign = new AdInstanceImpl.UrlTask();
        getOrderSign.mCallback = new AdInstanceImpl.Callback() {
            @Override
            public void onResponse(String jsonStr) {
                payWithAlipay(jsonStr);
            }
        };
        getOrderSign.execute(url);
    }
    /**
     * Finishes a successful payment by clearing the in-progress state, reporting the purchase with
     * method ali or wx, storing the flag for the pay type and closing with RESULT_OK. The local
     * flag is written whatever the report request returns.
     */
    private void reportPurchase(boolean alipay){
        setPayInProgress(false);
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        int activeDays = prefs.getInt("active_day",0);
        Log.d(logTag, "onPurchaseFinished");
        String url = String.format("http://pay.example/download/purchase.php?pr=%s&mt=%d&type=%s&cc=%d&sd=%s&method=%s",
                AdInstanceImpl.getProductName(this), AdInstanceImpl.getMarketType(this), payType, activeDays, AdInstanceImpl.getUniqueId(WXPayEntryActivity.this), alipay?"ali":"wx");
        AdInstanceImpl.UrlTask urlTask = new AdInstanceImpl.UrlTask();
        urlTask.execute(url);

        // Ad removal is stored as a boolean and AdInstanceImpl is told at once. Unlock is stored
        // as the int 1, the same form checkPendingPayment writes.
        if(PAY_TYPE_NOADS.equals(payType)){
            prefs.edit().putBoolean("no_ads_purchased",true).commit();
            AdInstanceImpl.onNoAdsPayd();
        } else {
            prefs.edit().putInt("unlock_all_purchased",1).commit();
        }
        setResult(RESULT_OK);
        Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
        finish();
    }
    // Asks the server whether a payment started earlier has gone through
    private void checkPendingPayment(){
        final SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String onPayType = prefs.getString("onpay", "");
        if(onPayType.isEmpty()){
            return;
        }
        Log.d(logTag, "do check");
        // The marker is cleared before the request, so a failed or negative check is not repeated
        // on the next resume.
        prefs.edit().putString("onpay", "").commit();
        String url = String.format("http://pay.example/pay/paycheck.php?uid=%s&pr=%s&type=%s", AdInstanceImpl.getUniqueId(this), AdInstanceImpl.getProductName(this), onPayType);
        AdInstanceImpl.UrlTask urlTask = new AdInstanceImpl.UrlTask();
        urlTask.mCallback = new AdInstanceImpl.Callback() {
            @Override
            public void onResponse(String str) {
                Log.d(logTag, "do check str "+str);
                // Only a response of exactly "1" grants the purchase; any other text leaves the
                // screen open.
                if(str.equals("1")){
                    Log.d(logTag, "do check 1");
                    // Any stored type other than unlock is treated as ad removal.
                    if(PAY_TYPE_UNLOCK.equals(onPayType)){
                        prefs.edit().putInt("unlock_all_purchased",1).commit();
                    } else {
                        prefs.edit().putBoolean("no_ads_purchased",true).commit();
                        AdInstanceImpl.onNoAdsPayd();
                    }
                    setResult(RESULT_OK);
                    Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        };
        urlTask.execute(url);
    }
    /**
     * Reads the server's order JSON. A response without retcode is taken as a full order and sent
     * to WeChat, whose result arrives later in onResp. A retcode, a missing field or unparsable
     * text ends the attempt with a toast and clears the in-progress state.
     */
    private void launchWxPay(String str){
        Log.d(logTag, "wxpay");

        try{
            JSONObject json = new JSONObject(str);
            if(!json.has("retcode") ){
                PayReq req = new PayReq();
                req.appId			= json.getString("appid");
                req.partnerId		= json.getString("partnerid");
                req.prepayId		= json.getString("prepayid");
                req.nonceStr		= json.getString("noncestr");
                req.timeStamp		= json.getString("timestamp");
                req.packageValue	= json.getString("package");
                req.sign			= json.getString("sign");
                req.extData			= "app data"; // optional
                wxApi.sendReq(req);
            }else{
                Log.d("PAY_GET", "返回错误"+json.getString("retmsg"));
                Toast.makeText(WXPayEntryActivity.this, "订单返回错误，请重新再试", Toast.LENGTH_SHORT).show();
                setPayInProgress(false);
            }
        }catch(Exception e){
            setPayInProgress(false);
            Toast.makeText(WXPayEntryActivity.this, "获取订单失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the field and the onpay preference in step. While paying, the preference holds the pay
     * type so checkPendingPayment knows what to grant; clearing it stores an empty string, which
     * checkPendingPayment reads as nothing pending.
     */
    private void setPayInProgress(boolean inProgress){
        payInProgress = inProgress;
        prefs.edit().putString("onpay", payInProgress?payType:"").commit();
    }
    /**
     * Uses the id in the wxid preference if there is one; otherwise it reads the whole "cf" asset
     * as UTF-8 JSON and takes its wxid field. Any read or parse failure leaves WeChat unavailable.
     */
    private void loadWxConfig(){
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        wxAppId = prefs.getString("wxid","");
       if(!wxAppId.isEmpty()){
           wxAvailable = true;
           return;
       }
        try{
        InputStream in = getAssets().open("cf");
        int len = in.available();
        byte[] buf=new byte[len+1];
        in.read(buf);
        String ret =new String(buf,"utf8");
        JSONObject json = new JSONObject(ret);
            if(json.has("wxid")){
                wxAppId = json.getString("wxid");
                if(!wxAppId.isEmpty()){
                    wxAvailable = true;
                }
            }
    }   catch (Exception e){
        }
    }

    /**
     * An empty order string means the order request failed, so the attempt ends at once. Otherwise
     * the payV2 call runs on a new thread because it blocks until the user leaves the Alipay
     * screen.
     */
    private void payWithAlipay(final String orderInfo){
        Log.d(logTag, "alipay");

        if(orderInfo.isEmpty()){
            setPayInProgress(false);
            Toast.makeText(WXPayEntryActivity.this, "获取订单失败，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(WXPayEntryActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                String resultStatus = result.get("resultStatus");
                // Cleared whatever the outcome. Only resultStatus 9000 counts as paid; it goes
                // through the handler so that reportPurchase and its UI calls run on the main
                // thread.
                setPayInProgress(false);
                if(resultStatus!=null && resultStatus.equals("9000")){
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }
    /**
     * Sends the same request as startAlipayPay to the WeChat endpoint, with the app id added and
     * the price in hundredths. The cast truncates, so a price of 12.0 is sent as 1200.
     */
    public void doWxPay() {
        String url = String.format("http://pay.example/pay/wxpay.php?wid=%s&uid=%s&type=%s&pr=%s&fee=%s&des=%s&day=%d",
                wxAppId, AdInstanceImpl.getUniqueId(this), payType, AdInstanceImpl.getProductName(this), (int)(price*100), getAppName()+"-"+(this.payType.equals(PAY_TYPE_NOADS)?"付费去广告":"解锁所有区域"), activeDay);
        AdInstanceImpl.UrlTask getOrderSign = new AdInstanceImpl.UrlTask();
        getOrderSign.mCallback = new AdInstanceImpl.Callback() {
            @Override
            public void onResponse(String str) {
                launchWxPay(str);
            }
        };
        getOrderSign.execute(url);
    }

    /**
     * Resolves this package's label resource. If that fails it returns null, and the order
     * descriptions then start with "null".
     */
    public String getAppName() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            int resId = info.applicationInfo.labelRes;
            return getResources().getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Treats any installed activity that handles the Alipay URI scheme as proof that Alipay is
     * installed.
     */
    public boolean isAliPayInstalled(){
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        return componentName != null;
    }
    /**
     * The two method rows set the choice and swap the ta_select and ta_un images. Close and pay do
     * nothing while a payment is in progress.
     */
    @Override
    public void onClick(View view) {
        if(view==alipayView){
            alipaySelected = true;
            aliSelectView.setImageResource(getResources().getIdentifier("ta_select","drawable",getPackageName()));
            wxSelectView.setImageResource(getResources().getIdentifier("ta_un","drawable",getPackageName()));
        } else if(view==wxPayView){
            alipaySelected = false;
            wxSelectView.setImageResource(getResources().getIdentifier("ta_select","drawable",getPackageName()));
            aliSelectView.setImageResource(getResources().getIdentifier("ta_un","drawable",getPackageName()));
        } else if (view==closeView){
            if(!payInProgress){
                finish();
            }
        } else if (view==okPayView){
            if(!payInProgress){
                if(alipaySelected){
                    startAlipayPay();
                } else {
                    doWxPay();
                }
                // Marks the attempt pending, which also records the pay type in onpay for the
                // resume check.
                setPayInProgress(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("ta_layout","layout",getPackageName()));
        handler = new MyHandler(this);
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        loadWxConfig();

        // The API is registered with the app id before handleIntent. If WeChat started this
        // activity with a pay result, handleIntent delivers it to onResp.
        if(wxAvailable){
            wxApi = WXAPIFactory.createWXAPI(this, wxAppId, false);
            wxApi.registerApp(wxAppId);
            if(!wxApi.isWXAppInstalled()){
                wxAvailable = false;
            }
            //解析intent
            try{
                Intent intent = getIntent();
                wxApi.handleIntent(intent, this);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        closeView = findViewById(getIdByName("ta_close"));
        closeView.setOnClickListener(this);

        okPayView = findViewById(getIdByName("ta_okpay"));
        okPayView.setOnClickListener(this);

        alipayView = findViewById(getIdByName("ta_alipay"));
        alipayView.setOnClickListener(this);

        wxPayView = findViewById(getIdByName("ta_wxpay"));
        wxPayView.setOnClickListener(this);

        wxSelectView = findViewById(getIdByName("ta_wx_select"));

        aliSelectView = findViewById(getIdByName("ta_ali_select"));

        titleView = findViewById(getIdByName("ta_title"));

        // A missing or empty pay_type extra falls back to ad removal.
        payType = getIntent().getStringExtra(PAY_TYPE);
        if(payType==null || payType.isEmpty()){
            payType = PAY_TYPE_NOADS;
        }
        if(PAY_TYPE_NOADS.equals(payType)){
            // Prices are stored as strings, with defaults of 10 for ad removal and 12 for unlock;
            // text that is not a number makes Double.valueOf throw here.
            price = Double.valueOf(prefs.getString("pur_mny1", "10"));
            titleView.setText("支付"+price+"元永久去除广告");
        } else {
            price = Double.valueOf(prefs.getString("pur_mny2", "12"));
            titleView.setText("支付"+price+"元解锁宠物区文教度假区等所有区域");
        }
        activeDay = prefs.getInt("active_day", 0);
        // Keeps the count at two digits at most, so 150 is sent as 99.
        if(activeDay>99){
            activeDay = 99;
        }
        // WeChat is hidden when it is unusable. When it is usable and Alipay is not installed,
        // WeChat becomes the preselected method.
        if(!wxAvailable){
            wxPayView.setVisibility(View.GONE);
        } else {
            if(!isAliPayInstalled()){
                alipaySelected = false;
                wxSelectView.setImageResource(getResources().getIdentifier("ta_select","drawable",getPackageName()));
                aliSelectView.setImageResource(getResources().getIdentifier("ta_un","drawable",getPackageName()));
            }
        }
    }

    /**
     * Runs when WeChat brings this running activity back with a result; the new intent is handed
     * to the registered API so that onResp fires.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * Only errCode 0 counts as success. Any other code shows an error toast and leaves the onpay
     * preference for the server check in onResume.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(logTag, "onPayFinish, errCode = " + baseResp.errCode);
        payInProgress = false;
        if(baseResp.errCode ==0){
            reportPurchase(false);
        } else {
            Toast.makeText(WXPayEntryActivity.this, "微信支付发生错误，请重新再试或者使用支付宝", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the in-memory flag so the buttons work again, then asks the server about any payment
     * still recorded in onpay. This covers payments whose result never reached this activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        payInProgress = false;
        checkPendingPayment();
    }
}
