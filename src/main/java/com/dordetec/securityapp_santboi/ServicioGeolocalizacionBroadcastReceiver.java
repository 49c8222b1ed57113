/*
 * Runs as a sticky foreground service that keeps GPS location updates flowing to a GeoLocListener.
 * On creation it copies the user's name and push registration id from the ActividadPpal
 * preferences into static fields of GeoLocListener. It also registers the listener and posts an
 * ongoing notification that reopens ActividadPpal in a fresh task. onDestroy removes the updates
 * again.
 */
package com.dordetec.securityapp_santboi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class ServicioGeolocalizacionBroadcastReceiver extends Service {

    static Gestor gestor;
    
    public boolean isAgente;

    
    LocationManager lm;
    String provider;
    GeoLocListener geoLocListener = null;
    Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        
        // START_STICKY makes the system recreate the service after killing it, calling
        // onStartCommand again with a null intent; the intent is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sp = this.getSharedPreferences(ActividadPpal.class.getSimpleName(), 0);
        String nombre = sp.getString("usuario_nombre", "No existe preferencia");
        String push_id = sp.getString("registration_id", "No existe preferencia");


        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // The listener is null on a new instance, so it is registered once per service instance.
        if (geoLocListener == null)
        {
            geoLocListener = new GeoLocListener();
            addListenerLocation();
        }

        GeoLocListener.push_id = push_id;
        GeoLocListener.nombre = nombre;
        Intent notificationIntent = new Intent(this, ActividadPpal.class);
        notificationIntent
                .setAction("com.dordetec.securityapp_santboi.ActividadPpal");
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code is 0 and no flags are passed, so a matching PendingIntent that already
        // exists is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        isAgente = sp.getBoolean("APP_AGENTE_VALIDADA", false);

        RemoteViews notificationView = new RemoteViews(getPackageName(),	R.layout.custome_notification);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.notificacion_icon);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("M7CS")
                .setTicker("M7CS")
                .setContentText(getText(R.string.geoposicionando))
                .setSmallIcon(R.drawable.notificacion_icon)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContent(notificationView)
                .setOngoing(true).build();

        // Marks the service as foreground under notification id 101, with the ongoing notification
        // shown while it runs.
        startForeground(101, notification);
    }

    private void addListenerLocation() {

        // requestLocationUpdates throws SecurityException when location permission is missing; it
        // is logged and the service keeps running without updates.
        try {
            changeProviderCriteria(false, "low");
        } catch (SecurityException e) {
            e.printStackTrace();
            Log.d("ERROR DE SEGURIDAD", "e:"+e.getMessage());

        }catch (Exception e) {
            e.printStackTrace();
            Log.d("ERROR ", "e:"+e.getMessage());
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        lm.removeUpdates(geoLocListener);
    }

    /**
     * The arguments are not used, and the provider is always "gps". Updates are requested with a
     * minimum interval of 10 seconds and a minimum distance of 10 metres.
     */
    public void changeProviderCriteria(boolean fine, String powerLow){
        provider = "gps";

        if (provider != null){
            try {
                // Removing the listener first means a repeated call replaces the registration
                // instead of adding a second one; an IllegalArgumentException from this removal is
                // ignored.
                lm.removeUpdates(geoLocListener);
            } catch (IllegalArgumentException e) {
            }
            lm.requestLocationUpdates(provider, 10000, 10.f,  geoLocListener);
        }

    }
}
