package com.dordetec.securityapp_santboi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Job 1: the first run, from the language page to registration, and the relaunches. */
@RunWith(RobolectricTestRunner.class)
public class RegistroPrimerArranqueTest extends RegistroPrueba {

    /** Language, profile, background page, privacy, permissions → registrate.html; the UID is stored. */
    @Test
    public void primerArranqueHastaRegistrate() {
        lanza();
        en("idioma.html");
        js.guardarSeleccionIdioma(2);
        en("perfil.html");
        // The UID reaches the prefs asynchronously, so this waits for one of at least 4
        // characters. Reading it earlier would give "", and the next check would then pass
        // trivially.
        espera(() -> prefs().getString("usuario_uid", "").length() >= 4);
        assertTrue(backend.estadoJson().contains(prefs().getString("usuario_uid", "")));
        js.guardarSeleccionPerfil(0);
        en("envio2plano.html");
        // The test leaves the background page by loading the privacy page itself rather than
        // driving envio2plano.html.
        ActividadPpal.wv.loadUrl(Constantes.PREFIJO_FILE + "privacidadYnormasUso.html");
        en("privacidadYnormasUso.html");
        js.requestRequiredPermissions();
        String[] pedidos = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        // The grant must precede the result callback so the activity's own permission check agrees
        // with the result.
        shadowOf(app()).grantPermissions(pedidos);
        // An all-zero result array means every permission was granted, since PERMISSION_GRANTED is
        // 0.
        act.onRequestPermissionsResult(1234, pedidos, new int[pedidos.length]);
        en("registrate.html");
        assertEquals(2, prefs().getInt("ididioma_predefinido", 0));
        assertEquals(0, prefs().getInt("perfil_predefinido", -1));
    }

    /** Relaunch with permissions missing: privacy page; one refused: the acceptAllPermissions modal; all, registered: home. */
    @Test
    public void sinPermisosYUnoDenegado() {
        // With language and profile already saved, the launch skips idioma.html and perfil.html.
        // Missing permissions then lead to the privacy page.
        prefs().edit().putInt("ididioma_predefinido", 1).putInt("perfil_predefinido", 0).commit();
        lanza();
        en("privacidadYnormasUso.html");
        js.requestRequiredPermissions();
        String[] pedidos = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        int[] resultado = new int[pedidos.length];
        // Only CAMERA is refused; every other entry stays 0, that is, granted.
        for (int i = 0; i < pedidos.length; i++)
            if (pedidos[i].equals(Manifest.permission.CAMERA)) resultado[i] = PackageManager.PERMISSION_DENIED;
        act.onRequestPermissionsResult(1234, pedidos, resultado);
        espera(() -> modal().equals(app().getString(R.string.acceptAllPermissions)));
        assertTrue(pagina(ActividadPpal.wv).endsWith("privacidadYnormasUso.html"));
        // With an email stored, the next all-granted result counts as registered and goes to
        // index.html instead of registrate.html.
        prefs().edit().putString("usuario_email", "ana@example.org").commit();
        act.onRequestPermissionsResult(1234, pedidos, new int[pedidos.length]);
        en("index.html");
    }

    /** Everything saved: home; back from the police call the page's link made, onResume starts the home scripts. */
    @Test
    public void configuradaVaAlInicioConSusScripts() {
        configurada();
        lanza();
        en("index.html");
        // True means the app took the tel: link itself and started the dialler.
        assertTrue(shadowOf(ActividadPpal.wv).getWebViewClient().shouldOverrideUrlLoading(ActividadPpal.wv, "tel:092"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app()).getNextStartedActivity().getAction());
        // Pausing and resuming is what returning from the dialler looks like.
        ctl.pause().resume();
        String js = pagina(ActividadPpal.wv);
        // The last URL must be the javascript: one that onResume injects.
        assertTrue(js, js.startsWith("javascript:") && js.contains("setInterval") && js.contains("getcpidxtel();})()"));
    }

    /** City chosen on the first run (34 allows changing it); later setFrontal in fast mode goes home and the URLs follow. */
    @Test
    public void cambioDeCiudad() throws Exception {
        // These match the state of a new process: frontal 0, and every URL field turned from
        // "/api/31" back into "/api/{IDFRONTAL}". For example, ".../api/31/uid.json" becomes
        // ".../api/{IDFRONTAL}/uid.json". The map keeps the originals for restaura.
        Frontal.ID = 0;
        for (Field f : urls.keySet()) // as in a new process, where no frontal was put in yet
            f.set(null, ((String) f.get(null)).replaceFirst("/api/\\d+", "/api/{IDFRONTAL}"));
        lanza();
        en("idioma.html");
        js.guardarSeleccionIdioma(1);
        en("ciudades.html");
        js.setFrontal("34");
        en("perfil.html");
        espera(() -> prefs().getString("usuario_uid", "").length() >= 4);
        // After setFrontal("34"), the placeholder in the URLs has been filled with 34.
        assertTrue(Constantes.URL_UID, Constantes.URL_UID.endsWith("/api/34/uid.json"));
        assertTrue(js.isChangeFrontalAllowed());
        js.guardarSeleccionPerfil(0);
        en("envio2plano.html");
        // This comes back to the city page after the first run has finished.
        ActividadPpal.wv.loadUrl(Constantes.PREFIJO_FILE + "ciudades.html");
        en("ciudades.html");
        js.setFrontal("31");
        en("index.html");
        assertEquals(31, js.getIDFRONTAL());
        assertTrue(Constantes.URL_BASE, Constantes.URL_BASE.endsWith("/api/31"));
        assertTrue(Constantes.urlform_registro.endsWith("/api/31/registro/"));
    }
}
