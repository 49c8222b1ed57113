/*
 * Triggers an SOS from four entry points: the home page's bridge, launch intents from the widget,
 * taps on the emergency notification handled by Intento, and Firebase pushes. Each test checks the
 * result in the backend's state JSON through SosBase. The notification tests read its title by
 * inflating the notification's RemoteViews, and replay a tap by recovering the PendingIntent the
 * notification registered. Countdown and send happen on Intento's threads, so the assertions poll
 * with espera.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** SOS from the home page, from the widget, from the emergency notification and from a push. */
@RunWith(RobolectricTestRunner.class)
public class SosTest extends SosBase {

    void widget(String extra, Object valor) {
        // Each call launches a new ActividadPpal; widgetAPP="true" plus one extra selects the
        // widget action.
        Intent i = new Intent(app(), ActividadPpal.class).putExtra("widgetAPP", "true");
        // The extra goes in as an int when the value is an Integer, and as a String otherwise.
        if (valor instanceof Integer) i.putExtra(extra, (Integer) valor);
        else i.putExtra(extra, (String) valor);
        Robolectric.buildActivity(ActividadPpal.class, i).setup();
    }

    JSONObject campos(int n) throws Exception {
        return incidencias().getJSONObject(n).getJSONObject("campos");
    }

    @Test
    public void sosDesdeLaAppYStopBalizaDesdeLaPagina() throws Exception {
        Robolectric.buildActivity(ActividadPpal.class).setup();
        WebView wv = ActividadPpal.wv;
        esperaPagina(wv, "index.html");
        shadowOf(wv).getWebViewClient().onPageStarted(wv, pagina(wv), null);
        WebAppInterface js = (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
        // Fills the incident fields through the bridge as the page does;
        // CancelarDespuesPeriodoEspera then sends them.
        js.Tipo("10003"); js.email(EMAIL); js.texto("Socorro"); js.latitud("41.35"); js.longitud("2.04");
        js.CancelarDespuesPeriodoEspera();
        espera(js::isBeaconActive);
        assertEquals("10003", campos(0).getString("Tipo"));
        assertEquals("41.35", campos(0).getString("lat"));
        // sha256(idIncidencia + CLAVE_BALIZA + idPeticion + millis), as the stand-in derives it
        assertEquals(baliza().getString("hashEsperado"), GeoLocListener.hash);
        assertEquals(baliza().getString("id"), GeoLocListener.idBaliza);

        // GeoLocListener has to be started here before it can receive the fix below.
        servicios();
        posicion(41.36, 2.05);
        espera(() -> posiciones() == 1);
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // While the beacon is active an alarm is scheduled; stopBaliza must cancel it and leave
        // the foreground state.
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());
        js.stopBaliza();
        assertFalse(js.isBeaconActive());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(servicio).isForegroundStopped());
        // A fix after the stop is not recorded: the count stays at 1, and the page moves on to
        // AlertasTemporizadas.html.
        posicion(41.37, 2.06);
        esperaPagina(wv, "AlertasTemporizadas.html");
        assertEquals(1, posiciones());
    }

    @Test
    public void sosDesdeElWidget() throws Exception { // widgetAPP="true" and its extras
        posicion(41.35, 2.04); // last known position
        widget("widgetAPP_tipo_incidencia", 10003);
        // The first widget press starts a beacon.
        espera(() -> GeoLocListener.isBaliza);
        widget("widgetAPP_tipo_incidencia", 10004);
        // The second press, with type 10004, adds a second incident that carries the last known
        // latitude.
        espera(() -> incidencias().length() == 2);
        assertEquals("10003", campos(0).getString("Tipo"));
        assertEquals("10004", campos(1).getString("Tipo"));
        assertEquals("41.35", campos(1).getString("lat"));

        // widgetAPP_idaccion 5 opens the pass code page instead of sending anything.
        widget("widgetAPP_idaccion", 5);
        esperaPagina(ActividadPpal.wv, "M7Pass.html");

        widget("pulsera", "true"); // the Intento broadcast instead, which counts down and sends
        espera(() -> incidencias().length() == 3);
        // The pulsera path posts to the beacon-message route under frontal 31, with type 10003.
        assertEquals("/api/31/incidencia_mensaje_baliza/2.json", incidencias().getJSONObject(2).getString("ruta"));
        assertEquals("10003", campos(2).getString("Tipo"));

        prefs().edit().remove("usuario_email").commit(); // not registered: the options modal, nothing sent
        widget("widgetAPP_tipo_incidencia", 10003);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Without a registered user the widget shows the no-registration dialog with its positive
        // button, and the count stays at 3.
        assertEquals(app().getString(R.string.msg_nohayregistro), shadowOf(d).getMessage().toString());
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertEquals(3, incidencias().length());
    }

    /** Title of the emergency notification: the count, "M7CS", or "enviada" once sent. */
    String titulo() {
        // Reads the notification stored under Intento.ID_NOTIFICATION. The sent state is
        // recognised by its layout; otherwise the RemoteViews are inflated into a throwaway
        // FrameLayout to read the title label.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Intento.ID_NOTIFICATION);
        if (n.contentView.getLayoutId() == R.layout.notificacion_vg_enviada) return "enviada";
        TextView t = n.contentView.apply(app(), new FrameLayout(app())).findViewById(R.id.lbltitle_vg);
        return t.getText().toString();
    }

    /** What a tap on the notification delivers to Intento. */
    Intent pulsacion() {
        // FLAG_NO_CREATE returns the existing broadcast PendingIntent with request code 9911
        // rather than making one. Its saved Intent shows the extras a tap would deliver at that
        // moment.
        PendingIntent pi = PendingIntent.getBroadcast(app(), 9911, new Intent(app(), Intento.class), PendingIntent.FLAG_NO_CREATE);
        return shadowOf(pi).getSavedIntent();
    }

    @Test
    public void sosDesdeLaNotificacionDeEmergencia() throws Exception {
        Constantes.URL_BASE = Constantes.BACKEND + "/api/{IDFRONTAL}"; // a process started by the tap
        // This stored latitude is the one the sent incident must carry.
        prefs().edit().putString("LATITUD_PARA_SETEAR_LOCALIZACION", "41.35").commit();
        Gestor.activarProtocoloViolenciaGenero(app());
        assertEquals("M7CS", titulo());
        new Intento().onReceive(app(), pulsacion());
        List<String> vistos = new ArrayList<>();
        // Records each new title once, in order, so the next assertion proves the countdown showed
        // 3, 2 and 1 before "enviada", with none skipped.
        espera(() -> {
            String t = titulo();
            if (!vistos.contains(t) && !t.equals("M7CS")) vistos.add(t);
            return t.equals("enviada");
        });
        assertEquals(List.of("3", "2", "1", "enviada"), vistos);
        assertEquals("10004", campos(0).getString("Tipo"));
        assertEquals("41.35", campos(0).getString("lat"));
        espera(() -> GeoLocListener.isBaliza);
        assertEquals(baliza().getString("hashEsperado"), GeoLocListener.hash);
        List<String> iniciados = new ArrayList<>(); // the receiver may start GeoLocListener first
        espera(() -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) iniciados.add(i.getComponent().getClassName());
            return iniciados.contains(ServicioGeneral.class.getName());
        });
    }

    @Test
    public void pulsarDuranteLaCuentaLaCancela() {
        Gestor.activarProtocoloViolenciaGenero(app());
        assertEquals("M7CS", titulo()); // (the first inflation is slow)
        new Intento().onReceive(app(), pulsacion());
        // Waits until the countdown is at 3 or 2, still before sending.
        espera(() -> titulo().matches("[32]"));
        Intent otra = pulsacion();
        // During the countdown the notification's intent carries stopThread, so a second tap
        // cancels.
        assertTrue(otra.getBooleanExtra("stopThread", false));
        new Intento().onReceive(app(), otra);
        espera(() -> titulo().equals("M7CS"));
        // The cancelled countdown reaches the backend with nothing.
        assertEquals(0, incidencias().length());
    }

    @Test
    public void sinRespuestaLaNotificacionVuelveAEstarLista() throws Exception {
        backend.stop();
        Gestor.activarProtocoloViolenciaGenero(app());
        assertEquals("M7CS", titulo());
        new Intento().onReceive(app(), pulsacion());
        // The countdown reaches its last step with the backend down.
        espera(() -> titulo().equals("1"));
        // Polls every 200 ms for at most 40 seconds.
        for (long fin = System.currentTimeMillis() + 40000; !titulo().equals("M7CS") && System.currentTimeMillis() < fin; ) Thread.sleep(200);
        assertEquals("M7CS", titulo()); // 30 s after the failed send, ready for another press
    }

    RemoteMessage push(int tipo, int id) {
        // A data-only message with the type, an identifier and a code, which is how
        // onMessageReceived reads the push.
        return new RemoteMessage.Builder("x@fcm.googleapis.com").addData("tipo_asociado", "" + tipo)
                .addData("IDENTIFICADOR", "" + id).addData("codigo", "092").build();
    }

    @Test
    public void balizaDesdeUnPushSoloSiEsNuevo() throws Exception {
        Robolectric.buildActivity(ActividadPpal.class).setup();
        MyFirebaseMessagingService s = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A type-7 push with identifier 5 starts a beacon whose incident type the test expects to
        // be 10005.
        s.onMessageReceived(push(7, 5));
        espera(() -> GeoLocListener.isBaliza);
        assertEquals("10005", campos(0).getString("Tipo"));
        s.onMessageReceived(push(13, 6));
        espera(() -> incidencias().length() == 2);
        // Cleared so the next assertion can tell whether either push below started a send.
        ActividadPpal.Tipo = "";
        // Identifier 4, lower than the 5 already seen, and a repeat of identifier 6 are both
        // ignored.
        s.onMessageReceived(push(7, 4));
        s.onMessageReceived(push(13, 6));
        assertEquals("", ActividadPpal.Tipo); // enviarMensajeIncidenciaPush was not called
        assertEquals(2, incidencias().length());
    }
}
