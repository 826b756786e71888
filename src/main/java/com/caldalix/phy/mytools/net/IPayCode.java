package com.caldalix.phy.mytools.net;

/**
 * 查询，充值，冲正接口
 */
public interface IPayCode {
  /**
   * query account.
   * @param aVO_QueryRequest 查询请求
   * @return res
   */
  VO_QueryResponse m1000(VO_QueryRequest aVO_QueryRequest);
  /**
   * pay.
   * @param aVO_PayRequest 充值请求
   * @return res
   */
  VO_PayResponse m1001(VO_PayRequest aVO_PayRequest);
  /**
   * refund.
   * @param aVO_RefundRequest 冲正请求
   * @return res
   */
  VO_RefundResponse m1002(VO_RefundRequest aVO_RefundRequest);
}
