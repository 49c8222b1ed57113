/*
 * Starts the beacon. Each intent it handles carries a beacon id, email and hash, and the service
 * schedules RepeatingAlarm with them to fire first after 5 seconds and then every 10 seconds,
 * waking the device. The alarm's PendingIntent is kept in the static ActividadPpal.piAlarma, so it
 * can be cancelled later here, in stopService or in RepeatingAlarm.
 */
package com.dordetec.securityapp_santboi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class ServicioGeneral extends IntentService {

	static ActividadPpal actividadPpal;
	AlarmManager aManager;

	public ServicioGeneral() {
		super("ServicioGeneral");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String id = intent.getStringExtra("idBaliza");
		String email = intent.getStringExtra("email");
		String hash = intent.getStringExtra("hash");

		if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", " Servicio iniciado"+id+" "+email+" "+hash);
		iniciarServicioSP(id,email,hash);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * aManager is set only in iniciarServicioSP, so this method needs an earlier call to it.
	 */
	public void stopService() {
		if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", " ServicioGeneral stopService()");
		aManager.cancel(ActividadPpal.piAlarma);
		stopSelf();
	}

	public void iniciarServicioSP(String idBaliza, String email, String hash) {

		long repeatedTime = 10000;// 10 seconds
		// Any earlier schedule is cancelled first, and FLAG_CANCEL_CURRENT below replaces the old
		// PendingIntent so the new extras are delivered.
		if (ActividadPpal.piAlarma != null) {
			aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			aManager.cancel(ActividadPpal.piAlarma);
		}

		Intent intent = new Intent(this, RepeatingAlarm.class);
		intent.putExtra("idBaliza",idBaliza);
		intent.putExtra("email",email);
		intent.putExtra("hash",hash);
		ActividadPpal.piAlarma = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		long timeTriggered = SystemClock.elapsedRealtime() + 5000;
		aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device;
		// on API 19 and up, setRepeating timing is inexact.
		aManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeTriggered,repeatedTime, ActividadPpal.piAlarma);

	}

}
