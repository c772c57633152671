package com.zenrelin.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import dnsservice.DnsService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The library as an app calls it, against the service stand-in in stubs/service. */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
	private static DnsService service;
	private static final LinkedBlockingQueue<DnsEvent> events = new LinkedBlockingQueue<DnsEvent>();
	private final HttpDns httpDns = HttpDns.getInstance();
	private final HttpDnsCacheTable cache = HttpDnsCacheTable.getInstance();

	@Before
	public void setUp() throws Exception {
		if (null == service) {
			service = DnsService.start(60);
			httpDns.addListener(events::add);
		}
		httpDns.setHttpDnsContext(RuntimeEnvironment.getApplication());
		Thread.sleep(1001); // a new second: HttpDnsArgs allows 10 requests a second
		events.clear();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private HttpDnsOrigin resolve(String host) throws InterruptedException {
		waitFor(() -> null != httpDns.getOriginByHttpDns(host));
		return httpDns.getOriginByHttpDns(host);
	}

	/** The next event of that type whose user data holds the text (any, for null). */
	private static DnsEvent await(MessageType type, String text) throws InterruptedException {
		for (DnsEvent event; null != (event = events.poll(5, TimeUnit.SECONDS)); ) {
			if (event.getMessageType() == type && (null == text || event.getUserData().contains(text))) {
				return event;
			}
		}
		throw new AssertionError("no " + type + " event");
	}

	/** Queues localhost anew and returns the query that the service gets for it. */
	private String query() throws InterruptedException {
		int sent = service.queries.size();
		httpDns.SetErrorByHost("localhost");
		httpDns.setHost("localhost");
		waitFor(() -> service.queries.size() > sent);
		return service.queries.get(sent);
	}

	@Test
	public void keepsFirstContextSendsApplicationVersionAndLogsWhenEnabled() throws Exception {
		int[] registered = {0};
		httpDns.setHttpDnsContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
				registered[0]++;
				return super.registerReceiver(receiver, filter);
			}
		});
		assertEquals(0, registered[0]);
		httpDns.enableHttpdnsLog(true);
		httpDns.setHttpDnsContext(null);
		httpDns.enableHttpdnsLog(false);
		httpDns.setHttpDnsContext(null);
		assertEquals(1, ShadowLog.getLogsForTag("httpdns").stream()
				.filter(log -> log.msg.equals("setHttpDnsContext context: null")).count());
		httpDns.setApplicationNameVersion("demo-2.1");
		assertTrue(query().contains("&aver=android-demo-2.1"));
	}

	@Test
	public void setHostsRegistersAndResolvesThroughTheService() throws Exception {
		httpDns.setHosts(new ArrayList<String>(Arrays.asList("a.example")));
		httpDns.setHosts("b.example,dns-service.example");
		httpDns.setHost("127.0.0.9");
		waitFor(() -> null != cache.getHttpDnsOrigin("a.example") && null != cache.getHttpDnsOrigin("b.example")
				&& null != cache.getHttpDnsOrigin("dns-service.example"));
		assertEquals(2, cache.getHttpDnsOrigins("a.example").size());
		assertEquals("127.0.2.1", cache.getHttpDnsOrigin("b.example").getOriginIP());
		assertNull(cache.getHttpDnsOrigins("127.0.0.9"));
	}

	@Test
	public void lookupsQueueUnknownHostsAndRefreshExpiredOnesOnce() throws Exception {
		assertNull(httpDns.getIpByHttpDns("d.example"));
		waitFor(() -> "127.0.4.1".equals(httpDns.getIpByHttpDns("d.example")));
		assertEquals("127.0.4.1", httpDns.getOriginByHttpDns("d.example").getOriginIP());
		assertEquals(1, httpDns.getOriginsByHttpDns("d.example").size());

		for (int expiry = 0; expiry < 2; expiry++) { // each expiry queues one refresh
			int sent = service.queries.size();
			cache.setHttpDnsOrigins("d.example", new ArrayList<HttpDnsOrigin>(Arrays.asList(
					new HttpDnsOrigin("127.0.9.9", HttpDnsTools.currentTimeMillis(), false))));
			assertNull(httpDns.getIpByHttpDns("d.example"));
			httpDns.getOriginByHttpDns("d.example");
			httpDns.getOriginsByHttpDns("d.example");
			waitFor(() -> "127.0.4.1".equals(httpDns.getIpByHttpDns("d.example")));
			assertEquals(sent + 1, service.queries.size());
		}
	}

	@Test
	public void spdySupportFollowsTestMode() throws Exception {
		httpDns.enableSpdyTestMode(true);
		try {
			assertEquals("127.0.3.1", resolve("c.example").getOriginIP());
			assertTrue(httpDns.isSupportSpdy("127.0.3.1"));
		} finally {
			httpDns.enableSpdyTestMode(false);
		}
		httpDns.SetErrorByHost("c.example");
		resolve("c.example");
		assertFalse(httpDns.isSupportSpdy("127.0.3.1"));
		assertFalse(httpDns.isSupportSpdy("c.example"));
	}

	@Test
	public void setErrorByHostDropsOneAddressOrTheHost() throws Exception {
		resolve("a.example");
		httpDns.SetErrorByHost("a.example", "127.0.1.1");
		assertEquals("127.0.1.2", httpDns.getIpByHttpDns("a.example"));
		assertEquals(1, httpDns.getOriginsByHttpDns("a.example").size());
		httpDns.SetErrorByHost("a.example");
		assertNull(httpDns.getOriginsByHttpDns("a.example"));
		waitFor(() -> null != httpDns.getOriginsByHttpDns("a.example")
				&& 2 == httpDns.getOriginsByHttpDns("a.example").size());
	}

	@Test
	public void failedRequestsReportDnsFailAndStopAfterMaxTries() throws Exception {
		service.stop();
		try {
			try (ServerSocket silent = new ServerSocket(DnsService.PORT, 50, InetAddress.getByName(DnsService.ADDRESS))) {
				httpDns.setDnsRequestTimeout(300);
				httpDns.setHost("fail1.example");
				await(MessageType.DNSFAIL, "timed out");
			}
			httpDns.setHost("fail2.example");
			await(MessageType.DNSFAIL, "refused");
			httpDns.setHost("fail3.example");
			await(MessageType.DNSFAIL, "refused");
			service = DnsService.start(60);
			httpDns.setHost("fail4.example");
			Thread.sleep(500);
			assertTrue(service.queries.isEmpty());
		} finally {
			httpDns.setDnsRequestTimeout(15000);
			HttpDnsArgs.getInstance().setFailCountZero();
		}
	}

	@Test
	public void allowsTenQueriesASecond() {
		HttpDnsArgs args = HttpDnsArgs.getInstance();
		for (int i = 0; i < args.requestFrequencyLimit; i++) {
			assertTrue(args.canHttpDnsQuery());
		}
		assertFalse(args.canHttpDnsQuery());
	}

	@Test
	public void listenersGetTimeAndErrorEvents() throws Exception {
		httpDns.setHost("v6.example");
		assertEquals("type: IPERROR, value: v6.example 0:0:0:0:0:0:0:1",
				await(MessageType.IPERROR, "v6.example").report());
		assertEquals("type: RESLOVERROR, value: v6.example", await(MessageType.RESLOVERROR, "v6.example").report());
		DnsEvent time = await(MessageType.DNSTIME, null);
		assertTrue(time.getDnsResolveTime() >= 0);
		assertNull(time.report());

		DnsEvent event = new DnsEvent(this, MessageType.DNSFAIL, 0);
		event.appendUserData("timeout");
		event.appendUserData(" again");
		assertEquals("type: DNSFAIL, value: timeout again", event.report());
	}

	@Test
	public void requestCarriesSignatureVersionsAndNetwork() throws Exception {
		httpDns.enableSpdyTestMode(true);
		String query;
		try {
			query = query();
		} finally {
			httpDns.enableSpdyTestMode(false);
		}
		String mc = HttpDnsBlockBox.getInstance().getCheckSum(query.substring("host=".length(), query.indexOf('&')));
		String net = NetworkManager.getInstance().getNetworkInformation();
		assertTrue(mc.matches("[0-9a-f]{32}"));
		assertTrue(query, query.matches("host=[^&]+&v=2.0&rand=\\d+&mc=" + mc + "&hver=1.6.0&aver=android-[^&]*&test=1"
				+ (null == net ? "" : "&" + net)));
	}

	@Test
	public void dataCollectionTimesLookupsAndConnects() throws Exception {
		assertTrue(DataCollection.getIpBySystemDns("a.example", null) >= 0);
		assertEquals(-1, DataCollection.getIpBySystemDns("nosuch.example", null));
		try (ServerSocket web = new ServerSocket(80, 50, InetAddress.getByName(DnsService.ADDRESS))) {
			assertTrue(DataCollection.getHttpByTestMode(DnsService.ADDRESS, null) >= 0);
		}
		assertEquals(-1, DataCollection.getHttpByTestMode("127.0.0.2", null));
	}
}
