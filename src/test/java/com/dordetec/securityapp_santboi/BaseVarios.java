package com.dordetec.securityapp_santboi;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Helpers of the link, favourites, update and other tests: the app launched home, a page's bridge, the stand-in. */
abstract class BaseVarios extends Prueba {
    ActividadPpal act;
    WebView wv;

    @Before
    public void reinicia() {
        // These ActividadPpal statics outlive each activity, so they are reset before every test.
        ActividadPpal.favorites = new FavoritesList();
        ActividadPpal.isLocalUrl = ActividadPpal.noExit = false;
        ActividadPpal.usuario = null;
        ActividadPpal.latitud = ActividadPpal.longitud = "";
    }

    /** Configured app (registered when email is given) launched on its home page. */
    void lanza(String email, String uid) {
        configurada();
        // A null email leaves the app configured but unregistered.
        if (email != null) prefs().edit().putString("usuario_email", email).putString("usuario_uid", uid).commit();
        act = Robolectric.buildActivity(ActividadPpal.class).setup().get();
        wv = ActividadPpal.wv;
        esperaPagina(wv, Constantes.URL_PRINCIPAL);
    }

    /** The WebView starts a local page (its client is told) and the page uses the bridge. */
    WebAppInterface puente(String fichero) {
        // The URL given here is what the app takes as the current page, so a local file passes the
        // bridge's local-page check.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, Constantes.PREFIJO_FILE + fichero, null);
        return (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
    }

    JSONObject estado() throws Exception {
        return new JSONObject(backend.estadoJson());
    }

    static void post(String url, String tipo, String cuerpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        // The caller picks the content type; the body is always sent as UTF-8.
        c.setRequestProperty("Content-Type", tipo);
        try (OutputStream o = c.getOutputStream()) {
            o.write(cuerpo.getBytes("UTF-8"));
        }
        // Reading the response is what completes the request, and it throws on a 4xx or 5xx
        // status.
        c.getInputStream().close();
    }
}
