/*
 * Stand-in for JACOB's com.jacob.com.Dispatch (JACOB reaches Windows COM, absent here).
 * It plays the Dr.COM billing COM server:
 *   DrcomInterface.Business  IsExist(account), TestConnectDB(), Deposit(account, money, staff, memo, 0, "", time, 0),
 *                            ForceUpdateBalance(account, balance)
 *   DrcomInterface.UserInfo  GetUserInfo(0, account), property Balance
 * Accounts and balances are kept in a properties file (account=balance), by default
 * drcom_accounts.properties in the working directory (system property drcom.accounts),
 * so that separate runs see each other's deposits. The return codes are those of err_cityhot.xml:
 * 0 success, -1 account does not exist, -2 invalid amount, -3 account store unreadable or unwritable.
 */
package com.jacob.com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Dispatch {
	private final String _progId;
	// account loaded by GetUserInfo
	private String _userBalance;

	protected Dispatch(String progId) {
		if (!"DrcomInterface.Business".equals(progId) && !"DrcomInterface.UserInfo".equals(progId)) {
			throw new IllegalStateException("no COM server registered for " + progId);
		}
		_progId = progId;
	}

	public static Variant call(Dispatch dispatch, String name, Object... args) {
		return new Variant(dispatch.invoke(name, args));
	}

	public static Variant get(Dispatch dispatch, String name) {
		if ("DrcomInterface.UserInfo".equals(dispatch._progId) && "Balance".equals(name)) {
			return new Variant(dispatch._userBalance);
		}
		throw new IllegalArgumentException(dispatch._progId + " has no property " + name);
	}

	private synchronized int invoke(String name, Object[] args) {
		Properties accounts = new Properties();
		File file = new File(System.getProperty("drcom.accounts", "drcom_accounts.properties"));
		try {
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				try {
					accounts.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			return "TestConnectDB".equals(name) ? 0 : -3;
		}
		String method = _progId + "." + name;
		if ("DrcomInterface.Business.TestConnectDB".equals(method)) {
			return file.exists() && file.canWrite() ? 1 : 0;
		}
		if ("DrcomInterface.UserInfo.GetUserInfo".equals(method)) {
			_userBalance = accounts.getProperty(arg(args, 1));
			return _userBalance == null ? -1 : 0;
		}
		String account = arg(args, 0);
		if ("DrcomInterface.Business.IsExist".equals(method)) {
			return accounts.containsKey(account) ? 1 : 0;
		}
		if (!"DrcomInterface.Business.Deposit".equals(method) && !"DrcomInterface.Business.ForceUpdateBalance".equals(method)) {
			throw new IllegalArgumentException(_progId + " has no method " + name);
		}
		if (!accounts.containsKey(account)) {
			return -1;
		}
		double amount = Double.parseDouble(arg(args, 1));
		if ("Deposit".equals(name)) {
			if (amount <= 0) {
				return -2;
			}
			amount += Double.parseDouble(accounts.getProperty(account));
		} else if (amount < 0) {
			return -2;
		}
		accounts.setProperty(account, String.valueOf(amount));
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				accounts.store(out, "Dr.COM stand-in accounts: account=balance");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return -3;
		}
		return 0;
	}

	private static String arg(Object[] args, int index) {
		return String.valueOf(((Variant) args[index]).getValue());
	}
}
