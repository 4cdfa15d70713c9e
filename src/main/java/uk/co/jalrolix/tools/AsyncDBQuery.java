package uk.co.jalrolix.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads the page at params[0] with an HTTP GET and hands its body, decoded as UTF-8, to
 * onPostExecute and then to the OnPostExecuteListener.
 * On a failure the task cancels itself and onCancelled receives one of the CANCEL_* texts, which
 * goes to the OnCancelledListener. With no OnCancelledListener and no OnPostExecuteListener (a
 * subclass with its own onPostExecute), a network failure reaches onPostExecute as null.
 */
public class AsyncDBQuery extends AsyncTask<String, Integer, String> {

	public static final String CANCEL_ERROR_OPENING_CONNECTION = "Error opening the connection";
	public static final String CANCEL_HTTP_DISCONNECT = "The server closed the connection";
	public static final String CANCEL_IOEXCEPTION = "Error reading from the network";
	public static final String CANCEL_MALFORMED_URL = "Malformed address";
	public static final String CANCEL_NETWORK_TIMEOUT = "Network timeout";
	public static final String CANCEL_NO_INPUTSTREAM = "No answer from the server";
	public static final String CANCEL_UNSUPPORTED_ENCODING = "Unsupported encoding";
	public static final String CANCEL_USER = "Cancelled";

	private static final String TAG = "AsyncDBQuery";

	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private OnPostExecuteListener ope = null;
	private OnCancelledListener ocl = null;
	// Set when the task cancelled itself on a network failure, not through cancel() from outside.
	private volatile boolean failed = false;

	public interface OnPostExecuteListener {
		void executeOnPostExecute(String streamtostring);
	}

	public interface OnCancelledListener {
		void executeOnCancelled(String streamtostring);
	}

	public void setOnPostExecuteListener(OnPostExecuteListener listener) {
		this.ope = listener;
	}

	public void setOnCancelledListener(OnCancelledListener listener) {
		this.ocl = listener;
	}

	/**
	 * Returns the body, or the CANCEL_* reason after cancelling the task.
	 */
	@Override
	protected String doInBackground(String... params) {
		URL url;
		try {
			url = new URL(params[0]);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return cancelWith(CANCEL_MALFORMED_URL);
		}

		HttpURLConnection httpconn;
		try {
			httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setConnectTimeout(CONNECTION_TIMEOUT);
			httpconn.setReadTimeout(READ_TIMEOUT);
			httpconn.setInstanceFollowRedirects(true);
		} catch (IOException e) {
			e.printStackTrace();
			return cancelWith(CANCEL_ERROR_OPENING_CONNECTION);
		}

		InputStream inputstream;
		try {
			inputstream = httpconn.getInputStream();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			httpconn.disconnect();
			return cancelWith(CANCEL_NETWORK_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
			httpconn.disconnect();
			return cancelWith(CANCEL_NO_INPUTSTREAM);
		}

		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				if (isCancelled())
					break;
				sb.append(buffer, 0, n);
			}
			reader.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return cancelWith(CANCEL_UNSUPPORTED_ENCODING);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return cancelWith(CANCEL_NETWORK_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
			return cancelWith(CANCEL_IOEXCEPTION);
		} finally {
			httpconn.disconnect();
		}

		if (isCancelled())
			return CANCEL_USER;
		Log.d(TAG, "downloaded " + sb.length() + " chars from " + params[0]);
		return sb.toString();
	}

	/**
	 * A task the user already cancelled reports CANCEL_USER instead of the network error.
	 */
	private String cancelWith(String reason) {
		if (isCancelled())
			return CANCEL_USER;
		Log.d(TAG, "cancelled: " + reason);
		failed = true;
		cancel(false);
		return reason;
	}

	@Override
	protected void onPostExecute(String streamtostring) {
		if (ope != null)
			ope.executeOnPostExecute(streamtostring);
	}

	/**
	 * A cancel() from outside reaches the listener as CANCEL_USER, whatever doInBackground returned.
	 */
	@Override
	protected void onCancelled(String reason) {
		if (!failed)
			reason = CANCEL_USER;
		if (ocl != null)
			ocl.executeOnCancelled(reason);
		else if (failed && ope == null)
			onPostExecute(null);
	}
}
