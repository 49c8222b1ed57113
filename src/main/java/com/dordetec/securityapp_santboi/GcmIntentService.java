/*
 * Handles incoming push messages on the IntentService worker thread: onHandleIntent reads the
 * numeric tipo_asociado extra and routes each message to a handler that either posts a
 * notification, opens ActividadPpal directly, or only sets preference flags. The notification
 * handlers share one pipeline: build a Bundle from the push extras, add tracking-protocol flags,
 * update the launcher badge count, then post through one high-importance channel under one fixed
 * notification ID. The current intent and a context are kept in fields (in, mContext) that the
 * helpers read instead of taking them as arguments, so onHandleIntent must set them before any
 * handler runs. After routing, the wakeful hand-off is completed and a background GET reports the
 * stored registration_id to the push alive endpoint.
 */
package com.dordetec.securityapp_santboi;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    static boolean channelCreated = false;
    private NotificationManager mNotificationManager;
 /**
  * Once a channel with this ID exists on a device, Android keeps the importance and sound it was
  * first created with, so changing those in createChannel only takes effect under a new ID.
  */
 static String CHANNEL_ID = "EL_CHANNEL_ID2";
    /**
     * Every notification is posted under this one ID, so a new push replaces the notification
     * already shown instead of stacking with it.
     */
    static int ID_NOTIFICATION = 123456;
    NotificationCompat.Builder builder;
    /**
     * Set at the start of onHandleIntent; createChannel and both notification builders read it, so
     * they need an intent to have been handled first.
     */
    public static Context mContext = null;
 /**
  * Copy of ActividadPpal.actividad taken when the intent is handled; case 40 checks it for null
  * before calling into it.
  */
 ActividadPpal actividadppal;
    /**
     * The intent being handled; IntentService handles one intent at a time on its worker thread,
     * so every helper reading extras from this field sees the same push.
     */
    private Intent in;
    /**
     * Android instantiates the service itself, which needs this no-argument constructor; the
     * string passed up names the worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
        
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both fields are stored before anything else because every handler and helper below reads
        // them rather than receiving the intent or context as parameters.
        in=intent;
        mContext = this;
        actividadppal = ActividadPpal.actividad;
        ActividadPpal.getIDFrontal(this); // un push puede arrancar el proceso: frontal en las URLs
        Bundle extras = intent.getExtras();
        // A missing or non-numeric tipo_asociado becomes 0 through getParamInt and falls to the
        // default branch.
        int tipo_asociado =getParamInt("tipo_asociado", in);
        if (Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "tipo_asociado:  " + tipo_asociado);
        if (Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "Completed work......... @ " + SystemClock.elapsedRealtime());
        switch (tipo_asociado) {

            case 10: // Tipo de perfil es VERIFICACION
                if (Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "sendNotificacionAgenteAPP EN GCMINTENT");
                sendNotificacionAgenteAPP("Received: " + extras.toString());
                break;
            case 7: //Pulsar baliza
                sendNotificationBaliza("Received: " + extras.toString());
                break;

            case 12:  //Incidencia entrante
                sendNotificationPushIncidenciaEntrante();
                break;

            case 13:  //Baliza forzada
                // The flag is committed synchronously before sendNotificationBaliza starts the
                // activity, so it is already stored when ActividadPpal is launched.
                SharedPreferences.Editor editor = getPreferencias(this).edit();
                editor.putBoolean("BALIZA_FORZADA", true);
                editor.commit();
                sendNotificationBaliza("Received: " + extras.toString());
                break;
            case 16: // VINCULACION
                sendNotificacionVinculacion("Recieved: "+ extras.toString());
                break;
            case 40:
                System.out.println("tipo desde GCMIntentService: "+tipo_asociado);
                // Only preferences change for this type; apply updates the in-memory values at
                // once and writes to disk in the background, and validaAppControl runs only when
                // an activity instance exists.
                SharedPreferences preferences = getPreferencias(this);
                SharedPreferences.Editor escritor = preferences.edit();
                escritor.putBoolean("APPCONTROL", true);
                escritor.putBoolean("APP_CONTROL_VALIDADA", true);
                escritor.apply();
                if (actividadppal != null) actividadppal.validaAppControl();
                break;
            default: //Cualquier otro tipo
                sendNotification("Received: " + extras.toString());
        }

        if (Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "Received: " + extras.toString());
        if (Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "1");
        // Signals GcmBroadcastReceiver that work on this intent is done; it runs after the
        // handler, so any notification or activity start has already been issued.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        if (Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "2");

        // The alive report runs on its own thread, so onHandleIntent returns without waiting; the
        // response is discarded and failures are only printed. Example: a registration_id stored
        // as abc gives URL_BASE followed by /push/alive.json?pid=abc.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GET(Constantes.URL_BASE+"/push/alive.json?pid=" + getPrefString(mContext,"registration_id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Performs a blocking HTTP GET and returns the body as one string, or "" when the request
     * throws or the entity has no content stream, so callers cannot tell an empty body from a
     * failure. The connection manager is shut down in finally, releasing the client's connections
     * whether or not the request succeeded.
     */
    public static String GET(String url){
        InputStream inputStream = null;
        String result = "";
        if (Constantes.LOG) { Log.d("DORDETEC_LOG_PUSH", "GET url: " + url); }

        // create HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        try {

            // make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * readLine strips line terminators and the lines are joined with nothing between them, so a
     * two-line body a and b comes back as ab.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Types 1 and 3 raise the global count and type 10 raises the single count. Every other type
     * leaves both stored counts unchanged but still refreshes the launcher badge with their sum.
     * Example: single=0, global=2, a type 1 push stores global=3 and shows a badge of 3.
     */
    public void updateIconNumber(int iTipo, Context context) {
        int iSingle = getPrefInt(this, "notification_unread_count_single");
        int iGlobal = getPrefInt(this, "notification_unread_count_global");

        if  (iTipo == 1 || iTipo == 3) {

            iGlobal += 1;
            setPrefInt(context, "notification_unread_count_global", iGlobal);

        } else if(iTipo == 10) {

            iSingle += 1;
            // The single count is clamped to 1: a second type 10 push goes from 1 to 2 and back to
            // 1, so it adds at most one to the badge.
            if (iSingle >= 1) iSingle = 1;

            setPrefInt(context, "notification_unread_count_single", iSingle);
        }

        int iCount = iSingle + iGlobal;

        // Any exception from the badge library is swallowed so that the caller still goes on to
        // post its notification.
        try {

            if( iCount > 0) {
                ShortcutBadger.applyCount(context, iCount);

            } else {
                ShortcutBadger.removeCount(context);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Every read and write in this class goes through this one private preferences file, named
     * after ActividadPpal's simple class name.
     */
    public SharedPreferences getPreferencias(Context context) {
        return getSharedPreferences(ActividadPpal.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored int, or 0 when the key is missing; a value of another type under the key
     * makes getInt throw, which is caught and also gives 0.
     */
    public int getPrefInt(Context context, String campo) {
        SharedPreferences prefs = getPreferencias(context);
        int iCont = 0;
        try {
            if (prefs.getInt(campo, 0) != 0) iCont = prefs.getInt(campo, 0);
        } catch (Exception e) {
        }

        return iCont;
    }

    /**
     * Returns the stored string, or "" when the key is missing; a non-string value under the key
     * throws inside the try and also gives "".
     */
    public String getPrefString(Context context, String campo) {
        String strCont = "";
        SharedPreferences prefs = getPreferencias(context);
        try {
            if (prefs.getString(campo, "") != null) strCont = prefs.getString(campo, "");
        } catch (Exception e) {
        }

        return strCont;
    }

    /**
     * commit writes synchronously, so the value is on disk before the handler's next step, unlike
     * the apply used in case 40.
     */
    public void setPrefInt(Context context, String propiedad, int valorInt) {
        SharedPreferences prefs = getPreferencias(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(propiedad, valorInt);
        editor.commit();
    }

    /**
     * Same synchronous commit as setPrefInt; addInfoToSharedPrefs uses it to rewrite the whole
     * ALERTAS JSON string at once.
     */
    public void setPrefString(Context context, String propiedad, String valorString) {
        SharedPreferences prefs = getPreferencias(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(propiedad, valorString);
        editor.commit();
    }

    /**
     * Default handler: the body is the ALERTA extra, the Bundle comes from
     * getInfoBasicaNotificacion, which also appends the push to the ALERTAS history, and the badge
     * is updated from TIPO before posting. Any exception, such as a non-numeric IDENTIFICADOR or
     * TIPO, is logged and leaves no notification; nothing reaches the history then either, because
     * both values are parsed before the save.
     */
    public void sendNotification(String msg)
    {
        String txtBody="";
        String txtTitle = getString(R.string.app_name);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Constantes.LOG) { Log.d("DORDETEC_LOG_PUSH", "Mostrando mensaje GCM:"); }

        try
        {
            Bundle extras = getInfoBasicaNotificacion();

            txtBody = in.getExtras().getString("ALERTA");

            Bundle extrasconProtocolo= setDatosProtocoloRastreo(extras);



            // getInfoBasicaNotificacion has already parsed TIPO successfully by this point, so
            // this re-read through getParamInt yields the same number.
            int iTipo = getParamInt("TIPO", in);
            updateIconNumber(iTipo,this);

            createNotificationTaskBar(extrasconProtocolo,txtTitle,txtBody);

        }
        catch (Exception e)
        {
            if (Constantes.LOG) { Log.d("DORDETEC_LOG_PUSH", "Error mostrando mensaje GCM:" + e.getMessage()); }
        }
    }

    /**
     * The request code is the low 32 bits of the current time in milliseconds, so pushes handled
     * in different milliseconds get separate PendingIntents and FLAG_UPDATE_CURRENT does not
     * overwrite an earlier one's extras. createChannel runs first because on Android 8 and later a
     * notification posted to a channel that does not exist is not shown.
     */
    private void createNotificationTaskBar(Bundle extras,String txtTitle,String txtBody){
        Intent ppal = new Intent(this, ActividadPpal.class);
        ppal.putExtras(extras);
        PendingIntent  pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), ppal,PendingIntent.FLAG_UPDATE_CURRENT);
        createChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,CHANNEL_ID)
                .setSmallIcon(R.drawable.notificacion_icon)
                .setContentTitle(txtTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(txtBody))
                .setContentText(txtBody)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(pendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(ID_NOTIFICATION ,builder.build()); // show notification

    }
    /**
     * Builds the same notification as createNotificationTaskBar, on the same channel and under the
     * same fixed ID, so a linking notice and any other notice replace each other.
     */
    private  void createNotificationVinculation(Bundle extras,String txtTitle,String txtBody){
        Intent ppal = new Intent(this, ActividadPpal.class);
        ppal.putExtras(extras);
        PendingIntent  pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), ppal,PendingIntent.FLAG_UPDATE_CURRENT);
        createChannel();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,CHANNEL_ID)
            .setSmallIcon(R.drawable.notificacion_icon)
            .setContentTitle(txtTitle)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(txtBody))
            .setContentText(txtBody)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(pendingIntent);

    NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(ID_NOTIFICATION ,builder.build()); // show notification
    }
    /**
     * Registers the channel only on Android 8 (API 26) and later, where channels exist; earlier
     * versions ignore the channel ID passed to the builder. The sound is the raw ring resource
     * addressed by an android.resource URI built from the package name. Needs mContext to have
     * been set by onHandleIntent.
     */
    public  static  void createChannel(){
        if (!channelCreated){
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
             Uri uri = Uri.parse("android.resource://"+mContext.getPackageName()+"/"+R.raw.ring);
              // IMPORTANCE_HIGH: the alert plays its sound and shows as heads-up.
              NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"Nombre del canal", NotificationManager.IMPORTANCE_HIGH);
              channel.setSound(uri,null);
              ((NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
          }
        }

    }

    /**
     * Copies the push extras into the Bundle that ActividadPpal receives and records the same data
     * in the ALERTAS history. IDENTIFICADOR and TIPO must be numeric strings, otherwise parseInt
     * throws before anything is stored. Example: IDENTIFICADOR 42, TIPO 1 and ALERTA x give
     * IDENTIFICADOR=42, TIPO=1, mensaje=x and ALERTA=true.
     */
    private Bundle getInfoBasicaNotificacion()
    {
        Bundle ppalExtras= new Bundle();
        String txtBody="";
        String codigo="";
        String pantalla="";
        int idBaliza=0;
        int nTipo=0;

        txtBody = in.getExtras().getString("ALERTA");
        codigo = in.getExtras().getString("codigo");
        pantalla = in.getExtras().getString("pantalla");
        idBaliza = Integer.parseInt(in.getExtras().getString("IDENTIFICADOR"));
        nTipo = Integer.parseInt(in.getExtras().getString("TIPO"));

        // In the Bundle ALERTA becomes a boolean marker, while the alert text travels under
        // mensaje.
        ppalExtras.putBoolean("ALERTA", true);
        ppalExtras.putInt("IDENTIFICADOR", idBaliza);
        ppalExtras.putInt("TIPO", nTipo);
        ppalExtras.putString("codigo", codigo);
        ppalExtras.putString("mensaje", txtBody);
        ppalExtras.putString("pantalla", pantalla);
        addInfoToSharedPrefs(idBaliza, nTipo, codigo, txtBody, pantalla);

        return ppalExtras;
    }

    /**
     * Keeps the history as one JSON string under ALERTAS shaped as an object whose LISTA array
     * holds one object per push, with ALERTA stored as the number 1.
     */
    private void addInfoToSharedPrefs(int idBaliza, int nTipo, String codigo, String txtBody,String pantalla)
    {
        if (getPreferencias(this).contains("ALERTAS"))
        {
            JSONObject json = null;
            try
            {
                // If the stored string is not valid JSON, lacks LISTA, or an entry lacks a numeric
                // TIPO, the JSONException is caught and the stored history is left as it was.
                json = new JSONObject(getPrefString(this, "ALERTAS"));
                JSONArray lista = json.getJSONArray("LISTA");

                JSONObject oAlerta = new JSONObject();
                oAlerta.put("ALERTA", 1);
                oAlerta.put("IDENTIFICADOR", idBaliza);
                oAlerta.put("TIPO", nTipo);
                oAlerta.put("codigo", codigo);
                oAlerta.put("mensaje", txtBody);
                oAlerta.put("pantalla", pantalla);

                // Types 10 and 6 share one slot: earlier entries of either type are dropped before
                // the new one is appended. Example: stored types [1, 10, 3] plus a type 6 push
                // become [1, 3, 6].
                if (nTipo == 10 || nTipo == 6)
                {
                    JSONArray lista2 = new JSONArray();
                    for (int i=0; i<lista.length(); i++)
                    {
                        if (lista.getJSONObject(i).getInt("TIPO") != 10 && lista.getJSONObject(i).getInt("TIPO") != 6 )
                            lista2.put(lista.get(i));
                    }

                    lista = lista2;
                }

                lista.put(oAlerta);
                json.put("LISTA", lista);
                setPrefString(this, "ALERTAS", json.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else //Si es la primera vez que se guarda
        {
            // With nothing stored yet there is nothing to filter, so the list simply starts with
            // this one entry.
            JSONObject json = new JSONObject();
            JSONArray lista = new JSONArray();
            JSONObject oAlerta = new JSONObject();
            try
            {
                oAlerta.put("ALERTA", 1);
                oAlerta.put("IDENTIFICADOR", idBaliza);
                oAlerta.put("TIPO", nTipo);
                oAlerta.put("codigo", codigo);
                oAlerta.put("mensaje", txtBody);
                oAlerta.put("pantalla", pantalla);

                lista.put(oAlerta);
                json.put("LISTA", lista);
                setPrefString(this, "ALERTAS", json.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the Bundle for an incoming-incident push. Unlike getInfoBasicaNotificacion, the body
     * comes from a string resource instead of the ALERTA extra, and nothing is added to the
     * ALERTAS history. The seedUrlAutenticada extra has to be present, since its value is compared
     * directly; when non-empty, the back-office text is appended and the seed and usuarioBack are
     * passed on to the activity.
     */
    private Bundle getInfoBasicaNotificacionPushIncidenciaEntrante()
    {
        Bundle ppalExtras= new Bundle();
        String txtBody=getString(R.string.txt_push_incidencia_entrante);
        String codigo="";
        String pantalla="";
        String seedUrlAutenticada="";
        int idBaliza=0;
        int nTipo=0;

        seedUrlAutenticada= in.getExtras().getString("seedUrlAutenticada");
        if(!seedUrlAutenticada.equalsIgnoreCase("")){ /*En caso que sea del back se añade informacion*/
            String parteTextoBack= "";
            try{
                // If loading the extra text fails, the error is logged and the body ends with a
                // trailing space and nothing after it.
                parteTextoBack= getString(R.string.txt_push_incidencia_entrante_backoffice);
            } catch (Exception e) {
                Log.e("DORDETEC_LOG_PUSH", "Error cargando string de los recursos -> getInfoBasicaNotification: "+e.getMessage());
            }
            txtBody= txtBody+" "+parteTextoBack;
            ppalExtras.putString("seedUrlAutenticada", seedUrlAutenticada);
            ppalExtras.putString("usuarioBack", in.getExtras().getString("usuarioBack"));
        }

        codigo = in.getExtras().getString("codigo");
        pantalla = in.getExtras().getString("pantalla");
        idBaliza = Integer.parseInt(in.getExtras().getString("IDENTIFICADOR"));
        nTipo = Integer.parseInt(in.getExtras().getString("TIPO"));

        ppalExtras.putBoolean("ALERTA", true);
        ppalExtras.putInt("IDENTIFICADOR", idBaliza);
        ppalExtras.putInt("TIPO", nTipo);
        ppalExtras.putString("codigo", codigo);
        ppalExtras.putString("mensaje", txtBody);
        ppalExtras.putString("pantalla", pantalla);

        return ppalExtras;
    }
    /**
     * Adds four string flags derived from tipo_asociado, at most one of them "true": 8 sets
     * ActivarProtocoloRastreo, 9 DesactivarProtocoloRastreo, 10 MarcarComoAltoRiesgo, 11
     * RechazarJuridica. Example: tipo_asociado 10, which onHandleIntent routes to
     * sendNotificacionAgenteAPP, sets only MarcarComoAltoRiesgo. Values are strings, not booleans,
     * and the same Bundle is changed and returned.
     */
    private Bundle setDatosProtocoloRastreo(Bundle extras){
        int tipo_asociado = getParamInt("tipo_asociado",in);

        extras.putString("ActivarProtocoloRastreo", (tipo_asociado == 8? "true":"false"));
        extras.putString("DesactivarProtocoloRastreo", (tipo_asociado == 9? "true":"false"));
        extras.putString("MarcarComoAltoRiesgo", (tipo_asociado == 10? "true":"false"));
        extras.putString("RechazarJuridica", (tipo_asociado == 11? "true":"false"));
        return extras;
    }
    /**
     * Opens ActividadPpal directly instead of posting a notification; FLAG_ACTIVITY_NEW_TASK is
     * needed because the start comes from a service context. The codigo extra is passed as
     * TelefonoPolicia and IDENTIFICADOR as identificador, each "" when absent.
     */
    public void sendNotificationBaliza(String msg) {
        Intent noty = new Intent(this, ActividadPpal.class);
        noty.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        noty.putExtra("InicioPorBaliza", true);
        noty.putExtra("TelefonoPolicia", getParamString("codigo", in));
        noty.putExtra("identificador", getParamString("IDENTIFICADOR", in));
        startActivity(noty);
    }

    /**
     * VINC_PUSH is committed before the try block, so it stays set even when building the
     * notification fails; the rest follows sendNotification's pipeline but posts through
     * createNotificationVinculation.
     */
    public void sendNotificacionVinculacion(String msg) {
        SharedPreferences prefs = getSharedPreferences(ActividadPpal.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("VINC_PUSH", "true");
        editor.commit();
        String txtBody="";
        String txtTitle = getString(R.string.app_name);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Constantes.LOG) { Log.d("DORDETEC_LOG_PUSH", "Mostrando mensaje GCM:"); }
        try
        {
            Bundle extras = getInfoBasicaNotificacion();
            txtBody = in.getExtras().getString("ALERTA");
            Bundle extrasconProtocolo= setDatosProtocoloRastreo(extras);

            int iTipo = getParamInt("TIPO", in);
            updateIconNumber(iTipo,this);

            createNotificationVinculation(extrasconProtocolo,txtTitle,txtBody);

        }
        catch (Exception e)
        {
            if (Constantes.LOG) { Log.d("DORDETEC_LOG_PUSH", "Error mostrando mensaje GCM:" + e.getMessage()); }
        }

    }

    /**
     * Handles tipo_asociado 10: commits VERIF_AGT first, then runs the same pipeline as
     * sendNotification, so the ALERTAS history and the badge are updated as well.
     */
    public void sendNotificacionAgenteAPP(String msg)
    {
        SharedPreferences prefs = getSharedPreferences(ActividadPpal.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("VERIF_AGT", "true");
        editor.commit();

        String txtBody="";
        String txtTitle = getString(R.string.app_name);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Constantes.LOG) { Log.d("DORDETEC_LOG_PUSH", "Mostrando mensaje GCM:"); }

        try
        {
            Bundle extras = getInfoBasicaNotificacion();

            txtBody = in.getExtras().getString("ALERTA");

            Bundle extrasconProtocolo= setDatosProtocoloRastreo(extras);

            int iTipo = getParamInt("TIPO", in);
            updateIconNumber(iTipo,this);


            createNotificationTaskBar(extrasconProtocolo,txtTitle,txtBody);

        }
        catch (Exception e)
        {
            if (Constantes.LOG) { Log.d("DORDETEC_LOG_PUSH", "Error mostrando mensaje GCM:" + e.getMessage()); }
        }

    }


    /**
     * The flag is committed before the try, so it persists even if the notification fails; the
     * body is read back from the Bundle's mensaje key because that is where the resource-based
     * text was assembled.
     */
    public void sendNotificationPushIncidenciaEntrante()
    {
        /*Guardar el flag de notificacion push de incidencia entrante*/
        SharedPreferences prefs = getSharedPreferences(ActividadPpal.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NOTIFICATION_PUSH_INCIDENCIA_ENTRANTE", "true");
        editor.commit();

        String txtBody="";
        String txtTitle = getString(R.string.app_name);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Constantes.LOG) { Log.d("DORDETEC_LOG_PUSH", "Mostrando mensaje GCM:"); }

        try
        {
            Bundle extras = getInfoBasicaNotificacionPushIncidenciaEntrante();
            txtBody = extras.getString("mensaje");
            /*Se settean datos de protocolo */
            Bundle extrasconProtocolo= setDatosProtocoloRastreo(extras);

            int iTipo = getParamInt("TIPO", in);
            updateIconNumber(iTipo,this);

            createNotificationTaskBar(extrasconProtocolo,txtTitle,txtBody);

        }
        catch (Exception e)
        {
            if (Constantes.LOG) { Log.d("DORDETEC_LOG_PUSH", "Error mostrando mensaje GCM:" + e.getMessage()); }
        }

    }

    /**
     * Returns the extra as a string, or "" when the intent has no extras, the key is missing, or
     * the value is not a String; the broad catch covers the NullPointerException raised by a null
     * extras Bundle.
     */
    public static String getParamString(String parametro, Intent in)
    {
        String sValor = "";

        try
        {
            if (in.getExtras().getString(parametro) != null) sValor = in.getExtras().getString(parametro);
        }
        catch (Exception e)
        {}

        return sValor;
    }

    /**
     * Parses getParamString's result, so a missing key arrives as "" and the resulting
     * NumberFormatException yields 0. parseInt does not trim, so " 7" also gives 0.
     */
    public static int getParamInt(String parametro, Intent in)
    {
        int nValor = 0;
        try
        {
            nValor = Integer.parseInt(getParamString(parametro, in));
        }
        catch (NumberFormatException e)
        {}

        return nValor;
    }




}
