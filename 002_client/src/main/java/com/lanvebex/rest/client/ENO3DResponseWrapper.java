/*
 * Keeps a response's status code, reason phrase, body text and headers as plain fields, so they
 * can be read repeatedly after the HTTP response is closed. A wrapper is built from a live Apache
 * response by reading its entity into a string, from a JSON object with keys responsecode,
 * responsemessage, body and responseheaders, or from raw values. toJson writes those same four
 * keys, so its output fits the JSON constructor, and toResponse rebuilds a JAX-RS Response from
 * the fields.
 */
package com.lanvebex.rest.client;

import jakarta.json.Json;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * store http response for further consumption - if client consume it, it cannot
 * be read later
 * 
 */
public class ENO3DResponseWrapper {

	private int statusCode = 0;

	private String reasonPhrase = "";

	private String body = null;

	/**
	 * Keyed by header name, so repeated names keep only the last value.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();

	private static Logger _trace = LoggerFactory.getLogger(ENO3DResponseWrapper.class);

	public ENO3DResponseWrapper(CloseableHttpResponse httpResponse) {
		try {
			this.statusCode = httpResponse.getStatusLine().getStatusCode();
			this.reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
			// Reading the entity to a string consumes it. On any failure the error is logged, and
			// fields not yet set keep their defaults (0, "", null).
			this.body = httpResponse.getEntity() == null ? null : EntityUtils.toString(httpResponse.getEntity());

			for (Header header : httpResponse.getAllHeaders()) {
				headers.put(header.getName(), header.getValue());
			}

		} catch (Exception e) {
			_trace.error("Catching Exception", e);
		}
	}

	public ENO3DResponseWrapper(JsonObject response) {
		// Follows the JSON-P API: a missing key or wrong type throws instead of defaulting, and
		// every header value must be a JSON string or the cast below fails.
		this.statusCode = response.getInt("responsecode");
		this.reasonPhrase = response.getString("responsemessage");
		this.body = response.getString("body");

		JsonObject responseheaders = response.getJsonObject("responseheaders");

		for (Entry<String, JsonValue> item : responseheaders.entrySet()) {
			String key = item.getKey();
			String value = ((JsonString) item.getValue()).getString();
			headers.put(key, value);
		}
	}

	/**
	 * Headers stay empty with this constructor.
	 */
	public ENO3DResponseWrapper(int statusCode, String reasonPhrase, String body) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.body = body;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * The body must parse as a JSON object whose value for name is a string; parse and type errors
	 * propagate to the caller.
	 */
	public String getAttribute(String name) {
		JsonObject bodyAsJson = getBodyAsJson();
		String value = bodyAsJson.getString(name);
		return value;
	}

	@Deprecated
	public JsonObject getBodyAsJson() {
		// A null body throws here, since the reader needs a non-null string.
		JsonReader jsonReader = Json.createReader(new StringReader(this.body));
		JsonObject bodyJson = jsonReader.readObject();
		jsonReader.close();
		return bodyJson;
	}

	public Response toResponse() {
		Response.ResponseBuilder builder = Response.status(this.statusCode);
		builder.entity(this.body);

		for (Entry<String, String> c : headers.entrySet()) {
			builder.header(c.getKey(), c.getValue());

		}
		return builder.build();
	}

	public HashMap<String, String> getHeaders() {
		// Returns the live map, so changes made by callers alter this wrapper.
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	public void addHeader(String key, String value) {
		this.headers.put(key, value);

	}

	public String getBodyAsString() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Deprecated
	public JsonObject toJson() {
		JsonObjectBuilder headerNode = Json.createObjectBuilder();
		String entityString = "";
		try {
			// A 204 status or null body is written as "", so the JSON constructor reads back ""
			// rather than null.
			if (statusCode != 204 && body != null) {
				entityString = body;
			}

			for (Entry<String, String> entry : this.headers.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// The loop stops entirely at an entry whose key and value are both null; any
				// exception from add also ends it, keeping the headers added so far while the
				// object is still built.
				if (key == null && value == null) {
					break;
				}
				_trace.debug(key + ": " + value);
				// may fail if "null" is set in header and value
				headerNode.add(key, value);
			}
		} catch (Exception e1) {
			_trace.error("Catching Exception", e1);
		}

		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("responsecode", this.statusCode);
		builder.add("responsemessage", this.reasonPhrase);
		builder.add("body", entityString);
		builder.add("responseheaders", headerNode);

		return builder.build();
	}
}
