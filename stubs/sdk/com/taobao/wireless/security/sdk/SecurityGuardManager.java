/*
 * Stand-in for the request-signing SDK's entry point, written from HttpDnsBlockBox's calls alone.
 * It hands out a signer that signs for real (see getSecureSignatureComp).
 */
package com.taobao.wireless.security.sdk;

import android.content.Context;

import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityGuardManager {
	private static final SecurityGuardManager instance = new SecurityGuardManager();

	public static SecurityGuardManager getInstance(Context context) {
		return instance;
	}

	/** Signs paramMap's "INPUT" with HMAC-SHA1 under appKey, as lower-case hex; null when it can't. */
	public ISecureSignatureComponent getSecureSignatureComp() {
		return new ISecureSignatureComponent() {
			@Override
			public String signRequest(SecurityGuardParamContext context) {
				String input = context.paramMap.get("INPUT");
				if (context.appKey == null || input == null) {
					return null;
				}
				try {
					Mac mac = Mac.getInstance("HmacSHA1");
					mac.init(new SecretKeySpec(context.appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
					StringBuilder hex = new StringBuilder();
					for (byte b : mac.doFinal(input.getBytes(StandardCharsets.UTF_8))) {
						hex.append(String.format("%02x", b));
					}
					return hex.toString();
				} catch (Exception e) {
					return null;
				}
			}
		};
	}
}
