package com.elvalio.itelmobiledialer.topup;

/**
 * The top-up server's answer (524) to an amount request. balanceStatus "0" means success.
 */
class AmountData {

    public String balanceStatus = "";
    public String statusMessage = "";
    public String orgCost = "";
    public String topUpAmount = "";
    public String systemCurrency = "";
}
