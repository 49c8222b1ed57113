/*
 * Builds its whole screen in code, with no layout resource: onCreate reads the stored UID and
 * shows either a centred notice, when there is none, or an ImageView holding a QR code that
 * generarQR draws at about four fifths of the shorter screen side.
 */
package com.dordetec.securityapp_santboi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Muestra en un codigo QR el UID del dispositivo guardado en preferencias
 * (WebAppInterface.abrirPantallaQr).
 */
public class BarecodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The UID is read once here, so a UID stored while the screen is open only shows after the
        // activity is created again.
        String uid = new Preferencias(this).getStoredUID(this);
        if (Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "BarecodeActivity: UID:" + uid);

        // With an empty UID the method returns early: the text becomes the whole content view and
        // no QR encoding is tried.
        if (uid.isEmpty()) {
            TextView texto = new TextView(this);
            texto.setText(R.string.txt_sin_uid);
            texto.setGravity(Gravity.CENTER);
            texto.setPadding(32, 32, 32, 32);
            setContentView(texto);
            return;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Multiplying before dividing keeps integer precision. For example, a 1080x2340 screen
        // gives 1080 * 4 / 5 = 864 pixels, while a 200x240 screen gives 160, which is raised to
        // the 200 pixel floor.
        int lado = Math.max(Math.min(dm.widthPixels, dm.heightPixels) * 4 / 5, 200);

        ImageView imagen = new ImageView(this);
        imagen.setBackgroundColor(Color.WHITE);
        imagen.setScaleType(ImageView.ScaleType.CENTER);
        // If encoding fails, the ImageView is still shown, as a blank white square with no bitmap.
        try {
            imagen.setImageBitmap(generarQR(uid, lado));
        } catch (WriterException e) {
            if (Constantes.LOG) Log.e("SECAPP_LOG_GENERAL", "BarecodeActivity: error generando QR:" + e.getMessage());
        }
        setContentView(imagen);
    }

    /**
     * Codigo QR de texto en un Bitmap cuadrado de lado x lado pixeles (negro sobre blanco).
     */
    public static Bitmap generarQR(String texto, int lado) throws WriterException {
        // The encoder may return a matrix of a different size from the one requested, so the width
        // and height are read back from the matrix rather than taken from lado.
        BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
        int ancho = matriz.getWidth();
        int alto = matriz.getHeight();
        int[] pixeles = new int[ancho * alto];
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                // Pixels are stored row by row at y * width + x. A set module is black, and
                // everything else, including the quiet zone, is white.
                pixeles[y * ancho + x] = matriz.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // This createBitmap variant builds the image from the colour array in one call instead of
        // setting each pixel.
        return Bitmap.createBitmap(pixeles, ancho, alto, Bitmap.Config.ARGB_8888);
    }
}
