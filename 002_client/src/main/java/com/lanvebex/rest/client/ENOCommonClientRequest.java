/*
 * Builds an Apache request from a method name, URL, headers and an optional body, and stores it in
 * the inherited _httpRequest field. The two constructors differ only in the body form: a string,
 * or the bytes of a ByteArrayOutputStream.
 */
package com.lanvebex.rest.client;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;

public class ENOCommonClientRequest extends ENO3DAbstractClientRequest {

    /**
     * Method names are matched exactly and case-sensitively; an unmatched name assigns nothing to
     * _httpRequest.
     */
    public ENOCommonClientRequest(String sUrl, String method, String contentType, String data, Map<String, String> headers) {
    	switch (method) {
		case "GET":
			_httpRequest = new HttpGet(sUrl);
			break;
		case "POST":
			_httpRequest = new HttpPost(sUrl);
			break;
		case "PUT":
			_httpRequest = new HttpPut(sUrl);
			break;
		case "DELETE":
			_httpRequest = new HttpDelete(sUrl);
			break;
		case "OPTIONS":
			_httpRequest = new HttpOptions(sUrl);
			break;
		case "HEAD":
			_httpRequest = new HttpHead(sUrl);
			break;
		case "PATCH":
			_httpRequest = new HttpPatch(sUrl);
			break;
		case "TRACE":
			_httpRequest = new HttpTrace(sUrl);
			break;
		}
    	
    	if(null != headers){
			for (Map.Entry<String, String> entry : headers.entrySet()) {
			    setHeader(entry.getKey(), entry.getValue());
			}
		}
        // Content-Type is set after the caller's headers. Any exception from setEntity or
        // setHeader is swallowed, so a body that can't be set leaves the request without it and
        // without this Content-Type, and the caller is not told.
        if(data != null) {
			try {
				setEntity(data);
				setHeader("Content-Type", contentType);
			} catch (Exception e) {
				// ignored
			}
        }
    }
    
    public ENOCommonClientRequest(String sUrl, String method, String contentType, ByteArrayOutputStream baos, Map<String, String> headers) {
    	switch (method) {
		case "GET":
			_httpRequest = new HttpGet(sUrl);
			break;
		case "POST":
			_httpRequest = new HttpPost(sUrl);
			break;
		case "PUT":
			_httpRequest = new HttpPut(sUrl);
			break;
		case "DELETE":
			_httpRequest = new HttpDelete(sUrl);
			break;
		case "OPTIONS":
			_httpRequest = new HttpOptions(sUrl);
			break;
		case "HEAD":
			_httpRequest = new HttpHead(sUrl);
			break;
		case "PATCH":
			_httpRequest = new HttpPatch(sUrl);
			break;
		case "TRACE":
			_httpRequest = new HttpTrace(sUrl);
			break;
		}
    	
    	if(null != headers){
			for (Map.Entry<String, String> entry : headers.entrySet()) {
			    setHeader(entry.getKey(), entry.getValue());
			}
		}
        if(baos != null) {
			try {
				// toByteArray copies the stream's current contents, so later writes to baos don't
				// reach the request.
				setEntity(baos.toByteArray());
				setHeader("Content-Type", contentType);
			} catch (Exception e) {
				// ignored
			}
        }
    }
    
}
