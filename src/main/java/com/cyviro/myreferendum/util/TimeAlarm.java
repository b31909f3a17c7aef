/*
 * Turns a referendum-end alarm broadcast into a notification titled Referendum finalizado, with
 * the referendum name as text. Tapping it opens MainActivity with the same id extra, and the
 * notification is removed.
 */
package com.cyviro.myreferendum.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyviro.myreferendum.MainActivity;
import com.cyviro.myreferendum.R;

/**
 * Recibe la alarma del fin de un referendum y lo notifica; la notificacion abre MainActivity con
 * el id del referendum.
 */
public class TimeAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to 0 when the extra is missing. The id is also used as the PendingIntent
		// request code and as the notification id, so each referendum gets its own entry.
		int id = intent.getIntExtra("id", 0);

		Intent abrir = new Intent(context, MainActivity.class);
		abrir.putExtra("id", id);
		// FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with the same
		// request code, instead of keeping the old ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, abrir,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notificacion = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Referendum finalizado")
				.setContentText(intent.getStringExtra("nombre"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifying again with the same id replaces the earlier notification for that referendum.
		nm.notify(id, notificacion);
	}
}
