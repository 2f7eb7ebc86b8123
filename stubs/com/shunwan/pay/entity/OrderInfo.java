/*
 * Stand-in for the sign-in and payment SDK (not served by any registry): the order that the game pays.
 */
package com.shunwan.pay.entity;

public class OrderInfo {

    public final String orderId;
    public final String goodsName;
    public final String goodDesc;
    public final String money;

    public OrderInfo(String orderId, String goodsName, String goodDesc, String money) {
        this.orderId = orderId;
        this.goodsName = goodsName;
        this.goodDesc = goodDesc;
        this.money = money;
    }
}
