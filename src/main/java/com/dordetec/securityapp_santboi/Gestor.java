/*
 * Gathers the actions that the local pages and the main activity call: loading pages, dialogs and
 * toasts, user registration, incident and emergency sending, timed alerts, email links, background
 * services, the device UID and downloaded page updates. It keeps almost no state of its own; it
 * reads and writes static fields of ActividadPpal (the current activity, its WebView, the UI
 * handler, the position and the pending messages) and the SharedPreferences file named after
 * ActividadPpal. Dialog and toast work is posted to ActividadPpal.UIHandler. Network calls either
 * start their own thread or block the caller, as enviarRegistro, enviarFormulario and
 * getContenidoPantalla do. Most server replies count as success when their JSON "status" equals
 * Constantes.ESTADO_OK.
 */
package com.dordetec.securityapp_santboi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestor central de la aplicacion: pantallas, dialogos, registro, incidencias, emergencias,
 * alertas temporizadas, vinculaciones, servicios, UID y actualizaciones de contenido.
 * No depende de la actividad al construirse: la busca en ActividadPpal.actividad cuando la necesita.
 */
public class Gestor {

    /**
     * Set by requestAlwaysGeolocation and kept public so that other code can reach the
     * three-button dialog, for example to dismiss it once the permission has been handled.
     */
    public Dialog modal3Botones;
    public CountDownTimer contador_alertamensaje;
    /**
     * Holds at most one dialog: opening a new one closes the previous one first.
     */
    Dialog modalSinBotones;

    /**
     * Matched as URL suffixes by mustCheckUpdatesOnline; entries are lower-cased but the URL is
     * not, so matching is case-sensitive on the URL side.
     */
    static final String[] PANTALLAS_ACTUALIZABLES = {"menu.html"};
    /**
     * Pages on which mustNotReturnToHomeOnResume answers false.
     */
    static final String[] PANTALLAS_SALIDA = {"index.html", "menu.html"};

    public Gestor() {
    }

    // ===== Utilidades =====

    private static ActividadPpal ap() {
        // Every method that shows a dialog or reads a string resource goes through this, so
        // ActividadPpal.actividad must already be set when they run.
        return ActividadPpal.actividad;
    }

    private static void ui(Runnable r) {
        // Runs the task later on the handler's thread. Tasks posted from one thread keep their
        // order.
        ActividadPpal.UIHandler.post(r);
    }

    private static SharedPreferences prefs(Context ctx) {
        // Uses the same file name that ActividadPpal uses, so the static methods, which get only a
        // Context, read the same keys as the activity.
        return ctx.getSharedPreferences(ActividadPpal.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static String enc(String s) {
        try {
            // Null is sent as an empty value. Form encoding turns a space into "+" and "@" into
            // "%40", so "a b@c" becomes "a+b%40c".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String normaliza(String email) {
        return email == null ? "" : email.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
    }

    /** POST multipart; devuelve el cuerpo de la respuesta. */
    static String postMultipart(String url, MultipartEntityBuilder builder) throws IOException {
        // A new client is made for each call and shut down in finally, so its connections are
        // released on errors too.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(builder.build());
            HttpResponse resp = httpclient.execute(httpPost);
            HttpEntity ent = resp.getEntity();
            // A missing entity is read as an empty body. The body is read before the status check,
            // and with an error status it is discarded and only the code goes into the exception.
            String body = ent == null ? "" : EntityUtils.toString(ent, "UTF-8");
            if (resp.getStatusLine().getStatusCode() >= 400)
                throw new IOException("HTTP " + resp.getStatusLine().getStatusCode());
            return body.trim();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    private static String estado(String json) {
        try {
            // Null input, non-JSON text or a missing field all give "", which never equals
            // ESTADO_OK.
            return new JSONObject(json).optString("status", "");
        } catch (Exception e) {
            return "";
        }
    }

    private String texto(int id) {
        return ap().getString(id);
    }

    // ===== Pantallas =====

    /** En el hilo principal carga ya (antes que lo que pida onResume despues); si no, lo envia a el. */
    private void cargar(final String pagina, final boolean forzado) {
        Runnable r = new Runnable() {
            public void run() {
                // The page name is resolved against ActividadPpal.prefijoficheroslocales, and
                // forzado is passed on so that loadURL can force a refresh of updatable pages.
                ap().loadURL(ActividadPpal.prefijoficheroslocales + pagina, forzado);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else ui(r);
    }

    public void showSeleccionarIdioma(WebView wv) {
        cargar("idioma.html", false);
    }

    public void showSelectCities(WebView wv) {
        cargar("ciudades.html", false);
    }

    public void showSeleccionarPerfilUsuario(WebView wv) {
        cargar("perfil.html", false);
    }

    public void showEnvio2Plano(WebView wv) {
        cargar("envio2plano.html", false);
    }

    public void showHome(WebView wv) {
        cargar(Constantes.URL_PRINCIPAL, false);
    }

    public void showHome(WebView wv, boolean forzarActualizacion) {
        cargar(Constantes.URL_PRINCIPAL, forzarActualizacion);
    }

    public void goToScreen(WebView wv, String pantalla) {
        cargar(pantalla, false);
    }

    // ===== Dialogos y mensajes =====

    public void MensajeModal(final String titulo, final String msg) {
        // Without a page, pressing OK only closes the dialog.
        MensajeModalUrl(titulo, msg, null);
    }

    public void MensajeModalUrl(final String titulo, final String msg, final String pagina) {
        ui(new Runnable() {
            public void run() {
                // Not cancelable, so the OK button is the only way out, and the optional page
                // loads only after it is pressed.
                new AlertDialog.Builder(ap()).setTitle(titulo).setMessage(msg).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                if (pagina != null) ap().loadURL(ActividadPpal.prefijoficheroslocales + pagina);
                            }
                        }).show();
            }
        });
    }

    public void MensajeModalSinBotones(String titulo, String msg) {
        cierramensajeModalSinBotones();
        // Built on the calling thread, unlike the other dialogs, so it must be called from the UI
        // thread. With no buttons and no cancel it stays open until cierramensajeModalSinBotones
        // is called.
        modalSinBotones = new AlertDialog.Builder(ap()).setTitle(titulo).setMessage(msg).setCancelable(false).create();
        modalSinBotones.show();
    }

    public void cierramensajeModalSinBotones() {
        if (modalSinBotones != null) modalSinBotones.dismiss();
        modalSinBotones = null;
    }

    /**
     * Aviso con opciones. Tipo 2: no hay registro; ofrece ir a registrarse.
     */
    public void ModalConOpciones(final String titulo, final String msg, final Bundle b, final int tipo) {
        ui(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ap()).setTitle(titulo).setMessage(msg)
                        .setNegativeButton(R.string.action_no, null);
                // Any other type shows only the No button.
                if (tipo == 2) {
                    builder.setPositiveButton(R.string.action_registrarse, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            goToScreen(ActividadPpal.wv, "registrate.html");
                        }
                    });
                }
                builder.show();
            }
        });
    }

    /**
     * Pide la geolocalizacion permanente: aceptar ejecuta el listener, ajustes abre los permisos de la app.
     */
    public void requestAlwaysGeolocation(final String msg, final String msg2, final String msg3, final View.OnClickListener aceptar) {
        ui(new Runnable() {
            public void run() {
                String texto = msg;
                if (msg2 != null) texto += "\n\n" + msg2;
                if (msg3 != null) texto += "\n\n" + msg3;
                // The positive button gets no DialogInterface listener because that kind of
                // listener always closes the dialog; the caller's View listener is attached after
                // show().
                final AlertDialog dialog = new AlertDialog.Builder(ap()).setTitle(R.string.app_name).setMessage(texto)
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_si, null)
                        .setNegativeButton(R.string.action_no, null)
                        .setNeutralButton(R.string.action_ajustes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", ap().getPackageName(), null));
                                // Tells the activity not to close itself when it pauses for the
                                // settings screen.
                                ActividadPpal.noExit = true;
                                ap().startActivity(i);
                            }
                        }).create();
                modal3Botones = dialog;
                dialog.show();
                // Button views exist only after show(), so this must follow it. With this listener
                // the dialog stays open unless aceptar dismisses it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(aceptar);
            }
        });
    }

    /** Aviso de persona perdida, con el telefono de la policia. */
    public void MensajePerdido() {
        // Computed before posting so that a missing number shows as nothing rather than "null" in
        // the message.
        final String tel = ActividadPpal.TelefonoPolicia == null ? "" : ActividadPpal.TelefonoPolicia;
        ui(new Runnable() {
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(ap()).setTitle(R.string.txt_aviso)
                        .setMessage(texto(R.string.msg_persona_perdida) + " " + tel)
                        .setNegativeButton(R.string.action_no, null);
                // The call button, which only opens the dialer, appears only when a number is
                // known.
                if (!tel.isEmpty()) {
                    b.setPositiveButton(R.string.action_llamar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            ap().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
                        }
                    });
                }
                b.show();
            }
        });
    }

    public void MensajeAgenteActivado() {
        MensajeModal(texto(R.string.app_name), texto(R.string.msg_agente_activado));
    }

    public boolean MostrarMensaje() {
        // Both null and empty mean there is nothing to show.
        return ActividadPpal.mensaje_al_arrancar != null && !ActividadPpal.mensaje_al_arrancar.isEmpty();
    }

    /** Devuelve el mensaje pendiente y lo da por mostrado. */
    public String getMensaje() {
        String m = ActividadPpal.mensaje_al_arrancar;
        // Cleared on read so that the same message is shown once.
        ActividadPpal.mensaje_al_arrancar = "";
        return m == null ? "" : m;
    }

    public void Toast(final String msg) {
        ui(new Runnable() {
            public void run() {
                ActividadPpal.mensaje_toast = Toast.makeText(ap().getApplicationContext(), msg, Toast.LENGTH_LONG);
                ActividadPpal.mensaje_toast.show();
            }
        });
    }

    /**
     * Atiende los datos de una notificacion (push o ALERTAS guardadas): abre la pantalla guardada por
     * el push, deja el mensaje pendiente y abre la pantalla indicada.
     */
    public void checkAlerta(Intent intent) {
        // pantalla que un push (tipo 30) dejo guardada para abrir al entrar
        SharedPreferences p = prefs(ap());
        // The stored page is handled even when the intent carries no alert. It is removed and
        // committed before loading, so it opens only once.
        String pagina = p.getString("PAGE_TO_OPEN", "");
        if (!pagina.isEmpty()) {
            p.edit().remove("PAGE_TO_OPEN").commit();
            goToScreen(ActividadPpal.wv, pagina);
        }
        if (intent == null || !intent.getBooleanExtra("ALERTA", false)) return;
        // Removing the extra stops the same intent, if delivered again, from repeating the
        // handling below.
        intent.removeExtra("ALERTA");
        // el mensaje guardado se muestra una sola vez: sale de ALERTAS
        try {
            // With nothing stored, the default empty list leaves nothing to filter.
            JSONObject alertas = new JSONObject(p.getString("ALERTAS", "{\"LISTA\":[]}"));
            JSONArray lista = alertas.getJSONArray("LISTA"), resto = new JSONArray();
            for (int i = 0; i < lista.length(); i++)
                if (lista.getJSONObject(i).optInt("IDENTIFICADOR") != intent.getIntExtra("IDENTIFICADOR", -1)) resto.put(lista.get(i));
            // An emptied list removes the key instead of storing an empty LISTA.
            if (resto.length() > 0) p.edit().putString("ALERTAS", alertas.put("LISTA", resto).toString()).commit();
            else p.edit().remove("ALERTAS").commit();
        } catch (JSONException e) {
            if (Constantes.LOG) Log.e("SECAPP_LOG_ERROR", "checkAlerta: " + e.getMessage());
        }
        String mensaje = intent.getStringExtra("mensaje");
        // An empty message does not overwrite one that is already pending.
        if (mensaje != null && !mensaje.isEmpty()) ActividadPpal.mensaje_al_arrancar = mensaje;
        String pantalla = intent.getStringExtra("pantalla");
        // Only values ending in ".html" are loaded, so other text in the extra is ignored.
        if (pantalla != null && pantalla.endsWith(".html")) goToScreen(ActividadPpal.wv, pantalla);
    }

    // ===== Aplicacion y WebView =====

    public void configurarAplicacion() {
        GeoLocListener.createChannel(ap());
    }

    public void configurarWebView(WebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For tel: links the server is told the number after "tel:", then the dialer
                // opens. Returning true stops the WebView from loading the link itself.
                if (url.startsWith("tel:")) {
                    new NotifyCall(ap(), url.substring(4)).execute();
                    ActividadPpal.noExit = true;
                    ap().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ActividadPpal.urlactual = url;
                // isLocalUrl is true only for pages under the asset prefix.
                ActividadPpal.isLocalUrl = url != null && url.startsWith(Constantes.PREFIJO_FILE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Queued JavaScript runs once, after the next page finishes, and is then cleared.
                if (!ActividadPpal.commandJSToExecute.isEmpty()) {
                    view.loadUrl("javascript:" + ActividadPpal.commandJSToExecute);
                    ActividadPpal.commandJSToExecute = "";
                }
                if (url != null && url.endsWith(Constantes.SCREEN_ENVIOINCIDENCIAS) && !ActividadPpal.SHARED_TEXT_TO_INCIDENT.isEmpty()) {
                    // JSONObject.quote escapes the text into a valid JavaScript string literal, so
                    // He said "hi" arrives as "He said \"hi\"". The text is cleared so it is
                    // injected only once.
                    view.evaluateJavascript("setTextoCompartido(" + JSONObject.quote(ActividadPpal.SHARED_TEXT_TO_INCIDENT) + ")", null);
                    ActividadPpal.SHARED_TEXT_TO_INCIDENT = "";
                }
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The activity's result handler passes a single Uri, which is wrapped into the
                // array the WebView expects. Null is passed through, which tells the WebView the
                // choice was cancelled.
                ap().mUploadMessage = new ValueCallback<Uri>() {
                    public void onReceiveValue(Uri uri) {
                        callback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                    }
                };
                ActividadPpal.noExit = true;
                // Only images can be picked. The result returns to the activity under
                // FILECHOOSER_RESULTCODE.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                ap().startActivityForResult(i, ActividadPpal.FILECHOOSER_RESULTCODE);
                return true;
            }
        });
    }

    public boolean mustCheckUpdatesOnline(String url) {
        for (String p : PANTALLAS_ACTUALIZABLES) if (url.endsWith(p.toLowerCase())) return true;
        return false;
    }

    public boolean mustNotReturnToHomeOnResume(String url) {
        // Every other URL, including an empty one, gives true.
        for (String p : PANTALLAS_SALIDA) if (url.endsWith(p.toLowerCase())) return false;
        return true;
    }

    /**
     * Contenido actualizado de una pantalla: "" si hay que usar la local. Pregunta al servidor la
     * version de la pantalla; si coincide con la guardada en SQLite usa la guardada, si no la descarga.
     */
    public String getContenidoPantalla(String url, String iso, boolean forzado) {
        // The page name is whatever follows the last slash, so "www/menu.html" gives "menu.html".
        String nombre = url.substring(url.lastIndexOf('/') + 1);
        String ts = Constantes.callHttpGet(Constantes.URL_CHECK_ACTUALIZACIONES + nombre + "?lang=" + iso);
        // A failed check (null), an empty reply or "0" all mean the local page is used and the
        // database is never opened.
        if (ts == null || ts.isEmpty() || ts.equals("0")) return "";
        GestorActualizacionesSQL sql = new GestorActualizacionesSQL(ap(), "actualizaciones", null, 1);
        SQLiteDatabase db = sql.getWritableDatabase();
        try {
            Map<String, Object> guardada = sql.obtenerPantallaEnBBDD(db, iso, nombre);
            // The stored copy is reused only when its timestamp string equals the server's and the
            // caller did not force a download.
            if (guardada != null && !forzado && ts.equals(guardada.get("timestamp")))
                return (String) guardada.get("contenido");
            ap().mostrarMensajeActualizaciones();
            String html = Funciones.HttpGet(ap(), Constantes.URL_ACTUALIZACIONES + nombre + "?lang=" + iso);
            // A failed download falls back to the local page, and nothing is stored.
            if (html.isEmpty()) return "";
            // The new timestamp is stored with the content, so the next check with the same
            // timestamp reuses it.
            sql.insertarActualizacion(db, iso, nombre, ts, html);
            return html;
        } finally {
            // Runs for every return inside the try, including the early ones.
            db.close();
        }
    }

    public boolean isAgenteModeEnabled() {
        return Funciones.isAgenteEnabled(ap());
    }

    // ===== Registro y usuario =====

    /**
     * Envia el registro: 1 enviado, 2 ya registrado, 0 error.
     */
    public int enviarRegistro(Usuario u, WebView wv, String url) {
        Map<String, String> p = new HashMap<>();
        p.put("nombre", u.getNombre());
        p.put("apellido1", u.getApellido1());
        p.put("apellido2", u.getApellido2());
        p.put("email", u.getEmail());
        p.put("telefono", u.getTelefono_propio());
        p.put("direccion", u.getDireccion());
        p.put("cp", u.getCp());
        p.put("poblacion", u.getPoblacion());
        p.put("provincia", u.getProvincia());
        p.put("pais", String.valueOf(u.getPais()));
        p.put("nif", u.getNif());
        p.put("ss", u.getNumero_ss());
        p.put("alergias", u.getAlergias());
        p.put("grupo", String.valueOf(u.getGrupo_sanguineo()));
        p.put("comercio_nombre", u.getComercioNombre());
        p.put("comercio_telefono", u.getComercioTelefono());
        p.put("comercio_direccion", u.getComercioDireccion());
        p.put("year", String.valueOf(u.getYear()));
        p.put("turista", u.getTurista());
        p.put("direccion_estancia", u.getDireccion_estancia());
        p.put("tipo_estancia", String.valueOf(u.getTipo_estancia()));
        p.put("inicio_estancia", u.getInicio_estancia());
        p.put("fin_estancia", u.getFin_estancia());
        p.put("minusvalia", String.valueOf(u.getMinusvalia()));
        p.put("contacto_1", u.getContacto_1());
        p.put("uid", u.getUid());
        p.put("pushid", ap().getPUSHID());
        // The hash is the MD5 of the key followed by the normalised email, and the server can
        // compute it again from the submitted email.
        p.put("hash", md5(Constantes.CLAVE_CIFRADO + normaliza(u.getEmail())));
        // Null values become "" so that every field is sent.
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getValue() == null) e.setValue("");
        try {
            String r = postMultipart(url, Funciones.getBuilder(p));
            // Compared with the trimmed body. Any other reply, or an exception, returns 0.
            if (r.equals("OK")) return 1;
            if (r.equals("REPETIDO")) return 2;
        } catch (Exception e) {
            if (Constantes.LOG) Log.e("SECAPP_LOG_ERROR", "enviarRegistro: " + e.getMessage());
        }
        return 0;
    }

    private String urlActivacion(String email) {
        // For example, language id 2 gives ".../registro/activacion/2.json?email=...&hash=...".
        return Constantes.URL_CHECK_ACTIVACION + LangUtils.getIdIdioma(ap()) + ".json?email=" + enc(email)
                + "&hash=" + sha256(Constantes.CLAVE_CIFRADO_ACTIVACIONES + normaliza(email));
    }

    /** Valida con el servidor el codigo recibido por correo para el registro pendiente. */
    public boolean coincideCodigoValidacion(String codigo) {
        String email = ActividadPpal.preferencias.getPrefStr(ap(), "usuario_email_temporal");
        // Returns false with no network call when there is no code or no pending email.
        if (codigo == null || email.isEmpty()) return false;
        return Constantes.ESTADO_OK.equals(estado(Constantes.callHttpGet(urlActivacion(email) + "&codigo=" + enc(codigo))));
    }

    /** Si hay un registro pendiente, pregunta al servidor si la cuenta ya esta activada. */
    public void checkRegisterIsFinished() {
        final String email = ActividadPpal.preferencias.getPrefStr(ap(), "usuario_email_temporal");
        // Nothing is checked when there is no pending email or the user is already registered. On
        // success the check hands over to the UI thread, because validarCodigoYMostrarMensaje
        // works on the activity.
        if (email.isEmpty() || ap().isRegistered()) return;
        new Thread(new Runnable() {
            public void run() {
                if (Constantes.ESTADO_OK.equals(estado(Constantes.callHttpGet(urlActivacion(email))))) {
                    ui(new Runnable() {
                        public void run() {
                            ap().validarCodigoYMostrarMensaje(null, true);
                        }
                    });
                }
            }
        }).start();
    }

    /** Guarda el registro recuperado del servidor; false si los datos no son validos. */
    public boolean guardarRegistroRecuperado(String json) {
        try {
            JSONObject datos = new JSONObject(json);
            // A reply without userFullData is refused before anything is stored.
            if (!datos.has("userFullData")) return false;
            ActividadPpal.usuario = ActividadPpal.preferencias.setUsuarioFullFromJson(ap(), datos);
            // Reloads the user from preferences after storing, so the result reflects what was
            // actually saved.
            ActividadPpal.preferencias.getUsuario(ap());
            return ap().isRegistered();
        } catch (JSONException e) {
            return false;
        }
    }

    public String getEmail() {
        return ActividadPpal.usuario.getEmail();
    }

    public String getTelefono() {
        return ActividadPpal.usuario.getTelefono_propio();
    }

    public String getIdPeticion() {
        return Funciones.getIdPeticion(ActividadPpal.usuario);
    }

    public String md5(String s) {
        return Funciones.md5(s);
    }

    // ===== Vinculaciones de emails =====

    private void getYAvisar(final String url, final int msgOk) {
        new Thread(new Runnable() {
            public void run() {
                String r = Constantes.callHttpGet(url);
                // Runs on the worker thread, which works because Toast itself posts to the UI
                // handler. A failed request and a non-OK status show the same connection error.
                Toast(texto(Constantes.ESTADO_OK.equals(estado(r)) ? msgOk : R.string.msg_errorconexion));
            }
        }).start();
    }

    public void enviarVincluacionEmail(String emailVinculado, WebView wv, String url) {
        getYAvisar(url, R.string.msg_vinculacion_enviada);
    }

    public void deletearVinculacionEmail(String email, WebView wv, String url) {
        getYAvisar(url, R.string.msg_vinculacion_borrada);
    }

    public void aceptarVinculacion(String email, WebView wv, String url) {
        getYAvisar(url, R.string.msg_vinculacion_aceptada);
    }

    // ===== Incidencias =====

    private Map<String, String> datosIncidencia() {
        Map<String, String> p = new HashMap<>();
        p.put("email", ActividadPpal.email);
        p.put("telefono", ActividadPpal.telefono);
        p.put("texto", ActividadPpal.texto);
        p.put("Tipo", ActividadPpal.Tipo);
        p.put("latitud", ActividadPpal.lat);
        p.put("longitud", ActividadPpal.lon);
        p.put("latitudTelefono", ActividadPpal.latTelf);
        p.put("longitudTelefono", ActividadPpal.lonTelf);
        p.put("perfilIncidente", ActividadPpal.perfilIncidente);
        p.put("centro", ActividadPpal.centro);
        p.put("idFrontal", ActividadPpal.fFrontal);
        p.put("pushid", ap().getPUSHID());
        p.put("uid", ActividadPpal.preferencias.getStoredUID(ap()));
        // Null values become "" so that every field is sent.
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getValue() == null) e.setValue("");
        return p;
    }

    private void enviarFormulario(String url, String urlKitkat, Map<String, String> datos, String imagen) {
        ActividadPpal a = ap();
        try {
            MultipartEntityBuilder builder = Funciones.getBuilder(datos);
            File f = imagen == null ? null : new File(imagen);
            // The image is attached only when the path names an existing regular file, and only
            // then is progress shown.
            if (f != null && f.isFile()) {
                FicheroProgreso progreso = new FicheroProgreso(a);
                progreso.setTotal(f.length());
                builder.addPart("imagen", new FileBodyProgress(f, progreso));
                Funciones.setProgreso(a, 0);
                Funciones.verProgreso(a);
            }
            // Android KitKat and older post to urlKitkat.
            String r = postMultipart(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? urlKitkat : url, builder);
            boolean ok = Constantes.ESTADO_OK.equals(estado(r));
            // The chosen file is cleared only on success, so a failed send can be retried with the
            // same image.
            if (ok) ActividadPpal.ficheroSeleccionado = null;
            MensajeModal(texto(R.string.app_name), texto(ok ? R.string.msg_incidencia_enviada : R.string.msg_errorconexion));
        } catch (Exception e) {
            if (Constantes.LOG) Log.e("SECAPP_LOG_ERROR", "enviarIncidencia: " + e.getMessage());
            MensajeModal(texto(R.string.app_name), texto(R.string.msg_errorconexion));
        } finally {
            // Runs on every outcome, so the progress view is hidden and the incident semaphore is
            // released even after an exception.
            Funciones.ocultaProgreso(a);
            a.resetSemaphore_incidencia();
        }
    }

    public void enviarIncidencia(String url, String imagen, WebView wv, String urlKitkat) {
        enviarFormulario(url, urlKitkat, datosIncidencia(), imagen);
    }

    public void enviarIncidenciaAutorizada(String url, String imagen, WebView wv, String urlKitkat, String mail) {
        Map<String, String> p = datosIncidencia();
        p.put("autorizada", mail);
        enviarFormulario(url, urlKitkat, p, imagen);
    }

    public void enviarIncidenciaAgente(String url, ArrayList<String> imagenes, ArrayList<String> videos, WebView wv, String urlKitkat) {
        Map<String, String> p = datosIncidencia();
        p.put("identificador_patrulla", String.valueOf(ActividadPpal.preferencias.getPrefInt(ap(), "identificador_patrulla")));
        try {
            MultipartEntityBuilder builder = Funciones.getBuilder(p);
            for (int i = 0; i < imagenes.size(); i++)
                if (imagenes.get(i) != null) builder.addPart("imagen" + i, new FileBody(new File(imagenes.get(i))));
            for (int i = 0; i < videos.size(); i++)
                if (videos.get(i) != null) builder.addPart("video" + i, new FileBody(new File(videos.get(i))));
            String r = postMultipart(url, builder);
            boolean ok = Constantes.ESTADO_OK.equals(estado(r));
            // The caller's lists are cleared only on success, so a failure keeps the attachments
            // for a retry.
            if (ok) {
                imagenes.clear();
                videos.clear();
            }
            MensajeModal(texto(R.string.app_name), texto(ok ? R.string.msg_incidencia_enviada : R.string.msg_errorconexion));
        } catch (Exception e) {
            if (Constantes.LOG) Log.e("SECAPP_LOG_ERROR", "enviarIncidenciaAgente: " + e.getMessage());
            MensajeModal(texto(R.string.app_name), texto(R.string.msg_errorconexion));
        }
    }

    /**
     * Envia la incidencia de emergencia; con baliza, arranca la baliza con los ids de la respuesta.
     */
    public void enviarIncidenciaBaliza(String url, String imagen, WebView wv, String noUsado, boolean baliza) {
        ActividadPpal a = ap();
        Usuario u = ActividadPpal.usuario;
        // "SSS" gives the millisecond of the current second as three digits, such as "042". It is
        // sent and also mixed into the hash, so the server can check it.
        String milisegundos = new SimpleDateFormat("SSS").format(System.currentTimeMillis());
        Map<String, String> p = new HashMap<>();
        p.put("email", ActividadPpal.email);
        p.put("telefono", u.getTelefono_propio());
        p.put("Tipo", ActividadPpal.Tipo);
        p.put("Frontal", String.valueOf(ActividadPpal.getIDFrontal(a)));
        p.put("texto", ActividadPpal.texto);
        p.put("lat", ActividadPpal.lat);
        p.put("lon", ActividadPpal.lon);
        p.put("pushid", a.getPUSHID());
        p.put("idpeticion", u.getIdPeticion());
        p.put("milisegundosBaliza", milisegundos);
        p.put("arquitectura", "Android");
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getValue() == null) e.setValue("");
        try {
            MultipartEntityBuilder builder = Funciones.getBuilder(p);
            if (imagen != null && new File(imagen).isFile()) builder.addPart("imagen", new FileBody(new File(imagen)));
            // The reply must be a JSON array whose first object has "baliza", itself a JSON string
            // parsed again for its "id", plus "idIncidencia" and "idPeticion". Any missing part
            // goes to the error message and no beacon starts.
            JSONObject r = new JSONArray(postMultipart(url, builder)).getJSONObject(0);
            String idBaliza = new JSONObject(r.getString("baliza")).getString("id");
            // The hash is SHA-256 over incident id, beacon key, request id and the milliseconds,
            // in that order, then lower-cased.
            String hash = Intento.sha256(r.getString("idIncidencia") + Constantes.CLAVE_BALIZA + r.getString("idPeticion") + milisegundos).toLowerCase();
            Toast(texto(R.string.msg_incidencia_enviada));
            if (baliza) {
                // The extras must be on serviceIntent before startModoBaliza reads it.
                ActividadPpal.serviceIntent.putExtra("idBaliza", idBaliza);
                ActividadPpal.serviceIntent.putExtra("email", ActividadPpal.email);
                ActividadPpal.serviceIntent.putExtra("hash", hash);
                a.startModoBaliza();
            }
        } catch (Exception e) {
            if (Constantes.LOG) Log.e("SECAPP_LOG_ERROR", "enviarIncidenciaBaliza: " + e.getMessage());
            MensajeModal(texto(R.string.app_name), texto(R.string.msg_errorconexion));
        }
    }

    /**
     * Continua la SOS: toma la ultima posicion conocida si no hay otra y envia la emergencia con baliza.
     */
    public void requestGeolocEmergencia() {
        Toast(texto(R.string.geoposicionando));
        // The position is filled in from the first source that has one: the current lat/lon, then
        // the last stored latitud/longitud, then the last known fix of an enabled provider.
        if (ActividadPpal.lat == null || ActividadPpal.lat.isEmpty()) {
            ActividadPpal.lat = ActividadPpal.latitud;
            ActividadPpal.lon = ActividadPpal.longitud;
        }
        if (ActividadPpal.lat == null || ActividadPpal.lat.isEmpty()) {
            try {
                LocationManager lm = (LocationManager) ap().getSystemService(Context.LOCATION_SERVICE);
                for (String prov : lm.getProviders(true)) {
                    Location l = lm.getLastKnownLocation(prov);
                    if (l != null) {
                        ActividadPpal.lat = String.valueOf(l.getLatitude());
                        ActividadPpal.lon = String.valueOf(l.getLongitude());
                        break;
                    }
                }
            } catch (SecurityException e) {
                if (Constantes.LOG) Log.e("SECAPP_LOG_LOCATION", "requestGeolocEmergencia: " + e.getMessage());
            }
        }
        // An SOS is sent without any selected image.
        ActividadPpal.ficheroSeleccionado = null;
        ActividadPpal.sendEmergencyMessage(true);
    }

    // ===== Alerta temporizada (preventiva) =====

    public void requestGeolocAlertaTemporizada(final String[] emails, final String minutos, int registrado, final boolean policia) {
        new Thread(new Runnable() {
            public void run() {
                ActividadPpal.sendTimedAlertOperation(emails, minutos, 0, policia);
            }
        }).start();
    }

    /** Tras el SET: guarda la alarma y lanza la baliza preventiva con su cuenta atras. */
    public void processTimedAlert(JSONObject respuesta, int cancelar, String email) throws JSONException {
        ActividadPpal.preferencias.storeAlarmParameters(ap(), respuesta);
        // Marks the timed-alert operation as done before the preventive beacon is started.
        ActividadPpal.operationFinished = true;
        checkBeaconService(ap(), respuesta.getString("idBaliza"), respuesta.getString("hash"), true);
    }

    private String urlAlertas(String ruta) {
        // Uses the stored email and the same MD5 hash as registration. For example, "lista" gives
        // ".../alertapreventiva/lista.json?email=...&hash=...".
        String email = ActividadPpal.preferencias.getPrefStr(ap(), "usuario_email");
        return Constantes.URL_BASE + "/alertapreventiva/" + ruta + ".json?email=" + enc(email)
                + "&hash=" + md5(Constantes.CLAVE_CIFRADO + normaliza(email));
    }

    private static String oVacio(String s, String vacio) {
        return s == null ? vacio : s;
    }

    public String getAlertasPreventivasList() {
        // A failed request gives "[]" here and for geoloc, but "" for info.
        return oVacio(Constantes.callHttpGet(urlAlertas("lista")), "[]");
    }

    public String getAlertaPreventivaInfo(String id) {
        return oVacio(Constantes.callHttpGet(urlAlertas("info/" + id)), "");
    }

    public String getAlertaPreventivaGeoloc(String id) {
        return oVacio(Constantes.callHttpGet(urlAlertas("geoloc/" + id)), "[]");
    }

    public boolean sendAlertaPreventivaBusquedaRequest(String id) {
        return Constantes.ESTADO_OK.equals(estado(Constantes.callHttpGet(urlAlertas("busqueda/" + id))));
    }

    // ===== Servicios =====

    private static Intent accionComprobador(Context ctx, String accion) {
        // The explicit component makes the broadcast reach only ComprobadorBroadcastReceiver.
        return new Intent(accion).setComponent(new ComponentName(ctx, ComprobadorBroadcastReceiver.class));
    }

    /**
     * Arranca la baliza (o la alerta preventiva) en el servicio de geolocalizacion; una baliza
     * normal tambien se envia por el servicio de alarmas (ServicioGeneral).
     */
    public static void checkBeaconService(Context ctx, String idBaliza, String hash, boolean isPreventiva) {
        Intent i = accionComprobador(ctx, isPreventiva ? Constantes.ACTION_PREVENTIVA : Constantes.ACTION_BEACON);
        i.putExtra("idBaliza", idBaliza);
        i.putExtra("hash", hash);
        ctx.sendBroadcast(i);
        // Only a normal beacon also starts ServicioGeneral. A failure to start the service is
        // logged, and the broadcast has already been sent by then.
        if (!isPreventiva) {
            Intent s = new Intent(ctx, ServicioGeneral.class);
            s.putExtra("idBaliza", idBaliza);
            s.putExtra("email", prefs(ctx).getString("usuario_email", ""));
            s.putExtra("hash", hash);
            try {
                ctx.startService(s);
            } catch (Exception e) {
                if (Constantes.LOG) Log.e("SECAPP_LOG_ERROR", "checkBeaconService: " + e.getMessage());
            }
        }
    }

    public static void checkServices(Context ctx) {
        ctx.sendBroadcast(accionComprobador(ctx, Constantes.ACTION_STATUS));
    }

    /** Obtiene del servidor el UID del dispositivo y si esta vinculado a un usuario. */
    public static void manageUID(final Context ctx) {
        new Thread(new Runnable() {
            public void run() {
                SharedPreferences p = prefs(ctx);
                // Sends the stored UID, possibly empty, and stores whatever UID the server
                // returns.
                String r = Constantes.callHttpGet(Constantes.URL_UID + "?uid=" + enc(p.getString("usuario_uid", "")));
                try {
                    JSONObject json = new JSONObject(r);
                    String uid = json.getString("uid");
                    // UIDs shorter than 4 characters are not stored. A null or non-JSON reply
                    // fails in the JSONObject constructor and is only logged.
                    if (uid.length() >= 4)
                        p.edit().putString("usuario_uid", uid).putBoolean("isUserLinkedToUID", json.optBoolean("linked", false)).commit();
                } catch (Exception e) {
                    if (Constantes.LOG) Log.e("SECAPP_LOG_ERROR", "manageUID: " + e.getMessage());
                }
            }
        }).start();
    }

    /** Deja activo el protocolo VG con su notificacion permanente de emergencia. */
    public static void activarProtocoloViolenciaGenero(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // The flag is committed before the notification is built, so it is set even if posting the
        // notification fails.
        p.edit().putBoolean("vg_protocol_activated", true).commit();
        GeoLocListener.createChannel(ctx);
        Intent emergencia = new Intent(ctx, Intento.class);
        emergencia.putExtra("tipoEmergencia", "10004");
        emergencia.putExtra("email", p.getString("usuario_email", ""));
        emergencia.putExtra("msg", ctx.getString(R.string.alertaMsg4));
        // When no position is stored, the last in-memory position is used.
        emergencia.putExtra("latitud", p.getString("LATITUD_PARA_SETEAR_LOCALIZACION", ActividadPpal.latitud));
        emergencia.putExtra("longitud", p.getString("LONGITUD_PARA_SETEAR_LOCALIZACION", ActividadPpal.longitud));
        emergencia.putExtra("tlf", p.getString("usuario_telefonopropio", ""));
        emergencia.putExtra("pushid", p.getString("registration_id", ""));
        emergencia.putExtra("idpeticion", p.getString("perfil_idpeticion", ""));
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so a new
        // activation carries fresh extras.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 9911, emergencia, PendingIntent.FLAG_CANCEL_CURRENT);
        RemoteViews vista = new RemoteViews(ctx.getPackageName(), R.layout.notification_vg);
        vista.setTextViewText(R.id.lbltitle_vg, "M7CS");
        // Both the button and the title send the emergency broadcast.
        vista.setOnClickPendingIntent(R.id.botonemergencia, pi);
        vista.setOnClickPendingIntent(R.id.lbltitle_vg, pi);
        // Ongoing, so the user cannot swipe it away. It uses the same notification id that
        // desactivarProtocoloViolenciaGenero cancels.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, GeoLocListener.CHANNEL_ID)
                .setSmallIcon(R.drawable.m7_logo_vg)
                .setColor(ctx.getColor(R.color.colorFondo))
                .setContent(vista)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(ActividadPpal.ID_NOTIFICATION_NOTIWID, b.build());
    }

    public static void desactivarProtocoloViolenciaGenero(Context ctx) {
        prefs(ctx).edit().putBoolean("vg_protocol_activated", false).commit();
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ActividadPpal.ID_NOTIFICATION_NOTIWID);
    }

    // ===== HTTP y hashes =====

    /** POST de JSON; devuelve la respuesta JSON. */
    public static JSONObject sendJSONPost(JSONObject json, String url) throws IOException, JSONException {
        // Unlike callHttpGet, this throws on connection errors, error statuses and non-JSON
        // replies instead of returning null.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(5000);
            con.setReadTimeout(15000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            // A status of 400 or more throws before the body is read, so error pages are never
            // parsed.
            if (con.getResponseCode() >= 400) throw new IOException("HTTP " + con.getResponseCode());
            InputStream in = con.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            con.disconnect();
        }
    }

    public static String sha256(String s) {
        return Intento.sha256(s);
    }

    /**
     * Gives the same digest as sha256 for the same input.
     */
    public static String sha256_listado(String s) {
        return Intento.sha256(s);
    }
}
