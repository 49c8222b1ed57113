/*
 * Reacts to boot, charger plug and unplug, status, beacon, preventive and stop broadcasts by
 * deciding whether the background geolocation service must run, and starting it if it is not
 * running. onReceive stores the context and a new Gestor in static fields, reads mode flags from
 * the ActividadPpal shared preferences, and turns the action into boot, beacon or preventive
 * flags. Those flags are copied into GeoLocListener's static fields before the service is started
 * or checked. setFirstQuickGeoloc and its helpers store a quick latitude and longitude in
 * preferences; enableFirstQuickLocManager must run first because it creates the manager and
 * listener the other two use.
 */
package com.dordetec.securityapp_santboi;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ComprobadorBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Static so that the delayed boot check and isMyServiceRunning can reach a context after
     * onReceive returns; each broadcast overwrites it.
     */
    static Context ctx = null;
    static Gestor gestor = null;
    /**
     * Kept across broadcasts while it is non-null, so location updates are requested at most once
     * while the process lives.
     */
    static GeoLocListener backgroundGeoLocListener = null;

    // Mejor Posicion
    LocationListener locationListener;
    LocationManager locationManager;
    /**
     * Serialises the preference writes in FirstQuickGeolocCallback, which is reached both from
     * setFirstQuickGeoloc and from location callbacks.
     */
    private final Object lock = new Object();
    String provider;
    /**
     * Holds the latest fix delivered to the quick listener.
     */
    Location aqui = null;//ubicación actual
    Location mejor_posicion = null;

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        try {
            ctx=context;
            gestor = new Gestor();
            ActividadPpal.getIDFrontal(context); // pone el frontal en las URL aunque la app no se haya abierto (arranque)
            SharedPreferences prefs = context.getSharedPreferences(
                    ActividadPpal.class.getSimpleName(), Context.MODE_PRIVATE);
            // Either persisted mode makes the geolocation service required on every qualifying
            // broadcast, even without a beacon or preventive action.
            boolean plpv = prefs.getBoolean("protocolo_rastreo", false);
            boolean agente = prefs.getBoolean("APP_AGENTE_VALIDADA", false);
            // Defaults to empty so the equalsIgnoreCase checks below never run on a null action.
            String action = "";
            if (!TextUtils.isEmpty(intent.getAction())) {
                action = intent.getAction();
            }

            Log.i("DORDETEC_LOG_GENERAL", "ComprobadorBroadcastReceiver: onReceive: accion:" + action);
            boolean boot = false;
            boolean baliza = false;
            boolean preventiva = false;
            String idBaliza = "";
            String hash = "";

            // The push id is flagged for re-upload, and commit writes it synchronously so the flag
            // is on disk before the receiver returns.
            if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ACTUALIZAR_PUSHID", true);
                editor.commit();
                boot = true;
                baliza = false;
                preventiva = false;
            }

            // Beacon and preventive actions exclude each other: each sets its own flag and clears
            // the other, and both take the id and hash from intent extras, which may be null.
            if (action.equalsIgnoreCase(Constantes.ACTION_BEACON)) {
                baliza = true;
                preventiva = false;
                idBaliza = intent.getStringExtra("idBaliza");
                hash = intent.getStringExtra("hash");
            }
            if (action.equalsIgnoreCase(Constantes.ACTION_PREVENTIVA)) {
                baliza = false;
                preventiva = true;
                idBaliza = intent.getStringExtra("idBaliza");
                hash = intent.getStringExtra("hash");
            }

            // This action only cancels; it is not in the list below, so it never touches the
            // geolocation service.
            if (action.equalsIgnoreCase("STOP_TIMEDALERT")) {
                ActividadPpal.cancelAlertaPreventiva();
            }

            // al arrancar el movil, al conectar o desconectar el cargador, o con las acciones
            // de estado, baliza o preventiva, comprobamos el servicio de geolocalizacion
            if (boot
                    || action.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)
                    || action.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)
                    || action.equalsIgnoreCase(Constantes.ACTION_STATUS)
                    || action.equalsIgnoreCase(Constantes.ACTION_BEACON)
                    || action.equalsIgnoreCase(Constantes.ACTION_PREVENTIVA)) {
                if (boot || action.equalsIgnoreCase(Constantes.ACTION_STATUS)) {
                    // protocolo violencia de genero
                    boolean vg_activated = prefs.getBoolean("vg_protocol_activated", false);
                    String emailUsu = prefs.getString("usuario_email", "");

                    if (Constantes.LOG) {
                        Log.d("DORDETEC_LOG_GENERAL", "vg_activated? " + vg_activated);
                    }

                    if (Constantes.LOG) {
                        // Logs the same condition that decides activation below, so the log
                        // matches the decision.
                        String toastStr = "activar notiwidget? "
                                + ((vg_activated
                                || (!TextUtils.isEmpty(emailUsu) && emailUsu.equalsIgnoreCase("demo.user@company.example")
                                && ActividadPpal.getIDFrontal(context) == 21)) + "");
                        Log.i("DORDETEC_LOG_GENERAL", toastStr);
                    }

                    // The protocol is re-enabled when its preference is set, or for one hard-coded
                    // user email when getIDFrontal returns 21.
                    if (vg_activated
                            || (!TextUtils.isEmpty(emailUsu)
                            && emailUsu.equalsIgnoreCase("demo.user@company.example")
                            && ActividadPpal.getIDFrontal(context) == 21)) {
                        Gestor
                                .activarProtocoloViolenciaGenero(
                                        context);
                    }
                }


                if (boot) {


                    // A single-thread scheduler runs checkServices two minutes after boot; it
                    // reads the static ctx, which a later broadcast may have replaced by then.
                    ScheduledExecutorService scheduler =
                            Executors.newScheduledThreadPool(1);


                    // Pasados dos minutos comprobamos si los servicios estan activos
                    scheduler.schedule(new Runnable() {
                                           @Override
                                           public void run() {

                                               Log.i("DORDETEC_LOG_BROADCAST", "ComprobadorBroadcastReceiver->onReceive->ScheduledExecutorService Comprobando pasado un tiempo si el servicio esta activo");
                                               Gestor.checkServices(ctx);
                                           }
                                       },
                            2,
                            TimeUnit.MINUTES);
                    scheduler.shutdown(); // the delayed check still runs, then its thread ends
                }// FIN BOOT COMPLETED

                if (boot) {
                    // The UID is managed only on boot, not on charger or status broadcasts.
                    Gestor.manageUID(ctx);
                }

                if (plpv || agente || baliza || preventiva) {
                    // Minimum time between GPS updates in milliseconds: 20 s by default, lowered
                    // to 10 s below in agent mode.
                    long gpsMinTime = 20000;

                    if (baliza) {
                        // Set before the running check, so a service that is already running also
                        // sees the new beacon id and hash.
                        GeoLocListener.isBaliza = true;
                        GeoLocListener.idBaliza = idBaliza;
                        GeoLocListener.hash = hash;
                        GeoLocListener.stopBaliza = false;
                    }

                    if (preventiva) {
                        GeoLocListener.idBaliza = idBaliza;
                        GeoLocListener.hash = hash;
                        GeoLocListener.isPreventiva = true;
                        // Countdown in seconds from the stored minutes; for example minutos = 15
                        // gives 900, and a missing preference gives 0.
                        GeoLocListener.contador = prefs.getInt("minutos", 0) * 60;
                        GeoLocListener.stopBaliza = false;
                    }

                    isMyServiceRunning(GeoLocListener.class);

                    // si está apagado el servicio geoloc lo arrancamos
                    if (!isMyServiceRunning(GeoLocListener.class)) {
                        Log.i("DORDETEC_LOG_BROADCAST", "ComprobadorBroadcastReceiver->onReceive: el servicio GeoLocListener esta apagado, vamos a activarlo");
                        String nombre = prefs.getString("usuario_nombre", "No existe preferencia");
                        String pushid = prefs.getString("registration_id", "No existe preferencia");
                        // Seeds the stored coordinates from the last known location before the
                        // service starts.
                        setFirstQuickGeoloc();
                        if(backgroundGeoLocListener==null){
                            backgroundGeoLocListener = new GeoLocListener();
                            backgroundGeoLocListener.ctx = context.getApplicationContext();

                            Log.i("DORDETEC_LOG_BROADCAST", "ComprobadorBroadcastReceiver: Creando nuevo servicio geoloc");
                            // Accuracy level 2 by default; agent mode takes it from
                            // KEY_BATTERYAGENTMODE, defaulting to 4, together with the shorter
                            // interval.
                            int accuracy = 2;

                            if (Funciones.isAgenteEnabled(ctx)) {
                                accuracy = prefs.getInt("KEY_BATTERYAGENTMODE", 4);
                                gpsMinTime = 10000;
                            }

                            // Pedimos actualizaciones de ubicacion para el servicio en segundo plano
                            try {
                                Funciones.requestLocUpdatesBestProvider(ctx, backgroundGeoLocListener,gpsMinTime,10,accuracy,"SERVICIO GEOLOC BACKGROUND");
                            }catch(SecurityException e){
                                Log.e("DORDETEC_LOG_LOCATION", "ComprobadorBroadcastReceiver: ERROR DE SEGURIDAD e:"+e.getMessage());
                                backgroundGeoLocListener = null; // not listening: the next broadcast tries again
                            }catch (Exception e){
                                Log.e("DORDETEC_LOG_LOCATION", "ComprobadorBroadcastReceiver: ERROR e:"+e.getMessage());
                                backgroundGeoLocListener = null;
                            }
                        }

                        // Set on every start, even when the listener already existed from an
                        // earlier broadcast.
                        GeoLocListener.push_id = pushid;
                        GeoLocListener.nombre = nombre;
                        GeoLocListener.intent = new Intent(context, GeoLocListener.class);

                        Log.d("DORDETEC_LOG_BROADCAST", "ComprobadorBroadcastReceiver: Lanzamos servicio - agente: " + agente + " plpv: " + plpv + " baliza:" + baliza + " preventiva:" + preventiva);
                        // From API 26 a start from the background needs startForegroundService,
                        // and the service must then post its foreground notification promptly.
                        if (Build.VERSION.SDK_INT < 26) {
                            context.startService(GeoLocListener.intent);
                        } else {
                            context.startForegroundService(GeoLocListener.intent);
                        }
                    }
                    else{
                        // Already running: only its foreground notification is recreated.
                        GeoLocListener.createForegroundNotification();
                    }
                }
            }

        }catch(Exception e){
            // Any failure is logged and swallowed so that a broadcast never crashes the process.
            Log.e("DORDETEC_LOG_BROADCAST","ERROR ComprobadorBroadcastReceiver->onReceive: :"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Needs onReceive to have set the static ctx first; returns true on the first running service
     * whose class name equals serviceClass's name.
     */
    static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Mejor Posicion
    public void setFirstQuickGeoloc() {
        enableFirstQuickLocManager();
        String locprov = "";
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        // getBestProvider returns null when no enabled provider is available, in which case
        // nothing is stored.
        if (locationManager.getBestProvider(criteria, true) != null) {
            locprov = locationManager.getBestProvider(criteria, true);
            if (Constantes.LOG) {
                Log.i("DORDETEC_LOG_LOCATION", "Best FirstQuickGeoloc provider inicial: " + locprov);
            }
            Location loc = locationManager.getLastKnownLocation(locprov);
            if (loc != null) {
                FirstQuickGeolocCallback(loc);
            }
        } else {
            if (Constantes.LOG) {
                Log.w("DORDETEC_LOG_LOCATION", "BestProvider FirstQuickGeoloc inicial es null");
            }
        }
    }

    /**
     * Writes the coordinates as strings into the same preferences file that onReceive reads, then
     * stops the quick listener.
     */
    public void FirstQuickGeolocCallback(Location loc) {
        if (Constantes.LOG) {
            Log.i("DORDETEC_LOG_GENERAL", "FirstQuickGeolocCallback Obteniendo la localizacion rapida");
        }
        if (loc != null) {
            synchronized (lock) {
                try {
                    if (Constantes.LOG) {
                        Log.i("DORDETEC_LOG_LOCATION", "FirstQuickGeolocCallback (" + loc.getLatitude() + "," + loc.getLongitude() + ")");
                    }

                    SharedPreferences prefs = ctx.getSharedPreferences(
                            ActividadPpal.class.getSimpleName(), Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("LATITUD_PARA_SETEAR_LOCALIZACION", loc.getLatitude() + "");
                    editor.putString("LONGITUD_PARA_SETEAR_LOCALIZACION", loc.getLongitude() + "");
                    editor.commit();

                } catch (Exception e) {
                }

                // Runs after every stored fix, so the first location received ends the quick
                // lookup.
                stopUpdateLocationFirstQuickGeoloc();
            }
        }
    }

    public void stopUpdateLocationFirstQuickGeoloc() {
        if (Constantes.LOG) {
            Log.i("DORDETEC_LOG_GENERAL", "ComprobadorBroadcastReceiver->stopUpdateLocation");
        }

        // Needs enableFirstQuickLocManager to have run; otherwise locationManager is null.
        locationManager.removeUpdates(locationListener);
    }


    /**
     * Creates the location manager and a listener whose fixes go to FirstQuickGeolocCallback; the
     * listener re-requests updates through Funciones, with zero time and distance and accuracy 4,
     * whenever a provider is enabled or disabled.
     */
    public void enableFirstQuickLocManager() {
        if (Constantes.LOG) {
            Log.i("DORDETEC_LOG_LOCATION", getClass().getCanonicalName() + " startGeolocListener");
        }
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Definir el listener
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                aqui = location;
                FirstQuickGeolocCallback(location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                int accuracy = 4;
                Funciones.requestLocUpdatesBestProvider(ctx, locationListener,0,0,accuracy,"FIRSTQUICK GEOLOC");
            }

            @Override
            public void onProviderEnabled(String provider) {
                int accuracy = 4;
                Funciones.requestLocUpdatesBestProvider(ctx, locationListener,0,0,accuracy,"FIRSTQUICK GEOLOC");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (Constantes.LOG) {
                    Log.w("DORDETEC_LOG_LOCATION", "Status de gestor de localización cambiado " + provider);
                }
            }
        };
    }

}
