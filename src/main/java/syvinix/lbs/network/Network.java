package syvinix.lbs.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connectivity check and HTTP requests to the portal. Requests run on their own thread; results
 * are delivered on the main thread.
 */
public class Network {

	private static final int TIMEOUT_MILLIS = 15000;

	public interface HttpResult {
		void OnSuccess(String result);
		void OnError(String result);
	}

	public static boolean IsConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * A 2xx reply gives OnSuccess with its body; any other reply gives OnError with its body, and
	 * a failed connection OnError with the error's text. The result may be null.
	 */
	public static void SendRequest(final String url, final String method, final HttpResult result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isSuccess = false;
				String body;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					int code = connection.getResponseCode();
					isSuccess = code >= 200 && code < 300;
					body = readAll(isSuccess ? connection.getInputStream() : connection.getErrorStream());
					connection.disconnect();
				} catch (Exception e) {
					body = String.valueOf(e.getMessage());
				}
				Deliver(result, isSuccess, body);
			}
		}, "MT_LWP_HTTP_REQUEST").start();
	}

	/**
	 * Hands a result to the main thread.
	 */
	static void Deliver(final HttpResult result, final boolean isSuccess, final String body) {
		if (result == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isSuccess) {
					result.OnSuccess(body);
				} else {
					result.OnError(body);
				}
			}
		});
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}
}
