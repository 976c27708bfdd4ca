/*
 * A mutable holder of card number, cvv, expiry month and year, all strings that stay null until
 * set; no setter checks length, digits or range.
 */
package com.dalteno.android.data.Models;

/**
 * The checkout's card section, saved in PrefUtils as JSON.
 */
public class CreditCardInfoModel {

    private String cardNumber;
    private String cvv;
    /**
     * Month and year are text, so a value such as 07 keeps its leading zero.
     */
    private String month;
    private String year;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
