package syvinix.lbs.network;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.net.URLEncoder;

import syvinix.lbs.location.LocationService;
import syvinix.lbs.utils.AppConfig;
import syvinix.lbs.utils.Preferences;
import syvinix.lbs.utils.UrlBuffer;

/**
 * Reports events to the portal: a GET to the event registration address with the event, the
 * device and the last fix as query values.
 */
public class MugApi {

	private Context _context;
	private String _description;

	public MugApi(Context context, String description) {
		_context = context;
		_description = description;
	}

	public void SendSosEvent(Network.HttpResult result) {
		sendEvent("SOS", "", result);
	}

	public void SendManDownEvent(Network.HttpResult result) {
		sendEvent("MANDOWN", "", result);
	}

	public void SendFixedTimeReport(Network.HttpResult result) {
		sendEvent("FIXEDTIMEREPORT", "", result);
	}

	public void SendPowerOnEvent(Network.HttpResult result) {
		sendEvent("POWERON", "", result);
	}

	public void SendPowerOffEvent(Network.HttpResult result) {
		sendEvent("POWEROFF", "", result);
	}

	public void SendBatteryLowEvent(Network.HttpResult result) {
		sendEvent("BATTERYLOW", "", result);
	}

	public void SendSafeGuardStartEvent(long timeoutMillis, Network.HttpResult result) {
		sendEvent("SAFEGUARDSTART", "&timeout=" + timeoutMillis, result);
	}

	public void SendSafeGuardStartEvent(Network.HttpResult result) {
		sendEvent("SAFEGUARDSTART", "", result);
	}

	public void SendSafeGuardStopEvent(Network.HttpResult result) {
		sendEvent("SAFEGUARDSTOP", "", result);
	}

	public void SendSafeGuardAlarmEvent(Network.HttpResult result) {
		sendEvent("SAFEGUARDALARM", "", result);
	}

	/**
	 * Online the event is sent and the buffered events follow. Offline an event without a result
	 * handler is buffered for later, and one with a handler gets OnError.
	 */
	private void sendEvent(String event, String extraQuery, Network.HttpResult result) {
		String url = buildUrl(event) + extraQuery;
		Log.v(MugApi.class.getSimpleName(), _description + ": " + url);

		if (Network.IsConnected(_context)) {
			Network.SendRequest(url, "GET", result);
			UrlBuffer.Stream(_context);
		} else if (result == null) {
			UrlBuffer.Add(_context, url);
		} else {
			Network.Deliver(result, false, "No network connection");
		}
	}

	private String buildUrl(String event) {
		StringBuilder url = new StringBuilder(AppConfig.EventRegistrationParam(_context));
		url.append("?event=").append(event);
		url.append("&device=").append(encode(Preferences.GetImei(_context)));
		url.append("&time=").append(System.currentTimeMillis());

		Location location = LocationService.LastLocation;
		if (location != null) {
			url.append("&provider=").append(encode(location.getProvider()));
			url.append("&lat=").append(location.getLatitude());
			url.append("&lon=").append(location.getLongitude());
			url.append("&accuracy=").append(location.getAccuracy());
			url.append("&speed=").append(location.getSpeed());
			url.append("&fixtime=").append(location.getTime());
		}
		return url.toString();
	}

	/**
	 * Percent-encodes a value so that only characters UrlBuffer's pattern accepts remain.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8")
					.replace("+", "%20").replace("*", "%2A").replace("_", "%5F");
		} catch (Exception e) {
			return "";
		}
	}
}
