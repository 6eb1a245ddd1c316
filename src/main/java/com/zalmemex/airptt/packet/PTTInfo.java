/*
 * Holds a user name, two random-value strings, a server domain, an IP address and two flags,
 * starting empty or false. setDomain and setIPAddress store what PTTHttpClient.getDomain and
 * getIPAddress return for the given value, logging input and result. setFullDoamin and setFullIp
 * store the value unchanged.
 */
package com.zalmemex.airptt.packet;

import com.zalmemex.airptt.core.PTTHttpClient;
import com.zalmemex.tblock.android.util.Logger;

import java.io.Serializable;

public class PTTInfo implements Serializable
{

	public String userName;
	public String userIdRandom;
	public String userNameRandom;
	public String domain;
	public String ipAddress;
	public boolean lastConnectedStatus; // 마지막 연결 상태
	public boolean isVoxOn;
			
	public PTTInfo()
	{
		this.userName = "";
		this.userIdRandom = ""; // Random 값
		this.userNameRandom = ""; // Random 값
		this.domain = "";
		this.ipAddress = "";
		this.lastConnectedStatus = false;
		this.isVoxOn = false;
	}
	
	public void setDomain(String domain)
	{
		this.domain = PTTHttpClient.getDomain(domain);
		Logger.debug(getClass().getSimpleName(), "setDomain domain="+domain+", this.domain = "+this.domain);
	}
	
	public void setIPAddress(String ipAddress)
	{
		this.ipAddress = PTTHttpClient.getIPAddress(ipAddress);
		Logger.debug(getClass().getSimpleName(), "setIPAddress ipAddress="+ipAddress+", this.ipAddress="+this.ipAddress);
	}
	
	/**
	 * Skips the conversion that setIPAddress applies.
	 */
	public void setFullIp(String fullIp)
	{
		this.ipAddress = fullIp;
	}
	
	public void setFullDoamin(String fullDomain)
	{
		this.domain = fullDomain;
	}
}
