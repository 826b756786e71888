/*
 * Holds a raw byte array as a serializable message body, storing and returning the same array
 * reference without copying.
 */
package com.caldalix.phy.mytools.net;

import java.io.Serializable;

public class MinaMessage implements Serializable {
	
    private byte[] msgBodyString;
    
	/**
	 * Accepts null, since no check is made.
	 */
	public MinaMessage(byte[] msgBodyString){
		
		this.msgBodyString = msgBodyString;
	}

	public byte[] getMsgBody() {
		return msgBodyString;
	}

	public void setMsgBody(byte[] msgBodyString) {
		this.msgBodyString = msgBodyString;
	}

}
