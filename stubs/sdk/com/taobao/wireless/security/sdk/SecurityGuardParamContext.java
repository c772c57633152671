/*
 * Stand-in for the request-signing SDK's parameter holder, written from HttpDnsBlockBox's calls
 * alone: the app key, the data to sign under paramMap's "INPUT", and the request type.
 */
package com.taobao.wireless.security.sdk;

import java.util.HashMap;
import java.util.Map;

public class SecurityGuardParamContext {
	public String appKey;
	public Map<String, String> paramMap = new HashMap<String, String>();
	public int requestType;
}
