package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Incidents: with a photo and its progress, missing person, agent with images and videos, text shared from another app. */
@RunWith(RobolectricTestRunner.class)
public class IncidenciaTest extends Prueba {

    /** The gallery: a content Uri whose MediaStore DATA column is the path after the authority. */
    public static class Galeria extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{u.getPath()});
            return c;
        }
        /**
         * Only query serves the tests; the other operations return null or 0.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    ActividadPpal a;
    WebView wv;
    WebAppInterface js;

    @Before
    public void inicio() {
        // Registers Galeria under the "galeria" authority, which the Uris built in elige use.
        Robolectric.setupContentProvider(Galeria.class, "galeria");
        // These ActividadPpal fields are static and outlive an activity, so they are cleared
        // before each test to keep a pick, a shared text or a sent field from an earlier test out.
        ActividadPpal.ficheroSeleccionado = null;
        ActividadPpal.agentePicker = 0;
        ActividadPpal.SHARED_TEXT_TO_INCIDENT = "";
        ActividadPpal.isLocalUrl = false;
        ActividadPpal.email = ActividadPpal.Tipo = ActividadPpal.texto = ActividadPpal.telefono = "";
        configurada();
        // The email, own phone and push id make the user look registered; enviaPagina reads the
        // email and phone back through the bridge.
        prefs().edit().putString("usuario_email", "ana@example.org").putString("usuario_telefonopropio", "600111222")
                .putString("registration_id", "push-ana").commit();
    }

    /** The app at home, then the page loaded as the WebView would start it. */
    void abre(String pagina, String url) {
        a = Robolectric.buildActivity(ActividadPpal.class).setup().get();
        wv = ActividadPpal.wv;
        esperaPagina(wv, Constantes.URL_PRINCIPAL);
        ActividadPpal.gestor.goToScreen(wv, pagina);
        esperaPagina(wv, pagina);
        // The client is told of the start by hand, with url in place of the loaded page when
        // given, so a test can present a remote origin.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url == null ? pagina(wv) : url, null);
        js = (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
    }

    static File fichero(String nombre) throws Exception {
        File f = new File(Files.createTempDirectory("galeria").toFile(), nombre);
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        // A diagonal line whose colour depends on the name length makes files with names of
        // different lengths differ: a.jpg gives 0xff8805 and bb.jpg gives 0xff8806, so their
        // uploads can be told apart.
        for (int x = 0; x < 640; x++) img.setRGB(x, x % 480, 0xff8800 + nombre.length());
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** The picker the app started (request code, ACTION_PICK) comes back with the file as a gallery item. */
    void elige(int request, File f) {
        // Takes the next activity started for a result and checks it is the expected gallery pick
        // before answering it.
        ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(request, i.requestCode);
        assertEquals(Intent.ACTION_PICK, i.intent.getAction());
        shadowOf(a).receiveResult(i.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://galeria" + f.getAbsolutePath())));
    }

    static boolean hayDialogo(String msg) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && msg.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        return false;
    }

    String texto(int id) {
        return app().getString(id);
    }

    JSONArray incidencias() throws Exception {
        return new JSONObject(backend.estadoJson()).getJSONArray("incidencias");
    }

    byte[] subido(JSONObject inc, int i) throws Exception {
        // The backend stores each upload in dataDir under the name given in entry i of ficheros.
        return Files.readAllBytes(new File(backend.dataDir(), inc.getJSONArray("ficheros").getJSONObject(i).getString("fichero")).toPath());
    }

    /** What incidencias.html's envia() does. */
    void enviaPagina() {
        // The page sends only if the semaphore is free and takes it by setting false; the tests
        // below expect it back to true once the send ends.
        assertTrue(js.getSemaphore_incidencia());
        js.setSemaphore_incidencia(false);
        js.texto("Farola trencada");
        js.Tipo("2");
        js.email(js.getUsuarioEmail());
        js.telefono(js.getTelefono());
        js.latitud("41.35");
        js.longitud("2.04");
        js.enviarIncidencia();
    }

    @Test
    public void incidenciaConFotoYProgreso() throws Exception {
        arrancaBackend();
        // agentePicker is left at 1 to check that a pick on the incident page still reaches that
        // page's own thumbnail.
        ActividadPpal.agentePicker = 1; // left by an earlier pick on the agent page
        abre(Constantes.SCREEN_ENVIOINCIDENCIAS, null);
        File foto = fichero("foto.jpg");
        js.abrefilepicker();
        elige(3, foto);
        // After the pick, the last loaded URL is the script that puts the base64 JPEG preview into
        // #thumb_imagen.
        assertTrue(pagina(wv).contains("$('#thumb_imagen').html('<img src=\"data:image/jpeg;base64,"));
        enviaPagina();
        espera(() -> hayDialogo(texto(R.string.msg_incidencia_enviada)));
        JSONObject inc = incidencias().getJSONObject(0);
        JSONObject c = inc.getJSONObject("campos");
        // The six fields are joined with | so that one assertion shows whichever field differs.
        assertEquals("Farola trencada|2|ana@example.org|600111222|41.35|2.04", c.getString("texto") + "|" + c.getString("Tipo") + "|"
                + c.getString("email") + "|" + c.getString("telefono") + "|" + c.getString("latitud") + "|" + c.getString("longitud"));
        assertEquals("imagen", inc.getJSONArray("ficheros").getJSONObject(0).getString("campo"));
        assertArrayEquals(Files.readAllBytes(foto.toPath()), subido(inc, 0));
        ProgressBar pb = a.findViewById(R.id.progreso);
        // The bar hides when the upload ends, and is left at 100.
        espera(() -> pb.getVisibility() == View.GONE);
        assertEquals(100, pb.getProgress());
        assertTrue(js.getSemaphore_incidencia());
        // the next incident, with no photo picked, goes without the sent one
        enviaPagina();
        espera(js::getSemaphore_incidencia);
        // The second entry on the backend has no files, so the photo already sent is not reused.
        assertEquals(0, incidencias().getJSONObject(1).getJSONArray("ficheros").length());
    }

    @Test
    public void sinFotoVaSoloTexto() throws Exception {
        arrancaBackend();
        abre(Constantes.SCREEN_ENVIOINCIDENCIAS, null);
        enviaPagina();
        espera(() -> hayDialogo(texto(R.string.msg_incidencia_enviada)));
        JSONObject inc = incidencias().getJSONObject(0);
        assertEquals("Farola trencada", inc.getJSONObject("campos").getString("texto"));
        assertEquals(0, inc.getJSONArray("ficheros").length());
        // With no file, the progress bar stays at 0.
        assertEquals(0, ((ProgressBar) a.findViewById(R.id.progreso)).getProgress());
        assertTrue(js.getSemaphore_incidencia());
    }

    @Test
    public void backendCaidoDaErrorDeConexionYLiberaElSemaforo() throws Exception {
        // No backend is started here, so the send cannot connect.
        abre(Constantes.SCREEN_ENVIOINCIDENCIAS, null);
        js.abrefilepicker();
        elige(3, fichero("foto.jpg"));
        enviaPagina();
        espera(() -> hayDialogo(texto(R.string.msg_errorconexion)));
        // After the failure the semaphore is freed and the bar hidden, and the activity stays
        // open.
        espera(() -> js.getSemaphore_incidencia() && a.findViewById(R.id.progreso).getVisibility() == View.GONE);
        assertFalse(a.isFinishing());
    }

    @Test
    public void desdeUnaPaginaNoLocalNoSeEnvia() throws Exception {
        arrancaBackend();
        // The page is reported as started from a remote URL, so the bridge must refuse to send.
        abre(Constantes.SCREEN_ENVIOINCIDENCIAS, "https://example.org/incidencias.html");
        enviaPagina();
        // A refusal leaves nothing to wait for, so the test sleeps a second and drains the looper
        // before checking that nothing arrived and no error showed.
        Thread.sleep(1000);
        idle();
        assertEquals(0, incidencias().length());
        assertFalse(hayDialogo(texto(R.string.msg_errorconexion)));
    }

    @Test
    public void personaDesaparecida() throws Exception {
        arrancaBackend();
        abre("personasDesaparecidas.html", null);
        js.checkForHiddenMenu("personasDesaparecidas.html");
        // The hash must be exactly 64 lowercase hex digits.
        assertTrue(js.getAutorizadaHash().matches("[0-9a-f]{64}"));
        // the page's avisa(mail) for the authorised person chosen from check_autorizadas
        js.texto("Avís de persona desapareguda: marc@example.org");
        js.Tipo("5");
        js.email(js.getUsuarioEmail());
        js.telefono(js.getTelefono());
        js.latitud(js.getLatitud());
        js.longitud(js.getLongitud());
        // The authorised person's email goes in autorizada, while email stays the user's own, as
        // the assertions check.
        js.enviarIncidenciaAutorizada("marc@example.org");
        espera(() -> hayDialogo(texto(R.string.msg_incidencia_enviada)));
        JSONObject c = incidencias().getJSONObject(0).getJSONObject("campos");
        assertEquals("marc@example.org", c.getString("autorizada"));
        assertEquals("ana@example.org", c.getString("email"));
        assertTrue(js.getSemaphore_incidencia());
    }

    @Test
    public void incidenciaDeAgenteConImagenesYVideos() throws Exception {
        // A validated agent with patrol 7; the number comes back as the text "7" in the incident
        // fields.
        prefs().edit().putBoolean("APP_AGENTE_VALIDADA", true).putInt("identificador_patrulla", 7).commit();
        arrancaBackend();
        abre("agente_incidencia.html", null);
        File img1 = fichero("a.jpg"), img2 = fichero("bb.jpg"), vid = new File(img1.getParent(), "v.mp4");
        // The picked video only needs to exist; its content is never compared.
        Files.write(vid.toPath(), new byte[]{1, 2, 3, 4});
        js.agentimagepicker();
        elige(3, img1);
        assertTrue(pagina(wv).startsWith("javascript:showAgentePrevia('<img src=\"data:image/jpeg;base64,"));
        js.agentimagepicker();
        elige(3, img2);
        // Deleting index 0 drops a.jpg, so bb.jpg is the only image and is uploaded as imagen0.
        js.deleteFileAgente(0);
        js.agentvideopicker();
        elige(5, vid);
        // recorded with the camera from the page's button (the WebView calls the bridge on its own thread): captured into videoAgente, scanned, then picked
        Thread boton = new Thread(js::grabarVideo);
        boton.start();
        boton.join();
        idle();
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cam.intent.getAction());
        // Here 4 is the camera capture, while 3 and 5 are the image and video picks.
        assertEquals(4, cam.requestCode);
        File grabado = new File(ActividadPpal.videoAgente);
        // The test writes the recording at the path the app chose, then returns RESULT_OK with no
        // data Intent.
        Files.write(grabado.toPath(), new byte[]{9, 8, 7});
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        // The app must broadcast a media scan for exactly that file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> Uri.fromFile(grabado).equals(i.getData())).findFirst().get().getAction());
        // The recording is then picked like any gallery video, becoming the second video.
        elige(5, grabado);
        // the page's envia()
        js.texto("");
        js.Tipo("5");
        js.email(js.getUsuarioEmail());
        js.telefono(js.getTelefono());
        js.latitud(js.getLatitud());
        js.longitud(js.getLongitud());
        js.enviarIncidenciaAgente();
        espera(() -> hayDialogo(texto(R.string.msg_incidencia_enviada)));
        JSONObject inc = incidencias().getJSONObject(0);
        assertEquals("agente", inc.getString("origen"));
        assertEquals("7", inc.getJSONObject("campos").getString("identificador_patrulla"));
        // Images come first, then the videos in pick order: imagen0, video0, video1.
        assertEquals("[imagen0, video0, video1]", Arrays.toString(new String[]{inc.getJSONArray("ficheros").getJSONObject(0).getString("campo"),
                inc.getJSONArray("ficheros").getJSONObject(1).getString("campo"), inc.getJSONArray("ficheros").getJSONObject(2).getString("campo")}));
        assertArrayEquals(Files.readAllBytes(img2.toPath()), subido(inc, 0));
        // Index 2 is the recorded video, carrying the bytes written above.
        assertArrayEquals(new byte[]{9, 8, 7}, subido(inc, 2));
        // After sending, the agent's image and video lists are emptied.
        assertTrue(a.imagenesAgente.isEmpty() && a.videosAgente.isEmpty());
    }

    @Test
    public void textoCompartidoAbreLaIncidenciaConElTexto() throws Exception {
        // A text share without EXTRA_TEXT still opens the incident form, left empty.
        Robolectric.buildActivity(ActividadPpal.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).setup();
        esperaPagina(ActividadPpal.wv, Constantes.SCREEN_ENVIOINCIDENCIAS);   // no text: the empty form
        a = Robolectric.buildActivity(ActividadPpal.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Soroll al 'carrer' \"Major\"\nhttps://example.org/a%20b\\")).setup().get();
        wv = ActividadPpal.wv;
        esperaPagina(wv, Constantes.SCREEN_ENVIOINCIDENCIAS);
        // onPageFinished is called by hand; the assertions below show this is when the shared text
        // is passed to the page.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, pagina(wv));
        String llamada = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(llamada, llamada.startsWith("setTextoCompartido(") && llamada.endsWith(")"));
        // the argument, a string literal, is what the page function gets
        assertEquals("Soroll al carrer Major\nhttps://example.org/a%20b\\",
                new JSONArray("[" + llamada.substring(19, llamada.length() - 1) + "]").getString(0));
        // The shared text is cleared once it is handed to the page.
        assertEquals("", ActividadPpal.SHARED_TEXT_TO_INCIDENT);
    }

    @Test
    public void compartirOtroTipoAvisaQueNoEstaDisponible() {
        // An image share opens no page and shows a not-yet-available notice instead.
        Robolectric.buildActivity(ActividadPpal.class, new Intent(Intent.ACTION_SEND).setType("image/png")).setup();
        espera(() -> hayDialogo("Esta opción todavía no esta disponible. Disculpe las moléstias."));
    }
}
