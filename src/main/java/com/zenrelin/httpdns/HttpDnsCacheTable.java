package com.zenrelin.httpdns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 域名 -> 对应的IP列表
 */
class HttpDnsCacheTable {
	private static class Singleton {
		static HttpDnsCacheTable instance = new HttpDnsCacheTable();
	}

	public static HttpDnsCacheTable getInstance() {
		return Singleton.instance;
	}

	private final HashMap<String, ArrayList<HttpDnsOrigin>> table = new HashMap<String, ArrayList<HttpDnsOrigin>>();
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	private HttpDnsCacheTable() { }

	public boolean isNull() {
		return table == null;
	}

	/*已经存在时返回false*/
	public boolean addHost(String host) {
		lock.writeLock().lock();
		try {
			if (table.containsKey(host)) {
				return false;
			}
			table.put(host, new ArrayList<HttpDnsOrigin>());
			return true;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/*返回新加入的域名个数*/
	public int addHosts(ArrayList<String> list) {
		int cnt = 0;
		for (String host : list) {
			if (addHost(host)) {
				cnt++;
			}
		}
		return cnt;
	}

	/*all为false时只返回还没有IP的域名*/
	public ArrayList<String> getHosts(boolean all) {
		ArrayList<String> hosts = new ArrayList<String>();
		lock.readLock().lock();
		for (Map.Entry<String, ArrayList<HttpDnsOrigin>> entry : table.entrySet()) {
			if (all || entry.getValue().isEmpty()) {
				hosts.add(entry.getKey());
			}
		}
		lock.readLock().unlock();
		return hosts;
	}

	public void setHttpDnsOrigins(String host, ArrayList<HttpDnsOrigin> origins) {
		lock.writeLock().lock();
		table.put(host, origins);
		lock.writeLock().unlock();
	}

	public HttpDnsOrigin getHttpDnsOrigin(String host) {
		ArrayList<HttpDnsOrigin> origins = getHttpDnsOrigins(host);
		return (origins == null || origins.isEmpty()) ? null : origins.get(0);
	}

	public ArrayList<HttpDnsOrigin> getHttpDnsOrigins(String host) {
		lock.readLock().lock();
		try {
			ArrayList<HttpDnsOrigin> origins = table.get(host);
			return origins == null ? null : new ArrayList<HttpDnsOrigin>(origins);
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean canWithSPDY(String ip) {
		lock.readLock().lock();
		try {
			for (ArrayList<HttpDnsOrigin> origins : table.values()) {
				for (HttpDnsOrigin origin : origins) {
					if (ip.equals(origin.getOriginIP()) && origin.canWithSPDY()) {
						return true;
					}
				}
			}
			return false;
		} finally {
			lock.readLock().unlock();
		}
	}

	public void removeHostFromOrigin(String host) {
		lock.writeLock().lock();
		table.remove(host);
		lock.writeLock().unlock();
	}

	public void removeHostFromOrigin(String host, String ip) {
		lock.writeLock().lock();
		ArrayList<HttpDnsOrigin> origins = table.get(host);
		if (origins != null) {
			for (int i = origins.size() - 1; i >= 0; i--) {
				if (origins.get(i).getOriginIP().equals(ip)) {
					origins.remove(i);
				}
			}
		}
		lock.writeLock().unlock();
	}
}
