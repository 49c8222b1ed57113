package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Links between emails from vinculaciones.html: the request and its removal reach the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VinculacionTest extends BaseVarios {

    @Test
    public void vincularYBorrar() throws Exception {
        arrancaBackend();
        lanza("a@x.test", null);
        WebAppInterface pag = puente("vinculaciones.html");
        pag.vincularEmail("a@x.test");   // own email: nothing is sent
        pag.vincularEmail("b@x.test");
        espera(() -> ShadowToast.shownToastCount() > 0);
        Thread.sleep(300);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.msg_vinculacion_enviada), ShadowToast.getTextOfLatestToast());
        assertEquals(1, estado().getJSONArray("vinculaciones").length());
        JSONObject l = estado().getJSONArray("vinculaciones").getJSONObject(0);
        assertEquals("a@x.test>b@x.test pendiente", l.getString("de") + ">" + l.getString("para") + " " + l.getString("estado"));

        paginaExterna();   // another site's page changes no link
        pag.vincularEmail("c@x.test");
        pag.deleteVinculation("b@x.test", 2);
        Thread.sleep(300);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, estado().getJSONArray("vinculaciones").length());

        pag = puente("vinculaciones.html");
        pag.deleteVinculation("b@x.test", 2);
        espera(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app().getString(R.string.msg_vinculacion_borrada), ShadowToast.getTextOfLatestToast());
        assertEquals(0, estado().getJSONArray("vinculaciones").length());
        l = estado().getJSONObject("registros").getJSONArray("vinculaciones_borradas").getJSONObject(0);
        assertEquals("b@x.test 2", l.getString("emailDeletear") + " " + l.getString("tipo"));
    }
}
