/*
 * Robolectric tests of the timed ("preventiva") alert, run against the test backend. fija presses
 * the page's activate action, waits for the static flag and then creates the service that the
 * receiver asked for. cuenta reads the countdown from notification 3, and posicion feeds one GPS
 * fix and waits until the backend's beacon holds one more position. GeoLocListener keeps its state
 * in static fields, which the @Before method resets and the @After method's timer cancel stops,
 * because they outlive each test. Other tests cover the jump to a beacon at zero, the stop button,
 * the contacts' map page from a push, hours and minutes, cancelling with nothing set and a failed
 * connection.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Timed alerts: set, countdown, beacon at zero, cancel, saved values and the contacts' map page. */
@RunWith(RobolectricTestRunner.class)
public class AlertaTemporizadaTest extends Prueba {

    /**
     * Must be replaced by calling abre again after any navigation, since each page start yields
     * the bridge used next.
     */
    WebAppInterface js;
    GeoLocListener servicio;

    @Before
    public void prepara() throws Exception {
        arrancaBackend();
        // Statics keep their values between tests in one JVM, so a previous test's alert or beacon
        // would otherwise still look active.
        GeoLocListener.isPreventiva = GeoLocListener.isBaliza = GeoLocListener.stopBaliza = false;
        GeoLocListener.contador = 0;
        GeoLocListener.notifBuilder = null;
        ComprobadorBroadcastReceiver.backgroundGeoLocListener = null;
        configurada();
        prefs().edit().putString("usuario_email", "yo@x.test").commit();
        // GPS is enabled up front so the service can ask it for updates and simulated locations
        // reach it.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("gps", true);
        Robolectric.buildActivity(ActividadPpal.class).setup();
        js = abre("AlertasTemporizadas.html");
    }

    @After
    public void para() {
        // The countdown timer is static and would keep ticking into the next test if it were not
        // cancelled.
        if (GeoLocListener.mTimer1 != null) GeoLocListener.mTimer1.cancel();
    }

    /** The page is shown as the WebView would show it; returns its bridge. */
    WebAppInterface abre(String pagina) {
        WebView wv = ActividadPpal.wv;
        shadowOf(wv).getWebViewClient().onPageStarted(wv, Constantes.PREFIJO_FILE + pagina, null);
        return (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
    }

    NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    JSONObject estado() throws Exception {
        return new JSONObject(backend.estadoJson());
    }

    /** The page's "activa" button; the receiver starts the service, which Android then creates. */
    void fija(String minutos) {
        // The fourth argument true is sent as police "true", and the minutes go as a string, for
        // example "2".
        js.datosAlertaTemporizada(new String[]{"a@x.test", "b@x.test"}, minutos, 1, true);
        espera(() -> GeoLocListener.isPreventiva);
        // Robolectric only records services that were started, so the recorded intent is checked
        // and then the service is built and created from it.
        Intent i = shadowOf(app()).getNextStartedService();
        assertEquals(GeoLocListener.class.getName(), i.getComponent().getClassName());
        servicio = Robolectric.buildService(GeoLocListener.class, i).create().get();
    }

    /** Text of the countdown in the timed-alert notification (id 3): "" until the first tick, then the count before that tick's decrement. */
    String cuenta() {
        Notification n = shadowOf(nm()).getNotification(3);
        // The RemoteViews are inflated into a throwaway layout because the countdown text lives
        // only there.
        return ((TextView) n.contentView.apply(app(), new FrameLayout(app())).findViewById(R.id.remainingTime)).getText().toString();
    }

    JSONArray posiciones() throws Exception {
        return estado().getJSONArray("balizas").getJSONObject(0).getJSONArray("posiciones");
    }

    void posicion(double lat, double lon) throws Exception {
        // The count taken before the fix lets the wait tell this fix's arrival from earlier ones.
        int antes = posiciones().length();
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        espera(() -> {
            try {
                return posiciones().length() > antes;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The intent of the notification's stop button. */
    Intent botonParar() {
        Intent i = new Intent(app(), ComprobadorBroadcastReceiver.class).setAction("STOP_TIMEDALERT");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so non-null shows the
        // notification has set up its stop button.
        PendingIntent pi = PendingIntent.getBroadcast(app(), 0, i, PendingIntent.FLAG_NO_CREATE);
        assertNotNull(pi);
        return shadowOf(pi).getSavedIntent();
    }

    /** Waits for the connection-error modal and returns it. */
    AlertDialog avisoDeConexion() {
        String msg = app().getString(R.string.msg_errorconexion);
        espera(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The message is compared as a string because the dialog message is a CharSequence,
            // and a stale or hidden dialog is skipped.
            return d != null && d.isShowing() && msg.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void fijarEnviaLaAlertaYArrancaLaCuentaAtras() throws Exception {
        fija("2");
        JSONObject a = estado().getJSONArray("alertas").getJSONObject(0);
        assertEquals("[\"a@x.test\",\"b@x.test\"]", a.getJSONArray("to").toString());
        assertEquals("true", a.getString("police"));
        assertEquals("yo@x.test", a.getString("email"));
        assertEquals(a.getString("alarmID"), prefs().getString("alarmID", ""));
        assertEquals(2, js.getTiempoGuardadosALertaPreventiva());
        assertEquals("a@x.test, b@x.test", js.getEmailsGuardadosAlertaPreventiva());
        assertEquals("true", js.getPoliciaGuardadaAlertaPreventiva());
        paginaExterna();
        // After leaving for another page the saved e-mails and police flag read empty, while the
        // minutes were checked before.
        assertEquals("", js.getEmailsGuardadosAlertaPreventiva() + js.getPoliciaGuardadaAlertaPreventiva());
        js = abre("AlertasTemporizadas.html");
        assertTrue(js.isPreventivaActive());
        // The timed alert runs in the foreground under notification id 3; the beacon later uses id
        // 2.
        assertEquals(3, shadowOf(servicio).getLastForegroundNotificationId());
        espera(() -> !cuenta().isEmpty());
        // Android 8+ shows it only if its channel does not block it
        assertTrue(nm().getNotificationChannel(shadowOf(nm()).getNotification(3).getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
        // The text shows the count from before the latest tick's decrement, so it is contador plus
        // one.
        assertEquals(Constantes.convertSecondsTohhmmss(GeoLocListener.contador + 1), cuenta());
        // A 2-minute alert shows 00:02:xx or 00:01:xx depending on whether a minute has already
        // passed.
        assertTrue(cuenta(), cuenta().matches("00:0[12]:\\d\\d"));
        posicion(41.35, 2.04);
        assertEquals("41.35", posiciones().getJSONObject(0).getString("lat"));
    }

    @Test
    public void aCeroLaBalizaSustituyeALaCuentaAtras() throws Exception {
        fija("1");
        // Setting the static counter to 2 leaves only a couple of ticks before zero, so the beacon
        // starts without waiting a minute.
        GeoLocListener.contador = 2;
        espera(() -> GeoLocListener.isBaliza);
        assertFalse(js.isPreventivaActive());
        assertTrue(js.isBeaconActive());
        assertNull(shadowOf(nm()).getNotification(3));
        assertEquals(2, shadowOf(servicio).getLastForegroundNotificationId());
        posicion(41.36, 2.05);
    }

    @Test
    public void pararDesdeLaNotificacionCancelaLaAlerta() throws Exception {
        fija("2");
        // Ticks already queued on the main looper run first, so none of them fires after the stop
        // is handled.
        idle(); // the main looper runs the ticks already posted before it delivers the broadcast
        new ComprobadorBroadcastReceiver().onReceive(app(), botonParar());
        espera(() -> {
            try {
                return !estado().getJSONArray("alertas").getJSONObject(0).getBoolean("active");
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(js.isPreventivaActive());
        assertNull(shadowOf(nm()).getNotification(3));
        assertFalse(estado().getJSONArray("balizas").getJSONObject(0).getBoolean("activa"));
    }

    @Test
    public void losContactosVenLaAlertaDesdeElPush() throws Exception {
        fija("5");
        posicion(41.37, 2.06);
        String id = estado().getJSONArray("alertas").getJSONObject(0).getString("id");
        prefs().edit().putString("usuario_email", "b@x.test").commit();
        // Type 30 with the alert's id as seed is the push a contact receives; the e-mail was
        // switched to contact b before it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("tipo_asociado", "30").addData("seed", id).addData("ALERTA", "Alerta de yo@x.test").build());
        Notification n = shadowOf(nm()).getNotification(MyFirebaseMessageHandler.ID_NOTIFICATION);
        Intent abrir = shadowOf(n.contentIntent).getSavedIntent();
        ActivityController<ActividadPpal> c = Robolectric.buildActivity(ActividadPpal.class, abrir).setup();
        esperaPagina(ActividadPpal.wv, "ALERTAPREVENTIVA_Mapa.html");
        js = abre("ALERTAPREVENTIVA_Mapa.html");
        assertEquals(id, new JSONObject(js.alertepreventiva_loadalerta()).getString("id"));
        // The default "x" tells a missing key from a stored empty string: the key must exist and
        // be empty.
        assertEquals("", prefs().getString("TIMEDALERTID", "x"));
        assertEquals("41.37", new JSONArray(js.alertepreventiva_loadNewGeoloc()).getJSONObject(0).getString("lat"));
        assertEquals(id, new JSONArray(js.alertepreventiva_loadList()).getJSONObject(0).getString("id"));
        assertTrue(js.alertepreventiva_solicitabusqueda());
        assertEquals(id, estado().getJSONObject("registros").getJSONArray("busquedas").getJSONObject(0).getString("idAlert"));
        c.pause();
        // Pausing and resuming the activity load these javascript: URLs so the map page can stop
        // and resume its own work.
        assertEquals("javascript:m7cs.onPause();", pagina(ActividadPpal.wv));
        c.resume();
        assertEquals("javascript:m7cs.onResume();", pagina(ActividadPpal.wv));
    }

    @Test
    public void horasMinutosPlazoYTextoDeLaCuenta() throws Exception {
        long antes = System.currentTimeMillis();
        // 135 minutes must reach the backend as 2 hours and 15 minutes, and the deadline must be 8
        // 100 000 ms after the start, allowing up to 10 s of delay.
        fija("135");
        JSONObject a = estado().getJSONArray("alertas").getJSONObject(0);
        assertEquals("2", a.getString("timedHoras"));
        assertEquals("15", a.getString("timedMinutos"));
        long plazo = a.getLong("deadlineMillis") - antes;
        assertTrue(plazo >= 135 * 60000L && plazo < 135 * 60000L + 10000);
        espera(() -> !cuenta().isEmpty());
        // The first text is 02:15:xx or, after a minute boundary, 02:14:xx.
        assertTrue(cuenta(), cuenta().matches("02:1[45]:\\d\\d"));
        // 3725 s is 1 h (3600) plus 2 min (120) plus 5 s, giving 01:02:05.
        assertEquals("01:02:05", Constantes.convertSecondsTohhmmss(3725));
    }

    @Test
    public void cancelarSinAlertaFijadaNoCancelaNada() throws Exception {
        // A created service with no alert set makes the stop request have nothing to cancel on the
        // backend, which ends in the connection-error dialog.
        Robolectric.buildService(GeoLocListener.class).create();
        new ComprobadorBroadcastReceiver().onReceive(app(), new Intent(app(), ComprobadorBroadcastReceiver.class).setAction("STOP_TIMEDALERT"));
        avisoDeConexion();
        assertEquals(0, estado().getJSONArray("alertas").length());
        assertFalse(js.isPreventivaActive());
    }

    @Test
    public void sinConexionAlFijarAvisaYVuelveALaPagina() throws Exception {
        // With the backend stopped, setting the alert fails and nothing is saved, so the saved
        // minutes below read 0.
        backend.stop();
        backend = null;
        js.datosAlertaTemporizada(new String[]{"a@x.test"}, "5", 1, false);
        avisoDeConexion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperaPagina(ActividadPpal.wv, "AlertasTemporizadas.html");
        assertFalse(js.isPreventivaActive());
        assertEquals(0, js.getTiempoGuardadosALertaPreventiva());
    }
}
