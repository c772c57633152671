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
		context = cxt;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				updateNetworkType();
			}
		};
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		lock.writeLock().unlock();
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

	/*没有上下文或没有连接的网络时为null*/
	public String getNetworkInformation() {
		lock.readLock().lock();
		String type = networkType;
		lock.readLock().unlock();
		return null == type ? null : "net=" + type;
	}

	public void close() {
		lock.writeLock().lock();
		if (null != receiver) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		lock.writeLock().unlock();
	}
}
