/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient, which API 35 no longer ships.
 * It hands every request to Apache's DefaultHttpClient (getParams and execute are its own) and
 * only adds the user agent and close().
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class AndroidHttpClient extends DefaultHttpClient {

	/**
	 * Sets only the user agent; the platform version also sets timeouts.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		return client;
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
