/*
 * Exercises the favourites bridge of menu.html: marking pages, marking one again, deleting one,
 * and reading the list back after a relaunch. The test reaches menu.html through homeInit on the
 * main page. It then clears the in-memory FavoritesList and finishes the activity, so the second
 * launch can only find what the preferences kept.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites of menu.html: kept in the "favorites" preferences, read back on a relaunch. */
@RunWith(RobolectricTestRunner.class)
public class FavoritosTest extends BaseVarios {

    @Test
    public void marcarBorrarYRelanzar() throws Exception {
        arrancaBackend();
        lanza(null, null);
        puente(Constantes.URL_PRINCIPAL).homeInit();
        esperaPagina(wv, "menu.html");
        WebAppInterface menu = puente("menu.html");
        menu.setFavorite(2, "Incidències", "Incidencias", "Incidents", "Incidents", "incidencias.html");
        menu.setFavorite(6, "M7Pass", "M7Pass", "M7Pass", "M7Pass", "M7Pass.html");
        // Marking page 2 a second time must not add a duplicate: the list still holds two entries,
        // with page 2 first.
        menu.setFavorite(2, "Incidències", "Incidencias", "Incidents", "Incidents", "incidencias.html");
        JSONArray llista = new JSONObject(menu.getFavorites()).getJSONArray("list");
        assertEquals(2, llista.length());
        assertEquals("incidencias.html", llista.getJSONObject(0).getString("url"));
        assertEquals("Incidencias", llista.getJSONObject(0).getString("nombre_es"));
        assertTrue(menu.isFavorite("M7Pass.html"));
        menu.deleteFavorite(2, "incidencias.html");
        assertFalse(menu.isFavorite("incidencias.html"));

        // relaunch: the list comes back from the preferences (parseFavorites in onResume)
        ActividadPpal.favorites = new FavoritesList();
        act.finish();
        lanza(null, null);
        menu = puente("menu.html");
        assertTrue(menu.isFavorite("M7Pass.html"));
        assertFalse(menu.isFavorite("incidencias.html"));
        llista = new JSONObject(menu.getFavorites()).getJSONArray("list");
        assertEquals(1, llista.length());
        // The kept entry is page 6, the M7Pass one, so the delete removed only the
        // incidencias.html entry.
        assertEquals(6, llista.getJSONObject(0).getInt("idPagina"));
    }
}
