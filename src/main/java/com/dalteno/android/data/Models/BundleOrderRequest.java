/*
 * Collects everything a new bundle order needs (contact, shipping address, delivery time, zip
 * code, payment and the bundles) through setters with no getters. The caller fills it field by
 * field and then hands the whole object to a JSON writer. Fields that are never set keep their
 * defaults: null for strings and 0 for numbers. Bundles build up through addBundle in the order
 * they are added.
 */
package com.dalteno.android.data.Models;

import java.util.ArrayList;

/**
 * The body of a new bundle order; Gson writes it with these field names.
 */
public class BundleOrderRequest {

    private String email;
    private String phone;
    private String firstName;
    private String lastName;
    private int channel;
    private String shippingAddressStreet1;
    private String shippingAddressCity;
    private String shippingAddressZipcode;
    private String shippingAddressInstructions;
    /**
     * deliveryTimeUTC is a double and deliveryTimeGMTOffset a long; each has its own setter, and
     * neither setter converts between the two.
     */
    private double deliveryTimeUTC;
    private long deliveryTimeGMTOffset;
    private String zipcode;
    private int paymentWay;
    private String paymentNonce;
    /**
     * Created empty here, so addBundle can append without a null check and an order with no
     * bundles still carries an empty list.
     */
    private ArrayList<Bundle> bundles = new ArrayList<>();

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setShippingAddressStreet1(String shippingAddressStreet1) {
        this.shippingAddressStreet1 = shippingAddressStreet1;
    }

    public void setShippingAddressCity(String shippingAddressCity) {
        this.shippingAddressCity = shippingAddressCity;
    }

    public void setShippingAddressZipcode(String shippingAddressZipcode) {
        this.shippingAddressZipcode = shippingAddressZipcode;
    }

    public void setShippingAddressInstructions(String shippingAddressInstructions) {
        this.shippingAddressInstructions = shippingAddressInstructions;
    }

    public void setDeliveryTimeUTC(double deliveryTimeUTC) {
        this.deliveryTimeUTC = deliveryTimeUTC;
    }

    public void setDeliveryTimeGMTOffset(long deliveryTimeGMTOffset) {
        this.deliveryTimeGMTOffset = deliveryTimeGMTOffset;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setPaymentWay(int paymentWay) {
        this.paymentWay = paymentWay;
    }

    public void setPaymentNonce(String paymentNonce) {
        this.paymentNonce = paymentNonce;
    }

    /**
     * Appends without checking for duplicates, so adding the same bundle twice sends it twice.
     */
    public void addBundle(Bundle bundle) {
        bundles.add(bundle);
    }

    /**
     * One ordered bundle: its id, the number of servings and its provider.
     */
    public static class Bundle {
        /**
         * Fixed at construction: the nested class has neither setters nor getters.
         */
        private String id;
        private int servings;
        private String providerId;

        public Bundle(String id, int servings, String providerId) {
            this.id = id;
            this.servings = servings;
            this.providerId = providerId;
        }
    }
}
