/*
 * Implements the query and pay operations of IPayCode against a JDBC connection supplied by the
 * caller. Query reads the remaining amount from fjye for the account and returns it multiplied by
 * 100; pay inserts one row into FJCZJL with the amount divided by 100. The two methods use
 * different status codes. Query returns "1000" for success, "3000" for an unknown account and
 * "2000" for no connection or an error. Pay returns "0" for success, "-1" for no connection or a
 * bad amount, and the SQL error code when the insert fails. The debug flag makes query return
 * fixed values without touching the database.
 */
package com.caldalix.phy.mytools.net;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FaradUtil implements IPayCode {
  private static final Logger _logger = LogManager.getLogger(FaradUtil.class);
  /**
   * The connection is never closed here; it belongs to the caller.
   */
  private Connection _conn;
  private boolean _DEBUG_THIRD_RESPONSE;
  public FaradUtil(Connection conn, boolean isDebug) {
    _conn = conn;
    _DEBUG_THIRD_RESPONSE = isDebug;
  }
  
  @Override
  public VO_QueryResponse  m1000(VO_QueryRequest aVO_QueryRequest) {
    VO_QueryResponse aVO_QueryResponse = new VO_QueryResponse();
    aVO_QueryResponse.setPaymentCode(aVO_QueryRequest.getPaymentCode());
    aVO_QueryResponse.setActionCode(aVO_QueryRequest.getActionCode());
    aVO_QueryResponse.setThirdAccount(aVO_QueryRequest.getThirdAccount());
    // In debug mode, query returns balance "1.0" and status "1"; m1001 ignores the flag.
    if(_DEBUG_THIRD_RESPONSE){
      aVO_QueryResponse.setThirdBalance("1.0");
      aVO_QueryResponse.setThirdStatus("1");
      aVO_QueryResponse.setAdditionalInfo("Debug Mode");
    }else{
      
      // The fields are blanked first so that even the early no-connection return carries no nulls.
      aVO_QueryResponse.setThirdInfo("");
      aVO_QueryResponse.setThirdBalance("");
      aVO_QueryResponse.setThirdStatus("");
      aVO_QueryResponse.setAdditionalInfo("");
      
      if(_conn==null){
        aVO_QueryResponse.setThirdStatus("2000");
        aVO_QueryResponse.setAdditionalInfo("数据库未连接");
        return aVO_QueryResponse;
      }
      PreparedStatement stmt = null;
      try {
        
        { 
          stmt = _conn.prepareStatement("select syje from fjye where fno=?");
          String acc = aVO_QueryRequest.getThirdAccount();
          stmt.setString(1, acc);
          ResultSet rs = stmt.executeQuery();
          if(rs.next()){
            String syje = rs.getString("syje");
            // For example, syje "12.5" becomes 1250.0, and string concatenation gives "1250.0". A
            // null syje makes parseDouble throw, and the catch below turns that into status
            // "2000".
            double amt = Double.parseDouble(syje)*100;
            aVO_QueryResponse.setThirdBalance(""+amt);
            aVO_QueryResponse.setThirdStatus("1000");
            aVO_QueryResponse.setAdditionalInfo("电控账户["+acc+"]余额["+syje+"]（元）查询成功");
          }else{
            aVO_QueryResponse.setThirdStatus("3000");
            aVO_QueryResponse.setAdditionalInfo("电控账户["+acc+"]不存在");
          }
          // The statement is also closed in finally; closing a closed JDBC statement has no
          // effect.
          rs.close();
          stmt.close();  
        }
        
        
      } catch (Exception ex) {
        _logger.error("m1000,get third status error:["+ex+"]");
        aVO_QueryResponse.setThirdStatus("2000");
        aVO_QueryResponse.setAdditionalInfo("系统错误："+ex.toString());
      } finally {
        closeStatement(stmt);
      }
    }

    return aVO_QueryResponse;
  }

  @Override
  public VO_PayResponse m1001(VO_PayRequest aVO_PayRequest){
    VO_PayResponse aVO_PayResponse = new VO_PayResponse();
    // The fields are blanked before the connection check, so the no-connection response returns
    // them empty instead of echoing the request.
    aVO_PayResponse.setPaymentCode("");
    aVO_PayResponse.setActionCode("");
    aVO_PayResponse.setThirdAccount("");
    aVO_PayResponse.setThirdInfo("");
    aVO_PayResponse.setThirdBalance("");
    aVO_PayResponse.setTradeNo("");
    aVO_PayResponse.setThirdStatus("");
    aVO_PayResponse.setAdditionalInfo("");
    
    if(_conn==null){
      aVO_PayResponse.setThirdStatus("-1");
      aVO_PayResponse.setAdditionalInfo("数据库未连接");
      return aVO_PayResponse;
    }
    
    aVO_PayResponse.setPaymentCode(aVO_PayRequest.getPaymentCode());
    aVO_PayResponse.setActionCode(aVO_PayRequest.getActionCode());
    aVO_PayResponse.setThirdAccount(aVO_PayRequest.getThirdAccount());
    aVO_PayResponse.setTradeNo(aVO_PayRequest.getTradeNo());
    PreparedStatement pstmt = null;
    try { 
      String sql = "Insert INTO FJCZJL(FNO,TIME, CZJE, DL) VALUES(?,?,?,?)";
      pstmt = _conn.prepareStatement(sql);  
      String acc = aVO_PayRequest.getThirdAccount();
      pstmt.setString(1, acc);
      // The record time is the server's current time, not a value from the request.
      pstmt.setTimestamp(2,new Timestamp(new Date().getTime()));
      // The request amount is in hundredths; "1250" is stored as 12.5. A non-numeric amount goes
      // to the NumberFormatException branch with status "-1".
      double amt = Double.parseDouble(aVO_PayRequest.getAmount())/100;
      pstmt.setDouble(3,amt); 
      pstmt.setInt(4,0);
      // A one-row batch; executeBatch runs the single insert.
      pstmt.addBatch();
      pstmt.executeBatch();
      pstmt.close();
      aVO_PayResponse.setThirdStatus("0");
      aVO_PayResponse.setAdditionalInfo("电控帐号["+acc+"]充值["+amt+"]（元）成功");
    } catch (SQLException ex) {   
      // The status becomes the driver's vendor-specific error code, in string form.
      aVO_PayResponse.setThirdStatus(""+ex.getErrorCode());
      aVO_PayResponse.setAdditionalInfo("系统错误："+ex.toString());
    } catch (NumberFormatException ex) {
      aVO_PayResponse.setThirdStatus("-1");
      aVO_PayResponse.setAdditionalInfo("系统错误："+ex.toString());
    } finally {
      closeStatement(pstmt);
    }
    return aVO_PayResponse;
  }
  
  @Override
  public VO_RefundResponse m1002(VO_RefundRequest aVO_RefundRequest){
    return null;
  }
  
  /**
   * Close failures are only logged, so they never replace the response being returned.
   */
  private static void closeStatement(PreparedStatement stmt) {
    if(stmt != null){
      try {
        stmt.close();
      } catch (SQLException e) {
        _logger.error(e);
      }
    }
  }
  

}
