/*
 * Parsed operator reply: currency, operators, and a parallel list holding each operator's services
 * at the same index.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class OperatorData {

    public String currency = "";
    public ArrayList<TopUpOption> operators;

    public ArrayList<ArrayList<TopUpOption>> operatorServices;

    public OperatorData(){
        operators = new ArrayList<>();
        operatorServices = new ArrayList<>();
    }

}
