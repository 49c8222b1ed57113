/*
 * Turns an incoming push Notificacion into device side effects. notificar branches on its
 * associated type to post a status-bar notification, start a beacon search, save pages or flags to
 * SharedPreferences, or check location, then sends a read confirmation to the server on a
 * background thread. The constructor stores the context and notification in static fields, so
 * every method here, including the static createChannel, reads whichever pair was set last. The
 * notification builders assemble an intent Bundle, usually append a record to the ALERTAS JSON
 * list in preferences, recompute the launcher badge, and then post the notification.
 */
package com.dordetec.securityapp_santboi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessageHandler {


	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Static and overwritten by each constructor call; helpers such as getPreferencias use it
	 * instead of the Context they are given.
	 */
	public static Context mContext;
	/**
	 * The push being handled; a later construction replaces it for every instance, since it is
	 * static.
	 */
	static Notificacion notificacion;

	/**
	 * Passed to every NotificationCompat.Builder here, so all notifications land in the channel
	 * that createChannel registers.
	 */
	static String CHANNEL_ID = "EL_CHANNEL_ID2";

	/**
	 * Every notify call uses this one id, so a new notification replaces the one still shown.
	 */
	static int ID_NOTIFICATION = 123456;
	static boolean isFusedLocationEnded = false;

	static boolean channelCreated = false;

	static FusedLocationProviderClient mFusedLocationClient;
	static LocationCallback locCallBack;
	/**
	 * Appended as lat and lon to the read-confirmation URL; static doubles start at 0.0.
	 */
	static double tmpLocLon, tmpLocLat;

	/**
	 * Both arguments go to static fields, so constructing another handler also changes what
	 * existing instances act on.
	 */
	public MyFirebaseMessageHandler(Context ctx, Notificacion not) {
		mContext = ctx;
		notificacion = not;
		this.mContext = ctx;
	}

	/**
	 * Branches on tipo_asociado; the plain tipo is what most builders later pass to
	 * updateIconNumber and put in the TIPO extra.
	 */
	public void notificar() {
		int tipo_asociado = notificacion.getTipo_asociado();
		if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "MyFirebaseMessageHandler->notificar() tipo_asociado:  "+tipo_asociado);

		switch (tipo_asociado) {
			// A ping only checks the location service; nothing is shown, but the read confirmation
			// below still goes out.
			case 1000: // PUSH_PING
				if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "MyFirebaseMessageHandler->PUSH_PING():  "+notificacion.getTipo_asociado());
				GestorLocalizacion.checkGeolocServiceStatus(mContext);
				break;

			// The beacon search runs before the notification and only acts when this push id is
			// newer than last_push_id.
			case 7:
				activarBalizaBusquedaPLPV();
				sendNotification(7);
				break;

			case 17:
				sendNotification(17);
				break;

			case 16: // PUSH_VINCULATION
				if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "MyFirebaseMessageHandler->PUSH_VINCULATION() 1:  "+notificacion.getTipo_asociado());
				sendNotificacionVinculacion("Received: " + notificacion.getTitulo());
				break;

			// Same beacon search as case 7, but no notification is posted.
			case 13:
				activarBalizaBusquedaPLPV();
				break;

			// Incoming incidents use their own builder, whose text comes from a resource rather
			// than the title.
			case 12:
				sendNotificationPushIncidenciaEntrante();
				break;

			case 10:
				sendNotificacionAgenteAPP("Received: " + notificacion.getTitulo());
				break;

			case 2000:
				// Solo se muestra si la notificacion trae poligono y estamos dentro de el
				if (!TextUtils.isEmpty(notificacion.getPoligono())
						&& GestorLocalizacion.checkIfNotificationIsInPolygon(mContext, notificacion)) {
					sendNotification("Received PUSH: " + notificacion.getTitulo());
				}
				break;

			// Stores the seed and the page to open in preferences before the notification can be
			// tapped.
			case 30:
				saveTimedAlertIDToOpen(notificacion.getSeed());
				savePageToOpen("ALERTAPREVENTIVA_Mapa.html");
				sendNotification(30);
				break;

			case 19:
				sendNotification(19);
				break;
				
			// Sets both app-control flags with apply, which writes asynchronously, unlike the
			// commit used by setPrefInt and setPrefString.
			case 40:
				System.out.println("tipo desde GCMIntentService: "+tipo_asociado);
				SharedPreferences.Editor edi = getPreferencias(mContext).edit();
				edi.putBoolean("APPCONTROL", true);
				edi.putBoolean("APP_CONTROL_VALIDADA",true);
				edi.apply();
				sendNotification(40);
				break;
					
			// Any other associated type, including 8, 9 and 11, which setDatosProtocoloRastreo
			// flags, takes this generic path; the shown text is the title.
			default:
				sendNotification("Received PUSH: " + notificacion.getTitulo());
				break;
		}

		// Runs after every branch that completes normally, including those that show nothing.
		notifyReadPUSHToServer();
	}

	/**
	 * The GET runs on a new thread, so this returns at once and a failure is only printed, never
	 * retried.
	 */
	public void notifyReadPUSHToServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// pid is the stored registration_id, or an empty string when none is saved.
					Constantes.callHttpGet(Constantes.URL_PUSH_ALIVE  + "?pid=" +  getPrefString(mContext,"registration_id") + "&lat=" + tmpLocLat + "&lon=" + tmpLocLon);
				} catch (Exception  e) {
					e.printStackTrace();
				}
			}
		}  ).start();

		if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "Lanzada confirmacion de lectura a servidor");
	}

	// Cuando llegue el Push, comprobamos el tipo y actualizamos el numero de notificaciones del icono
	public void updateIconNumber(int tipo_asociado,Context context) {
		// Missing keys read as 0, so the first push starts each counter from zero.
		int countAlertaSingle=getPrefInt(mContext, "notification_unread_count_single");
		int countAlertaGlobal=getPrefInt(mContext,"notification_unread_count_global");

		if (tipo_asociado == 1 ||
				tipo_asociado == 3) {
			countAlertaGlobal++;
			setPrefInt(context,"notification_unread_count_global",countAlertaGlobal);
		} else if (tipo_asociado == 10) {
			// si llega una alerta particular, solo aumentamos el contador si no hay ninguna todavia
			countAlertaSingle++;
			if (countAlertaSingle > 1)
				countAlertaSingle = 1;
			setPrefInt(context,"notification_unread_count_single",countAlertaSingle);

		}

		// A total of 0 clears the badge; badge errors are ignored so the caller still posts the
		// notification.
		int total = countAlertaSingle + countAlertaGlobal;
		try {
			if (total > 0)
				ShortcutBadger.applyCount(context, total);
			else
				ShortcutBadger.removeCount(context);
		} catch (Exception ea) {
		}
	}

	/**
	 * Ignores its argument and opens the ActividadPpal-named file in private mode (0) from the
	 * static mContext.
	 */
	public SharedPreferences getPreferencias(Context cntxt) {
		return mContext.getSharedPreferences(
				ActividadPpal.class.getSimpleName(), 0);
	}

	public int getPrefInt(Context context, String campo) {
		SharedPreferences pref = getPreferencias(context);
		int valorExit=0;
		// A stored value of another type makes getInt throw; that case returns 0.
		try { valorExit=pref.getInt(campo,0); } catch (Exception e) {}
		return valorExit;
	}

	public String getPrefString(Context context, String campo) {
		String valor ="";
		SharedPreferences pref = getPreferencias(context);
		// An absent key, or a value of another type, gives an empty string.
		try { if (pref.getString(campo,"") != null) valor = pref.getString(campo,""); } catch (Exception e) { System.out.println("Error "+e.getMessage().toString()); }
		return valor;
	}

	public void setPrefInt(Context context, String propiedad,int valorInt)
	{
		SharedPreferences.Editor edi = getPreferencias(context).edit();
		edi.putInt(propiedad, valorInt);
		// commit writes synchronously, so the value is stored before this returns.
		edi.commit();
	}

	public void setPrefString(Context context, String propiedad,String valorString) {
		SharedPreferences.Editor edi = getPreferencias(context).edit();
		edi.putString(propiedad, valorString);
		edi.commit();
	}
	// Put the push message into a notification and post it.
	public void sendNotification(String msg) {
		String nombreaplicaion,mensaje;
		nombreaplicaion = mContext.getString(R.string.app_name);
		
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if(Constantes.LOG) Log.d("DORDETEC_LOG_PUSH", "sendNotification() Mostrando mensaje FCM:");
		
		try {
			// Building the bundle also appends this push to the ALERTAS list in preferences.
			Bundle bundle = getInfoBasicaNotificacion();
			mensaje=notificacion.getTitulo();
			
			// Adds the four tracking-protocol flags derived from tipo_asociado.
			bundle = setDatosProtocoloRastreo(bundle);
			
			// Ahora sabemos el tipo de notificacion, miramos el numero del icono y lo actualizamos
			int tipo_notificacion = notificacion.getTipo();
			updateIconNumber(tipo_notificacion,mContext);

			createNotificationTaskBar(bundle,nombreaplicaion,mensaje);
			
		} catch (Exception e) {
			if(Constantes.LOG) Log.d("DORDETEC_LOG_PUSH", "sendNotification() Error mostrando notificacion FCM:"+ e.getMessage());
		}
		

	}
	
	/**
	 * Same flow as the string version, but the argument picks the extras: 7 replaces the text with
	 * the beacon question and carries the police phone from codigo, 17 drops ALERTA and flags the
	 * gender-violence protocol, 19 switches that protocol off before notifying.
	 */
	public void sendNotification(int tipo_asociado) {
		String nombreaplicaion,mensaje;
		mensaje=notificacion.getTitulo();
		nombreaplicaion = mContext.getString(R.string.app_name);
		
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		try{
			
			Bundle bundle = getInfoBasicaNotificacion();
			
			switch (tipo_asociado) {
			case 7:
				mensaje=mContext.getString(R.string.pregunta_push_baliza);
				bundle.putBoolean("InicioPorBaliza", true);
				bundle.putString("TelefonoPolicia", notificacion.getCodigo());
				break;

			case 17:
				bundle.putBoolean("ActivarProtocoloViolenciaGenero", true);
				bundle.remove("ALERTA");
				break;

			case 19:
				Gestor.desactivarProtocoloViolenciaGenero(mContext);
				break;

			default:
				break;
			}
			
			bundle = setDatosProtocoloRastreo(bundle);
			
			// Ahora sabemos el tipo de notificacion, miramos el numero del icono y lo actualizamos
			updateIconNumber(notificacion.getTipo(),mContext);
			
			createNotificationTaskBar(bundle,nombreaplicaion,mensaje);
			
		}catch(Exception e){
			if(Constantes.LOG) Log.d("DORDETEC_LOG_PUSH", "sendNotification() Error mostrando notificacion FCM:"+ e.getMessage());
		}
	}

	/**
	 * Creates a notification to taskbar		 */
	private void createNotificationTaskBar(Bundle bundle,String title,String mensaje) {
		// The extras tell ActividadPpal what to do when the user taps the notification.
		Intent notificationIntent = new Intent(mContext, ActividadPpal.class);
		notificationIntent.putExtras(bundle);
        // A clock-based request code gives each PendingIntent its own identity, so
        // FLAG_UPDATE_CURRENT does not overwrite extras of an earlier one.
        int requestID = (int) System.currentTimeMillis();

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// On Android 8 and later a notification whose channel does not exist is not shown, so the
		// channel is ensured first.
		createChannel();


		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
				.setSmallIcon(R.drawable.notificacion_icon)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
				.setContentText(mensaje)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)	//Esto para que en el lockscreen muestre notificaciones (ademas de tener que pertenecer a un canal con mucha importancia)
				.setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);

		NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			mNotifyMgr.notify(ID_NOTIFICATION, mBuilder.build());
		}
		catch (NullPointerException e){

		}

		// Solo sonamos y vibramos si el modo no molestar no esta filtrando nada
		if (NotificationManager.INTERRUPTION_FILTER_ALL == mNotifyMgr.getCurrentInterruptionFilter()){
			playSoundAndVibration();
		}

		if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "createNotificationTaskBar() Mostrando notificacion");
	}

    /**
     * Vibrates for 500 ms and plays the default notification tone; a missing vibrator or ringtone
     * throws inside the try and is only logged.
     */
    public void playSoundAndVibration() {
		try {

			// Play a vibrate effect
			Vibrator v = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				// Call the deprecated method here
				v.vibrate(500);
			}

			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification);
			r.play();

		} catch (Exception e) {
			if(Constantes.LOG)   Log.e("DORDETEC_LOG_PUSH", "playSoundAndVibration() ERROR:"+e.getMessage());
		}
    }

	/**
	 * Needs mContext, so a handler must have been constructed first; below Android 8 it does
	 * nothing, since channels do not exist there.
	 */
	public static void createChannel() {
		if (!channelCreated) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String sonido = "android.resource://" + mContext.getPackageName() + "/" + R.raw.ring;
				Uri notificationSound = Uri.parse(sonido);
				// Importance high, so the custom sound from res/raw plays; once created, the
				// system keeps a channel's settings, so changes need a new CHANNEL_ID.
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Nombre del canal", NotificationManager.IMPORTANCE_HIGH);
				channel.setSound(notificationSound, null);
				NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * Builds the base extras and also records the same data in the ALERTAS preference; the Bundle
	 * holds ALERTA as a boolean while the JSON holds 1.
	 */
	private Bundle getInfoBasicaNotificacion() {
		Bundle bundle = new Bundle();
		String mensaje,codigo,pantalla;
		int identificador,tipo;
		
		mensaje = notificacion.getTitulo();
		// Concatenating onto an empty string turns a null code into the text null.
		codigo=""+notificacion.getCodigo();
		pantalla= notificacion.getPantalla(); 
		identificador=notificacion.getIdentificador();
		tipo = notificacion.getTipo();
		
		
		bundle.putBoolean("ALERTA", true);
		bundle.putInt("IDENTIFICADOR", identificador);
		bundle.putInt("TIPO", tipo);
		bundle.putString("codigo", codigo);
		bundle.putString("mensaje", mensaje);
		bundle.putString("pantalla", pantalla);
		addInfoToSharedPrefs(identificador, tipo, codigo, mensaje, pantalla);
		return bundle;
	}
	
	/**
	 * Keeps ALERTAS as a JSON object whose LISTA array holds the newest record last. Types 10 and
	 * 6 are kept unique: older records of either type are dropped before the new one is appended.
	 * Example: types [1,10,3] plus a new 6 become [1,3,6].
	 */
	private void addInfoToSharedPrefs(int identificador,int tipo,String codigo,String mensaje,String pantalla) {
		if ( getPreferencias(mContext).contains("ALERTAS") ) {
			try {
				// A stored value that is not valid JSON or lacks LISTA throws JSONException, which
				// is printed, and the new record is not saved.
				JSONObject JSONALERTA = new JSONObject( getPrefString(mContext,"ALERTAS") );
				JSONArray JSONLISTA = JSONALERTA.getJSONArray("LISTA");

				// Creamos el objeto con la info de la nueva notificacion
				JSONObject infoAlerta = new JSONObject();
				infoAlerta.put("ALERTA", 1);
				infoAlerta.put("IDENTIFICADOR", identificador);
				infoAlerta.put("TIPO", tipo);
				infoAlerta.put("codigo", codigo);
				infoAlerta.put("mensaje", mensaje);
				infoAlerta.put("pantalla", pantalla);

				// Si es un aviso de tipo 10 o 6 construimos un array nuevo con todos los registros menos los de esos tipos.
				// En caso de no serlo utilizamos el mismo array.
				// Esto lo hacemos para que solo haya un registro de cada uno de esos tipos
				JSONArray JSONLISTAunique;
				if (tipo == 10 || tipo == 6) {
					JSONLISTAunique = new JSONArray();
					for (int ipos=0;ipos<JSONLISTA.length();ipos++) {
						if ( (JSONLISTA.getJSONObject(ipos).getInt("TIPO") != 10) && 
							 (JSONLISTA.getJSONObject(ipos).getInt("TIPO") != 6) ) {
							JSONLISTAunique.put(JSONLISTA.get(ipos));
						}
					}
				} else {
					// Same array instance, so the put below changes the parsed list in place.
					JSONLISTAunique = JSONLISTA;
				}

				// Anadimos el nuevo registro al final.
				JSONLISTAunique.put(infoAlerta);

				JSONALERTA.put("LISTA", JSONLISTAunique);

				// Seteamos el String de las alertas en las preferencias
				setPrefString(mContext,"ALERTAS",JSONALERTA.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// With no stored list yet, this creates the wrapper object holding a one-element list.
			JSONObject infoObj = new JSONObject();
			JSONArray infoArray = new JSONArray();

			JSONObject infoArrayCrear = new JSONObject();
			try {
				// Creamos un objeto con la nueva notificacion
				infoArrayCrear.put("ALERTA", 1);
				infoArrayCrear.put("IDENTIFICADOR", identificador);
				infoArrayCrear.put("TIPO", tipo);
				infoArrayCrear.put("codigo", codigo);
				infoArrayCrear.put("mensaje", mensaje);
				infoArrayCrear.put("pantalla", pantalla);

				infoArray.put(infoArrayCrear);
				infoObj.put("LISTA", infoArray);
				
				setPrefString(mContext,"ALERTAS",infoObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Like getInfoBasicaNotificacion, but the text comes from a resource, backoffice extras are
	 * added only when there is a seed URL, and nothing is written to ALERTAS.
	 */
	private Bundle getInfoBasicaNotificacionPushIncidenciaEntrante() {
		Bundle bundle = new Bundle();
		String mensaje=mContext.getString(R.string.txt_push_incidencia_entrante),
				codigo,
				pantalla,
				parteTextoBack="",
				sedUrlAutenticada="";
		int identificador,
			tipo;
		
		sedUrlAutenticada = notificacion.getSeed_url_autenticada();
		// An empty seed URL keeps the base text and adds no backoffice extras.
		if(!sedUrlAutenticada.equalsIgnoreCase("")) {
			try {
				parteTextoBack = mContext.getString(R.string.txt_push_incidencia_entrante_backoffice);
			} catch (Exception e) {
				Log.e("DORDETEC_LOG_PUSH", "Error cargando string de los recursos -> getInfoBasicaNotification: "+e.getMessage());
			}
			mensaje = mensaje+" "+ parteTextoBack;
			bundle.putString("seedUrlAutenticada", sedUrlAutenticada);
			bundle.putString("usuarioBack", notificacion.getUsuario_back());
		}
		
		// Unlike the base builder, codigo is passed through unchanged, so a null code stays null.
		codigo=notificacion.getCodigo();
		pantalla= notificacion.getPantalla(); 
		identificador=notificacion.getIdentificador();
		tipo = notificacion.getTipo();
		
		
		bundle.putBoolean("ALERTA", true);
		bundle.putInt("IDENTIFICADOR", identificador);
		bundle.putInt("TIPO", tipo);
		bundle.putString("codigo", codigo);
		bundle.putString("mensaje", mensaje);
		bundle.putString("pantalla", pantalla);
		
		return bundle;
	}
	
	/**
	 * Writes all four flags as the strings true or false, so the reader gets an explicit false
	 * rather than a missing key. 8 starts tracking and drops ALERTA, 9 stops it, 10 marks high
	 * risk, and 11 rejects the legal request; for example, type 9 gives only
	 * DesactivarProtocoloRastreo true.
	 */
	private Bundle setDatosProtocoloRastreo(Bundle bundle) {
		int tipo_asociado = notificacion.getTipo_asociado();
			
		String ActivarProtocoloRastreo="false",
			   DesactivarProtocoloRastreo="false",
			   MarcarComoAltoRiesgo="false",
			   RechazarJuridica="false";
		
		//Chequeo de tracking
		if (tipo_asociado==8) {
			bundle.remove("ALERTA");
			ActivarProtocoloRastreo="true";
		}
		
		if (tipo_asociado==9) {
			DesactivarProtocoloRastreo="true";
		} 
		
		//Marcar como alto riesgo
		if (tipo_asociado==10) {
			MarcarComoAltoRiesgo="true";
		}
		
		//Rechazar solicitud juridica
		if (tipo_asociado==11) {
			RechazarJuridica="true";
		}
		
		
		bundle.putString("ActivarProtocoloRastreo", ActivarProtocoloRastreo);
		bundle.putString("DesactivarProtocoloRastreo", DesactivarProtocoloRastreo);
		
		bundle.putString("MarcarComoAltoRiesgo", MarcarComoAltoRiesgo);
		bundle.putString("RechazarJuridica", RechazarJuridica);
		
		return bundle;
	}
	
	
	public  void activarBalizaBusquedaPLPV() {
		// Comprobamos el id del push con el que le hemos guardado a las preferencias
		// Si es mayor que el guardado es un push nuevo
		if(Constantes.LOG) Log.d("DORDETEC_LOG_PUSH", "activarBalizaBusquedaPLPV() Entrando InicioPorBaliza");
		try {
			// Seeds last_push_id with 0, so the first push with a positive id counts as new.
			if (!ActividadPpal.preferencias.getGCMPreferences(mContext).contains("last_push_id") ) {
				SharedPreferences.Editor edi = ActividadPpal.preferencias.getGCMPreferences(mContext).edit();
				edi.putInt("last_push_id",0);
				edi.apply();
			}
			int anteriorid = ActividadPpal.preferencias.getPrefInt("last_push_id",ActividadPpal.preferencias.getGCMPreferences(mContext));

			// Only a strictly larger id passes: with 41 stored, push 42 sends, while a repeated 42
			// or an older id sends nothing.
			if (anteriorid < notificacion.getIdentificador()) {
				// Stored before sending, so an exception during the send still leaves this id
				// marked as handled.
				setPrefInt(mContext, "last_push_id", notificacion.getIdentificador());

				ActividadPpal.enviarMensajeIncidenciaPush();
			}
		} catch (Exception e) {
			Log.e("DORDETEC_LOG_ERROR", "activarBalizaBusquedaPLPV error: "+e.getMessage());
		}

		if(Constantes.LOG) Log.d("DORDETEC_LOG_PUSH", "activarBalizaBusquedaPLPV() Finalizando InicioPorBaliza");
	}


	// Sabiendo el valor y el campo lo guardamos en las preferencias genericas
	public void saveToPreferences(String pref, String page)
	{
		SharedPreferences.Editor edi = mContext.getSharedPreferences(ActividadPpal.class.getSimpleName(), 0).edit();
		edi.putString(pref, page);
		edi.commit();
	}

	// Guardamos la pagina que hay que abrir
	public void savePageToOpen(String page)
	{
		saveToPreferences("PAGE_TO_OPEN", page);
	}

	// Guardamos el id que nos ha venido por push
	public void saveTimedAlertIDToOpen(String timedAlertID)
	{
		saveToPreferences("TIMEDALERTID", timedAlertID);
	}

	/**
	 * Sets VERIF_AGT before building, so the flag is saved even if posting fails; the rest follows
	 * the generic sendNotification path.
	 */
	public void sendNotificacionAgenteAPP(String msg) {
		String nombreaplicaion,mensaje;

		SharedPreferences.Editor edi = mContext.getSharedPreferences(ActividadPpal.class.getSimpleName(), 0).edit();
		edi.putString("VERIF_AGT", "true");
		edi.commit();

		nombreaplicaion = mContext.getString(R.string.app_name);
		
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if(Constantes.LOG) Log.d("DORDETEC_LOG_PUSH", "sendNotificacionAgenteAPP() Mostrando mensaje FCM");
		
		try {
			Bundle bundle = getInfoBasicaNotificacion();
			mensaje=notificacion.getTitulo();
			
			bundle = setDatosProtocoloRastreo(bundle);
			
			// Ahora sabemos el tipo de notificacion, miramos el numero del icono y lo actualizamos
			int tipo_notificacion = notificacion.getTipo();
			updateIconNumber(tipo_notificacion,mContext);
			
			createNotificationTaskBar(bundle,nombreaplicaion,mensaje);
			
		} catch (Exception e) {
			if(Constantes.LOG) Log.d("DORDETEC_LOG_PUSH", "sendNotificacionAgenteAPP() Error mostrando notificacion FCM:"+ e.getMessage());
		}

	}
	
	/**
	 * Posts a linking prompt whose extras carry only the association flag, the message and
	 * pantalla as mailGenera. It writes no ALERTAS record and no tracking flags, and the badge
	 * update uses tipo_asociado 16, which raises neither counter but still reapplies the stored
	 * total.
	 */
	public void sendNotificacionVinculacion(String msg) {
		Log.i("DORDETEC_LOG_PUSH", "entro a enviar un push con un mensaje de si o no con tipo asociado PUSH_VINCULATION");
		if (Constantes.LOG) Log.i("DEV: MSG",msg);
		String nombreaplicaion,pantalla,mensaje;
		nombreaplicaion = mContext.getString(R.string.app_name);
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "Mostrando mensaje FCM:");

		try {
			mensaje = notificacion.getTitulo();
			pantalla= notificacion.getPantalla();
			if (Constantes.LOG) Log.i("DEV: PANTAL",pantalla);
			Bundle bundle= new Bundle();
			bundle.putBoolean("Notificacion_Asociacion", true);
			bundle.putString("Mensaje", mensaje);
			bundle.putString("mailGenera", pantalla);
			updateIconNumber(notificacion.getTipo_asociado(),mContext);
			createNotificationVinculation(bundle,nombreaplicaion,mensaje);
		}catch (Exception e) {
			if(Constantes.LOG) Log.e("DORDETEC_LOG_PUSH", "Error mostrando mensaje FCM:"+ e.getMessage());
		}

	}
	//FUNCION PARA CREAR NOTIFICACION SIMPLE EN LA BARRA DE ESTADO
	private void createNotificationVinculation(Bundle bundle, String title, String mensaje) {
        Intent notificationIntent = new Intent(mContext, ActividadPpal.class);
        notificationIntent.putExtras(bundle);
        int requestID = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		createChannel();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.notificacion_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mensaje))
                .setContentText(mensaje)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);	//Esto para que en el lockscreen muestre notificaciones (ademas de tener que pertenecer a un canal con mucha importancia)
		mBuilder.setContentIntent(contentIntent);

		playSoundAndVibration();
		NotificationManager mNotifyMgr = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			mNotifyMgr.notify(ID_NOTIFICATION, mBuilder.build());
		}
		catch (NullPointerException e){

		}
    }

	/**
	 * Sets the incoming-incident flag before building; the text is read back from the bundle so it
	 * includes the backoffice suffix when a seed URL came with the push.
	 */
	public void sendNotificationPushIncidenciaEntrante() {
		SharedPreferences.Editor edi = mContext.getSharedPreferences(ActividadPpal.class.getSimpleName(), 0).edit();
		edi.putString("NOTIFICATION_PUSH_INCIDENCIA_ENTRANTE", "true");
		edi.commit();

		String nombreaplicaion,mensaje;

		nombreaplicaion = mContext.getString(R.string.app_name);
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		if(Constantes.LOG) Log.d("DORDETEC_LOG_PUSH", "Mostrando mensaje GCM:");

		try {
			Bundle bundle = getInfoBasicaNotificacionPushIncidenciaEntrante();
			mensaje = bundle.getString("mensaje");
			bundle = setDatosProtocoloRastreo(bundle);
			
			// Ahora sabemos el tipo de notificacion, miramos el numero del icono y lo actualizamos
			int tipo_notificacion = notificacion.getTipo();
			updateIconNumber(tipo_notificacion,mContext);


			createNotificationTaskBar(bundle,nombreaplicaion,mensaje);
			
		} catch (Exception e) {
			if(Constantes.LOG) Log.d("DORDETEC_LOG_PUSH", "sendNotificationPushIncidenciaEntrante() Error mostrando notificacion FCM:"+ e.getMessage());
		}

	}

		/**
		 * Returns the string extra, or an empty string when the intent, its extras or the key is
		 * missing.
		 */
		public static String getParamString (String param, Intent intent)
		{
			String valor = "";
			try {
				if (intent.getExtras().getString(param) != null) valor = intent.getExtras().getString(param);
			} catch (Exception e) {
			}
			return valor;
		}

	/**
	 * Empty or non-numeric extras give 0; catching only NumberFormatException is enough because
	 * getParamString never returns null.
	 */
	public static int getParamInt (String param, Intent intent)
	{
		int valor = 0;
		try {
			valor = Integer.parseInt (getParamString(param,intent));
		} catch (NumberFormatException e) {}
		return valor;
	}
	
}
