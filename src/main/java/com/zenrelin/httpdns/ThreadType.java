package com.zenrelin.httpdns;

public enum ThreadType {
	HTTPDNSREQUEST_INIT, HTTPDNSREQUEST_NEWADD, HTTPDNSREQUEST_TIMEOUT
}
