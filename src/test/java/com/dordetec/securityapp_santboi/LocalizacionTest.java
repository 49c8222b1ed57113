/*
 * Exercises background tracking end to end: the receiver starts GeoLocListener on boot, power and
 * status actions only while protocolo_rastreo is on, and the service sends each fix to the backend
 * and keeps the latest 100 in preferences. A disabled provider produces a gpsoff record and
 * reopens GPSOffDialog every 30 seconds until the provider comes back. The class also checks how
 * GestorLocalizacion picks between two fixes by age, accuracy and provider. Finally, it checks the
 * page bridge that turns a geocoded address into a postal code, police service, phone and
 * locality. Each test relies on the statics being reset and on espera pumping the main looper
 * while backend threads finish.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** The background location service (PLPV, high risk), the GPS-off warning, the police phone of the place. */
@RunWith(RobolectricTestRunner.class)
public class LocalizacionTest extends LocalizacionBase {

    @Test
    public void conRastreoCadaPosicionLlegaAlBackend() throws Exception {
        arrancaBackend();
        registraPushId("PID-PLPV");
        // With both tracking and high risk on, each fix is expected in both posiciones_plpv and
        // posiciones_riesgo.
        prefs().edit().putBoolean("protocolo_rastreo", true).putBoolean("alto_riesgo", true).commit();
        // a process the boot started: no screen has put the frontal in the URLs yet
        Constantes.URL_UID = Constantes.BACKEND + "/api/{IDFRONTAL}/uid.json";
        Constantes.URL_POSICION_RIESGO = Constantes.BACKEND + "/api/{IDFRONTAL}/posicion_riesgo.json";
        GeoLocListener svc = recibeYArranca(Intent.ACTION_BOOT_COMPLETED);
        // Notification id 2 shows the service put itself in the foreground as soon as it started.
        assertEquals(2, shadowOf(svc).getLastForegroundNotificationId());
        // No fix exists yet, so the first high-risk report carries latitude "0.0".
        assertEquals("0.0", esperaRegistro("posiciones_riesgo", 1).getString("lat"));
        // The uid must come back from the backend, with at least 4 characters, and the link flag
        // must be stored before the fix is simulated.
        espera(() -> prefs().getString("usuario_uid", "").length() >= 4 && prefs().contains("isUserLinkedToUID"));

        // Both coordinates have 10 decimals; the backend records keep 7 ("41.3456789",
        // "-3.7037912"), while the saved history keeps the full value.
        shadowOf(lm()).simulateLocation(pos(41.3456789123, -3.70379123456));
        JSONObject plpv = esperaRegistro("posiciones_plpv", 1);
        assertEquals("PID-PLPV", plpv.getString("pushidDelHash"));
        assertEquals("41.3456789", plpv.getString("lat"));
        assertEquals("-3.7037912", plpv.getString("lon"));
        long milis = plpv.getLong("milis");
        // milis is rounded down to a multiple of 100000 ms, so it lags the clock by less than 100
        // seconds; for example, 1234567 becomes 1200000.
        assertEquals(0, milis % 100000);
        assertTrue(System.currentTimeMillis() - milis < 100000);
        assertEquals("41.3456789", esperaRegistro("posiciones_riesgo", 2).getString("lat"));
        assertTrue(prefs().getString("localizaciones", "").contains("41.3456789123"));
    }

    @Test
    public void soloArrancaConAlgunModo() {
        // For each of the four actions, the receiver starts nothing while tracking is off and
        // starts GeoLocListener once it is on.
        for (String a : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, Constantes.ACTION_STATUS}) {
            prefs().edit().putBoolean("protocolo_rastreo", false).commit();
            new ComprobadorBroadcastReceiver().onReceive(app(), new Intent(a));
            assertNull(a, shadowOf(app()).getNextStartedService());
            prefs().edit().putBoolean("protocolo_rastreo", true).commit();
            // The listener is cleared before the enabled run, so each action is handled as if no
            // listener existed.
            ComprobadorBroadcastReceiver.backgroundGeoLocListener = null;
            new ComprobadorBroadcastReceiver().onReceive(app(), new Intent(a));
            assertEquals(a, GeoLocListener.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void conLaUbicacionApagadaElSiguienteAvisoVuelveAPedirla() {
        prefs().edit().putBoolean("protocolo_rastreo", true).commit();
        // While location is off the listener cannot be registered; the next STATUS broadcast,
        // after location is on again, must register it with the LocationManager.
        shadowOf(lm()).setLocationEnabled(false);
        new ComprobadorBroadcastReceiver().onReceive(app(), new Intent(Constantes.ACTION_STATUS));
        shadowOf(lm()).setLocationEnabled(true);
        new ComprobadorBroadcastReceiver().onReceive(app(), new Intent(Constantes.ACTION_STATUS));
        assertTrue(shadowOf(lm()).getLocationUpdateListeners().contains(ComprobadorBroadcastReceiver.backgroundGeoLocListener));
    }

    @Test
    public void gpsApagadoAvisaAlBackendYCada30Segundos() throws Exception {
        arrancaBackend();
        registraPushId("PID-GPS");
        prefs().edit().putBoolean("protocolo_rastreo", true).commit();
        recibeYArranca(Constantes.ACTION_STATUS);
        GeoLocListener l = ComprobadorBroadcastReceiver.backgroundGeoLocListener;
        l.onProviderDisabled("network"); // before any fix: sent at 0.0
        assertEquals("0.0", esperaRegistro("posiciones_gpsoff", 1).getString("lat"));
        l.onProviderEnabled("network");
        shadowOf(lm()).simulateLocation(pos(41.35, 2.04));
        // Idling lets the simulated fix reach the listener before the provider goes off again, so
        // the second gpsoff record carries 41.35.
        idle();
        l.onProviderDisabled("network"); // as the system tells it
        JSONObject off = esperaRegistro("posiciones_gpsoff", 2);
        // Type "5000" marks the record as a GPS-off report.
        assertEquals("5000", off.getString("Tipo"));
        assertEquals("41.35", off.getString("lat"));
        // Each 30-second step starts exactly one GPSOffDialog, so the warning repeats for as long
        // as the provider stays off.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(GPSOffDialog.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
        l.onProviderEnabled("network");
        // After the provider is re-enabled, a full minute passes with no dialog, showing that the
        // repetition stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(shadowOf(app()).getNextStartedActivity());

        Activity d = Robolectric.buildActivity(GPSOffDialog.class).setup().get();
        // The OK button only closes the dialog, while the GPS button opens the system location
        // settings.
        d.findViewById(R.id.okbutton).performClick();
        assertTrue(d.isFinishing());
        d.findViewById(R.id.gpsbutton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void guardaLasUltimas100Posiciones() {
        GeoLocListener svc = Robolectric.buildService(GeoLocListener.class).create().get();
        // 105 fixes with times 1 to 105 are sent; only the newest 100 are kept, with the oldest
        // dropped first, so the first kept time is 105 - 100 + 1 = 6.
        for (int i = 1; i <= 105; i++) {
            Location l = pos(41, 2);
            l.setTime(i);
            svc.onLocationChanged(l);
        }
        LocationList g = GeoLocListener.gson.fromJson(prefs().getString("localizaciones", ""), LocationList.class);
        assertEquals(100, g.countLocations());
        assertEquals(6, g.getList().get(0).getTime());
    }

    @Test
    public void mejorPosicionPorEdadYPrecision() {
        // Against a gps fix at 1,000,000 ms with 50 m accuracy, the cases trace these rules. Any
        // fix beats none. A fix over two minutes newer (120,001 ms) wins even at 900 m, and one
        // over two minutes older loses even at 5 m. Within that window, a more accurate fix wins
        // even when 1 s older, and a newer fix 0.7 m less accurate still wins. A newer fix 200 m
        // worse (250 m) wins only from the same provider, and at 201 m worse (251 m) it loses.
        GestorLocalizacion g = new GestorLocalizacion(Robolectric.buildActivity(ActividadPpal.class).get());
        Location actual = fijo("gps", 1_000_000, 50);
        assertTrue(g.isBetterLocation(actual, null));
        assertTrue(g.isBetterLocation(fijo("network", 1_120_001, 900), actual));
        assertFalse(g.isBetterLocation(fijo("gps", 879_999, 5), actual));
        assertTrue(g.isBetterLocation(fijo("network", 999_000, 10), actual));
        assertTrue(g.isBetterLocation(fijo("network", 1_001_000, 50.7f), actual));
        assertTrue(g.isBetterLocation(fijo("gps", 1_001_000, 250), actual));
        assertFalse(g.isBetterLocation(fijo("network", 1_001_000, 250), actual));
        assertFalse(g.isBetterLocation(fijo("gps", 1_001_000, 251), actual));
    }

    /**
     * Only provider, time and accuracy are set, since those are the only values the cases vary.
     */
    private static Location fijo(String proveedor, long time, float precision) {
        Location l = new Location(proveedor);
        l.setTime(time);
        l.setAccuracy(precision);
        return l;
    }

    @Test
    public void laPosicionDaElCodigoPostalYElTelefonoDelArea() {
        configurada();
        Robolectric.buildActivity(ActividadPpal.class).setup();
        WebView wv = ActividadPpal.wv;
        // Pages from the app's own files get location values through the bridge; an external page,
        // as shown after paginaExterna, gets empty strings.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, Constantes.PREFIJO_FILE + "index.html", null);
        WebAppInterface js = (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
        Address adr = new Address(Locale.getDefault());
        adr.setPostalCode("08830");
        adr.setCountryCode("ES");
        adr.setSubAdminArea("Barcelona");
        // The first address is blank, so the postal code 08830 can only come from the second one.
        shadowOf(ActividadPpal.actividad.gl.gcd).setFromLocation(Arrays.asList(new Address(Locale.getDefault()), adr));
        shadowOf(lm()).simulateLocation(pos(41.3436, 2.0366));
        espera(() -> "08830".equals(js.getCodigoPostal()));
        assertEquals("41.3436", js.getLatitud());
        paginaExterna();
        assertEquals("", js.getLatitud() + js.getLongitud());
        shadowOf(wv).getWebViewClient().onPageStarted(wv, Constantes.PREFIJO_FILE + "index.html", null);
        // Stopping and restarting updates must register again, so the next simulated fix, 41.35,
        // reaches the bridge.
        ActividadPpal.actividad.gl.stopUpdateLocation(); // pause, then resume: updates again
        ActividadPpal.actividad.gl.startUpdateLocation();
        shadowOf(lm()).simulateLocation(pos(41.35, 2.04));
        espera(() -> "41.35".equals(js.getLatitud()));
        String[][] casos = { // country, subadminarea, postal code, police of the area, phone, locality (cp_ entry or "0")
                {"ES", "Barcelona", "08830", "112;policia_mossos", "092", "Sant Boi de Llobregat"},
                {"ES", "Barcelona", "08001", "112;policia_mossos", "0", "0"}, {"ES", "lleida", "25001", "112;policia_mossos", "0", "0"},
                {"ES", "Vizcaya", "48001", "112;ertzaintza", "0", "0"}, {"ES", "Navarra", "31001", "948202920;policia_foral", "0", "0"},
                {"ES", "Madrid", "28001", "062;guardia_civil", "0", "0"}, {"FR", "Paris", "08830", "17;gendarmerie", "17", "Police<br/>nationale"},
                {"IT", "Roma", "00118", "112;carabinieri", "112", "112<br>Carabinieri"}, {"PT", "Lisboa", "1100", "112;policia_mossos", "0", "0"}};
        // Each case sets the three statics directly; the assertion message names the area or
        // postal code so a failing row is easy to spot. The same 08830 under FR gives the French
        // values, so the country is checked before the postal code.
        for (String[] c : casos) {
            ActividadPpal.countrycode = c[0];
            ActividadPpal.subadminarea = c[1];
            ActividadPpal.postalcode = c[2];
            assertEquals(c[1], c[3], js.getPoliciaAdminArea());
            assertEquals(c[2], c[4], js.getTelefonoPrincipal01());
            assertEquals(c[2], c[5], js.getLocalidad());
        }
    }
}
