package com.zenrelin.httpdns;

import android.util.Log;

/**
 * 日志输出，默认关闭（HttpDns.enableHttpdnsLog 开关）
 */
class HttpDnsLog {
	private static volatile boolean enable = false;

	public static void enableLog(boolean debug) {
		enable = debug;
	}

	public static void Logd(String tag, String msg) {
		if (enable) {
			Log.d(tag, msg);
		}
	}

	public static void Loge(String tag, String msg) {
		if (enable) {
			Log.e(tag, msg);
		}
	}
}
