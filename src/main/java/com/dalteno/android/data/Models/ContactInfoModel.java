/*
 * A mutable holder of the four contact strings; each stays null until its setter is called, and
 * nothing here checks the format of the phone number or the email.
 */
package com.dalteno.android.data.Models;

/**
 * The checkout's contact section, saved in PrefUtils as JSON.
 */
public class ContactInfoModel {

    private String firstName;
    private String lastName;
    /**
     * The phone number is a string, so any formatting the user typed is kept as it was.
     */
    private String phone;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
