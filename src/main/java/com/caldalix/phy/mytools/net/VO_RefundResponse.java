/*
 * Holds one refund reply's fields as strings. Every getter here returns the stored value
 * unchanged, so an unset balance or additional info reads as null. The pay and query responses
 * return "0" and "" in those cases, so code moving between these classes must not assume those
 * defaults.
 */
package com.caldalix.phy.mytools.net;

import java.io.Serializable;

public class VO_RefundResponse implements Serializable {
    /**
     * 0: 成功
     * 1: 交易失败
     * 10: 校验失败
     * 11: 商户账户不存在
     * 12: 商户余额不足
     * 13: 该交易无法被取消
     * 14: 交易找不到
     */
    private String paymentCode;
    private String actionCode;
    private String thirdAccount;
    private String thirdInfo;
    private String thirdBalance;
    private String tradeNo;// C957 字母+ 流水号
    private String thirdStatus;
    private String additionalInfo;

    public String getPaymentCode() {
        // Returns the raw code. Callers should compare the whole string, since "1" and the
        // two-digit codes 10 to 14 share a first character.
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
        return thirdAccount;
    }

    public void setThirdAccount(String thirdAccount) {
        this.thirdAccount = thirdAccount;
    }

    public String getThirdInfo() {
        return thirdInfo;
    }

    public void setThirdInfo(String thirdInfo) {
        this.thirdInfo = thirdInfo;
    }

    public String getThirdBalance() {
        // Has no "0" fallback, so parsing the result needs a null check first.
        return thirdBalance;
    }

    public void setThirdBalance(String thirdBalance) {
        this.thirdBalance = thirdBalance;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getThirdStatus() {
        return thirdStatus;
    }

    public void setThirdStatus(String thirdStatus) {
        this.thirdStatus = thirdStatus;
    }

    public String getAdditionalInfo() {
        // Returns null when unset, not the empty string that the pay and query responses return.
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

}
