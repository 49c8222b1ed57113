/*
 * Sets up SOS tests: before each one it starts the backend, clears the static beacon, receiver and
 * location fields that persist across tests in the JVM, and stores a registered user. After each
 * test it interrupts Intento's worker threads. The helpers start the services the app asked
 * Android for, feed GPS fixes through the shadow LocationManager, and read incidents and beacons
 * from the backend's state JSON.
 */
package com.dordetec.securityapp_santboi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** A registered user, the stand-in, and Android's part: services, GPS. */
public abstract class SosBase extends Prueba {
    static final String EMAIL = "ana@correo.example";
    GeoLocListener servicio;

    @Before
    public void preparaSos() throws Exception {
        arrancaBackend();
        // These statics survive between tests in the same JVM and would otherwise carry a previous
        // test's beacon into the next.
        GeoLocListener.isBaliza = GeoLocListener.stopBaliza = GeoLocListener.isPreventiva = false;
        ComprobadorBroadcastReceiver.backgroundGeoLocListener = null;
        Intento.stopThread = false;
        ActividadPpal.latitud = ActividadPpal.longitud = ActividadPpal.lat = ActividadPpal.lon = "";
        configurada();
        // A stored usuario_email makes the app treat the user as registered; sosDesdeElWidget
        // removes it to test the unregistered path.
        prefs().edit().putString("usuario_email", EMAIL).putString("usuario_telefonopropio", "600111222")
                .putString("registration_id", "pid-ana").commit();
    }

    /** As a killed process would: ends the countdown thread that sleeps 30 s after sending. */
    @After
    public void paraIntento() {
        // Interrupts every live thread with a stack frame in an inner or anonymous class of
        // Intento.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (hiloDe(t, Intento.class)) t.interrupt();
    }

    static boolean hiloDe(Thread t, Class<?> c) {
        // The "$" suffix matches frames such as Intento$1, not Intento's own methods.
        for (StackTraceElement e : t.getStackTrace()) if (e.getClassName().startsWith(c.getName() + "$")) return true;
        return false;
    }

    /** How many times the app has logged that text (the beacon threads log each answer). */
    static long logs(String texto) {
        // Counts matching log entries, so the same text logged twice counts as 2.
        return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(texto)).count();
    }

    /** Android starts the services the app asked for (GeoLocListener, ServicioGeneral). */
    void servicios() {
        idle();
        // Drains the queue of requested services; each Intent is returned once. GeoLocListener is
        // built and kept in servicio, ServicioGeneral's onHandleIntent runs on the test thread,
        // and any other service is skipped.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            String c = i.getComponent().getClassName();
            if (c.endsWith(".GeoLocListener"))
                servicio = Robolectric.buildService(GeoLocListener.class, i).create().startCommand(0, 1).get();
            else if (c.endsWith(".ServicioGeneral"))
                Robolectric.buildService(ServicioGeneral.class, i).create().get().onHandleIntent(i);
        }
    }

    /** A GPS fix, 21 s after the last one (the beacon asks for one every 20 s). */
    void posicion(double lat, double lon) {
        // Advancing the main looper's clock also runs any tasks that fall due within those 21
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp uses the same clock as SystemClock, so the fix reads as
        // fresh.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    JSONArray estado(String que) {
        try {
            return new JSONObject(backend.estadoJson()).getJSONArray(que);
        } catch (Exception e) {
            // A parse failure or a missing key fails the test directly, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    JSONArray incidencias() {
        return estado("incidencias");
    }

    JSONObject baliza() {
        JSONArray b = estado("balizas");
        // The most recent beacon; optJSONObject returns null on an out-of-range index, so an empty
        // list gives null.
        return b.optJSONObject(b.length() - 1);
    }

    int posiciones() {
        JSONObject b = baliza();
        // No beacon yet counts as zero positions.
        return b == null ? 0 : b.optJSONArray("posiciones").length();
    }
}
