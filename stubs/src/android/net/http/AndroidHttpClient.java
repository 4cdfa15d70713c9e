/*
 * Stand-in for the legacy platform class android.net.http.AndroidHttpClient (part of Android's
 * legacy Apache HTTP library, which android-all does not carry). It hands every call on to
 * Apache httpclient 4.5's DefaultHttpClient, set up with the given user agent. Only the members
 * the app calls: newInstance, getParams, execute(HttpUriRequest), close.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	private final DefaultHttpClient delegate;

	private AndroidHttpClient(DefaultHttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return new AndroidHttpClient(client);
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
