/*
 * Sends requests through one Apache CloseableHttpClient and one HttpClientContext, both built in
 * the constructor, with the context bound to the session cookie store. executeInternal casifies
 * the URL when the session has no store, then sends the request. On a 5xx, 401, 403 or 302 it
 * clears the session store, sleeps for a growing, jittered delay and calls itself again; on any
 * other status it persists the store if the session still has none. Each attempt collects trace
 * lines in _traces and logs them: at info and debug for 2xx, at error otherwise. execute hands
 * back the open response for the caller to read and close, while executeAndConsume copies it into
 * an ENO3DResponseWrapper and closes it. _tries and _traces belong to the instance and are shared
 * by every call on it.
 */
package com.lanvebex.rest.client;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import matrix.util.StringList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Wrapper to send http request (GET POST PUT DELETE) request by
 * handling a persistent session cookie store by using CAS for the first
 * authentication Support retry mechanism
 * 
 */
public abstract class ENO3DAbstractHttpClient extends ENO3DAbstractConnectionManager {

	private CloseableHttpClient _httpClient = null;

	private HttpClientContext _httpContext = null;

	private StringList _traces = null;

	/**
	 * Must be set before getClientContext runs, since the context looks up the session store by
	 * this name.
	 */
	private String _storeName = null;

	/**
	 * Counts sends made since the last execute or executeAndConsume call, retries included; doWait
	 * derives its delay from it.
	 */
	private int _tries = 0;

	private final static int MAX_RETRY_DELAY = 15000;

	private Logger _logger = LoggerFactory.getLogger(getClass());

	public ENO3DAbstractHttpClient(HttpSession session, String sessionStoreName) {
		super(session);
		this._storeName = sessionStoreName;
		// The client and context are created once here; a later retry clears the session attribute
		// but leaves this context's cookie store object in place.
		this._httpClient = this.getClient();
		this._httpContext = getClientContext();
	}

	private CloseableHttpClient getClient() {
		// Connect timeout is 100000 ms (100 s); redirects are followed by the client.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(100000).setRedirectsEnabled(true)
				.build();

		HttpClientBuilder builder = HttpClients.custom();
		builder.setDefaultRequestConfig(requestConfig);

		// Only the exact system property value "true" enables the custom TLS context; any error
		// while building it is logged and the builder keeps its default SSL setup.
		String bypass = System.getProperty("bypass.cert");
		SSLContext ctx = null;

		try {
			if (bypass != null && bypass.equals("true")) {
				_logger.debug("Bypassing certificates");
				ctx = SSLContext.getInstance("TLS");

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the JVM default trust store, and the first
				// manager it returns is the one wrapped.
				tmf.init((KeyStore) null);
				X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];
				CheckingTrustManager tm = new CheckingTrustManager(defaultTm);
				ctx.init(null, new TrustManager[] { tm }, null);
				builder.setSSLContext(ctx);
			}
		} catch (Exception e) {
			_logger.error("Certif error : " + e.getMessage(), e);
		}
		return builder.build();
	}

	@Override
	protected String getSessionStoreName() {
		return _storeName;
	}

	/**
	 * Store and consume the entity
	 */
	public ENO3DResponseWrapper getWrapper(CloseableHttpResponse httpResponse) {
		ENO3DResponseWrapper wrapper = new ENO3DResponseWrapper(httpResponse);
		return wrapper;
	}

	/**
	 * Returns null when nothing was sent or no proxy ticket is in play; otherwise the whole body
	 * is read into the wrapper before the response is closed.
	 */
	public ENO3DResponseWrapper executeAndConsume(ENOI3DClientRequest request) {
		_tries = 0;
		CloseableHttpResponse httpResponse = executeInternal(request);
		ENO3DResponseWrapper wrapper = null;
		if (httpResponse != null && this.hasProxyTicket()) {
			// consume the entity before closing
			wrapper = getWrapper(httpResponse);
			// executeInternal already printed and cleared the traces, so here the list holds only
			// this DATA line, which printFullTransactionTraces then logs as its leading line.
			if (_traces != null) {
				String data = wrapper.getBodyAsString();
				// A body of 500000 characters or more, or a null body, is logged as "(too long)".
				if (data != null && data.length() < 500000) {
					_traces.add("[RESPONSE] DATA   = " + data);
				} else {
					_traces.add("[RESPONSE] DATA   = " + "(too long)");
				}
				printFullTransactionTraces(httpResponse);
			}

			try {
				// The body already sits in the wrapper, so closing the response loses nothing.
				httpResponse.close();
			} catch (Exception e) {
				_logger.error("Catching Exception", e);
			}
		}

		return wrapper;
	}

	@Override
	public CloseableHttpResponse execute(ENOI3DClientRequest request) {
		_tries = 0;
		CloseableHttpResponse httpResponse = executeInternal(request);

		if (_traces != null && httpResponse != null) {
			// The body is left unread because the caller owns the returned response and must close
			// it.
			_traces.add("[RESPONSE] DATA  will be consumed later");

			// print statement by statement instead of the whole trace string
			printFullTransactionTraces(httpResponse);
		}
		return httpResponse;
	}

	private CloseableHttpResponse executeInternal(ENOI3DClientRequest request) {
		_logger.debug("[executeInternal]");

		CloseableHttpResponse httpResponse = null;
		long elapsed = -1;

		try {
			// Keeps the un-ticketed URI so a retry starts from it; otherwise each retry would
			// append another ticket to the one already added.
			String uri = request.getUri();

			if (isNewSessionCookieStore()) {
				_logger.info("No Cookie Store for this Session: have to casify url");
				String casifyURL = casifyURL(request.getUri());
				if (!this.hasProxyTicket()) {
					// No ticket and no ADL_ODT_TMP: nothing is sent and callers get null.
					return null;
				} else {
					request.setUri(casifyURL);
				}
			}

			HttpRequestBase requestBase = request.getHttpRequest();

			long start = System.nanoTime();
			try {
				httpResponse = _httpClient.execute(requestBase, _httpContext);

				// Converts nanoseconds to milliseconds, e.g. 250000000 ns gives 250.
				elapsed = (System.nanoTime() - start) / 1000000;
				_tries++;

				buildFullTransactionTraces(request, httpResponse, elapsed);
				printFullTransactionTraces(httpResponse);

				int responseCode = httpResponse.getStatusLine().getStatusCode();
				// Integer division picks out every 5xx, e.g. 503 / 100 = 5. The entity is consumed
				// before closing so the connection is released.
				if (responseCode / 100 == 5 || responseCode == 403 || responseCode == 401 || responseCode == 302) {
					EntityUtils.consume(httpResponse.getEntity());
					httpResponse.close();
					request.setUri(uri);
					// Errors in the retry chain, including the max-retry error from doWait, land
					// in the catch below instead of reaching the caller.
					return retry(request);
				}

				// The store is persisted only after a non-retried status and only when the session
				// had none; later calls then find it and skip casifying.
				if (isNewSessionCookieStore()) {
					_logger.info("call persistSessionCookieStore");
					persistSessionCookieStore(_httpContext);
				}
			} catch (Exception e) {
				elapsed = (System.nanoTime() - start) / 1000000;

				// Failed sends have no status, so the data-style trace is logged with null data.
				_logger.info(buildQueryInfoTraces(request.getMethod(), request.getUri(), null, elapsed));
				_logger.error("Catching Exception", e);
				if (httpResponse != null) {
					httpResponse.close();
				}
			}

			return httpResponse;
		} catch (IOException | URISyntaxException e) {
			_logger.error("Failed to send http request", e);
		}

		return httpResponse;
	}

	protected CloseableHttpResponse retry(ENOI3DClientRequest request) throws Exception {
		_logger.debug("[retry]");

		// be sure we reset the session cookie store
		resetSessionCookieStore();
		doWait();
		return executeInternal(request);
	}

	/**
	 * Delegates every check to the JVM default trust manager, logging failures at debug and
	 * rethrowing them, so any chain the default manager rejects is still rejected.
	 */
	private static class CheckingTrustManager implements X509TrustManager {

		private final X509TrustManager _tm;

		CheckingTrustManager(X509TrustManager tm) {
			_tm = tm;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return _tm.getAcceptedIssuers();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				_tm.checkClientTrusted(chain, authType);
			} catch (CertificateException e) {
				LoggerFactory.getLogger(this.getClass()).debug("Catching certificate errors.");
				throw e;
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				_tm.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				LoggerFactory.getLogger(this.getClass()).debug("Catching certificate errors.");
				throw e;
			}
		}
	}

	private void doWait() throws Exception {
		// The delay is 100 * 2^_tries, minus a random part below half of it, so it falls in
		// (delay/2, delay]. For example, _tries 1 gives 100-200 ms, _tries 7 at most 12800 ms
		// (always sleeps), _tries 8 gives 12800-25600 ms (may exceed 15000 and throw), and _tries
		// 9 always throws. A call therefore makes at most nine sends.
		long delay = (long) (100 * Math.pow(2, _tries));
		// add some random jitter to the delay
		delay = delay - (long) (Math.random() * delay / 2.0);
		if (delay > MAX_RETRY_DELAY) {
			throw new RuntimeException("Failed to connect server / reach max retries !");
		} else {
			_logger.debug("[QUERY INFO] Retrying with " + delay + "ms delay");
			Thread.sleep(delay);
		}
	}

	/**
	 * Format for completed sends; a LENGTH of -1 means the response did not declare its content
	 * length.
	 */
	private String buildQueryInfoTraces(String method, String uri, int statusCode, long elapsed, long length) {
		return "[QUERY INFO] #" + _tries + " STATUS=" + statusCode + " METHOD=" + method + " URL=" + uri + " ELAPSED="
				+ elapsed + " LENGTH=" + length;
	}

	private String buildQueryInfoTraces(String method, String uri, String data, long elapsed) {
		return "[QUERY INFO] #" + _tries + " METHOD=" + method + " URL=" + uri + " DATA=" + data + " ELAPSED="
				+ elapsed;
	}

	private void buildFullTransactionTraces(ENOI3DClientRequest request, CloseableHttpResponse response, long elapsed) {
		// A new list for each attempt discards any lines left from earlier attempts.
		_traces = new StringList();
		String method = request.getMethod();
		String uri = request.getUri();
		HttpEntity requestEntity = request.getEntity();
		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity responseEntity = response.getEntity();

		long length = 0;
		if (responseEntity != null) {
			length = responseEntity.getContentLength();
		}
		_traces.add(buildQueryInfoTraces(method, uri, statusCode, elapsed, length));

		try {
			Map<String, String> headers = request.getHeaders();
			if (null != headers) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					_traces.add("[REQUEST] HEADER = " + entry.toString());
				}
			}

			String data = "";
			if (requestEntity != null) {
				// Traces are built after the send, so reading the request body here does not
				// change what was sent.
				data = EntityUtils.toString(requestEntity);
			}

			_traces.add("[REQUEST] DATA   = " + data);

			Header[] allHeaders = response.getAllHeaders();
			for (Header header : allHeaders) {
				_traces.add("[RESPONSE] HEADER = " + header.toString());
			}
		} catch (Exception e) {
			_logger.error("Catching buildFullTransactionTraces errors.", e);
		}

	}

	private void printFullTransactionTraces(CloseableHttpResponse response) {
		if (_traces == null || _traces.size() == 0) {
			return;
		}

		// For 2xx only the QUERY INFO line is logged at info and the detail at debug; any other
		// status logs every line at error.
		if (response.getStatusLine().getStatusCode() / 100 == 2) {
			_logger.info(_traces.get(0));
			_traces.remove(0);
			for (String trace : _traces) {
				_logger.debug(trace);
			}
		} else {
			_logger.error(_traces.get(0));
			_traces.remove(0);
			for (String trace : _traces) {
				_logger.error(trace);
			}
		}

		// Clearing keeps lines from being printed twice when execute or executeAndConsume prints
		// again after executeInternal.
		_traces.clear();
	}

	public void setHttpClient(CloseableHttpClient client) {
		// Swaps only the client; the context and its cookie store are kept.
		this._httpClient = client;
	}

	public int getTries() {
		return this._tries;
	}

}
