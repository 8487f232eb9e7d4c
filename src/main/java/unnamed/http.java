package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class http {
	public static HttpConnection open(String url) {
		HttpConnection con = null;
		try {
			String X_Online_Host = null;
			String url2 = null;
			int start_index = "http://".length();
			int end_index = url.indexOf('/', start_index);
			if( end_index < 0 ){
				X_Online_Host = url.substring(start_index);
				url2 = "";
			}else{
				X_Online_Host = url.substring(start_index, end_index);
				url2 = url.substring(end_index);
			}
			String proxyServer = "http://211.136.101.124:9203";
			con =  (HttpConnection)Connector.open(proxyServer + url2);
			con.setRequestProperty("X-Online-Host", X_Online_Host);
		} catch (Exception e) {
		}
		return con;
	}
	
	public static HttpConnection openWithOptions(String url, int bufferSize, boolean userSpecified) {
		return open(url);
	}
}
