package com.dordetec.securityapp_santboi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/** Ground of the first-run and registration tests: launch, the page's bridge, the statics they change. */
abstract class RegistroPrueba extends Prueba {
    ActivityController<ActividadPpal> ctl;
    ActividadPpal act;
    WebAppInterface js;
    final Map<Field, Object> urls = new HashMap<>();

    @Before
    public void reinicia() throws Exception {
        // Every public, non-final String of Constantes is snapshotted before the test, and
        // restaura writes it back. Final fields are left out because they cannot be reassigned.
        for (Field f : Constantes.class.getFields())
            if (f.getType() == String.class && !Modifier.isFinal(f.getModifiers())) urls.put(f, f.get(null));
        // These statics of ActividadPpal outlive a test in the same JVM, so each test starts from
        // the same values.
        Frontal.ID = 31;
        ActividadPpal.isLocalUrl = ActividadPpal.noExit = false;
        ActividadPpal.mensaje_al_arrancar = "";
        ActividadPpal.usuario = null;
        arrancaBackend();
    }

    /** setFrontalInURLs rewrites Constantes for the whole JVM: put back what the other tests expect. */
    @After
    public void restaura() throws Exception {
        for (Map.Entry<Field, Object> e : urls.entrySet()) e.getKey().set(null, e.getValue());
        Frontal.ID = 31;
    }

    void lanza() {
        // setup() takes the activity through create, start and resume, and makes it visible.
        ctl = Robolectric.buildActivity(ActividadPpal.class).setup();
        act = ctl.get();
        // "Android" is the name under which the pages reach the bridge.
        js = (WebAppInterface) shadowOf(ActividadPpal.wv).getJavascriptInterface("Android");
    }

    /** Waits for the page, then starts it as the WebView does (its client marks local pages). */
    void en(String fichero) {
        esperaPagina(ActividadPpal.wv, fichero);
        shadowOf(ActividadPpal.wv).getWebViewClient().onPageStarted(ActividadPpal.wv, pagina(ActividadPpal.wv), null);
    }

    /** A bridge call as the page makes it: on the WebView's JavaBridge thread. */
    static void puente(Runnable llamada) {
        Thread t = new Thread(llamada);
        t.start();
        // The test waits for the call's thread to end, then idles the main looper so that whatever
        // the call posted there runs.
        espera(() -> !t.isAlive());
        idle();
    }

    static String modal() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // This returns "" when no dialog has been shown, so a polled equals() does not throw.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }
}
