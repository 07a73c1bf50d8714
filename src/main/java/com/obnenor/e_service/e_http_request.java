/*
 * Sends one HTTP or HTTPS GET or POST request through HttpURLConnection and buffers the whole
 * response body in memory. Callers set the target and options through the setters, then call
 * request(), which returns true only after an HTTP 200 response whose body was read without an
 * exception. getResponse() then returns the bytes. A SecurityException in either the connect or
 * the read phase sets a flag that isPermissionsBlock() reports.
 */
package com.obnenor.e_service;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class e_http_request {
	// protocol
	public static int PROTOCOL_HTTP = 0x00;
	public static int PROTOCOL_HTTPS = 0x01;

	// method
	public static int METHOD_GET = 0x00;
	public static int METHOD_POST = 0x01;

	// request
	private String server = "";
	private int port = 0;
	/**
	 * setProtocol keeps this at one of the two protocol constants by ignoring any other value.
	 */
	private int protocol = e_http_request.PROTOCOL_HTTP;
	private String path = "";
	private String method = "GET";
	private String agent = "android";
	private String conn = "close";
	private String content_type = "";
	private byte[] requestData = null;
	private byte[] responseData = null;
	/**
	 * A value of zero means the matching timeout is never set on the connection.
	 */
	private int timeout = 0;
	private int timeoutRead = 0;

	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	boolean permissions_blocked = false;
	public boolean isPermissionsBlock() {
		return permissions_blocked;
	}

	public void setTimeout(int timeoutValue) {
		timeout = timeoutValue;
	}
	public void setTimeoutRead(int timeoutValue) {
		timeoutRead = timeoutValue;
	}

	/**
	 * Any value other than the two method constants leaves the current method unchanged.
	 */
	public void setMethod(int methodType) {
		if (methodType == e_http_request.METHOD_GET) method = "GET";
		if (methodType == e_http_request.METHOD_POST) method = "POST";
	}

	public void setServer(String serverName) {
		server = serverName;
	}

	public void setPort(int portNumber) {
		port = portNumber;
	}

	public void setProtocol(int protocolType) {
		if (protocolType == e_http_request.PROTOCOL_HTTP || protocolType == e_http_request.PROTOCOL_HTTPS)
			protocol = protocolType;
	}

	public void setPath(String pathValue) {
		path = pathValue;
	}

	public void setAgent(String agentName) {
		agent = agentName;
	}

	public void setData(byte[] data) {
		requestData = data;
	}

	public boolean request() {
		String portString = "";
		// A port of zero or less is left out of the URL, while 8080 gives ":8080" after the host.
		if (port > 0) portString = ":" + String.valueOf(port);
		
		String protocolString = "http://";
		if (protocol == e_http_request.PROTOCOL_HTTPS) protocolString = "https://";
		
		boolean result = false;

		try {

			String reqStr = "";
			if (method.equals("POST")) {
				reqStr = protocolString + server + portString + "/" + path;
				connection = (HttpURLConnection) new URL(reqStr).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
			} else {
				if (requestData != null) {
					// GET data is turned into text with the platform default charset and appended
					// as the query string exactly as given.
					reqStr = protocolString + server + portString + "/" + path + "?" + (new String(requestData));
					connection = (HttpURLConnection) new URL(reqStr).openConnection();
				} else {
					reqStr = protocolString + server + portString + "/" + path;
					connection = (HttpURLConnection) new URL(reqStr).openConnection();
				}
				
				connection.setRequestMethod("GET");
			}
			
			// timeout sets both the connect and read limits, and a nonzero timeoutRead then
			// overrides only the read limit.
			if (timeout != 0) {
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
			}
			if (timeoutRead != 0) {
				connection.setReadTimeout(timeoutRead);
			}

			connection.setRequestProperty("User-Agent", agent);

			if (conn.length() > 0)
				connection.setRequestProperty("Connection", conn);

			if (content_type.length() > 0)
				connection.setRequestProperty("Content-Type", content_type);

			connection.connect();

			// The body is written after connect(), and the stream is closed in the finally block
			// below.
			if (method.equals("POST") && requestData != null) {
				outputStream = connection.getOutputStream();
				outputStream.write(requestData);
			}

			int responseCode = connection.getResponseCode();

			// On 200, responseData is cleared so the fetch below starts empty instead of appending
			// to an earlier response.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				result = false;
				connection.disconnect();
				return result;
			} else
				responseData = null;
			
		} catch (SecurityException se) {
			result = false;
			permissions_blocked = true;
			return result;
		} catch (Exception e) {
			if (connection != null)
				connection.disconnect();
			return result;
		}

		// fetch
		try {
			inputStream = connection.getInputStream();

			connection.getContentType();

			int len = connection.getContentLength();
			// With a known Content-Length, each chunk read is appended by copying into a new
			// array. A length of 10 read as 6 and then 4 grows responseData to 6 and then 10
			// bytes. If the stream ends early, the loop stops and the partial data is kept.
			if (len > 0) {
				int actual = 0;
				int bytesread = 0;
				byte[] data = new byte[len];
				while ((bytesread != len) && (actual != -1)) {
					actual = inputStream.read(data, bytesread, len - bytesread);
					if (actual < 0)
						break;
					int offset = 0;
					if (responseData != null)
						offset = responseData.length;
					byte[] newResponseData = new byte[offset + actual];
					if (responseData != null) {
						System.arraycopy(responseData, 0, newResponseData, 0, responseData.length);
					}
					if (actual > 0) {
						System.arraycopy(data, bytesread, newResponseData, offset, actual);
					}
					responseData = newResponseData;
					bytesread += actual;
				}
			} else {
				// A length of -1 (unknown) or 0 reads one byte at a time until end of stream,
				// reallocating the array for every byte.
				int ch;

				byte[] data = new byte[1];
				while ((ch = inputStream.read()) != -1) {
					// read() yields 0..255. The cast maps, for example, 200 to -56.
					data[0] = (byte) ch;

					int offset = 0;
					if (responseData != null)
						offset = responseData.length;

					byte[] newResponseData = new byte[offset + 1];
					if (responseData != null) {
						System.arraycopy(responseData, 0, newResponseData, 0, responseData.length);
					}
					System.arraycopy(data, 0, newResponseData, offset, 1);
					responseData = newResponseData;
				}
			}

			result = true;
			
		} catch (SecurityException se) {
			result = false;
			permissions_blocked = true;
		} catch (Exception e) {
			
		} finally {
			// Each close has its own try, so a failure in one still lets the later ones run.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {

			}

			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {

			}

			try {
				if (connection != null)
					connection.disconnect();
			} catch (Exception e) {

			}
		}

		return result;
	}

	/**
	 * Returns null before any 200 response, or when the body was empty.
	 */
	public byte[] getResponse() {
		return responseData;
	}
}
