/*
 * Holds the fields of one payment reply as strings, filled by setters and read back through
 * getters. Only two getters replace a null field with a default: the balance getter returns "0"
 * and the additional-info getter returns "". The result code, trade number and the other fields
 * still read as null when unset.
 */
package com.caldalix.phy.mytools.net;

import java.io.Serializable;

public class VO_PayResponse implements Serializable {
	/**
	 * 0	请求成功
	 * 1	用戶不存在
	 * 2	用戶已停用
	 * 3	账户已停用
	 * 4	账户不存在
	 * 5	金额超出商户限额(单笔、日、月)
	 * 6	商户已停用
	 * 7	扣款失败
	 * 8	数据不存在/其他原因
	 */
	private String paymentCode;//错误码
	private String actionCode;
	private String thirdAccount;//科目代码
	/**
	 * 客户号码,注意若为手机交易,该部分返回原消费编码,格式:
	 * 	“原交易流水号-原交易发生日期-原交易 终端号-原交易返回的金
	 * 额 -原交易返回的学/工号+下划线+“中文操作方式描述”,有两
	 * 个下划线"_",其中“中文操作方式描述”可 能为 ： 手机购物、
	 * 手机餐饮、手机开 水;其他交易，仍然正常返回客户信息
	 * 
	 * */
	private String thirdInfo;
	private String thirdBalance;//科目余额
	private String tradeNo; // C95C 字母+ 流水号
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
        return thirdAccount;
    }
    public void setThirdAccount(String thirdAccount)
    {
        this.thirdAccount = thirdAccount;
    }
    public String getThirdInfo()
    {
        return thirdInfo;
    }
    public void setThirdInfo(String thirdInfo)
    {
        // Stores the whole string; splitting the underscore-separated form described on the field
        // is left to callers.
        this.thirdInfo = thirdInfo;
    }
    public String getThirdBalance()
    {
        // Returns "0" when the field was never set, so parsing the result as a number gives zero
        // instead of throwing. An empty string that was set explicitly is returned unchanged.
        return thirdBalance==null?"0":thirdBalance;
    }
    public void setThirdBalance(String thirdBalance)
    {
        this.thirdBalance = thirdBalance;
    }
    public String getTradeNo()
    {
        return tradeNo;
    }
    public void setTradeNo(String tradeNo)
    {
        this.tradeNo = tradeNo;
    }
    public String getThirdStatus()
    {
        // Has no default and returns null when unset.
        return thirdStatus;
    }
    public void setThirdStatus(String thirdStatus)
    {
        this.thirdStatus = thirdStatus;
    }
    public String getAdditionalInfo()
    {
        // Turns null into the empty string, so callers can append or compare the result without a
        // null check.
        return additionalInfo==null?"":additionalInfo;
    }
    public void setAdditionalInfo(String additionalInfo)
    {
        this.additionalInfo = additionalInfo;
    }
    
	

}
