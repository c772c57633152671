package com.zenrelin.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** In a JVM of its own (see the pom), so that the context HttpDns keeps is this test's. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String changeNetwork(NetworkInfo info) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return HttpDnsArgs.getInstance().getQueryArgsSecurity("a.example", "mc");
	}

	@Test
	public void requestsNameTheNetworkUntilClosed() {
		HttpDns.getInstance().setHttpDnsContext(app);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the shadow leaves the name unset
		assertTrue(changeNetwork(wifi).endsWith("&net=wifi"));
		assertFalse(changeNetwork(null).contains("net="));
		changeNetwork(wifi);
		HttpDns.getInstance().close();
		changeNetwork(null);
		assertEquals("net=wifi", NetworkManager.getInstance().getNetworkInformation());
	}
}
