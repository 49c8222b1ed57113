/*
 * Drives beacon tracking end to end against the test backend. abreBaliza opens a beacon through
 * the incident URL and returns its id, and arranca hands it to Gestor.checkBeaconService and lets
 * the started service run. Each test then feeds positions and checks how the backend's replies
 * steer GeoLocListener: keep sending, stop after an admin close or for an unknown beacon, or carry
 * on past an unreadable reply. Other tests cover the alarm path through RepeatingAlarm, with its
 * one-position limit and a worker thread that stops listening when no fix arrives.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

/** The beacon from Gestor.checkBeaconService until the stand-in stops it, and the answers it obeys. */
@RunWith(RobolectricTestRunner.class)
public class BalizaTest extends SosBase {

    /** The stand-in opens a beacon as for an emergency; returns its id. */
    String abreBaliza() throws Exception {
        ActividadPpal.getIDFrontal(app()); // as the SOS did: the frontal in the URLs
        String r = Constantes.callHttpGet(Constantes.urlform_mensajeincidencia_baliza + "?Tipo=10003&email=" + EMAIL);
        // The reply is a JSON array whose first object holds the beacon as a JSON string under
        // "baliza", so it is parsed a second time to reach the id.
        return new JSONObject(new JSONArray(r).getJSONObject(0).getString("baliza")).getString("id");
    }

    void arranca(String id) {
        // The hash is built from the id, so the hash check later ties the positions the backend
        // got to this beacon.
        Gestor.checkBeaconService(app(), id, "hash-" + id, false);
        servicios();
    }

    @Test
    public void conGeoLocListenerHastaQueElBackendLaCierra() throws Exception {
        String id = abreBaliza();
        arranca(id);
        assertTrue(GeoLocListener.isBaliza);
        assertEquals(2, shadowOf(servicio).getLastForegroundNotificationId());
        posicion(41.35, 2.04);
        // espera polls until the backend has stored the first position; posiciones counts what it
        // received.
        espera(() -> posiciones() == 1);
        posicion(41.36, 2.05); // continue=true: it goes on
        espera(() -> posiciones() == 2);
        assertEquals("hash-" + id, baliza().getString("hash"));

        new URL(Constantes.BACKEND + "/admin/cerrar?idbaliza=" + id).openStream().close();
        posicion(41.37, 2.06); // continue=false, forcestop
        espera(() -> shadowOf(servicio).isForegroundStopped());
        assertFalse(GeoLocListener.isBaliza);
        posicion(41.38, 2.07);
        // After the stop, idle runs the pending main-looper work, and the later fix must not reach
        // the backend, so the count stays at two.
        idle();
        assertEquals(2, posiciones());

        // With alto_riesgo set, a second beacon is started to check that the page's stopBaliza
        // ends the beacon but keeps the foreground that high-risk tracking still holds.
        prefs().edit().putBoolean("alto_riesgo", true).commit();
        arranca(abreBaliza());
        GeoLocListener.stopBaliza(); // the page's stop: the high-risk tracking keeps the foreground
        // riesgo is static, so it is reset here to keep it from carrying into other tests.
        GeoLocListener.riesgo = false;
        assertFalse(GeoLocListener.isBaliza);
        assertFalse(shadowOf(servicio).isForegroundStopped());
    }

    @Test
    public void conAlarmasHastaElLimiteDePosiciones() throws Exception {
        // The backend is restarted with the system property set to a limit of 1 and cleared at
        // once, so later backends start with their default.
        backend.stop();
        System.setProperty("standin.maxPositions", "1");
        arrancaBackend();
        System.clearProperty("standin.maxPositions");
        // The position is given before the beacon starts, so a cached fix already exists when the
        // alarm fires.
        posicion(41.35, 2.04);
        arranca(abreBaliza());
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent of the next scheduled alarm is unwrapped to the Intent it carries,
        // which is then delivered to RepeatingAlarm by hand as the alarm would deliver it.
        Intent tick = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
        new RepeatingAlarm().onReceive(app(), tick); // its thread sends after 6 s
        // the cached fix already moved it to the fine phase: no quick 100 ms updates left
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String p : lm.getAllProviders())
            assertFalse(p, shadowOf(lm).getLocationRequests(p).stream().anyMatch(r -> r.getIntervalMillis() == 100));
        espera(() -> posiciones() == 1);
        assertEquals("41.35", baliza().getJSONArray("posiciones").getJSONObject(0).getString("lat"));
        // Once the one allowed position is sent, the alarm chain must be cancelled, leaving
        // nothing scheduled.
        espera(() -> shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void unTickSinPosicionDejaDeEscucharAlAcabarSusRondas() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        RepeatingAlarm tick = new RepeatingAlarm();
        // A tick with only an idBaliza extra and no fix available starts listening through
        // tick.glra.
        tick.onReceive(app(), new Intent().putExtra("idBaliza", "1"));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(tick.glra.locationListener));
        // The worker thread is found by hiloDe; the test waits for it to appear before taking it.
        espera(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> hiloDe(t, RepeatingAlarm.class)));
        Thread hilo = Thread.getAllStackTraces().keySet().stream().filter(t -> hiloDe(t, RepeatingAlarm.class)).findFirst().get();
        while (hilo.isAlive()) { // no fix: nothing is sent; each interrupt ends one 6 s wait
            hilo.interrupt();
            Thread.sleep(5);
        }
        // When the thread ends its rounds without a fix, its listener must be removed from the
        // LocationManager.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(tick.glra.locationListener));
    }

    @Test
    public void respuestaIlegibleSigueYContinueFalsePara() throws Exception {
        arranca(abreBaliza());
        String base = Constantes.URL_BASE;
        // With URL_BASE on an unknown path, each position post gets a reply that is not JSON;
        // finally restores it so the rest of the test reaches the real routes.
        Constantes.URL_BASE = Constantes.BACKEND + "/nada"; // the stand-in answers 404 "KO"
        try {
            posicion(41.35, 2.04);
            // Exactly one JSON error log means the reply failed to parse, and the assertion below
            // shows tracking went on anyway.
            espera(() -> logs("BALIZA - JSONERROR") == 1);
        } finally {
            Constantes.URL_BASE = base;
        }
        assertTrue(GeoLocListener.isBaliza);
        posicion(41.36, 2.05);
        espera(() -> posiciones() == 1);

        GeoLocListener.idBaliza = "99"; // a beacon the stand-in does not know: [{"continue":"false"}]
        posicion(41.37, 2.06);
        espera(() -> shadowOf(servicio).isForegroundStopped());
        assertFalse(GeoLocListener.isBaliza);
        // The position sent for the unknown beacon is not stored, so the total stays at one.
        assertEquals(1, posiciones());
    }
}
