/*
 * Process-wide entry point of an HTTP-based DNS client: hosts are registered into the shared
 * HttpDnsCacheTable, and lookups read cached origins back from it. Resolution requests go to
 * TaskThreadPool only after setHttpDnsContext has stored a Context; before that they are logged
 * and dropped. A read-write lock guards storing the context and the one-time initial refresh. A
 * domain-timeout flag in HttpDnsArgs lets only one expired lookup queue a timeout request while
 * the flag is set. Registration and lookup methods first check canClientService and return early
 * when it is false.
 */
package com.zenrelin.httpdns;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HttpDns {
	/**
	 * Holder class idiom: the instance is built on the first getInstance call, and JVM class
	 * initialization runs the construction once without explicit locking.
	 */
	private static class Singleton {
		static HttpDns instance = new HttpDns();
	};
	public static HttpDns getInstance() {
		return Singleton.instance;
	}
	private Context contextGlobal = null;
	private HttpDnsArgs serverArgs;
	private HttpDnsCacheTable cacheTable;
	private TaskThreadPool threadPool;
	private ManagerListener manager;
	private NetworkManager networkManager;
	/**
	 * The write lock is only taken with tryLock, so a caller that finds it held skips its work
	 * instead of waiting.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Cleared the first time refreshFileHost wins the lock while a context is present, so the full
	 * refresh runs once per instance.
	 */
	private boolean firstSend = true;	
	/**
	 * 类的初始化
	 */
	private HttpDns() {
		//日志功能开关
		HttpDnsLog.enableLog(false);
		serverArgs = HttpDnsArgs.getInstance();
		cacheTable = HttpDnsCacheTable.getInstance();
		manager = ManagerListener.getInstance();
		networkManager = NetworkManager.getInstance();
		threadPool = new TaskThreadPool();
		serverArgs.setDataCollection();
	}
	public void  close() {
		networkManager.close();
	}
	/**
	 * 储存上下文
	 */
	public void setHttpDnsContext(Context context) {
		if (null != context) {
			HttpDnsLog.Logd("httpdns", "time begin setContext:"+System.currentTimeMillis()+"setHttpDnsContext:" + context);
			// If another thread holds the write lock, this call returns without storing the
			// context.
			if(lock.writeLock().tryLock()) {
				try {
					// Only the first non-null context is kept; later calls leave the argument
					// holders untouched, and the finally block still releases the lock.
					if (contextGlobal != null) {
						return;
					}
					serverArgs.setApplicationName(context);
					HttpDnsBlockBox httpDnsBlackBox = HttpDnsBlockBox.getInstance();
					if (null != httpDnsBlackBox) {
						httpDnsBlackBox.setBlackContext(context);
					}
					networkManager.setNetworkContext(context);
					// Assigned last, so contextGlobal becomes non-null only after the args, block
					// box and network manager have received the context; httpDnsRequest and
					// refreshFileHost both depend on it.
					contextGlobal = context;
				}
				finally {
					lock.writeLock().unlock();
					HttpDnsLog.Logd("httpdns","time end setContext :带有打印时间不准"+System.currentTimeMillis());
				}
			}
		} else {
			HttpDnsLog.Loge("httpdns", "setHttpDnsContext context: null");
		}
	}
	/**
	 * 设置应用名称版本
	 */
	public void setApplicationNameVersion(String appNameVersion) {
		serverArgs.setApplicationNameVersion(appNameVersion);
	}
	public synchronized void  enableHttpdnsLog(boolean debug) {
		HttpDnsLog.enableLog(debug);
	}
	/**
	 * 开关SPDY测试模式
	 */
	public synchronized void enableSpdyTestMode(boolean testMode) {
		serverArgs.setTestMode(testMode);
	}
	/**
	 * 动态设置HTTPDNS请求超时时间
	 */
	public void setDnsRequestTimeout(int httpdnstimeout) {
		serverArgs.setHttpDnsTimeout(httpdnstimeout);
	}
	
	public synchronized void  setManagerListener() {
		
	}
	public ManagerListener getManagerListener() {
		return this.manager;
	}
	public synchronized void addListener(HttpDnsEventListener listener) {
		if (null != this.manager) {
			this.manager.addHttpDnsEventListener(listener);
		}
	}
	/**
	 * 刷新初始化数据
	 */
	private boolean refreshFileHost() {
		// The first host registration after the context is set triggers one full refresh;
		// firstSend is checked again and cleared under the write lock, so a concurrent caller that
		// fails tryLock, or gets the lock once the refresh is done, falls through to the normal path.
		if (firstSend && contextGlobal != null) {
			if(lock.writeLock().tryLock()) {
				try {
					if (!firstSend) return false;
					firstSend = false;
					HttpDnsLog.Logd("httpdns", "refresh file begin");
					httpDnsRequest(ThreadType.HTTPDNSREQUEST_TIMEOUT);
					} 
				finally {
					lock.writeLock().unlock();
				}
				return true;
			} 
		}
		return false;
	}
	/** 
	 * 初始化HTTPDNS域名队列；支持多域名设置
	 */
	public void setHosts(ArrayList<String> list) {
		if (false == serverArgs.canClientService()) {
			return;
		}
		// Null or empty input returns before the cache table is touched.
		if (null ==list || 0 == list.size()) {
			return;
		}
		// The returned count is used as the number of newly added hosts, and only a positive count
		// queues an init request below.
		int cnt = cacheTable.addHosts(list);	
		// When this call triggers the one-time full refresh, that request replaces the init
		// request, so the method returns here.
		if (refreshFileHost()) {
			return ;
		}
		/*有新加入的域名时发起httpdns请求*/
		if (cnt > 0) {
			HttpDnsLog.Logd("httpdns", "httpdns1 it has host to check "+cnt);
			httpDnsRequest(ThreadType.HTTPDNSREQUEST_INIT);
		}
	}
	/**
	 * 多个域名用“,”间隔
	 */
	public void setHosts(String multi_host) {
		if (false == serverArgs.canClientService()) {
			return;
		}
		/*判断指针的数据录入的合法性;
		 */
		if (multi_host == null || cacheTable.isNull()) {
			return;
		}
		//判断字符串数组的合法性
		String[] arr_host = multi_host.split(",");
		ArrayList<String> list = new ArrayList<String>();
		if (null != arr_host) {
			for (int i=0 ;i<arr_host.length;i++) {
				list.add(arr_host[i]);				
			}
		}
		setHosts(list);
	}
	/**
	 * 添加单个域名功能
	 * @param host
	 */
	public void setHost(String host) {
		if (false == serverArgs.canClientService()) {
			return;
		}
		// Input for which IsLogicIP is true is not registered.
		if (HttpDnsTools.IsLogicIP(host)) {
			return;
		}
		//把不存在的host添加到CacheTable里面；已经存在时返回false
		if (cacheTable.addHost(host)) {
			HttpDnsLog.Logd("httpdns", "add host to nocachedomain!" + host);
			httpDnsRequest(ThreadType.HTTPDNSREQUEST_NEWADD);
		}
	}
	public void httpDnsRequest(ThreadType type) {
		if (false == serverArgs.canClientService()) {
			return;
		}
		// Without a stored context, the request is only logged and dropped; it is not kept for
		// later.
		if (contextGlobal == null) {
			HttpDnsLog.Loge("httpdns", "context null return,request type:" + type);
		} else {
			HttpDnsLog.Logd("httpdns", "context not null request type:" + type);
			threadPool.addTaskToPool(type, null);
		}
	}
	
	/*判断该IP是否支持SPDY;不是逻辑IP时返回false
	 */
	public boolean isSupportSpdy(String ip) {
		if (false == serverArgs.canClientService()) {
			return false;
		}
		// The check is the reverse of the host methods: only values that IsLogicIP accepts are
		// looked up for SPDY support.
		if (false == HttpDnsTools.IsLogicIP(ip)) {
			return false;
		}
		return cacheTable.canWithSPDY(ip);
	}
	/*获取解析DNS中的有效的IP地址
	 * 一般在同步状态下获取域名对应的IP地址，如果成功，返回对应的IP地址；
	 * 如果失败，返回空；
	 */
    public String  getIpByHttpDns(String host) {
    	if (false == serverArgs.canClientService()) {
			return null;
		}
    	if (HttpDnsTools.IsLogicIP(host)) {
			return null;
		}
    	// Delegates to getOriginByHttpDns, so an unknown host is registered and an expired one
    	// triggers a refresh, and both cases yield null here.
    	HttpDnsOrigin origin = getOriginByHttpDns(host);
    	if (null != origin) {
    		if (origin.getOriginIP() != null) {
    			HttpDnsLog.Logd("httpdns", "httpdns getOriginByHttpDns :"+"host " + host+" ip  "+origin.getOriginIP()+origin.toString());
    		}else {
    			HttpDnsLog.Logd("httpdns", "httpdns getOriginByHttpDns :"+"host " + host+" ip  null");
			}
    		return origin.getOriginIP();
		}else {
			/*当前的域名不存在;默认当前的域名没有设置到HttpDns里面，返回默认的方案*/
			HttpDnsLog.Logd("httpdns", "httpdns getOriginByHttpDns :"+"host " + host+" ip  null");
			return null;
		}
    	
	}
    /*获取域名对应的IP,备用数据；
     *失败返回 null；成功返回合法数据；
     *域名不存在时会添加到httpdns解析列表中
     */
    public HttpDnsOrigin getOriginByHttpDns(String host) {
    	if (false == serverArgs.canClientService()) {
			return null;
		}
    	if (HttpDnsTools.IsLogicIP(host)) {
			return null;
		}
    	HttpDnsOrigin origin = cacheTable.getHttpDnsOrigin(host);
    	if (null == origin) {
    		/*当前域名不存在则录入添加到httpdns解析列表中*/
    		HttpDnsLog.Logd("httpdns", "httpdns getOriginByHttpDns :"+"host " + host+" origin null");
    		// The first lookup of an unknown host registers it and queues a NEWADD request; origin
    		// stays null, so this call returns null.
    		setHost(host);
    	}else {
    		long now = HttpDnsTools.currentTimeMillis();
    		/*当前的域名对应的IP超时失效*/
    		if(now >= origin.getOriginTTL()){
    			// Only the first expired lookup queues a TIMEOUT request; further expired lookups
    			// just return null while the flag stays set.
    			if (serverArgs.getDomainTimeoutFlags() == false) {
    				serverArgs.setDomainTimeoutFlags(true);
					httpDnsRequest(ThreadType.HTTPDNSREQUEST_TIMEOUT);
				}
    			//脏数据去到
    			return null;
    		}
        	/*log check*/
    		if (origin != null && origin.getOriginIP() != null) {
    			HttpDnsLog.Logd("httpdns", "getOriginByHttpDns :"+"host " + host+origin.toString());
    		}else {
    			HttpDnsLog.Logd("httpdns", "getOriginByHttpDns :"+"host " + host+" ip null");
			}
    	}
    	return origin;
    }
    /*获取域名对应的多个IP信息；用于长链接的多IP连接;
     * 失败或数据超时返回null
     */
    public  ArrayList<HttpDnsOrigin> getOriginsByHttpDns(String host) {
    	if (false == serverArgs.canClientService()) {
			return null;
		}
    	if (HttpDnsTools.IsLogicIP(host)) {
			return null;
		}
    	ArrayList<HttpDnsOrigin> list = cacheTable.getHttpDnsOrigins(host);
    	long now;
    	// A null list and an empty list both count as an unknown host and register it, and the
    	// method then returns that same null or empty list.
    	if (null ==list || list.isEmpty()) {
    		/*当前域名不存在则录入添加到httpdns解析列表中*/
    		HttpDnsLog.Logd("httpdns", "getOriginByHttpDns :"+"host " + host+" origin null");
    		setHost(host);
    	}else {
        	/*获取所有的origin以及对应的ip.+ttl时间;外层应用层做处理,
        	 * 获取同一域名下的的多IP地址(非备用地址方式)
        	 */
        	now = HttpDnsTools.currentTimeMillis();
        	HttpDnsOrigin origin = list.get(0);
        	if (origin != null && origin.getOriginIP() != null) {
    			HttpDnsLog.Logd("httpdns", "getOriginByHttpDns :"+"host " + host+origin.toString());
    		}else {
    			HttpDnsLog.Logd("httpdns", "getOriginByHttpDns :"+"host " + host+" ip null");
			}
        	/*当前的域名对应的IP超时失效*/
        	if(now >= origin.getOriginTTL()){
    			if (false == serverArgs.getDomainTimeoutFlags()) {
    				serverArgs.setDomainTimeoutFlags(true);
					httpDnsRequest(ThreadType.HTTPDNSREQUEST_TIMEOUT);
				}
    			//脏数据去到
    			return null;
    		}
    	}
		return list;
    }
    /*用于加入服务分级，主要是获取的ip地址不可用的时候；直接把当前的ip删掉，不在使用该ip；
	 *用于处理获取ip地址的不可用时的情况
	 */
	public void SetErrorByHost(String host) {
		//如果没有给定具体要删除这个host的某个origin上的ip时，则把host下的所有origin都去除掉；
		if(HttpDnsTools.IsLogicIP(host)) {
			return;
		}
		// Drops every origin of the host from the cache table, unlike the two-argument form, which
		// removes a single ip.
		cacheTable.removeHostFromOrigin(host);
	}
	public void SetErrorByHost(String host,String ip) {
		if(HttpDnsTools.IsLogicIP(host)) {
			return;
		}
		cacheTable.removeHostFromOrigin(host, ip);
		HttpDnsLog.Logd("httpdns", "SetErrorByHost"+host);
	}
}
