/*
 * Parsed country-list reply: its password field and the countries in packet order.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class CountryData {

    public String password = "";
    public ArrayList<TopUpOption> countries;

    public CountryData(){
        countries = new ArrayList<>();
    }

}
