/*
 * Times two network probes for diagnostics: a system-resolver lookup of a host, and a TCP connect
 * to port 80 of an IP. Both use the HttpDnsTools clock and return the elapsed milliseconds, or -1
 * after logging the failure.
 */
package com.zenrelin.httpdns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 数据采集模块
 */
public class DataCollection {
	/**
	 * Connect timeout in milliseconds for getHttpByTestMode, so a probe waits at most 2000 ms for
	 * the handshake.
	 */
	private static int timeout = 2000;
	/**
	 * 本地dns解析时间
	 */
	public static long getIpBySystemDns(String host,DnsEvent event) {
		InetAddress ip = null;
		long   start = 0;
		try {
			start = HttpDnsTools.currentTimeMillis();
			ip = InetAddress.getByName(host);
		} catch (Exception ex) {
			HttpDnsLog.Logd("httpdns", "local dns relslove failed"
					+ ex.getMessage());
		} finally {
			// A thrown lookup leaves ip null, so a failure returns -1 and can be told apart from a
			// 0 ms lookup.
			if (ip != null) {
				long end = HttpDnsTools.currentTimeMillis();
				return end - start;
			}else {
				return -1;
			}
		}
	}
	/**
	 * 测试模式下连接该IP的80端口的耗时
	 */
	public static long getHttpByTestMode(String ip,DnsEvent event){
		
		Socket socket =null;
		long start = 0;
		try {
			start  = HttpDnsTools.currentTimeMillis();
			socket = new Socket();
			InetSocketAddress isa = new InetSocketAddress(ip, 80);
			socket.connect(isa,timeout);
		}catch(IOException ex){
			HttpDnsLog.Logd("httpdns", "socket connect failed"
					+ ex.getMessage());
		}finally{
			
			// Only a completed connection yields a time, and the end time is read before close so
			// closing is not counted; a timeout or refusal returns -1.
			if(socket != null && socket.isConnected()){
				long end  = HttpDnsTools.currentTimeMillis();
				try{
					socket.close();
				}catch (IOException ex){
					HttpDnsLog.Logd("httpdns", "socket close failed"
							+ ex.getMessage());
				}
				return end - start;
			}else{
				return -1;
			}
		}
	}
	protected static void sendDataCollection(String host, ArrayList<HttpDnsOrigin> list) {
	}
}
