/*
 * Tracks the device position in two phases through the Android LocationManager.
 * startUpdateLocation first asks for a cheap, medium-accuracy location every 100 ms. Once a
 * location counts as better than the stored best, the static quick_first flag turns false, updates
 * are removed and a fine-accuracy provider is polled every 30 s. Every location, whether cached or
 * delivered to the shared listener, passes through geoloc_Callback, which keeps the best one in
 * mejor_posicion and publishes it in the static RepeatingAlarm.loc. isBetterLocation decides by
 * age first and accuracy second. enableManager must run before the other methods, since it creates
 * the manager and the listener they use.
 */
package com.dordetec.securityapp_santboi;

import android.content.Context;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

public class GestorLocalizacionRA {

    /**
     * Window in milliseconds (2 × 60 × 1000 = 120000) beyond which age alone decides
     * isBetterLocation.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    Context contexto;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Raw last location from the listener, stored whether or not it was kept as best.
     */
    Location aqui = null;
    Geocoder gcd;
    /**
     * Reference for isBetterLocation. Null makes the next location count as better, and it is set
     * back to null after any location passed with forceLoc true.
     */
    Location mejor_posicion = null;
    // LOCATION ALARM
    RepeatingAlarm repeatingAlarm;

    /**
     * Static, so it is shared by every instance. It is true while the quick phase runs and is
     * cleared by geoloc_Callback when the fine phase takes over.
     */
    static boolean quick_first = true;

    /**
     * Monitor held while switching from the quick phase to the fine phase.
     */
    private final Object lock = new Object();

    /**
     * The geocoder is built with the Spanish (Spain) locale. No updates start until
     * startUpdateLocation is called.
     */
    public GestorLocalizacionRA(RepeatingAlarm repAlarm, Context pContext) {
        if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "Activado gestor de localización");
        repeatingAlarm = repAlarm;
        Locale spanish = new Locale("es", "ES");
        contexto = pContext;
        gcd = new Geocoder(contexto, spanish);
    }

    public void startUpdateLocation() {
        if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "startUpdateLocation");
        // Reset before the manager and the first request, so a location taken during this start
        // triggers the switch to the fine phase again.
        quick_first = true;
        // Must come first, because it creates locationManager and locationListener, which
        // setFirstQuickGeoloc uses.
        enableManager();
        setFirstQuickGeoloc();
    }

    public void stopUpdateLocation() {
        if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "stopUpdateLocation");
        // removeUpdates drops every registration of this listener, including those added by the
        // provider callbacks in enableManager. Needs enableManager to have run.
        locationManager.removeUpdates(locationListener);
    }

    // Inicialmente pedimos un location rápido y barato
    public void setFirstQuickGeoloc() {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        // getBestProvider with enabledOnly true returns null when no enabled provider fits the
        // criteria; then nothing is requested.
        if (locationManager.getBestProvider(criteria, true) != null) {
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "Best Geoloc provider inicial:" + bestProvider);
            Location loc = locationManager.getLastKnownLocation(bestProvider);
            // A cached location goes through geoloc_Callback with forceLoc true. When it counts as
            // better, quick_first turns false and setFineGeoloc already runs from inside that
            // call.
            if (loc != null) {
                geoloc_Callback(loc, true, locationManager);
            }
            // Minimum interval of 100 ms and no minimum distance, so the first fix arrives as fast
            // as the provider allows. Not asked when the cached fix already started the fine phase.
            if (quick_first) locationManager.requestLocationUpdates(bestProvider, 100, 0, locationListener);
        } else if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "BestProvider Geoloc inicial es null");
    }

    // Pedimos un location mucho más preciso y caro.
    public void setFineGeoloc() {
        if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "setFineGeoloc");
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // When called from geoloc_Callback, the quick updates were already removed, so with no
        // enabled fine provider no updates remain.
        if (locationManager.getBestProvider(criteria, true) != null) {
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "Best Geoloc fine provider:" + bestProvider);
            // Cargo última geoloc conocida
            Location loc = locationManager.getLastKnownLocation(bestProvider);
            // The cached location can update RepeatingAlarm.loc, but forceLoc true clears
            // mejor_posicion afterwards, so the next live location is compared against nothing and
            // kept.
            if (loc != null) {
                geoloc_Callback(loc, true, locationManager);
            }
            // Ahora obtenemos la posición buena
            locationManager.requestLocationUpdates(bestProvider, 30 * 1000, 0, locationListener);
        } else if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "BestProvider Geoloc es null");
    }

    /**
     * Asks GPS for one location, delivered on the main thread through the shared listener, but
     * returns at once the last GPS location the system has cached, which may be null. The new
     * location only reaches geoloc_Callback later.
     */
    public Location forceGetLocation() {
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.getMainLooper());
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Keeps loc as best and publishes it when isBetterLocation accepts it. Example: on start
     * mejor_posicion is null, so the first location is accepted; with quick_first true, the quick
     * updates are removed and setFineGeoloc starts the 30 s updates. A null loc is ignored.
     */
    public void geoloc_Callback(Location loc, boolean forceLoc, LocationManager locationManager) {
        if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "procesarGeolocalizacion");
        if (loc != null) {
            boolean mejor = isBetterLocation(loc, mejor_posicion);
            if (mejor) {
                mejor_posicion = loc;
                RepeatingAlarm.loc = loc;
                if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "Es mejor posicion, posicion obtenida " + loc.getLatitude() + "," + loc.getLongitude() + " quick_first:" + quick_first + " provider:" + loc.getProvider());

                if (quick_first) {
                    synchronized (lock) {
                        // Acaba aquí el quick first, pasamos al como acostumbramos.
                        if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "Desactivar First Geoloc Listener y activar Geoloc preciso");
                        // Cleared before stopUpdateLocation and setFineGeoloc, so the cached
                        // lookup inside setFineGeoloc, which calls back here, does not start the
                        // switch again.
                        quick_first = false;
                        stopUpdateLocation();
                        setFineGeoloc();
                    }
                }
            } else {
                if (Constantes.LOG) Log.d("APP_LOG_LOCATION", "No es mejor posicion, posicion descartada");
            }

            // Cached locations are published but never kept as the reference, so an old cached one
            // cannot make later live locations look worse.
            if (forceLoc) {
                mejor_posicion = null;
            }
        }
    }

    /**
     * Fetches the system LocationManager and builds the one listener that every request shares; it
     * requests no updates itself.
     */
    public void enableManager() {
        if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "startGeolocListener");
        locationManager = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                aqui = loc;
                geoloc_Callback(loc, false, locationManager);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "Status de gestor de localización cambiado");
            }

            @Override
            public void onProviderEnabled(String provider) {
                // When any provider is turned on, registers this listener again, with no minimum
                // time or distance, for GPS if GPS is on and otherwise for the network provider.
                // This adds to the existing requests.
                locationManager = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//GPS is on
                    if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "LocationManager.GPS_PROVIDER activo");
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                } else {
                    if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "LocationManager.NETWORK_PROVIDER activo");
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Same registration when a provider is turned off, done only when the location
                // service is available.
                if (contexto.getSystemService(Context.LOCATION_SERVICE) != null) {
                    locationManager = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//GPS is on
                        if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "LocationManager.GPS_PROVIDER inactivo");
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    } else {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        if (Constantes.LOG) Log.w("APP_LOG_LOCATION", "LocationManager.NETWORK_PROVIDER inactivo");
                    }
                }
            }

        };

    }

    /**
     * Decides by age first: a location more than 120000 ms newer wins, and one more than 120000 ms
     * older loses. Inside that window accuracy decides, as a radius in metres where lower is
     * better. The difference is truncated to int, so 50.7 against 50.2 gives 0 and counts as
     * equal.
     */
    protected boolean isBetterLocation(Location loc, Location old) {

        if (old == null) {
            return true;
        }
        long diff = loc.getTime() - old.getTime();
        int timeOver = diff > TWO_MINUTES ? 1 : 0;     // Si el nuevo es más actual, timeOver=1
        int timeUnder = diff < -TWO_MINUTES ? 1 : 0;   // Si el nuevo es más viejo, timeUnder=1
        int timeNew = diff > 0 ? 1 : 0;       // Si el nuevo es más actual, timeNew=1
        if (timeOver == 1) {
            return true;
        } else if (timeUnder == 1) {
            return false;
        }

        int accuracyDiff = (int) (loc.getAccuracy() - old.getAccuracy());
        int isLessAccurate = accuracyDiff > 0 ? 1 : 0;
        int isMoreAccurate = accuracyDiff < 0 ? 1 : 0;
        int isSignificantlyLessAccurate = accuracyDiff > 200 ? 1 : 0;
        boolean isFromSameProvider = isSameProvider(loc.getProvider(), old.getProvider());
        // Example within the window: old 50 m, new 150 m and 5 s newer gives accuracyDiff 100, not
        // above 200, so the new location is kept only if both come from the same provider. A newer
        // one with equal accuracy is kept, and an older one only if it is more accurate.
        if (isMoreAccurate == 1) {
            return true;
        } else if (timeNew == 1 && isLessAccurate == 0) {
            return true;
        } else if (timeNew == 1 && isSignificantlyLessAccurate == 0 && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Null-tolerant provider comparison: two nulls are equal, and one null against a name is not.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
