package com.zenrelin.httpdns;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does, with Robolectric as the Android host. Start the service stand-in first
 * (README), then: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void resolveHosts() throws Exception {
		HttpDns httpDns = HttpDns.getInstance();
		httpDns.setHttpDnsContext(RuntimeEnvironment.getApplication());
		CountDownLatch answered = new CountDownLatch(1);
		httpDns.addListener(event -> {
			System.out.println(event.getMessageType() == MessageType.DNSTIME
					? "answered in " + event.getDnsResolveTime() + " ms" : event.report());
			answered.countDown();
		});
		httpDns.setHosts("a.example,b.example");
		answered.await(10, TimeUnit.SECONDS);
		for (String host : new String[] {"a.example", "b.example"}) {
			System.out.println(host + ": " + httpDns.getIpByHttpDns(host) + ", all:" + httpDns.getOriginsByHttpDns(host));
		}
		System.out.println("127.0.1.1 supports SPDY: " + httpDns.isSupportSpdy("127.0.1.1"));
	}
}
