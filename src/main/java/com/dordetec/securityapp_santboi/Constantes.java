/*
 * Holds the app-wide settings and small helpers that the other classes share: the logging switch,
 * broadcast action names, hash keys, the language id and iso tables, local page names and the
 * backend endpoints. Each endpoint is built once, when the class loads, by prefixing BACKEND, and
 * those holding {IDFRONTAL} are rewritten later, which is why they are not final. The helpers keep
 * no state: a blocking HTTP GET, a seconds-to-clock formatter, a point-in-polygon test and two
 * readers for push data maps.
 */
package com.dordetec.securityapp_santboi;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Constantes de la aplicacion: direcciones del backend, claves de los hashes, acciones y paginas locales.
 * Todas las direcciones del backend salen de BACKEND, que se toma de la propiedad del sistema
 * "securityapp.backend" (por defecto la direccion de produccion).
 */
public class Constantes {

    /**
     * Not final, so logging can be switched at run time; every log call in these classes tests it
     * first.
     */
    public static boolean LOG = true;

    /**
     * Read only once, during class initialisation, so setting the property after the class has
     * loaded has no effect on any URL below.
     */
    public static final String BACKEND = System.getProperty("securityapp.backend", "https://backend.example");

    // Acciones que recibe ComprobadorBroadcastReceiver
    public static final String ACTION_BEACON = "com.dordetec.securityapp_santboi.ACTION_BEACON";
    /**
     * Gestor.checkBeaconService sends this action for a timed (preventive) alert, and
     * ACTION_BEACON for a normal beacon.
     */
    public static final String ACTION_PREVENTIVA = "com.dordetec.securityapp_santboi.ACTION_PREVENTIVA";
    /**
     * Gestor.checkServices broadcasts this one with no extras.
     */
    public static final String ACTION_STATUS = "com.dordetec.securityapp_santboi.ACTION_STATUS";

    // Claves de cifrado (marcadores: las reales no van en el repositorio)
    public static final String CLAVE_CIFRADO = "HASH_SALT_PLACEHOLDER";
    /**
     * Gestor.urlActivacion prefixes this key to the normalised email before hashing it with
     * SHA-256. CLAVE_CIFRADO takes the same place in the MD5 hashes for registration and the
     * preventive-alert requests.
     */
    public static final String CLAVE_CIFRADO_ACTIVACIONES = "HASH_SALT_PLACEHOLDER";
    public static final String CLAVE_CIFRADO_LECTURANOTIFICACIONES = "HASH_SALT_PLACEHOLDER";
    /**
     * Gestor.enviarIncidenciaBaliza places this key between the incident id and the request id
     * when it builds the beacon hash.
     */
    public static final String CLAVE_BALIZA = "HASH_SALT_PLACEHOLDER";

    /**
     * Compared with the "status" field of server JSON replies; any other value, including a
     * missing field, counts as failure.
     */
    public static final String ESTADO_OK = "OK";

    // Idiomas: id -> iso y iso -> id
    public static final Map<Integer, String> LANGS = new HashMap<>();
    /**
     * Filled by inverting LANGS in the static block, so each iso code must map to exactly one id.
     */
    public static final Map<String, Integer> LANGS_REV = new HashMap<>();
    static {
        LANGS.put(1, "ca");
        LANGS.put(2, "es");
        LANGS.put(3, "en");
        LANGS.put(4, "fr");
        // If two ids shared an iso code, only one of them would survive in LANGS_REV, and which
        // one depends on HashMap iteration order.
        for (Map.Entry<Integer, String> e : LANGS.entrySet()) LANGS_REV.put(e.getValue(), e.getKey());
    }

    // Paginas locales
    public static final String PREFIJO_FILE = "file:///android_asset/www/";
    public static final String PREFIJO_FILE_ES = PREFIJO_FILE;
    /**
     * Gestor injects shared text into the page whose URL ends with this name, once it has finished
     * loading.
     */
    public static final String SCREEN_ENVIOINCIDENCIAS = "incidencias.html";
    public static final String URL_PRINCIPAL = "index.html";
    public static final String URL_REGISTROENVIADO = "registro_enviado.html";

    // Direcciones del backend; {IDFRONTAL} lo sustituye ActividadPpal.setFrontalInURLs
    public static String URL_BASE = BACKEND + "/api/{IDFRONTAL}";
    /**
     * Non-final because the {IDFRONTAL} placeholder is replaced in place. Endpoints without the
     * placeholder, such as the position URLs below, come through that replacement unchanged.
     */
    public static String URL_PUSH_ALIVE = BACKEND + "/api/{IDFRONTAL}/push/alive.json";
    public static String URL_GPSOFF = BACKEND + "/api/{IDFRONTAL}/gpsoff.json";
    public static String URL_POSICION_RIESGO = BACKEND + "/api/{IDFRONTAL}/posicion_riesgo.json";
    public static String URL_POSICION_AGENTE = BACKEND + "/api/posicion_agente.json";
    public static String URL_POSICION_PLPV = BACKEND + "/api/posicion_plpv.json";
    public static String URL_ACTIVATE_VG = BACKEND + "/api/{IDFRONTAL}/vg/activar.json";
    public static String URL_ALERTAPREVENTIVA_SET = BACKEND + "/api/alertapreventiva/set.json";
    public static String URL_ALERTAPREVENTIVA_CANCEL = BACKEND + "/api/alertapreventiva/cancel.json";
    /**
     * Ends with a slash because Gestor.getContenidoPantalla appends the page name and "?lang=" to
     * this URL and to URL_ACTUALIZACIONES.
     */
    public static String URL_CHECK_ACTUALIZACIONES = BACKEND + "/api/{IDFRONTAL}/actualizaciones/check/";
    public static String URL_ACTUALIZACIONES = BACKEND + "/api/{IDFRONTAL}/actualizaciones/pantalla/";
    /**
     * Gestor.urlActivacion appends the language id, ".json", the email and the hash to this.
     */
    public static String URL_CHECK_ACTIVACION = BACKEND + "/api/{IDFRONTAL}/registro/activacion/";
    public static String URL_UID = BACKEND + "/api/{IDFRONTAL}/uid.json";
    public static String url_registropush = BACKEND + "/api/{IDFRONTAL}/push/registro/";
    public static String url_updatepush = BACKEND + "/api/{IDFRONTAL}/push/update/";
    public static String urlform_registro = BACKEND + "/api/{IDFRONTAL}/registro/";
    public static String urlform_vinculacion = BACKEND + "/api/{IDFRONTAL}/vinculacion/nueva/";
    public static String url_deleteVinculation = BACKEND + "/api/{IDFRONTAL}/vinculacion/borrar/";
    public static String url_acceptVinculation = BACKEND + "/api/{IDFRONTAL}/vinculacion/aceptar/";
    public static String urlformcall = BACKEND + "/api/{IDFRONTAL}/llamada/";
    /**
     * Carries three placeholders besides {IDFRONTAL}, all of which must be replaced before the URL
     * is requested.
     */
    public static String url_getm7passcode = BACKEND + "/api/{IDFRONTAL}/m7pass.htm?passtoken={PASSTOKEN}&se={SE}&email={EMAIL}";
    public static String urlform_incidencias = BACKEND + "/api/{IDFRONTAL}/incidencia/1.json";
    /**
     * Gestor.enviarFormulario posts to this variant instead of urlform_incidencias when the device
     * runs Android KitKat or older.
     */
    public static String urlform_incidencias_kitkat = BACKEND + "/api/{IDFRONTAL}/incidencia/2.json";
    public static String urlform_mensajeincidencia_baliza = BACKEND + "/api/{IDFRONTAL}/incidencia_mensaje_baliza/1.json";

    /**
     * GET bloqueante; devuelve el cuerpo sin saltos de linea al final, o null si falla.
     */
    public static String callHttpGet(String url) {
        // Starts as null so that finally disconnects only a connection that was actually opened.
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Waits at most 5 seconds to connect and 15 seconds between reads; a timeout ends in
            // the null return.
            con.setConnectTimeout(5000);
            con.setReadTimeout(15000);
            // A status of 400 or more reads the error stream, so an error page comes back as a
            // non-null string. Callers must look at the content, and Gestor.estado turns non-JSON
            // bodies into "".
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) != -1) out.write(buf, 0, n);
            if (in != null) in.close();
            // trim removes leading whitespace as well as trailing newlines, so replies such as
            // "OK\n" compare equal to "OK".
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            if (LOG) Log.e("SECAPP_LOG_ERROR", "callHttpGet " + url + ": " + e.getMessage());
            // Every failure, from a malformed URL to a refused connection or a read timeout,
            // returns null.
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Segundos a texto hh:mm:ss para la cuenta atras. */
    public static String convertSecondsTohhmmss(int s) {
        // For example, 3725 seconds gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 2 minutes and
        // 3725 % 60 = 5 seconds, so "01:02:05". More than 99 hours simply adds digits.
        return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    /** Punto dentro de poligono (cruce de rayos). */
    public static boolean coordinate_is_inside_polygon(double lat, double lon, ArrayList<Double> lats, ArrayList<Double> lons) {
        boolean dentro = false;
        // The two lists are paired by index and the shorter length is used. With no vertices the
        // loop never runs and the result is false.
        int n = Math.min(lats.size(), lons.size());
        // j starts at the last vertex, so the first edge closes the polygon from the last point
        // back to the first.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double yi = lats.get(i), xi = lons.get(i), yj = lats.get(j), xj = lons.get(j);
            // An edge counts when it crosses the point's latitude and the point lies west of the
            // crossing longitude; an odd number of crossings means inside. The straddle test only
            // passes when yi differs from yj, so the division never divides by zero. For the unit
            // square with lats 0,0,1,1 and lons 0,1,1,0, the point (0.5, 0.5) is west of the
            // crossing at longitude 1 but not of the one at 0, which is one crossing, so it is
            // inside.
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) dentro = !dentro;
        }
        return dentro;
    }

    /**
     * A missing key (null, then a NullPointerException), blank text or non-numeric text all give
     * 0, so 0 cannot be told apart from a failed read.
     */
    public static int getIntFromDataFCM(Map<String, String> data, String key) {
        try {
            return Integer.parseInt(data.get(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike the int reader, this returns null when the key is absent.
     */
    public static String getStringFromDataFCM(Map<String, String> data, String key) {
        return data.get(key);
    }
}
