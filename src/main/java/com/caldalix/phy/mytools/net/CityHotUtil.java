/*
 * Wraps two COM automation objects through JACOB: one for business calls (user existence check,
 * database connection test, deposit, forced balance update) and one for reading user properties. A
 * lazily created single instance holds both dispatches, which the private constructor builds. Each
 * call turns an exception into a fixed fallback: false for the boolean checks, -3 for the
 * int-returning calls, and for getUserInfo a code of "-3" with a value of "0". main is a
 * command-line driver that picks one operation by its first argument and prints or logs the
 * result.
 */
package com.caldalix.phy.mytools.net;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.caldalix.util.DateUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Drcom 接口（DrcomInterface）的 JACOB 封装.
 */

public class CityHotUtil {
  private static final Logger _logger = LogManager.getLogger(CityHotUtil.class);
  /**
   * Business dispatch shared by existUser, testConnection, deposit and forceUpdateBalance.
   */
  private Dispatch _Dispatch = null;
  /**
   * User-info dispatch; getUserInfo first calls GetUserInfo on it and then reads a property from
   * the same object, so the loaded record lives in this object's state between those two calls.
   */
  private Dispatch _DispatchUser = null;
  /**
   * volatile so a thread that passes the unlocked null check in getInstance sees a fully
   * constructed instance.
   */
  private static volatile CityHotUtil instance = null;
  /**
   * 单例模式，此类只能存在一个实例.<br/>
   * 使用方式：CityHotUtil.getInstance()
   */
  public static CityHotUtil getInstance() {
    // The first check skips the lock once the instance exists; the second check inside the lock
    // stops a racing thread from building a second pair of COM objects.
    if(instance == null) {
           synchronized(CityHotUtil.class) {
           if(instance == null) {
               instance = new CityHotUtil();
           }
        }
    }
    return instance;
  }
  
  /**
   * If creating either component throws, the exception leaves getInstance and instance stays null,
   * so the next call tries again.
   */
  private CityHotUtil() {
    if (_Dispatch == null) {
      _Dispatch = new ActiveXComponent("DrcomInterface.Business");
      _DispatchUser = new ActiveXComponent("DrcomInterface.UserInfo");
    }
  }

  /**
   * 判断用户是否存在.
   * @param account
   * @return boolean
   */
  public boolean existUser(String account) {
    boolean returnValue = false;
    try {
      // Any positive return counts as "exists"; zero or a negative value counts as absent.
      int result = Dispatch.call(_Dispatch, "IsExist", new Variant(account)).getInt();
      _logger.debug("IsExist method return value is :" + result);
      if (result > 0) {
        returnValue = true;
        _logger.debug(DateUtil.getCurDateStrALL() + " -- user:" + account + "  exists.");
      }
      else {
        returnValue = false;
        _logger.debug(DateUtil.getCurDateStrALL() + " -- user:" + account + " is not exist.");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // After an exception the method still returns false, so a failed call looks the same as a
      // missing user to the caller.
      _logger.error(DateUtil.getCurDateStrALL() + " -- IsExist method can't be call.");
    }
    return returnValue;
  }
  /**
   * 测试是否可以正常连接数据库.
   * @return boolean true:test success; false:test failed;
   */
  public boolean testConnection() {
    boolean returnValue = false;
    try {
      // Same rule as existUser: only a positive result means the database is reachable.
      int result = Dispatch.call(_Dispatch, "TestConnectDB").getInt();
      if (result > 0) {
        returnValue = true;
        _logger.debug(DateUtil.getCurDateStrALL() + " -- cityhot database connected.");
      }
      else {
        returnValue = false;
        _logger.debug(DateUtil.getCurDateStrALL() + " -- cityhot database can't be connected.");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      _logger.error(DateUtil.getCurDateStrALL() + " -- TestConnectDB method can't be call.");
    }
    return returnValue;
  }
  /**
   * 开户缴费.
   * @param account 用户id;
   * @param prepay 充值金额;
   * @param operator 收费结算员;
   * @param remarks 说明
   * @param tradeNo 交易号
   * @return 接口返回码
   */
  public int deposit(String account, double prepay, String operator, String remarks, String tradeNo) {
    // The interface's return code is passed back unchanged; only -3 is produced locally.
    int returnValue = 0;
    // tradeNo goes in the timestr slot, the seventh argument; the reserved slots get 0, "" and 0.
    try {
      // Deposit(String userid, double money, String staff, String memo,
      // int reserved, String reserved1, String timestr, int reserved3)
      returnValue =
          Dispatch.call(_Dispatch, "Deposit", new Variant(account), new Variant(prepay),
              new Variant(operator), new Variant(remarks), new Variant(0), new Variant(""),
              new Variant(tradeNo), new Variant(0)).getInt();
    }
    catch (Exception e) {
      // -3 marks an exception in the call rather than a code from the interface; main looks it up
      // in the error XML like any other code.
      returnValue = -3;
      e.printStackTrace();
      _logger.error("Deposit method can't be call.");
    }
    return returnValue;
  }
  /**
   * 强制设置用户余额.
   * @param account
   * @param balance 余额
   * @return 接口返回码
   */
  public int forceUpdateBalance(String account, double balance) {
    int returnValue = 0;
    try {
      // The balance is sent as a double and the interface's int result is returned as-is.
      returnValue =
          Dispatch.call(_Dispatch, "ForceUpdateBalance", new Variant(account), new Variant(balance))
              .getInt();
    }
    catch (Exception e) {
      returnValue = -3;
      e.printStackTrace();
      _logger.error(DateUtil.getCurDateStrALL() + " -- ForceUpdateBalance() method can't be call.");
    }
    return returnValue;
  }
  /**
   * 取用户信息.
   * @param account
   * @param propname 属性名
   * @return String[0]:错误码（0 表示成功）,String[1]:属性值
   */
  public String[] getUserInfo(String account, String propname) {
    String[] returnValue = new String[2];
    int result = 0;
    // "0" stays in slot 1 whenever the lookup fails or returns non-zero, so callers must check
    // slot 0 before trusting the value.
    String balance = "0";
    try {
      // The property is read only when GetUserInfo returns 0; main passes "Balance" for its
      // balance command.
      result = Dispatch.call(_DispatchUser, "GetUserInfo", new Variant(0), new Variant(account)).getInt();
      if (result == 0) {
        balance = Dispatch.get(_DispatchUser, propname).toString(); //根据传入参数获取对应字段值
        _logger.debug("user id " + account + " , balance is :" + balance);
      }
    }
    catch (Exception e) {
      // 接口调用失败，不能当作余额为0
      result = -3;
      e.printStackTrace();
    }
    // A result of 5 gives {"5", "0"}; an exception gives {"-3", "0"}.
    returnValue[0] = String.valueOf(result);
    returnValue[1] = balance;
    return returnValue;
  }
  
  /**
   * @param args
   */
  public static void main(String[] args) {
    // With no arguments, usage is printed and the process exits with status 1.
    if(args.length == 0) {
      System.err.println("Params can not be empty. like as: myapp help");
      System.err.println("cmd: myapp testdb");
      System.err.println("cmd: myapp isexist userid");
      System.err.println("cmd: myapp balance userid");
      System.err.println("cmd: myapp recharge userid amount");
      System.err.println("cmd: myapp update userid balance");
      System.err.println("cmd: myapp userinfo userid propname");
      System.exit(1);
    }
    
    try {
      
      String cmd = args[0];
      // The instance is created inside the try, so a COM creation failure is printed and the
      // process still exits 0.
      CityHotUtil aCityHotUtil = CityHotUtil.getInstance();
      double money = 0;
      int result = 0;
      String[] resultUserInfo = null;

      // Commands are matched case-insensitively in independent ifs; an unknown command does
      // nothing. A missing args[1] or args[2] throws ArrayIndexOutOfBoundsException, which the
      // catch below handles.
      if("testdb".equalsIgnoreCase(cmd)) {
        // The boolean results of testdb and isexist are not printed; they only appear in the debug
        // log.
        aCityHotUtil.testConnection();
      }
      if("isexist".equalsIgnoreCase(cmd)) {
        aCityHotUtil.existUser(args[1]);
      }
      if("balance".equalsIgnoreCase(cmd)) {
        resultUserInfo = aCityHotUtil.getUserInfo(args[1], "Balance");
        System.out.println("GetUserInfo() return value is: " + resultUserInfo[1]);
      }
      if("recharge".equalsIgnoreCase(cmd)) {
        XMLUtil xmlBundle = XMLUtil.getInstance("err_cityhot.xml");
        money = Double.parseDouble(args[2]);
        // The current date string serves as the trade number.
        result = aCityHotUtil.deposit(args[1], money, "ykt", "充值测试", DateUtil.getCurDateStrALL());
        // Looks up the deposit code with an XPath on the code attribute and reads the value as
        // GBK; for example, result -3 selects /errors/error[@code="-3"]/value.
        System.out.println("deposit() return value is: " + xmlBundle.getString("/errors/error[@code=\"" + String.valueOf(result) + "\"]/value", "GBK"));
      }
      if("update".equalsIgnoreCase(cmd)) {
        money = Double.parseDouble(args[2]);
        result = aCityHotUtil.forceUpdateBalance(args[1], money);
        System.out.println("ForceUpdateBalance() return value is: " + result);
      }
      if("userinfo".equalsIgnoreCase(cmd)) {
        resultUserInfo = aCityHotUtil.getUserInfo(args[1], args[2]);
        System.out.println("GetUserInfo() return value is: " + resultUserInfo[1]);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("call drcom interface method error.");
    }
    // Exits 0 even after an exception, so the exit status does not show success or failure.
    System.exit(0);
  }
}
