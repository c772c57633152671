package com.zenrelin.httpdns;

import java.util.regex.Pattern;

class HttpDnsTools {
	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	/**
	 * 是否为IPv4地址
	 */
	public static boolean IsLogicIP(String ip) {
		return ip != null && IPV4.matcher(ip).matches();
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
