package com.dordetec.securityapp_santboi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Common ground of the tests: the app's preferences, the stand-in backend, waiting for the UI. */
public abstract class Prueba {
    /**
     * Granted all together by configurada so no permission screen interrupts the start.
     */
    static final String[] PERMISOS = {
            "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS", "android.permission.CAMERA",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.CALL_PHONE", "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.READ_PHONE_NUMBERS"};

    stubs.BackendStandIn backend;

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    SharedPreferences prefs() {
        // The app stores its settings under ActividadPpal's simple name; other names would read an
        // empty file.
        return app().getSharedPreferences(ActividadPpal.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /** Language, profile and permissions saved: the app goes home. */
    void configurada() {
        prefs().edit().putInt("ididioma_predefinido", 1).putInt("perfil_predefinido", 0).commit();
        shadowOf(app()).grantPermissions(PERMISOS);
    }

    void arrancaBackend() throws Exception {
        // The port is whatever follows the last colon of BACKEND, e.g. "…:8080" gives 8080.
        int puerto = Integer.parseInt(Constantes.BACKEND.replaceAll(".*:", ""));
        backend = stubs.BackendStandIn.start(puerto, java.nio.file.Files.createTempDirectory("standin").toFile());
    }

    @After
    public void limpia() throws Exception {
        if (backend != null) backend.stop();
        // Lets the next test call FirebaseApp.initializeApp again without a duplicate-app error.
        FirebaseApp.clearInstancesForTest();
        // FileProvider keeps each authority's folders in a static cache: the next test has other folders
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private to FileProvider, so it is cleared by reflection.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void espera(BooleanSupplier condicion) {
        // Gives up after 10 s, polling every 20 ms and running queued main-looper work first each
        // time.
        long fin = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fin) {
            idle();
            if (condicion.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Reached only when the condition never held within the 10 s.
        throw new AssertionError("timed out");
    }

    static String pagina(WebView wv) {
        String url = shadowOf(wv).getLastLoadedUrl();
        // Empty rather than null, so endsWith checks in esperaPagina need no null test.
        return url == null ? "" : url;
    }

    /** The WebView starts a page that is not one of the app's own. */
    static void paginaExterna() {
        shadowOf(ActividadPpal.wv).getWebViewClient().onPageStarted(ActividadPpal.wv, "https://example.org/", null);
    }

    static void esperaPagina(WebView wv, String fichero) {
        espera(() -> pagina(wv).endsWith(fichero));
    }
}
