/*
 * Stand-in for the platform's RestService: the platform signs the user in through CAS, which
 * can't be had here. This plain stand-in gives every request a new matrix.db.Context.
 */
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class RestService {

	protected Context authenticate(HttpServletRequest request) {
		return new Context();
	}
}
