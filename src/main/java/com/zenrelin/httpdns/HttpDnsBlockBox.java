/*
 * Computes a request signature through the security SDK's signature component, using an Android
 * Context captured once through setBlackContext. getCheckSum must run after a context is set,
 * because the SDK manager is obtained from that static context.
 */
package com.zenrelin.httpdns;

import android.content.Context;

import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class HttpDnsBlockBox {
	
	private static Context context = null;
	
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    
	private static class Singleton {
        static HttpDnsBlockBox instance = new HttpDnsBlockBox();
    }

	public static HttpDnsBlockBox getInstance() {
        return Singleton.instance;
    }
	
	private HttpDnsBlockBox() { }
	
	/**
	 * The context is stored only while none is held. Passing null leaves it unset, so a later call
	 * can still supply one.
	 */
	public void setBlackContext(Context cxt){
		lock.writeLock().lock();
		if (null == context) {
	        context = cxt;
		}
	    lock.writeLock().unlock();
	}
	
	/**
	 * Signs data under the INPUT parameter with request type 0 and returns the first 32 characters
	 * of the signature. It returns an empty string when the manager, data, component or signature
	 * is missing, or when the signature is shorter than 32 characters.
	 */
	public String getCheckSum(String data){
		String result = "";
		SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(context);

		if(sgMgr != null && data != null) { 
			/**
			 * 获取初始化后的签名组件
			 */
			ISecureSignatureComponent ssComp = sgMgr.getSecureSignatureComp();
			if (ssComp != null) {   				                                        	
				/**
				 * 构造签名参数
				 */
				SecurityGuardParamContext sgc = new SecurityGuardParamContext();

				if (sgc == null) {
					HttpDnsLog.Loge("httpdns", "#######################" + "sgc=null==========");
					return result;
				}
				/**
				 * 设置需要签名的appkey、原始数据
				 */
				sgc.appKey = "YOUR_APP_KEY";
				sgc.paramMap.put("INPUT", data);
				sgc.requestType = 0;

				/**
				 * 获取签名结果
				 */
				String ssStr = ssComp.signRequest(sgc);
				if(ssStr == null) {
					HttpDnsLog.Loge("httpdns", "#####################" + "ssStr=null");
					return result;
				}
				HttpDnsLog.Logd("httpdns", "#######################black mc=" + ssStr);
				if(ssStr.length() >= 32){
					result = ssStr.substring(0, 32);
				}
			} 
		} else {
			if(sgMgr == null) {
				HttpDnsLog.Loge("httpdns", "#######################sgMgr:null");
			} else {
				HttpDnsLog.Loge("httpdns", "#######################data:null");
			}	
		}
		
		return result;
	}

}
