package com.dordetec.securityapp_santboi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class SocialSharing {

    //Share Alert data
    public void shareAlert(Context context, String isoidioma, String fecha, String tipo, String texto, String link) {

        // The tag string replaces every {ARCHIVO} placeholder in the assembled body once it is
        // built.
        String tagArchivo = context.getString(R.string.tag_archivo);

        // Each " SALTODELINEA " marker in the text, with its surrounding spaces, becomes a
        // newline; a null texto throws here, before the try block, so it is not caught below.
        String share_body = fecha + " | " + tipo +
                "\n\n" + texto.replaceAll(" SALTODELINEA ", "\n") +
                "\n\n" + context.getString(R.string.txt_enviado_desde)  + " " + getApplicationName(context) + "\n" + context.getString(R.string.url_descarga_app) + "&lang=" + isoidioma;
        // replaceAll takes a regex, so the braces are escaped; tagArchivo is a replacement string,
        // so a '$' or '\' in it would be read as a group reference or escape.
        share_body = share_body.replaceAll("\\{ARCHIVO\\}", tagArchivo );

        // Any failure from here on, including a network error or an undecodable image, is only
        // logged and no chooser is shown.
        try {

            // Create the new Intent using the 'Send' action.
            Intent share = new Intent(android.content.Intent.ACTION_SEND);

            // Set the MIME type
            if(link != null && !link.equals("undefined")) {

                // The literal text "undefined" is treated the same as a null link, so only the
                // text is shared.
                share.setType("image/png");

                // Download the bitmap image from the URL
                URL url = new URL(link);
                // This opens the connection on the calling thread; decodeStream returns null for
                // data it cannot decode, and the compress call below then throws.
                Bitmap image;
                try (InputStream in = url.openConnection().getInputStream()) {
                    image = BitmapFactory.decodeStream(in);
                }

                // Get access to the URI for the bitmap
                Uri bmpUri = null;

                // The file name is fixed, so each share overwrites the previous image in the
                // external cache.
                File file = new File(context.getExternalCacheDir(), "share" + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The quality value 90 has no effect on PNG, which is lossless.
                    image.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                }

                // Compatibilidad mejorada de android
                bmpUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.dordetec.securityapp_santboi.fileprovider", file);
                share.putExtra(Intent.EXTRA_STREAM, bmpUri);

            }else
            {
                share.setType("text/plain");
            }

            // Needed when context is not an Activity, since starting an activity from another
            // context requires a new task.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Populate the share extras with the share body
            share.putExtra(Intent.EXTRA_TEXT, share_body);

            // Broadcast the Intent.
            context.startActivity(Intent.createChooser(share, context.getString(R.string.txt_compartir)));
        } catch (Exception e) {
            // Log.e rejects a null message, and getMessage() can be null, so it goes through valueOf.
            Log.e("shareAlert error: ",String.valueOf(e.getMessage()));

        }
    }

    // nombre App
    public String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // Apps with no label resource keep a literal label; if that is null too, toString()
        // throws.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
