/*
 * A Robolectric end-to-end test of agent mode. A type "10" push opens codigo.html. Firing
 * onPageStarted exposes the "Android" bridge, and calling validaAppAgente(153) and confirming the
 * dialog marks the app as validated. A battery broadcast and a simulated GPS fix then lead to a
 * record in the backend's "posiciones_agente". Last, disabling a provider must start no activity.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Agent mode: push 10, the patrol validation page, then positions to the agent endpoint. */
@RunWith(RobolectricTestRunner.class)
public class AgenteTest extends LocalizacionBase {

    @Test
    public void validadoElAgenteSusPosicionesVanAlBackend() throws Exception {
        arrancaBackend();
        registraPushId("PID-AGT");
        configurada();
        push("10");
        Robolectric.buildActivity(ActividadPpal.class).setup();
        WebView wv = ActividadPpal.wv;
        esperaPagina(wv, "codigo.html");
        // Robolectric loads no real page, so the client's page-start callback is fired by hand for
        // the current URL before the bridge is read.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, pagina(wv), null);
        WebAppInterface js = (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
        js.validaAppAgente(153);
        idle();
        // Validation waits for the user to accept this confirmation dialog; the preference checked
        // next is only set after the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("APP_AGENTE_VALIDADA", false));
        assertEquals(153, js.getIdPatrulla());
        assertEquals(app().getString(R.string.msg_agente_activado), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        js.setAgentBatteryMode("3");
        assertEquals(3, js.getAgentBatteryMode());

        // A sticky broadcast with level 45 and scale 100 is what the position sender reads, giving
        // "0.45" below.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The static listener is cleared so the status action creates a new one that sees agent
        // mode.
        ComprobadorBroadcastReceiver.backgroundGeoLocListener = null;
        recibeYArranca(Constantes.ACTION_STATUS);
        // agent mode asks the GPS every 10 s (20 s otherwise)
        assertTrue(shadowOf(lm()).getLocationRequests("gps").stream().anyMatch(r -> r.getIntervalMillis() == 10000));
        shadowOf(lm()).simulateLocation(pos(41.3436, 2.0366));
        JSONObject agt = esperaRegistro("posiciones_agente", 1);
        assertEquals("153", agt.getString("idPatrulla"));
        assertEquals("0.45", agt.getString("battery"));
        assertEquals("PID-AGT", agt.getString("pushidDelHash"));

        // in agent mode the GPS going off raises nothing
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        ComprobadorBroadcastReceiver.backgroundGeoLocListener.onProviderDisabled("network");
        // Runs main-looper tasks due within the next 31 s, so any delayed reaction to the disabled
        // provider would have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
