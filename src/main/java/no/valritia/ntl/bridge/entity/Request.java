package no.valritia.ntl.bridge.entity;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import no.valritia.ntl.utils.InternetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP request described by JSON under the keys target, body, headers and authorization.
 * getConnection turns it into an HttpURLConnection.
 */
public class Request  {

	/**
	 * URL and other target connection information
	 */
	public static final String TARGET = "target";
	/**
	 * Getter for the target for this request
	 */
	public Target getTarget() {
		return this.target;
	}
	/**
	 * Setter for the target of this request
	 */
	public void setTarget(Target target) {
		this.target = target;
	}
    /**
     * Transmitted body parameters
     */
    public static final String BODY = "body";
	/**
	 * Update the Body of this request
	 */
	public void setBody(Body body) {
		this.body = body;
	}
	/**
	 * Getter for the Body of this request
	 */
	public Body getBody() {
		return this.body;
	}
    /**
     * Transmitted headers
     */
    public static final String HEADERS = "headers";
	/**
	 * Setter for headers sent in this request
	 */
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
	/**
	 * Getter for headers sent in this request
	 */
	public HashMap<String, String> getHeaders() {
		return this.headers;
	}

	/**
	 * Authorization configuration for this request
	 */
	public static final String AUTHORIZATION = "authorization";
	/**
	 * A setter for the authorization object for this request
	 */
	public void setAuthorization(Authorization authorization) {
		this.authorization = authorization;
	}

	/**
	 * A getter for the authorization object for this request
	 */
	public Authorization getAuthorization() {
		return this.authorization;
	}

	/**
	 * Defaults when a key is absent: method GET, timeout 0 and no Content-Type.
	 */
	private static class Target {
		public static final String URL = "url";
		public static final String METHOD = "method";
		public static final String REQUEST_TIMEOUT = "request_timeout";
		public static final String CONTENT_TYPE = "content_type";

		private String url = "";
		private String method = "GET";
		private int request_timeout = 0;
		private String content_type = "";
		/**
		 * NullSafe converter for JSON objects representing a
		 * target for http request
         */
		public static Target fromJson(JSONObject json) {
			if (json == null) return null;
			Target target = new Target();
			if (json.has(URL)) {
				target.setUrl(json.optString(URL));
			}
			if (json.has(METHOD)) {
				target.setMethod(json.optString(METHOD));
			}
			if (json.has(REQUEST_TIMEOUT)) {
				target.setRequest_timeout(json.optInt(REQUEST_TIMEOUT));
			}
			if (json.has(CONTENT_TYPE)) {
				target.setContent_type(json.optString(CONTENT_TYPE));
			}
			return target;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public int getRequest_timeout() {
			return request_timeout;
		}

		public void setRequest_timeout(int request_timeout) {
			this.request_timeout = request_timeout;
		}

		public String getContent_type() {
			return content_type;
		}

		public void setContent_type(String content_type) {
			this.content_type = content_type;
		}

		public String getUrl() {
			return url;
		}

		public String getMethod() {
			return method;
		}
	}

	private static class Body {
		public static final String CONTENT_TYPE = "content_type";
		public static final String ENCODING = "encoding";
		public static final String PARAMETERS = "parameters";
		public static final String ATTACHMENTS = "attachments";
		public static final String CUSTOM_HEADERS = "custom_headers";

		private String content_type = "";
		private String encoding = "UTF-8";
		private HashMap<String, String> parameters = new HashMap<String, String>();
		private HashMap<String, String> attachments = new HashMap<String, String>();
		private HashMap<String, String> custom_headers = new HashMap<String, String>();
		/**
		 * NullSafe converter for JSONObject to a Body object.
         */
		public static Body fromJson(JSONObject json) {
			if (json == null) return null;
			Body body = new Body();
			if (json.has(CONTENT_TYPE)) {
				body.setContent_type(json.optString(CONTENT_TYPE));
			}
			if (json.has(ENCODING)) {
				body.setEncoding(json.optString(ENCODING));
			}
			if (json.has(PARAMETERS)) {
				// Parameters and custom headers are read as [{key, value}] entries. Attachments
				// are read as [{name, path}] entries.
				body.setParameters(jsonArrayToHashMap(json.optJSONArray(PARAMETERS), Request.KEY, Request.VALUE));
			}
			if (json.has(ATTACHMENTS)) {
				body.setAttachments(jsonArrayToHashMap(json.optJSONArray(ATTACHMENTS), NAME, PATH));
			}
			if (json.has(CUSTOM_HEADERS)) {
				body.setCustom_headers(jsonArrayToHashMap(json.optJSONArray(CUSTOM_HEADERS), Request.KEY, Request.VALUE));
			}
			return body;
		}

		public String getContent_type() {
			return content_type;
		}

		public void setContent_type(String content_type) {
			this.content_type = content_type;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}

		public HashMap<String, String> getParameters() {
			return parameters;
		}

		public void setParameters(HashMap<String, String> parameters) {
			this.parameters = parameters;
		}

		public HashMap<String, String> getAttachments() {
			return attachments;
		}

		public void setAttachments(HashMap<String, String> attachments) {
			this.attachments = attachments;
		}

		public HashMap<String, String> getCustom_headers() {
			return custom_headers;
		}

		public void setCustom_headers(HashMap<String, String> custom_headers) {
			this.custom_headers = custom_headers;
		}
	}

	private static class Authorization {
		public static final String AUTHORIZATION_HEADER = "authorization_header";

		private String authorization_header = "";

		/**
		 * NullSafe converter for JSONObjects representing
		 * an http request authorization object to an
		 * Authorization object
         */
		public static Authorization fromJson(JSONObject json) {
			if (json == null) return null;
			Authorization authorization = new Authorization();
			if (json.has(AUTHORIZATION_HEADER)) {
				authorization.setAuthorization_header(json.optString(AUTHORIZATION_HEADER));
			}
			return authorization;
		}

		public String getAuthorization_header() {
			return authorization_header;
		}

		public void setAuthorization_header(String authorization_header) {
			this.authorization_header = authorization_header;
		}
	}

	public static final String VALUE = "value";
	public static final String KEY = "key";
	public static final String PATH = "path";
	public static final String NAME = "name";



	private Target target;
	private Body body = new Body();
	private HashMap<String, String> headers = new HashMap<String, String>();
	private Authorization authorization = new Authorization();

	public Request() {}

	public Request(JSONObject data) {
		// Each part is replaced only when its key is present. Otherwise body and authorization
		// stay empty objects and target stays null, so getConnection returns null.
		if (data.has(TARGET)) this.setTarget(Target.fromJson(data.optJSONObject(TARGET)));
		if (data.has(BODY)) this.setBody(Body.fromJson(data.optJSONObject(BODY)));
		if (data.has(HEADERS)) this.setHeaders(jsonArrayToHashMap(data.optJSONArray(HEADERS), KEY, VALUE));
		if (data.has(AUTHORIZATION)) this.setAuthorization(Authorization.fromJson(data.optJSONObject(AUTHORIZATION)));
	}
	/**
	 * Utility method converting a simple JSON array to a HashMap. Will ignore non-object entries
	 * and objects missing either column for this conversion. If the input JSONArray is null or
	 * empty, the resulting HashMap will also be empty, but &lt;code&gt;null&lt;/code&gt; will
	 * never be returned.
	 * @param source
	 * - The JSONArray to build the map from
	 * @param keyColumn
	 * - The column name in the <code>source</code> object where the key is stored
	 * @param valueColumn
	 * - The column name in the <code>source</code> object where the value is stored
	 * @return
	 * - A new HashMap<String,String>
     */
	private static HashMap<String, String> jsonArrayToHashMap(JSONArray source, String keyColumn, String valueColumn) {
		HashMap<String, String> result = new HashMap<String, String>();
		if (source == null) return result;
		for (int i = 0; i < source.length(); i++) {
			JSONObject current = source.optJSONObject(i);
			// Entries that are not objects, or that lack either column, are skipped. optString
			// turns non-string values into text.
			if (current == null || !current.has(keyColumn) || !current.has(valueColumn)) continue;
			// On a duplicate key the later entry overwrites the earlier one.
			result.put(current.optString(keyColumn), current.optString(valueColumn));
		}
		return result;
	}

	/**
	 * Builds an HttpUrlConnection from this configuration object and writes the body to its
	 * output stream. If the target URL is empty, the returned connection object will be null.
	 * @return
	 * - An HttpUrlConnection, or null if there is no target URL.
     */
	public HttpURLConnection getConnection() throws Exception {
		// Callers must check for null. A request without a target, or with an empty URL, opens no
		// connection.
		if (target == null || TextUtils.isEmpty(target.getUrl())) return null; // We need to have somewhere to connect to
		URL url = new URL(target.getUrl());
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		//Method
		conn.setRequestMethod(target.getMethod());
		//Timeouts
		conn.setConnectTimeout(target.getRequest_timeout());
		// The same request_timeout, in milliseconds, bounds both connecting and reading. The
		// default 0 means neither ever times out.
		conn.setReadTimeout(target.getRequest_timeout());
		//Cache and input settings
		conn.setUseCaches(false);
		conn.setDoInput(true);
		// The match is exact and case-sensitive. Only "POST" and "PUT" send a body, so "post" goes
		// out without one.
		if ("POST".equals(target.getMethod()) || "PUT".equals(target.getMethod())) {
			conn.setDoOutput(true);
		}
		if (!TextUtils.isEmpty(target.getContent_type())) {
			conn.setRequestProperty("Content-Type", target.getContent_type());
		}
		if (!TextUtils.isEmpty(authorization.getAuthorization_header())) {
			conn.addRequestProperty("Authorization", authorization.getAuthorization_header());
		}
		// These headers are set after Content-Type and Authorization, so an entry with either name
		// replaces the value set above.
		for (String key : headers.keySet()) {
			conn.setRequestProperty(key, headers.get(key));
		}
		// Requests without output return here, before the output stream is opened.
		if (!conn.getDoOutput()) return conn; // No body to write
		//Set up the body
		String boundary = "===" + System.currentTimeMillis() + "===";
		String charSet = body.getEncoding();
		final OutputStream out = conn.getOutputStream();
		// The query string is written through this UTF-8 writer. charSet is passed to
		// InternetUtils, which writes headers and file parts straight to out.
		final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.write(InternetUtils.getQuery(body.getParameters(), charSet));
		// Flushing here puts the query bytes in the stream before the headers and file parts that
		// bypass the writer.
		writer.flush();
		for (String key : body.getCustom_headers().keySet()) {
			InternetUtils.addHeaderField(key, body.getCustom_headers().get(key), out, charSet);
		}

		for (String key : body.getAttachments().keySet()) {
			// Each attachment maps a part name to a file path.
			InternetUtils.addFilePart(key, new File(body.getAttachments().get(key)), out, boundary, charSet);
		}
		// Closing the writer also closes out, so this must come after every part is written.
		writer.close();

		return conn;
	}
}
