/*
 * Holds one server's address, login and display details as public fields and passes them on by
 * Parcel, Java serialization or clone. The Parcel constructor and writeToParcel handle the same
 * fifteen values in the same order, so both must change together. Fields outside the Parcel
 * (auth_level, otp_url, isUsingDomainUrl and the five notification fields) arrive with the
 * defaults set by this(). clone is Object.clone, a shallow copy that shares both locale maps with
 * the original.
 */
package com.zalmemex.airptt.packet;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServerInfoPacket  implements Parcelable, Serializable, Cloneable{
    public String server_name; 
    public String auth_level;  
    public String server_description;   	
    public String server_url;   
    public String userId;   
    public String userPwd;   
    public String authType;   
    public int isLicensed;   
    public String otp_url;  
    public String serverId;
    public int nMinVersion;
    public Map serverNameLocal;
    public Map serverDescriptionLocal;
    public String userIP;   
    public String userPORT;   
    public String userDomain;   
    public String serverName;
    public String notification;
    public int notificationIndex;
    public String notificationLocal;
    public int notificationLocalIndex;
    public String notificationLocalLang;
    public boolean isUsingDomainUrl;

    public ServerInfoPacket() 
    {
        this.server_name = "";
        this.auth_level = "";
        this.server_description = "";
        this.server_url= "";
        this.userId = "";
        this.userPwd = "";
        this.authType = "";
        this.isLicensed = 0;
        this.otp_url = "";
        // serverId defaults to the string "0" rather than an empty string, here and in clear.
        this.serverId="0";
        this.nMinVersion=0;
        this.serverNameLocal = new HashMap();
        this.serverDescriptionLocal = new HashMap();
        this.userIP = "";
        this.userPORT = "";
        this.userDomain = "";
        this.serverName = "";
        this.notification = "";
        this.notificationIndex = 0;
        this.notificationLocal = "";
        this.notificationLocalIndex = 0;
        this.notificationLocalLang = "";
        this.isUsingDomainUrl = false;
    }
    
    private ServerInfoPacket(Parcel source) 
    {
    	// Runs the default constructor first so the two locale maps exist before readMap adds
    	// entries to them.
    	this();
        this.server_name = source.readString(); 
        this.server_description = source.readString();   	
        this.server_url = source.readString();
        this.userId = source.readString();   
        this.userPwd = source.readString();   
        this.authType = source.readString();
        this.serverId=source.readString();
        this.isLicensed = source.readInt();
        this.nMinVersion=source.readInt();
        source.readMap(serverNameLocal, Set.class.getClassLoader());
        source.readMap(serverDescriptionLocal, Set.class.getClassLoader());
        this.userIP = source.readString();   
        this.userPORT = source.readString();
        this.userDomain = source.readString();
        this.serverName = source.readString(); 
    }

	/**
	 * Resets the fields carried in the Parcel plus otp_url. auth_level, isUsingDomainUrl and the
	 * notification fields keep their values. Both locale maps are replaced with new instances, so
	 * maps obtained earlier keep their entries.
	 */
	public void clear(){
        this.server_name= "";
        this.server_description= "";
        this.server_url= "";
        this.userId= "";
        this.userPwd= "";
        this.authType= "";
        this.isLicensed = 0;
        this.otp_url="";
        this.serverId="0";
        this.nMinVersion = 0;
        this.serverNameLocal = new HashMap();
        this.serverDescriptionLocal = new HashMap();
        this.userIP = "";
        this.userPORT = "";
        this.userDomain = "";
        this.serverName = "";
	}
	
    @Override
    public int describeContents() {
        return 0;
    }
   
    /**
     * flag is ignored. Values go out in the order the Parcel constructor reads them: seven
     * strings, isLicensed, nMinVersion, the two locale maps, then userIP, userPORT, userDomain and
     * serverName.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) 
    {
        dest.writeString(this.server_name);
        dest.writeString(this.server_description);
        dest.writeString(this.server_url);
        dest.writeString(this.userId);
        dest.writeString(this.userPwd);
        dest.writeString(this.authType);
        dest.writeString(this.serverId);
        dest.writeInt(this.isLicensed);
        dest.writeInt(this.nMinVersion);
        dest.writeMap(this.serverNameLocal);
        dest.writeMap(this.serverDescriptionLocal);
        dest.writeString(this.userIP);
        dest.writeString(this.userPORT);
        dest.writeString(this.userDomain);
        dest.writeString(this.serverName);
        
    }
    
    @Override
    public ServerInfoPacket clone() throws CloneNotSupportedException {
    	return (ServerInfoPacket) super.clone();
    }

    /**
     * Android finds this field by the name CREATOR. createFromParcel calls the private Parcel
     * constructor, and newArray returns a ServerInfoPacket array of the given size filled with
     * nulls.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
    {
        @Override
        public Object createFromParcel(Parcel source) {
            return newPacket(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newPacketArray(size);
        }
        public ServerInfoPacket newPacket(Parcel source)
        {
            return new ServerInfoPacket(source);
        }
        public ServerInfoPacket[] newPacketArray(int size)
        {
            return new ServerInfoPacket[size];
        }
    };
}
