/*
 * Stand-in for the request-signing SDK's signer interface, written from HttpDnsBlockBox's call alone.
 */
package com.taobao.wireless.security.sdk.securesignature;

import com.taobao.wireless.security.sdk.SecurityGuardParamContext;

public interface ISecureSignatureComponent {
	String signRequest(SecurityGuardParamContext context);
}
