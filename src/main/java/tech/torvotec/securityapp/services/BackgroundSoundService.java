/*
 * Foreground service that loops the emergency sound from the moment it is started until it is
 * destroyed. onCreate prepares the player and, on Oreo and later, posts the foreground
 * notification. Each start command plays the sound, and onDestroy stops it and frees the player.
 */
package tech.torvotec.securityapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.EmergencyActivity;

public class BackgroundSoundService extends Service {

	private static final String tag = null;
	MediaPlayer player;

	
	@Override
	public void onCreate() {
		super.onCreate();
		// The player is prepared once per service instance; playback begins only in
		// onStartCommand.
		player = MediaPlayer.create(this, R.raw.emergency);
		player.setLooping(true); // Set looping 
		player.setVolume(100,100);

		// Create notification channel and show notification for android
		// version Oreo and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			showForegroundNotification();
		}
	}

	private void showForegroundNotification() {
		Intent notificationIntent = new Intent(getApplicationContext(), EmergencyActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification opens EmergencyActivity. FLAG_UPDATE_CURRENT refreshes an
		// existing pending intent with request code 0 instead of making a second one.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
				0, notificationIntent, PendingIntent
						.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(getApplicationContext());

		// This first build() result is thrown away. The notification actually shown is built again
		// at startForeground, after the channel id is set.
		builder.setContentText(getString(R.string.emergency_alarm))
				.setSmallIcon(R.drawable.ic_stmall_icon)
				.setLargeIcon(BitmapFactory.decodeResource(this
						.getResources(), R.drawable.icon))
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent).build();

		NotificationChannel notificationChannel = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationChannel = new NotificationChannel("10003",
					getString(R.string.emergency_alarm),
					NotificationManager.IMPORTANCE_HIGH);
			//Configure the notification channel.
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			// The channel is silent because the looping MediaPlayer supplies the sound.
			notificationChannel.setSound(null, null);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel of its own: a channel's sound is fixed when it is first created, and the
			// push notifications' channel "10002" has a sound.
			builder.setChannelId("10003");
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.createNotificationChannel(notificationChannel);
		}

		// 1337 is the id of the foreground notification; startForeground requires an id other than
		// zero.
		startForeground(1337, builder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public void onDestroy() {
		// Runs when the service is stopped and is what ends the alarm; release frees the player
		// for good.
		player.stop();
		player.release();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A further start command while the sound is playing leaves playback as it is.
		player.start();
		// If the process is killed the system does not recreate the service, so the alarm does not
		// restart by itself.
		return START_NOT_STICKY;
	}

}
