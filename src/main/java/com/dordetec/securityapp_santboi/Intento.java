/*
 * Handles a broadcast that starts an emergency alert. The extras are copied into fields, and
 * unless the intent carries stopThread true, a background thread counts 3, 2, 1 in an ongoing
 * notification, one second apart. Tapping a countdown notification sends this receiver a broadcast
 * with stopThread true, which sets the static flag and cancels the remaining steps and the send.
 * If the countdown completes, enviarIncidenciaBaliza posts the alert with position, SIM and Wi-Fi
 * data, derives a hash from the server reply and hands the beacon id and hash to the beacon
 * service. Afterwards, whether it was sent or cancelled, the notification is reset and the flag
 * cleared.
 */
package com.dordetec.securityapp_santboi;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Intento extends BroadcastReceiver {

    /**
     * Copied from the intent extras in onReceive and reused by the thread, the request body and
     * the tap intents of the notifications.
     */
    public String tipo;
    public String email;
    public String msg;
    public String latitud;
    public String longitud;
    public String tlf;
    public String pushid;
    public String idpeticion;
    /**
     * Static and volatile because each broadcast gets a new receiver instance. A tap during the
     * countdown sets it from another instance, and the running thread reads it before each step.
     */
    public static volatile boolean stopThread;
    public SimInfo  siminfo;

    /**
     * Every notification here uses this one id, so each notify replaces the one before.
     */
    public static int ID_NOTIFICATION = 12345;
    /**
     * Static and overwritten by each broadcast; reloadNotification and startModoBaliza read them
     * instead of a passed context.
     */
    public static Context mContext2;
    public static AlarmManager aManager;
    public static Intent serviceIntent;

    @Override
    public void onReceive(final Context mContext, final Intent mIntent) {
        mContext2 = mContext;
        // Created anew for each broadcast, so the extras enviarIncidenciaBaliza puts on it start
        // from an empty intent.
        serviceIntent = new Intent(mContext, ServicioGeneral.class);
        aManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        siminfo   = new SimInfo(mContext);

        tipo = mIntent.getStringExtra("tipoEmergencia");
        email = mIntent.getStringExtra("email");
        msg = mIntent.getStringExtra("msg");
        latitud = mIntent.getStringExtra("latitud");
        longitud = mIntent.getStringExtra("longitud");
        tlf = mIntent.getStringExtra("tlf");
        pushid = mIntent.getStringExtra("pushid");
        idpeticion = mIntent.getStringExtra("idpeticion");

        System.out.println("APP: Recibido NOTIFICACION1 ******************************************************************************************************************************!!!");
        Log.i("NOTIFICACION1", "NOTIFICACION1 Recibido ******************************************************************************************************************************");
        // False when the extra is absent, as on the first trigger and on taps of the reset or sent
        // notification. It is true only from a countdown tap.
        stopThread = mIntent.getBooleanExtra("stopThread", false);

        Log.e("INTENTO_DEBUG", "onReceive stopThread=" + stopThread);

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.i("INTENTO_DEBUG", "dentro del thread");

                    // Counts i = 3, 2, 1. Once stopThread is true, the remaining passes skip both
                    // the notification and the one-second sleep, so a cancel ends the loop at
                    // once.
                    for (int i = 3; i > 0 ; i--)
                    {
                        Log.i("INTENTO_DEBUG", "seguimos?");

                        if (!stopThread)
                        {
                            Log.e("INTENTO_DEBUG", "si");

                            reloadNotification(email, msg, latitud, longitud, tlf, pushid, idpeticion, i);

                            Thread.sleep(1000);
                        }
                        else
                        {
                            Log.e("INTENTO_DEBUG", "no");
                        }
                    }
                    Log.i("INTENTO_DEBUG", "enviamos incidencia?");

                    // Checked again after the loop, so a tap during the last second still prevents
                    // the send.
                    if (!stopThread)
                    {
                        Log.i("INTENTO_DEBUG", "si");

                        enviarIncidenciaBaliza(mContext, mIntent);

                        // Keeps the sent notification visible for 30 s before the reset below
                        // replaces it.
                        Thread.sleep(30000);
                    }
                    else
                    {
                        Log.e("INTENTO_DEBUG", "no");
                    }
                    Log.i("INTENTO_DEBUG", "reiniciamos");

                    // Runs on both paths. With sec 0 it restores the fixed title, clears
                    // stopThread and attaches a tap intent without stopThread, so the next tap
                    // starts a new countdown.
                    reloadNotification(email, msg, latitud, longitud, tlf, pushid, idpeticion, 0);

                }
                catch (Exception e1)
                {
                    // Any exception, including an interrupted sleep or a runtime error in the
                    // send, ends the thread here and skips the reset.
                    Log.e("INTENTO_DEBUG", "O aqui:" + e1.getMessage());
                }
            }
        });

        // A broadcast carrying stopThread true only sets the flag for the thread already running
        // and starts no new one.
        if (!stopThread)
        {
            thread.start();
        }
    }

    /**
     * Runs on the countdown thread, so the blocking HTTP call stays off the main thread. Builds a
     * multipart POST and reads the whole reply. On a non-empty reply it shows the sent
     * notification, parses the ids, computes the hash and starts beacon mode.
     */
    public void enviarIncidenciaBaliza(Context context, Intent intent)
    {
        HttpClient client = new DefaultHttpClient();
        // Pone el frontal en las URL: la pulsacion puede arrancar el proceso sin pasar por ActividadPpal.
        ActividadPpal.getIDFrontal(context);
        String url = Constantes.URL_BASE + "/incidencia_mensaje_baliza/2.json";
        HttpPost post = new HttpPost(url);

        String idIncidencia = "";
        String idBaliza = "";
        String idPeticion = "";

        String imsi = null;
        String imei = null;
        String simno = null;
        String towerCellList = null;
        String wifis = null;

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setCharset(Charset.forName("UTF-8"));

        builder.addTextBody("email", email);
        builder.addTextBody("telefono", tlf);
        builder.addTextBody("Tipo", tipo);
        builder.addTextBody("Frontal", ActividadPpal.getIDFrontal(context) + "");

        ContentType contentType = ContentType.create("text/plain", "UTF-8");
        builder.addPart("texto", new StringBody(msg, contentType));

        builder.addTextBody("lat", latitud);
        builder.addTextBody("lon", longitud);
        builder.addTextBody("pushid", pushid);
        builder.addTextBody("idpeticion", idpeticion);

        GregorianCalendar gc = new GregorianCalendar();
        long timeInMillis = gc.getTimeInMillis();
        // Pattern SSS yields only the millisecond within the second, 000 to 999; for a time of
        // 12:00:05.437 the value is "437". The same string goes into the request and into the
        // hash.
        SimpleDateFormat sdf = new SimpleDateFormat("SSS");
        String milisegundos = sdf.format(timeInMillis);

        builder.addTextBody("milisegundosBaliza", milisegundos);

        // Values tied to the SIM are read only when the SIM is ready. Each is in its own try, so
        // one failing read still lets the others be sent.
        if (siminfo.getTelephonyManager().getSimState() == TelephonyManager.SIM_STATE_READY) {
            try {
                imsi = siminfo.getImsi();
                builder.addTextBody("imsi", imsi);
            } catch (Exception e) {
                Log.e("APP_LOG_GENERAL", "Gestor: Error obteniendo imsi " + e.getMessage());
            }

            try {
                imei = siminfo.getImei();
                builder.addTextBody("imei", imei);
            } catch (Exception e) {
                Log.e("APP_LOG_GENERAL", "Gestor: Error obteniendo imei " + e.getMessage());
            }

            try {
                simno = siminfo.getSimNo();
                builder.addTextBody("simno", simno);
            } catch (Exception e) {
                Log.e("APP_LOG_GENERAL", "Gestor: Error obteniendo simno " + e.getMessage());
            }

            try {
                towerCellList = siminfo.getTowerCells();
                builder.addTextBody("towerCellList", towerCellList);
            } catch (Exception e) {
                Log.e("APP_LOG_GENERAL", "Gestor: Error obteniendo towercells " + e.getMessage());
            }
        }

        // The Wi-Fi list does not depend on the SIM and is attempted in every case.
        try {
            wifis = siminfo.getWifis();
            builder.addTextBody("wifiList", wifis);
        } catch (Exception e) {
            Log.e("APP_LOG_GENERAL", "Gestor: Error obteniendo getWifis " + e.getMessage());
        }

        builder.addTextBody("arquitectura", "Android");

        HttpEntity entityPost = builder.build();
        post.setEntity(entityPost);

        // Get the response from the server
        HttpResponse response = null;
        try {
            response = client.execute(post);
        } catch (IOException e) {
            e.printStackTrace();
            client.getConnectionManager().shutdown();
            return; // no answer: nothing is shown or started, and the countdown thread resets the notification
        }
        HttpEntity entity = response.getEntity();

        // Read the contents of an entity and return it as a String.
        String content = "";
        // On a read error content stays empty, so the block below is skipped and beacon mode is
        // not started.
        try {
            content = convertInputStreamToString(entity.getContent());
            if (Constantes.LOG)
                Log.i("APP_LOG_GENERAL", "RESULTADO DE ENVIO: " + content);
            entity.consumeContent();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When HttpClient instance is no longer needed,
        // shut down the connection manager to ensure
        // immediate deallocation of all system resources
        client.getConnectionManager().shutdown();

        // Enviamos widget de alarma enviada
        if (!content.isEmpty())
        {
            // Shown only on API 23 and up. Below that, the reply is still parsed and beacon mode
            // is still started.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notificacion_vg_enviada);
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.ring);
                NotificationCompat.Builder retrievalIncidentNotification = new NotificationCompat.Builder(context, "EL_CHANNEL_ID")
                        .setColor(context.getColor(R.color.colorEnviado))
                        .setSmallIcon(R.drawable.m7_logo_vg)
                        .setContent(contentView)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // Same notification id as the countdown, so this replaces it. Its tap sends the
                // broadcast again without stopThread, which starts a new countdown.
                Intent resultIntent = new Intent(context, Intento.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.putExtra("tipoEmergencia", "10004");
                resultIntent.putExtra("email", email);
                resultIntent.putExtra("msg", msg);
                resultIntent.putExtra("latitud", latitud);
                resultIntent.putExtra("longitud", longitud);
                resultIntent.putExtra("tlf", tlf);
                resultIntent.putExtra("pushid", pushid);
                resultIntent.putExtra("idpeticion", idpeticion);
                // Fixed request code 9911 with FLAG_CANCEL_CURRENT: each new tap intent cancels
                // the previous one, so only the latest notification's extras are delivered.
                PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 9911, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                contentView.setOnClickPendingIntent(R.id.botonemergencia, resultPendingIntent);
                contentView.setOnClickPendingIntent(R.id.lbltitle_vg_enviada, resultPendingIntent);
                notificationManager.notify(ID_NOTIFICATION, retrievalIncidentNotification.build());
            }

            // Desmontamos datos obtenidos del servidor (solo el primer elemento)
            try {
                // Expected shape: an array whose first object holds idIncidencia, idPeticion and
                // baliza, where baliza is a string holding a JSON object with id. On a parse error
                // each id keeps whatever was set before the error, empty at first, and the flow
                // still goes on.
                JSONArray jArray = new JSONArray(content);
                JSONObject jsonObj = jArray.getJSONObject(0);

                String balizaJson = jsonObj.getString("baliza"); // indice
                JSONObject jsonObj2 = new JSONObject(balizaJson);
                idBaliza = jsonObj2.getString("id"); // id de la baliza
                idIncidencia = jsonObj.getString("idIncidencia");
                idPeticion = jsonObj.getString("idPeticion");

                if (Constantes.LOG)
                    Log.i("APP_LOG_GENERAL", "idIncidencia: Baliza: " + idIncidencia);
                if (Constantes.LOG)
                    Log.i("APP_LOG_GENERAL", "idBaliza: Baliza: " + idBaliza);
                if (Constantes.LOG)
                    Log.i("APP_LOG_GENERAL", "idPeticion: Baliza: " + idPeticion);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Generamos hash de la baliza
            String hash = setHashBaliza(context, idIncidencia, idPeticion, milisegundos);

            // Stored on the static serviceIntent, from which startModoBaliza reads them back.
            serviceIntent.putExtra("idBaliza", idBaliza);
            serviceIntent.putExtra("email", email);
            serviceIntent.putExtra("hash", hash);

            startModoBaliza();
        }
    }

    /**
     * Redraws the single notification. With sec above 0 it shows the number as the title, and its
     * tap carries stopThread true to cancel. With sec 0 it shows the fixed title and clears
     * stopThread, and its tap starts a new alert. Does nothing below API 23 and needs mContext2
     * set by onReceive.
     */
    public void reloadNotification(String email, String msg, String latitud, String longitud, String tlf, String pushid, String idpeticion, int sec)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            NotificationManager notificationManager = (NotificationManager) mContext2.getSystemService(Context.NOTIFICATION_SERVICE);

            RemoteViews contentView = new RemoteViews(mContext2.getPackageName(), R.layout.notification_vg);

            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext2.getPackageName() + "/" + R.raw.ring);

            if (sec != 0)
            {
                contentView.setTextViewText(R.id.lbltitle_vg, sec + "");
            }
            else
            {
                contentView.setTextViewText(R.id.lbltitle_vg, "M7CS");

                stopThread = false;
            }

            NotificationCompat.Builder retrievalIncidentNotification = new NotificationCompat.Builder(mContext2, "EL_CHANNEL_ID")
                    .setColor(mContext2.getColor(R.color.colorFondo))
                    .setSmallIcon(R.drawable.m7_logo_vg)
                    .setContent(contentView)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            Intent resultIntent = new Intent(mContext2, Intento.class);

            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("tipoEmergencia", "10004");
            resultIntent.putExtra("email", email);
            resultIntent.putExtra("msg", msg);
            resultIntent.putExtra("latitud", latitud);
            resultIntent.putExtra("longitud", longitud);
            resultIntent.putExtra("tlf", tlf);
            resultIntent.putExtra("pushid", pushid);
            resultIntent.putExtra("idpeticion", idpeticion);

            if (sec != 0)
            {
                resultIntent.putExtra("stopThread", true);
            }

            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(mContext2, 9911, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            contentView.setOnClickPendingIntent(R.id.botonemergencia, resultPendingIntent);
            contentView.setOnClickPendingIntent(R.id.lbltitle_vg, resultPendingIntent);

            notificationManager.notify(ID_NOTIFICATION, retrievalIncidentNotification.build());
        }
    }

    /**
     * Reads back the values stored by enviarIncidenciaBaliza; isPreventiva defaults to false when
     * absent. Passes them with mContext2 to Gestor.checkBeaconService.
     */
    public void startModoBaliza() {
        String idB = serviceIntent.getStringExtra("idBaliza");
        String hash = serviceIntent.getStringExtra("hash");

        boolean prevent = serviceIntent.getBooleanExtra("isPreventiva", false);

        if (Constantes.LOG)
        {
            Log.d("APP_LOG_GENERAL", "ActividadPpal: startModoBaliza: Iniciando baliza desde NOTIWID");
            Log.d("APP_LOG_GENERAL", "ActividadPpal: startModoBaliza: Iniciando  (idBaliza) AP: " + serviceIntent.getStringExtra("idBaliza"));
            Log.d("APP_LOG_GENERAL", "ActividadPpal: startModoBaliza: Iniciando  (idBaliza) AP: " + serviceIntent.getStringExtra("hash"));
            Log.i("APP_LOG_GENERAL", "ActividadPpal: startModoBaliza: isPreventiva:" + prevent);
        }

        Gestor.checkBeaconService(mContext2, idB, hash, prevent);
    }

    /**
     * Builds the token as idIncidencia, then CLAVE_BALIZA, then idPeticion, then the millisecond
     * string, in that order. It then hashes the token to 64 lowercase hex characters, saves it
     * with a synchronous commit and returns it for the service intent.
     */
    private String setHashBaliza(Context c, String idIncidencia, String idPeticion, String milisegundosBaliza) {

        String newToken = idIncidencia + Constantes.CLAVE_BALIZA + idPeticion + milisegundosBaliza;
        SharedPreferences settings = c.getSharedPreferences("", 0);

        if (Constantes.LOG)
            Log.i("APP_LOG_GENERAL", "Info baliza (Hash gen): " + idIncidencia + "|" + milisegundosBaliza);

        // Generate SHA256 encoded hash value
        newToken = (sha256(newToken)).toLowerCase();

        if (Constantes.LOG)
            Log.i("APP_LOG_GENERAL", "Baliza hash: " + newToken);

        try {

            SharedPreferences.Editor edit = settings.edit();
            edit.putString("", newToken);
            edit.commit();
        } catch (Exception e) {
            System.out.println("Error_2 " + e.getMessage().toString());
        }

        return newToken;
    }

    /**
     * Hex-encodes the SHA-256 digest of the UTF-8 bytes: 32 bytes, each as two lowercase digits,
     * give 64 characters, and a byte of -1 prints as ff. On any exception it returns a fixed
     * string instead of throwing.
     */
    public static String sha256(String base) {
        String hashString = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(base.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < hash.length; i++) {
                String hex = String.format("%02x", hash[i]);
                hexString.append(hex);
            }
            hashString = hexString.toString();
        } catch (Exception ex) {
            Log.e("INTENTO_DEBUG", "Boy a petar aqui: ");

            hashString = "8la9mxga8u4nkjbalknkjba76rbhnlxz78kbac";
        }

        return hashString;
    }

    /**
     * readLine drops line terminators and the lines are joined with nothing between them, so a
     * reply of "[{" and "}]" on two lines becomes "[{}]". Reads with the platform default charset
     * and closes the stream.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();
        return result;
    }
}
