/*
 * Robolectric tests for how the app fetches a screen's HTML from the test backend, keeps it in the
 * "actualizaciones" SQLite database and shows it in the WebView. cargaMenu asks the activity for
 * menu.html and reads back the markup passed to loadDataWithBaseURL. cache can change the stored
 * row and then reads it. The first test runs a download, a cache hit and a second download in that
 * order. The second test leaves the backend off and checks that the bundled page loads instead.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Screen content updates (menu.html): download, SQLite cache, local page when the stand-in is down. */
@RunWith(RobolectricTestRunner.class)
public class ActualizacionTest extends BaseVarios {

    /** loadURL of menu.html; returns what is shown with loadDataWithBaseURL. */
    String cargaMenu() {
        ShadowWebView s = shadowOf(wv);
        // A new load is detected by reference inequality with this earlier object, so the wait
        // works even when the same markup is shown twice.
        Object antes = s.getLastLoadDataWithBaseURL();
        act.loadURL(ActividadPpal.prefijoficheroslocales + "menu.html");
        espera(() -> s.getLastLoadDataWithBaseURL() != antes);
        // Content must be loaded with the local file prefix as base URL, so relative links still
        // resolve to the bundled files.
        assertEquals(Constantes.PREFIJO_FILE, s.getLastLoadDataWithBaseURL().baseUrl);
        return s.getLastLoadDataWithBaseURL().data;
    }

    /** Runs SQL on the app's cache; returns "timestamp|contenido" of menu.html's single row. */
    String cache(String sql) {
        // Opens the same database name and version as the app, so it sees the rows the app wrote.
        SQLiteDatabase db = new GestorActualizacionesSQL(act, "actualizaciones", null, 1).getWritableDatabase();
        if (sql != null) db.execSQL(sql);
        try (Cursor c = db.rawQuery("select timestamp||'|'||contenido from Actualizaciones where nombre_pantalla='menu.html'", null)) {
            // Exactly one row is required: a second row for the same screen makes the test fail.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            // Closed in finally so a failed assertion does not leave the handle open for the next
            // call.
            db.close();
        }
    }

    @Test
    public void nuevaSeDescargaSeGuardaYLuegoSaleDeLaCache() throws Exception {
        arrancaBackend();
        lanza(null, null);
        String admin = Constantes.BACKEND + "/admin/pantalla?nombre=menu.html&lang=ca";
        post(admin, "text/html", "<h1>v1</h1>");
        assertEquals("<h1>v1</h1>", cargaMenu());
        assertTrue(ShadowToast.showedToast(app().getString(R.string.info_msg_010)));
        ProgressBar barra = act.findViewById(R.id.progreso);
        assertEquals(100, barra.getProgress());
        assertEquals(View.GONE, barra.getVisibility());
        // The timestamp is read from the backend's state and must match the cached row, which
        // shows that the app stores the server's timestamp and not a local one.
        String ts = estado().getJSONArray("pantallas").getJSONObject(0).getString("timestamp");
        assertEquals(ts + "|<h1>v1</h1>", cache(null));

        // same timestamp: the stored copy is shown (marked to tell it from a download)
        cache("update Actualizaciones set contenido='<p>guardada</p>'");
        assertEquals("<p>guardada</p>", cargaMenu());

        // The 5 ms pause makes the next publish get a later timestamp than v1's, so the app
        // downloads again instead of using the cache.
        Thread.sleep(5);
        // 600 "à" take 1200 UTF-8 bytes, so at least one 2-byte character is split across two
        // 1024-byte reads.
        String v2 = "<p>" + "à".repeat(600) + "</p>";   // 2-byte characters across the 1024-byte reads
        post(admin, "text/html; charset=utf-8", v2);
        assertEquals(v2, cargaMenu());
        assertTrue(cache(null).endsWith("|" + v2));
    }

    @Test
    public void servidorCaidoCargaLaPaginaLocal() {
        lanza(null, null);
        act.loadURL(ActividadPpal.prefijoficheroslocales + "menu.html");
        esperaPagina(wv, "menu.html");
        // Null means loadDataWithBaseURL was never called: the bundled page was loaded by URL with
        // no cached data.
        assertNull(shadowOf(wv).getLastLoadDataWithBaseURL());
    }
}
