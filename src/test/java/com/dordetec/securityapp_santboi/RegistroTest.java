/*
 * Drives registration, activation and recovery through the page's JavaScript bridge against the
 * backend that RegistroPrueba starts. alFormulario takes a configured app to Registro.html.
 * registrar and validar make bridge calls on their own thread, as the page would. Each test then
 * checks preferences, dialogs, toasts and the backend's state JSON. DATOS feeds registrar, and in
 * the success case DATOS[i] is compared with the value of the bridge getter GETTERS[i], so both
 * arrays must keep the same order and length.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

/** Jobs 2-4: registration with the mailed code, the activation check on resume, recovery. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest extends RegistroPrueba {
    /**
     * Mixed case on purpose: emailVacioRepetidoYServidorCaido registers it, then tries its
     * lower-case form and expects the repeated-registration message.
     */
    static final String EMAIL = "Ana.Puig@example.org";
    /** The 25 fields of Registro.html in registrar's order, and the getter that refills each. */
    static final String[] DATOS = {"Ana", "Puig", "Soler", EMAIL, "600111222", "C/ Major 1", "08830", "Sant Boi", "12345678Z",
            "SS99", "cap", "3", "Forn Puig", "933111222", "C/ Nou 2", "Barcelona", "34", "1980", "", "", "0", "", "", "2", "933000000"};
    /**
     * Each name is looked up by reflection with no parameters, so renaming a bridge getter fails
     * at run time, not at compile time. Values go through String.valueOf, so getGrupoSanguineo's
     * int 3 matches "3".
     */
    static final String[] GETTERS = {"getUsuarioNombre", "getUsuarioApellido1", "getUsuarioApellido2", "getUsuarioEmail",
            "getTelefono", "getDireccion", "getCp", "getPoblacion", "getNif", "getNumeroSS", "getAlergias", "getGrupoSanguineo",
            "getComercioNombre", "getComercioTelefono", "getComercioDireccion", "getProvincia", "getPais", "getYear", "getTurista",
            "getDireccion_estancia", "getTipoEstancia", "getInicio_estancia", "getFin_estancia", "getMinusvalia", "getContacto_1"};

    /** Home, then the registration form as registrate.html opens it. */
    void alFormulario() {
        // configurada comes before lanza so the launch lands on index.html and skips the first-run
        // pages.
        configurada();
        lanza();
        en("index.html");
        // The UID arrives from the backend after launch; registration and the agent PIN both
        // depend on it.
        espera(() -> prefs().getString("usuario_uid", "").length() >= 4);
        ActividadPpal.wv.loadUrl(Constantes.PREFIJO_FILE + "registrate.html");
        en("registrate.html");
        // With no agent flag set this returns Registro.html, as the next line confirms;
        // pinDeAgente shows the other case.
        ActividadPpal.wv.loadUrl(Constantes.PREFIJO_FILE + js.getPantallaRegistro(false));
        en("Registro.html");
    }

    void registrar(String email) {
        // Cloned so the shared DATOS stays intact for the getter comparison; only slot 3, the
        // email, changes.
        String[] v = DATOS.clone();
        v[3] = email;
        // The 25 arguments are positional and must follow DATOS's order.
        puente(() -> js.registrar(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12],
                v[13], v[14], v[15], v[16], v[17], v[18], v[19], v[20], v[21], v[22], v[23], v[24]));
    }

    void validar(String codigo) {
        puente(() -> js.validarCodigo(codigo));
    }

    /**
     * Until the mailed code is validated the email sits in usuario_email_temporal and the app is
     * not registered; afterwards it moves to usuario_email and every field can be read back.
     */
    @Test
    public void registroConElCodigoDelCorreo() throws Exception {
        alFormulario();
        registrar(EMAIL);
        en("registro_enviado.html");
        assertEquals(EMAIL, prefs().getString("usuario_email_temporal", ""));
        assertFalse(js.isRegistrado());
        String estado = backend.estadoJson();
        // The backend lists this UID as pending once the form is posted.
        assertTrue(estado, estado.contains("\"pendiente\"") && estado.contains(prefs().getString("usuario_uid", "?")));
        // lastCode returns the code the backend generated for that email, which the user would
        // have received by mail.
        validar(backend.lastCode(EMAIL));
        en("index.html");
        espera(() -> modal().equals(app().getString(R.string.msg_registrocompletado)));
        assertEquals(EMAIL, prefs().getString("usuario_email", ""));
        assertTrue(js.isRegistrado());
        for (int i = 0; i < GETTERS.length; i++)
            assertEquals(GETTERS[i], DATOS[i], String.valueOf(WebAppInterface.class.getMethod(GETTERS[i]).invoke(js)));
    }

    /** A 5-character prefix of the code and a wrong code: msg_registroerror, still pending. */
    @Test
    public void codigoCortoOErroneo() {
        alFormulario();
        registrar(EMAIL);
        en("registro_enviado.html");
        String codigo = backend.lastCode(EMAIL);
        // Two wrong codes: the first five characters, and the full code with its first character
        // swapped, to '0' if it was '9' and to '9' otherwise. For example, "9…" becomes "0…" and
        // "4…" becomes "9…", so the second always differs from the real code.
        for (String malo : new String[]{codigo.substring(0, 5), (codigo.charAt(0) == '9' ? "0" : "9") + codigo.substring(1)}) {
            validar(malo);
            espera(() -> modal().equals(app().getString(R.string.msg_registroerror)));
            assertEquals("", prefs().getString("usuario_email", ""));
            assertFalse(act.isRegistered());
        }
        // Failed attempts leave the backend's registration pending, not rejected.
        assertTrue(backend.estadoJson().contains("\"pendiente\""));
    }

    /** Empty email: toast, nothing sent; an email the stand-in has active: msg_registrorepetido; stand-in down: msg_noregistrado. */
    @Test
    public void emailVacioRepetidoYServidorCaido() {
        alFormulario();
        registrar("");
        // The empty email is caught locally with a toast.
        assertEquals(app().getString(R.string.msg_emailobligatorio), ShadowToast.getTextOfLatestToast());
        // The missing "campos" key in the backend state is taken as proof that no form was posted.
        assertFalse(backend.estadoJson().contains("campos"));
        registrar(EMAIL);
        validar(backend.lastCode(EMAIL));
        en("index.html");
        registrar(EMAIL.toLowerCase());
        // The repeated-email toast comes after the worker's request, so this waits for it.
        espera(() -> app().getString(R.string.msg_registrorepetido).equals(ShadowToast.getTextOfLatestToast()));
        // With the backend stopped, the next registration fails and shows msg_noregistrado.
        backend.stop();
        registrar("otra@example.org");
        espera(() -> app().getString(R.string.msg_noregistrado).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Agent app: registro_pin.html until the PIN (the UID's last 4 characters) is given. */
    @Test
    public void pinDeAgente() {
        alFormulario();
        // With APP_AGENTE_VALIDADA set to "1", getPantallaRegistro sends the user to the PIN page
        // first.
        prefs().edit().putString("APP_AGENTE_VALIDADA", "1").commit();
        assertEquals("registro_pin.html", js.getPantallaRegistro(false));
        // Keeps the UID's last four characters; for example, "XY7Q3K9" gives "Q3K9".
        String pin = prefs().getString("usuario_uid", "").replaceAll(".*(.{4})$", "$1");
        // The wrong PIN is "0000", or "1111" when the real PIN happens to be "0000".
        assertFalse(js.validarPin(pin.equals("0000") ? "1111" : "0000"));
        assertTrue(js.validarPin(pin));
        assertEquals("Registro.html", js.getPantallaRegistro(true));
    }

    /** Job 3: pending, nothing changes on resume; once the mail's link activates it, the next resume registers the app. */
    @Test
    public void activacionAlVolver() throws Exception {
        alFormulario();
        registrar(EMAIL);
        en("registro_enviado.html");
        ctl.pause().resume();
        // Runs the main looper for one second, every 20 ms, so any check the resume started can
        // finish before asserting nothing changed.
        for (long fin = System.currentTimeMillis() + 1000; System.currentTimeMillis() < fin; Thread.sleep(20)) idle();
        assertFalse(act.isRegistered());
        // Activates the account directly through the backend's /activar URL with the stored code,
        // as the mail's link would.
        assertEquals(200, ((HttpURLConnection) new URL(backend.baseUrl() + "/activar?email="
                + URLEncoder.encode(EMAIL, "UTF-8") + "&codigo=" + backend.lastCode(EMAIL)).openConnection()).getResponseCode());
        ctl.pause().resume();
        // The resume's check now finds the account active; it runs in the background, hence the
        // wait.
        espera(() -> act.isRegistered());
        assertEquals(EMAIL, prefs().getString("usuario_email", ""));
        en("index.html");
        assertEquals(app().getString(R.string.msg_registrocompletado), modal());
    }

    /** The resume's checks ask the backend from workers: one that never answers does not hold the main thread. */
    @Test
    public void comprobacionFueraDelHiloPrincipal() throws Exception {
        alFormulario();
        registrar(EMAIL);
        en("registro_enviado.html");
        // Stopping the backend frees its port for the silent socket below.
        backend.stop();
        // The listening socket lets connections complete in its backlog but never reads or
        // replies, so any request the resume makes hangs until its timeout.
        try (ServerSocket mudo = new ServerSocket(backend.port(), 50, InetAddress.getLoopbackAddress())) {
            long t0 = System.currentTimeMillis();
            ctl.pause().resume();
            assertTrue(System.currentTimeMillis() - t0 < 8000); // the read timeout is 15 s
        }
    }

    /** Job 4: registrate.html recovers an active account from the stand-in; what is not a recovery stores nothing. */
    @Test
    public void recuperacion() throws Exception {
        alFormulario();
        registrar(EMAIL);
        validar(backend.lastCode(EMAIL));
        en("index.html");
        // Kept so the test can check that recovery brings back the same UID.
        String uid = prefs().getString("usuario_uid", "");
        // Clearing preferences and the cached user makes the next launch behave like a fresh
        // install.
        prefs().edit().clear().commit();
        ActividadPpal.usuario = null;
        alFormulario();
        ActividadPpal.wv.loadUrl(Constantes.PREFIJO_FILE + "registrate.html");
        en("registrate.html");
        // A KO status and malformed JSON both return false and store nothing, as the next
        // assertion checks.
        assertFalse(js.setUserData("{\"status\":\"KO\"}"));
        assertFalse(js.setUserData("{userFullData"));
        assertEquals("", prefs().getString("usuario_email", ""));
        // The recovery request carries the email and the hash that getRecoveryHash derives from
        // it.
        String json = Constantes.callHttpGet(js.getURLBASE() + "/registro/recuperar.json?email="
                + URLEncoder.encode(EMAIL, "UTF-8") + "&hash=" + js.getRecoveryHash(EMAIL));
        assertTrue(js.setUserData(json));
        assertTrue(act.isRegistered() && js.isRegistrado());
        assertEquals(EMAIL, prefs().getString("usuario_email", ""));
        // The recovered UID replaces the one the fresh launch obtained.
        assertEquals(uid, prefs().getString("usuario_uid", ""));
        assertEquals("Soler", js.getUsuarioApellido2());
        assertEquals(3, js.getGrupoSanguineo());
        assertEquals("2", js.getMinusvalia());
    }
}
