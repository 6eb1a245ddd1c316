/*
 * Carries provisioning settings as public fields that callers fill and read directly, with
 * defaults set by the constructor. Most strings start empty, while Homepage has a fixed non-empty
 * default and groupCall starts as "off". groupCallTOT starts at -1, both group call flags at
 * false, updateTimeStamp at 0, and codecList as an empty ArrayList.
 */
package com.zalmemex.airptt.packet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProvisionInfoPacket implements Serializable
{
	public String serverVersion;
	public String upgrade;
	public String minAppVersion;
	public String upgradeURL;
	public String vad;
	public String keepAliveTime;
	public String cellularOnly;
	public String videoPTTUrl;
	public String GPS;
	public String groupCallChannel;
	public int groupCallTOT;
	public boolean groupCallEncrypted;
	public boolean groupCallRecordable;
	public String Homepage;
	public String LocationUpdate;
	public String LocationUpdateOption;
	public String UserSearchURL; // get user list
	public String LogoImg;
	public String appLogoImg;
	public List<String> codecList;
	public String wakeLockModels;
	public String bluetoothButtonSPPModels;
	public String bluetoothButtonBLEModels;
	public String groupCall;

	public long updateTimeStamp;
	
	public ProvisionInfoPacket()
	{
		this.serverVersion = "";
		this.upgrade = "";
		this.minAppVersion = "";
		this.upgradeURL  = "";
		this.vad = "";
		this.keepAliveTime = "";
		this.cellularOnly = "";
		this.videoPTTUrl = "";
		this.GPS = "";
		this.groupCallChannel = "";
		this.groupCallTOT = -1;
		this.groupCallEncrypted = false;
		this.groupCallRecordable = false;
		this.Homepage = "www.vendor.example";
		this.LocationUpdate = "";
		this.LocationUpdateOption = "";
		this.UserSearchURL = "";
		this.LogoImg = "";
		this.appLogoImg = "";
		this.codecList = new ArrayList<String>();
		this.wakeLockModels = "";
		this.bluetoothButtonSPPModels = "";
		this.bluetoothButtonBLEModels = "";
		this.groupCall = "off";
		
		this.updateTimeStamp = 0;
	}
}
