package com.zenrelin.httpdns;

import java.util.EventListener;

public interface HttpDnsEventListener extends EventListener {
	void handleDnsEvent(DnsEvent event);
}
