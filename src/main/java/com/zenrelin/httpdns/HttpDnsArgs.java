/*
 * Holds the process-wide settings and runtime state for HTTP DNS lookups: server address lists,
 * timeouts, a per-second request limiter, a failure counter and the application name/version sent
 * as a request parameter. Callers get the single instance through getInstance, feed learned server
 * IPs in with setServerArgs or addHttpDnsServerHost, and build request URLs with getUrl and query
 * strings with getQueryArgs or getQueryArgsSecurity. The server list, failure counter, flags, rate
 * counters and application version are guarded by one read-write lock. canHttpDnsQuery gates each
 * query on both the failure count and the per-second limit, and failCountInc empties the learned
 * list so that getUrl falls back to the configured domain.
 */
package com.zenrelin.httpdns;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

class HttpDnsArgs {
	public final String schema = "https://";
	public final String httpdns_LR = "\n";
	public final int maxn = 4;
	public final int max_timer = 2;
	public final int queueDeep = 4;
	public final int corePoolSize = 1;
	public final int maximumPoolSize = 3;
	public final int maxnumTryTime = 3;
	public final int writeFileMinInterval = 300;
	public final int noForbiddenWriteTimes = 3;
	public final int maxNumUrlStoreFile = 25;
	public final int maxNumUrlDeal = 50;
	public final int maxNumUrlSendPerTime = 29;
	public final int requestFrequencyLimit = 10;//每秒最多允许10次请求，超过则拒绝

	//httpdns 接口请求与返回相关
	public final String httpdnsVersion = "1.6.0";
	/**
	 * Stays empty until setApplicationName or setApplicationNameVersion fills it; it is appended
	 * after "android-" in the aver parameter.
	 */
	private String applicationVersion = "";

	public final String clientVersion = "android";
	public final String version = "2.0";
	public final boolean connectServerByIp = false;

	/**
	 * One lock shared by the server list, failure counter, timeout flag, rate-limit counters,
	 * client-service flag and application version; readers take the read side and mutators the
	 * write side.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	//静态参数
	private static boolean httpdnsDebug = false;

	// 动态参数
	private boolean testMode = false;

	/**
	 * Counts consecutive failures; once it reaches maxnumTryTime (3), canHttpDnsQuery refuses
	 * until setFailCountZero resets it.
	 */
	private int failCount = 0;
	private ArrayList<String> httpDnsServer;//服务器ip列表
	private ArrayList<String> httpDnsServerFixedIp;
	private String serverDomain;
	private int serverPort = 443;
	private String path = "";
	/**
	 * Serves both as the index seed for picking a server (rand % list size) and as the rand query
	 * parameter, so one value decides which server a request goes to and is also reported to it.
	 */
	private int rand;
	private int httpDnsTimeout = 15000;
	private int httpDnsConnTimeout = 15000;
	private boolean domainTimeoutFlags = false;

	/**
	 * Static and only ever set from true to false, by the first setServerArgs call that receives a
	 * non-empty list; until then isNeedUpdateHttpDnsServer reports true.
	 */
	private static boolean firstTimeSend = true;

	//流量控制
	private long lastTime = 0;
	/**
	 * Number of requests counted in the current one-second window that starts at lastTime.
	 */
	private long requestTimesInSeconds = 0;

	//数据收集
	private static final long randomDataCollectRate = -1;

	public static long randomDataCollect = 0;

	public final String dataCollectionHost = "datacollection.com";

	private boolean canClientService = true;
	
	/**
	 * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
	 * class initialisation makes that creation thread-safe without explicit locking.
	 */
	private static class Singleton {
        static HttpDnsArgs instance = new HttpDnsArgs();
    }

	public static HttpDnsArgs getInstance() {
        return Singleton.instance;
    }
	
	private HttpDnsArgs() {
		// Draws a value in 0–99; canDataCollection compares it with randomDataCollectRate (-1), so
		// for every possible draw the comparison is false and setDataCollection adds no host.
		randomDataCollect = new Random().nextInt(100);

		rand = new Random().nextInt(100);
		httpDnsServer = new ArrayList<String>();

		httpDnsServerFixedIp = new ArrayList<String>();
		httpDnsServerFixedIp.add("203.0.113.7");
		httpDnsServerFixedIp.add("203.0.113.8");

		serverDomain = "dns-service.example";
		path = "/multi_dns_resolve";
		serverPort = 443;
	}


	public void setDataCollection() {
		if (canDataCollection()) {
			HttpDnsCacheTable httpdns_table = HttpDnsCacheTable.getInstance();
			httpdns_table.addHost(dataCollectionHost);
		}
	}

	public static boolean canDataCollection() {
		return randomDataCollect < randomDataCollectRate;
	}


	
	
	/**
	 * A rand of -1 keeps the current seed. The list is replaced rather than merged. For example,
	 * rand 37 with three IPs makes getUrl pick index 37 % 3 = 1.
	 */
	public  void setServerArgs(int rand, ArrayList<String> ip_list){
		if(rand != -1){
			this.rand = rand;
		}
	
		lock.writeLock().lock();
		httpDnsServer.clear();
		int n = ip_list.size();
		if (n>0) {
			firstTimeSend = false;
		}
		
		for (int i=0; i<n; i++) {
			httpDnsServer.add(ip_list.get(i));
		}
		lock.writeLock().unlock();
	}

	public  void clearServerArgs(){
		lock.writeLock().lock();
		httpDnsServer.clear();
		lock.writeLock().unlock();
	}

	public  String getUrl(boolean isConnectByFixedServerIp){
		String url = schema;
		if(isConnectByFixedServerIp){
			if(!httpDnsServerFixedIp.isEmpty()){
				// Example: rand 37 with two fixed IPs gives index 1, so a given seed always maps
				// to the same fixed server.
				int index = rand % httpDnsServerFixedIp.size();
				url += httpDnsServerFixedIp.get(index);
			}
		}else{
			lock.readLock().lock();

			// With no learned IPs, for example after failCountInc cleared them, the request goes
			// to the server domain name instead.
			if (httpDnsServer.isEmpty()){
				url += serverDomain;
			}else{
				int index = rand % httpDnsServer.size();
				url += httpDnsServer.get(index);
			}
			lock.readLock().unlock();
		}

		url += ":";
		url += String.valueOf(serverPort);
		url += path;
		return url;
	}

	public String getDomainUrl(){
		String url = schema;
		url += serverDomain;
		url += ":";
		url += String.valueOf(serverPort);
		url += path;
		return url;
	}

	public String getHttpDnsServerDomain(){
		return serverDomain;
	}

	public static void setDebug(boolean debug){
		httpdnsDebug = debug;
	}

	public static boolean enableDebug() {
		return httpdnsDebug;
	}

	public void setTestMode(boolean mode) {
			testMode = mode;
	}

	public boolean enableTestMode() {
		return testMode;
	}

	//设置http请求超时时间
	public void setHttpDnsTimeout(int httpDnsTimeout){
		this.httpDnsTimeout = httpDnsTimeout;
	}

	public int getHttpDnsRequestTimeout(){
		return this.httpDnsTimeout ;
	}

	public int getHttpDnsConnectionTimeout(){
		return this.httpDnsConnTimeout ;
	}
	
	public void addHttpDnsServerHost(String ip){
        lock.writeLock().lock();
		if (!httpDnsServer.contains(ip)) {
			httpDnsServer.add(ip);
		}
		lock.writeLock().unlock();
	}
	
	/**
	 * Clearing first makes the next getUrl(false) use the domain while the counter grows.
	 */
	public void failCountInc(){
        clearServerArgs();
        lock.writeLock().lock();
	    failCount++;
        lock.writeLock().unlock();
    }
	
	public void setFailCountZero(){
        lock.writeLock().lock();
	    failCount = 0;
	    lock.writeLock().unlock();
    }

	public void setDomainTimeoutFlags(boolean domainTimeoutFlags) {
		lock.writeLock().lock();
		// The comparison does not change the result; assigning the value directly would leave the
		// same state.
		if (this.domainTimeoutFlags != domainTimeoutFlags) {
			this.domainTimeoutFlags = domainTimeoutFlags;
		}
		lock.writeLock().unlock();
	}

	public boolean getDomainTimeoutFlags(){
		boolean temp = false;
		lock.readLock().lock();
		temp = this.domainTimeoutFlags;
		lock.readLock().unlock();
		return temp;
	}


	private long getLastTime(){
		long temp = 0;

		lock.readLock().lock();
		temp = lastTime;
		lock.readLock().unlock();

		return temp;
	}
	
	private void setLastTime(long last){
		lock.writeLock().lock();
		lastTime = last;
		lock.writeLock().unlock();
	}
	
	private long getRequestTimesInSeconds(){
		long temp = 0;

		lock.readLock().lock();
		temp = requestTimesInSeconds;
		lock.readLock().unlock();

		return temp;
	}
	
	private void setRequestTimesInSeconds(long requestTimesInSeconds){
		lock.writeLock().lock();
		this.requestTimesInSeconds = requestTimesInSeconds;
		lock.writeLock().unlock();
	}
	
	/**
	 * Fixed-window limiter: a call made more than 1000 ms after the window start opens a new
	 * window with count 1, and any other call adds 1. The 1st to 10th calls in a window return
	 * true and the 11th returns false. Refused calls still raise the count, so the window stays
	 * closed until it expires. The method is synchronized because the separate locked getters and
	 * setters do not make this read-modify-write atomic on their own.
	 */
	private synchronized boolean canSendInSeconds(){
        if ((getLastTime() + 1000) < System.currentTimeMillis()){
						setLastTime(System.currentTimeMillis());
						setRequestTimesInSeconds( 1);
						HttpDnsLog.Logd("httpdns", "超过1s归零");
				} else {
						HttpDnsLog.Logd("httpdns", "没有超过1s设置为"+(getRequestTimesInSeconds() + 1));
						setRequestTimesInSeconds( getRequestTimesInSeconds() + 1);
				}
				
				if (getRequestTimesInSeconds() <= requestFrequencyLimit) {
						HttpDnsLog.Logd("httpdns", "已发送:" + (getRequestTimesInSeconds()-1));
						return true;
				}
				
				HttpDnsLog.Logd("httpdns", "每秒内不可以发送次数过多，已" + (getRequestTimesInSeconds()-1));
				return false;        
    }
	
	public boolean canHttpDnsQuery(){
    	boolean temp = true;		
		lock.readLock().lock();
	    if (failCount >= maxnumTryTime) {
	    	temp = false;
	    }
	    lock.readLock().unlock();

		// canSendInSeconds runs even when the failure limit already blocks, so a blocked call
		// still uses one slot of the per-second budget.
		temp = ((true == canSendInSeconds()) && (true == temp));
	    
	    HttpDnsLog.Logd("httpdns", "canHttpDnsQuery fail:" + failCount + " " + maxnumTryTime);
	    
	    return temp;
    }
	
	public boolean isNeedUpdateHttpDnsServer(){
        boolean temp = false;
        lock.readLock().lock();
        // An update is needed when no IPs are held or no non-empty list has ever been received.
        if ((httpDnsServer.size() == 0) || (firstTimeSend == true)) {
        	temp = true;
        }
        lock.readLock().unlock();

        return temp;
    }
	
	public String getQueryArgs(){
    	String args = "v=" + version + "&rand=" + rand;
    	if (testMode) {
			args += "&test=1";
		}
		
		String network_info = NetworkManager.getInstance().getNetworkInformation();
		if (null != network_info) {
			network_info = "&" + network_info;
			args += network_info;
		}
		HttpDnsLog.Logd("httpdns", args);
		
		return args;
    }
	
	
	/**
	 * domain_list is only checked for null or empty and is not placed in the result. With a
	 * non-empty mc the result looks like v=2.0&rand=37&mc=<mc>&hver=1.6.0&aver=android-<app>.
	 * Without mc it uses v=1.0 and drops the mc field, then adds test=1 and any network
	 * information.
	 */
	public String getQueryArgsSecurity(String domain_list, String mc) {

	if ((null == domain_list) || (domain_list.equals(""))) {
			return null;
	}
	
	if (HttpDnsBlockBox.getInstance() == null) {
			HttpDnsLog.Loge("httpdns", "请先初始化httpdns");
	    return null;
	    }
	    
	    String args = "";
	    if((null == mc) || (mc.equals(""))) {
	    	HttpDnsLog.Loge("httpdns", "mc为空" + "   \ndomain:" + domain_list);
	    	args = "v=" + "1.0" + "&rand=" + rand + "&hver=" + httpdnsVersion + "&aver=" + clientVersion + "-" + applicationVersion;
	    } else {
		args = "v=" + version + "&rand=" + rand + "&mc="
		       + mc + "&hver=" + httpdnsVersion + "&aver=" + clientVersion + "-" + applicationVersion;
	    }
	    
	    if (testMode) {
			args += "&test=1";
		}

	    String network_info = NetworkManager.getInstance().getNetworkInformation();
	    if (null != network_info) {
	    	network_info = "&" + network_info;
	    	args += network_info;
	    }
	    HttpDnsLog.Logd("httpdns", "security http args:" + args);

	    return args;
	}
	
	/**
	 * host, port and ips are written only when at least one learned IP exists, while rand is
	 * always attempted. The method returns null only when nothing was put, for example when an
	 * exception came before rand.
	 */
	public JSONObject getServerCacheLocal() {
		JSONObject temp = new JSONObject();
		JSONArray ip_string = new JSONArray();
		
		lock.readLock().lock();
		try {
			for (int i=0; i<httpDnsServer.size(); i++) {
				String ip = httpDnsServer.get(i);
				JSONObject ip_json = new JSONObject();
				ip_json.put("ip", ip);
				ip_string.put(ip_json);
			}

			if (ip_string.length() > 0) {
				temp.put("host", serverDomain);
				temp.put("port", serverPort);
				temp.put("ips", ip_string);

			}
			temp.put("rand", rand);
		} catch (Exception e) {
			HttpDnsLog.Loge("httpdns", "create server Json failed: " + e.getMessage());
		} finally {
			lock.readLock().unlock();
		}
		
		if (temp.length() > 0){
			return temp;
		} else {
			return null;
		}
		
	}

	public boolean canClientService() {
		boolean temp = false;

		lock.readLock().lock();
		temp = canClientService;
		lock.readLock().unlock();

		return temp;
	}

	public void setCanClientService(boolean value) {
		lock.writeLock().lock();
		canClientService = value;
		lock.writeLock().unlock();
	}

	//应用名与版本号，用于请求参数aver
	public void setApplicationName(Context context) {
		if (null == context) return;

		PackageManager pm = null;
		ApplicationInfo applicationInfo = null;
		PackageInfo pinfo = null;
		String versionName = "";
		String appName = "";
		String pkName = "";
		try {
			pm = context.getPackageManager();

			if (null != pm) {
				applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				pinfo = pm.getPackageInfo(context.getPackageName(), 0);
				if (null != pinfo) {
					versionName = pinfo.versionName;
					if (null == versionName) versionName = "";

					pkName = context.getPackageName();
					if (null != pkName) {
						String tempname[] = pkName.split("\\.");
						if ((null != tempname) && (tempname.length > 0)) {
							pkName = tempname[tempname.length-1];
						}
					} else {
						pkName = "";
					}

				}
			}
		} catch (Exception e) {

		}

		if (this.applicationVersion.equals("")) {
			lock.writeLock().lock();
			this.applicationVersion = pkName + "-" + versionName;
			lock.writeLock().unlock();
		}
	}

	/**
	 * Unlike setApplicationName, this overwrites any existing value, but it ignores null or empty
	 * input.
	 */
	public void setApplicationNameVersion(String nameversion) {
		if ((null == nameversion) || nameversion.equals("")) return;

		lock.writeLock().lock();
		this.applicationVersion = nameversion;
		lock.writeLock().unlock();
	}

	public String getApplicationVersion() {
		String temp = "";
		lock.readLock().lock();
		temp = this.applicationVersion;
		lock.readLock().unlock();
		return temp;
	}
	
}
