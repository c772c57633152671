package com.zenrelin.httpdns;

/**
 * 域名对应的一个IP；ttl为失效的绝对时间(ms)
 */
public class HttpDnsOrigin {
	private final String ip;
	private final long ttl;
	private final boolean spdy;

	HttpDnsOrigin(String ip, long ttl, boolean spdy) {
		this.ip = ip;
		this.ttl = ttl;
		this.spdy = spdy;
	}

	public String getOriginIP() {
		return ip;
	}

	public long getOriginTTL() {
		return ttl;
	}

	public boolean canWithSPDY() {
		return spdy;
	}

	@Override
	public String toString() {
		return " ip:" + ip + " ttl:" + ttl + " spdy:" + spdy;
	}
}
