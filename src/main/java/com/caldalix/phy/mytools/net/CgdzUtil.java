/*
 * Connects a payment gateway's query, pay and refund actions to a room electricity-charge
 * database. A query looks up the room in kd_room and reports its remaining units. A payment checks
 * the room and inserts a top-up row into kd_tmp. A refund is always declined. The private helpers
 * return the marker strings "error", "blank" and "duplicate", which the public methods turn into
 * status codes and messages. The native wrappers each bind one exported function of a native
 * library through a shared static handle that is released after every call.
 */
package com.caldalix.phy.mytools.net;

import com.caldalix.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

public class CgdzUtil implements IPayCode{
	private static final Logger _logger = LogManager.getLogger(CgdzUtil.class);
	/**
	 * When true, m1000 returns fixed debug values without touching the database; m1001 and m1002
	 * never read this flag.
	 */
	private boolean _DEBUG_THIRD_RESPONSE;
	/**
	 * Each native wrapper creates this handle when it is null and binds one exported function to
	 * it; its finally block disposes the handle and sets it back to null.
	 */
	private static JNative _DllCgdz = null;
	/**
	 * This field is static, so constructing another instance replaces the connection for all
	 * instances; existRoom and doDeposit both use it.
	 */
	private static Connection _conn=null;

	public CgdzUtil(Connection conn,boolean isDebug) {
		this._DEBUG_THIRD_RESPONSE = isDebug;
		this._conn=conn;
	}
    
	/**
	 * 查询付费
	 * 
	 * @param aVO_QueryRequest
	 * @return
	 */
	@Override
	public VO_QueryResponse m1000(VO_QueryRequest aVO_QueryRequest) {
		VO_QueryResponse aVO_QueryResponse=new VO_QueryResponse();
		aVO_QueryResponse.setPaymentCode(aVO_QueryRequest.getPaymentCode());
		aVO_QueryResponse.setActionCode(aVO_QueryRequest.getActionCode());
		aVO_QueryResponse.setThirdAccount(aVO_QueryRequest.getThirdAccount());
		if (this._DEBUG_THIRD_RESPONSE) {//调试模式下
			aVO_QueryResponse.setThirdBalance("1.0");
			aVO_QueryResponse.setThirdStatus("1");
			aVO_QueryResponse.setAdditionalInfo("Debug Mode");
		}else{
			// The account must parse as an int; a non-numeric account throws NumberFormatException
			// out of this method instead of being mapped to a status.
			String existRoomResult=existRoom(Integer.parseInt(aVO_QueryRequest.getThirdAccount()));
			if("error".equalsIgnoreCase(existRoomResult)){
				aVO_QueryResponse.setThirdStatus("2000");
				aVO_QueryResponse.setAdditionalInfo("第三方系统异常，请稍后重试或联系管理员");
			}else if("blank".equalsIgnoreCase(existRoomResult)){
				aVO_QueryResponse.setThirdStatus("3000");
				aVO_QueryResponse.setAdditionalInfo("房间号不存在");
			}else if("duplicate".equalsIgnoreCase(existRoomResult)){
				aVO_QueryResponse.setThirdStatus("2000");
				aVO_QueryResponse.setAdditionalInfo("房间号重复");
			}else{
				// A successful lookup has the form "roomname,房间电量[remaining]", so index 0 holds
				// the room name and index 1 holds the bracketed remaining units.
				String[] thirdInfo=existRoomResult.split(",");
				String thirdBalance=StringUtil.toRegex("\\[(.*)\\]", thirdInfo[1]);
				// Drops the first and last characters of the toRegex result, so a match such as
				// "[12.5]" becomes "12.5".
				aVO_QueryResponse.setThirdBalance(thirdBalance.substring(1, thirdBalance.length()-1));
				aVO_QueryResponse.setAdditionalInfo(existRoomResult);
				aVO_QueryResponse.setThirdInfo(thirdInfo[0]);
				// 1000 means success; lookup failures and duplicate rooms report 2000, and an
				// unknown room reports 3000.
				aVO_QueryResponse.setThirdStatus("1000");
			}
		}
		return aVO_QueryResponse;
	}
	
	/**
	 * 发起缴费
	 * @param aVO_PayRequest
	 * @return
	 */
	@Override
	public VO_PayResponse m1001(VO_PayRequest aVO_PayRequest){
		VO_PayResponse aVO_PayResponse=new VO_PayResponse();
		aVO_PayResponse.setPaymentCode(aVO_PayRequest.getPaymentCode());
		aVO_PayResponse.setActionCode(aVO_PayRequest.getActionCode());
		aVO_PayResponse.setThirdAccount(aVO_PayRequest.getThirdAccount());
		aVO_PayResponse.setTradeNo(aVO_PayRequest.getTradeNo());
		aVO_PayResponse.setThirdAccount(aVO_PayRequest.getThirdAccount());
		// The status stays "0" unless the deposit result is exactly "error", so any other result,
		// such as the room name plus the success suffix, reports "0".
		aVO_PayResponse.setThirdStatus("0");
		// The amount must parse as a float or NumberFormatException escapes. The pay time must use
		// the yyyyMMddHHmmss pattern, or doDeposit fails inside its own try and returns "error".
		String depositResult=doDeposit(aVO_PayRequest.getStuempNo(),Integer.parseInt(aVO_PayRequest.getThirdAccount()), Float.parseFloat(aVO_PayRequest.getAmount()),aVO_PayRequest.getPayTime(),aVO_PayRequest.getTradeNo());
		aVO_PayResponse.setAdditionalInfo(depositResult);
		// An unknown or duplicate room also arrives here as "error", because doDeposit keeps its
		// initial value unless exactly one room row matches.
		if("error".equalsIgnoreCase(depositResult)){
			aVO_PayResponse.setThirdStatus("-1");
			aVO_PayResponse.setAdditionalInfo("第三方充值失败。您的校园卡如已扣费，请尽快到卡务中心处理！");
		}
		return aVO_PayResponse;
	}
	
	/**
	 * 发起冲正
	 * @param aVO_RefundRequest
	 * @return
	 */
	@Override
	public VO_RefundResponse m1002(VO_RefundRequest aVO_RefundRequest){
		VO_RefundResponse aVO_RefundResponse=new VO_RefundResponse();
		aVO_RefundResponse.setPaymentCode(aVO_RefundRequest.getPaymentCode());
        aVO_RefundResponse.setActionCode(aVO_RefundRequest.getActionCode());
        aVO_RefundResponse.setThirdAccount(aVO_RefundRequest.getThirdAccount());
        aVO_RefundResponse.setTradeNo(aVO_RefundRequest.getTradeNo());
        aVO_RefundResponse.setThirdInfo("");
        aVO_RefundResponse.setThirdBalance("");
        // Refunds are never passed to the third party; every request gets status 2000 with an
        // "unsupported" message.
        aVO_RefundResponse.setThirdStatus("2000");
        aVO_RefundResponse.setAdditionalInfo("第三方支付暂不支持冲正功能！");
        return aVO_RefundResponse;
	}
	
	/**
	 * 连接到数据库
	 * @param isConnect
	 * @return
	 */
	private String callCNectDB(int isConnect){
		String returnValue = "";
		try {
			// Unlike the other wrappers, this one declares a FLOAT return. Any NativeException or
			// IllegalAccessException is only printed, and the method then returns "".
			if(_DllCgdz==null){
				_DllCgdz=new JNative("jsdykt.dll", "CNectDB");
				_DllCgdz.setRetVal(Type.FLOAT);
			}
			int i = 0;
			_DllCgdz.setParameter(i++, isConnect);			

			// Display parameters
			_logger.debug("调用的DLL文件名为：" + _DllCgdz.getDLLName());
			_logger.debug("调用的方法名为：" + _DllCgdz.getFunctionName());
			
			_DllCgdz.invoke();
			returnValue = _DllCgdz.getRetVal();

		} catch (NativeException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}finally{
			// The handle is bound to one function name. Without disposing and nulling it here, the
			// next wrapper would find it non-null and invoke the previous function with the new
			// parameters.
			if(_DllCgdz!=null){
				try {
					_DllCgdz.dispose();
					_DllCgdz = null;
				} catch (NativeException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * 判断数据库连接
	 * @return
	 */
	private String callGetDBStatus() {
		String returnValue = "";
		try {
			if(_DllCgdz==null){
				_DllCgdz=new JNative("jsdykt.dll", "GetDBStatus");
				_DllCgdz.setRetVal(Type.INT);
			}	
			// Display parameters
			_logger.debug("调用的DLL文件名为：" + _DllCgdz.getDLLName());
			_logger.debug("调用的方法名为：" + _DllCgdz.getFunctionName());
			
			_DllCgdz.invoke();
			returnValue = _DllCgdz.getRetVal();

		} catch (NativeException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}finally{
			if(_DllCgdz!=null){
				try {
					_DllCgdz.dispose();
					_DllCgdz = null;
				} catch (NativeException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return returnValue ;
	}
	
	/**
	 * 查询水电费余额
	 * @param roomCode
	 * @return
	 */
	private String callGetRemainE(int roomCode) {
		String returnValue = "";
		try {
			if(_DllCgdz==null){
				_DllCgdz=new JNative("jsdykt.dll", "GetRemainE");
				_DllCgdz.setRetVal(Type.INT);
			}
			// The native function writes into this 36-byte buffer. Its contents are only logged;
			// the method returns the function's int return value as a string.
			Pointer pElecDate = new Pointer(MemoryBlockFactory.createMemoryBlock(36));
			int i = 0;
			_DllCgdz.setParameter(i++, roomCode);	
			_DllCgdz.setParameter(i++, pElecDate);
			
			// Display parameters
			_logger.debug("调用的DLL文件名为：" + _DllCgdz.getDLLName());
			_logger.debug("调用的方法名为：" + _DllCgdz.getFunctionName());
			
			_DllCgdz.invoke();
			returnValue = _DllCgdz.getRetVal();
			_logger.debug("sElecDate=[" + pElecDate.getAsString() + "]");
		} catch (NativeException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}finally{
			if(_DllCgdz!=null){
				try {
					_DllCgdz.dispose();
					_DllCgdz = null;
				} catch (NativeException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * 根据房间编号返回房间名称
	 * @param roomCode
	 * @return
	 */
	private String callGetRoomName(int roomCode) {
		String returnValue = "";
		try {
			if(_DllCgdz==null){
				_DllCgdz=new JNative("jsdykt.dll", "GetRoomName");
				_DllCgdz.setRetVal(Type.INT);
			}
			// Same 36-byte output buffer scheme as callGetRemainE; the room name is only logged,
			// and the native return code is what the method returns.
			Pointer pRoomName = new Pointer(MemoryBlockFactory.createMemoryBlock(36));
			int i = 0;
			_DllCgdz.setParameter(i++, roomCode);	
			_DllCgdz.setParameter(i++, pRoomName);
			
			// Display parameters
			_logger.debug("调用的DLL文件名为：" + _DllCgdz.getDLLName());
			_logger.debug("调用的方法名为：" + _DllCgdz.getFunctionName());
			
			_DllCgdz.invoke();
			returnValue = _DllCgdz.getRetVal();
			_logger.debug("sRoomName=[" + pRoomName.getAsString() + "]");
		} catch (NativeException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}finally{
			if(_DllCgdz!=null){
				try {
					_DllCgdz.dispose();
					_DllCgdz = null;
				} catch (NativeException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * 卖电
	 * @param roomCode 房间
	 * @param money 金额
	 * @param name 充值人名字
	 * @return
	 */
	private String callSellElec(int roomCode,int money,String name){
		String returnValue = "";
		try {
			if(_DllCgdz==null){
				_DllCgdz=new JNative("jsdykt.dll", "SellElec");
				_DllCgdz.setRetVal(Type.INT);
			}
			// Parameters are positional, so the order roomCode, money, name must match the native
			// function's signature.
			int i = 0;
			_DllCgdz.setParameter(i++, roomCode);			
			_DllCgdz.setParameter(i++, money);
			_DllCgdz.setParameter(i++, name);
			
			// Display parameters
			_logger.debug("调用的DLL文件名为：" + _DllCgdz.getDLLName());
			_logger.debug("调用的方法名为：" + _DllCgdz.getFunctionName());
			
			_DllCgdz.invoke();
			returnValue = _DllCgdz.getRetVal();
		} catch (NativeException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}finally{
			if(_DllCgdz!=null){
				try {
					_DllCgdz.dispose();
					_DllCgdz = null;
				} catch (NativeException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * 根据房间id判断房间是否已经维护，如果是，就给出余额，否则报错
	 * @param roomId 房间id
	 * @return
	 */
	private String existRoom(int roomId) {
		String returnValue = "error";
		Statement stmt=null;
		try {
			// A scrollable result set is needed so that last() followed by getRow() yields the row
			// count; a forward-only set would not allow last().
			stmt=_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs=stmt.executeQuery("select * from kd_room where room_id="+roomId);
			rs.last();    //移到最后一行
			int rowCount = rs.getRow(); //得到当前行号，也就是记录数
			// Zero rows gives "blank", more than one gives "duplicate", and exactly one gives the
			// formatted room description.
			if(rowCount==0){
				returnValue="blank";
			}else if(rowCount==1){
				// Remaining units are allAmp minus usedAmp; for example, 100.0 and 87.5 give
				// "12.5". The trimmed area, building and room fields are joined with no separator.
				returnValue=rs.getString("xiaoqu").trim()+rs.getString("Loudong").trim()+rs.getString("room").trim()+",房间电量["+String.valueOf(rs.getFloat("allAmp")-rs.getFloat("usedAmp"))+"]";
			}else{
				returnValue="duplicate";
			}
			rs.close();
			stmt.close();
		} catch (Exception  ex) {
			// Any exception, including a null column value passed to trim, leaves the initial
			// "error" as the result.
			_logger.error("m1000,get third status error:["+ex+"]");
		}finally{
			// The statement may already be closed on the success path; under JDBC, closing it a
			// second time has no effect.
			closeStatement(stmt);
		}
		return returnValue;
		
	}
	
	/**
	 * 新增一条记录到kd_tmp表中
	 * @param stuempno 学工号
	 * @param roomId 房间号
	 * @param amount 数量
	 * @param depositDatetime 时间
	 * @param tradeno 支付流水号（唯一）
	 * @return
	 */
	private String doDeposit(String stuempno,int roomId,float amount, String depositDatetime,String tradeno) {
		// This method returns "error" unless exactly one room row matches and the insert succeeds;
		// an unknown or duplicate room skips the insert and keeps "error".
		String returnValue = "error";
		Statement stmt=null;
		PreparedStatement pstmt=null;
	    try {
	    	String sql = "";
	    	String isExist="error";
	    	int areaId=0;
	    	stmt=_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs=stmt.executeQuery("select * from kd_room where room_id="+roomId);
			rs.last();    //移到最后一行
			int rowCount = rs.getRow(); //得到当前行号，也就是记录数
			if(rowCount==0){
				isExist="blank";
			}else if(rowCount==1){
				isExist="ok";
				areaId=rs.getInt("xiaoqu_id");
				// Only the room name is stored here. The success suffix is appended after the
				// insert, so a failed insert never reports success.
				returnValue=rs.getString("xiaoqu").trim()+rs.getString("Loudong").trim()+rs.getString("room").trim();
			}else{
				isExist="duplicate";
			}
			rs.close();
			stmt.close();
			if("ok".equalsIgnoreCase(isExist)){
				sql="Insert INTO kd_tmp(buyer_id,xiaoqu_id, room_id, tranamt,endatatime,custsn) VALUES(?,?,?,?,?,?)";
			    pstmt=_conn.prepareStatement(sql);  //SQL语句执行对象
			    pstmt.setString(1,stuempno);
			    pstmt.setInt(2,areaId);
			    pstmt.setInt(3,roomId);
			    pstmt.setFloat(4,amount);
			    // The pay time is parsed with the yyyyMMddHHmmss pattern, for example fourteen
			    // digits from year down to second. A ParseException goes to the catch block and
			    // yields "error".
			    pstmt.setTimestamp(5, new Timestamp(new SimpleDateFormat("yyyyMMddHHmmss").parse(depositDatetime).getTime()));
			    pstmt.setString(6, tradeno);
			    // This is a batch of one row, so executeBatch inserts exactly one kd_tmp record
			    // per payment.
			    pstmt.addBatch();  //添加到批处理 
			    pstmt.executeBatch(); //执行批处理中的命令
			    pstmt.close();
			    returnValue=returnValue+"充值成功["+amount+"]";
			}
	    }catch(Exception ex) {
	    	// Resetting here discards any room name already stored, so a failure after the lookup
	    	// still reports plain "error".
	    	returnValue = "error";
	    	_logger.error(ex);
	    }finally{
	    	closeStatement(stmt);
	    	closeStatement(pstmt);
	    }
	    return returnValue;
	}

	/**
	 * Accepts null for statements that were never created, and logs close failures rather than
	 * throwing them, so cleanup in the finally blocks cannot replace the method's result.
	 */
	private static void closeStatement(Statement stmt) {
		if(stmt!=null){
			try {
				stmt.close();
			} catch (SQLException e) {
				_logger.error(e);
			}
		}
	}
}
