/*
 * A mutable holder for street, city, zip code and delivery instruction, each a string that stays
 * null until its setter runs.
 */
package com.dalteno.android.data.Models;

/**
 * The checkout's delivery address section, saved in PrefUtils as JSON.
 */
public class AddressInfoModel {

    private String streetAddress;
    private String city;
    /**
     * The zip code is kept as text, so leading zeros survive.
     */
    private String zipCode;
    /**
     * instruction is free text and stays null when it is never set.
     */
    private String instruction;

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }
}
