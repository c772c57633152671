package com.zenrelin.httpdns;

public enum MessageType {
	DNSTIME, RESLOVERROR, IPERROR, DNSFAIL
}
