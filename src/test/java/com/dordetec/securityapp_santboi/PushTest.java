/*
 * Drives the push handlers as FCM and legacy GCM would and checks their effects: the notification
 * under MyFirebaseMessageHandler.ID_NOTIFICATION, its title, text and tap intent, preference
 * flags, unread counters and the receipts the backend records. enMarcha configures the preferences
 * and starts ActividadPpal against the backend. fcm and gcm deliver one message and idle the main
 * looper, and aviso reads the notification and then cancels it, so each check sees only the latest
 * push. conPosicion runs a message on its own thread and answers the location request it waits
 * for; toca posts a push and then opens the activity with its tap intent.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/** Push messages (FCM: the test plays FCM's part; legacy GCM), tapping them, the messages shown at start. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends Prueba {
    /**
     * texto joins title and text with "|", so expected strings start with the app title followed
     * by the separator.
     */
    static final String APP = "Seguretat Ciutadana|", INC = APP + "Tens una resposta nova a la teva incidència.";

    @Before
    public void reinicia() {
        // Both statics would otherwise carry a previous test's activity or start-up message into
        // this one.
        ActividadPpal.actividad = null;
        ActividadPpal.mensaje_al_arrancar = "";
    }

    /** Configured (push id PID-1, user ana@correo.es), started against the stand-in. */
    ActividadPpal enMarcha(Intent i) throws Exception {
        // The backend is started once per test and reused when enMarcha runs several times.
        if (backend == null) arrancaBackend();
        configurada();
        prefs().edit().putString("registration_id", "PID-1").putString("usuario_email", "ana@correo.es").commit();
        ActividadPpal a = Robolectric.buildActivity(ActividadPpal.class, i).setup().get();
        // Idling runs the work the activity posted during start-up before the test inspects
        // anything.
        idle();
        return a;
    }

    static RemoteMessage mensaje(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("123456789012@fcm.googleapis.com");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    /** FCM delivers a data message: tipo_asociado, ALERTA, IDENTIFICADOR, TIPO, then more keys/values. */
    void fcm(String tipo, String alerta, String id, String tipoAviso, String... mas) {
        // copyOf pads the four fixed pairs with nulls up to 8 + mas.length, then arraycopy fills
        // the extra pairs; for example, two extra pairs give 12 entries.
        String[] kv = Arrays.copyOf(new String[]{"tipo_asociado", tipo, "ALERTA", alerta, "IDENTIFICADOR", id, "TIPO", tipoAviso}, 8 + mas.length);
        System.arraycopy(mas, 0, kv, 8, mas.length);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(mensaje(kv));
        idle();
    }

    /** The push notification (fixed id), then removed; null if none. */
    Notification aviso() {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(MyFirebaseMessageHandler.ID_NOTIFICATION);
        // Cancelling means a later call returns null unless a new push posts the notification
        // again.
        nm.cancel(MyFirebaseMessageHandler.ID_NOTIFICATION);
        return n;
    }

    static String texto(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static Intent toque(Notification n) {
        // The saved intent of the PendingIntent is what a tap on the notification would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    String estado() {
        return backend.estadoJson();
    }

    static int veces(String s, String trozo) {
        // split takes a regular expression, and limit -1 keeps trailing empty pieces, so the count
        // is right even when the piece ends the string: "a,b," split on "," gives 3 pieces, hence
        // 2.
        return s.split(trozo, -1).length - 1;
    }

    static AlertDialog dialogo(String texto) {
        // This returns the first shown AlertDialog whose message contains the text, and fails with
        // the text as its message if none does.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && ("" + shadowOf((AlertDialog) d).getMessage()).contains(texto)) return (AlertDialog) d;
        throw new AssertionError(texto);
    }

    @Test
    public void cadaTipoFcmPublicaSuAvisoYConfirmaLaLectura() throws Exception {
        enMarcha(new Intent());
        fcm("10", "Verifica", "1", "1");
        assertEquals(APP + "Verifica", texto(aviso()));
        assertEquals("true", prefs().getString("VERIF_AGT", ""));
        fcm("12", "x", "2", "2", "seedUrlAutenticada", "S9", "usuarioBack", "ag7");
        Notification n = aviso();
        assertEquals("S9", toque(n).getStringExtra("seedUrlAutenticada"));
        assertEquals(INC + " (enviada per la policia)", texto(n));
        assertEquals("true", prefs().getString("NOTIFICATION_PUSH_INCIDENCIA_ENTRANTE", ""));
        // With an empty seedUrlAutenticada, the text drops the "(enviada per la policia)" suffix.
        fcm("12", "x", "3", "2", "seedUrlAutenticada", "");
        assertEquals(INC, texto(aviso()));
        fcm("16", "Vincular?", "4", "0", "pantalla", "joan@correo.es");
        assertEquals("joan@correo.es", toque(aviso()).getStringExtra("mailGenera"));
        fcm("17", "VG", "5", "0");
        Intent t = toque(aviso());
        assertTrue(t.getBooleanExtra("ActivarProtocoloViolenciaGenero", false) && !t.hasExtra("ALERTA"));
        // The protocol is switched on here so that type 19 can be seen turning
        // vg_protocol_activated off.
        Gestor.activarProtocoloViolenciaGenero(app());
        fcm("19", "VG fi", "6", "0");
        assertNotNull(aviso());
        assertFalse(prefs().getBoolean("vg_protocol_activated", true));
        fcm("30", "Alerta", "7", "0", "seed", "321");
        assertNotNull(aviso());
        // Type 30 stores the seed as TIMEDALERTID and sets the preventive-alert map page as the
        // page to open.
        assertEquals("321|ALERTAPREVENTIVA_Mapa.html", prefs().getString("TIMEDALERTID", "") + "|" + prefs().getString("PAGE_TO_OPEN", ""));
        fcm("40", "Control", "8", "0");
        assertTrue(aviso() != null && prefs().getBoolean("APP_CONTROL_VALIDADA", false));
        fcm("5", "Avis general", "9", "0");
        assertEquals(APP + "Avis general", texto(aviso()));
        // 7 and 13 start a search beacon (7 also asks the user); an id already seen starts none
        fcm("7", "x", "20", "0", "codigo", "092");
        assertEquals(APP + "La policia sol·licita la teva posició. Vols activar la balisa?", texto(n = aviso()));
        assertTrue(toque(n).getBooleanExtra("InicioPorBaliza", false));
        fcm("13", "x", "21", "0");
        // Type 13 starts a beacon without posting a notification.
        assertNull(aviso());
        fcm("13", "x", "21", "0");
        // The twelve pushes (ids 1 to 9, 20, 21 and 21 again) give twelve receipts, but beacon
        // reports of type 10005 come only from ids 20 and 21; the pause then confirms that no late
        // third report arrives.
        espera(() -> veces(estado(), "\"pid\":\"PID-1\"") == 12 && veces(estado(), "\"Tipo\":\"10005\"") >= 2);
        Thread.sleep(300);
        assertEquals(2, veces(estado(), "\"Tipo\":\"10005\""));
    }

    @Test
    public void fcmSinDatosNoHaceNadaYContadoresSegunTipo() throws Exception {
        ActividadPpal a = enMarcha(new Intent());
        // A message with no data must post nothing and add no preference.
        int antes = prefs().getAll().size();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(mensaje());
        assertNull(aviso());
        assertEquals(antes, prefs().getAll().size());
        // The unread counters depend on TIPO: of these five pushes, two raise the global counter
        // and one raises the single counter.
        for (String tipo : new String[]{"1", "3", "10", "10", "4"}) fcm("5", "m", "1", tipo);
        fcm("16", "v", "1", "1", "pantalla", "j@c.es");   // counted by tipo_asociado 16: no change
        assertEquals(2, prefs().getInt("notification_unread_count_global", -1));
        assertEquals(1, prefs().getInt("notification_unread_count_single", -1));
        // Resetting one counter leaves the other untouched.
        a.resetSpecificNotificationNumber("notification_unread_count_global");
        assertEquals(0, prefs().getInt("notification_unread_count_global", -1));
        assertEquals(1, prefs().getInt("notification_unread_count_single", -1));
        // Five type-5 pushes plus the type-16 one give six receipts; the empty message gives none.
        espera(() -> veces(estado(), "\"pid\":\"PID-1\"") == 6);   // one receipt per push, none for the empty one
    }

    /** 1000 and 2000 wait (FCM's worker thread) for a fused location; the test plays the provider. */
    void conPosicion(double lat, String... datos) throws Exception {
        MyFirebaseMessagingService s = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The callback in use before the message is recorded, so the wait below can tell when the
        // handler has registered its own.
        Object antes = GestorLocalizacion.locCallBack;
        // The handler waits for a location, so it runs on its own thread while the test thread
        // delivers the result.
        Thread t = new Thread(() -> s.onMessageReceived(mensaje(datos)));
        t.start();
        espera(() -> GestorLocalizacion.locCallBack != antes);
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(2.04);
        GestorLocalizacion.locCallBack.onLocationResult(LocationResult.create(Collections.singletonList(l)));
        // The join waits up to 10 seconds for the handler to finish after the location arrives.
        t.join(10000);
        idle();
    }

    @Test
    public void fcmPingYAvisoDeZona() throws Exception {
        enMarcha(new Intent());
        shadowOf(app()).clearBroadcastIntents();
        conPosicion(41.35, "tipo_asociado", "1000");
        assertNull(aviso());
        // Type 1000 posts no notification; it broadcasts ACTION_STATUS and reports the position to
        // the backend.
        assertEquals(Constantes.ACTION_STATUS, shadowOf(app()).getBroadcastIntents().get(0).getAction());
        espera(() -> estado().contains("\"pid\":\"PID-1\",\"lat\":\"41.35\",\"lon\":\"2.04\""));
        // The polygon is a closed ring of "lat,lon;" points spanning 41.3 to 41.4 and 2.0 to 2.1:
        // a fix at 41.35, 2.04 is inside and posts the warning, while 41.5 is outside and posts
        // nothing.
        String[] zona = {"tipo_asociado", "2000", "ALERTA", "Tall", "TIPO", "1", "poligono", "41.3,2.0;41.3,2.1;41.4,2.1;41.4,2.0;41.3,2.0;"};
        conPosicion(41.35, zona);
        assertEquals(APP + "Tall", texto(aviso()));
        conPosicion(41.5, zona);
        assertNull(aviso());
        fcm("2000", "Sense zona", "1", "1");
        // Type 2000 without a polygon posts no notification.
        assertNull(aviso());
    }

    /** Tap on the notification the push posts: the activity opens with its intent. */
    void toca(String tipo, String alerta, String... mas) throws Exception {
        // Each tapped push uses id 55, the id whose read receipt the first tap test waits for.
        fcm(tipo, alerta, "55", "1", mas);
        enMarcha(toque(aviso()));
    }

    @Test
    public void tocarElAvisoMuestraElMensajeYLoMarcaLeido() throws Exception {
        toca("5", "Carrer tallat", "pantalla", "menu.html");
        assertNotNull(dialogo("Carrer tallat"));
        esperaPagina(ActividadPpal.wv, "menu.html");
        // Opening the app from the tap records a read of message 55 for PID-1.
        espera(() -> estado().contains("\"lecturas\":[{\"idmsg\":\"55\",\"pushid\":\"PID-1\""));
    }

    @Test
    public void tocarBalizaRastreoRiesgoJuridicaVinculoYViolencia() throws Exception {
        toca("7", "x", "codigo", "092");
        assertNotNull(dialogo("truca a la policia: 092"));
        toca("8", "Seguiment");
        // Accepting the tracking dialog turns protocolo_rastreo on.
        dialogo("Per activar el seguiment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(prefs().getBoolean("protocolo_rastreo", false));
        toca("10", "Risc");
        assertTrue(prefs().getBoolean("alto_riesgo", false));
        toca("9", "Fi");
        // Type 9 turns off both tracking and high risk.
        assertFalse(prefs().getBoolean("protocolo_rastreo", true) || prefs().getBoolean("alto_riesgo", true));
        // Profile 2 is stored first so that type 11 can be seen resetting the profile to 0.
        ActividadPpal.preferencias.guardarIdPerfil(app(), 2);
        toca("11", "Rebutjada");
        assertEquals(0, ActividadPpal.preferencias.getIdPerfil(app()));
        // Joan's app asks to link with Ana; Ana taps the push and says yes
        Constantes.callHttpGet(Constantes.urlform_vinculacion + "1/" + Funciones.md5(Constantes.CLAVE_CIFRADO + "joancorreoes")
                + "/PID-2.json?cadena=c&email=ana@correo.es&emailGenera=joan@correo.es&arq=1");
        toca("16", "Joan vol vincular-se", "pantalla", "joan@correo.es");
        dialogo("Joan vol vincular-se").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting marks the request as "aceptada" for the receiving email.
        espera(() -> estado().contains("\"para\":\"ana@correo.es\",\"estado\":\"aceptada\""));
        toca("17", "Protocol");
        assertNotNull(dialogo("protocol de violència de gènere"));
    }

    @Test
    public void alertasGuardadasAlArrancar() throws Exception {
        // Both pushes arrive before any activity exists; the one with TIPO 10 is shown at the
        // first start even though it arrived second, while the other stays in ALERTAS.
        fcm("5", "Primer avis", "61", "1", "pantalla", "index.html");
        fcm("5", "Avis verd", "62", "10", "pantalla", "index.html");
        enMarcha(new Intent());
        assertNotNull(dialogo("Avis verd"));
        String resto = prefs().getString("ALERTAS", "");
        assertTrue(resto, resto.contains("Primer avis") && !resto.contains("Avis verd"));
        espera(() -> estado().contains("\"idmsg\":\"62\""));
        // each saved message shows once: the next start shows the other, the one after none
        ShadowDialog.reset();
        enMarcha(new Intent());
        assertNotNull(dialogo("Primer avis"));
        assertFalse(prefs().contains("ALERTAS"));
        espera(() -> estado().contains("\"idmsg\":\"61\""));
        ShadowDialog.reset();
        enMarcha(new Intent());
        for (String m : new String[]{"Primer avis", "Avis verd"}) assertThrows(AssertionError.class, () -> dialogo(m));
        // Message 61 is shown once across three starts, and its read is recorded once.
        assertEquals(1, veces(estado(), "\"idmsg\":\"61\""));
    }

    /** GCM delivers the push (string extras, ordered broadcast); Android runs the service the receiver starts. */
    void gcm(String tipo, String alerta, String tipoAviso, String... mas) {
        // This is the legacy GCM RECEIVE intent aimed at the app's package, with string extras;
        // codigo and pantalla are always added.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra("tipo_asociado", tipo).putExtra("ALERTA", alerta).putExtra("IDENTIFICADOR", "70")
                .putExtra("TIPO", tipoAviso).putExtra("codigo", "092").putExtra("pantalla", "menu.html");
        for (int k = 0; k < mas.length; k += 2) i.putExtra(mas[k], mas[k + 1]);
        app().sendOrderedBroadcast(i, null);
        idle();
        // The receiver only asked Android to start GcmIntentService, so the test builds that
        // service from the recorded intent and calls handleIntent itself.
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
        idle();
    }

    @Test
    public void pushGcm() throws Exception {
        enMarcha(new Intent());
        gcm("10", "Verifica l'agent", "10");
        Notification n = aviso();
        assertEquals(APP + "Verifica l'agent", texto(n));
        // Over GCM, type 10 also puts MarcarComoAltoRiesgo "true" in the tap intent.
        assertEquals("true", toque(n).getStringExtra("MarcarComoAltoRiesgo"));
        assertEquals("true", prefs().getString("VERIF_AGT", ""));
        espera(() -> estado().contains("\"alive\":[{\"pid\":\"PID-1\""));
        // Earlier activity starts are cleared so the next read returns the one that type 7 starts.
        shadowOf(app()).clearNextStartedActivities();
        gcm("7", "x", "0");
        Intent a = shadowOf(app()).getNextStartedActivity();
        assertTrue(a.getBooleanExtra("InicioPorBaliza", false) && a.getStringExtra("TelefonoPolicia").equals("092"));
        gcm("13", "x", "0");
        // Type 13 starts an activity directly and sets BALIZA_FORZADA.
        assertTrue(shadowOf(app()).getNextStartedActivity() != null && prefs().getBoolean("BALIZA_FORZADA", false));
        gcm("12", "x", "1", "seedUrlAutenticada", "S3", "usuarioBack", "ag");
        assertEquals(INC + " (enviada per la policia)", texto(aviso()));
        gcm("16", "Vincular?", "3");
        assertTrue(aviso() != null && prefs().getString("VINC_PUSH", "").equals("true"));
        gcm("40", "x", "0");
        assertTrue(prefs().getBoolean("APP_CONTROL_VALIDADA", false));
        ActividadPpal.actividad = null;   // the push starts the process: no screen
        prefs().edit().remove("APP_CONTROL_VALIDADA").commit();
        // Type 40 must also set the flag when no activity is open.
        gcm("40", "x", "0");
        assertTrue(prefs().getBoolean("APP_CONTROL_VALIDADA", false));
        gcm("5", "Avis", "1");
        assertEquals(APP + "Avis", texto(aviso()));
        // Three of the GCM pushes above raised the global unread counter.
        assertEquals(3, prefs().getInt("notification_unread_count_global", 0));
        espera(() -> veces(estado(), "\"pid\":\"PID-1\"") == 7);
    }
}
