package com.dalteno.android.data;

/**
 * The reply to a new order: error 0 means it was placed.
 */
public class BundleOrderRsp {

    private int error;
    private String message;
    private String orderId;
    private String orderNo;

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }
}
