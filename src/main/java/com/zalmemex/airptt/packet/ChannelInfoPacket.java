/*
 * Holds one channel's settings as public fields and passes them on by Parcel, Java serialization
 * or clone. The Parcel constructor and writeToParcel handle the same values in the same order:
 * five flags as one boolean array, fifteen strings, tot, then four maps. A change to one side
 * needs the same change on the other. The constructor and clear set the same defaults.
 * getOptionListBoolean and getOptionCustomSoundMap read typed values from channelOptionMap.
 */
package com.zalmemex.airptt.packet;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.tblock.android.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChannelInfoPacket implements Parcelable, Serializable, Cloneable {
	public int index;
	public boolean isRecordable;
	public boolean isPrivate;
	public boolean isFavorite;
	public boolean isEncrypted;
	public String chId;
	public String chNo;
	public String chName;
	public String chUrl;
	public String passwd;
	public int tot;
	public String description;
	public String authType;
	public String regist;		// 채널입장신청가능여부 (멀티인증 채널의 개별 멀티게이트웨이 서버를 같음)
	public String notification;	// 채널 상단 공지문
	public String otp;
	public String otp2;
	public String otpURL;
	public Map chNameLocal;
	public Map descriptionLocal;
	public Map notificationLocal;
	public boolean isRead;
	public String chFunction;	//   채널에서 사용할 기능 정의
	public String leader;
	public String chAudioQuality;
	
	public HashMap<String, String> channelOptionMap;
	
	public ChannelInfoPacket()
	{
		this.index = -1;
		this.isRecordable = false;
		this.isPrivate = false;
		this.isFavorite = false;
		this.isEncrypted = false;
		this.chId = "";
		this.chNo = "";
		this.chName = "";
		this.chUrl = "";
		this.passwd = "";
		this.tot = -1;
		this.description = "";
		this.authType = "";
		this.regist = "";
		this.notification = "";
		this.otp="";
		this.otp2="";
		this.otpURL="";
		this.chNameLocal = new HashMap();
		this.descriptionLocal = new HashMap();
		this.notificationLocal = new HashMap();
		this.isRead = false;
		this.chFunction = "";
		this.chAudioQuality = "low";
		this.leader = "no";
		
		this.channelOptionMap = new HashMap<String, String>();
	}

	/**
	 * Calls this() first so the three locale maps exist before readMap adds entries to them.
	 */
	private ChannelInfoPacket(Parcel source) {
		this();
		boolean[] boolArray = new boolean[5];

		source.readBooleanArray(boolArray);
		this.isRecordable = boolArray[0];
		this.isPrivate = boolArray[1];
		this.isFavorite = boolArray[2];
		this.isEncrypted = boolArray[3];
		this.isRead = boolArray[4];
		
		this.chId = source.readString();
		this.chNo = source.readString();
		this.chName = source.readString();
		this.chUrl = source.readString();
		this.passwd = source.readString();
		this.description = source.readString();
		this.authType = source.readString();
		this.regist = source.readString();
		this.notification = source.readString();
		this.otp = source.readString();
		this.otp2 = source.readString();
		this.otpURL = source.readString();
		this.chFunction = source.readString();
		this.chAudioQuality = source.readString();
		this.leader = source.readString();
		
		this.tot = source.readInt();
		source.readMap(this.chNameLocal, Set.class.getClassLoader());
		source.readMap(this.descriptionLocal, Set.class.getClassLoader());
		source.readMap(this.notificationLocal, Set.class.getClassLoader());
		
		// readHashMap returns a new map, which replaces the one made by this().
		this.channelOptionMap = source.readHashMap(channelOptionMap.getClass().getClassLoader());
	}
	
	/**
	 * Resets the same fields to the same defaults as the constructor, except index, which keeps
	 * its value. The maps are replaced with new instances rather than emptied, so a map obtained
	 * earlier keeps its entries.
	 */
	public void clear(){
		this.isRecordable = false;
		this.isPrivate = false;
		this.isFavorite = false;
		this.isEncrypted = false;
		this.chId = "";
		this.chNo = "";
		this.chName = "";
		this.chUrl = "";
		this.passwd = "";
		this.tot = -1;
		this.description = "";
		this.authType = "";
		this.regist = "";
		this.notification = "";
		this.otp="";
		this.otp2="";
		this.otpURL="";
		this.chNameLocal = new HashMap();
		this.descriptionLocal = new HashMap();
		this.notificationLocal = new HashMap();
		this.isRead = false;
		this.chFunction = "";
		this.chAudioQuality = "low";
		this.leader = "no";
		
		this.channelOptionMap = new HashMap<String, String>();
	}
	
	/**
	 * Object.clone makes a shallow copy, so the clone shares all four maps with the original and a
	 * put into one shows in both.
	 */
	@Override
	public ChannelInfoPacket clone() throws CloneNotSupportedException {
		return (ChannelInfoPacket) super.clone();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Copies only the three FT_CustomPttNotiSound entries, each key with its stored value, and
	 * drops other option keys. A null option map gives an empty result.
	 */
	public HashMap<String, String> getOptionCustomSoundMap() {
		HashMap<String, String> customSoundMap = new HashMap<String, String>();

		if(this.channelOptionMap != null) {
			for (String key : this.channelOptionMap.keySet()) {
				String soundPath = this.channelOptionMap.get(key);
				if(key.equals("FT_CustomPttNotiSound-Locked") || key.equals("FT_CustomPttNotiSound-LockedByOther") || key.equals("FT_CustomPttNotiSound-Unlocked")) {
					customSoundMap.put(key, soundPath);
				}
			}
		}
		
		return customSoundMap;
	}
	
	/**
	 * A missing or empty value returns def. Any other value gives true only when it equals "true"
	 * exactly, so "TRUE" or "1" gives false.
	 */
	public boolean getOptionListBoolean(String key, boolean def) {
		boolean result = def;
		
		if(channelOptionMap != null) {
			String value = channelOptionMap.get(key);
			
			if(value != null && value.length() > 0) {
				result = value.equals("true") ? true: false;
			}
		}
		
		return result;
	}
	
	// Extracts the channel path between the port's '/' and an optional '?' query
	public String getRtspChannel()
	{
		Logger.debug(wtConst.TAGS, "getRtspChannel - chUrl : " + this.chUrl);
		String strChannel = "";
		
		if(this.chUrl != null && this.chUrl.length() > 0)
		{
			int nDelimitIndex = this.chUrl.lastIndexOf(":");
			int nStartIndex = this.chUrl.indexOf("/", nDelimitIndex)+1;
			int nLastIndex = this.chUrl.indexOf("?", nStartIndex);
			if(nLastIndex > 0)
			{
				strChannel = this.chUrl.substring(nStartIndex, nLastIndex);
			}
			else
			{
				strChannel = this.chUrl.substring(nStartIndex);
			}
		}
		
		Logger.debug(wtConst.TAGS, "getRtspChannel : " + strChannel);
		return strChannel;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The flags go out as one array in this fixed order, and the Parcel constructor reads them
		// back by position.
		boolean[] boolArray = { this.isRecordable, this.isPrivate, this.isFavorite, this.isEncrypted, this.isRead};

		dest.writeBooleanArray(boolArray);
		
		dest.writeString(this.chId);
		dest.writeString(this.chNo);
		dest.writeString(this.chName);
		dest.writeString(this.chUrl);
		dest.writeString(this.passwd);
		dest.writeString(this.description);
		dest.writeString(this.authType);
		dest.writeString(this.regist);
		dest.writeString(this.notification);
		dest.writeString(this.otp);
		dest.writeString(this.otp2);
		dest.writeString(this.otpURL);
		dest.writeString(this.chFunction);
		dest.writeString(this.chAudioQuality);
		dest.writeString(this.leader);
		
		// index is not written, so a packet rebuilt from a Parcel has index -1.
		dest.writeInt(this.tot);
		dest.writeMap(this.chNameLocal);
		dest.writeMap(this.descriptionLocal);
		dest.writeMap(this.notificationLocal);
		dest.writeMap(this.channelOptionMap);
	}
	
	/**
	 * Android finds this field by the name CREATOR when unparceling. createFromParcel calls the
	 * private Parcel constructor, and newArray builds a ChannelInfoPacket array of the requested
	 * size.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {

		@Override
		public Object createFromParcel(Parcel source) {
			return newPacket(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newPacketArray(size);
		}

		public ChannelInfoPacket newPacket(Parcel source) {
			return new ChannelInfoPacket(source);
		}

		public ChannelInfoPacket[] newPacketArray(int size) {
			return new ChannelInfoPacket[size];
		}
	};
	
}
