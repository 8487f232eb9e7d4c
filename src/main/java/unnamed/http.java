/*
 * Opens an HTTP connection through a gateway: the URL's host goes into an X-Online-Host header,
 * and its path is appended to the gateway address, which gateway looks up first in application and
 * then in system properties.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import cn.uc.application.app.WebClient;

class http {
	public static HttpConnection open(String url) {
		HttpConnection con = null;
		try {
			String X_Online_Host = null;
			String url2 = null;
			// Assumes a seven-character scheme prefix; with no slash after the host, the path is
			// empty.
			int start_index = "http://".length();
			int end_index = url.indexOf('/', start_index);
			if( end_index < 0 ){
				X_Online_Host = url.substring(start_index);
				url2 = "";
			}else{
				X_Online_Host = url.substring(start_index, end_index);
				url2 = url.substring(end_index);
			}
			String proxyServer = gateway("http://211.136.101.124:9203");
			con =  (HttpConnection)Connector.open(proxyServer + url2);
			con.setRequestProperty("X-Online-Host", X_Online_Host);
		} catch (Exception e) {
		}
		// On any exception, whatever connection was opened so far is returned, which may be null.
		return con;
	}
	
	/**
	 * The gateway address: the MIDlet property "gateway", else the system property "gateway",
	 * else the given default.
	 */
	private static String gateway(String fallback) {
		String value = WebClient.instance == null ? null : WebClient.instance.getAppProperty("gateway");
		if (value == null || value.length() == 0) {
			value = System.getProperty("gateway");
		}
		return value == null || value.length() == 0 ? fallback : value;
	}

	public static HttpConnection openWithOptions(String url, int bufferSize, boolean userSpecified) {
		return open(url);
	}
}
