/*
 * Shows or clears one sticky status notification based on whether the nonmovement, location or
 * impact services are running. Update cancels it when none are running. Otherwise it rebuilds it
 * under the same ID, replacing the previous one, with a service count from createStatusText and a
 * tap action that opens MainActivity.
 */
package syvinix.lbs.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import syvinix.lbs.impact.service.ImpactService;
import syvinix.lbs.location.LocationService;
import syvinix.lbs.nonmovement.NonmovementService;
import syvinix.lwp.MainActivity;
import syvinix.lwp.R;

public class StatusNotification {
	
	private static final int STATUS_NOTIFICATION_ID = 1;
	
	/**
	 * Declares Exception because AppConfig.IsImpactEnabled, reached through createStatusText, lets
	 * a missing resource escape.
	 */
	public static void Update(Context context) throws Exception	{
		
		Notification.Builder nb;
		Intent intent;
		String contentText;

		NotificationManager notificationManager = 
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(!NonmovementService.IsRunning() && !LocationService.IsRunning() && !ImpactService.IsRunning()) {
			notificationManager.cancel(STATUS_NOTIFICATION_ID);
		}
		else {
			nb = new Notification.Builder(context);
			nb.setContentTitle(context.getString(R.string.app_name));
			nb.setTicker(context.getString(R.string.startingservices_notification));
			nb.setSmallIcon(R.mipmap.ic_launcher);
			nb.setWhen(0);
			
			// From API 17 on, the count goes in the sub-text under a fixed line; older versions
			// show the count as the content text itself.
			if (Build.VERSION.SDK_INT > 16) {		
				nb.setContentText(context.getString(R.string.runningservices_notification));
				nb.setSubText(createStatusText(context));
			}
			else {
				contentText = createStatusText(context);
				nb.setContentText(contentText);
			}
			
			intent = new Intent(context, MainActivity.class);
			
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 
					PendingIntent.FLAG_UPDATE_CURRENT, 
					intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			nb.setContentIntent(pendingIntent);
			
			Notification notification = build(nb);			
			notificationManager.notify(STATUS_NOTIFICATION_ID, notification);
		}
	}
	
	private static Notification build(Notification.Builder nb)	{
		Notification notification;
		
		if (Build.VERSION.SDK_INT > 16) {
			notification = nb.build();
		}
		else {
			notification = nb.getNotification();
		}
		
		// The ongoing and no-clear flags stop the user from swiping the notification away; the
		// cancel in Update removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;  // Set as sticky
		
		return notification;
	}
	
	private static String createStatusText(Context context)	{
		int runningServices = 0;
		
		if (LocationService.IsRunning()) runningServices++;
		// Nonmovement and impact are counted only while their feature flag is on. If only the
		// nonmovement service runs and its flag is off, the notification shows "0 Services
		// running...".
		if (AppConfig.IsNonmovementEnabled(context) && NonmovementService.IsRunning()) runningServices++;
		if (AppConfig.IsImpactEnabled(context) && ImpactService.IsRunning()) runningServices++;
		
		return String.format("%s Services running...", runningServices);
	}
}
