package com.dordetec.securityapp_santboi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Grabacion de video para la incidencia del agente: abre la camara del sistema
 * (MediaStore.ACTION_VIDEO_CAPTURE) para que guarde el video en un fichero de la app.
 * La ruta queda en ActividadPpal.videoAgente y el resultado llega a
 * ActividadPpal.onActivityResult con VIDEOCAPTURE_RESULTCODE.
 * Se crea en el hilo de la interfaz (ActividadPpal.grabarVideo).
 */
public class CamaraGrabacion {
    Context contexto;
    ActividadPpal actividad;

    /**
     * Building the object is the action: the constructor starts the recording at once.
     */
    public CamaraGrabacion(Context appCtx, ActividadPpal act) {
        contexto = appCtx;
        actividad = act;
        grabar();
    }

    private void grabar() {
        File directorio = contexto.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir gives null when external storage is not available. Then no camera
        // starts and videoAgente keeps its previous value.
        if (directorio == null) {
            if (Constantes.LOG) Log.e("SECAPP_LOG_GENERAL", "CamaraGrabacion: almacenamiento externo no disponible");
            return;
        }
        directorio.mkdirs();
        // Locale.US keeps the timestamp digits ASCII whatever the device language.
        String nombre = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        File video = new File(directorio, nombre);
        // The path is stored before launching, because the camera only writes to the URI and
        // onActivityResult has to find the file here.
        ActividadPpal.videoAgente = video.getAbsolutePath();
        if (Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "CamaraGrabacion: video en " + ActividadPpal.videoAgente);

        // The authority must equal the one of the FileProvider declared for the app, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(contexto,
                contexto.getPackageName() + ".com.dordetec.securityapp_santboi.fileprovider", video);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These flags give the camera app access to the file URI for this launch.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // La camara pone la app en pausa: que onPause no cierre la actividad
        ActividadPpal.noExit = true;
        try {
            actividad.startActivityForResult(intent, ActividadPpal.VIDEOCAPTURE_RESULTCODE);
        } catch (ActivityNotFoundException e) {
            if (Constantes.LOG) Log.e("SECAPP_LOG_GENERAL", "CamaraGrabacion: no hay app de camara: " + e.getMessage());
        }
    }
}
