/*
 * Performs one-shot HTTP requests through HttpURLConnection and returns each response body whole,
 * in memory. The request methods all end in the four-argument getConnection, which picks a proxy
 * with getProxy, applies fixed timeouts, a browser User-Agent, optional headers and an optional
 * body, and follows 301/302 by recursion; any status other than 2xx, 301/302 or 304 yields null.
 * getAndRead then hands the connection's stream to readStream, which unpacks a gzip body and
 * reports running progress to a TinyCallback. disableCertificates and enableCertificates swap the
 * JVM-wide default HTTPS socket factory through the saved-factory field.
 */
package com.evmerex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * <ul>
 *	<li> TinyHttp.java </li>
 *	<li> Non-Persistent HTTP Connections </li>
 * </ul> 
 *	
 */
public class TinyHttp {

	/**
	 * Wrapped and returned when no connection is made, so callers get a zero-length buffer instead
	 * of null.
	 */
	private static final byte[] EMPTY = new byte[0];
	/**
	 * The two leading bytes of a gzip stream; readStream compares the first two body bytes against
	 * them.
	 */
	private static final byte[] GZIP_MAGIC = new byte[] { 0x1f, (byte) 0x8b };
	/**
	 * Holds the default HTTPS factory that was in place before disableCertificates, until
	 * enableCertificates restores it; null means nothing is saved.
	 */
	private static SSLSocketFactory savedSSLFactory = null;
	/**
	 * Used by the getAndRead overloads that take no callback, and whenever a null callback is
	 * passed.
	 */
	private static TinyCallback callback = new StubTinyCallback();
	private static final SimpleDateFormat sdf;

	//Required by the HTTP Protocol. All HTTP clocks MUST be GMT
	static {
		sdf = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss zzz");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/*
	 * Begin Get Connections
	 */
	private static URLConnection getConnection(final String url) throws IOException {
		return getConnection(url, null, "GET", null);
	}

	private static URLConnection getConnection(final String url, Map<String, String> headers) throws IOException {
		return getConnection(url, headers, "GET", null);
	}

	private static URLConnection getConnection(final String url, final String method) throws IOException {
		return getConnection(url, null, method, null);
	}

	private static URLConnection getConnection(final String url, final String method, final ByteBuffer data) throws IOException {
		return getConnection(url, null, method, data);
	}

	@SuppressWarnings("unused")
	private static URLConnection getConnection(final String url, Map<String, String> headers, final String method) throws IOException {
		return getConnection(url, headers, method, null);
	}

	/**
	 * Redirects reuse the same method, headers and body, so a POST stays a POST on the next hop.
	 */
	private static URLConnection getConnection(String url, Map<String, String> headers, final String method, final ByteBuffer data) throws IOException {
		// A null url becomes empty, which new URL rejects with MalformedURLException, an
		// IOException.
		url = url == null ? "" : url.trim();
		final URL latestUrl = new URL(url);
		final Proxy prox = getProxy(url);
		// This static setter changes redirect following for every HttpURLConnection in the JVM,
		// not only this one.
		HttpURLConnection.setFollowRedirects(true);
		final HttpURLConnection con = (HttpURLConnection) latestUrl.openConnection(prox);
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/601.7.7 (KHTML, like Gecko) Version/9.1.2 Safari/601.7.7");
		// Connect timeout is 5000 ms; the read timeout is doubled to 10000 ms.
		final int timeout = 5*1000;
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout*2);
		con.setRequestMethod(method);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setInstanceFollowRedirects(true);
		// The length is taken from the whole backing array, so data must be array-backed and its
		// full array, whatever its position or limit, is the body written below.
		if(data != null) {
			con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			con.setRequestProperty("Content-Length", "" + data.array().length);
		}
		if(headers != null && headers.size() > 0) {
			final Set<String> keys = headers.keySet();
			for(String key: keys) {
				con.setRequestProperty(key, headers.get(key));
			}
		}
		// Request properties must be set before connect; the body is written after it, and
		// getResponseCode then completes the exchange.
		con.connect();
		if(data != null) {
			final OutputStream out = con.getOutputStream();
			out.write(data.array());
			out.flush();
		}
		// Example: 204 returns con, 302 with a Location follows it, and 404 or 500 falls through
		// to null, which callers turn into an empty buffer, an empty map or 0.
		final int statusCode = con.getResponseCode();
		if(statusCode >= 200 && statusCode < 300) {
			return con;
		} else if(statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
				statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			// The connection already follows redirects itself, so this branch is reached mainly
			// when it declines to, such as a switch between http and https; Location must be
			// absolute for new URL to accept it.
			final String redirect = con.getHeaderField("Location");
			if(con.getHeaderFields().containsKey("Cookie")) {
				headers.put("Cookie", con.getHeaderField("Cookie"));
			}
			return getConnection(redirect, headers, method, data);
		}
		else if(statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
			return con;
		}
		return null;
	}
	/*
	 * End Get Connections
	 */

	/*
	 * Fetch data from an HTTP connection.
	 */
	public static ByteBuffer getAndRead(final String url) throws IOException {
		return getAndRead(url, null, "GET", null, callback);
	}

	public static ByteBuffer getAndRead(final String url, final String method) throws IOException {
		return getAndRead(url, null, method, null, callback);
	}

	public static ByteBuffer getAndRead(final String url, final String method, final ByteBuffer data) throws IOException {
		return getAndRead(url, null, method, data, callback);
	}
	
	public static ByteBuffer getAndRead(final String url, final String method, final ByteBuffer data, final TinyCallback callback) throws IOException {
		return getAndRead(url, null, method, data, callback);
	}
	
	public static ByteBuffer getAndRead(final String url, Map<String, String> headers) throws IOException {
		return getAndRead(url, headers, "GET", null, callback);
	}
	
	public static ByteBuffer getAndRead(final String url, final TinyCallback callback) throws IOException {
		return getAndRead(url, null, "GET", null, callback);
	}

	public static ByteBuffer getAndRead(final String url, final String method, final TinyCallback callback) throws IOException {
		return getAndRead(url, null, method, null, callback);
	}
	
	public static ByteBuffer getAndRead(final String url, Map<String, String> headers, final TinyCallback callback) throws IOException {
		return getAndRead(url, headers, "GET", null, callback);
	}
	
	/**
	 * Resolves the callback, opens the connection, takes Content-Length as the expected size and
	 * reads the whole body; a missing or non-numeric header leaves the size at -1.
	 */
	public static ByteBuffer getAndRead(final String url,  Map<String, String> headers, final String method, final ByteBuffer data, final TinyCallback callback) throws IOException {
		TinyCallback callBk = callback;
		if(callback == null)
			callBk = TinyHttp.callback; 
		final URLConnection connection = getConnection(url, headers, method, data);
		long length = -1;
		if(connection != null && connection.getHeaderFields() != null) {
			try { length = Long.parseLong(connection.getHeaderField("Content-Length")); } catch(Exception e) {}
		}
		// A non-success status gives an empty buffer rather than null or an exception.
		if(connection == null) {
			return ByteBuffer.wrap(EMPTY);
		} else {
			return readStream(connection.getInputStream(), length, callBk);
		}
	}

	public static Map<String, List<String>> getHeaders(final String url) throws IOException {
		// HEAD asks for headers only; an unhandled status gives an empty map.
		final URLConnection connection = getConnection(url, "HEAD");
		return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
	}

	public static long fetchLastModified(final String url) throws IOException {
		final URLConnection connection = getConnection(url, "HEAD");
		// Both an unhandled status and a response without Last-Modified give 0.
		return connection == null ? 0 : connection.getLastModified();
	}
	
	/*
	 * Private helper routines.
	 */
	private static ByteBuffer readStream(final InputStream is, final TinyCallback callback) throws IOException {
		return readStream(is, -1, callback);
	}

	private static ByteBuffer readStream(final InputStream is, final long expectedLength, final TinyCallback callback) throws IOException {
		// The pushback buffer lets the bytes read for sniffing be put back, so the copy loop still
		// sees them.
		PushbackInputStream pbis = new PushbackInputStream(is, 8);
		byte[] header = new byte[2];
		// read is -1 on an empty body, leaving header zeroed so it cannot match, or 1, in which
		// case only that byte is unread.
		int read = pbis.read(header);
		if (Arrays.equals(GZIP_MAGIC, header)) {
			pbis.unread(header);
			// The whole gzip stream goes to FileUtil.gunzip, and the returned bytes replace the
			// network stream for the rest of the read.
			ByteArrayInputStream in = new ByteArrayInputStream(FileUtil.gunzip(pbis));
			pbis = new PushbackInputStream(in, 8);
		} else if (read > 0) {
			pbis.unread(header, 0, read);
		}
		header = new byte[8];
		read = pbis.read(header);
		if (read > 0) {
			pbis.unread(header, 0, read);
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] data = new byte[8192];
		int ret;
		// Progress gets the running total, e.g. a 20000-byte body read in full 8192-byte chunks
		// reports 8192, 16384, then 20000, each against expectedLength, which stays -1 when
		// unknown.
		while ((ret = pbis.read(data)) != -1) {
			baos.write(data, 0, ret);
			callback.progress(baos.size(), expectedLength);
		}
		// The buffer starts at position 0 with its limit at the body length, and is set to
		// little-endian order for callers that read multi-byte values.
		return ByteBuffer.wrap(baos.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
	}


	/**
	 *<ul>
	 * <li> getProxy(String url) </li>
	 * <li> Uses {@link ProxySelector} to select the proxy for a given URL </li>
	 * <li> Enables the system proxy settings before selecting </li>
	 * </ul>
	 *
	 * @param url "The URL for which to select proxies. Must be an absolute URL [scheme]://[authority][path]"
	 * @return The first selected proxy with an address, or {@link Proxy#NO_PROXY}
	 */
	public static Proxy getProxy(final String url) {
		// Sets the JVM-wide property on every call, before the default selector is consulted.
		System.setProperty("java.net.useSystemProxies", "true");
		List<Proxy> proxies = null;
		try {
			// A malformed URI only prints a stack trace; proxies stays null and NO_PROXY is
			// returned.
			proxies = ProxySelector.getDefault().select(new URI(url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		if(proxies != null) {
			for (Proxy proxy: proxies) {
				// A DIRECT entry has a null address, so it is skipped in favour of the first real
				// proxy; a list holding only DIRECT entries ends in NO_PROXY.
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				if (addr != null) {
					return proxy;
				}
			}
		}
		return Proxy.NO_PROXY;
	}

	/**
	 * <ul>
	 * 	<li> disableCertificates() </li>
	 *  <li> Installs an SSL factory that validates certificates with the platform's default trust managers </li>
	 * </ul>
	 */
	public static synchronized void disableCertificates() {
		// Any exception leaves the default factory as it was at that point and is not reported.
		try {
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store, so
			// certificates are still checked against it.
			tmf.init((KeyStore) null);
			final SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			// Only a call made while nothing is saved stores the factory, so repeated calls keep
			// the earlier default rather than one installed here.
			if(savedSSLFactory == null) {
				savedSSLFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {}
	}

	public static synchronized void enableCertificates() {
		try {
			// If nothing was saved this passes null, which the setter rejects with
			// IllegalArgumentException; the catch swallows it and the current factory stays
			// installed.
			HttpsURLConnection.setDefaultSSLSocketFactory(savedSSLFactory);
			savedSSLFactory = null;
		} catch (Exception e) {}
	}

}
