/*
 * Keeps the current members in a concurrent map keyed by user id and hands out sorted copies.
 * addMemberInfo inserts a new member, or for a known id overwrites name and status on the existing
 * MemberInfo. The update methods change fields in place and ignore unknown ids. getMemberList and
 * searchMember copy entries into a new list sorted by memberComparator. The list order does not
 * follow later changes, but the MemberInfo objects in it are shared.
 */
package com.zalmemex.airptt.member;

import com.zalmemex.airptt.util.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemberInfoList {
	static public final int MEMBER_STATUS_WATING = 1;
	static public final int MEMBER_STATUS_CALLING = 2;
	static public final int MEMBER_STATUS_MY = 3;
    /**
     * ConcurrentHashMap rejects null keys, so a null id makes these lookups throw
     * NullPointerException.
     */
    private Map<String, MemberInfo>members = new ConcurrentHashMap<String, MemberInfo>();
    
    // Higher status first, then by user name
    @SuppressWarnings("rawtypes")
	Comparator memberComparator = new Comparator() {
        public int compare(Object object1, Object object2) {
            MemberInfo m1 = (MemberInfo)object1;
            MemberInfo m2 = (MemberInfo)object2;
            int compare = 0;
            // Example: statuses 3, 1 and 2 sort as 3, 2, 1. Equal statuses fall back to
            // case-sensitive compareTo, so "B1" sorts before "a1".
            if (m2.userStatus < m1.userStatus)
                compare = -1;
            else if (m2.userStatus > m1.userStatus)
                compare = 1;

            if (compare == 0)
                compare = m1.userName.compareTo(m2.userName);

            return compare;
        }
    };
	
	public MemberInfoList() {
	}
    
    /**
     * For an existing id, only name and status are replaced. displayName keeps the value built
     * when the entry was first added.
     */
    public void addMemberInfo(String id, String name, int status) {
    	if(this.members.containsKey(id)) {
    		updateMember(id, name, status);
    	} else {
    		this.members.put(id, new MemberInfo(id, name, status));
    	}
    }
    
    public void clearMemberInfo() {
    	this.members.clear();
    }
    
    public boolean deleteMemberInfo(String id) {
    	if(this.members.containsKey(id)) {
    		if( this.members.remove(id) != null ) {
        		return true;
        	}
    	}

    	return false;
    }
    
    public int getConnectedMemberCount() {
    	return this.members.size();
    }
    
    public MemberInfo getMemberInfo(String id) {
    	if(this.members.containsKey(id)) {
    		return this.members.get(id);
    	}
    	
    	return null;
    }
    
    public List<MemberInfo> getMemberList() {
    	List<MemberInfo> list = new ArrayList<MemberInfo>(this.members.values());
    	Collections.sort(list, memberComparator);
    	return list;
    }
    
    public String getMemberName(String id) {
		if(this.members.containsKey(id)) {
			return this.members.get(id).userName;
    	}
		
		return "";
	}
    
    /**
     * Matches a case-insensitive substring of the id or the name, using the default locale, and
     * leaves out myID; an empty search matches every other member. A NullPointerException inside
     * the try, such as a null myID on a match, is logged to FileLogger and that entry is skipped.
     */
    public List<MemberInfo> searchMember(String search, String myID) {
    	List<MemberInfo> list = new ArrayList<MemberInfo>();
    	
    	String chk = search.toLowerCase(Locale.getDefault());
    	for(String id: this.members.keySet()) {
    		String lowerUserID = id.toLowerCase(Locale.getDefault());
    		String lowerUserName = this.members.get(id).userName.toLowerCase(Locale.getDefault());

            try{
                 if (lowerUserID.contains(chk) || lowerUserName.contains(chk)) {
                     if ( myID.equals(id) )
                         continue;

                     list.add(this.members.get(id));
                 }
            }catch (NullPointerException e) {
                FileLogger.write("OS", "NullPointerException", "MemberInfoList", "searchMember Error", "key : "+id);
            }

    	}

    	Collections.sort(list, memberComparator);
    	
    	return list;
    }
    
    private void updateMember(String id, String name, int status) {
    	if(this.members.containsKey(id)) {
    		MemberInfo info = this.members.get(id);
    		info.userName = name;
    		info.userStatus = status;
        }
    }
    
    public void updateMemberName(String id, String name) {
    	if(this.members.containsKey(id)) {
    		MemberInfo info = this.members.get(id);
    		info.userName = name;
        }
    }
    
    public void updateMemberStatus(String id, int status) {
    	if(this.members.containsKey(id)) {
    		MemberInfo info = this.members.get(id);
    		info.userStatus = status;
        }
    }
}
