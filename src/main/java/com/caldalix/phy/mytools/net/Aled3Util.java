/*
 * Builds and parses fixed-width text messages for a room and payment interface. The set* helpers
 * bring single fields to fixed widths, setCMD_Trade joins the formatted fields into one request
 * and ends it with either an MD5 signature or a zero block, and setTradeId issues serial numbers
 * that increase within one process. On the reply side getResponseString cuts a reply to the length
 * it declares, and the other get* methods read fixed offsets from it: status code at 102, terminal
 * id at 106 and a 32-character signature at 110. Only setTradeId touches shared state, the last
 * serial, and it is synchronized.
 */
package com.caldalix.phy.mytools.net;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Aled3Util.java 第三方接口工具类
 */
public class Aled3Util {
	
	// 请求码
	public static final String _CMD_ROOMEXIST	="0001";
	public static final String _CMD_TRANSFER	="0002";
	public static final String _CMD_CHARGEBACK	="0003";
	public static final String _CMD_WITHDRAW	="0004";
	public static final String _CMD_TESTNET		="0005";
	public static final String _CMD_BALANCE		="0006";
	
	
	
	
	// 响应码
	public static final String FEEDBACK_ROOMEXIST	="8001";
	/**
	 * Each response code is its request code with a leading 8 in place of 0, e.g. request "0002"
	 * answers with "8002".
	 */
	public static final String FEEDBACK_TRANSFER	="8002";
	public static final String FEEDBACK_CHARGEBACK	="8003";
	public static final String FEEDBACK_WITHDRAW	="8004";
	public static final String FEEDBACK_TESTNET		="8005";
	public static final String FEEDBACK_BALANCE		="8006";
	
	// 固定值
	public static final String  _BITMAP = "0000000000000000";
	// 报文总长度.含报文头 查房指令长度
	public static final String _LENGTH_CHECKROOM  ="0141";
	// 报文总长度.含报文头 转账指令长度
	public static final String _LENGTH_TRADE  ="0141";
	// 是否加密.1为标准加密方式
	public static final String _IS_CRYPT= "1";
	
	/**
	 * Thirty-two zeros, the width of an MD5 hex digest, fill the signature slot of unsigned
	 * room-check requests.
	 */
	public static final String _VERIFYCODE = "00000000000000000000000000000000";
	
	
	//响应状态码
	// 成功
	public static final String STATUS_SUCCESS			="0001";
	// 数据校验错误
	public static final String STATUS_VERIFIED			="0400";
	// 连接数据库错误
	public static final String STATUS_DBERROR			="0401";
	// 一卡通帐号与房间不对应
	public static final String STATUS_NOTMATCH			="0402";
	// 不存在的房间
	public static final String STATUS_NOTEXIST_ROOM		="0403";
	// 不存在的工作站
	public static final String STATUS_NOTEXIST_CLIENT	="0404";
	// 数据丢失(对应于某些数据缺失或者返回数据为空)
	public static final String STATUS_DATALOST			="0406";
	// 其它错误，没有详细给出描述
	public static final String STATUS_OTHER				="0407";
	// 流水号无效
	public static final String STATUS_SERIAL_INVALID	="0408";
	//存款余额不足
	public static final String STATUS_BALANCE_POORLY	="0409";
	//流水号已存在
	public static final String STATUS_SERIAL_EXIST		="0410";
	
	
	
	
	
	/**
	 * _PADCHAR right-pads text fields such as room and account; _PADZERO left-pads numeric fields
	 * such as amount and terminal id.
	 */
	private static final String _PADCHAR =" "; 
	private static final String _PADZERO ="0"; 
	// 上一个流水号所用的毫秒数
	private static long _lastSequence = 0;
	/**
	 * Aled3Util
	 *	构造方法
	 */
	protected Aled3Util() {
		super();
		
	}

	/**
	 * setCMD_Trade 支付请求设置
	 * @param tradeCode
	 * @param relationShip
	 * @param autoBind
	 * @param roomName
	 * @param yktAccount
	 * @param amount
	 * @param tradeTime
	 * @param tradeDate
	 * @param termId
	 * @return
	 */
	public static String setCMD_Trade (String tradeCode,boolean relationShip,boolean autoBind,
			String roomName,String yktAccount,String amount,String tradeTime,String tradeDate,String termId){
		String returnValue = "";
		String md5String = "";
		// The fields are joined without separators, so each must already have its fixed width from
		// the set* helpers: room 20, account 22, amount 7, terminal 4, after the 4-character code
		// and 16-character bitmap.
		String cmdTrade = tradeCode
		+ Aled3Util._BITMAP
		+ roomName
		+ yktAccount
		+ amount
		+ tradeTime
		+ tradeDate
		+ "0000"
		+ termId
		;
		// The digest covers only the command body, not the leading flag or the length field.
		md5String = DigestUtils.md5Hex(cmdTrade);
		// 查房无数字签名
		if(tradeCode.equals(Aled3Util._CMD_ROOMEXIST)){
			// Room checks start with "0" and end in the zero block; the length field "0141" has
			// the same value as _LENGTH_CHECKROOM.
			returnValue = 
				"0"
				//	报文总长度
				+ Aled3Util._LENGTH_TRADE
				+ cmdTrade
				+ _VERIFYCODE;
		}else {
			// Every other trade code starts with "1" and ends in the 32-character MD5 hex of the
			// body.
			returnValue = 
				"1"
				//	报文总长度
				+ Aled3Util._LENGTH_TRADE
				+ cmdTrade
				+ md5String;
		}
		
		return returnValue;
	}	
	/**
	 * setCheckRoomRelationShip 置是否验证房间人员对应
	 * @param checkStatus
	 * @return
	 */
	private static String setCheckRoomRelationShip(boolean checkStatus){
		return checkStatus?"1":"0";
	}
	/**
	 * setAutoBind 没有帐号时是否自动绑定
	 * @param bindStatus
	 * @return
	 */
	private static String setAutoBind(boolean bindStatus){
		return bindStatus?"1":"0";
	}
	
	/**
	 * setRoomName 设置房间号
	 * @param roomName
	 * @return
	 */
	public static String setRoomName (String roomName){
		// A null room becomes "0"; longer names are cut to 20 characters and shorter ones
		// right-padded with spaces, so "A101" becomes "A101" followed by 16 spaces.
		roomName = (roomName==null?"0":roomName);
		if(roomName.length()>20)
		{
			roomName = roomName.substring(0,20);
		}
		return StringUtils.rightPad((roomName==null?"0":roomName), 20, Aled3Util._PADCHAR);
	}
	/**
	 * setYktAccount设置一卡通账号
	 * @param yktAccount
	 * @return
	 */
	public static String setYktAccount (String yktAccount){
		// Same rule as setRoomName with width 22: null becomes "0", longer input is cut, shorter
		// input is space-padded on the right.
		yktAccount = (yktAccount==null?"0":yktAccount);
		if(yktAccount.length()>22)
		{
			yktAccount = yktAccount.substring(0,22);
		}
		return StringUtils.rightPad((yktAccount==null?"0":yktAccount), 22, Aled3Util._PADCHAR);
	}
	/**
	 * setAmount 设置金额
	 * @param amount
	 * @return
	 */
	public static String setAmount (String amount){
		// Left-pads with zeros to 7 characters, so "100" becomes "0000100"; leftPad never
		// shortens, so an amount longer than 7 characters keeps its own length.
		return StringUtils.leftPad((amount==null?"0":amount), 7, Aled3Util._PADZERO); 
	}

	/**
	 * setTradeTime 去掉前4位
	 * @param transferTime
	 * @return
	 */
	public static String setTradeTime(String transferTime){
		// Drops the first four characters, e.g. "ABCD123456" becomes "123456"; input shorter than
		// four characters throws.
		return transferTime.substring(4);
	}
	
	/**
	 * setTradeId 设置流水号
	 * @param tradeDate
	 * @return
	 */
	public static synchronized String setTradeId(String tradeDate){
		// Synchronized so that two threads cannot read the same _lastSequence and issue the same
		// serial.
		String returnValue = "";
		// 同一毫秒内的交易顺延一毫秒，流水号不重复
		_lastSequence = Math.max(System.currentTimeMillis(), _lastSequence + 1);
		// The clock value is raised to one past the previous serial when the clock has not moved
		// on, so serials strictly increase; its first four digits are dropped and the rest
		// left-padded to 10, e.g. 1234567890123 gives "0567890123", which is appended to
		// tradeDate.
		String sequence = StringUtils.leftPad(String.valueOf(_lastSequence).substring(4), 10, Aled3Util._PADZERO); 
		returnValue = tradeDate + sequence;
		
		return returnValue;
	}
	
	/**
	 * getThirdResponseStatusCode 获得第三方状态代码
	 * @param responseString
	 * @return
	 */
	public static String[] getThirdResponseStatusCode(String responseString){
		// Returns a pair: index 0 holds the mapped code and index 1 a message.
		String[] returnValue = new String[2];
		int startPos = 102;
		// Reads the four-character status at offsets 102 to 105; a reply shorter than 106
		// characters throws.
		String statusCode = responseString.substring(startPos, startPos+4);
		// 请求成功
		if(Aled3Util.STATUS_SUCCESS.equals(statusCode)){
			// Success and the account/room mismatch status both map to "0"; other known statuses
			// keep their own code, and any unknown status maps to "9".
			returnValue[0] = "0";
			returnValue[1] = "房间存在";
		}else
		// 数据校验错误
		if(Aled3Util.STATUS_VERIFIED.equals(statusCode)){
			returnValue[0] = "0400";
			returnValue[1] = "数据校验错";
		}else
		// 连接数据库错误
		if(Aled3Util.STATUS_DBERROR.equals(statusCode)){
			returnValue[0] = "0401";
			returnValue[1] = "连接数据库错误";
		}else
		// 1卡通帐号与房间不对应
		if(Aled3Util.STATUS_NOTMATCH.equals(statusCode)){
			returnValue[0] = "0";
			returnValue[1] = "一卡通帐号与房间不对应";
		}else
		// 不存在的房间
		if(Aled3Util.STATUS_NOTEXIST_ROOM.equals(statusCode)){
			returnValue[0] = "0403";
			returnValue[1] = "不存在的房间";
		}else
		// 不存在的工作站
		if(Aled3Util.STATUS_NOTEXIST_CLIENT.equals(statusCode)){
			returnValue[0] = "0404";
			returnValue[1] = "不存在的工作站";
		}else
		// 数据丢失
		if(Aled3Util.STATUS_DATALOST.equals(statusCode)){
			returnValue[0] = "0406";
			returnValue[1] = "数据丢失";
		}else
		// 其它错误
		if(Aled3Util.STATUS_OTHER.equals(statusCode)){
			returnValue[0] = "0407";
			returnValue[1] = "其它错误";
		}else
			// 流水号无效
			if(Aled3Util.STATUS_SERIAL_INVALID.equals(statusCode)){
				returnValue[0] = "0408";
				returnValue[1] = "流水号无效";
			}else
			// 存款余额不足
			if(Aled3Util.STATUS_BALANCE_POORLY.equals(statusCode)){
				returnValue[0] = "0409";
				returnValue[1] = "存款余额不足";
			}else
			// 流水号已存在
			if(Aled3Util.STATUS_SERIAL_EXIST.equals(statusCode)){
				returnValue[0] = "0410";
				returnValue[1] = "流水号已存在";
			}else{
				// 未知错误
				returnValue[0] = "9";
				returnValue[1] = "系统未知错误";
		}
		
		return returnValue;
	}
	
	/**
	 * getTermid 获取终端号
	 * @param responseString
	 * @return
	 */
	private static String getTermid (String responseString){
		// The terminal id sits right after the status code, at offsets 106 to 109.
		int startPos =106;
		return responseString.substring(startPos,startPos+4);
	}
	
	/**
	 * setTermid 设置终端号
	 * @param termId
	 * @return
	 */
	public static String setTermid (String termId){
		// Null becomes "0", longer ids keep their first four characters and shorter ones are
		// left-padded with zeros, so "100" becomes "0100".
		termId = (termId==null?"0":termId);
		if(termId.length()>4)
		{
			termId = termId.substring(0,4);
		}
		return StringUtils.leftPad((termId), 4, Aled3Util._PADZERO); 
	}
	
	/**
	 * getSignedString 取得数字签名
	 * @return
	 */
	private static String getSignedString(String signed){
		// Offsets 110 to 141, the 32-character slot that setCMD_Trade fills with an MD5 hex digest
		// or the zero block.
		int startPos = 110 ;
		return signed.substring(startPos,startPos+32);
	}

	
	/**
	 * getResponseString 按报文长度截取第三方响应信息
	 * @param responseString
	 * @return
	 */
	public static String getResponseString(String responseString){
		String returnValue = "";
		// Characters 1 to 4 hold the declared length, which leaves out the flag character at index
		// 0, hence the +1: "0141" keeps the first 142 characters, ending right after the signature
		// at 110 to 141. A non-numeric length throws NumberFormatException.
		int actualLength = Integer.parseInt(responseString.substring(1, 5));
		
		returnValue = responseString.substring(0,actualLength+1);
		
		return returnValue;
	}
}
