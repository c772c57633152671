package com.zenrelin.httpdns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 当前网络类型，用于请求参数net
 */
class NetworkManager {
	private static class Singleton {
		static NetworkManager instance = new NetworkManager();
	}

	public static NetworkManager getInstance() {
		return Singleton.instance;
	}

	private Context context = null;
	private String networkType = null;
	private BroadcastReceiver receiver = null;
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	private NetworkManager() { }

	public void setNetworkContext(Context cxt) {
		lock.writeLock().lock();
		try {
			if (null == cxt || null != context) {
				return;
			}
			context = cxt;
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					updateNetworkType();
				}
			};
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} finally {
			lock.writeLock().unlock();
		}
		updateNetworkType();
	}

	private void updateNetworkType() {
		String type = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (null != info && info.isConnected() && null != info.getTypeName()) {
			type = info.getTypeName().toLowerCase();
		}
		lock.writeLock().lock();
		networkType = type;
		lock.writeLock().unlock();
		HttpDnsLog.Logd("httpdns", "network type:" + type);
	}

	public String getNetworkInformation() {
		lock.readLock().lock();
		try {
			if (null == context || null == networkType) {
				return null;
			}
			return "net=" + networkType;
		} finally {
			lock.readLock().unlock();
		}
	}

	public void close() {
		lock.writeLock().lock();
		try {
			if (null != context && null != receiver) {
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		} finally {
			lock.writeLock().unlock();
		}
	}
}
