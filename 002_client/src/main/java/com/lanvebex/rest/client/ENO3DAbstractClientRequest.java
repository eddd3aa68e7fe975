/*
 * Wraps one Apache HttpClient request object, held in _httpRequest, and exposes its URI, method,
 * headers and body through the ENOI3DClientRequest methods. Subclasses must assign _httpRequest,
 * and every accessor reads it. The body setters work only when the wrapped request can carry an
 * entity (an HttpEntityEnclosingRequestBase such as POST or PUT) and throw for any other method.
 * Headers are read back as a name-to-value map.
 */
package com.lanvebex.rest.client;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http request contract: presentation to the client using wrapped http request
 * property
 * 
 */
public abstract class ENO3DAbstractClientRequest implements ENOI3DClientRequest {

	protected static final String ENCODING = "UTF-8";
	protected static final String APPLICATION_JSON = "application/json";
	private Logger _logger = LoggerFactory.getLogger(getClass());

	/**
	 * Not assigned in this class, so calling any accessor before a subclass sets it throws
	 * NullPointerException.
	 */
	protected HttpRequestBase _httpRequest;

	@Override
	public HttpRequestBase getHttpRequest() {
		return _httpRequest;
	}

	@Override
	public String getUri() {
		return _httpRequest.getURI().toString();
	}

	@Override
	public void setUri(String uri) throws URISyntaxException {
		// Null and empty strings are rejected before parsing; a non-empty malformed string still
		// fails, with URISyntaxException from the URI constructor.
		if (uri == null || uri.isEmpty()) {
			throw new IllegalArgumentException("URI cannot be null or empty.");
		}
		_httpRequest.setURI(new URI(uri));
	}

	@Override
	public String getMethod() {
		return _httpRequest.getMethod();
	}

	@Override
	public Map<String, String> getHeaders() {
		_logger.debug("[getHeaders]");
		// Headers sharing a name collapse to one entry holding the last value, e.g. two Accept
		// headers "a" then "b" give {Accept=b}.
		Map<String, String> headers = new HashMap<String, String>();
		for (Header header : _httpRequest.getAllHeaders()) {
			headers.put(header.getName(), header.getValue());
			_logger.debug("  {} : {}", header.getName(), header.getValue());
		}
		return headers;
	}

	@Override
	public void setHeader(String name, String value) {
		// Bad input is logged at debug and ignored rather than thrown; an empty value "" is
		// accepted.
		if (name == null || name.isEmpty() || value == null) {
			_logger.debug("setHeader - Invalid  Header : {}:{} ", name, value);
			return;
		}
		_logger.debug("[setHeader] {}:{}", name, value);
		// setHeader replaces any existing headers of the same name instead of adding another.
		this._httpRequest.setHeader(name, value);
	}

	@Override
	public void setEntity(String content) throws UnsupportedEncodingException {
		if (content != null && !content.isEmpty()) {
			if (_httpRequest instanceof HttpEntityEnclosingRequestBase) {
				// The second argument is the charset, so the text is sent as UTF-8 bytes.
				StringEntity entity = new StringEntity(content, ENCODING);
				((HttpEntityEnclosingRequestBase) _httpRequest).setEntity(entity);
			} else {
				throw new RuntimeException("setting entity is not valid for HTTP method "
						+ _httpRequest.getClass().getSimpleName());
			}
		} else {
			// An empty string is rejected here, while the byte[] overload accepts an empty array.
			throw new IllegalArgumentException("Invalid string entity (null or empty)");
		}
	}

	@Override
	public void setEntity(byte[] content) throws UnsupportedEncodingException {
		if (content == null) {
			throw new IllegalArgumentException("string entity cannot be null.");
		}
		
		// The entity is built before the method check, so it is simply discarded when the request
		// cannot carry a body.
		ByteArrayEntity byteArrayEntity = new ByteArrayEntity(content);

		if (_httpRequest instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) _httpRequest).setEntity(byteArrayEntity);
		} else {
			throw new RuntimeException("setting entity is not valid for HTTP method "
					+ _httpRequest.getClass().getSimpleName());
		}
	}

	@Override
	public HttpEntity getEntity() {
		// Body-less methods such as GET return null rather than throwing.
		if (_httpRequest instanceof HttpEntityEnclosingRequestBase) {
			return ((HttpEntityEnclosingRequestBase) _httpRequest).getEntity();
		}
		return null;
	}

}
