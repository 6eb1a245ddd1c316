/*
 * Holds one member's id, name and status, and builds a display label "name(id)" in the
 * constructor; for name "ops" and id "u01" the label is "ops(u01)".
 */
package com.zalmemex.airptt.member;

public class MemberInfo {
	public String userId;
	public String userName;
	public String displayName;
	public int userStatus = 0; // one of MemberInfoList.MEMBER_STATUS_* or 0
	
	public MemberInfo(String userid, String username, int status)
	{
		this.userId = userid;
		this.userName = username;
		this.userStatus = status;
		// The label is computed only here. setUserName, setUserId and MemberInfoList's direct
		// field updates leave it unchanged until setDisplayName is called.
		this.displayName = this.userName + "(" + this.userId + ")";
	}
	
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	public String getUserId()
	{
		return this.userId;
	}
	
	public String getUserName()
	{
		return this.userName;
	}
	
	public int getUserStatus()
	{
		return this.userStatus;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public void setUserStatus(int status)
	{
		this.userStatus = status;
	}
}
