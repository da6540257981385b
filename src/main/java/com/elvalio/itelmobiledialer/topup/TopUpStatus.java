/*
 * Four status strings from a top-up reply, each empty until a field fills it.
 */
package com.elvalio.itelmobiledialer.topup;

class TopUpStatus {

    public String topUpId = "";
    public String statusId = "";
    public String statusType = "";
    public String statusMessage = "";
}
