/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. A message with at
 * least one data entry is copied field by field into a Notificacion and handed to
 * MyFirebaseMessageHandler, while a message with no data is only logged. A refreshed token first
 * marks "pushid_no_enviado" in the ActividadPpal preferences. Then, if a language and a profile
 * are already stored, a background task waits up to 30 seconds for ActividadPpal.actividad and
 * calls ActividadPpal.activarMensajeriaPush on it.
 */
package com.dordetec.securityapp_santboi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("DORDETEC_LOG_PUSH", "Nueva notificacion FCM: "+remoteMessage.getFrom());
        Notificacion notificacion;
        // A message that carries only a notification part has an empty data map, so nothing is
        // parsed or shown for it.
        if (remoteMessage.getData().size() > 0) {
            ActividadPpal.getIDFrontal(this); // un push puede arrancar el proceso: frontal en las URLs
            notificacion = parseNotificacion(remoteMessage);
            Log.d("DORDETEC_LOG_PUSH", "Nueva notificacion FCM ["+notificacion.getIdentificador()+"]: "+notificacion.getTitulo());
            processNotificacion(notificacion);
        }

    }

    /**
     * Procesa los datos de una notificacion
     * @param notificacion
     */
    private void processNotificacion(Notificacion notificacion){
        new MyFirebaseMessageHandler(getApplicationContext(), notificacion).notificar();
    }
    /**
     * Numeric fields go through Constantes.getIntFromDataFCM and poligono goes through
     * Constantes.getStringFromDataFCM. Other text fields are read straight from the map, so they
     * are null when their key is absent. Keys are case-sensitive: the title comes from "ALERTA"
     * and the identifier from "IDENTIFICADOR".
     */
    private Notificacion parseNotificacion(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Notificacion notificacion = new Notificacion();
        notificacion.setTipo_asociado(Constantes.getIntFromDataFCM(data, "tipo_asociado"));
        notificacion.setTitulo(data.get("ALERTA"));

        notificacion.setIdentificador(Constantes.getIntFromDataFCM(data,"IDENTIFICADOR"));
        notificacion.setCodigo(data.get("codigo"));
        notificacion.setTipo(Constantes.getIntFromDataFCM(data, "TIPO"));
        notificacion.setUsuario_back(data.get("usuarioBack"));
        notificacion.setSeed_url_autenticada(data.get("seedUrlAutenticada"));
        notificacion.setPantalla(data.get("pantalla"));

        notificacion.setPoligono(Constantes.getStringFromDataFCM(data, "poligono"));

        // seed is the only text field given a default, so the seed set here is never null.
        if(data.get("seed") != null){
            notificacion.setSeed(data.get("seed"));
        } else {
            notificacion.setSeed("");
        }
        return notificacion;
    }

    @Override
    public void onNewToken(String token) {

        /*
        Se lanza cuando se refresca el token
         */
        Log.d("DORDETEC_LOG_PUSH", "MyFirebaseMessagingService Refreshed token: " + token);

        sendRegistrationToServer(token);
    }


    /**
     * The unsent flag is written before any send is attempted, so preferences record the new token
     * as unsent even when no send is started below.
     */
    private void sendRegistrationToServer(String token) {
        Context context = getApplicationContext();
        // Marcar que el token aun no se ha enviado
        SharedPreferences preferences = context.getSharedPreferences(ActividadPpal.class.getSimpleName(), 0);
        SharedPreferences.Editor editor = preferences.edit();
        // apply() stores the flag asynchronously, and the reads that follow already see the edited
        // values in memory.
        editor.putBoolean("pushid_no_enviado", true);
        editor.apply();
        //Enviar el nuevo token si procede
        int ididioma_predefinido = preferences.getInt("ididioma_predefinido",0);
        int perfil_predefinido = preferences.getInt("perfil_predefinido",-1);
        // The defaults 0 and -1 mean no language or profile is stored yet; in that case no task is
        // started and only the flag records the new token.
        if(ididioma_predefinido != 0 && perfil_predefinido != -1){
            new waitUntilActivityReady().execute(null, null, null);
        }
    }

    private void scheduleJob() {
    }

    /**
     * waitUntilActivityReady
     * Comprueba que el valor de la clase actividadprincipal no sea null y ejecuta el enviopushbd
     */
    private static class waitUntilActivityReady extends AsyncTask<Void, Void,String>{
        /**
         * Polls the static activity reference at most 30 times and sleeps one second after every
         * check, including the check that succeeds. The task therefore lasts between about 1 and
         * 30 seconds. If the activity never appears, this task makes no activarMensajeriaPush
         * call.
         */
        @Override
        protected String doInBackground(Void... voids) {
            boolean waiting = true;
            int tries = 0;
            while(waiting && tries < 30){
                tries++;
                if(Constantes.LOG) Log.i("DORDETEC_LOG_PUSH", "["+tries+"] Esperando a que la actividad principal este disponible");
                if(ActividadPpal.actividad != null){
                    waiting = false;
                    ActividadPpal.activarMensajeriaPush(ActividadPpal.actividad, false);
                }
                //Eperamos 1 segundo mas
                try {

                    Thread.sleep(1000); // 1 second
                } catch (InterruptedException ex) {
                    if(Constantes.LOG) Log.e("DORDETEC_LOG_PUSH", "ERROR Esperando a que la actividad principal este disponible");
                }
            }
            return "";
        }
    }

}
