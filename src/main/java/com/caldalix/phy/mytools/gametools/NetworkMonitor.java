/*
 * Polls a network byte counter for one IP address through SigarUtil at a fixed interval. When a
 * size limit is exceeded, it runs every line of command.properties as an external command. Type 1
 * compares the counter total with the limit; type 2, and any other value, compares the growth
 * since the previous poll. The loop never ends, and commands run synchronously, so a slow command
 * delays the next poll. getInstance is a separate lazily created singleton, guarded by
 * double-checked locking on a volatile field.
 */
package com.caldalix.phy.mytools.gametools;

import com.caldalix.phy.util.SigarUtil;
import com.caldalix.util.DateUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 网络流量监控
 */
public class NetworkMonitor {
	private static long maxsize ;
	private static String myip;
	private static int myType;
	private static int myInterval;
	private static long privSize;
	private static volatile NetworkMonitor instance;
    //初始化Logger  
	private static final Logger _logger = LogManager.getLogger(NetworkMonitor.class);
	
	/**
	 * 1,监控的IP地址；2,流量；
	 * @param args
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws InterruptedException {
		int paramcount = args.length;
		//初始化参数
		if(paramcount<1){
			  System.err.println("Command must be: myapp ip [maxsize(G),default is 20M] [type,1 is max(default);2 is speed] [internal,unit is second,default is 1].");
			  System.exit(1);
		}
		myip ="0.0.0.0";
		// The default limit is 20*1024*1024 = 20971520.
		maxsize= 20 * 1024 *1024 ;
		myType = 1;
		myInterval =1;
		if(paramcount>=1) myip = args[0];
		// The argument is multiplied by 1024*1024 in long arithmetic, so 50 gives 52428800 and
		// 4096 gives 4294967296 without int overflow.
		if(paramcount>=2) maxsize = Integer.parseInt(args[1])  * 1024L *1024;
		if(paramcount>=3) myType = Integer.parseInt(args[2]);
		if(paramcount>=4) myInterval = Integer.parseInt(args[3]);
		
		privSize = SigarUtil.getNetworkInfo(myip);
		_logger.info("initial data size ="  + privSize);
		long currSize=0,dataSize;
		while(true){
		  Thread.sleep(myInterval * 1000);
		  currSize = SigarUtil.getNetworkInfo(myip);
		  _logger.info(DateUtil.getCurDateStrALL() + ",priv total data size ="  + privSize);
		  _logger.info(DateUtil.getCurDateStrALL() + ",current total data size ="  + currSize);
		  dataSize = currSize - privSize;
		  
		  _logger.info(DateUtil.getCurDateStrALL() + ",dataSize="  + dataSize);
		  _logger.debug(DateUtil.getCurDateStrALL() + ",maxSize="  + maxsize);
		  
		  _logger.info(DateUtil.getCurDateStrALL() + ",connections="  + SigarUtil.getConnections());
			if(myType==2){
				if(maxsize<dataSize){
					  startWindowsRule();
				}
			} else if(myType==1){
				// Fires on every poll for as long as the total stays above the limit.
				if(maxsize<currSize){
				  startWindowsRule();
				}
			}else{//type为其它输入的，按方式二执行
				if(maxsize<dataSize){
				  startWindowsRule();
				}
			}
			
		  // Updated after the check, so each delta covers exactly one interval.
		  privSize= currSize;
		}
	}
	 
	
	 
	private static void startWindowsRule() throws InterruptedException {
		    DataInputStream in = null;
		    try{
		    // Open the command file
		    FileInputStream fstream = new FileInputStream("command.properties");
		    // Get the object of DataInputStream
		    in = new DataInputStream(fstream);
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    String strLine;
	        Process p = null;	
		    while ((strLine = br.readLine()) != null)   {
			      _logger.debug("line command is ="+strLine);
			      // 命令的输出直接写到本程序的控制台，不占满管道
			      p = new ProcessBuilder(strLine.trim().split("\\s+")).inheritIO().start();
			      int exitVal = p.waitFor();
		  		  _logger.info(" execute command ok! exitValue=" + exitVal);
			}
	    }catch (IOException e){
		  e.printStackTrace();
		}finally{
		    //Close the input stream
		    if (in != null)
		    	try {
		    		in.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
		}
	}
	
	public static NetworkMonitor getInstance(String filename) {
	    if (instance == null) {
	      synchronized (NetworkMonitor.class) {
	        if (instance == null) {
	          instance = new NetworkMonitor();
	        }
	      }
	    }
	    return instance;
	}

}
