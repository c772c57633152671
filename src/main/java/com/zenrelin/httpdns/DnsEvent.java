/*
 * Event object carrying a message type, a DNS resolution time and accumulated text, which report
 * turns into a one-line string for the three error types.
 */
package com.zenrelin.httpdns;

import java.util.EventObject;

public class DnsEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private MessageType type;
	private long dnsResolveTime;
	private String  userData;
	public DnsEvent(Object source,MessageType type,long dnsResolveTime) {
		super(source);
		this.type = type;
		this.dnsResolveTime = dnsResolveTime;
	}
	public void setMessageType(MessageType type){
		this.type = type;
	}
	public MessageType getMessageType() {
		return this.type;
	}
	public void setUserData(String userData){
		this.userData = userData;
	}
	public void appendUserData(String userData){
		// Concatenates onto the existing text, and a null start takes the argument as is, so
		// appending "a" then "b" gives "ab", not "nullab".
		this.userData= this.userData == null ? userData : this.userData+userData;
	}
	public String  getUserData(){
		return this.userData;
	}
	public void setDnsResolveTime(long dnsResolveTime){
		// Setting a time also switches the type to DNSTIME, and report returns null for that type
		// because only the error cases build a string.
		this.setMessageType(MessageType.DNSTIME);
		this.dnsResolveTime =dnsResolveTime;
	}
	public long getDnsResolveTime(){
		return this.dnsResolveTime; 
	}
	public String report(){
		String ans = null;
		switch(this.type)
		{
			case RESLOVERROR:
				ans = "type: RESLOVERROR, value: " + this.getUserData();
				break;
			case IPERROR:
				ans = "type: IPERROR, value: " + this.getUserData();
				break;
			case DNSFAIL:
				ans = "type: DNSFAIL, value: " + this.getUserData();
				break;
		}
		return ans;
	}
}
