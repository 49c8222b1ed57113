/*
 * Shared setup and helpers for the location tests: before each test it clears the static fields
 * that GeoLocListener, ComprobadorBroadcastReceiver and ActividadPpal keep. It also drives the app
 * the way Android or FCM would. recibeYArranca hands an action to the receiver and then builds the
 * service the receiver asked to start, and push feeds one data message to the messaging service.
 * registraPushId and registraUsuario put the backend and the preferences into a registered state
 * first. registros and esperaRegistro then read what the backend recorded, polling through espera
 * until enough entries exist.
 */
package com.dordetec.securityapp_santboi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;

/** Helpers of the location, agent and gender-violence tests. */
public abstract class LocalizacionBase extends Prueba {
    static final String EMAIL = "ana.ruiz@correo.example";

    @Before
    public void reseteaEstaticos() {
        // These statics outlive a single test in the same JVM, so each test starts from null,
        // false and empty values rather than from whatever an earlier test left behind.
        ComprobadorBroadcastReceiver.backgroundGeoLocListener = null;
        GeoLocListener.locationList = null;
        GeoLocListener.notifBuilder = null;
        GeoLocListener.isBaliza = GeoLocListener.isPreventiva = ActividadPpal.isLocalUrl = false;
        ActividadPpal.postalcode = ActividadPpal.countrycode = ActividadPpal.subadminarea = "";
    }

    LocationManager lm() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location pos(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix is stamped with the current clock; guardaLasUltimas100Posiciones overwrites the
        // stamp with setTime to order its fixes.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The receiver gets the action; Android creates the service it started. */
    GeoLocListener recibeYArranca(String accion) {
        new ComprobadorBroadcastReceiver().onReceive(app(), new Intent(accion));
        // Robolectric only records the Intent passed to startService; this line builds that
        // service and runs onCreate and onStartCommand with flags 0 and startId 1, as Android
        // would.
        return Robolectric.buildService(GeoLocListener.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** FCM delivers a push of that type. */
    static void push(String tipo) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("x@fcm.googleapis.com").addData("tipo_asociado", tipo).addData("ALERTA", "M7").build());
    }

    /** The push id registered as ActividadPpal.sendRegistrationIdToBackend does. */
    void registraPushId(String pid) {
        // The path carries the push id, a comma, and the md5 of CLAVE_CIFRADO followed by the id,
        // then frontal 31; the preferences are saved afterwards as the app stores them after
        // registering.
        Constantes.callHttpGet(Constantes.BACKEND + "/api/31/push/registro/" + pid + "," + Funciones.md5(Constantes.CLAVE_CIFRADO + pid) + ",31/1.htm");
        prefs().edit().putString("registration_id", pid).putString("usuario_email", EMAIL).commit();
    }

    /** A user registered in the stand-in and activated with the mailed code. */
    void registraUsuario(String uid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constantes.BACKEND + "/api/31/registro/1.htm").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The hash is the md5 of CLAVE_CIFRADO followed by the email with its dots and @ removed,
        // written out literally.
        c.getOutputStream().write(("email=" + EMAIL + "&uid=" + uid + "&hash=" + Funciones.md5(Constantes.CLAVE_CIFRADO + "anaruizcorreoexample")).getBytes());
        // Reading the response code makes the POST go out and waits for the reply, so the account
        // exists before the activation call below.
        c.getResponseCode();
        Constantes.callHttpGet(Constantes.BACKEND + "/activar?email=" + EMAIL + "&codigo=" + backend.lastCode(EMAIL));
    }

    JSONArray registros(String tipo) {
        try {
            // A type the backend has not recorded yet has no key, and the JSONException then gives
            // an empty array, so polling callers see length 0 instead of failing.
            return new JSONObject(backend.estadoJson()).getJSONObject("registros").getJSONArray(tipo);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    JSONObject esperaRegistro(String tipo, int n) throws Exception {
        // n is 1-based: the method waits until at least n records exist and returns the nth, so
        // n=2 gives index 1.
        espera(() -> registros(tipo).length() >= n);
        return registros(tipo).getJSONObject(n - 1);
    }
}
