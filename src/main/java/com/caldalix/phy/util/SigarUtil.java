/*
 * Reads host and JVM metrics through one shared Sigar instance: CPU use, used memory,
 * per-interface network byte counters, established TCP connections and process lookup by name,
 * along with values from JVM system properties. Every method catches Sigar failures and returns an
 * empty string, 0 or false instead of throwing. The static fields cpuPerc and mem keep the last
 * successful reading, which getCpuInfo and getRamInfo fall back on when a read fails. Network
 * figures are cumulative byte counters, not rates.
 */
package com.caldalix.phy.util;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarNotImplementedException;
import org.hyperic.sigar.Tcp;

public class SigarUtil
{
	/** Log4j日志输出 **/
	private static final Logger _logger = LogManager.getLogger( SigarUtil.class );

	// sigar提供系统资源获取
	private static Sigar sigar = new Sigar();

	// CPU占用率实例
	private static CpuPerc cpuPerc;

	// 得到系统相关信息
	private static Properties props = System.getProperties();

	// 内存信息实例
	private static Mem mem;

	/**
	 * 禁止工具类被实例化
	 */
	private SigarUtil() {}

	/**
	 * 得到CPU信息
	 * 
	 * @return
	 */
	public static String getCpuInfo()
	{
		try
		{
			// 获取CPU情况
			cpuPerc = sigar.getCpuPerc();

			// 格式化
			DecimalFormat df = new DecimalFormat( "#.00" );

			// 判断是否为0
			if ( cpuPerc.getCombined() == 0 )
			{
				return "0%";
			}

			// getCombined is a fraction, so 0.2534 is multiplied by 100 and formatted as "25.34%".
			return df.format( cpuPerc.getCombined() * 100 ) + "%";
		}
		catch ( SigarException e )
		{
			e.printStackTrace();
			// 读取失败时返回上次读数，尚无读数时为空串
			return cpuPerc == null ? "" : String.valueOf( cpuPerc.getCombined() );
		}
	}

	/**
	 * 得到内存信息
	 * 
	 * @return
	 */
	public static String getRamInfo()
	{
		try
		{
			mem = sigar.getMem();
		}
		catch ( SigarException e )
		{
			e.printStackTrace();
		}

		// Converts bytes to MiB by integer division: 3,221,225,472 bytes becomes "3072M". If no
		// read has ever succeeded, it returns an empty string.
		return mem == null ? "" : mem.getUsed() / 1024 / 1024 + "M";
	}

	/**
	 * 获取网卡信息
	 * 
	 * @return
	 */
	public static String getNetworkInfo()
	{
		String[] ifNames = null;
		StringBuffer sb_txbyte = new StringBuffer();// 记录网卡名和网卡发送字节总数
		try
		{
			// 获取网卡名
			ifNames = sigar.getNetInterfaceList();

			// 遍历每一个网卡
			for ( String name : ifNames )
			{
				try
				{
					// 根据网卡名获取网卡的统计信息
					NetInterfaceStat ifstat = sigar.getNetInterfaceStat( name );

					// Adds one "name:Nbyte" line per interface; an interface whose stats cannot be
					// read is logged and skipped.
					sb_txbyte.append( name + ":" + ifstat.getTxBytes() + "byte" + "\n" );
					_logger.debug( name + ":" + ifstat.getTxBytes() + "byte" + "\n" );

				}
				catch ( SigarNotImplementedException e )
				{
					_logger.error( "SigarNotImplementedException:" + e.getMessage() );
				}
				catch ( SigarException e )
				{
					_logger.error( "SigarException:" + e.getMessage() );
				}
			}
		}
		catch ( SigarException e1 )
		{
			e1.printStackTrace();
		}
		return sb_txbyte.toString();// 此时为累计字节数。JAVA SIGAR无增加网卡流量方法
	}

	/**
	 * 获取网卡信息
	 * 
	 * @return
	 */
	public static long getNetworkInfo( String ip )
	{
		String[] ifNames = null;

		long totalbyte = 0;
		try
		{
			// 获取网卡名
			ifNames = sigar.getNetInterfaceList();

			// 遍历每一个网卡
			for ( String name : ifNames )
			{
				try
				{
					// 根据网卡名获取网卡的统计信息和配置
					NetInterfaceStat ifstat = sigar.getNetInterfaceStat( name );
					NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig( name );
					String ifAddress_IP = ifconfig.getAddress();
					if ( ip.equalsIgnoreCase( ifAddress_IP ) )
					{
						// 接口传出数据字节数，即传输字节数
						long txbyte = ifstat.getTxBytes();

						// 接收的总字节数，即接收字节数
						long rxbyte = ifstat.getRxBytes();
						_logger.debug( name + ":" + txbyte + "byte(tx)," + rxbyte + "byte(rx)" );

						// Transmitted 1000 and received 500 give a total of 1500.
						totalbyte = txbyte + rxbyte;
						break;
					}
				}
				catch ( SigarNotImplementedException e )
				{
					_logger.error( "SigarNotImplementedException:" + e.getMessage() );
				}
				catch ( SigarException e )
				{
					_logger.error( "SigarException:" + e.getMessage() );
				}
			}
		}
		catch ( SigarException e1 )
		{
			e1.printStackTrace();
		}
		return totalbyte;// 此时为累计字节数。JAVA SIGAR无增加网卡流量方法
	}

	/**
	 * 获取网卡接收字节数
	 * 
	 * @return
	 */
	public static long getNetworkRecv( String ip )
	{
		String[] ifNames = null;

		long rxbyte = 0;
		try
		{
			// 获取网卡名
			ifNames = sigar.getNetInterfaceList();

			// 遍历每一个网卡
			for ( String name : ifNames )
			{
				try
				{
					// 根据网卡名获取网卡的统计信息和配置
					NetInterfaceStat ifstat = sigar.getNetInterfaceStat( name );
					NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig( name );
					String ifAddress_IP = ifconfig.getAddress();
					if ( ip.equalsIgnoreCase( ifAddress_IP ) )
					{
						// 接收的总字节数，即接收字节数
						rxbyte = ifstat.getRxBytes();
						_logger.debug( name + ":" + rxbyte + "byte" );

						break;
					}
				}
				catch ( SigarNotImplementedException e )
				{
					_logger.error( "SigarNotImplementedException:" + e.getMessage() );
				}
				catch ( SigarException e )
				{
					_logger.error( "SigarException:" + e.getMessage() );
				}
			}
		}
		catch ( SigarException e1 )
		{
			e1.printStackTrace();
		}
		return rxbyte;// 此时为累计字节数。JAVA SIGAR无增加网卡流量方法
	}

	/**
	 * 获取网卡发送字节数
	 * 
	 * @return
	 */
	public static long getNetworkSend( String ip )
	{
		String[] ifNames = null;

		long txbyte = 0;
		try
		{
			// 获取网卡名
			ifNames = sigar.getNetInterfaceList();

			// 遍历每一个网卡
			for ( String name : ifNames )
			{
				try
				{
					// 根据网卡名获取网卡的统计信息和配置
					NetInterfaceStat ifstat = sigar.getNetInterfaceStat( name );
					NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig( name );
					String ifAddress_IP = ifconfig.getAddress();
					if ( ip.equalsIgnoreCase( ifAddress_IP ) )
					{
						// 接口传出数据字节数，即传输字节数
						txbyte = ifstat.getTxBytes();
						_logger.debug( name + ":" + txbyte + "byte" );

						break;
					}
				}
				catch ( SigarNotImplementedException e )
				{
					_logger.error( "SigarNotImplementedException:" + e.getMessage() );
				}
				catch ( SigarException e )
				{
					_logger.error( "SigarException:" + e.getMessage() );
				}
			}
		}
		catch ( SigarException e1 )
		{
			e1.printStackTrace();
		}
		return txbyte;// 此时为累计字节数。JAVA SIGAR无增加网卡流量方法
	}

	/**
	 * 获得当前已建立的TCP连接数
	 * 
	 * @return
	 */
	public static long getConnections()
	{
		// Stays 0 when Sigar cannot read the TCP statistics.
		long count = 0;
		try
		{
			Tcp tcp = sigar.getTcp();
			count = tcp.getCurrEstab();
		}
		catch ( SigarException e2 )
		{
			e2.printStackTrace();
		}
		return count;
	}

	/**
	 * 得到SystemInfo
	 * 
	 * @return
	 */
	public static String getSystemInfo()
	{
		// Reads from the system properties captured when the class was loaded.
		return props.getProperty( "os.name" );
	}

	/**
	 * 得到RunLoad信息
	 * 
	 * @return
	 */
	public static String getRunLoadInfo()
	{
		String runload = props.getProperty( "java.vm.name" );
		return runload;
	}

	/**
	 * 获得当前运行环境空闲内存大小
	 * 
	 * @return
	 */
	public static String getVmRamInfo()
	{
		// Reports the JVM's free heap, not host memory, truncated to whole MiB.
		return Runtime.getRuntime().freeMemory() / 1024 / 1024 + "M";
	}

	/**
	 * Walks every process ID and compares each process name to the argument, ignoring case,
	 * stopping at the first match. The comparison uses the raw name; the GBK re-decoding is only
	 * for the printed line. It returns false if the process list cannot be read.
	 */
	public static boolean existProcess( String processes )
	{
		boolean returnValue = false;
		try
		{
			long[] pids = SigarUtil.sigar.getProcList();
			for ( long pid : pids )
			{
				try
				{
					ProcState prs = SigarUtil.sigar.getProcState( pid );
					System.out.println( "process id=" + pid + ",processName="
							+ new String( prs.getName().getBytes( "ISO-8859-1" ), "GBK" ) );
					if ( processes.equalsIgnoreCase( prs.getName() ) )
					{
						returnValue = true;
						break;
					}
				}
				catch ( SigarException e )
				{
					// 读不到状态的进程（已退出或无权限）不影响其余进程
					_logger.error( "SigarException:" + e.getMessage() );
				}
			}
		}
		catch ( SigarException e )
		{
			e.printStackTrace();
		}
		catch ( UnsupportedEncodingException e )
		{
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Runs a one-off check for a single named process and then prints the OS name.
	 */
	public static void main( String[] args )
	{
		if ( SigarUtil.existProcess( "飞秋FeiQ" ) )
			System.out.println( "find process." );
		else
			System.out.println( "process is not exist." );

		System.out.println( SigarUtil.getSystemInfo() );

	}
}
