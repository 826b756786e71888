/*
 * Carries a refund request's fields as strings; setters fill it and getters return the values
 * unchanged. It has no card, student, time or trade-type fields, unlike the payment request. No
 * getter supplies a default, so every unset field reads as null.
 */
package com.caldalix.phy.mytools.net;

import java.io.Serializable;

public class VO_RefundRequest implements Serializable {
    private String paymentCode;
    private String actionCode;
    private String thirdAccount;
    private String termId;
    /**
     * Kept as a string with no parsing or sign check, so any limit on the refund amount is up to
     * the caller.
     */
    private String amount;
    private String tradeNo;
    private String additionalInfo;

    public String getPaymentCode() {
        return paymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public String getThirdAccount() {
        // Returns the stored string as is, with no check-digit or format check applied here.
        return thirdAccount;
    }

    public void setThirdAccount(String thirdAccount) {
        this.thirdAccount = thirdAccount;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

}
