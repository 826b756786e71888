/*
 * Builds a binding-registration request as bytes and gets a key and MAC for it from a native
 * Windows library through JNative. getBindingRequest drives the flow. It joins selected fields
 * with pipes via getMacString and passes that text to ynrccCaculate_String_MAC. It then builds the
 * body from fixed fields and length-prefixed fields made by get8583String. Last, it writes the
 * header from getHeader, the message type from getTradeType and the 16-byte bitmap from getBitmap
 * ahead of the GBK-encoded body. The JNative handles are static fields created on first use, so
 * later calls reuse the same native function.
 */
package com.caldalix.phy.mytools.net;

import com.caldalix.util.DateUtil;
import com.caldalix.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xvolks.jnative.JNative;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

public class YnrccUtil {
	/**
	 * Handle to encrypt_pin; only ynrccEncryt creates it, and it stays null until that method
	 * runs.
	 */
	private static JNative _DllBank_YNRCC_ENCRYPT = null;
	/**
	 * Handle to Caculate_String_MAC shared by ynrccCaculate_String_MAC and
	 * ynrccCaculate_Session_MAC; whichever runs first creates it and the other reuses it.
	 */
	private static JNative _DllBank_YNRCC_MAC = null;
	private static final Logger _logger = LogManager.getLogger(YnrccUtil.class);

	/**
	 * Demonstration entry point that prints the type 1 bitmap, a key and MAC, and then every byte
	 * of a binding request built from sample values.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte[] data = new byte[]{0x04,0x0B,0x23,0x00,0x03,0x03,0x01,0x01,0x0B,0x05,(byte) 0x81,(byte) 0xff};
		String t1="11111111";
		
		int tradeType=1;
		byte[] resultbitmap=getBitmap( tradeType);
		// Prints each bitmap byte as hex and as a signed value, so the first byte 0xF2 shows as
		// -14.
		for(int i=0;i<resultbitmap.length;i++){
			System.out.println(i+":["+StringUtil.bytesToHexString(resultbitmap[i])+"],byteValue:"+Byte.toString(resultbitmap[i]));
		}
		System.out.println("----------------");
		
		String bankAccount="6222000000000001";
		String tradeCode=getTradeCode(tradeType);
		String tradeAmount="100";
		String chkAmount="100";
		String tradeTransferTime=DateUtil.getCurDateStrMMddhhmmss();//MMddHHmmss
		String tradeSerial="000001";
		String chkTime=DateUtil.getDate_HHmmss(Calendar.getInstance().getTime());
		String chkDateDDMM=DateUtil.parseDateToMMdd(Calendar.getInstance().getTime());//当地日期
		String chkDate=DateUtil.parseDateToMMdd(Calendar.getInstance().getTime());
		
		String shopType="8220";
		String servieInputCode="011";
		String servicePointCode="00";
		String agentID="99990001";
		String senderID="99990001";
		String tradeRefno=DateUtil.getCurDateStrYYYYMMDD()+"000001";
		String termID="100";
		String schoolCode="822011391000923";
		String schoolName="测试大学";
		String tradeMoneyType="156";
		String chkMoneyType="156";
		String personalPIN="";
		String actualAmount="0";
		String additionalInfo="ykt";
		String selfDefinitionalInfo="000000000000";
		String networkCode="272";
		String receiveNodeID="99990001";
		String bankBindID=bankAccount;
		String custID="6834";
		
		System.out.println(StringUtil.getDebugString("schoolNameLen", (StringUtils.rightPad(schoolName, 40, " "))));
		
		// If loading or calling the native library fails, both key and MAC print as empty strings.
		String[] result_mac=ynrccCaculate_String_MAC(getMacString(tradeType,bankAccount,tradeAmount,tradeTransferTime,tradeSerial,chkDate,termID));
		System.out.println(StringUtil.getDebugString("key", result_mac[0])+","+StringUtil.getDebugString("mac", result_mac[1]));

		
		data=getBindingRequest( bankAccount, tradeAmount, tradeTransferTime,
				 tradeSerial, chkDate, termID, schoolCode,
				 schoolName, bankBindID, custID, selfDefinitionalInfo) ;
		baos.write(data, 0, data.length);
		byte[] result=null;
		result=baos.toByteArray();
		try {
			// Prints the whole request decoded as GBK, then each byte as a one-byte string beside
			// its signed value.
			System.out.println(new String(result,"GBK"));
			for(int i=0;i<result.length;i++){
				System.out.println(i+":["+new String(new byte[]{result[i]})+"],byteValue:"+Byte.toString(result[i]));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		
		String str08="00000000";
		String str8="11111111";
		
		String str16="1111111111111111";
		// Parses sixteen ones as binary, printing 65535.
		System.out.println(StringUtil.getDebugString(str16, String.valueOf(Integer.valueOf(str16,2))));
		String a="11111111111111111111111111111111"; 
		String b="000000000000000000000000";
		// BigInteger parses thirty-two ones, which do not fit a positive int; intValue wraps to
		// -1, so toHexString prints ffffffff.
		BigInteger src=new BigInteger(a,2);
		System.out.println(Integer.toHexString(src.intValue()));
		
		System.out.println(StringUtil.getDebugString("bitmap",new String(getBitmap(1))));
		
	}
	
	
	/**
	 * For type 1, joins the message type, account, trade code, amount, times, serial and date,
	 * fixed merchant and node codes, termID and a fixed customer number with '|' and no trailing
	 * separator. An amount of 100 is zero-padded to 000000000100. Every other type returns only
	 * the same six-digit code getTradeCode gives for it, not a field list.
	 */
	public static String getMacString(int tradeType,String bankAccount,String tradeAmount,String tradeTime,String tradeSerial,String chkDate,String termID){
		String returnValue="";
		
		
		switch(tradeType){
		case 1:
			returnValue+=getTradeType(tradeType)+"|";//消息类型码 4
			returnValue+=bankAccount+"|";//卡号
			returnValue+=getTradeCode(tradeType)+"|";//交易处理码
			returnValue+=StringUtils.leftPad(tradeAmount, 12, "0")+"|";//实时帐户发生额
			returnValue+=tradeTime+"|";
			returnValue+=tradeSerial+"|";
			returnValue+=chkDate+"|";
			returnValue+="8220"+"|";
			returnValue+="00"+"|";
			returnValue+="99990001"+"|";
			returnValue+="99990001"+"|";
			returnValue+=termID+"|";
			returnValue+="822011391000923"+"|";
			returnValue+="99990001"+"|";
			returnValue+="6834";
			break;
		case 2:
			returnValue="000000";
			break;
		case 3:
			returnValue="300000";
			break;
		case 4:
			returnValue="400000";
			break;
		case 5:
			returnValue="400000";
			break;
		default:
			returnValue="999999";
			break;
		}
		return returnValue;
		
	}
	
	
	/**
	 * Decodes only the first byte with the platform default charset; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String convertByteToString(byte[] b){
		String a=new String(new byte[]{b[0]});
		return a;
		
	}
	
	
	/**
	 * Builds the fixed 46-byte header: 2 lead bytes, a 4-digit total length, two 11-byte
	 * space-padded system IDs, status, batch flag, batch count, split flag and reserved digits,
	 * that is 2+4+11+11+3+1+8+1+5 = 46.
	 */
	public static byte[] getHeader(int bodyLen){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		String tempString="";
		byte[] data=new byte[2];
		
		data[0]=0x2E;
		// -127 cast to byte is 0x81.
		data[1]=(byte)(-127);
		
		
		baos.write(data, 0, data.length);
		
		//包长度
		int totalLen=46+bodyLen+4+16;
		// The total adds the 46-byte header, the 4-byte message type and the 16-byte bitmap to the
		// body bytes, so a 100-byte body gives 166, written as 0166. leftPad never truncates, so a
		// total above 9999 gives five digits and a 47-byte header.
		tempString=StringUtils.leftPad(String.valueOf(totalLen)==null?"0":String.valueOf(totalLen), 4, "0");
		data=tempString.getBytes();
		baos.write(data, 0, data.length);
		
		//目标系统标识码
		String targetID="99990001";
		// rightPad to 11 leaves the 8 digits followed by 3 spaces.
		tempString=StringUtils.rightPad(targetID, 11, " ");
		data=tempString.getBytes();
		baos.write(data, 0, data.length);
		
		//源系统标识码
		String sourceID="99990001";
		tempString=StringUtils.rightPad(sourceID, 11, " ");
		data=tempString.getBytes();
		baos.write(data, 0, data.length);
		
		//交易状态码
		tempString="000";
		data=tempString.getBytes();
		baos.write(data, 0, data.length);
		
		//批次标识 0
		tempString="0";
		data=tempString.getBytes();
		baos.write(data, 0, data.length);
		
		//批次记录数 00000000
		tempString="00000000";
		data=tempString.getBytes();
		baos.write(data, 0, data.length);
		
		//分包标志
		tempString="0";
		data=tempString.getBytes();
		baos.write(data, 0, data.length);
		
		//预留00000
		tempString="00000";
		data=tempString.getBytes();
		baos.write(data, 0, data.length);
		
		return baos.toByteArray();
		
	}
	
	/**
	 * Builds a body like the one in getBindingRequest, but it adds a settlement amount, two
	 * currency codes, an empty PIN, literal test1 and test2 fields and network code 272;
	 * getBindingRequest does not call it. The MAC runs first because its key goes into the middle
	 * of the body and the MAC closes it.
	 */
	public static String getBodyString(int tradeType,String bankAccount,String tradeAmount,String tradeTransferTime,String tradeSerial,String chkDate,String termID,String schoolCode,String schoolName,String bankBindID,String custID,String selfDefinitionalInfo) throws UnsupportedEncodingException {
		String returnValue="";
		
		String[] result_mac=ynrccCaculate_String_MAC(getMacString(tradeType,bankAccount,tradeAmount,tradeTransferTime,tradeSerial,chkDate,termID));

		returnValue+=get8583String(bankAccount, 2, "0");

		returnValue+=getTradeCode(tradeType);//交易码
		returnValue+=StringUtils.leftPad(tradeAmount, 12, "0");//交易金额
		returnValue+=StringUtils.leftPad(tradeAmount, 12, "0");//清算金额
		
		returnValue+=tradeTransferTime;//交易传输时间
		returnValue+=tradeSerial;//金融机构受理流水号
		
		// Merchant time and date come from the clock at call time, not from tradeTransferTime.
		returnValue+=DateUtil.getDate_HHmmss(Calendar.getInstance().getTime());//商户交易时间
		returnValue+=DateUtil.parseDateToMMdd(Calendar.getInstance().getTime());//商户交易日期
		
		returnValue+=chkDate;//商户清算日期
		returnValue+="8220";//商户类型
		returnValue+="011";//服务点输入代码
		returnValue+="00"; //服务点条件代码
		
		returnValue+=get8583String("99990001", 2, "0");
		
		returnValue+=get8583String("99990001", 2, "0");

		// The reference is today's yyMMdd followed by the serial, so serial 000001 gives 12
		// characters.
		returnValue+=DateUtil.parseDateToyyMMdd(Calendar.getInstance().getTime())+tradeSerial;
		returnValue+=StringUtils.rightPad(termID, 12, " ");//终端代码
		returnValue+=schoolCode;//商户代码及绑定账号
		// Pads to 40 GBK bytes, not characters: 测试大学 is 4 characters and 8 bytes, so 32 spaces
		// follow. A name over 40 bytes gets no padding, because rightPad with a negative size
		// returns the empty string unchanged.
		returnValue+=schoolName+StringUtils.rightPad("", 40-schoolName.getBytes("GBK").length, " ");//商户名称及绑定户名
		returnValue+=get8583String(result_mac[0], 3, "0");//消息加密密钥
		returnValue+="156";//商户货币代码
		returnValue+="156";//持卡人/用户货币代码
		returnValue+="";//持卡人加密的PIN
		returnValue+=get8583String("test1", 3, "0");//卡有效期
		returnValue+=get8583String("test2", 3, "0");//自定义信息
		//返回网络码
		returnValue+="272";
		
		//支付指令节点
		returnValue+=get8583String("99990001", 2, "0");
		
		//绑定账户备案请求：银行账户
		returnValue+=get8583String(bankBindID, 2, "0");
		returnValue+=get8583String(custID, 2, "0");
		returnValue+=result_mac[1];//MAC
		
		return returnValue;
	}
	
	/**
	 * Prefixes the string with its character count, left-padded to lenFormat with formatChar, so
	 * ("99990001", 2, "0") gives 0899990001. The count is in characters, not GBK bytes, and
	 * leftPad never truncates, so a 100-character value gets a three-digit prefix under format 2.
	 * A null origString throws NullPointerException.
	 */
	public static String get8583String(String origString,int lenFormat,String formatChar){
		String returnValue="";
		int len=origString.length();
		returnValue=StringUtils.leftPad( String.valueOf(len), lenFormat, formatChar)+origString;
		return returnValue;
	}
		

	/**
	 * Returns a 16-byte array that only type 1 fills; every other type gets 16 zero bytes.
	 * BigInteger parses each byte's 8-character binary string and the result goes to
	 * StringUtil.hexStringToBytes as hex text, keeping the first byte: 11110010 is 242, hex f2.
	 */
	public static byte[] getBitmap(int tradeType){
		String returnValue="";
		String temp="";
		byte[] tempbitmap=new byte[16];
		
		switch(tradeType){
		case 1:
			temp="11110010";
			BigInteger src=new BigInteger(temp,2);
			tempbitmap[0]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			temp="00111010";
			src=new BigInteger(temp,2);
			tempbitmap[1]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			temp="01000100";
			src=new BigInteger(temp,2);
			tempbitmap[2]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			temp="10000001";
			src=new BigInteger(temp,2);
			tempbitmap[3]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			temp="10001000";
			src=new BigInteger(temp,2);
			tempbitmap[4]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			temp="11100001";
			src=new BigInteger(temp,2);
			tempbitmap[5]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			temp="10000000";
			src=new BigInteger(temp,2);
			tempbitmap[6]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			temp="00010000";
			src=new BigInteger(temp,2);
			tempbitmap[7]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			temp="00000000";
			src=new BigInteger(temp,2);
			// Zero bytes pass the literal 00 instead of the parsed value, whose hex text would be
			// the single digit 0.
			tempbitmap[8]=StringUtil.hexStringToBytes("00")[0] ;
			temp="00000000";
			src=new BigInteger(temp,2);
			tempbitmap[9]=StringUtil.hexStringToBytes("00")[0]  ;
			temp="00000000";
			src=new BigInteger(temp,2);
			tempbitmap[10]=StringUtil.hexStringToBytes("00")[0] ;
			temp="00000000";
			src=new BigInteger(temp,2);
			tempbitmap[11]=StringUtil.hexStringToBytes("00")[0] ;
			temp="00010110";
			src=new BigInteger(temp,2);
			tempbitmap[12]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			temp="00000000";
			src=new BigInteger(temp,2);
			tempbitmap[13]=StringUtil.hexStringToBytes("00")[0] ;
			temp="00000000";
			src=new BigInteger(temp,2);
			tempbitmap[14]=StringUtil.hexStringToBytes("00")[0] ;
			temp="00000001";
			src=new BigInteger(temp,2);
			tempbitmap[15]=StringUtil.hexStringToBytes(Integer.toHexString(src.intValue()))[0] ;
			
			break;
		case 2:
			returnValue="000000";
			break;
		case 3:
			returnValue="300000";
			break;
		case 4:
			returnValue="400000";
			break;
		case 5:
			returnValue="400000";
			break;
		default:
			returnValue="999999";
			break;
		}
		returnValue=new String(tempbitmap);
		return tempbitmap;
		
	}

	
	//交易类型码
	public static String getTradeCode(int type){
		String returnValue="";
		
		switch(type){
		case 1://绑定账户备案请求
			returnValue="200000";
			break;
		case 2:
			returnValue="000000";
			break;
		case 3:
			returnValue="300000";
			break;
		case 4:
			returnValue="400000";
			break;
		case 5:
			returnValue="400000";
			break;
		default:
			returnValue="999999";
			break;
		}
		return returnValue;
	}

	//交易编码
	public static String getTradeType(int type){
		String returnValue="";
		
		switch(type){
		case 1:
			returnValue="0100";
			break;
		case 2:
			returnValue="0100";
			break;
		case 3:
			returnValue="0200";
			break;
		case 4:
			returnValue="0200";
			break;
		case 5:
			returnValue="0420";
			break;
		default:
			returnValue="0000";
			break;
		}
		return returnValue;
	}
		
	/**返回两个值
	 * @param origString 命令
	 * @return String[0] key,String[1] mac
	 */
	private static String[] ynrccCaculate_String_MAC(String origString){
			// Starts as two empty strings, so callers still get a usable array when loading or
			// calling the library throws.
			String [] returnValue=new String[]{"",""};
			try {  
				if (_DllBank_YNRCC_MAC == null)  
					{  
					// Loads maclib.dll on first use; later calls reuse the handle.
					_DllBank_YNRCC_MAC = new JNative( "maclib.dll", "Caculate_String_MAC");  
					} 
					
				// Each call allocates a 512-byte native block for the key and a 32-byte block for
				// the MAC.
				Pointer sKey = new Pointer(MemoryBlockFactory.createMemoryBlock(512));
				Pointer sMac = new Pointer(MemoryBlockFactory.createMemoryBlock(32));
				
				int i=0;
				// Parameter order follows the native function: input text, key buffer, MAC buffer.
				_DllBank_YNRCC_MAC.setParameter(i++, origString); //1
				_DllBank_YNRCC_MAC.setParameter(i++, sKey); //2
				_DllBank_YNRCC_MAC.setParameter(i++, sMac); //3
				_DllBank_YNRCC_MAC.invoke();
				
				// Reads both buffers back as strings only after invoke returns.
				returnValue[0]=sKey.getAsString();
				returnValue[1]=sMac.getAsString();
				
				_logger.debug(StringUtil.getDebugString("mac", returnValue[1]));
				
			} catch (NativeException e) {  
				// Either failure is only logged, and the array keeps whatever entries were already
				// set; the rest stay empty.
				_logger.error("initial dll error:" + e);
			} catch (IllegalAccessException e) {  
				_logger.error("call dll or set paramter error:" + e);  
			}  
			return returnValue;
	}
		
	/**调用Windows系统DLL加密控件，仅在首次加载时调用一次 <br> 
	 * @param origString 待加密明文
	 * @return 空串
	 */
	private static String ynrccEncryt(String origString){
			// Always returns the empty string. Only the first call loads EncryptPin.dll and
			// invokes encrypt_pin with no parameters; later calls do nothing.
			String returnValue="";
			try {  
				if (_DllBank_YNRCC_ENCRYPT == null)  
					{  
					_DllBank_YNRCC_ENCRYPT = new JNative( "EncryptPin.dll", "encrypt_pin");  
					
					int i=0;
					
					_DllBank_YNRCC_ENCRYPT.invoke();
					} 
			} catch (NativeException e) {  
				_logger.error("initial dll error:" + e);
			} catch (IllegalAccessException e) {  
				_logger.error("call dll or set paramter error:" + e);  
			}  
			return returnValue;
	}
	
	/**加载MAC动态库
	 * @param origString 命令
	 * @return 空串
	 */
	private static String ynrccCaculate_Session_MAC(String origString){
			// Only makes sure the MAC handle exists, so a later ynrccCaculate_String_MAC skips the
			// load; it always returns the empty string.
			String returnValue="";
			try {  
				if (_DllBank_YNRCC_MAC == null)  
					{  
					_DllBank_YNRCC_MAC = new JNative( "maclib.dll", "Caculate_String_MAC");  
					} 
				
			} catch (NativeException e) {  
				_logger.error(e);
			}  
			return returnValue;
	}
	
	
	/**
	 * Assembles the type 1 request from the header, message type 0100, bitmap and GBK body, in
	 * that order. The MAC is computed before the body because its key goes into the body and the
	 * MAC ends it. After a failed native call the key field becomes just 000 and no MAC text
	 * follows.
	 */
	public static byte[] getBindingRequest(String bankAccount,String tradeAmount,String tradeTransferTime,String tradeSerial,String chkDate,String termID,String schoolCode,String schoolName,String bankBindID,String custID,String selfDefinitionalInfo) throws UnsupportedEncodingException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int tradeType=1;
		
		String bodyString="";
		String[] result_mac=ynrccCaculate_String_MAC(getMacString(tradeType,bankAccount,tradeAmount,tradeTransferTime,tradeSerial,chkDate,termID));

		bodyString+=get8583String(bankAccount, 2, "0");

		bodyString+=getTradeCode(tradeType);//交易码
		bodyString+=StringUtils.leftPad(tradeAmount, 12, "0");//交易金额
		
		bodyString+=tradeTransferTime;//交易传输时间
		bodyString+=tradeSerial;//金融机构受理流水号
		
		bodyString+=DateUtil.getDate_HHmmss(Calendar.getInstance().getTime());//商户交易时间
		bodyString+=DateUtil.parseDateToMMdd(Calendar.getInstance().getTime());//商户交易日期
		
		bodyString+=chkDate;//商户清算日期
		bodyString+="8220";//商户类型
		bodyString+="011";//服务点输入代码
		bodyString+="00"; //服务点条件代码
		
		bodyString+=get8583String("99990001", 2, "0");
		
		bodyString+=get8583String("99990001", 2, "0");

		bodyString+=DateUtil.parseDateToyyMMdd(Calendar.getInstance().getTime())+tradeSerial;
		bodyString+=StringUtils.rightPad(termID, 12, " ");//终端代码
		bodyString+=schoolCode;//商户代码及绑定账号
		bodyString+=schoolName+StringUtils.rightPad("", 40-schoolName.getBytes("GBK").length, " ");//商户名称及绑定户名
		// The key gets a three-digit length prefix, so a 16-character key is preceded by 016.
		bodyString+=get8583String(result_mac[0], 3, "0");//消息加密密钥
		bodyString+="156";//商户货币代码
		bodyString+=get8583String(selfDefinitionalInfo, 3, "0");//自定义信息
		
		//支付指令节点
		bodyString+=get8583String("99990001", 2, "0");
		
		//绑定账户备案请求：银行账户
		bodyString+=get8583String(bankBindID, 2, "0");
		bodyString+=get8583String(custID, 2, "0");
		bodyString+=result_mac[1];//MAC
		
		_logger.debug(StringUtil.getDebugString("bodyString", bodyString));
		
		//报文头 + 消息类型 + 位图 + 报文体
		byte[] bHeader=getHeader(bodyString.getBytes("GBK").length);
		baos.write(bHeader, 0, bHeader.length);
		String t=getTradeType(tradeType);
		// The message type uses the platform default charset; its digits are ASCII, so the result
		// is four bytes.
		baos.write(t.getBytes(), 0, t.getBytes().length);
		byte[] b=getBitmap(tradeType);
		baos.write(b, 0, b.length);
		baos.write(bodyString.getBytes("GBK"), 0, bodyString.getBytes("GBK").length);
		
		return baos.toByteArray();
		
	}
	
	public static byte[] getBindingResponse(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		
		return baos.toByteArray();	
	}


}
