/*
 * Tracks the device position for the main activity. startUpdateLocation registers a
 * LocationManager listener, and each fix goes through procesarGeolocalizacion. That method keeps a
 * fix only when isBetterLocation ranks it above mejor_posicion, hands it to
 * actividadPpal.setAppLatLng, and starts a background reverse geocode. The geocode copies the
 * postal code, locality, country and administrative areas into static fields of ActividadPpal. Two
 * static helpers block their caller for about 20 seconds at most while a fused-location request
 * writes a fix into MyFirebaseMessageHandler.tmpLocLat and tmpLocLon. The fused callback runs on
 * the main looper, so a caller on the main thread would wait out the whole loop without ever
 * receiving the fix.
 */
package com.dordetec.securityapp_santboi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GestorLocalizacion {
    /**
     * Set only by startGeolocListener, and only when the system service is available; it stays
     * null until then.
     */
    LocationManager locationManager;
    /**
     * The last raw fix from the listener, stored whether or not isBetterLocation accepts it.
     */
    Location aqui = null;
    /**
     * The best fix accepted so far, which serves as the baseline for isBetterLocation. While it is
     * null the next fix is accepted unconditionally.
     */
    Location mejor_posicion = null;
    private final Object lock = new Object();
    /**
     * Created in the constructor so that getStatus never runs on null. An AsyncTask runs only
     * once, so procesarGeolocalizacion builds a fresh instance for every launch.
     */
    getExtraGeolocDataFromGoogle cp_task;
    Geocoder gcd;
    ActividadPpal actividadPpal;
    LocationListener locationListener;
    /**
     * A static count of geocoder failures that is reset to 0 by any call that does not throw.
     * Starting at 2 means the first failure already reaches 3 and shows the toast. After that, a
     * toast appears on every third consecutive failure: 1, 2, then 3 triggers it.
     */
    public static int nAttemptsGeocoderErrors = 2;
    private static final int MIN_TIEMPO_ENTRE_UPDATES_AGT = 1000 * 60; //in milliseconds 1min
    private static final float MIN_CAMBIO_DISTANCIA_PARA_UPDATES_AGT = 1.5f; //in metros
    /**
     * Two minutes in milliseconds, compared against differences between Location.getTime values.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public GestorLocalizacion(ActividadPpal act) {
        if (Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION","GestorLocalizacion: Activado gestor de localizaci\u00f3n");
        this.actividadPpal=act;
        Locale spanish = new Locale("es", "ES");
        // The Spanish locale asks the Geocoder to return place names in Spanish where they are
        // available.
        gcd = new Geocoder(this.actividadPpal, spanish);

        cp_task = new getExtraGeolocDataFromGoogle(actividadPpal);
    }


    /**
     * Registers only when the listener or the manager is missing, so repeated calls while updates
     * are running do nothing.
     */
    public  void startUpdateLocation() {
        if (Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION","startUpdateLocation");

        //Si no estan no activados
        if(locationListener == null || locationManager == null) {
            startGeolocListener(actividadPpal.getApplicationContext());
        }
    }

    /**
     * The pending geocode is cancelled and locationListener is cleared, so a later
     * startUpdateLocation registers again.
     */
    public void stopUpdateLocation() {
        if (Constantes.LOG) Log.w("DORDETEC_LOG_LOCATION","GestorLocalizacion->stopUpdateLocation");
        cancelPendingTask();
        if(locationListener!=null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }



    /**
     * Returns true only when a waiting or running task was cancelled; a task that has finished
     * yields false. cancel(true) also interrupts the background thread.
     */
    public boolean cancelPendingTask() {
        switch(cp_task.getStatus()) {
            case RUNNING:
            case PENDING:
                return cp_task.cancel(true);
            default:
                return false;
        }
    }


    //--------------------------------------------------------------------------
    // Gestion de geolocalizacion mediante API Google
    //--------------------------------------------------------------------------
    public class getExtraGeolocDataFromGoogle extends AsyncTask<String, Void, String> {
        ActividadPpal actividadppal;
        List<Address> addresses;
        Location loc;
        public  getExtraGeolocDataFromGoogle(ActividadPpal actividadppal)  {
            this.actividadppal=actividadppal;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Coordinates are read at run time from the static ActividadPpal.loctmp, not from the
            // fix that triggered the task. If that field is null, getLatitude throws and the
            // exception is counted as a geocoder failure.
            loc = ActividadPpal.loctmp;

            try {
                if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL","Geo: L,L:"+loc.getLatitude()+","+loc.getLongitude());
                //getFromLocation(double latitude,double longitude,imaxResults)
                addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 3);
                // The first address that has a postal code wins: its fields are copied and the
                // loop stops. Addresses without a postal code are only logged. If no address has
                // one, including when the list is empty, the static fields keep their previous
                // values.
                for(Address ad :addresses) {
                    if(ad.getPostalCode()!=null) {
                        if(Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION","Geo: CP:"+ad.getPostalCode());

                        ActividadPpal.postalcode = ad.getPostalCode();
                        // Locality is copied as-is and may be null, unlike the three fields below,
                        // which fall back to "".
                        ActividadPpal.localidad = ad.getLocality(); //poblacion
                        //Grabamos codigoPais (puede venir null)
                        if(ad.getCountryCode()!=null) {
                            ActividadPpal.countrycode = ad.getCountryCode();
                        }else {
                            ActividadPpal.countrycode = "";
                        }
                        //Grabamos provincia (puede venir null)
                        if(ad.getAdminArea()!=null) {
                            ActividadPpal.adminarea = ad.getAdminArea();
                        }else{
                            ActividadPpal.adminarea="";
                        }
                        //Grabamos comarca (puede venir null)
                        if(ad.getSubAdminArea()!=null) {
                            ActividadPpal.subadminarea = ad.getSubAdminArea();
                        }else{
                            ActividadPpal.subadminarea="";
                        }

                        Log.i("DORDETEC_LOG_LOCATION","getExtraGeolocDataFromGoogle: 1: "+ActividadPpal.adminarea+ " str:"+ad.toString());

                        if(Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION","Geo OK:"+ActividadPpal.latitud+" "+ActividadPpal.longitud+" postalcode:"+ad.getPostalCode()+" locality:"+ad.getLocality()+ " country:"+ad.getCountryCode() + " subadminarea:"+ad.getSubAdminArea()+" adminarea:"+ad.getAdminArea()+" featurename:"+ad.getFeatureName());
                        break;
                    }else
                        if(Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION","Geo NOK:"+ActividadPpal.latitud+" "+ActividadPpal.longitud+" "+ad.getPostalCode() + "  "+
                                ad.getLocality() + " " +  ad.getCountryCode()  + " "+ ad.getSubAdminArea());
                }

                // Reached whenever the lookup did not throw, even when no address had a postal
                // code.
                nAttemptsGeocoderErrors=0;

            } //try
            catch(Exception ex){
                if(Constantes.LOG) Log.e("DORDETEC_LOG_LOCATION","GestorLocalizacion->getExtraGeolocDataFromGoogle (nAttemptsGeocoderErrors:"+nAttemptsGeocoderErrors+"):" + ex.getLocalizedMessage());
                nAttemptsGeocoderErrors++;
                if(nAttemptsGeocoderErrors>2){
                	//si llegamos al limite de 2 lo reseteamos y se manda Toast
                	nAttemptsGeocoderErrors=0;
                	ActividadPpal.gestor.Toast(actividadppal.getResources().getString(R.string.msg_errorconexionlentaoerror));
                }

            }
            // The result is ignored because onPostExecute is empty; all output goes through the
            // static fields of ActividadPpal.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }


    //--------------------------------------------------------------------------
    // Fin Gestion de geolocalizacion mediante API Google
    //--------------------------------------------------------------------------


    public  void procesarGeolocalizacion(Location loc, boolean move2Main) {
        // A null fix is ignored. An accepted fix replaces mejor_posicion before the geocode is
        // launched.
        if (Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION","procesarGeolocalizacion");

        if(loc!=null) {
            if (isBetterLocation(loc, mejor_posicion)) {

                if(Constantes.LOG) Log.d("DORDETEC_LOG_LOCATION","Es mejor posicion, posicion obtenida "+loc.getLatitude()+","+loc.getLongitude()+" provider:"+loc.getProvider());
                //Obtenemos la geolocalización del devide.
                actividadPpal.setAppLatLng(loc);

                //Cargamos CP desde coordenadas Google
                mejor_posicion = loc;

                //lanzar solo si no esta en ejecucion previamente
                if(cp_task.getStatus()!=AsyncTask.Status.RUNNING) {
                    // A new task starts only when the previous one is not running, so a pending or
                    // finished task is replaced. While one is running, this fix gets no geocode of
                    // its own.
                    cp_task = new getExtraGeolocDataFromGoogle(actividadPpal);
                    cp_task.execute(null, null, null);
                }

            } else {
                if(Constantes.LOG)
                    Log.d("DORDETEC_LOG_LOCATION","No es mejor posicion, posicion descartada");
            }
            //flush if necesary
            if(move2Main) {
                // With move2Main true the baseline is cleared after processing, so the next fix is
                // accepted whatever its quality. The listener always passes false.
                mejor_posicion=null;
            }
        }//loc !=null
    }//procesarGeolocalizacion



    public  void startGeolocListener(Context ctx) {
        // If the service is unavailable, locationManager keeps its previous value, which may be
        // null.
        if (ctx.getSystemService(Context.LOCATION_SERVICE) != null) {
            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        }

        locationListener = new LocationListener() { //locationmanager
            @Override
            public void onLocationChanged(Location location) {
                aqui=location;
                procesarGeolocalizacion(location, false);
            }

            @Override
            public void onStatusChanged(String provideractivo, int status, Bundle extras) {
                if (Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION","Status de gestor de localizaci\u00f3n cambiado");

            }

            @Override
            public void onProviderEnabled(String enabledprovider) {
                if (Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION","GestorLocalizacion->onProviderEnabled provider "+enabledprovider);
            }

            @Override
            public void onProviderDisabled(String disabledprovider) {
                if (Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION","GestorLocalizacion->onProviderDisabled provider "+disabledprovider);
            }
        };
        // The listener is assigned before this call, so a later startUpdateLocation sees it as
        // non-null even if the helper fails to register it.
        Funciones.requestLocUpdatesBestProvider(ctx,locationListener,2000L,5.0F,3,"SERVICIO GEOLOC PRINCIPAL DE APP");
    }

    /**
     * For example, take a current fix at t=0 with 10 m accuracy and a new one at t=90 s with 50 m.
     * The time delta of 90000 ms is within two minutes, and the accuracy delta of 40 is worse but
     * not past 200. The new fix is therefore accepted only if both come from the same provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            // If it's been more than two minutes since the current location, use the new location because the user has likely moved.
            return true;
            // If the new location is more than two minutes older, it must be worse.
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The cast truncates toward zero, so accuracies under 1 m apart count as equal. For
        // example, 10.6 against 10.0 gives 0, and a newer fix is then accepted by the second
        // branch.
        int accuracyDelta  = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Null-aware equality: two null providers count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    static boolean quick_first=true;


    //Gestion FusedLocationApi
    static FusedLocationProviderClient mFusedLocationClient;
    /**
     * This flag is static and shared by both blocking helpers and written from the main looper. It
     * is volatile, so the waiting thread sees the change and the coordinates written before it.
     */
    static volatile boolean isFusedLocationEnded=false;
    /**
     * Both static helpers assign this field on each call and pass it to removeLocationUpdates once
     * their wait ends.
     */
    static LocationCallback locCallBack;

    /**
     * Waits for one fused fix or about 20 seconds. Gestor.checkServices then runs in every case,
     * including after a SecurityException when location permission is missing.
     */
    public static void checkGeolocServiceStatus(Context mContext) {
        try {
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(5000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            locCallBack = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Each location in a batch overwrites the shared coordinates, so the last one
                    // wins. The flag is set after those writes.
                    for (Location location : locationResult.getLocations()) {
                        if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH","MyFirebaseMessageHandler->PUSH_PING Location("+location.getLatitude()+","+location.getLongitude()+")");

                        MyFirebaseMessageHandler.tmpLocLat = location.getLatitude();
                        MyFirebaseMessageHandler.tmpLocLon = location.getLongitude();
                        isFusedLocationEnded = true;
                    }
                }
            };
            int i=0;
            // Cleared before the request so that a true value left by an earlier call cannot end
            // this wait immediately.
            isFusedLocationEnded = false;
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, locCallBack, Looper.getMainLooper());
            // At most 20 one-second sleeps. An interrupted sleep skips i++, so that pass does not
            // count toward the 20.
            while(!isFusedLocationEnded && i < 20){
                try {
                    Thread.sleep(1000);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mFusedLocationClient.removeLocationUpdates(locCallBack);
        }catch(SecurityException e){
            if(Constantes.LOG) Log.e("DORDETEC_LOG_PUSH","MyFirebaseMessageHandler->SecurityException() "+e.getMessage());
        }

        //Solicitar servicios
        Gestor.checkServices(mContext);
    }

    //Check poligono
    public static boolean checkIfNotificationIsInPolygon(Context mContext, Notificacion notificacion){
        // Stays false when no fix arrives in time, when permission is missing, or when no polygon
        // point is parsed.
        boolean dentro=false;
        try {
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(5000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            locCallBack = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    for (Location location : locationResult.getLocations()) {
                        if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH","MyFirebaseMessageHandler->PUSH_GEOLOCALIZADO checkIfNotificationIsInPolygon Location("+location.getLatitude()+","+location.getLongitude()+")");

                        MyFirebaseMessageHandler.tmpLocLat = location.getLatitude();
                        MyFirebaseMessageHandler.tmpLocLon = location.getLongitude();
                        isFusedLocationEnded = true;
                    }
                }
            };
            // Reset before the request for the same reason as in checkGeolocServiceStatus.
            isFusedLocationEnded = false;
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, locCallBack, Looper.getMainLooper());
            int i=0;
            while(!isFusedLocationEnded && i < 20){
                try {
                    if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH","MyFirebaseMessageHandler->PUSH_GEOLOCALIZADO checkIfNotificationIsInPolygon while count:"+i);
                    Thread.sleep(1000);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mFusedLocationClient.removeLocationUpdates(locCallBack);
            if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH","MyFirebaseMessageHandler->PUSH_GEOLOCALIZADO checkIfNotificationIsInPolygon isFusedLocationEnded:"+isFusedLocationEnded);
            // On timeout the polygon is never read and dentro stays false.
            if(isFusedLocationEnded) {
                ArrayList<Double> latitudes = new ArrayList<>();
                ArrayList<Double> longitudes = new ArrayList<>();
                String[] spoligono = notificacion.getPoligono().split(";");
                try {
                    // The last segment after splitting on ';' is skipped, so the polygon string is
                    // expected to end with a closing point. For example,
                    // "1,2;3,4;5,6;1,2" yields three points. A parse error keeps the points read up
                    // to that point.
                    for (int cnt = 0; cnt < (spoligono.length - 1); cnt++) {
                        // Each segment is "lat,lon", with latitude first.
                        String[] latlon = spoligono[cnt].split(",");
                        Double lat = Double.parseDouble(latlon[0]);
                        Double lon = Double.parseDouble(latlon[1]);
                        latitudes.add(lat);
                        longitudes.add(lon);
                    }
                }catch(NumberFormatException | NullPointerException ex){
                    if(Constantes.LOG) Log.e("DORDETEC_LOG_PUSH","MyFirebaseMessageHandler->PUSH_GEOLOCALIZADO checkIfNotificationIsInPolygon Error en el poligono("+notificacion.getPoligono()+"):"+ex.getMessage());
                }
                // A one-segment string such as "1,2" yields no points, because the last segment is
                // skipped, so dentro stays false.
                if(latitudes.size() > 0 && longitudes.size() > 0) {

                    // The fix just written by the callback is tested against the parallel latitude
                    // and longitude lists, and that result is what the method returns.
                    dentro = Constantes.coordinate_is_inside_polygon(MyFirebaseMessageHandler.tmpLocLat, MyFirebaseMessageHandler.tmpLocLon, latitudes, longitudes);
                }
                if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH","MyFirebaseMessageHandler->PUSH_GEOLOCALIZADO checkIfNotificationIsInPolygon dentro:"+dentro+" polygon:"+notificacion.getPoligono());
            }
        }catch(SecurityException e){
            if(Constantes.LOG) Log.e("DORDETEC_LOG_PUSH","MyFirebaseMessageHandler->SecurityException() "+e.getMessage());
        }

        return dentro;
    }

}
