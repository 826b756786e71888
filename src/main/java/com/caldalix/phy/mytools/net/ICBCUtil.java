package com.caldalix.phy.mytools.net;

public class ICBCUtil implements IBank {
  protected ICBCUtil() {
    
  }
  //查询请求报文CMD：
  public static final String ACTION_BALANCE = "000201"; //查询余额
  public static final String ACTION_RECHARGE = "000202"; //充值
  public static final String ACTION_CHARGEBACK = "000203"; //冲正
  public static final String ACTION_CHECK = "000301"; //对帐
  public static final String ICBC_SCHOOL_ID = "000301"; //学校编号
  /**
   * setCMD_BALANCE.
   * @param DCC_CODE 交易代码
   * @param DCC_SCHID 学校编号
   * @param DCC_DATE 日期
   * @param DCC_TERM 操作员
   * @param DCC_LS 交易流水
   * @param DCC_ID_NO 证件号码
   * @param DCC_ACC_NO 账号
   * @param DCC_TYPE 证件类型
   * @param DCC_NO 唯一标识号码
   * @param DCC_NAME 姓名
   * @param DCC_DDP_RMRK 备注
   * @param DCC_DEP_RMRK 备注
   * @param DCC_DRW_RMRK 备注
   * @return CMD（目前仅含交易代码）
   */
  public static String setCMD_BALANCE(String DCC_CODE, String DCC_SCHID, String DCC_DATE, String DCC_TERM, String DCC_LS, String DCC_ID_NO, String DCC_ACC_NO, String DCC_TYPE, String DCC_NO, String DCC_NAME, String DCC_DDP_RMRK, String DCC_DEP_RMRK, String DCC_DRW_RMRK) {
    String returnValue = "";
    returnValue = returnValue + DCC_CODE;
    
    return returnValue;
  }
  
  /**
   * setCMD_RECHARGE.
   * @param DCC_CODE 交易代码
   * @param DCC_SCHID 学校编号
   * @param DCC_DATE 日期
   * @param DCC_TERM 操作员
   * @param DCC_LS 交易流水
   * @param DCC_ID_NO 证件号码
   * @param DCC_ACC_NO 账号
   * @param DCC_TYPE 证件类型
   * @param DCC_NO 唯一标识号码
   * @param DCC_NAME 姓名
   * @param DCC_AMT 充值金额
   * @param DCC_DDP_RMRK 备注
   * @param DCC_DEP_RMRK 备注
   * @param DCC_DRW_RMRK 备注
   * @return CMD
   */
  public static String setCMD_RECHARGE(String DCC_CODE, String DCC_SCHID, String DCC_DATE, String DCC_TERM, String DCC_LS, String DCC_ID_NO, String DCC_ACC_NO, String DCC_TYPE, String DCC_NO, String DCC_NAME, String DCC_AMT, String DCC_DDP_RMRK, String DCC_DEP_RMRK, String DCC_DRW_RMRK) {
    return DCC_CODE;
  }
  
  /**
   * setCMD_CHARGEBACK.
   * @param DCC_CODE 交易代码
   * @param DCC_SCHID 学校编号
   * @param DCC_DATE 日期
   * @param DCC_TERM 操作员
   * @param DCC_LS 交易流水号
   * @param DCC_BANK_LS 银行流水
   * @param DCC_MEMO 备注
   * @return CMD
   */
  public static String setCMD_CHARGEBACK(String DCC_CODE, String DCC_SCHID, String DCC_DATE, String DCC_TERM, String DCC_LS, String DCC_BANK_LS, String DCC_MEMO) {
    return DCC_CODE;
  }
  
  /**
   * setCMD_CHARGEBACK.
   * @param DCC_CODE 交易代码
   * @param DCC_SCHID 学校编号
   * @param DCC_DATE 日期
   * @return CMD
   */
  public static String setCMD_CHARGEBACK(String DCC_CODE, String DCC_SCHID, String DCC_DATE) {
    return DCC_CODE;
  }
 

  @Override
  public VO_QueryResponse m1000(VO_QueryRequest aVO_QueryRequest) {
    return null;
  }

  @Override
  public VO_PayResponse m1001(VO_PayRequest aVO_PayRequest) {
    return null;
  }

  @Override
  public VO_RefundResponse m1002(VO_RefundRequest aVO_RefundRequest) {
    return null;
  }

  
}
