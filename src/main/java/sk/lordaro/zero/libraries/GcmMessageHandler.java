/*
 * Turns each incoming Google Cloud Messaging intent into a system notification that opens
 * ActivityHome with the message's deal id. Its title, text and deal id come from the intent
 * extras. The wakeful intent is always completed at the end, whether or not a notification was
 * shown. The Handler from onCreate lets showToast display the last message on the main thread.
 */
package sk.lordaro.zero.libraries;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import sk.lordaro.zero.ActivityHome;
import sk.lordaro.zero.R;

public class GcmMessageHandler extends IntentService
{

	String mes;
	private Handler handler;

	public GcmMessageHandler()
	{
		super("GcmMessageHandler");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created on the main thread, so posts from showToast run where Toasts are allowed.
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Kept in a field because showToast's Runnable reads it later.
		mes = extras.getString("message");
		
		String message = extras.getString("message");		
		String title = extras.getString("title");
		String deal_id = extras.getString("deal_id");
		
		Notification notif = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis()); 
		// Hide the notification after its selected	
		notif.flags |= Notification.FLAG_AUTO_CANCEL;	
		notif.defaults |= Notification.DEFAULT_SOUND;	
		notif.defaults |= Notification.DEFAULT_VIBRATE;	
		Intent notificationIntent = new Intent(this, ActivityHome.class);	
		// With these flags an open ActivityHome is brought to the front instead of stacked again,
		// and it receives the deal under "sended_deal_id".
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("sended_deal_id", deal_id);
		// FLAG_CANCEL_CURRENT replaces the earlier PendingIntent with request code 0, so a tap
		// carries the newest deal id, not a stale one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);	
		notif.setLatestEventInfo(this, title, message, contentIntent);	
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
		// The fixed id 0 makes each new message replace the previous notification. Only a regular
		// message is shown; deleted-messages and send-error notices carry no deal.
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) mNotificationManager.notify(0, notif);

		// Runs for every intent, including ones that raised no notification.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

	/**
	 * Not called in this class; it shows whatever mes held from the latest handled intent.
	 */
	public void showToast()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_LONG).show();
			}
		});
	}
}
