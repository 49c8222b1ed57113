/*
 * Handles each tick of a repeating alarm that reports the device's position to the server for a
 * beacon. A tick raises a counter kept in preferences and starts a GestorLocalizacionRA if this
 * receiver has none. It then starts a thread that runs eight rounds: wait six seconds, take the
 * latest location and, when there is one, send it with the beacon id, email and hash from the
 * intent. A reply asking to stop cancels the alarm, resets the counter and stops location updates.
 */
package com.dordetec.securityapp_santboi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepeatingAlarm extends BroadcastReceiver {
	/**
	 * Holds the tick count, mirrored from the "alarma_num" preference on every tick.
	 */
	static int repAlarm;
	/**
	 * 1 means keep sending and 0 means a reply asked to stop; it is set back to 1 on the first
	 * tick of a run.
	 */
	static int repContinuar = 1;
	GestorLocalizacionRA glra;
	public static Location loc;
	AlarmManager aManager;

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String idBaliza = intent.getStringExtra("idBaliza");
		final String email = intent.getStringExtra("email");
		final String hash = intent.getStringExtra("hash");
		ActividadPpal.getIDFrontal(context); // la alarma puede arrancar el proceso: frontal en las URLs
		if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL","Baliza onRecieve: "+ "idBaliza = "+idBaliza+ "|"+email+ "|"+hash);
		// The count is read from preferences rather than the static field, so it survives a
		// process restart; a stored 0 gives repAlarm 1, which re-enables sending below.
		repAlarm = getAlarmCount(context);
		repAlarm++;

		if (repAlarm == 1)
			repContinuar = 1;

		if (glra == null) {
			glra = new GestorLocalizacionRA(this, context);
			glra.startUpdateLocation();
		}
		// The count is written back before the worker thread starts.
		setAlarmCount(context, repAlarm);

		Thread miHilo = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 8; i++) {// bucle del tiempo que queremos
												// controlar repeating seconds
					try {
						Thread.sleep(6000); // 6 segundos antes de enviar
											// posicion

						loc = glra.forceGetLocation();

						String locRA = "no hay datos todavia";
						// With no fix yet, nothing is sent this round and the log shows the
						// placeholder text.
						if (loc != null) {
							locRA = loc.getLatitude() + "," + loc.getLongitude();

							enviar_itemBaliza(context, idBaliza,email,hash);
							// This check runs only right after a send, so a stop request found by
							// the reply ends this thread at once and cancels the alarm.
							if (repContinuar == 0) {
								repAlarm = 0;
								repContinuar = 0;

								if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL","Stop servicio baliza"+ repContinuar);
								glra.stopUpdateLocation();
								glra = null;
								stopAlarm(context);
								return;
							}

						}
						if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL"," ********* LLAMADA Repeating Alarm " + repAlarm + " "
								+ locRA + " *****************");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// This tick's rounds are over: the next tick starts its own updates.
				glra.stopUpdateLocation();

			}
		});

		miHilo.start();

	}

	/**
	 * Sends the static loc, the beacon id and the URL-encoded email and hash as a GET request to
	 * usergeoloc/1.json. Only the "continue" field of the last array element counts, and any value
	 * other than "true" stops the beacon; an empty array leaves it as "" and also stops. A failed
	 * request returns "", which throws JSONException, so repContinuar keeps its value and sending
	 * goes on.
	 */
	private void enviar_itemBaliza(Context c,String idBaliza, String email,String hash) {
		String responseBaliza = GET(Constantes.URL_BASE
				+ "/usergeoloc/1.json?" 
				+ "lat="
				+ loc.getLatitude() + "&lng=" + loc.getLongitude() 
				+ "&idbaliza=" + idBaliza 
				 +"&email=" + Uri.encode(email)
				 + "&hash=" + Uri.encode(hash)
				);

		try {
			JSONArray baliza = new JSONArray(responseBaliza);

			String continuarB = "";

			for (int i = 0; i < baliza.length(); i++) {
				JSONObject myJsonObjBaliza = baliza.getJSONObject(i);
				continuarB = myJsonObjBaliza.getString("continue");
			}

			if (!continuarB.equals("true")) {
				repContinuar = 0;
			}

			if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL","RepeatingAlarm: Baliza: continuar? "+continuarB);

		} catch (JSONException e) {
			if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "RepeatingAlarm: BALIZA - JSONERROR = ");
			e.printStackTrace();
		}

		// A reply that contains "forcestop", in any letter case, stops the beacon even when the
		// JSON parsing above failed.
		if ((responseBaliza != null)&&(responseBaliza.toLowerCase().contains("forcestop"))) {
			repContinuar = 0;
		}
	}

	/**
	 * Returns the response body with its lines joined without line breaks, or "" when the request
	 * throws. The finally block shuts the connection manager down on every path.
	 */
	public static String GET(String url) {
		InputStream inputStream = null;	String result = "";
		if(Constantes.LOG) Log.d("DORDETEC_LOG_GENERAL", "GET url: "+url);
		
		DefaultHttpClient httpclient = new DefaultHttpClient();// create
																// HttpClient
		try {
			HttpResponse httpResponse = null;
			HttpGet httpGet = new HttpGet(url);
			httpResponse = httpclient.execute(httpGet);
			inputStream = httpResponse.getEntity().getContent();
			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			if(Constantes.LOG) Log.d("result", result);
		} catch (Exception e) {
			if(Constantes.LOG) Log.d("InputStream", e.getMessage());
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		// readLine strips line terminators, so the lines are concatenated directly.
		while ((line = bufferedReader.readLine()) != null)
			result += line;
		inputStream.close();
		return result;
	}

	/**
	 * Resets the counter so the next run starts at 1. It then cancels the alarm with a
	 * PendingIntent that has the same request code and component as the one scheduled; extras do
	 * not take part in that match.
	 */
	private void stopAlarm(Context c) {
		setAlarmCount(c, 0);
		aManager = (AlarmManager) c.getSystemService(c.ALARM_SERVICE);
		ActividadPpal.piAlarma = PendingIntent.getBroadcast(c, 0, new Intent(c,RepeatingAlarm.class), PendingIntent.FLAG_CANCEL_CURRENT);
		aManager.cancel(ActividadPpal.piAlarma);
		if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", " ********* LLAMADA Repeating Alarm CANCELADA " + repAlarm + " *****************");
	}

	/**
	 * Falls back to 0 when the stored value cannot be read as an int.
	 */
	private int getAlarmCount(Context c) {
		SharedPreferences sharedPreferences = c.getSharedPreferences(RepeatingAlarm.class.getSimpleName(), 0);
		try {
			return sharedPreferences.getInt("alarma_num", 0);
		} catch (Exception e) {
			return 0;
		}
	}

	private void setAlarmCount(Context c, int valor) {
		SharedPreferences sharedPreferences = c.getSharedPreferences(RepeatingAlarm.class.getSimpleName(), 0);
		try {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("alarma_num", valor);
			// commit() writes synchronously, so the count is stored before the tick's thread
			// starts.
			editor.commit();
		} catch (Exception e) {
		}
	}

	private String getHashBaliza(Context c){
		SharedPreferences sharedPreferences = c.getSharedPreferences("", 0);
		String hashB = "";
		try {
			hashB = sharedPreferences.getString("","");

		} catch (Exception e) {
		}return hashB;
	}

}
