package com.dalteno.android.data;

/**
 * A Braintree client token.
 */
public class BraintreeTokenRes {

    private String token;

    public String getToken() {
        return token;
    }
}
