/*
 * Stand-in for the sign-in and payment SDK (not served by any registry): the callbacks that
 * SDKPlugin reports to the game.
 */
package com.shunwan.pay.inter;

public interface SDKPluginListener {

    void onInitSuccess();

    void onInitFailure(String reason);

    void onLoginSuccess(String uid, String token);

    void onLoginFailure(String error);

    void onLoginCancel();

    void onChangeUser();

    void onLogout();

    void onPaySuccess(String order);

    void onPayFailure(String msg);

    void onPayCancel();
}
