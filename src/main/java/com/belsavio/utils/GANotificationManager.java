/*
 * Schedules local notifications through AlarmManager and posts them when the alarm fires.
 * addNotification packs the push id, text, icon and the calling activity's class name into a
 * broadcast Intent aimed at this receiver, then sets a repeating RTC_WAKEUP alarm. onReceive
 * unpacks those extras and builds the notification unless the app's activity is visible. The push
 * id is the shared key: it is the PendingIntent request code for scheduling and cancelling, and
 * the notification id when posting.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class GANotificationManager extends BroadcastReceiver {

	/**
	 * Drawable resource id used as the small icon; it is copied into the Intent at scheduling
	 * time, so changing it later does not affect alarms already set.
	 */
	public static int LaunchIcon = 0;

	public static void addNotification(Activity activity, int pushid, String title, String content, int delaySec, int perMode)
	{
		Intent intent = new Intent(activity, GANotificationManager.class);
		intent.putExtra("PushID", pushid);
		intent.putExtra("Title", title);
		intent.putExtra("Content", content);
		intent.putExtra("Launcher", LaunchIcon);
		intent.putExtra("LaunchClass", activity.getClass().getName());

		// Extras are not compared when Android matches PendingIntents, so the push id as request
		// code plus this receiver class identifies the alarm; scheduling the same id again
		// replaces the earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(activity, pushid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		long interval = 0;
		// perMode 1 repeats weekly (1000*60*60*24*7 = 604800000 ms, still within int range) and 2
		// repeats daily (86400000 ms); any other value leaves interval at 0.
		if (perMode == 1) {
			interval = 1000 * 60 * 60 * 24 * 7;
		} else if (perMode == 2) {
			interval = 1000 * 60 * 60 * 24;
		}
		Log.d("GameAdventure", "addNotification : " + pushid + " ms : " + System.currentTimeMillis() + ",  delaySecs : " + delaySec + ", interval : " + interval);
		// Seconds are multiplied by a long so large delays cannot overflow int; for example
		// delaySec 3600 fires one hour after now.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySec * 1000L, interval, sender);
	}

	public static void delNotification(Activity activity, int pushid)
	{
		Intent intent = new Intent(activity, GANotificationManager.class);
		// Builds an Intent with the same component and request code as addNotification, which is
		// enough to match the scheduled alarm's PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(activity, pushid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(sender != null)
		{
			Log.d("GameAdventure", "delNotification Successful " + pushid);

			AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
		}
		else
		{
			Log.e("GameAdventure", "delNotification Failed " + pushid);
		}
	}

	public static void clearAllNotifications() {
		ClearShowingNotifications();
	}

	public void onReceive(Context context, Intent intent) {

		int id = intent.getIntExtra("PushID", 0);
		String title = intent.getStringExtra("Title");
		String content = intent.getStringExtra("Content");
		int launcher = intent.getIntExtra("Launcher", 0);
		String launchclassStr = intent.getStringExtra("LaunchClass");
		
		// While the game's activity is visible, the alarm produces no notification at all.
		boolean isShow = Common.getInstance().isActivityVisible();
		Log.d("GameAdventure", "GANotificationManager onReceive , pushID : " + id + ", title : " + title + ", content : " + content + ", launcher : " + launcher +
				", isActivityVisble : " + isShow);

		if(isShow)
			return;

		try {

			// The class name comes from the activity that scheduled the alarm, so tapping the
			// notification reopens that activity.
			Class launchclass = Class.forName(launchclassStr);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, id, new Intent(context,launchclass), 0);
			Notification notify = new Notification.Builder(context).setSmallIcon(launcher).setContentTitle(title)
					.setContentText(content).setContentIntent(pendingIntent).setNumber(1).build();
			// Auto-cancel removes the notification once it is tapped.
			notify.flags |= Notification.FLAG_AUTO_CANCEL;

			// Vibration pattern alternates off and on durations in ms: wait 0, buzz 100, pause
			// 200, buzz 300.
			notify.vibrate = new long[] { 0, 100, 200, 300 };
			// Green LED blinking 300 ms on and 1000 ms off; FLAG_SHOW_LIGHTS below turns it on.
			notify.ledARGB = 0xff00ff00;
			notify.ledOnMS = 300;
			notify.ledOffMS = 1000;
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(id, notify);
		} catch (Exception ex) {
			// Any failure, including an unknown class name, is logged and the notification is
			// dropped.
			Log.e(Common.TAG, "Noti onReceive " + ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * Cancels the alarm for the same request code as delNotification, but takes the activity from
	 * UnityPlayer instead of a parameter.
	 */
	public static void CancelPendingNotification(int id)
	{
		Activity activity = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(activity, GANotificationManager.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
	}

	/**
	 * Removes every notification this app currently shows; scheduled alarms stay in place.
	 */
	public static void ClearShowingNotifications()
	{
		NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
}
