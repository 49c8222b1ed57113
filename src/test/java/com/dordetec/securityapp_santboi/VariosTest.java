/*
 * Covers the pass code, the QR screen, sharing an alert, the report sent when a phone link is
 * tapped, the options menu and the back key. Each test launches ActividadPpal through BaseVarios's
 * lanza with an optional email and UID. It reaches the bridge with puente, and checks results in
 * started intents, dialogs, toasts or the backend's state JSON. Tests that need the backend start
 * it themselves.
 */
package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;

/** Pass code and QR screen, sharing an alert, the dialled-number report, menu and back key. */
@RunWith(RobolectricTestRunner.class)
public class VariosTest extends BaseVarios {

    JSONObject registro(String tipo) throws Exception {
        // The first record of that kind in the backend's "registros" object.
        return estado().getJSONObject("registros").getJSONArray(tipo).getJSONObject(0);
    }

    @Test
    public void codigoM7PassRegistrado() throws Exception {
        arrancaBackend();
        // e is the URL-encoded email, "a%40x.test"; the passtoken check below uses this encoded
        // form.
        String email = "a@x.test", e = URLEncoder.encode(email, "UTF-8");   // registered at the stand-in, as registration leaves it
        post(Constantes.BACKEND + "/api/31/registro/1.htm", "application/x-www-form-urlencoded", "uid=UID11&email=" + e
                + "&hash=" + Funciones.md5(Constantes.CLAVE_CIFRADO + "axtest"));
        Constantes.callHttpGet(Constantes.BACKEND + "/activar?email=" + e + "&codigo=" + backend.lastCode(email));
        lanza(email, "UID11");
        // Opens M7Pass.html and returns the bridge, whose URL carries the email, a value se and a
        // token.
        Uri url = Uri.parse(puente("M7Pass.html").getUrlM7PassCode());
        String se = url.getQueryParameter("se");
        assertEquals(email, url.getQueryParameter("email"));
        // The token is sha256 of se, the UID, se again and the encoded email, concatenated in that
        // order.
        assertEquals(Gestor.sha256(se + "UID11" + se + e), url.getQueryParameter("passtoken"));
        // Fetching that URL returns a page with the passcode element, and the backend logs the
        // request under codigos_pase.
        assertTrue(Constantes.callHttpGet(url.toString()).contains("id=\"passcode\""));
        assertEquals(email, registro("codigos_pase").getString("email"));
    }

    @Test
    public void codigoM7PassSinRegistroOfreceRegistrarse() {
        lanza(null, null);
        // With no stored email the bridge returns NOTREGISTERED and shows the no-registration
        // dialog; its positive button opens registrate.html.
        assertEquals("NOTREGISTERED", puente("M7Pass.html").getUrlM7PassCode());
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.msg_nohayregistro), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperaPagina(wv, "registrate.html");
    }

    @Test
    public void pantallaQrMuestraElUidGuardado() throws Exception {
        arrancaBackend();
        lanza(null, null);
        // The UID is fetched after launch, so the test waits for it before reading it.
        espera(() -> !prefs().getString("usuario_uid", "").isEmpty());   // given by the stand-in (manageUID)
        String uid = prefs().getString("usuario_uid", "");
        puente(Constantes.URL_PRINCIPAL).abrirPantallaQr();
        // abrirPantallaQr starts BarecodeActivity; the test builds it from that exact started
        // Intent.
        BarecodeActivity qr = Robolectric.buildActivity(BarecodeActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        ImageView img = (ImageView) ((ViewGroup) qr.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // Decodes the shown bitmap with ZXing and expects the stored UID back.
        assertEquals(uid, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());
    }

    Intent compartido() {
        Intent c = shadowOf(app()).getNextStartedActivity();
        // The share Intent arrives wrapped in a chooser, inside EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        return c.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void compartirAlerta() throws Exception {
        arrancaBackend();
        // Puts an 8×8 PNG in the backend's uploads folder so the image URL below can be
        // downloaded.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", new File(backend.dataDir(), "uploads/a.png"));
        lanza(null, null);
        WebAppInterface pag = puente(Constantes.URL_PRINCIPAL);
        // SALTODELINEA becomes a line break with the spaces around it dropped, and {ARCHIVO}
        // becomes tag_archivo. A sign-off, the app name and the download URL with "&lang=ca"
        // follow.
        pag.shareAlert("12/12/2026", "Avís", "Línia 1 SALTODELINEA Vegeu {ARCHIVO}", Constantes.BACKEND + "/uploads/a.png");
        Intent s = compartido();
        assertEquals("image/png", s.getType());
        assertEquals("12/12/2026 | Avís\n\nLínia 1\nVegeu " + app().getString(R.string.tag_archivo) + "\n\n"
                + app().getString(R.string.txt_enviado_desde) + " " + app().getString(R.string.app_name) + "\n"
                + app().getString(R.string.url_descarga_app) + "&lang=ca", s.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = s.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app().getPackageName() + ".com.dordetec.securityapp_santboi.fileprovider", uri.getAuthority());
        // The downloaded image is copied to share.png in the external cache and shared through the
        // app's FileProvider authority.
        assertTrue(uri.getPath().endsWith("/share.png") && new File(app().getExternalCacheDir(), "share.png").length() > 0);

        // The image argument "undefined" means no image, so the share is text/plain with no
        // stream.
        pag.shareAlert("12/12/2026", "Avís", "Text", "undefined");   // no image: text only
        s = compartido();
        assertEquals("text/plain", s.getType());
        assertNull(s.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(s.getStringExtra(Intent.EXTRA_TEXT).startsWith("12/12/2026 | Avís\n\nText\n\n"));
    }

    @Test
    public void enlaceTelefonoAvisaAlServidorYAbreElMarcador() throws Exception {
        arrancaBackend();
        lanza("a@x.test", null);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(41.35);
        l.setLongitude(2.04);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // The fix reaches ActividadPpal.latitud asynchronously; the report below uses it.
        espera(() -> ActividadPpal.latitud.equals("41.35"));
        // The client consumes tel: links, opens the dialler with the number unchanged, and reports
        // the call in the background.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:+34 93 123 45 67"));
        Intent marcador = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, marcador.getAction());
        assertEquals("tel:+34 93 123 45 67", marcador.getDataString());
        espera(() -> backend.estadoJson().contains("\"llamadas\""));
        JSONObject ll = registro("llamadas");
        // The backend keeps only the number's digits: "+34 93 123 45 67" becomes "34931234567".
        assertEquals("41.35_2.04_34931234567_a@x.test", ll.getString("lat") + "_" + ll.getString("lon") + "_"
                + ll.getString("numero") + "_" + ll.getString("email"));
        // idPeticion must be 32 lowercase hex characters.
        assertTrue(ll.getString("idPeticion").matches("[0-9a-f]{32}"));
    }

    /** The back key; answers the exit dialog it shows. */
    void atras(int boton) {
        // Sends both the key's down and up events, as a real press would.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.msg_salirdelaapp), shadowOf(d).getMessage().toString());
        d.getButton(boton).performClick();
        // Lets the click's effect, such as finishing the activity, run on the main looper.
        idle();
    }

    @Test
    public void menuYTeclaAtras() {
        lanza(null, null);
        shadowOf(act).clickMenuItem(R.id.action_settings);
        // The settings item only shows the app's name and version in a toast.
        assertEquals("Seguretat Ciutadana\nVersió: 1.0", ShadowToast.getTextOfLatestToast());
        shadowOf(act).clickMenuItem(R.id.exit);
        assertTrue(act.isFinishing());
        // The exit item finished the activity, so a new one is launched to test the back key.
        lanza(null, null);
        atras(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(act.isFinishing());
        atras(AlertDialog.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }
}
