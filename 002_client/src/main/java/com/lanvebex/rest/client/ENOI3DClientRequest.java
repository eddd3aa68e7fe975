/*
 * Declares what a client request exposes: the underlying Apache HttpRequestBase, its URI and
 * method, its headers, and its body as an HttpEntity set from text or bytes. setUri and both
 * setEntity forms declare checked exceptions that callers must handle.
 */
package com.lanvebex.rest.client;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

public interface ENOI3DClientRequest {

	public HttpRequestBase getHttpRequest();
	
	public String getUri();
	
	public void setUri(String uri) throws URISyntaxException;
	
	public String getMethod();
	
	public Map<String, String> getHeaders();
	
	public void setHeader(String key, String value);
	
	public void setEntity(String data) throws UnsupportedEncodingException;
	
	public void setEntity(byte[] data) throws UnsupportedEncodingException;
	
	public HttpEntity getEntity();

}
