/*
 * Holds one query reply's fields as strings. The getters for account, info and additional info
 * return "" when the field is unset, and the balance getter returns "0". The result code, action
 * code and status getters return null when unset, so only those three need null checks.
 */
package com.caldalix.phy.mytools.net;

import java.io.Serializable;

public class VO_QueryResponse implements Serializable {
	/**
	 * 0 请求成功 1 请求失败 2 账户不存在 3 账户已锁定或禁用 4 商户不存在 5 商户已锁定或禁用
	 * | 6：校验失败
	 * */
	private String paymentCode;// 注意：返回码
	private String actionCode;
	private String thirdAccount;
	private String thirdInfo;
	private String thirdBalance;
	/**
	 * 1表示商户可用,0表示商户不可用
	 * */
	private String thirdStatus;
	private String additionalInfo;

    public String getPaymentCode()
    {
        return paymentCode;
    }

    public void setPaymentCode(String paymentCode)
    {
        this.paymentCode = paymentCode;
    }

    public String getActionCode()
    {
        return actionCode;
    }

    public void setActionCode(String actionCode)
    {
        this.actionCode = actionCode;
    }

    public String getThirdAccount()
    {
        // Turns null into "", so the account can be shown or concatenated without a null check.
        return thirdAccount==null?"":thirdAccount;
    }

    public void setThirdAccount(String thirdAccount)
    {
        this.thirdAccount = thirdAccount;
    }

    public String getThirdInfo()
    {
        return thirdInfo==null?"":thirdInfo;
    }

    public void setThirdInfo(String thirdInfo)
    {
        this.thirdInfo = thirdInfo;
    }

    public String getThirdBalance()
    {
        // Returns "0" for an unset balance, so numeric parsing does not fail.
        return thirdBalance==null?"0":thirdBalance;
    }

    public void setThirdBalance(String thirdBalance)
    {
        this.thirdBalance = thirdBalance;
    }

    public String getThirdStatus()
    {
        // Returns the raw value with no default, so null stays distinct from the "0" meaning
        // unavailable listed on the field.
        return thirdStatus;
    }

    public void setThirdStatus(String thirdStatus)
    {
        this.thirdStatus = thirdStatus;
    }

    public String getAdditionalInfo()
    {
        return additionalInfo==null?"":additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo)
    {
        this.additionalInfo = additionalInfo;
    }

	

	
}
