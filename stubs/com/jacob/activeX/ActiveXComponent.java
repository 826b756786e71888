/*
 * Stand-in for JACOB's com.jacob.activeX.ActiveXComponent (JACOB reaches Windows COM, absent here):
 * creates the Dr.COM billing COM object named by its ProgID, played by com.jacob.com.Dispatch.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;

public class ActiveXComponent extends Dispatch {
	public ActiveXComponent(String progId) {
		super(progId);
	}
}
