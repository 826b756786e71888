/*
 * Converts each line of a delimited text or CSV file into an SQL statement, following an XML rule
 * file. The statements are appended to a target file and, optionally, executed against the
 * database described in database.xml. main stores the three path arguments in static fields.
 * translate then reads the rule's configuration into more static fields that translate2sql and
 * validate rely on, so translate must run before either of them. Instances separately provide a
 * byte-level line reader that decodes the file as GBK.
 */
package com.caldalix.phy.mytools;

import com.caldalix.phy.mytools.net.XMLUtil;
import com.caldalix.util.FileUtil;
import com.caldalix.util.StringUtil;
import com.caldalix.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TransferTool {
	private static final Logger _logger=LogManager.getLogger(TransferTool.class);
	private static final int BUFFER_SIZE=1024;
	private static final int CACHE_BUFFER_SIZE=4*1024;
	private static final String ENCODING="GBK";
	private static final byte[] newline=new byte[2];
	private static final byte NEWLINE=(byte)'\n';
	private static String _TRANSLATE_RULE;
	private static String _ORIGINAL_FILE ;
	private static String _TARGET_FILE ;
	private static String _ORIGINAL_TYPE;
	private static String _TARGET_TYPE;
	private static String _SPLIT_STRING;
	private static String _ENCLOSE_STRING;
	private static String _CLEAR_STRING;
	private static String _INSERTSQL;
	
	
	static{
		newline[0] = (byte)'\r';
		newline[1] = (byte)'\n';
	}
	public static void main(String[] args) {

		  if(args.length<3){
			  System.err.println("Params must be: ruleFile originalFile  targetFile.");
			  System.exit(1);
		  }
		  
		  //读取xml规则文件
		  _TRANSLATE_RULE= args[0];
		  //原始文件的绝对路径
		  _ORIGINAL_FILE = args[1];
		  //目标文件的绝对路径
		  _TARGET_FILE = args[2];
		  
		  try {
			  //创建目标文件
			FileUtil.buildFile(_TARGET_FILE);
			//开始进行转换
			translate(_ORIGINAL_FILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void translate(String file) throws Exception{
		_SPLIT_STRING = XMLUtil.getInstance(_TRANSLATE_RULE).escapeString("/definition/configuration/separator");
		_TARGET_TYPE = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/configuration/targettype");
		_INSERTSQL = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/configuration/insertsql");
		_CLEAR_STRING = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/configuration/replacestring");
		_ORIGINAL_TYPE = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/configuration/originaltype");
		if(
		"csv".equalsIgnoreCase(_ORIGINAL_TYPE)
		){
			_ENCLOSE_STRING = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/configuration/enclose");	
		}
		
		// startline is 1-based: lines numbered below it are read and printed but not converted, so
		// a startline of 2 skips a single header line.
		int startLine = XMLUtil.getInstance(_TRANSLATE_RULE).getInt("/definition/configuration/startline");
		int lineNo = 0;
		File f = new File(file);
		BufferedReader reader = null;
	    try {
	        reader = new BufferedReader(new FileReader(f));
	        String tempString = null;
	        String sqlString = null;  
	        while ((tempString = reader.readLine()) != null) {
	        	// 显示行号
	            lineNo++;
	            System.out.println("dealing line no:" + lineNo + ",content is:" + tempString);
	            if (lineNo < startLine) continue;
	            sqlString = translate2sql(tempString);
	            // translate2sql returns an empty string when a field fails validation or a
	            // placeholder is left unfilled, so such lines never reach the target file or the
	            // database.
	            if (Utility.isEmpty(sqlString))
	            {
	            	System.err.println("data error.");
	            	continue;
	            }
	            System.out.println("result is:" + sqlString);
	            
	        	// Every accepted statement is appended to the target file before the insert is
	        	// attempted, whether or not that insert later succeeds.
	        	FileUtil.logToFile(sqlString,_TARGET_FILE);
	        	// With targettype db, the outcome of each insert is also appended to translog.suc
	        	// or translog.err, relative to the working directory.
	        	if (_TARGET_TYPE.equalsIgnoreCase("db"))
	        	{
	        		if(insertIntoDatabase(sqlString))
	        		{
	        			FileUtil.logToFile("right: "+sqlString, "translog.suc");
	        		}
	        		else
	        		{
	        			FileUtil.logToFile("err: "+sqlString, "translog.err");
	        		}
	        	}
	            _logger.info(sqlString);
	        }
	        reader.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        // The close is repeated here so the reader is also closed when readLine throws;
	        // closing an already closed reader does nothing.
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e1) {
	            }
	        }
	    }
	}
	
	
	 /**
	  * Opens a fresh connection for each statement, using the driver, URL, user and password from
	  * database.xml. It returns true only when executeUpdate completes without throwing.
	  */
	 private static boolean insertIntoDatabase(String sqlString)
	 {
		 boolean resultValue = false;
		 Connection conn = null;
		 Statement statement = null;
		 try
		 {
			 Class.forName(XMLUtil.getInstance("database.xml").escapeString("/definition/target_database/driver-class"));
			 conn = DriverManager.getConnection(XMLUtil.getInstance("database.xml").escapeString("/definition/target_database/driver-url"), XMLUtil.getInstance("database.xml").escapeString("/definition/target_database/dbuser"), XMLUtil.getInstance("database.xml").escapeString("/definition/target_database/dbpass"));
			 statement = conn.createStatement();
			 statement.executeUpdate(StringUtil.toRegex(";",sqlString,""));
	    	 statement.close();
	    	 conn.close();
	    	 resultValue = true;
		 }
		 catch (Exception e)
		 {
	    	System.out.println("oracle database connect failed.");
	    	e.printStackTrace();
	    	// Any failure lands here, including a missing driver class or a refused connection;
	    	// whichever of statement and connection were opened are closed, and false is returned.
	    	if (statement != null)
	    		try {
	    			statement.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
		}
		return resultValue;
	}
	 

	/**
	 * Substitutes field i+1 into every $col placeholder of the insertsql template, where col comes
	 * from the rule field whose seq is i+1. Example: template insert into t values('$1','$2') with
	 * line ab,12 and separator , gives values('ab','12') if both fields pass validation.
	 */
	private static String translate2sql(String origString)
	{
		String returnValue = _INSERTSQL;
		String fields = "";
		String values = "";
		boolean validateResult = true;
		String formatString = "";
		
		// Any originaltype other than txt or csv leaves formatString empty.
		if ("txt".equalsIgnoreCase(_ORIGINAL_TYPE))
			formatString = StringUtil.toRegex(_SPLIT_STRING+_SPLIT_STRING, origString, _SPLIT_STRING);
		else if ("csv".equalsIgnoreCase(_ORIGINAL_TYPE))
			{
				formatString = StringUtil.toRegex(_ENCLOSE_STRING, origString, "");
			}
		_logger.debug("formatted original :"+formatString);
		
		// split treats the separator as a regular expression and drops trailing empty fields. A
		// line with fewer fields than the template therefore leaves placeholders unfilled, and the
		// final $ check rejects it.
		String[] arrayFields = formatString.split(_SPLIT_STRING);
		for (int i = 0; i<arrayFields.length; i++)
		{
			int seq = i+1;
			String fieldname = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/relationship/field[@seq=\""+String.valueOf(seq)+"\"]/name");
			String fieldtype = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/relationship/field[@seq=\""+String.valueOf(seq)+"\"]/type");
			String fieldvalidate = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/relationship/field[@seq=\""+String.valueOf(seq)+"\"]/validate");
			String fieldlength = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/relationship/field[@seq=\""+String.valueOf(seq)+"\"]/scale");
			String fieldpos = XMLUtil.getInstance(_TRANSLATE_RULE).getString("/definition/relationship/field[@seq=\""+String.valueOf(seq)+"\"]/col");
			String fieldvalue = arrayFields[i];
			// A validate value of none skips checking; any other value goes to validate, where it
			// is used as the date or time pattern.
			if (!"none".equals(fieldvalidate))
			{
				if (validate(fieldvalue, fieldvalidate, fieldlength, fieldtype))
				{
					// A col of 0 marks a field that is checked but not placed into the SQL.
					// (?!\\d) stops $1 from matching inside $10, and quoteReplacement keeps $ or
					// backslashes in the data from being read as group references.
					if (!"0".endsWith(fieldpos))
						returnValue = returnValue.replaceAll("\\$"+fieldpos+"(?!\\d)", Matcher.quoteReplacement(toSqlLiteral(fieldvalue)));
				}
				else
				{
					// The first failing field stops the loop and makes the whole line yield an
					// empty string.
					validateResult = false;
					break;
				}
			}
			else
			{
				if (!"0".endsWith(fieldpos))
					returnValue = returnValue.replaceAll("\\$"+fieldpos+"(?!\\d)", Matcher.quoteReplacement(toSqlLiteral(fieldvalue)));
			}
			//去掉指定位置的字符串
			returnValue = StringUtil.toRegex(_CLEAR_STRING, returnValue, "");

		}
		// Any $ still present after the first character, whether an unfilled placeholder or a $
		// that came from a field value, causes the line to be rejected.
		if (returnValue.indexOf("$")>0)
			validateResult = false;
		return (validateResult?returnValue:"");
	}

	/**
	 * Doubles single quotes, so it's becomes it''s inside a quoted SQL literal.
	 */
	private static String toSqlLiteral(String value)
	{
		return value.replace("'", "''");
	}

	/**
	 * varchar needs exactly scale characters, date and time must parse strictly with rule as the
	 * SimpleDateFormat pattern, and number must pass Integer.parseInt; any other type passes.
	 * scale is parsed for every type, so a non-numeric scale throws NumberFormatException out of
	 * translate2sql.
	 */
	private static boolean validate(String orig, String rule, String fieldlength, String fieldtype)
	{
		boolean returnValue = true;
		int strLen = Integer.parseInt(fieldlength);
		if ("varchar".equals(fieldtype))
		{
			if (orig.length()!=strLen)
				returnValue = false;
		}
		else if ("date".equals(fieldtype))
		{
			try
			{
				DateFormat format = new SimpleDateFormat(rule);
				// Strict parsing rejects out-of-range parts such as month 13 instead of rolling
				// them into the next year.
				format.setLenient(false); // this is important!
				format.parse(orig);
			}
	    	catch (ParseException e)
	    	{
	    		returnValue = false;
	    	}
		}
		else if ("time".equals(fieldtype))
		{
			try
			{
				DateFormat format = new SimpleDateFormat(rule);
				format.setLenient(false); // this is important!
				format.parse(orig);
			}
	    	catch (ParseException e)
	    	{
	    		returnValue = false;
	    	}
		}
		else if ("number".equals(fieldtype))
		{
			try
			{
				// Decimals, blanks and values outside the int range fail, for example 3000000000.
				Integer.parseInt(orig);
			}
	    	catch (NumberFormatException e)
	    	{
	    		returnValue = false;
	    	}
		}
		return returnValue;
	}
	
	
	/**
	 * bs holds the last chunk read, pointer and len mark how much of it is consumed and filled,
	 * and bf collects the bytes of the current field.
	 */
	FileInputStream fis= null;
	byte[] bs=new byte[BUFFER_SIZE];
	int pointer;
	ByteBuffer bf=ByteBuffer.allocate(CACHE_BUFFER_SIZE);
	int len;
	byte b;
	
	public TransferTool(String filename) throws FileNotFoundException{
		this(new File(filename));
	}
	
	public TransferTool(File file) throws FileNotFoundException{
		if(!file.exists()) throw new FileNotFoundException();
		fis=new FileInputStream(file);
	}
	
	
	/**
	 * Returns the next line decoded as GBK, dropping carriage returns. Each tab flushes the
	 * gathered bytes into the result without the tab, so tab-separated fields come back joined. If
	 * the file ends without a newline, the text flushed so far is returned.
	 */
	public String readLine() throws IOException{
		StringBuffer sb=new StringBuffer();
		// readMore runs only once the current chunk is used up; at end of file it sets len to -1,
		// which keeps pointer<len false on later calls.
		while(pointer<len || readMore()!=-1){
			b=bs[pointer++];
			switch(b){
			case NEWLINE: 
			case '\t':
				sb.append(new String(bf.array(),0,bf.position(),ENCODING));
				bf.clear();
				if(b==NEWLINE){
					return sb.toString();
				}
				break;
			case '\r':
				break;
			default:
				// A full bf is replaced by one of double capacity holding the old bytes, so the
				// 4097th byte of a field grows it from 4096 to 8192.
				if(!bf.hasRemaining()) bf=ByteBuffer.allocate(bf.capacity()*2).put(bf.array());
				bf.put(b);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * The instance cannot read again after this, because both buffers are released.
	 */
	public void close(){
		bs=null;
		bf=null;
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int readMore() throws IOException {
		len=fis.read(bs);
		pointer=0;
		return len;
	}

	
}
