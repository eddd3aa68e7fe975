/*
 * Binds a client to the servlet session under the key "_USER_SESSION_COOKIE_STORE_" plus the
 * client name, so each name gets its own key.
 */
package com.lanvebex.rest.client;

import jakarta.servlet.http.HttpSession;

public class ENOCommonHttpClient extends ENO3DAbstractHttpClient {

	public ENOCommonHttpClient(HttpSession session, String client) {
		super(session, "_USER_SESSION_COOKIE_STORE_" + client);
	}
}
