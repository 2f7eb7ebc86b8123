/*
 * Sets up process-wide services before any activity runs: SDKPlugin in attachBaseContext, then
 * crash reporting, the X5 web engine and, from Lollipop on, the shared web resource cache that
 * MainActivity uses through WebViewCacheInterceptorInst.
 */
package com.peltera.hylz.tt.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.shunwan.pay.SDKPlugin;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;

import ren.yale.android.cachewebviewlib.ResourceInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class MyAplication extends Application {

    private static final String cacheDir = "appGameCache";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // attachBaseContext runs before onCreate, so SDKPlugin is initialised before everything
        // else and before MainActivity calls sdkInit.
        SDKPlugin.init(this);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // 初始化X5内核
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean arg0) {
                // Only logs whether the engine's view set-up succeeded; nothing waits on this
                // result.
                Log.w("app"," onViewInitFinished is " + arg0);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), cb);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
            builder
                    .setCachePath(new File(getCacheDir(), cacheDir))
                    .setCacheSize(800 * 1024 * 1024)
                    .setConnectTimeoutSecond(60)
                    .setReadTimeoutSecond(60);
            builder.setCacheExtensionConfig(new CacheExtensionConfig());
            // Returns true for every URL, so this interceptor filters out none of them.
            builder.setResourceInterceptor(new ResourceInterceptor() {
                @Override
                public boolean interceptor(String url) {
                    return true;
                }
            });

            WebViewCacheInterceptorInst.getInstance().init(builder);
        }

        System.out.println("application--->Start");

    }

}
