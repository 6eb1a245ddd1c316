/*
 * Turns XML strings from a push-to-talk service into packet objects: channel configuration, a
 * success flag, error details, one-time-password data and service lists. Each public method builds
 * an xmlParser over its input with an expected root element name, walks child nodes with
 * getNod/getNods, fills a newly created packet and returns it. The channel-configuration walk in
 * parseChannelConfig is shared by parserChannelInfo, whose root is StmChannelConfig, and
 * parserChannelInfoAuth, which unwraps a message envelope first. Every parse catches its own
 * exceptions and logs them, so callers get null, false, an empty list or a partly filled result
 * instead of an exception. The single instance holds no parse state; its only instance field is
 * the comparator that orders channels once they are read.
 */
package com.zalmemex.airptt.core;

import android.os.Bundle;

import com.zalmemex.airptt.client.xmlParser;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.ErrorInfo;
import com.zalmemex.airptt.packet.OTPInfo;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every parse builds fresh result objects, so the shared instance carries nothing from one call to
 * the next.
 */
public class PTTParserManager
{
	
	/**
	 * Set on the first getInstance call and never cleared afterwards.
	 */
	private static  PTTParserManager instance ;
	
	public static PTTParserManager getInstance()
	{
		// The first call creates the instance; every later call returns that same object.
		if(instance == null)
		{
			instance = new PTTParserManager();
		}
		
		return instance;
	}

	/**
	 * Expects StmChannelConfig as the root element. parseChannelConfig catches its own exceptions,
	 * so this catch only sees a failure to build the parser, which makes the result null;
	 * otherwise the returned config is never null, though it may be only partly filled.
	 */
	public StmChannelConfig parserChannelInfo(String file)
	{
		Logger.debug(this.getClass().getSimpleName(), "parserChannelInfo");
		
		StmChannelConfig stmChannelConfig = null;
		
		try
		{
			// The second argument names the root element the parser is built around; the nested
			// sections below are looked up beneath it.
			xmlParser xmlParser = new xmlParser(file, "StmChannelConfig");
			
			stmChannelConfig = parseChannelConfig(xmlParser);	
			
		}
		catch(Exception e)
		{
			Logger.error(this.getClass().getSimpleName(), "parserChannelInfo Exception", e);
		}
		
		return stmChannelConfig;
	}
	
	/**
	 * Reads five optional sections in a fixed order: Auth, Profile, Provision, Company, Channels.
	 * An absent section leaves that part of the packet as StmChannelConfig created it. Because
	 * everything sits in one try, an exception partway through stops parsing and returns the
	 * config with the earlier sections filled and the later ones untouched.
	 */
	private StmChannelConfig parseChannelConfig(xmlParser xmlParser)
	{
	
		Logger.debug(this.getClass().getSimpleName(), "parserStmChannelInfo parserStmChannelInfo parser=" + xmlParser);

		StmChannelConfig stmChannelConfig = new StmChannelConfig();
		// Ensures the channel list starts empty whatever the constructor put in it, so indexes
		// assigned below begin at the first parsed channel.
		stmChannelConfig.channelInfoList.clear();
		
		try
		{
			xmlParser authParser = xmlParser.getNod("Auth");
			if(authParser != null)
			{
				// Each read passes the fallback used when the child element is missing, so a
				// partial Auth section still leaves the other two fields set.
				stmChannelConfig.authPacket.otp_url = authParser.getChildNodString("OTPURL", "");
				stmChannelConfig.authPacket.crt = authParser.getChildNodString("CRT", "");
				stmChannelConfig.authPacket.token = authParser.getChildNodString("Token", "");
			}
			
			xmlParser profileParser = xmlParser.getNod("Profile");
			if(profileParser != null)
			{
				stmChannelConfig.profileInfoPacket.userName = profileParser.getChildNodString("UserName", "");
				stmChannelConfig.profileInfoPacket.info = profileParser.getChildNodString("Info", "");
				
				xmlParser propertyListNod = profileParser.getNod("PropertyList");
				if(propertyListNod != null)
				{
					List<xmlParser> propertyList = propertyListNod.getNods("Property");
					for(xmlParser propertyNode : propertyList)
					{
						// Keys and values come from attributes, not element text; a Property
						// repeating an earlier key replaces that key's value, so the last one in
						// the document is kept.
						String key = propertyNode.getAttrString("key", "");
						String value = propertyNode.getAttrString("value", "");							
						stmChannelConfig.profileInfoPacket.propertyMap.put(key, value);
					}
				}	
				
			}
			
			xmlParser stmProvisionParser = xmlParser.getNod("Provision");
			if(stmProvisionParser != null)
			{
				// Most Provision fields fall back to an empty string, but GPS and GroupCall fall
				// back to "off", so an absent element reads as switched off rather than blank.
				stmChannelConfig.provisionInfoPacket.keepAliveTime = stmProvisionParser.getChildNodString("KeepAlive", "");
				stmChannelConfig.provisionInfoPacket.vad = stmProvisionParser.getChildNodString("VAD", "");
				stmChannelConfig.provisionInfoPacket.serverVersion = stmProvisionParser.getChildNodString("ServerVersion", "");
				// This value can be overwritten further down by an android MinAppVersion entry,
				// which is read later in this block.
				stmChannelConfig.provisionInfoPacket.upgradeURL = stmProvisionParser.getChildNodString("UpgradeURL", "");
				stmChannelConfig.provisionInfoPacket.GPS = stmProvisionParser.getChildNodString("GPS", "off");
				stmChannelConfig.provisionInfoPacket.groupCall = stmProvisionParser.getChildNodString("GroupCall", "off");
				stmChannelConfig.provisionInfoPacket.cellularOnly = stmProvisionParser.getChildNodString("CellularOnly", "");
				stmChannelConfig.provisionInfoPacket.videoPTTUrl = stmProvisionParser.getChildNodString("VideoPTT", "");
				stmChannelConfig.provisionInfoPacket.Homepage = stmProvisionParser.getChildNodString("Homepage", "");
				stmChannelConfig.provisionInfoPacket.UserSearchURL = stmProvisionParser.getChildNodString("UserSearchURL", "");
				stmChannelConfig.provisionInfoPacket.wakeLockModels = stmProvisionParser.getChildNodString("WakeLockModels", "");
				stmChannelConfig.provisionInfoPacket.bluetoothButtonSPPModels = stmProvisionParser.getChildNodString("BluetoothButtonSPPModels", "");
				stmChannelConfig.provisionInfoPacket.bluetoothButtonBLEModels = stmProvisionParser.getChildNodString("BluetoothButtonBLEModels", "");
				
				xmlParser logoNode = stmProvisionParser.getNod("Logo");
				if(logoNode != null)
				{
					// Default fills appLogoImg and MainTitleLogo fills LogoImg; both stay as they
					// were when Logo is absent.
					stmChannelConfig.provisionInfoPacket.appLogoImg = logoNode.getChildNodString("Default", "");
					stmChannelConfig.provisionInfoPacket.LogoImg = logoNode.getChildNodString("MainTitleLogo", "");					
				}

				stmChannelConfig.provisionInfoPacket.LocationUpdate = stmProvisionParser.getChildNodString("LocationUpdate", "");
				// The same LocationUpdate element is read twice: its text becomes LocationUpdate
				// and its interval attribute becomes LocationUpdateOption, which falls back to
				// "auto".
				stmChannelConfig.provisionInfoPacket.LocationUpdateOption = stmProvisionParser.getChildAttrString("LocationUpdate", "interval", "auto");
				
				xmlParser audioParser = stmProvisionParser.getNod("Audio");
				if(audioParser != null)
				{
					xmlParser codecsParser = audioParser.getNod("Codecs");
					if(codecsParser != null)
					{
						// Codec names are appended as element text in document order; the null
						// checks skip a missing list or a missing entry instead of throwing.
						List<xmlParser> listCodec = codecsParser.getNods("Codec");
						
						if(listCodec != null)
						{
							for(xmlParser tempNode : listCodec)
							{
								if(tempNode != null)
								{
									stmChannelConfig.provisionInfoPacket.codecList.add(tempNode.getContent());
								}
							}
						}
					}						
				}
				
				xmlParser minAppVersionsNode = stmProvisionParser.getNod("MinAppVersions");
				if(minAppVersionsNode != null)
				{
					List<xmlParser> listMinVersion = minAppVersionsNode.getNods("MinAppVersion");
					
					for(xmlParser tempNode : listMinVersion)
					{
						// The platform match ignores case, so "Android" or "ANDROID" also match;
						// entries for any other platform are skipped.
						String platform = tempNode.getChildNodString("Platform", "");
						if(platform.equalsIgnoreCase("android"))
						{
							//需要android平台的
							stmChannelConfig.provisionInfoPacket.upgrade = tempNode.getAttrString("upgrade", "select");
							// When several android entries exist, each one overwrites these three
							// fields, so the last android entry in the document wins.
							stmChannelConfig.provisionInfoPacket.minAppVersion = tempNode.getChildNodString("Version", "");
							// Replaces the Provision-level UpgradeURL read earlier; an android
							// entry without its own UpgradeURL child sets it to an empty string.
							stmChannelConfig.provisionInfoPacket.upgradeURL = tempNode.getChildNodString("UpgradeURL", "");
						}
					}
				}
				
				// Read as a long and falls back to 0 when UpdatedTimeStamp is missing.
				stmChannelConfig.provisionInfoPacket.updateTimeStamp = stmProvisionParser.getChildNodLong("UpdatedTimeStamp", 0L);
				
				 
			}
			
			
			xmlParser companyParser = xmlParser.getNod("Company");
			if(companyParser != null)
			{	
				//Company.propertyList
				xmlParser propertyListNod = companyParser.getNod("PropertyList");
				if(propertyListNod != null)
				{
					List<xmlParser> propertyList = propertyListNod.getNods("Property");
					for(xmlParser propertyNode : propertyList)
					{
						String key = propertyNode.getAttrString("key", "");
						String value = propertyNode.getAttrString("value", "");							
						stmChannelConfig.companyInfoPacket.propertyMap.put(key, value);
					}
				}
			}			
		
			xmlParser channelsParser = xmlParser.getNod("Channels");
			
			if(channelsParser != null)
			{
				// Auto-connect is on unless the Channels element explicitly sets autoConnect
				// otherwise.
				stmChannelConfig.isAutoConnect = channelsParser.getAttrBoolean("autoConnect", true);
				List<xmlParser> listChannel = channelsParser.getNods("Channel");
				
				int index = 0;
				for(xmlParser tempNode : listChannel)
				{
					ChannelInfoPacket channel = new ChannelInfoPacket();
					// The index records each channel's position in the XML (0, 1, 2, ...) and is
					// assigned before sorting, so it keeps the document position after the list is
					// reordered.
					channel.index = index++;
					channel.isPrivate = tempNode.getAttrBoolean("private", false);
					// Attribute fallbacks: a missing TOT gives -1, a missing leader gives "no",
					// and a missing AudioQuality child gives "low".
					channel.tot = tempNode.getAttrInteger("TOT", -1);
					channel.isRecordable = tempNode.getAttrBoolean("recordable", false);
					channel.regist = tempNode.getAttrString("regist", "");
					channel.authType = tempNode.getAttrString("authType", "");
					channel.isEncrypted = tempNode.getAttrBoolean("encrypted", false);
					channel.leader = tempNode.getAttrString("leader", "no");
					channel.chId = tempNode.getChildNodString("ID", "");
					channel.chNo = tempNode.getChildNodString("No", "");
					channel.chName = tempNode.getChildNodString("Name", "");
					channel.description = tempNode.getChildNodString("Description", "");
					channel.notification = tempNode.getChildNodString("Notification", "");
					channel.chUrl = tempNode.getChildNodString("URL", "");
					channel.chFunction = tempNode.getChildNodString("Function", "");
					channel.chAudioQuality = tempNode.getChildNodString("AudioQuality", "low");
					
					// Localized names are keyed by their lang attribute; an entry without lang is
					// stored under an empty key, and a repeated lang keeps the last value.
					List<xmlParser> listNameLocal = tempNode.getNods("NameLocal");
					if(listNameLocal != null)
					{
						for(xmlParser tempNameLocal : listNameLocal)
						{
							String lang = tempNameLocal.getAttrString("lang", "");
							String value = tempNameLocal.getContent();
							
							channel.chNameLocal.put(lang, value);
						}
					}
					
					// Localized descriptions follow the same lang-keyed scheme as the names above,
					// in a separate map.
					List<xmlParser> listDescriptionLocal = tempNode.getNods("DescriptionLocal");
					if(listDescriptionLocal != null)
					{
						for(xmlParser tempNameLocal : listDescriptionLocal)
						{
							String lang = tempNameLocal.getAttrString("lang", "");
							String value = tempNameLocal.getContent();
							
							channel.descriptionLocal.put(lang, value);
						}
					}
					
					// Localized notifications follow the same lang-keyed scheme, in a third map.
					List<xmlParser> listNotificationLocal = tempNode.getNods("NotificationLocal");
					if(listNotificationLocal != null)
					{
						for(xmlParser tempNameLocal : listNotificationLocal)
						{
							String lang = tempNameLocal.getAttrString("lang", "");
							String value = tempNameLocal.getContent();
							
							channel.notificationLocal.put(lang, value);
						}
					}
					
					xmlParser optionListNode = tempNode.getNod("OptionList");
					if(optionListNode != null)
					{
						// Channel options are key/value attribute pairs; a repeated key keeps the
						// last value.
						List<xmlParser> listOption = optionListNode.getNods("Option");
						for(xmlParser tempNodeOption : listOption)
						{
							String key = tempNodeOption.getAttrString("key", "");
							
							String value = tempNodeOption.getAttrString("value", "");
							
							channel.channelOptionMap.put(key, value);
						}
					}
					
					stmChannelConfig.channelInfoList.add(channel);
				}
	
				// Collections.sort is stable, so channels that compare equal keep their XML order.
				// For example, numbers "12", "", "3" come out as "3", "12", then the unnumbered
				// one.
				Collections.sort(stmChannelConfig.channelInfoList, channelComparator);
				
			}	
			
			
			// The dump runs only at debug level and reads the already filled config, so it changes
			// nothing in the result.
			if(Logger.isDebugEnabled())
			{
				Logger.debug(this.getClass().getSimpleName(), "##########################################");
				Logger.debug(this.getClass().getSimpleName(), "========================================================================");
				Logger.debug(this.getClass().getSimpleName(), "Auth");
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.authPacket.otp_url=" + stmChannelConfig.authPacket.otp_url);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.authPacket.crt=" + stmChannelConfig.authPacket.crt);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.authPacket.token=" + stmChannelConfig.authPacket.token);
				
				Logger.debug(this.getClass().getSimpleName(), "========================================================================");
				Logger.debug(this.getClass().getSimpleName(), "Profile");
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.profileInfoPacket.userName=" + stmChannelConfig.profileInfoPacket.userName);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.profileInfoPacket.info=" + stmChannelConfig.profileInfoPacket.info);
				
				for(String key : stmChannelConfig.profileInfoPacket.propertyMap.keySet())
				{
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.profileInfoPacket.property key=" + key + ", value=" + stmChannelConfig.profileInfoPacket.propertyMap.get(key));						
				}
				
				
				Logger.debug(this.getClass().getSimpleName(), "========================================================================");

				Logger.debug(this.getClass().getSimpleName(), "Provison");
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.keepAliveTime=" + stmChannelConfig.provisionInfoPacket.keepAliveTime);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.vad=" + stmChannelConfig.provisionInfoPacket.vad);
				
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.keepAliveTime=" + stmChannelConfig.provisionInfoPacket.serverVersion);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.upgradeURL=" + stmChannelConfig.provisionInfoPacket.upgradeURL);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.GPS=" + stmChannelConfig.provisionInfoPacket.GPS);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.cellularOnly=" + stmChannelConfig.provisionInfoPacket.cellularOnly);
				
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.Homepage=" + stmChannelConfig.provisionInfoPacket.Homepage);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.UserSearchURL=" + stmChannelConfig.provisionInfoPacket.UserSearchURL);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.LogoImg=" + stmChannelConfig.provisionInfoPacket.LogoImg);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.codecList.size()=" + stmChannelConfig.provisionInfoPacket.codecList.size());
				
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.upgrade=" + stmChannelConfig.provisionInfoPacket.upgrade);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.upgradeURL=" + stmChannelConfig.provisionInfoPacket.upgradeURL);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.minAppVersion=" + stmChannelConfig.provisionInfoPacket.minAppVersion);
				
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.LocationUpdate=" + stmChannelConfig.provisionInfoPacket.LocationUpdate);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.LocationUpdateOption=" + stmChannelConfig.provisionInfoPacket.LocationUpdateOption);
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.provisionInfoPacket.groupCall=" + stmChannelConfig.provisionInfoPacket.groupCall);

				
				for(String key : stmChannelConfig.companyInfoPacket.propertyMap.keySet())
				{
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.companyInfoPacket.property key=" + key + ", value=" + stmChannelConfig.companyInfoPacket.propertyMap.get(key));						
				}

				
				Logger.debug(this.getClass().getSimpleName(), "========================================================================");
				Logger.debug(this.getClass().getSimpleName(), "Channels");
				Logger.debug(this.getClass().getSimpleName(), "========================================================================");
				Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.isAutoConnect="+stmChannelConfig.isAutoConnect);
				
				// Channels are printed in their sorted order, not in XML order.
				for(ChannelInfoPacket channel : stmChannelConfig.channelInfoList)
				{
					Logger.debug(this.getClass().getSimpleName(), "------------------------------------------------------------------------");
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.isPrivate=" + channel.isPrivate);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.tot=" + channel.tot);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.isRecordable=" + channel.isRecordable);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.regist=" + channel.regist);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.authType=" + channel.authType);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.isEncrypted=" + channel.isEncrypted);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.chId=" + channel.chId);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.chNo=" + channel.chNo);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.chName=" + channel.chName);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.description=" + channel.description);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.notification=" + channel.notification);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.chUrl=" + channel.chUrl);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.chFunction=" + channel.chFunction);
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.chAudioQuality=" + channel.chAudioQuality);
					
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.chNameLocal.size()=" + channel.chNameLocal.size());
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.descriptionLocal.size()=" + channel.descriptionLocal.size());
					Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.notificationLocal.size()=" + channel.notificationLocal.size());
					
					for(String key : channel.channelOptionMap.keySet())
					{
						Logger.debug(this.getClass().getSimpleName(), "stmChannelConfig.channel.notificationLocal.option key=" + key + ", value=" + channel.channelOptionMap.get(key));						
					}
				}
			}
			
		}
		catch(Exception e)
		{
			// Reached on any failure inside the walk; the partly filled config is still returned,
			// so this method never returns null.
			Logger.error(this.getClass().getSimpleName(), "parserChannelInfo Exception", e);
		}
		
		return stmChannelConfig;
	
	}
	
	
	
	/**
	 * Expects a message envelope. Only a header/isError value of "N", ignoring case, leads to
	 * parsing response/StmChannelConfig; any other value, or a missing StmChannelConfig, gives
	 * null.
	 */
	public StmChannelConfig parserChannelInfoAuth(String file)
	{
		Logger.debug(this.getClass().getSimpleName(), "parserChannelInfoAuth");
		
		StmChannelConfig stmChannelConfig = null;
		
		try
		{
			xmlParser xmlParser = new xmlParser(file, "message");
			
			// If header or isError is absent and getNod returns null, the chained call throws, the
			// catch logs it and the method returns null.
			String isError = xmlParser.getNod("header").getNod("isError").getContent();
			
			if(isError.equalsIgnoreCase("N"))
			{
				// A missing response element fails the same way through the chained call, giving
				// null rather than an empty config.
				xmlParser xmlParser_TMP = xmlParser.getNod("response").getNod("StmChannelConfig");
				if(xmlParser_TMP != null)
				{
					stmChannelConfig = parseChannelConfig(xmlParser_TMP);
				}
			}
			
		}
		catch(Exception e)
		{
			Logger.error(this.getClass().getSimpleName(), "parserChannelInfoAuth Exception", e);
		}
		
		return stmChannelConfig;
	}
	
	/**
	 * Returns true only when header/isError reads "N" ignoring case; "Y", any other value, or any
	 * parse failure gives false.
	 */
	public boolean parserDefault(String file)
	{
		Logger.debug(this.getClass().getSimpleName(), "parserDefault");
		
		boolean success = false;
		
		try
		{
			xmlParser xmlParser = new xmlParser(file, "message");
			
			String isError = xmlParser.getNod("header").getNod("isError").getContent();
			
			if(isError.equalsIgnoreCase("N"))
			{
				success = true;
			}
		}
		catch(Exception e)
		{
			Logger.error(this.getClass().getSimpleName(), "parserDefault Exception", e);
		}
		
		return success;
	}
	
	
	/**
	 * Mirrors parserDefault on the same envelope: only isError "Y" produces an ErrorInfo. A
	 * success response, a missing response element or a parse failure gives null.
	 */
	public ErrorInfo parserErrorInfo(String file)
	{
		Logger.debug(this.getClass().getSimpleName(), "parserErrorInfo");
		
		ErrorInfo errorInfo = null;
		
		try
		{
			xmlParser xmlParser = new xmlParser(file,"message");
			String isError = xmlParser.getNod("header").getNod("isError").getContent();
			
			if(isError.equalsIgnoreCase("Y"))
			{
				xmlParser xmlParser_TMP = xmlParser.getNod("response");
				if(xmlParser_TMP != null)
				{					
					errorInfo = new ErrorInfo();
					// Code and message come from child elements of response and fall back to empty
					// strings, so a returned ErrorInfo always has both fields set.
					errorInfo.code = xmlParser_TMP.getChildNodString("code", "");
					errorInfo.message = xmlParser_TMP.getChildNodString("message", "");
				}
			}
		}
		catch(Exception e)
		{
			Logger.error(this.getClass().getSimpleName(), "parserErrorInfo Exception", e);
		}		
		
		return errorInfo;
	}
	
	/**
	 * Returns an OTPInfo only for a success envelope (isError "N") that has a response element;
	 * otherwise null.
	 */
	public OTPInfo parserOTP(String file)
	{
		Logger.debug(this.getClass().getSimpleName(), "parserOTP");
		
		OTPInfo otpInfo = null;
		
		try
		{
			xmlParser xmlParser = new xmlParser(file,"message");
			String isError = xmlParser.getNod("header").getNod("isError").getContent();
			
			if(isError.equalsIgnoreCase("N"))
			{
				xmlParser xmlParser_TMP = xmlParser.getNod("response");
				if(xmlParser_TMP != null)
				{	
					otpInfo = new OTPInfo();
					// The three values are read from separate children of response, each falling
					// back to an empty string.
					otpInfo.otp = xmlParser_TMP.getChildNodString("OTP", "");
					otpInfo.otp2 = xmlParser_TMP.getChildNodString("OTP2", "");
					otpInfo.otpUrl = xmlParser_TMP.getChildNodString("OTPURL", "");
				}
			}
			
		}
		catch(Exception e)
		{
			Logger.error(this.getClass().getSimpleName(), "parserOTP Exception", e);
		}	
		
		return otpInfo;
		
	}

	
	/**
	 * Reads message/response/Services/Service entries. The returned list is never null: a parse
	 * failure gives an empty list, or the services read before the failure.
	 */
	public List<ServerInfoPacket> parserServerInfoList(String xml){
		
		Logger.debug(this.getClass().getSimpleName(), "parserServerInfoList");
		
		List<ServerInfoPacket> listServerInfoPacket = new ArrayList<ServerInfoPacket>();
		
		try
		{
			xmlParser rootXmlParser = new xmlParser(xml, "message");
			
			// A missing response or Services element makes one of these calls throw, which ends in
			// an empty list.
			xmlParser infosParser = rootXmlParser.getNod("response").getNod("Services");
			List<xmlParser> listService = infosParser.getNods("Service");
					
			for(xmlParser tempNod : listService)
			{
				ServerInfoPacket serverInfoPacket = new ServerInfoPacket();					
				
				serverInfoPacket.serverId = tempNod.getChildNodString("ID", "");
				serverInfoPacket.server_name = tempNod.getChildNodString("Name", "");
				serverInfoPacket.auth_level = tempNod.getChildNodString("AuthLevel", "");
				serverInfoPacket.server_url = tempNod.getChildNodString("URL", "");
				serverInfoPacket.server_description = tempNod.getChildNodString("Description", "");
				
				// authType and required are attributes of the Service element, unlike the child
				// elements above; required becomes nMinVersion and falls back to 0.
				serverInfoPacket.authType = tempNod.getAttrString("authType", "");
				serverInfoPacket.nMinVersion = tempNod.getAttrInteger("required", 0);
				
				// Localized names and descriptions go into maps keyed by lang; a repeated lang
				// keeps the last value.
				List<xmlParser> listNameLocal = tempNod.getNods("NameLocal");
				if(listNameLocal != null)
				{
					for(xmlParser tempNodeNameLocal : listNameLocal)
					{
						String lang = tempNodeNameLocal.getAttrString("lang", "");
						
						String value = tempNodeNameLocal.getContent();
						
						serverInfoPacket.serverNameLocal.put(lang, value);
					}
				}
				
				List<xmlParser> listDescriptionLocal = tempNod.getNods("DescriptionLocal");
				if(listDescriptionLocal != null)
				{
					for(xmlParser tempNodeDescriptionLocal : listDescriptionLocal)
					{
						String lang = tempNodeDescriptionLocal.getAttrString("lang", "");
						
						String value = tempNodeDescriptionLocal.getContent();
						
						serverInfoPacket.serverDescriptionLocal.put(lang, value);
					}
				
				}
				
				// Only the single node returned by getNod is read here; its index attribute falls
				// back to 0.
				xmlParser notificationNode = tempNod.getNod("Notification");
				if(notificationNode !=  null)
				{
					serverInfoPacket.notification = notificationNode.getContent();
					serverInfoPacket.notificationIndex = notificationNode.getAttrInteger("index", 0);
				}
				
				// Unlike NameLocal, a single NotificationLocal node is read, keeping its text,
				// index and lang in three separate fields.
				xmlParser notificationLocalNode = tempNod.getNod("NotificationLocal");
				if(notificationLocalNode != null)
				{
					serverInfoPacket.notificationLocal = notificationLocalNode.getContent();
					serverInfoPacket.notificationLocalIndex = notificationLocalNode.getAttrInteger("index", 0);
					serverInfoPacket.notificationLocalLang = notificationLocalNode.getAttrString("lang", "");
				}
				
				listServerInfoPacket.add(serverInfoPacket);
				
			}
			
			// Debug-only dump of every parsed service in list order; the list returned below is
			// the same whether or not it runs.
			if(Logger.isDebugEnabled())
			{
				
				Logger.debug(this.getClass().getSimpleName(), "##########################################");
				Logger.debug(this.getClass().getSimpleName(), "========================================================================");
				Logger.debug(this.getClass().getSimpleName(), "ServerInfoPacket");
				
				for(ServerInfoPacket serverInfoPacket : listServerInfoPacket)
				{
					
					Logger.debug(this.getClass().getSimpleName(), "------------------------------------------------------------------------");
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.serverId=" + serverInfoPacket.serverId);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.server_name=" + serverInfoPacket.server_name);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.auth_level=" + serverInfoPacket.auth_level);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.server_url=" + serverInfoPacket.server_url);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.server_description=" + serverInfoPacket.server_description);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.authType=" + serverInfoPacket.authType);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.nMinVersion=" + serverInfoPacket.nMinVersion);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.serverNameLocal.size()=" + serverInfoPacket.serverNameLocal.size());
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.serverDescriptionLocal.size()=" + serverInfoPacket.serverDescriptionLocal.size());
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notification=" + serverInfoPacket.notification);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notificationIndex=" + serverInfoPacket.notificationIndex);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notificationLocal=" + serverInfoPacket.notificationLocal);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notificationLocalIndex=" + serverInfoPacket.notificationLocalIndex);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notificationLocalLang=" + serverInfoPacket.notificationLocalLang);

				}
			}
		}
		catch(Exception e)
		{
			Logger.error(this.getClass().getSimpleName(), "parserServerInfoList Exception", e);
		}		
		
		return listServerInfoPacket;
	}
	
	
	/**
	 * Parses a service list whose root is Services itself, with no message envelope. The list is
	 * never null; a null xml makes the trim call throw, which gives an empty list. Descriptions
	 * can get a suffix taken from messageInfo.
	 */
	public List<ServerInfoPacket> parserUDPServerInfoList(String xml, Bundle messageInfo){
		
		Logger.debug(this.getClass().getSimpleName(), "parserUDPServerInfoList");
		
		List<ServerInfoPacket> listServerInfoPacket = new ArrayList<ServerInfoPacket>();
		
		try
		{
		
			// Stays empty unless messageInfo carries an IPAddr that starts with "/", so in every
			// other case descriptions are unchanged.
			String replaceAddress = "";
			
			if(messageInfo != null){
				String ipAddr = messageInfo.getString("IPAddr");
				
				// A missing IPAddr entry is treated as empty, so the indexOf below finds no slash
				// instead of throwing.
				if(ipAddr == null){
					ipAddr = "";
				}

				// Only a slash in the very first position counts; a slash elsewhere or none at all
				// leaves replaceAddress empty.
				int indexOfLeftSlash = ipAddr.indexOf("/");
				
				if(indexOfLeftSlash == 0){			
					// Drops only the leading slash, then wraps the rest in parentheses: "/hostA"
					// becomes "(hostA)".
					ipAddr = ipAddr.substring(indexOfLeftSlash + 1, ipAddr.length());
					
					replaceAddress = "(" + ipAddr + ")";
				}			
			}		
			
			// Surrounding whitespace is trimmed off before the string is handed to the parser.
			xmlParser rootXmlParser = new xmlParser(xml.trim(), "Services");
			
			List<xmlParser> listService = rootXmlParser.getNods("Service");
					
			for(xmlParser tempNod : listService)
			{
				ServerInfoPacket serverInfoPacket = new ServerInfoPacket();					
				
				serverInfoPacket.serverId = tempNod.getChildNodString("ID", "");
				serverInfoPacket.server_name = tempNod.getChildNodString("Name", "");
				serverInfoPacket.auth_level = tempNod.getChildNodString("AuthLevel", "");
				serverInfoPacket.server_url = tempNod.getChildNodString("URL", "");
				// The suffix goes on the plain description, for example "Office" plus "(hostA)"
				// gives "Office(hostA)"; names and notifications get no suffix.
				serverInfoPacket.server_description = tempNod.getChildNodString("Description", "") + replaceAddress;
				
				serverInfoPacket.authType = tempNod.getAttrString("authType", "");
				serverInfoPacket.nMinVersion = tempNod.getAttrInteger("required", 0);
				
				List<xmlParser> listNameLocal = tempNod.getNods("NameLocal");
				if(listNameLocal != null)
				{
					for(xmlParser tempNodeNameLocal : listNameLocal)
					{
						String lang = tempNodeNameLocal.getAttrString("lang", "");
						
						String value = tempNodeNameLocal.getContent();
						
						serverInfoPacket.serverNameLocal.put(lang, value);
					}
				}
				
				List<xmlParser> listDescriptionLocal = tempNod.getNods("DescriptionLocal");
				if(listDescriptionLocal != null)
				{
					for(xmlParser tempNodeDescriptionLocal : listDescriptionLocal)
					{
						String lang = tempNodeDescriptionLocal.getAttrString("lang", "");
						
						// Each localized description gets the same suffix, so every language shows
						// the same source text.
						String value = tempNodeDescriptionLocal.getContent() + replaceAddress;
						
						serverInfoPacket.serverDescriptionLocal.put(lang, value);
					}
				
				}
				
				xmlParser notificationNode = tempNod.getNod("Notification");
				if(notificationNode !=  null)
				{
					serverInfoPacket.notification = notificationNode.getContent();
					serverInfoPacket.notificationIndex = notificationNode.getAttrInteger("index", 0);
				}
				
				xmlParser notificationLocalNode = tempNod.getNod("NotificationLocal");
				if(notificationLocalNode != null)
				{
					serverInfoPacket.notificationLocal = notificationLocalNode.getContent();
					serverInfoPacket.notificationLocalIndex = notificationLocalNode.getAttrInteger("index", 0);
					serverInfoPacket.notificationLocalLang = notificationLocalNode.getAttrString("lang", "");
				}
				
				listServerInfoPacket.add(serverInfoPacket);
				
			}
			
			// Same debug dump as in parserServerInfoList; the descriptions printed here already
			// include any suffix.
			if(Logger.isDebugEnabled())
			{
				
				Logger.debug(this.getClass().getSimpleName(), "##########################################");
				Logger.debug(this.getClass().getSimpleName(), "========================================================================");
				Logger.debug(this.getClass().getSimpleName(), "ServerInfoPacket");
				
				for(ServerInfoPacket serverInfoPacket : listServerInfoPacket)
				{
					
					Logger.debug(this.getClass().getSimpleName(), "------------------------------------------------------------------------");
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.serverId=" + serverInfoPacket.serverId);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.server_name=" + serverInfoPacket.server_name);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.auth_level=" + serverInfoPacket.auth_level);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.server_url=" + serverInfoPacket.server_url);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.server_description=" + serverInfoPacket.server_description);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.authType=" + serverInfoPacket.authType);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.nMinVersion=" + serverInfoPacket.nMinVersion);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.serverNameLocal.size()=" + serverInfoPacket.serverNameLocal.size());
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.serverDescriptionLocal.size()=" + serverInfoPacket.serverDescriptionLocal.size());
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notification=" + serverInfoPacket.notification);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notificationIndex=" + serverInfoPacket.notificationIndex);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notificationLocal=" + serverInfoPacket.notificationLocal);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notificationLocalIndex=" + serverInfoPacket.notificationLocalIndex);
					Logger.debug(this.getClass().getSimpleName(), "serverInfoPacket.notificationLocalLang=" + serverInfoPacket.notificationLocalLang);
	
				}
			}
		}catch(Exception e){
			Logger.error(this.getClass().getSimpleName(), "parserUDPServerInfoList Exception", e);
		}
		
		return listServerInfoPacket;		
	}
	
	/**
	 * 频道按顺序排序: orders by channel number when both are positive, puts numbered channels first
	 * otherwise, and orders channels without a positive number by channel name
	 */
	Comparator<ChannelInfoPacket> channelComparator = new Comparator()
	{
		// The comparator is declared with the raw Comparator type, so this Object-based method
		// casts both arguments and delegates; an element of another type would throw
		// ClassCastException during the sort.
		public int compare(Object object1, Object object2) 
		{
	        return compareChannels((ChannelInfoPacket)object1, (ChannelInfoPacket)object2);
	    }

		// Returns negative when the first channel should sort earlier, positive when later, and 0
		// when the two are treated as equal.
		public int compareChannels(ChannelInfoPacket channelInfo1, ChannelInfoPacket channelInfo2) 
		{
			Integer number1 = 0;       
			try
			{
				// A null channel number keeps 0; an unparsable one such as "A1" is caught and also
				// becomes 0. A negative number like "-2" parses but counts as not positive below.
				if(channelInfo1.chNo != null)
					number1 = Integer.parseInt(channelInfo1.chNo);
				
			}catch(Exception e){
				number1 = 0;
			}
			
			Integer number2 = 0;
			try
			{
				if(channelInfo2.chNo != null)
					number2 = Integer.parseInt(channelInfo2.chNo);
				
			}catch(Exception e){
				number2 = 0;				
			}
			
	        // Numeric order is used only when both numbers are positive, so "3" sorts before "12"
	        // where plain string order would not. A channel with a positive number comes before one
	        // without (missing, unparsable or not positive); two channels without one are ordered by
	        // name instead.
	        if (number1 > 0 && number2 > 0){
	            // Equal numbers return 0; for example "7" and "07" both parse to 7, so the stable
	            // sort keeps their XML order.
	            return number1.compareTo(number2);
	        }
	        if (number1 > 0 || number2 > 0){
	            // Example: chNo "5" against "" gives 5 and 0, which returns -1 so the numbered
	            // channel goes first; swapping the arguments returns 1.
	            return number1 > 0 ? -1 : 1;
	        }

	        // If either name is null the result stays 0, so such pairs count as equal and keep
	        // their XML order.
	        int result = 0;
	        
	        if(channelInfo1.chName != null && channelInfo2.chName != null)       
	        {     
	        	// Plain String comparison is case-sensitive, so "Zeta" sorts before "alpha"
	        	// because uppercase letters have lower character codes.
	        	result = channelInfo1.chName.compareTo(channelInfo2.chName);
	        }     
	      
	        return result;
		}   
	};   
	
}
