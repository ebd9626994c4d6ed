/*
 * Robolectric tests drive the payment screen by tapping views found by resource name, then check
 * the shared preferences file, toasts, the finishing state and the queries PayServer recorded. JVM
 * proxy properties send the app's plain-HTTP requests to that local server. Background requests
 * finish off the main thread, so await polls while idling the main looper until their callbacks
 * have run. The Alipay stub never reports payment unless PaidPayTask shadows it, and the WeChat
 * path opens only after installWeChat registers that package.
 */
package com.zennevo.hair.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.koodroid.AdInstanceImpl;

import example.pay.PayServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    // Test-only: Alipay answers paid
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
            return Map.of("resultStatus", "9000");
        }
    }

    private PayServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new PayServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The server binds port 0, so its real port is read back here. Any http URL the app builds
        // then reaches the server, which dispatches on path alone.
        System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
        // This is the file getUniqueId uses, since its name matches the app's package.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.zennevo.hair", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    private static ActivityController<WXPayEntryActivity> launch(Intent intent) {
        // setClass supplies the component for intents that carry only extras; setup() runs create,
        // start and resume.
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)).setup();
    }

    private static WXPayEntryActivity open(String payType) {
        return launch(new Intent().putExtra(WXPayEntryActivity.PAY_TYPE, payType)).get();
    }

    private static View view(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, so findViewById gives null and the caller
        // fails with a NullPointerException.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static void tap(Activity activity, String name) {
        view(activity, name).performClick();
    }

    private static String image(Activity activity, String name) {
        // Gives the entry name of the resource the ImageView's drawable came from, e.g.
        // "ta_select".
        int id = shadowOf(((ImageView) view(activity, name)).getDrawable()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(id);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 passes of 10 ms, about 5 seconds. Idling the looper on each pass lets queued
        // main-thread callbacks run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last pass.
        assertTrue(done.getAsBoolean());
    }

    private void awaitNoPayment() throws InterruptedException {
        // "onpay" holds the pay type while a payment is in progress, so an empty value means the
        // attempt has ended.
        await(() -> prefs.getString("onpay", "").isEmpty());
    }

    private static void installWeChat() {
        PackageInfo info = new PackageInfo();
        // Once this package is registered, the stub's isWXAppInstalled returns true and its
        // startActivity call has a target.
        info.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void opensWithTitleForPayType() {
        prefs.edit().putString("pur_mny1", "8").commit();
        // An empty pay type gets the no-ads title, with the stored price "8" shown as 8.0. With no
        // WeChat installed, the WeChat option is hidden.
        WXPayEntryActivity noads = open("");
        assertEquals("支付8.0元永久去除广告", ((TextView) view(noads, "ta_title")).getText().toString());
        assertEquals(View.GONE, view(noads, "ta_wxpay").getVisibility());
        assertEquals("支付12.0元解锁宠物区文教度假区等所有区域", ((TextView) view(open("unlock"), "ta_title")).getText().toString());
    }

    @Test
    public void choosingPayMethodMovesTheMark() {
        WXPayEntryActivity activity = open("noads");
        tap(activity, "ta_wxpay");
        assertEquals("ta_select", image(activity, "ta_wx_select"));
        assertEquals("ta_un", image(activity, "ta_ali_select"));
        tap(activity, "ta_alipay");
        assertEquals("ta_select", image(activity, "ta_ali_select"));
        assertEquals("ta_un", image(activity, "ta_wx_select"));
    }

    @Test
    public void closeFinishesUnlessPaying() throws Exception {
        WXPayEntryActivity activity = open("noads");
        tap(activity, "ta_okpay");
        // Tapping pay records the pay type, and while it is set a tap on close does not finish the
        // screen.
        assertEquals("noads", prefs.getString("onpay", ""));
        tap(activity, "ta_close");
        assertFalse(activity.isFinishing());
        awaitNoPayment();
        tap(activity, "ta_close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alipayUnpaidLeavesScreenOpen() throws Exception {
        prefs.edit().putInt("active_day", 120).commit();
        WXPayEntryActivity activity = open("unlock");
        tap(activity, "ta_okpay");
        awaitNoPayment();
        // The Alipay order request carries the price as a decimal string. The uid must equal
        // getUniqueId, and day is 99 although active_day holds 120.
        assertEquals(Map.of("uid", AdInstanceImpl.getUniqueId(activity), "type", "unlock", "pr", "com.zennevo.hair",
                "fee", "12.0", "des", "美发-解锁所有区域", "day", "99"), server.received.get("/pay/alipay.php"));
        assertFalse(activity.isFinishing());
        // The stub PayTask answers 6001, so nothing is unlocked.
        assertEquals(0, prefs.getInt("unlock_all_purchased", 0));
    }

    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void alipayPaidRecordsNoAds() throws Exception {
        WXPayEntryActivity activity = open("noads");
        tap(activity, "ta_okpay");
        await(activity::isFinishing);
        // The purchase report is sent after the screen finishes, so the test waits for it
        // separately.
        await(() -> server.received.containsKey("/download/purchase.php"));
        assertEquals("ali", server.received.get("/download/purchase.php").get("method"));
        assertTrue(prefs.getBoolean("no_ads_purchased", false));
        assertTrue(AdInstanceImpl.noAdsPayd);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayWithoutOrderToasts() throws Exception {
        // With the server stopped, UrlTask yields "", which the screen reports as a failed order.
        server.http.stop(0);
        WXPayEntryActivity activity = open("noads");
        tap(activity, "ta_okpay");
        awaitNoPayment();
        assertEquals("获取订单失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wechatPaySendsServerOrderToWeChat() throws Exception {
        installWeChat();
        WXPayEntryActivity activity = open("noads");
        assertEquals(View.VISIBLE, view(activity, "ta_wxpay").getVisibility());
        assertEquals("ta_select", image(activity, "ta_wx_select"));
        tap(activity, "ta_okpay");
        // The stub's sendReq copies every public field of the PayReq into the intent's extras,
        // which exposes appId and prepayId here.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("wx0000000000000000", sent.getStringExtra("appId"));
        assertFalse(sent.getStringExtra("prepayId").isEmpty());
        // WeChat's fee is an integer string, unlike Alipay's "12.0".
        assertEquals("1000", server.received.get("/pay/wxpay.php").get("fee"));
    }

    @Test
    public void wechatOrderErrorsToast() throws Exception {
        installWeChat();
        // A price of 0 fails the server's check for a positive integer fee, so it answers retcode
        // -1, which the screen shows as an order error. Stopping the server then gives the
        // fetch-failure toast instead.
        prefs.edit().putString("pur_mny1", "0").commit();
        WXPayEntryActivity activity = open("noads");
        tap(activity, "ta_okpay");
        awaitNoPayment();
        assertEquals("订单返回错误，请重新再试", ShadowToast.getTextOfLatestToast());
        server.http.stop(0);
        tap(activity, "ta_okpay");
        awaitNoPayment();
        assertEquals("获取订单失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatReplyThroughNewIntent() throws Exception {
        installWeChat();
        ActivityController<WXPayEntryActivity> controller = launch(new Intent());
        // The stub's handleIntent passes errCode to the screen. -2 shows an error and keeps the
        // screen open, while 0 finishes it and reports method "wx".
        controller.newIntent(new Intent().putExtra("errCode", -2));
        assertEquals("微信支付发生错误，请重新再试或者使用支付宝", ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
        controller.newIntent(new Intent().putExtra("errCode", 0));
        assertTrue(controller.get().isFinishing());
        await(() -> server.received.containsKey("/download/purchase.php"));
        assertEquals("wx", server.received.get("/download/purchase.php").get("method"));
        assertTrue(prefs.getBoolean("no_ads_purchased", false));
    }

    @Test
    public void wechatReplyThroughCreate() throws Exception {
        installWeChat();
        // A reply already present in the launch intent is handled during creation.
        assertTrue(launch(new Intent().putExtra("errCode", 0)).get().isFinishing());
        assertTrue(prefs.getBoolean("no_ads_purchased", false));
        await(() -> server.received.containsKey("/download/purchase.php"));
    }

    @Test
    public void pendingPaymentIsChecked() throws Exception {
        prefs.edit().putString("onpay", "unlock").commit();
        // A pending "onpay" at launch is cleared right away and checked with paycheck.php, which
        // answers "0" by default, so the screen stays open.
        ActivityController<WXPayEntryActivity> controller = launch(new Intent());
        assertEquals("", prefs.getString("onpay", "x"));
        await(() -> server.received.containsKey("/pay/paycheck.php"));
        assertEquals("unlock", server.received.get("/pay/paycheck.php").get("type"));
        assertFalse(controller.get().isFinishing());

        server.http.removeContext("/pay/paycheck.php");
        // Answering "1" and then passing through pause and resume runs the check again. This time
        // it unlocks all areas, finishes with RESULT_OK and leaves no-ads unset.
        server.http.createContext("/pay/paycheck.php", ex -> PayServer.answer(ex, "1"));
        prefs.edit().putString("onpay", "unlock").commit();
        controller.pause().resume();
        await(controller.get()::isFinishing);
        assertEquals(1, prefs.getInt("unlock_all_purchased", 0));
        assertFalse(prefs.getBoolean("no_ads_purchased", false));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }
}
