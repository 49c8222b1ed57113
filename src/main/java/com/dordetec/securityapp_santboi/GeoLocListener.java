/*
 * Runs as a background Android service that receives location updates and sends each fix to the
 * server for whichever tracking modes are on: risk, agent, PLPV, and preventive alert or beacon.
 * The mode flags and the stored location history are loaded from shared preferences in onCreate
 * and kept in static fields, so static helpers and other classes reach the running instance
 * through self. Each location update starts one background thread per active mode, then appends
 * the fix to a JSON list of at most 100 entries and saves it back to preferences. A foreground
 * notification keeps the service running, and a timed preventive alert shows a per-second
 * countdown that switches to beacon mode when it reaches zero, while the server's beacon replies
 * can end beacon mode.
 */
package com.dordetec.securityapp_santboi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocListener extends Service implements LocationListener {

    /**
     * Set to the service itself in onCreate and used to start the GPS-off dialog and to read the
     * battery state.
     */
    public Context ctx;
    /**
     * Posts the repeating GPS-off dialog runnable held in rnnbl; onProviderEnabled removes it.
     */
    public static Handler hndlr = new Handler();
    public static Runnable rnnbl;
    /**
     * Stored fix history, restored from the "localizaciones" preference in onCreate; Gson yields
     * null for an empty stored string, which onLocationChanged checks for before adding.
     */
    public static LocationList locationList = new LocationList();
    public static Gson gson = new Gson();

    public static String push_id = "";
    public static String nombre = "";
    public static Intent intent;
    public static SharedPreferences prefs;

    /**
     * Mode flags read from preferences in onCreate; each one that is set makes onLocationChanged
     * send to its own endpoint and keeps the foreground notification.
     */
    public static boolean isPLPV = false;
    public static boolean isAgente = false;
    public static boolean riesgo = false;


    public static boolean isPreventiva = false;
    /**
     * Seconds left in the preventive countdown; createForegroundNotification starts a countdown
     * only when this is non-zero, and each timer tick lowers it by one.
     */
    public static int contador = 0;

    /**
     * idBaliza and hash are appended to every beacon request sent by enviar_itemBaliza.
     */
    public static boolean isBaliza = false;
    public static String idBaliza;
    public static String hash;


    /**
     * Countdown timer state; stopTIMEDALERTNotification cancels mTimer1.
     */
    public static Handler mTimerHandler;
    public static Timer mTimer1;
    public static TimerTask mTt1;

    public static Intent batteryStatus;

    //variables necesarias para la notificacion persistente:
    static int ID_NOTIFICATION = 12345;
    /**
     * CHANNEL_ID and channelCreated are used only by createChannel(Context); the service
     * notification uses NOTIFICATION_CHANNEL_ID instead.
     */
    static String CHANNEL_ID = "EL_CHANNEL_ID";
    static boolean channelCreated = false;
    static String NOTIFICATION_CHANNEL_ID = "m7.service.geoloc";
    static String channelName = "M7 Security Service";

    /**
     * Shared by the static notification helpers; createForegroundNotification sets it before
     * createChannel needs it.
     */
    public static NotificationManager manager;
    public static NotificationCompat.Builder notifBuilder;
    /**
     * Static methods reach the running service through this; it is assigned in onCreate before
     * createForegroundNotification calls getSystemService and startForeground on it.
     */
    public static GeoLocListener self;

    /**
     * Set by enviar_itemBaliza from the server reply or by stopBaliza(); once true, the beacon
     * branch of onLocationChanged sends nothing more and turns beacon mode off.
     */
    public static boolean stopBaliza = false;


    @Override
    public void onCreate() {
        // ctx must be set before the battery and preference reads below.
        ctx = this;

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // intent.
        batteryStatus = ctx.registerReceiver(null, ifilter);

        prefs = ctx.getSharedPreferences(ActividadPpal.class.getSimpleName(), Context.MODE_PRIVATE);
        String localiz = prefs.getString("localizaciones", "");
        locationList = gson.fromJson(localiz, LocationList.class);
        riesgo = prefs.getBoolean("alto_riesgo", false);
        isAgente = prefs.getBoolean("APP_AGENTE_VALIDADA", false);
        isPLPV = prefs.getBoolean("protocolo_rastreo", false);

        // Sends a 0.0/0.0 position on a background thread as soon as the service starts; it reads
        // prefs, so it must follow the reads above.
        setInitGPSPosition();
        // Assigned here, after prefs, because createForegroundNotification and its helpers are
        // static and act through self.
        self = this;
        createForegroundNotification();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // reloads the modes and history from preferences.
        return START_STICKY;
    }

    /**
     * The channel uses IMPORTANCE_LOW and the lock screen shows it as private. manager must
     * already be set, as createForegroundNotification does first.
     */
    public static void createChannel() {
        // Channels exist only from Android 8.0; on older versions the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL","GeoLocListener: createForegroundNotification Para OREO o superior: " + Build.VERSION.SDK_INT);

            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(chan);
        }
    }

    public static void createNotificationForPermanentGeoloc() {
        // Replaces any earlier builder, so a countdown view is dropped when the permanent
        // notification is rebuilt.
        notifBuilder = new NotificationCompat.Builder(self, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notificacion_icon);
    }

    public static void createForegroundNotification() {
        // Needs self, so it can only run after onCreate has assigned it.
        manager = (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel();
        //Ponemos notificacion permanente para Agente, PLPV, Baliza o Riesgo
        int fgId = 2;
        // Id 2 is the plain permanent notification; if a countdown also starts below, the service
        // is put in the foreground again with id 3.
        if (isAgente || isPLPV || isBaliza || riesgo) {
            if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL","createForegroundNotification: Lanzado servicio para PLPV, Agente, Baliza o Riesgo");
            createNotificationForPermanentGeoloc();
            Notification notification = notifBuilder.setOngoing(true).setContentTitle("M7 Geoloc").build();
            self.startForeground(fgId, notification);
        }

        //Ponemos TIMEDALERT si esta activado
        if (isPreventiva && contador != 0) {
            // The countdown runs only while preventive mode is on and seconds remain; with
            // contador at 0 no timer is created.
            if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL","createForegroundNotification: Lanzado servicio para PREVENTIVA");

            //Intent para parar el TIMEDALERT
            Intent intent = new Intent(self, ComprobadorBroadcastReceiver.class);
            // Tapping btnStop sends this STOP_TIMEDALERT broadcast, with clave 0, to
            // ComprobadorBroadcastReceiver.
            intent.setAction("STOP_TIMEDALERT");
            intent.putExtra("clave", 0);
            PendingIntent stopTAPendingIntent = PendingIntent.getBroadcast(self, 0, intent, 0);

            RemoteViews notificationView = new RemoteViews(self.getPackageName(), R.layout.notification_timedalert);
            notificationView.setOnClickPendingIntent(R.id.btnStop, stopTAPendingIntent);

            // VISIBILITY_SECRET hides the countdown on the lock screen, and setOnlyAlertOnce keeps
            // the per-second rebuilds from alerting again.
            notifBuilder = new NotificationCompat.Builder(self, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.notificacion_icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setCustomContentView(notificationView)
                    .setOnlyAlertOnce(true);

            // Makes the final startForeground below use id 3, the same id the timer ticks notify
            // on, so each tick updates the foreground notification in place.
            fgId = 3;


            // The Handler binds to the calling thread's looper, so each tick's notification work
            // runs there rather than on the Timer thread.
            mTimerHandler = new Handler();
            mTimer1 = new Timer();
            mTt1 = new TimerTask() {
                public void run() {
                    mTimerHandler.post(new Runnable() {
                        public void run() {
                            // A fresh RemoteViews is built on every tick, carrying the current
                            // remaining time and the stop button again.
                            RemoteViews notificationView = new RemoteViews(GeoLocListener.self.getPackageName(), R.layout.notification_timedalert);
                            notificationView.setTextViewText(R.id.remainingTime, Constantes.convertSecondsTohhmmss(contador));
                            notificationView.setOnClickPendingIntent(R.id.btnStop, stopTAPendingIntent);
                            
                            // Each tick shows the current value and then lowers it: with contador
                            // 3 the ticks show 3, 2 and 1, and the fourth tick, at 0, turns beacon
                            // mode on and ends the countdown instead of notifying.
                            if (contador <= 0){
                                isBaliza = true;
                                stopTIMEDALERTNotification();
                            }
                            else{
                                contador --;
                                Notification notification = notifBuilder
                                        .setCustomContentView(notificationView)
                                        .build();

                                // Assigning replaces the flags the builder set with
                                // FLAG_ONGOING_EVENT alone.
                                notification.flags = Notification.FLAG_ONGOING_EVENT; // aqui se ponen los flags que quieras

                                manager.notify(3, notification);
                            }
                        }
                    });
                }
            };

            // The first tick comes after 1 ms, then one every 1000 ms.
            mTimer1.schedule(mTt1, 1, 1000);
        }

        // notifBuilder is static, so a builder left from an earlier call also leads here; if
        // nothing has ever created one, the service does not enter the foreground.
        if(notifBuilder != null){
            Notification notification = notifBuilder.setOngoing(true).setContentTitle("M7 Geoloc").build();
            self.startForeground(fgId, notification);
        }
    }


    public static void stopTIMEDALERTNotification() {
        // cancel stops further ticks, and purge drops the cancelled task from the timer's queue.
        if (mTimer1 != null) {
            mTimer1.cancel();
            mTimer1.purge();
        }
        // The countdown notification is removed first, and the permanent one is then rebuilt under
        // id 2 if any mode still needs it; when called from the timer at zero, isBaliza has just
        // been set, so it is rebuilt in that path.
        stopFG();
        if (isAgente || isPLPV || riesgo || isBaliza) {
            if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL","GeoLocListener: stopTIMEDALERTNotification: Lanzado servicio para PLPV o Agente");
            createChannel();
            createNotificationForPermanentGeoloc();
            Notification notification = notifBuilder.setOngoing(true).setContentTitle("M7 Geoloc").build();
            self.startForeground(2, notification);
        }
        // Clearing isPreventiva ends preventive sending in onLocationChanged; beacon sending
        // continues through isBaliza.
        GeoLocListener.isPreventiva = false;
    }

    public static void stopFG() {
        // The int overload of stopForeground exists from Android 7.0; both branches also remove
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.i("DORDETEC_LOG_GENERAL", "GeoLocListener: stopFG: android >= nougat");
            self.stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            Log.i("DORDETEC_LOG_GENERAL", "GeoLocListener: stopFG: android < nougat");
            self.stopForeground(true);
        }
    }


    private void setInitGPSPosition() {
        // Runs off the calling thread because enviaPosicionRiesgo makes a network post; exceptions
        // are only printed.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // The start-up report carries 0.0/0.0 and the current time rather than a real
                    // fix.
                    LatLon latLonInicio = new LatLon();
                    latLonInicio.setLatitud(0.0);
                    latLonInicio.setLongitud(0.0);
                    latLonInicio.setTime(System.currentTimeMillis());
                    enviaPosicionRiesgo(latLonInicio);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();


    }


    @Override
    public void onLocationChanged(Location location) {
        final LatLon latLonFinal = new LatLon();
        latLonFinal.setLatitud(location.getLatitude());
        latLonFinal.setLongitud(location.getLongitude());
        // getTime is the fix's own timestamp, not the time the callback received it.
        latLonFinal.setTime(location.getTime());
        latLonFinal.setAltitud(location.getAltitude());

        // Each active mode gets its own thread, so a slow or failing post for one mode does not
        // hold up the others or this callback; failures are only logged.
        if (riesgo) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (Constantes.LOG)
                        Log.i("DORDETEC_LOG_GENERAL", "GeoLocListener: Enviando posicion de RIESGO");
                    try {
                        enviaPosicionRiesgo(latLonFinal); // envia posicion solo en caso de modo riesgo

                    } catch (Exception e) {
                        Log.e("DORDETEC_LOG_LOCATION", "GeoLocListener:" + e.getMessage());

                    }
                }
            });
            t.start();
        }
        if (isAgente) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (Constantes.LOG)
                        Log.i("DORDETEC_LOG_GENERAL", "GeoLocListener: Enviando posicion de AGENTE");
                    try {
                        enviaPosicionAgente(latLonFinal);

                    } catch (Exception e) {
                        Log.e("DORDETEC_LOG_LOCATION", "GeoLocListener:" + e.getMessage());

                    }
                }
            });
            t.start();
        }
        if (isPLPV) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (Constantes.LOG)
                        Log.i("DORDETEC_LOG_GENERAL", "GeoLocListener: Enviando posicion de PLPV");
                    try {
                        enviaPosicionPlpv(latLonFinal);

                    } catch (Exception e) {
                        Log.e("DORDETEC_LOG_LOCATION", "GeoLocListener:" + e.getMessage());

                    }
                }
            });
            t.start();
        }
        // Preventive and beacon modes share one endpoint and the stopBaliza check.
        if (isPreventiva || isBaliza) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (Constantes.LOG)
                        Log.i("DORDETEC_LOG_GENERAL", "GeoLocListener: Enviando posicion de ALERTA PREVENTIVA O BALIZA");
                    try {
                        // stopBaliza is read again after the request because the server's reply
                        // can set it, so the same update that receives the stop reply also ends
                        // beacon mode.
                        if(!stopBaliza) enviar_itemBaliza(idBaliza,hash,latLonFinal); // no debe enviar posicion si esta parada la geolocalizacion

                        if(stopBaliza) {
                            isBaliza = false;
                            // The foreground notification is kept while PLPV, agent or risk
                            // tracking still needs it. Otherwise it is removed together with
                            // beacon mode.
                            if(!isPLPV && !isAgente && !riesgo){
                                stopFG();
                            }
                            if(Constantes.LOG) Log.d("DORDETEC_LOG_GENERAL", "GeoLocListener: Stop alerta preventiva/baliza stopBaliza:" + stopBaliza);

                        }else{
                            if(Constantes.LOG) Log.d("DORDETEC_LOG_GENERAL", "GeoLocListener: Continuar alerta preventiva/baliza stopBaliza:" + stopBaliza);
                        }

                    } catch (Exception e) {
                        Log.e("DORDETEC_LOG_LOCATION", "GeoLocListener: alerta preventiva/baliza:" + e.getMessage());

                    }
                }
            });
            t.start();
        }


        //Guarda ultima ubicacion en el SharedPreferences
        if (locationList == null)
            locationList = new LocationList();
        // The fix is stored whatever modes are on, even if every send fails.
        locationList.addLocation(latLonFinal);
        //manteniendo un máximo de 100 ubicaciones
        while (locationList.countLocations() > 100)
            locationList.deleteOldestLocation();
        // The whole list, up to 100 fixes, is rewritten to the preference each time; apply writes
        // it asynchronously.
        String newlocaliz = gson.toJson(locationList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("localizaciones", newlocaliz);
        editor.apply();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Agents get no GPS-off report or dialog.
        if (isAgente) return;
        Log.d("DORDETEC_LOG_LOCATION","Entro en onProviderDisabled");
        // Only the network provider going off triggers the report and the dialog; other providers
        // are ignored.
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            Thread t = new Thread(new Runnable() {
                public void run () {
                    try {
                        Log.d("JM","Entro en Runnable");
                        enviaIncidenciaGPSOff();
                    }
                    catch(Exception e) {
                        Log.d("JM","Entro en catch");
                        Log.e("DORDETEC_LOG_GENERAL",e.getMessage());
                    }
                }
            });
            t.start();
            //Muestra el aviso de GPS desconectado cada 30 segundos
            hndlr.removeCallbacks(rnnbl);
            // The old runnable was removed just above, so a repeated disable replaces the dialog
            // loop instead of starting a second one.
            rnnbl = new Runnable () {
                public void run() {
                    Intent i = new Intent();
                    i.setClass(ctx, GPSOffDialog.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                    // Reposting itself repeats the dialog every 30 s until onProviderEnabled
                    // removes it.
                    hndlr.postDelayed(this, 30000);
                }
            };
            hndlr.postDelayed(rnnbl, 30000); // 30 segundos
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Stops the repeating dialog once the network provider is back.
        if (LocationManager.NETWORK_PROVIDER.equals(provider))
            hndlr.removeCallbacks(rnnbl);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Reports the last stored position together with the whole stored location JSON. With no
     * saved location yet it reports 0.0/0.0, as setInitGPSPosition does.
     */
    public void enviaIncidenciaGPSOff() {
        String localiz = prefs.getString("localizaciones","");
        // Reads the stored history again instead of using locationList, and takes the newest entry
        // from the end of the list.
        LocationList laLista = gson.fromJson(localiz, LocationList.class);
        LatLon ultima = (laLista == null || laLista.countLocations() == 0) ? new LatLon() : laLista.getList().get(laLista.countLocations()-1);
        long currentMillis = new GregorianCalendar().getTimeInMillis();
        // "SSS" formats only the millisecond part of the current second; a time ending in ,042 s
        // gives "042".
        SimpleDateFormat formatter = new SimpleDateFormat("SSS");
        String milisegundosBaliza = formatter.format(currentMillis);
        Map<String, String> params = new HashMap<String, String>();
        params.put("email",prefs.getString("usuario_email",""));
        params.put("telefono", prefs.getString("usuario_telefonopropio", ""));
        params.put("Tipo", "5000");
        params.put("Frontal", String.valueOf(ActividadPpal.getIDFrontal(this)));
        params.put("texto", "GPS Desconectado");
        params.put("lat", String.valueOf(ultima.getLatitud()));
        params.put("lon", String.valueOf(ultima.getLongitud()));
        params.put("pushid", push_id);
        params.put("idpeticion", prefs.getString("perfil_idpeticion",""));
        params.put("milisegundosBaliza", milisegundosBaliza);
        // The raw stored JSON history is sent along with the single last position.
        params.put("latlonjson", prefs.getString("localizaciones",""));
        MultipartEntityBuilder builder = Funciones.getBuilder(params);
        // Posts on the calling thread, so callers run this off the main thread.
        Funciones.postHTTPURL(Constantes.URL_GPSOFF, builder);
    }

    /**
     * Envia posicion cuando el usuario ha dado el botón de riesgo
     */
    public void enviaPosicionRiesgo(LatLon posicion) {
        Map<String, String> params = new HashMap<String, String>();
        String lat = String.valueOf(posicion.getLatitud());
        String lon = String.valueOf(posicion.getLongitud());
        // Coordinates are cut to 10 characters, so "41.38506389" becomes "41.3850638"; shorter
        // strings are sent unchanged.
        params.put("lat", lat.substring(0, Math.min(lat.length(), 10)));
        params.put("lon", lon.substring(0, Math.min(lon.length(), 10)));
        // This is the time of the fix, not of the send.
        params.put("time", String.valueOf(posicion.getTime()));
        params.put("pushid", push_id);
        params.put("email", prefs.getString("usuario_email", ""));
        params.put("idpeticion", prefs.getString("perfil_idpeticion", ""));
        MultipartEntityBuilder builder = Funciones.getBuilder(params);
        Funciones.postHTTPURL(Constantes.URL_POSICION_RIESGO, builder);
    }

    /**
     * Envia posicion al servidor de un agente
     *
     * Los parametros a enviar deben ser:
     *   las coordenadas lat y lon con la precisión
     *   el hash time+email+IDFrontal+push_id
     *   el tiempo con precision de 100 segundos
     *   el email del agente
     *   el IDFrontal
     *   el nivel de bateria
     */

    public void enviaPosicionAgente(LatLon posicion) {
        // Rounds down to a 100-second step, so 1234567 ms becomes 1200000; the same value goes
        // into the hash and the milis field.
        long time = (System.currentTimeMillis()/100000) * 100000;
        // The hash covers the rounded time, the stored email, the frontal id and push_id, joined
        // in that order.
        String hash = Gestor.sha256(time + prefs.getString("usuario_email", "") + ActividadPpal.getIDFrontal(this) + push_id);

        Map<String, String> params = new HashMap<String, String>();
        params.put("hash", hash);
        params.put("idFrontal", String.valueOf(ActividadPpal.getIDFrontal(this)));
        String lat = String.valueOf(posicion.getLatitud());
        String lon = String.valueOf(posicion.getLongitud());
        params.put("lat", lat.substring(0, Math.min(lat.length(), 10)));
        params.put("lon", lon.substring(0, Math.min(lon.length(), 10)));
        params.put("alt", String.valueOf(posicion.getAltitud()));
        params.put("email", prefs.getString("usuario_email", ""));
        // Battery is sent as the fraction from getLevelOfCharge, not as a percentage.
        params.put("battery", String.valueOf(getLevelOfCharge()));
        params.put("idPatrulla", String.valueOf(prefs.getInt("identificador_patrulla", 0)));
        params.put("milis", Long.toString(time));

        SharedPreferences.Editor editor = prefs.edit();
        if (ActividadPpal.getIDFrontal(this) == 33 && TextUtils.isBlank(prefs.getString("usuario_email", "")) && prefs.getInt("identificador_patrulla", 0) == 153391) {
            editor.putString("usuario_email", "agente.patrulla@correo.example");
            params.put("email", "agente.patrulla@correo.example");
        }

        // Stores the same truncated strings that are sent to the server.
        editor.putString("LATITUD_PARA_SETEAR_LOCALIZACION",""+lat); //sets the localization on timers
        editor.putString("LONGITUD_PARA_SETEAR_LOCALIZACION",""+lon);//sets the localization on timers
        editor.apply(); //sets the localization on timers

        MultipartEntityBuilder builder = Funciones.getBuilder(params);
        Funciones.postHTTPURL(Constantes.URL_POSICION_AGENTE, builder);
    }

    /**
     * Envia posicion al servidor de PLPV
     *
     * Los parametros a enviar deben ser:
     *   las coordenadas lat y lon con la precisión
     *   el hash time+email+IDFrontal+push_id
     *   el tiempo con precision de 100 segundos
     *   el email del Usuario
     *   el IDFrontal
     *   el nivel de bateria
     */

    public void enviaPosicionPlpv(LatLon posicion) {
        // Same 100-second rounding and hash input as enviaPosicionAgente; this request has no
        // patrol id.
        long time = (System.currentTimeMillis() / 100000) * 100000;
        String hash = Gestor.sha256(time + prefs.getString("usuario_email", "") + ActividadPpal.getIDFrontal(this) + push_id);

        Map<String, String> params = new HashMap<String, String>();
        params.put("hash", hash);
        params.put("idFrontal", String.valueOf(ActividadPpal.getIDFrontal(this)));
        String lat = String.valueOf(posicion.getLatitud());
        String lon = String.valueOf(posicion.getLongitud());
        params.put("lat", lat.substring(0, Math.min(lat.length(), 10)));
        params.put("lon", lon.substring(0, Math.min(lon.length(), 10)));
        params.put("alt", String.valueOf(posicion.getAltitud()));
        params.put("email", prefs.getString("usuario_email", ""));
        params.put("battery", String.valueOf(getLevelOfCharge()));
        params.put("milis", Long.toString(time));

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LATITUD_PARA_SETEAR_LOCALIZACION", "" + lat);
        editor.putString("LONGITUD_PARA_SETEAR_LOCALIZACION", "" + lon);
        editor.apply();

        MultipartEntityBuilder builder = Funciones.getBuilder(params);
        Funciones.postHTTPURL(Constantes.URL_POSICION_PLPV, builder);
    }


    /**
     * Utilizado en modo baliza
     */

    private void enviar_itemBaliza(String idBaliza, String hash, LatLon posicion){
        String lat = String.valueOf(posicion.getLatitud());
        String lon = String.valueOf(posicion.getLongitud());
        String email = prefs.getString("usuario_email", "");
        try {
            // Only the email is URL-encoded; if encoding fails, the raw email is kept.
            email = URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        // GET is synchronous; this runs on the location thread started by onLocationChanged.
        String consulta = Constantes.URL_BASE + "/usergeoloc/1.json?lat=" + lat + "&lng=" + lon + "&idbaliza=" + idBaliza + "&email=" + email + "&hash=" + hash;
        String resultado = GET(consulta);
        String continuar = "";
        try {
            // With several elements only the last "continue" value counts; an empty array leaves
            // it "" and stops the beacon, while a reply that is not a JSON array, such as the ""
            // that GET returns on failure, throws and leaves stopBaliza unchanged.
            JSONArray jsonsito = new JSONArray(resultado);
            for (int i = 0; i < jsonsito.length(); i++) {
                JSONObject jsonObject = jsonsito.getJSONObject(i);
                continuar = jsonObject.optString("continue");
            }
            if (!continuar.equals("true")) {
                stopBaliza = true;
            }
            if(Constantes.LOG) Log.d("DORDETEC_LOG_GENERAL", "GeoLocListener: Baliza: debe continuar enviando posicion: " + continuar);
        } catch (JSONException e) {
            if(Constantes.LOG) Log.e("DORDETEC_LOG_GENERAL", "GeoLocListener: BALIZA - JSONERROR = " + e.getMessage());
        }

        // "forcestop" anywhere in the reply, in any letter case, stops the beacon even when
        // "continue" was "true".
        if (resultado != null) {
            if (resultado.toLowerCase().contains("forcestop")) {
                stopBaliza = true;
            }
        }
    }

    public static String GET(String url) {
        // Returns "" on any failure; the client's connections are shut down after each call.
        String result = "";
        if(Constantes.LOG) Log.d("DORDETEC_LOG_GENERAL", "GeoLocListener: GET url: " + url);
        // create HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        try {
            InputStream inputStream = null;
            // make GET request to the given URL
            HttpGet httpGet = new HttpGet(url);

            // Execute GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpGet);

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if (inputStream != null)
                result = convertInputStreamToString(inputStream);


        } catch (Exception e) {
                if(Constantes.LOG) Log.e("DORDETEC_LOG_GENERAL", "GeoLocListener: " + e.getMessage());

        }
        httpclient.getConnectionManager().shutdown();

        return result;
    }

    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        // readLine drops the line breaks, so the lines are joined with nothing between them.
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * batteryStatus is read again from the sticky battery intent, so the level is the current one.
     * Both extras default to -1.
     */
    public float getLevelOfCharge() {
        int level = 0;
        int scale = 0;

        try {
            batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        } catch (Exception e) {
        }
        // A level of 45 with a scale of 100 gives 0.45.
        return level / (float) scale;
    }

    public static void stopBaliza(){
        //Detiene la baliza, y el servicio en primer plano si ningun otro modo lo necesita
        isBaliza = false;
        // The flag makes the beacon branch of onLocationChanged stop sending on its next run.
        stopBaliza = true;

        // The foreground is kept if any other mode, including a running preventive countdown,
        // still needs it.
        if (!isAgente && !isPLPV && !riesgo && !isPreventiva) stopFG();
    }

    /**
     * Creates a separate channel under CHANNEL_ID with the raw ring sound; it does not touch the
     * service channel or the manager field.
     */
    public static void createChannel(Context context) {
        if (!channelCreated){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring);
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Nombre del canal", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setSound(sound,null);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);    //Get the Notification Manager to create the channel
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
