/*
 * Stand-in for the sign-in and payment SDK (not served by any registry; a sign-in and billing service
 * is not rebuilt here). It signs a local account in with a uid and token that it makes, and it never
 * takes money: every payment answers unpaid.
 */
package com.shunwan.pay;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.shunwan.pay.entity.OrderInfo;
import com.shunwan.pay.inter.SDKPluginListener;
import com.zenvono.pay.inter.RoleType;

import java.util.UUID;

public class SDKPlugin {

    private static final String TAG = "SDKPlugin";

    private static Application application;
    private static SDKPluginListener listener;
    private static String uid;

    /** The last role that the game reported, its fields joined by "&". */
    public static String roleData;

    public static void init(Application app) {
        application = app;
    }

    public static void sdkInit(Activity activity, SDKPluginListener pluginListener) {
        listener = pluginListener;
        listener.onInitSuccess();
    }

    public static void login(Activity activity) {
        uid = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        listener.onLoginSuccess(uid, UUID.randomUUID().toString().replace("-", ""));
    }

    public static boolean isLogin() {
        return uid != null;
    }

    public static String getOpenId() {
        return uid;
    }

    public static void logout(Activity activity) {
        uid = null;
        listener.onLogout();
    }

    public static void changeAccount(Activity activity) {
        uid = null;
        listener.onChangeUser();
    }

    public static void viewUserInfo(Activity activity) {
        Toast.makeText(activity, "打开用户中心: " + uid, Toast.LENGTH_SHORT).show();
    }

    public static void realNameRegister(Activity activity) {
        Toast.makeText(activity, "打开实名注册: " + uid, Toast.LENGTH_SHORT).show();
    }

    public static void setRoleData(Activity activity, RoleType roleType, String roleId, String roleName,
                                   int roleLevel, String zoneId, String zoneName) {
        roleData = roleType + "&" + roleId + "&" + roleName + "&" + roleLevel + "&" + zoneId + "&" + zoneName;
        Log.i(TAG, "setRoleData " + roleData);
    }

    public static void pay(Activity activity, OrderInfo orderInfo, String notifyUrl) {
        Log.i(TAG, "pay " + orderInfo.orderId + " " + orderInfo.money + " notify " + notifyUrl);
        listener.onPayFailure("订单" + orderInfo.orderId + "未支付");
    }
}
