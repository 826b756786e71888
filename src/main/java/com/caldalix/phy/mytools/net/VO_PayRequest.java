/*
 * Carries the fields of one payment request as plain strings, which a caller fills through the
 * setters and reads back through the getters. No getter supplies a default, so any field that was
 * never set reads as null. Because it implements Serializable and declares no serialVersionUID,
 * the runtime derives one from the class's shape, so adding or removing fields changes that value.
 */
package com.caldalix.phy.mytools.net;

import java.io.Serializable;

public class VO_PayRequest implements Serializable {
    
   
    private String paymentCode;//30渠道编号  3:渠道类型编码   0:非现金   00001:渠道代码 无账户     :银行机构代码
    private String actionCode;//9C业务功能编码   0:非现金系统类型编码   标识商户编号     自定义合作方子类型
    private String thirdAccount;//带校验位的第三方商户号
    private String yktAccount;//带校验位的一卡通账号
    private String yktCustId;//带校验位的一卡通号
    private String stuempNo;//带校验位的学号
    private String stuempName;
    private String yktAreaNo;//带校验位的一卡通校区代码
    private String termId;//带校验位的POS机编号
    /**
     * Held as a string, so nothing here parses the balance, checks its sign or checks its range.
     * The unit is the one named in the trailing comment.
     */
    private String originalBalance;//546 分  原消费前余额
    /**
     * Also a string with no parsing or range check, so a zero, negative or non-numeric amount is
     * stored as given.
     */
    private String amount;//46 分  消费金额
    /**
     * Kept as the raw string the caller supplies; nothing here parses the value or checks its
     * format.
     */
    private String payTime;//0C025147 消费时间
    private String tradeNo;// C95E字母+流水号
    /**
     * 1	第三方商户冲正消费(本业务)
     * 2	第三方商户取消消费冲正(本业务)
     * 3	第三方商户消费
     * 4	第三方商户取消消费
     */
    private String tradeCode;//201 交易代码
    /**
     * 1	微卡
     * 2	社保卡
     */
    private String tradeType;//212 交易类型
    /**
     * Has no format noted and is passed through unchanged, like every other field.
     */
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
        return thirdAccount;
    }

    /**
     * Stores the value as given, with no trimming or validation, so the caller must already supply
     * the check-digit form noted on the field.
     */
    public void setThirdAccount(String thirdAccount) {
        this.thirdAccount = thirdAccount;
    }

    public String getYktAccount() {
        return yktAccount;
    }

    public void setYktAccount(String yktAccount) {
        this.yktAccount = yktAccount;
    }

    public String getYktCustId() {
        return yktCustId;
    }

    public void setYktCustId(String yktCustId) {
        this.yktCustId = yktCustId;
    }

    public String getStuempNo() {
        return stuempNo;
    }

    public void setStuempNo(String stuempNo) {
        this.stuempNo = stuempNo;
    }

    public String getStuempName() {
        return stuempName;
    }

    public void setStuempName(String stuempName) {
        this.stuempName = stuempName;
    }

    public String getYktAreaNo() {
        return yktAreaNo;
    }

    public void setYktAreaNo(String yktAreaNo) {
        this.yktAreaNo = yktAreaNo;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }
    

    public String getOriginalBalance() {
        return originalBalance;
    }

    public void setOriginalBalance(String originalBalance) {
        this.originalBalance = originalBalance;
    }
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPayTime() {
        return payTime;
    }

    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getTradeCode() {
        return tradeCode;
    }

    public void setTradeCode(String tradeCode) {
        // Accepts any string; nothing here enforces the four trade codes listed on the field.
        this.tradeCode = tradeCode;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        // Accepts any string; nothing here restricts it to the two values listed on the field.
        this.tradeType = tradeType;
    }

    public String getAdditionalInfo() {
        // Returns null when unset, unlike the response classes, whose getter turns null into an
        // empty string.
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
    
    
}
