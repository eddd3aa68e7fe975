/*
 * Sends HTTP requests through one Apache HttpClient per instance and returns each reply as a JSON
 * object. That object holds the status code, reason phrase, body text, headers and final URL. The
 * constructor builds the client, a cookie store and an HttpContext that every loadUrl call reuses,
 * so cookies and redirect state carry over between calls and getCookieValue can read what earlier
 * calls collected. Both loadUrl overloads follow the same path: map the method name to a request
 * class, copy headers, attach a body, execute, read the body, log the exchange, then build the
 * result. Static helpers append a CAS ticket to a URL and fetch a proxy ticket from the servlet
 * session.
 */
package com.lanvebex.rest.client;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ENO3DRestURLLoader {
	
	
	/**
	 * Keys of the JsonObject returned by both loadUrl overloads: status code, reason phrase, body
	 * text, a nested object of response headers, and the URL reached after redirects.
	 */
	public static final String HTTPCODE = "responsecode";
	public static final String HTTPRESPONSE = "responsemessage";
	public static final String HTTPBODY = "body";
	public static final String HTTPHEADERS = "responseheaders";
	public static final String HTTPURL = "url";

	/**
	 * Charset used both to encode string request bodies and to decode every response body,
	 * whatever charset the server declares.
	 */
	public static final String ENCODING = "UTF-8";

	private static Logger _trace = LoggerFactory.getLogger(ENO3DRestURLLoader.class);
	
	/**
	 * Passing a null config gives a factory with default settings; it is static and shared by all
	 * instances.
	 */
	private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);
    /**
     * Reused by every execute call on this instance; after a call it holds the last request and
     * target host, which loadUrl reads to find the final URL.
     */
    private HttpContext _localContext = null;
    private CloseableHttpClient _httpClient = null;
    /**
     * Registered as the client's default store, so cookies set by responses are sent on later
     * requests from this instance and can be looked up with getCookieValue.
     */
    private CookieStore _httpCookieStore = null;
  


	public ENO3DRestURLLoader() throws Exception{
		 //CREATE COOKIE STORE
        _httpCookieStore = new BasicCookieStore();
        // Only the connect timeout is set, 15000 ms or 15 s; redirects are followed automatically
        // by the client.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(15000).setRedirectsEnabled(true).build();
        
        _localContext = new BasicHttpContext();
        // Only the exact string "true" selects the custom TLS setup; any other value, or no
        // property at all, builds a client with the default socket factories.
        String bypassCert = System.getProperty("bypass.cert");
		if(bypassCert!=null && bypassCert.equals("true")) {
			System.out.println("Bypassing certificates");
			_trace.debug("");
			_trace.debug("Bypassing certificates");
			_trace.debug("");
		
			SSLContext sslContext = SSLContext.getInstance("TLS");
			
			// A null KeyStore initialises the factory from the platform's default trust store; the
			// first manager returned is taken as the X509 one and wrapped so that validation
			// failures get logged.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			X509TrustManager xtm = (X509TrustManager) tmf.getTrustManagers()[0];
			CheckingTrustManager ctm = new CheckingTrustManager( xtm );
			
			sslContext.init(null, new TrustManager[] { ctm }, null);
			 SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
			// This replaces the JVM-wide default for HttpsURLConnection, so it affects other code
			// in the process as well as this client.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	       
			_httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).setSSLSocketFactory(sslsf).setDefaultCookieStore(_httpCookieStore).build();
			 
		}else {
			_httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).setDefaultCookieStore(_httpCookieStore).build();
		}
	}


    /**
     * Appends the ticket as a URL-encoded query parameter, choosing the separator by whether url
     * already has a query. Example: "/p?x=1" with ticket "T" gives "/p?x=1&ticket=T", while "/p"
     * gives "/p?ticket=T".
     */
    public static String buildURLWithTicket(String url, String ticket) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ticket", ticket));

        // parse the url
        URI uri = null;
        // A URL that fails to parse is not rejected: the stack trace is printed, uri stays null
        // and the ticket is added after "?".
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        String newUrl = url;

        // Build the url including the current query parameters if any
        if((uri != null) && (uri.getQuery() != null)) {
            newUrl = url + "&" + URLEncodedUtils.format(params, "UTF-8");
        }
        else {
            newUrl = url + "?" + URLEncodedUtils.format(params, "UTF-8");
        }

        return newUrl;
    }

    /**
     * Returns "" when there is no request, no existing session, no CAS assertion or no principal.
     * Otherwise it returns whatever the principal gives, which may be null. Both empty and null
     * results are logged as errors but still returned.
     */
    public static String getProxyTicket(HttpServletRequest request, String targetService) {
        String proxyTicket = "";

        if (null != request) {
            // Recover the CAS assertion from session attributes
            final HttpSession session = request.getSession(false);
            // getSession(false) avoids creating a session just to look for the assertion.
            final Assertion assertion = (session == null) ? null : (Assertion) session.getAttribute("_const_cas_assertion_");
            if (assertion != null) {

                // retrieve the user principal
                final AttributePrincipal principal = assertion.getPrincipal();

                // Ask the principal for a proxy ticket for the target service
                if (null != principal) {
                    proxyTicket = principal.getProxyTicketFor(targetService);
                }
            }

        }

        if ((proxyTicket == null) || (proxyTicket.isEmpty())) {
            _trace.error("The proxy ticket is null");
        }

        return proxyTicket;
    }



	/**
	 * Executes a request with a prebuilt entity. Headers are applied first and the entity's
	 * Content-Type afterwards, so setHeader replaces any Content-Type given in headers. An entity
	 * can only go with POST, PUT or PATCH, whose request classes extend
	 * HttpEntityEnclosingRequestBase and so take the cast. Parse errors and unknown method names
	 * become MatrixException before anything is sent.
	 */
	public JsonObject loadUrl(String sUrl, String method, HttpEntity entity, Map<String, String> headers) throws MatrixException, IOException {
		URI url = null;
		try {
			url = new URI(sUrl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new MatrixException(e.getMessage());
		}
		System.out.println("GETTING HTTP METHOD : "+method);
		HttpRequestBase requestBase = null;
		switch (method) {
		case "GET":
			requestBase = new HttpGet(url);
			break;
		case "POST":
			requestBase = new HttpPost(url);
			break;
		case "PUT":
			requestBase = new HttpPut(url);
			break;
		case "DELETE":
			requestBase = new HttpDelete(url);
			break;
		case "OPTIONS":
			requestBase = new HttpOptions(url);
			break;
		case "HEAD":
			requestBase = new HttpHead(url);
			break;
		case "PATCH":
			requestBase = new HttpPatch(url);
			break;
		case "TRACE":
			requestBase = new HttpTrace(url);
			break;
		default:
	        throw new MatrixException("HTTP method '" + method + "' is NOT supported.");
		}
		if(null != headers){
			for (Map.Entry<String, String> entry : headers.entrySet()) {
			    requestBase.setHeader(entry.getKey(), entry.getValue());
			}
		}
       
        if(entity != null) {
        	((HttpEntityEnclosingRequestBase) requestBase).setEntity(entity);
    		requestBase.setHeader(entity.getContentType());
        }
        
        CloseableHttpResponse response = null;		
		// Elapsed time is the nanoTime difference divided by 1,000,000; for example 2,500,000,000
		// ns gives 2500 ms.
		long startTime = System.nanoTime();
        long elapsedTimeInMilli = -1;
		
		// Any failure to execute, including timeouts and TLS errors, is logged with the request
		// data and rethrown wrapped in MatrixException.
		try {
			response = _httpClient.execute(requestBase, _localContext);
			elapsedTimeInMilli = (System.nanoTime() - startTime) / 1000000;
		} catch(Exception e) {
			elapsedTimeInMilli = (System.nanoTime() - startTime) / 1000000;
			_trace.info( buildQueryInfoTraces(method,url.toString(), entity == null ? null : entity.toString(), elapsedTimeInMilli)) ;
			_trace.error("FAIL",e);
			e.printStackTrace();
			if (response != null) {
				response.close();
			}
			throw new MatrixException(e);
		}
		

		BufferedReader streamReader = null;
		JsonObjectBuilder jBuilderHeaders = JSON_BUILDER_FACTORY.createObjectBuilder();
        StringBuilder responseStrBuilder = new StringBuilder();
		String urlCurrent = sUrl;
		StatusLine statusLine = null;

        try {
			 statusLine = response.getStatusLine();
			 // a 204 response, or any other without an entity (HEAD, 304), has no content to read
			 if(statusLine.getStatusCode() != 204 && response.getEntity() != null) {
	            // Lines are read with readLine and each rejoined with "\n", so "a\r\nb" comes back
	            // as "a\nb\n". The entity must be read here, before the response is closed in
	            // finally.
	            streamReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), ENCODING));
	            String inputStr = null;
	            while ((inputStr = streamReader.readLine()) != null) {
	                responseStrBuilder.append(inputStr).append("\n");
	            }
			 }
			// Called after the body is consumed, so it gets the text already read instead of
			// reading the stream again.
			printFullTransactionTraces(requestBase, entity == null ? null : entity.toString(), response, responseStrBuilder.toString(), elapsedTimeInMilli);
            for (Header header : response.getAllHeaders()) {
            	 String name =header.getName();
                 String value =header.getValue();
                 if(name==null&& value==null) {
                	 break;
                 }
                 System.out.println(name+": "+value);
                 // JsonObjectBuilder.add replaces an earlier value under the same name, so of
                 // repeated headers such as Set-Cookie only the last one survives.
                 jBuilderHeaders.add(name, value);
            }
            

			// This takes the final URL of the page rendered after few redirections
			HttpUriRequest currentReq = (HttpUriRequest) _localContext.getAttribute("http.request");
			// Both attributes come from the shared context and describe the last hop after
			// redirects. A relative request URI is joined to the host's URI string; an absolute
			// one is used as is.
			HttpHost currentHost = (HttpHost) _localContext.getAttribute("http.target_host");
			urlCurrent = (currentReq.getURI().isAbsolute()) ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());
		} catch(Exception e) {
			e.printStackTrace();
			throw new MatrixException(e);
		}
		finally {
			// The response is closed on every path past execute, releasing its connection before
			// the result is built.
			response.close();
		}

		// statusLine is non-null here because any failure before it was set has already thrown.
		JsonObjectBuilder jsonObjectBuilder = JSON_BUILDER_FACTORY.createObjectBuilder();
		jsonObjectBuilder.add(HTTPCODE, statusLine.getStatusCode());
		jsonObjectBuilder.add(HTTPRESPONSE, statusLine.getReasonPhrase());
		jsonObjectBuilder.add(HTTPBODY, responseStrBuilder.toString());
		jsonObjectBuilder.add(HTTPHEADERS, jBuilderHeaders);
		jsonObjectBuilder.add(HTTPURL, urlCurrent);

		return jsonObjectBuilder.build();
	}

	
	/**
	 * Same flow as the entity overload, but builds a UTF-8 StringEntity from data with the given
	 * contentType. Null data sends no body and ignores contentType. The same POST, PUT or PATCH
	 * restriction applies when data is non-null.
	 */
	public JsonObject loadUrl(String sUrl, String method, String contentType, String data, Map<String, String> headers) throws MatrixException, IOException {
		URI url = null;
		try {
			url = new URI(sUrl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new MatrixException(e.getMessage());
		}
		System.out.println("GETTING HTTP METHOD : "+method);
		HttpRequestBase requestBase = null;
		switch (method) {
		case "GET":
			requestBase = new HttpGet(url);
			break;
		case "POST":
			requestBase = new HttpPost(url);
			break;
		case "PUT":
			requestBase = new HttpPut(url);
			break;
		case "DELETE":
			requestBase = new HttpDelete(url);
			break;
		case "OPTIONS":
			requestBase = new HttpOptions(url);
			break;
		case "HEAD":
			requestBase = new HttpHead(url);
			break;
		case "PATCH":
			requestBase = new HttpPatch(url);
			break;
		case "TRACE":
			requestBase = new HttpTrace(url);
			break;
		default:
	        throw new MatrixException("HTTP method '" + method + "' is NOT supported.");
		}
		
		if(null != headers){
			for (Map.Entry<String, String> entry : headers.entrySet()) {
			    requestBase.setHeader(entry.getKey(), entry.getValue());
			}
		}
        
        if(data != null) {
        	StringEntity entityToSend = new StringEntity(data, ENCODING);
        	entityToSend.setContentType(contentType);

        	((HttpEntityEnclosingRequestBase) requestBase).setEntity(entityToSend);
        	// Set after the caller's headers, so it replaces any Content-Type taken from the map.
        	requestBase.setHeader(entityToSend.getContentType());
    		System.out.println("Content-Type="+entityToSend.getContentType());
        }
        CloseableHttpResponse response = null;
        long startTime = System.nanoTime();
        long elapsedTimeInMilli = -1;
		
		try {
			response = _httpClient.execute(requestBase, _localContext);
			elapsedTimeInMilli = (System.nanoTime() - startTime) / 1000000;
		} catch(Exception e) {
			elapsedTimeInMilli = (System.nanoTime() - startTime) / 1000000;
			// On failure the raw data string is logged as the request data.
			_trace.info( buildQueryInfoTraces(method,url.toString(), data, elapsedTimeInMilli)) ;
			_trace.error("FAIL",e);
			e.printStackTrace();
			if (response != null) {
				response.close();
			}
			throw new MatrixException(e);
		}

		BufferedReader streamReader = null;
		JsonObjectBuilder jBuilderHeaders = JSON_BUILDER_FACTORY.createObjectBuilder();
        StringBuilder responseStrBuilder = new StringBuilder();
		String urlCurrent = sUrl;
		StatusLine statusLine = null;

        try {
			 statusLine = response.getStatusLine();
			 // a 204 response, or any other without an entity (HEAD, 304), has no content to read
			 if(statusLine.getStatusCode() != 204 && response.getEntity() != null) {
	            streamReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), ENCODING));
	            String inputStr = null;
	            while ((inputStr = streamReader.readLine()) != null) {
	                responseStrBuilder.append(inputStr).append("\n");
	            }
			 }
			printFullTransactionTraces(requestBase, data, response, responseStrBuilder.toString(), elapsedTimeInMilli);
            for (Header header : response.getAllHeaders()) {
            	 String name =header.getName();
                 String value =header.getValue();
                 if(name==null&& value==null) {
                	 break;
                 }
                 System.out.println(name+": "+value);
                 jBuilderHeaders.add(name, value);
            }
            
			// This takes the final URL of the page rendered after few redirections
			HttpUriRequest currentReq = (HttpUriRequest) _localContext.getAttribute("http.request");
			HttpHost currentHost = (HttpHost) _localContext.getAttribute("http.target_host");
			urlCurrent = (currentReq.getURI().isAbsolute()) ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());
		} catch(Exception e) {
			e.printStackTrace();
			throw new MatrixException(e);
		}
		finally {
			response.close();
		}

		JsonObjectBuilder jsonObjectBuilder = JSON_BUILDER_FACTORY.createObjectBuilder();
		jsonObjectBuilder.add(HTTPCODE, statusLine.getStatusCode());
		jsonObjectBuilder.add(HTTPRESPONSE, statusLine.getReasonPhrase());
		jsonObjectBuilder.add(HTTPBODY, responseStrBuilder.toString());
		jsonObjectBuilder.add(HTTPHEADERS, jBuilderHeaders);
		jsonObjectBuilder.add(HTTPURL, urlCurrent);

		return jsonObjectBuilder.build();
	}

	//QUERY INFO
	private String buildQueryInfoTraces(String method, String url, int statusCode, long elapsed, long contentLength ) {
		return "[QUERY INFO] " + "STATUS=" + statusCode + " METHOD=" + method + " URL=" + url + " ELAPSED=" + elapsed + " LENGTH=" + contentLength;
	}
    
	/**
	 * Failure variant: no status or length exists yet, so it logs the request data in their place.
	 */
	private String buildQueryInfoTraces(String method, String url, String requestData, long elapsed ) {
		return "[QUERY INFO] " + "METHOD=" + method + " URL=" + url + " DATA=" + requestData + " ELAPSED=" + elapsed;
	}
    //FULL REST with data
	private void printFullTransactionTraces(HttpRequestBase request, String requestData, CloseableHttpResponse response, String responseData, long elapsed) throws UnsupportedEncodingException, UnsupportedOperationException, IOException{
		// Collects request and response headers and both bodies, then chooses the log level from
		// the status class.
		String method=null;
		String url=null;
		long contentLength=0;
		StringList traces = new StringList();
		int statusCode = 0;
					
		url = request.getURI().toString();
		method = request.getMethod();
		statusCode = response.getStatusLine().getStatusCode(); 
		HttpEntity entityResponse = response.getEntity();

		if(entityResponse != null) {
			// getContentLength is negative when the length is unknown, as with chunked replies,
			// and the value stays 0 when there is no entity.
			contentLength = entityResponse.getContentLength();
		}

		for(Header h : request.getAllHeaders()) {
			traces.add("[REQUEST] " + "HEADER = " + h.toString());
		}
			
		traces.add("[REQUEST] " + "DATA   = " + requestData);
			
					
		for(Header h : response.getAllHeaders()) {
			traces.add("[RESPONSE] " + "HEADER = " + h.toString());
		}
			
		traces.add("[RESPONSE] " + "DATA   = " + responseData);
				
			
		// Integer division keeps the hundreds digit. For 204, 204 / 100 = 2, so the summary is
		// logged at info and the details at debug. For 302 (302 / 100 = 3) or 404, everything is
		// logged at error.
		if (statusCode / 100 == 2) {
			_trace.info( buildQueryInfoTraces(method, url, statusCode, elapsed, contentLength)) ;
			for (Iterator<String> iterator = traces.iterator(); iterator.hasNext();) {
				String s = iterator.next();
				_trace.debug(s);
			}
		} else {
			_trace.error( buildQueryInfoTraces(method, url, statusCode, elapsed, contentLength) );
			for (Iterator<String> iterator = traces.iterator(); iterator.hasNext();) {
				String s = iterator.next();
				_trace.error(s);
			}
		}
	}
	
	
	// Delegates to the default trust manager and logs validation failures
	private static class CheckingTrustManager implements X509TrustManager {

        private final X509TrustManager _tm;

        CheckingTrustManager(X509TrustManager tm) {
        	_tm = tm;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return _tm.getAcceptedIssuers();
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
            	_tm.checkClientTrusted(chain, authType);
            } catch (CertificateException e) {
            	_trace.debug("Catching certificate errors.");
            	throw e;
            }
        }

        /**
         * Each check logs and then rethrows the original CertificateException, so the wrapped
         * manager's verdict stands and a rejected chain is still rejected.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
            	_tm.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
            	_trace.debug("Catching certificate errors.");
            	throw e;
            }
        }
    }

	/**
	 * Returns the value of the first stored cookie whose name matches exactly and whose domain
	 * occurs anywhere inside cookieDomain, or null if none does. The domain test is a substring
	 * check, so a cookie for domain "h" also matches an argument such as "a.h".
	 */
	public String getCookieValue(String cookieDomain, String cookieNameToSearch) throws MalformedURLException, URISyntaxException {
		List<Cookie> cookies = _httpCookieStore.getCookies();
		for (Cookie ck : cookies) {
			if(cookieDomain.contains(ck.getDomain()) && cookieNameToSearch.equals(ck.getName())) {
				return ck.getValue();
			}
		}
		return null;
	}
}
