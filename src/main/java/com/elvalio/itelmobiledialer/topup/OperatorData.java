package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class OperatorData {

    public String currency = "";
    public ArrayList<TopUpOption> operators;

    public ArrayList<ArrayList<TopUpOption>> operatorAmounts;

    public OperatorData(){
        operators = new ArrayList<>();
        operatorAmounts = new ArrayList<>();
    }

}
