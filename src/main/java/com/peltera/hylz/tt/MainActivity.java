/*
 * Hosts the game page in a web view and connects it to SDKPlugin for login, account and payment.
 * The page calls methods on the object registered as "JSInterface", and each request is moved to
 * the UI thread before it is forwarded to SDKPlugin or answered from device data. Replies go back
 * through notifyJs, which calls a window function of the same name ending in "Res". SDK results
 * arrive later through the listener given to sdkInit and are sent as "&"-separated strings whose
 * first field is 0 for success, 1 for failure or 2 for cancel. onCreate must create the web view
 * before the SDK starts, because every callback writes to it.
 */
package com.peltera.hylz.tt;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.zenvono.pay.inter.RoleType;
import com.shunwan.pay.SDKPlugin;
import com.shunwan.pay.entity.OrderInfo;
import com.shunwan.pay.inter.SDKPluginListener;
import com.smarx.notchlib.NotchScreneManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.peltera.hylz.tt.webView.WebViewJavaScriptFunction;
import com.peltera.hylz.tt.webView.X5WebView;

import java.util.Date;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends BaseActivity {

    public String isp_build_version = "1.1.12";   //版本字符串
    public static String isp = "1";             // isp
    public static String channel = "3";         // channel 渠道号
    /**
     * Starts at "1", so a page that asks before the SDK has answered is told it is not
     * initialised; only the sdkInit listener changes it.
     */
    public static String initSdk = "1";         // 初始化状态 是否初始化成功 1=不成功 0=成功
    public static boolean RED_DIRECT = false;
    /**
     * A timestamp query is appended to this base address on every launch.
     */
    private static final String mHomeUrl = "https://www.game.example/monsgamestest/";

   X5WebView webView; //用于显示游戏画面

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        System.out.println("MainActivity--->Start");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // The layout must be set before initWebView, whose findViewById would otherwise return
        // null.
        setContentView(R.layout.activity_main);

        // The notch check runs on this activity before the page loads, so later notch queries from
        // the page come after it.
        NotchScreneManager.getInstance(null).initCheckNotchScreen(this);

        initWebView();

        // Registered after initWebView, so each callback's notifyJs already has a web view to
        // call.
        SDKPlugin.sdkInit(this, new SDKPluginListener() {
            //初始化成功
            public void onInitSuccess() {
                initSdk = "0";
            }

            //初始化失败,reason初始化失败的信息
            public void onInitFailure(String reason) {
                initSdk = "1";
            }

            //登录成功uid，token参数一是用户ID,参数二是用户token
            public void onLoginSuccess(String uid, String token) {
                String ok = "0";
                // Example reply: uid "42" and token "abc" give "0&42&abc"; neither part is
                // escaped, so an "&" inside them would split the page's parsing.
                String login_res_value_launch = ok + "&" + uid + "&" + token;
                notifyJs("onLoginRes",login_res_value_launch);
            }

            //登录失败,error登录失败的信息
            public void onLoginFailure(String error) {
                String fail = "1";
                notifyJs("onLoginRes",fail);
            }

            //取消登录
            public void onLoginCancel() {
                String cancel = "2";
                notifyJs("onLoginRes",cancel);
            }

            //切换账号成功
            public void onChangeUser() {

                notifyJs("onLogoutRes","0");

                // A successful account switch is reported to the page as a logout and then opens a
                // fresh login, whose outcome arrives through onLoginSuccess, onLoginFailure or
                // onLoginCancel.
                SDKPlugin.login(MainActivity.this);
            }

            //注销成功
            public void onLogout() {

                notifyJs("onLogoutRes","0");

            }

            //支付成功,order参数是订单号
            public void onPaySuccess(String order) {

                notifyJs("onPayRes","0");
            }

            //支付失败
            public void onPayFailure(String msg) {

                // The failure text follows the status code, e.g. "1&network error".
                notifyJs("onPayRes","1&"+msg);
            }

            //支付取消
            public void onPayCancel() {
                notifyJs("onPayRes","2");
            }

        });


        // Set after the SDK call, making the window background the main_bg image and letting it
        // show through the transparent web view.
        getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    private void initWebView() {
        webView = findViewById(R.id.game_view);

        //clear cache
        String url = mHomeUrl+"?"+new Date().getTime();

        webView.loadUrl(url);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The cache interceptor is given the same URL and user agent the web view loads with;
            // it exists only from Lollipop on, matching the guard in MyAplication that sets it up.
            WebViewCacheInterceptorInst.getInstance().
                    loadUrl(url ,
                            webView.getSettings().getUserAgentString());

            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }

        // 背景透明
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        // JavaScript bridge calls arrive off the UI thread, so each request below hops onto it
        // with runOnUiThread before touching SDKPlugin or the view.
        webView.addJavascriptInterface(new WebViewJavaScriptFunction() {

            @Override
            public void onJsFunctionCalled(String tag) {
                System.out.println("onJsFunctionCalled"+tag);
            }

            @JavascriptInterface
            public void onGetBuildModelReq() {

                //获取手机型号,方便网页做判断
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String buildModel = Build.MODEL;
                        String versionName  = PackageUtils.getVersionName(MainActivity.this);
                        // Device model and app version name joined by a comma, with no escaping of
                        // commas in either value.
                        String result =  buildModel + "," + versionName;
                        notifyJs("onGetBuildModelRes",result);
                    }
                });

            }


            @JavascriptInterface
            public void onNotchReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 获取刘海区高度(若高度为0则为非刘海屏)
                        boolean inNotch = NotchScreneManager.getInstance(null).isNotch(); // 是否为刘海手机
                        int notchHeight = NotchScreneManager.getInstance(null).getAreaTop();
                        // The top notch height goes to the page as a decimal string, e.g. 80
                        // becomes "80"; the inNotch flag is not sent.
                        String notchPx = Integer.toString(notchHeight);
                        notifyJs("onNotchRes",notchPx);
                    }
                });

            }

            @JavascriptInterface
            public void onIspReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With the defaults above this gives "1,3".
                        String args = isp+","+channel;
                        notifyJs("onIspRes",args);
                    }
                });
            }

            //返回SDK的初始化状态
            @JavascriptInterface
            public void onGetInitStatusReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyJs("onGetInitStatusRes",initSdk);
                    }
                });
            }

            //刘海屏显示设置（空实现）
            @JavascriptInterface
            public void onSetDisplayInNotch(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            //登陆
            @JavascriptInterface
            public void onLoginReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKPlugin.login(MainActivity.this);
                    }
                });
            }

            //登出
            @JavascriptInterface
            public void onLoginOutReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKPlugin.logout(MainActivity.this);
                    }
                });
            }

            //切换账号:
            @JavascriptInterface
            public void onChangeAccountReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKPlugin.changeAccount(MainActivity.this);
                    }
                });
            }

            //获取OpenId
            @JavascriptInterface
            public void onGetOpenIdReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyJs("onGetOpenIdRes",SDKPlugin.getOpenId());
                    }
                });
            }

            //是否登录
            @JavascriptInterface
            public void onIsLoginReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isLogin = SDKPlugin.isLogin();
                        String args = "false";
                        // The boolean becomes the literal text "true" or "false" for the page.
                        if(isLogin){
                            args = "true";
                        }
                        notifyJs("onIsLoginRes",args);
                    }
                });
            }

            //查看用户信息
            @JavascriptInterface
            public void onViewUserInfoReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKPlugin.viewUserInfo(MainActivity.this);
                    }
                });
            }

            //实名注册
            @JavascriptInterface
            public void onRealNameRegisterReq(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKPlugin.realNameRegister(MainActivity.this);
                    }
                });
            }

            //设置角色数据
            @JavascriptInterface
            public void onSetRoleDataReq(String context){
                // The page must send six "&"-separated fields: token, role id, role name, level,
                // zone id, zone name, e.g. "t&1001&Hero&12&s1&Zone 1". Fewer fields throw
                // ArrayIndexOutOfBoundsException and a non-numeric level throws
                // NumberFormatException, both on the bridge thread before anything is posted.
                String[] params = context.split("&");

                String accessToken = params[0];
                // The role type is always ENTER_GAME, whatever the page sends.
                RoleType roleType = RoleType.ENTER_GAME;
                String roleId = params[1];
                String roleName = params[2];
                int roleLevel = Integer.parseInt(params[3]);
                String zoneId = params[4];
                String zoneName = params[5];

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKPlugin.setRoleData(MainActivity.this, roleType, roleId, roleName, roleLevel, zoneId, zoneName);
                    }
                });
            }

            //支付
            @JavascriptInterface
            public void onPayReq(String context){
                // The page must send orderId&goodsName&goodDesc&money&notifyUrl; a missing field
                // throws ArrayIndexOutOfBoundsException, and no field may contain "&". The amount
                // stays a string, and the result comes back later through the onPay callbacks.
                String[] params = context.split("&");

                String orderId = params[0];
                String goodsName = params[1];
                String goodDesc = params[2];
                String money = params[3];
                final String notifyUrl = params[4];

                final OrderInfo orderInfo = new OrderInfo(orderId, goodsName, goodDesc, money);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKPlugin.pay(MainActivity.this, orderInfo, notifyUrl);
                    }
                });
            }

        }, "JSInterface");
    }

    /**
     * 清理缓存
     */
    public void cleanCache(View view ){
        // Takes a View so it can serve as a layout click handler; it clears only the interceptor's
        // cache, not the web view's own.
        WebViewCacheInterceptorInst.getInstance().clearCache();
    }

    /**
     * 调用JS方法
     */
    public void notifyJs(String funcName, String result) {
        // 转义结果，防止其中的引号破坏脚本
        final String safeResult = result == null ? null
                : result.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are escaped before quotes, because the other order would double the
        // backslash just added for each quote; "a'b" becomes a\'b inside the single-quoted
        // argument. A null result is concatenated as the text 'null'. If the page lacks the
        // function, only a console error is logged.
        final String script = "if (window['" + funcName + "']) {" +
                "window['" + funcName + "']('" + safeResult + "');" +
                "} else {" +
                "console.error('window[\"" + funcName + "\"] is undefined!');" +
                "}";
        final String url = "javascript:" + script;
        // loadUrl runs directly on the main thread; from any other thread, such as an SDK
        // callback, it is posted to the view's thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            webView.loadUrl(url);
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

}
