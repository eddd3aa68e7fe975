/*
 * Stand-in for the platform's CAS sign-in server, which is not rebuilt here: a plain
 * ProxyRetriever that issues a new proxy ticket at each call.
 */
package com.lanvebex.platform.cas;

import java.util.UUID;

import org.jasig.cas.client.proxy.ProxyRetriever;

public class CasServerProxyRetriever implements ProxyRetriever {

	@Override
	public String getProxyTicketIdFor(String proxyGrantingTicketId, String targetService) {
		return "PT-" + UUID.randomUUID();
	}
}
