/*
 * Checks how the FCM push id reaches the backend. The test writes a token where firebase-iid reads
 * it and calls onNewToken, which must set pushid_no_enviado at once. The app then registers in the
 * background; on success it stores registration_id and clears the flag. A second token replaces
 * the first, which the backend keeps as anterior. A token the backend rejects leaves the flag set
 * and nothing stored. Each test gets a fresh FirebaseApp and FirebaseInstanceId, the backend and a
 * started main activity.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;

import android.os.AsyncTask;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** Push-id registration: FCM's part is the token put where firebase-iid keeps it (fresh: no sync), then onNewToken. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistroTest extends Prueba {
    MyFirebaseMessagingService fcm;

    @Before
    public void fcmDePrueba() throws Exception {
        // The activity static is cleared so the activity built below is the only one the app sees.
        ActividadPpal.actividad = null;
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.initializeApp(app(), new FirebaseOptions.Builder().setApiKey("AIza" + "0".repeat(35))
                .setApplicationId("1:123456789012:android:0123456789abcdef").setProjectId("prueba-local")
                .setGcmSenderId("123456789012").build());
        arrancaBackend();
        configurada();
        Robolectric.buildActivity(ActividadPpal.class).setup();
        fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** FCM issues the token and tells the app. */
    void emite(String token) throws Exception {
        // The key embeds the sender id given to setGcmSenderId above; the token is stored with a
        // current timestamp and an app version.
        app().getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|123456789012|*",
                new JSONObject().put("token", token).put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString()).commit();
        fcm.onNewToken(token);
        // onNewToken sets the flag synchronously, before any background upload.
        assertTrue(prefs().getBoolean("pushid_no_enviado", false));
    }

    @Test
    public void tokenNuevoSeRegistraYElCambiadoSeActualiza() throws Exception {
        emite("tokA-1");
        // Both conditions together mean the background registration succeeded: the id is stored
        // and the pending flag is cleared.
        espera(() -> "tokA-1".equals(prefs().getString("registration_id", "")) && !prefs().getBoolean("pushid_no_enviado", true));
        assertTrue(backend.estadoJson().contains("{\"pushid\":\"tokA-1\",\"frontal\":\"31\""));

        emite("tokB-2");
        espera(() -> "tokB-2".equals(prefs().getString("registration_id", "")) && !prefs().getBoolean("pushid_no_enviado", true));
        assertTrue(backend.estadoJson().contains("\"anterior\":\"tokA-1\""));
        // After the update the old token no longer appears as a pushid entry, only as anterior.
        assertFalse(backend.estadoJson().contains("\"pushid\":\"tokA-1\""));
    }

    @Test
    public void rechazadoQuedaPendiente() throws Exception {
        emite("tok,X");   // the stand-in cannot take an id with its separator: KO
        espera(() -> "tok,X".equals(ActividadPpal.regid));
        // The short sleep lets the app queue its registration first; an AsyncTask on the serial
        // executor then runs only after earlier tasks, so get() returns once the app's attempt has
        // ended.
        Thread.sleep(200);
        new AsyncTask<Void, Void, Void>() {   // queued after the app's registerInBackground (serial)
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        // A rejected registration keeps the flag, stores no id, and leaves the backend's pushIds
        // list empty.
        assertTrue(prefs().getBoolean("pushid_no_enviado", false));
        assertEquals("", prefs().getString("registration_id", ""));
        assertTrue(backend.estadoJson().contains("\"pushIds\":[]"));
    }
}
