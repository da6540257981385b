package com.elvalio.itelmobiledialer.util;

public class ContactInfo {

    public String label;
    public int startIndex;
    public int endIndex;



    public ContactInfo() {
    }

    /**
     * contactName is not stored; label holds the number.
     */
    public ContactInfo(String contactName, String contactNumber, int startIndex, int endIndex) {
        this.label = contactNumber;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
}
