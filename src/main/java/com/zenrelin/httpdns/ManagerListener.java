package com.zenrelin.httpdns;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ManagerListener {
	private static class Singleton {
		static ManagerListener instance = new ManagerListener();
	}

	public static ManagerListener getInstance() {
		return Singleton.instance;
	}

	private final ArrayList<HttpDnsEventListener> listeners = new ArrayList<HttpDnsEventListener>();
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	private ManagerListener() { }

	public void addHttpDnsEventListener(HttpDnsEventListener listener) {
		lock.writeLock().lock();
		listeners.add(listener);
		lock.writeLock().unlock();
	}

	public void notifyDnsEvent(DnsEvent event) {
		lock.readLock().lock();
		try {
			for (HttpDnsEventListener listener : listeners) {
				listener.handleDnsEvent(event);
			}
		} finally {
			lock.readLock().unlock();
		}
	}
}
