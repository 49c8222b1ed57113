/*
 * Checks the app's first screen and its packed pages under Robolectric. With nothing saved the
 * WebView lands on idioma.html, and after configurada() it lands on the main page. The first two
 * tests read the page from the static ActividadPpal.wv, so each builds the activity and waits with
 * esperaPagina before asserting. The third opens every page, style sheet and script the app loads
 * from its assets and requires each to hold at least one byte.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** The start of the app: the first screen, and every local page the app names is packed. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest extends Prueba {

    @Test
    public void sinNadaGuardadoMuestraElIdioma() {
        ActividadPpal a = Robolectric.buildActivity(ActividadPpal.class).setup().get();
        esperaPagina(ActividadPpal.wv, "idioma.html");
        System.out.println("Pantalla: " + pagina(ActividadPpal.wv));
        assertEquals(Constantes.PREFIJO_FILE + "idioma.html", pagina(ActividadPpal.wv));
    }

    @Test
    public void configuradaMuestraElInicio() {
        configurada();
        Robolectric.buildActivity(ActividadPpal.class).setup();
        esperaPagina(ActividadPpal.wv, "index.html");
        System.out.println("Pantalla: " + pagina(ActividadPpal.wv));
        assertEquals(Constantes.PREFIJO_FILE + Constantes.URL_PRINCIPAL, pagina(ActividadPpal.wv));
    }

    @Test
    public void cadaPaginaEstaEnLosAssets() throws Exception {
        String[] paginas = {"idioma.html", "ciudades.html", "perfil.html", "envio2plano.html", "privacidadYnormasUso.html",
                "registrate.html", "Registro.html", "registro_pin.html", Constantes.URL_REGISTROENVIADO, "codigo.html",
                Constantes.URL_PRINCIPAL, "menu.html", Constantes.SCREEN_ENVIOINCIDENCIAS, "agente_incidencia.html",
                "AlertasTemporizadas.html", "ALERTAPREVENTIVA_Mapa.html", "personasDesaparecidas.html", "M7Pass.html",
                "vinculaciones.html", "estilo.css", "jquery.min.js"};
        AssetManager assets = app().getAssets();
        // Removing the asset URL part from PREFIJO_FILE leaves the folder relative to the asset
        // root, which is what AssetManager.open takes; if the prefix lacks that part, replace
        // leaves it unchanged.
        String dir = Constantes.PREFIJO_FILE.replace("file:///android_asset/", "");
        for (String p : paginas) {
            try (InputStream in = assets.open(dir + p)) {
                // read() gives -1 only for an empty stream, so an empty asset fails with its name
                // as the message; a missing one makes open throw instead.
                assertTrue(p, in.read() != -1);
            }
        }
    }
}
