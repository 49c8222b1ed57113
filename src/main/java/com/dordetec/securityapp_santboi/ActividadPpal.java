/*
 * Hosts a single WebView that shows local HTML screens and exposes this activity to their
 * JavaScript as "Android". It handles the native side of the security app: first-run choice of
 * language, front and profile; registration confirmed with a code; push-ID registration;
 * geolocation and reverse geocoding; incident and emergency sending; photo and video picking;
 * e-mail linking; and timed preventive alerts. Most state sits in static fields, so static helpers
 * and other classes reach the live instance through actividad, the shared Gestor and the
 * Preferencias wrapper. onCreate wires these together before the first screen loads, and onResume
 * re-reads the launching intent and restarts page timers each time the activity returns. Incident,
 * push-ID and protocol requests start on worker threads or AsyncTasks and go back through
 * runOnUiThread before touching the WebView or dialogs. The server URLs in Constantes are
 * rewritten in place with the chosen front id by setFrontalInURLs.
 */
package com.dordetec.securityapp_santboi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Actividad principal que controla el comportamiento de la webview
 */
public class ActividadPpal extends Activity {
	/**
	 * Static so that static senders such as sendEmergencyMessage can hand the view to the Gestor.
	 * It points at the WebView of the most recently created instance and is assigned in onCreate
	 * right after setContentView.
	 */
	static WebView wv;
	Context context;
	/**
	 * A new Gestor is built on each onCreate and held statically, so static methods like
	 * sendTimedAlertOperation, sendRegistrationIdToBackend and the push helpers can use it without
	 * an instance.
	 */
	static Gestor gestor;
	/**
	 * Profile loaded from preferences in onCreate. Its e-mail, phone and request id fill the
	 * emergency extras and the timed-alert request, so those paths need onCreate to have run
	 * first.
	 */
	static Usuario usuario;
    public SimInfo siminfo;
    public boolean semaphore_incidencia=true;

    CamaraGrabacion camGrabacion;

    /**
     * Data for the next emergency message. emergenciaDesdeWidget and enviarMensajeIncidenciaPush
     * fill Tipo, email, texto, lat and lon just before a send starts, copying lat and lon from
     * latitud and longitud at that moment.
     */
    static String email="",telefono="",texto="",Tipo="",lat="",lon="",latTelf="",lonTelf="";
    /**
     * ficheroSeleccionado holds the file-system path of the gallery image picked for an incident,
     * or null. It is passed to the normal, authorised and beacon incident sends.
     */
    static String ficheroSeleccionado,perfilIncidente="";
    static String centro="",urlactual="";

    /**
     * Reverse-geocoding results written by checkGeolocationMode. postalcode with countrycode picks
     * the phone resource in getTelefonoSegunCodigoPostalActual, and countrycode with subadminarea
     * drives getPoliciaAdminArea. They stay empty until an address with a postal code is found.
     */
    static String postalcode="",localidad="",countrycode="",adminarea="",subadminarea="";

    static boolean isLocalUrl=false;
    /**
     * Coordinates kept as decimal strings. setAppLatLng fills them from a Location, and the agent
     * branch of checkGeolocationMode may overwrite them from stored preferences. While they are
     * still empty, Double.parseDouble throws in checkGeolocationMode and the catch shows a toast.
     */
    public static String latitud="";
    public static String longitud="";
    static Location loctmp;

    /**
     * Last URL requested through loadURL. LoadURLTask reads this field rather than its own
     * parameter, and the map page's pause and resume hooks compare its suffix.
     */
    public static String preUrlactual="";
    /**
     * Holds the HTML given to loadContent so the UI-thread runnable reads it when it runs.
     */
    public static String contenido_html="";
    public static String isoidioma="ca";
    /**
     * Prefix of local screen URLs and base URL for loadDataWithBaseURL. setAppLanguage resets it
     * to Constantes.PREFIJO_FILE on each language change.
     */
    public static String prefijoficheroslocales=Constantes.PREFIJO_FILE;
    /**
     * Message shown at start-up. enviaRegistro and validarCodigoYMostrarMensaje set it.
     * checkIntentParameters clears it when the same requestCode extra arrives twice in a row.
     */
    public static String mensaje_al_arrancar="";
    public static int numero_check_registro=0;
    public static String uid="";
    /**
     * JavaScript queued by gotoScreen to run on the next screen. An empty command never replaces a
     * queued one.
     */
    public static String commandJSToExecute="";

    /**
     * The live activity, assigned first thing in onCreate. Static methods use it for preferences,
     * strings, the push id and runOnUiThread.
     */
    public static ActividadPpal actividad;
    public static BarcodeCaptureActivity bcactividad;
    public static BarecodeActivity bactividad;

    /**
     * Handler on the main looper. Any thread can use it to post work to the UI thread.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());
    static Preferencias preferencias;
    static SharedPreferences prefs;
    /**
     * Replaced on every onResume by parseFavorites from the JSON stored under "favorites".
     */
    static FavoritesList favorites = new FavoritesList();

    /**
     * Police number taken from the launching intent by mostrarMensajePersonaPerdida when the
     * InicioPorBaliza extra is set.
     */
    public static String TelefonoPolicia="";
    public static int enlaceIncidencias =0;

    /**
     * While true, onPause neither stops location updates nor finishes the activity. galleryAddPic
     * sets it before a gallery picker opens, and every LoadURLTask sets it from
     * gestor.mustNotReturnToHomeOnResume for the requested page.
     */
    public static boolean noExit =false;
    /**
     * Request codes for startActivityForResult. A photo capture (2) is followed by a gallery pick
     * with code 3, and a video capture (4) by a video pick with code 5. Code 1 returns a chosen
     * Uri to mUploadMessage.
     */
    public static final int FILECHOOSER_RESULTCODE=1;
    public static final int IMAGECAPTURE_RESULTCODE=2;
    public static final int FILECHOOSER_RESULTCODECOMPATKITKAT=3;

    public static final int VIDEOCAPTURE_RESULTCODE=4;
    public static final int FILECHOOSER_VIDEO=5;
    static final int ID_NOTIFICATION_NOTIWID=12345;

    public static PendingIntent piAlarma;

    /**
     * WebView file-chooser callback. onActivityResult answers it once for code 1, with null when
     * nothing was chosen, then drops it so it cannot be answered twice.
     */
    public ValueCallback<Uri> mUploadMessage;

    /**
     * After a non-agent capture, the photo is read from external storage at
     * MEDIADIR/MEDIAFILENAME.
     */
    public static String MEDIAFILENAME="picture.jpg";
    public static String MEDIADIR="M7appseg";

    /**
     * Paths of the latest agent photo and video captures. onActivityResult uses them to add the
     * photo to the gallery and to media-scan the video.
     */
    public static String archivoAgente="";
    public static String videoAgente="";
    /**
     * When this equals 1, every gallery result with code 3 goes to the agent image list, whatever
     * page is showing.
     */
    static int agentePicker=0;
    /**
     * Agent media paths build up across picks, and all of them are passed to
     * enviarIncidenciaAgente. The newest image is the one previewed.
     */
    ArrayList<String> imagenesAgente = new ArrayList<>();
    ArrayList<String> videosAgente = new ArrayList<>();

    GestorLocalizacion gl;
    static String timedAlert_id;

    static TimedAlert timedalert;

    public static Toast mensaje_toast;
    static TimedAlertPage timedalertpage;

	/**
     * Función que es llamada al iniciarse la actividad.
     * La activdad es la interfaz con el usuario.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // actividad and preferencias must exist before getIDFrontal runs, because it reads the
        // static preferencias. Static helpers called later also rely on actividad.
        actividad = this;
        context=this.getApplicationContext();
        gestor = new Gestor();
        preferencias=new Preferencias(actividad);
        // Besides returning the front id, getIDFrontal updates fFrontal and rewrites the
        // Constantes URLs from the {IDFRONTAL} token. Requests made later in onCreate therefore
        // already use the front's paths.
        idfrontal=getIDFrontal(this);
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "FRONTAL DE APP:"+fFrontal);
        usuario=preferencias.getUsuario(actividad);
        // The timed-alert state and the saved page parameters are loaded once here. onResume and
        // the getters below reload them again.
        timedalert=preferencias.getTimedAlert(actividad);
        timedalertpage=preferencias.getTimedALertPage(actividad);

        // serviceIntent is static and carries extras between calls; vincularEmail stores a hash in
        // it, and startModoBaliza reads its id, hash and preventive flag.
        serviceIntent = new Intent(this, ServicioGeneral.class);
        //Obtener el AlarmManager
        aManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        // The agent alarm manager is fetched only when the agent mode was validated earlier.
        if (preferencias.getGCMPreferences(this).contains("APP_AGENTE_VALIDADA"))
            aAgenteManager=(AlarmManager) context.getSystemService(ALARM_SERVICE);

        // Application-wide setup in the Gestor runs before any preference-based screen choice
        // below.
        gestor.configurarAplicacion();
        siminfo = new SimInfo(this);
        // prefs must be set before hayNotificacionesAMostrar, checkGeolocationMode and
        // clearPUSHNotificationStuff, because they read this static field directly.
        prefs = preferencias.getGCMPreferences(this);
        if (preferencias.getIdIdioma(context)!=0)
            preferencias.getPrefStr("PROPERTY_REG_MSG_INICIO", prefs);
        hayNotificacionesAMostrar();
        Gestor.checkServices(actividad);
        if (Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "INICIO APP IDIOMA:" + preferencias.getIdIdioma(context));
        // The layout is inflated before findViewById. activarAceleracion needs wv to set its layer
        // type. The "Android" bridge is added before the first screen loads, so that screen's
        // scripts can call it.
        setContentView(R.layout.actividadppal_layout);
        wv=(WebView)findViewById(R.id.webView01);
        activarAceleracion();
        gestor.configurarWebView(wv);
        setJavaScriptHandlerWV();

        // checkIfAppConfigured picks and loads the first screen. The lost-person message, the
        // agent check and the share check run afterwards and may show a dialog or load another
        // page over it.
        checkIfAppConfigured();
		mostrarMensajePersonaPerdida();

        checkAccionesAgente();
        checkShareFromAnotherApp();

	}


   // Función que valida los permisos en android
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
       Log.e("SECAPP_LOG_GENERAL", "respuesta permiso");
       // Comprobar que es nuestra petición de permisos
       if (requestCode == 1234) {

			// Only responses to request code 1234 are handled. Each result counts as granted when
			// the system granted it. Background location also counts when
			// checkGeolocationPermissions already passes, so that entry can be denied without
			// blocking.
			int permissionsGranted=0;
			int indextmp=0;
			for(String permissionTmp : permissions){
				Log.e("SECAPP_LOG_GENERAL", "permission requested: "+permissionTmp+" granted: "+grantResults[indextmp]);
				if(grantResults[indextmp]==PackageManager.PERMISSION_GRANTED ||
						permissionTmp.equals("android.permission.ACCESS_BACKGROUND_LOCATION") && Permissions.checkGeolocationPermissions(context))
				{
					permissionsGranted++;
				}
				indextmp++;
			}
			if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "permissions requested: "+permissions.length+" granted: "+permissionsGranted);

			// The flow moves on only when every requested permission counted: home for registered
			// users, the registration page otherwise. For example, three permissions with one
			// denied gives 2 of 3, and the accept-all modal is shown.
			if(permissions.length == permissionsGranted) {
				if(isRegistered()){
					//si ya esta registrado lo llevamos a la pantalla de inicio
					gestor.showHome(wv);
				}else{
					gestor.goToScreen(wv, "registrate.html");
				}
			}else{
				gestor.MensajeModal("M7 Citizen Security",
						getResources().getString(R.string.acceptAllPermissions));
			}
       }
   }

    /**
     * Método que registra la interfaz JavaScript "Android" en el webview
     */
    public void setJavaScriptHandlerWV() {
        // WebAppInterface gets this activity, so JavaScript calls made through "Android" can reach
        // its public methods.
        final WebAppInterface wai = new WebAppInterface(actividad);
        wv.addJavascriptInterface(wai, "Android");
    }

    /**
     * Método que controla si se ha recibido una notificación (bien sea alerta temprana o gcm push) y muestra el mensaje correspondiente causado por la alerta o la notificación
     */
    public void hayNotificacionesAMostrar(){
        //Tratar la notificcaion si la app estaba cerrada y ahora se está levantando
        if(prefs.contains("APP_AGENTE_VALIDADA") && (Boolean.parseBoolean(getIntent().getStringExtra("widgetAPP")) )){
            //para el caso del widget evitamos leer las alertas porque el tipo de mensajeria es diferente
        }else {
            // Stored alerts are JSON of the form {"LISTA":[...]}. This block runs unless an
            // agent-validated app was opened from the widget; in that case gl is not created
            // either, which is why stuffToDoBeforeExit checks gl for null.
            if (prefs.contains("ALERTAS")) {
                try {
                    JSONObject json_msg = new JSONObject(preferencias.getPrefStr("ALERTAS", prefs));
                    JSONArray lista_msgs = json_msg.getJSONArray("LISTA");
                    Bundle b = new Bundle();
                    Boolean hayUnbotonVerde = false;
                    for (int i = 0; i < lista_msgs.length(); i++) {
                        // When any entry has TIPO 10, the last such entry fills the bundle,
                        // because later matches overwrite earlier ones. Example: [TIPO 3, TIPO 10
                        // id 7, TIPO 10 id 9] shows id 9.
                        if (lista_msgs.getJSONObject(i).getInt("TIPO") == 10) {
                            hayUnbotonVerde = true;
                            b.putBoolean("ALERTA", true);
                            b.putInt("IDENTIFICADOR", lista_msgs.getJSONObject(i).getInt("IDENTIFICADOR"));
                            b.putInt("TIPO", lista_msgs.getJSONObject(i).getInt("TIPO"));
                            b.putString("codigo", lista_msgs.getJSONObject(i).getString("codigo"));
                            b.putString("mensaje", lista_msgs.getJSONObject(i).getString("mensaje"));
                        }
                    }
                    // Without a TIPO 10 entry, the first entry fills the bundle and the list is
                    // kept whole. With one, every TIPO 10 entry is dropped, so the example list
                    // keeps only [TIPO 3]. An empty list makes getJSONObject(0) throw, and that is
                    // logged.
                    if (!hayUnbotonVerde) {//si no existe un tipo de mensaje sin botones se mostrará el primer elemento de la lista.
                        b.putBoolean("ALERTA", true);
                        b.putInt("IDENTIFICADOR", lista_msgs.getJSONObject(0).getInt("IDENTIFICADOR"));
                        b.putInt("TIPO", lista_msgs.getJSONObject(0).getInt("TIPO"));
                        b.putString("mensaje", lista_msgs.getJSONObject(0).getString("mensaje"));
                        b.putString("pantalla", lista_msgs.getJSONObject(0).getString("pantalla"));
                    } else {
                        JSONArray lista_msgs_nuevo = new JSONArray();
                        for (int i = 0; i < lista_msgs.length(); i++) {
                            if (lista_msgs.getJSONObject(i).getInt("TIPO") != 10) {
                                lista_msgs_nuevo.put(lista_msgs.get(i));
                            }
                        }
                        lista_msgs = lista_msgs_nuevo;
                    }

                    // Remaining entries are written back. Otherwise the key is removed so the same
                    // alerts are not read again. The bundle then goes onto the launching intent,
                    // which onResume passes to gestor.checkAlerta.
                    if (lista_msgs.length() > 0) {
                        json_msg.put("LISTA", lista_msgs);
                        preferencias.setPref(this, "ALERTAS", json_msg.toString());
                    } else {
                        prefs.edit().remove("ALERTAS").commit();
                    }
                    //Activamos ese intent para que sea recogido por el modo alertas se muestre
                    getIntent().putExtras(b);

                } catch (JSONException | NullPointerException e) {
                    if (Constantes.LOG) Log.e("SECAPP_LOG_ERROR", "onCreate comprobando ALERTAS:" + e.getLocalizedMessage());
                }
            }
            //Creamos el gestor de localización
            gl = new GestorLocalizacion(this);
        }
    }

    /**
     * control del idioma y permisos
     */
    public void checkIfAppConfigured(){

        // Reads the stored language and profile. getIDFrontal is called again here, which also
        // refreshes the static id and rewrites the URLs.
        int idIdioma = preferencias.getIdIdioma(context);
        int profileType = preferencias.getIdPerfil(actividad);
        int idfrontal = getIDFrontal(actividad);
        if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "INIT: frontal(" + idfrontal + ") lang(" + idIdioma + ") profile(" + profileType+ "):");
        
        //Falta definir frontal y perfil
        if((idfrontal==0 && Frontal.ID == 0) || idIdioma==0 || profileType==-1) {
            // Setup is incomplete when no front is stored and none is set in Frontal.ID, when the
            // language id is 0, or when the profile is -1. The language selection then starts the
            // first-run chain.
            gestor.showSeleccionarIdioma(wv);
            
        }else{
            setAppLanguage(idIdioma);
            
            // With everything chosen, the language is applied first. The home screen and an
            // unforced push-ID check follow only when every required permission is granted;
            // otherwise the privacy page asks for them.
            if(Permissions.checkRequiredPermissions(context)) {
                //todos los permisos estan cedidos
                gestor.showHome(wv);
                activarMensajeriaPush(getApplicationContext(),false);
            }else{
                //va a la pantalla de privacidad
                if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "Faltan permisos por aceptar");
                gestor.goToScreen(wv, "privacidadYnormasUso.html");
            }
        }
    }

    public void mostrarMensajePersonaPerdida(){
		try{
			// The extra is removed so the same intent does not show the lost-person message again.
			// Any exception is swallowed.
			if(getIntent().getBooleanExtra("InicioPorBaliza", false)) {
				getIntent().removeExtra("InicioPorBaliza");
				TelefonoPolicia = getIntent().getStringExtra("TelefonoPolicia");
                gestor.MensajePerdido();
			}
		}catch(Exception e){

		}
	}
    public void checkAccionesAgente(){
        final SharedPreferences prefs = preferencias.getGCMPreferences(context);
        if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "PERFILES AGENTE:"+gestor.isAgenteModeEnabled());
        if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "DATOS PREFERENCIAS AGENTE: "+prefs.getString("VERIF_AGT", ""));

        // Any non-empty VERIF_AGT value opens codigo.html through loadURL, after the first screen
        // was chosen.
        if (!prefs.getString("VERIF_AGT", "").equals("")){
            if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "Hay algo que hacer en agente");
            loadURL(prefijoficheroslocales+"codigo.html");

        }
    }

    public void checkShareFromAnotherApp(){
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only ACTION_SEND with a MIME type is handled. Plain text has both quote characters
        // removed, so She said "it's late" becomes She said its late, then the incident form is
        // opened. A missing text becomes an empty string. Other types get a not-available modal.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "checkShareFromAnotherApp type:" + type);
            switch (type) {
                case "text/plain":
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    SHARED_TEXT_TO_INCIDENT = sharedText == null ? "" : sharedText.replaceAll("'", "").replaceAll("\\\"", "");
                    gotoScreen(Constantes.SCREEN_ENVIOINCIDENCIAS, "");
                    if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "Compartir texto plano en la incidencia: " + sharedText);
                    break;
                default:
                    gestor.MensajeModal("M7 Citizen Security",
						"Esta opción todavía no esta disponible. Disculpe las moléstias.");

                    break;
            }
        }
    }

    /**
    * Función llamada la pausar la actividad
    */
	@Override
	public void onPause()  {
		super.onPause();

        if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "onPause");
        // Unless noExit is set, leaving the screen stops location updates, clears the page timers,
        // cancels the Gestor's message timer and finishes the activity. The next launch therefore
        // goes through onCreate again. The map page's pause hook runs in both cases.
        if(!noExit) {
            
            stuffToDoBeforeExit();

            //timers
            if (gestor.contador_alertamensaje!=null) gestor.contador_alertamensaje.cancel();

            if(!isFinishing())finish();


        }
        stuffToDoBeforeExitByScreen();
        
    }

    static String NOTIWID_CHANNEL_ID = "EL_CHANNEL_ID";
    static boolean channelCreated=false;
    
    private void stuffToDoBeforeExitByScreen(){
        // Both sides are lower-cased, so the suffix matches whatever case the stored URL used.
        if(preUrlactual.toLowerCase().endsWith("ALERTAPREVENTIVA_Mapa.html".toLowerCase())){
            wv.loadUrl("javascript:m7cs.onPause();");
        }
    }

	@Override
	public void onResume()  {
		super.onResume();
        if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "onResume ");
        // Runs on every return to the foreground. It reads intent extras, reloads favorites,
        // checks Play Services, alerts (skipped for widget launches), geolocation, page timers and
        // pending messages. It then drops the ACTUALIZAR_PUSHID flag and checks the registration
        // state.
        checkIntentParameters();
        parseFavorites();
        checkPlayServices();
        if(!Boolean.parseBoolean(getIntent().getStringExtra("widgetAPP")))
            gestor.checkAlerta(getIntent());
        checkGeolocationMode();

        startPageScripts(wv);
        clearPUSHNotificationStuff();

        if(!Boolean.parseBoolean(getIntent().getStringExtra("widgetAPP")))
        MostrarMensajesAlUsuarioSiLosHay();
        checkActionWidget();

        if (preferencias.getGCMPreferences(this).contains("ACTUALIZAR_PUSHID")) {
            SharedPreferences.Editor editor = preferencias.getGCMPreferences(this).edit();
            editor.remove("ACTUALIZAR_PUSHID");
            editor.apply();
        }

        checkRegistationOnline();

        // Reloaded so it reflects changes made while the activity was in the background.
        timedalert=preferencias.getTimedAlert(actividad);
	}




    
    private void stuffToDoOnResumeByScreen(){
        if(preUrlactual.toLowerCase().endsWith("ALERTAPREVENTIVA_Mapa.html".toLowerCase())){
            // Resume counterpart of stuffToDoBeforeExitByScreen, run through startPageScripts on
            // each onResume.
            wv.loadUrl("javascript:m7cs.onResume();");
        }
    }
    
    private void clearPUSHNotificationStuff(){

        // Clears the incoming-incident push marker once the app is in front.
        if(prefs.contains("NOTIFICATION_PUSH_INCIDENCIA_ENTRANTE")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("NOTIFICATION_PUSH_INCIDENCIA_ENTRANTE");
            editor.apply();
        }

    }

    
    public void checkGeolocationMode(){

        // Nothing happens without geolocation permission. Normal users get live updates from gl.
        // An agent app instead uses the coordinates stored under LATITUD_ and
        // LONGITUD_PARA_SETEAR_LOCALIZACION when both exist, falling back to the current latitud
        // and longitud.
        if(Permissions.checkGeolocationPermissions(context)) { //si puede requerir localizacion

            if (!prefs.contains("APP_AGENTE_VALIDADA"))//activar geolocalizacion normal
                gl.startUpdateLocation();
            else{
                try {
                    if (!preferencias.getPrefStr("LATITUD_PARA_SETEAR_LOCALIZACION", prefs).equalsIgnoreCase("") &&
                            !preferencias.getPrefStr("LONGITUD_PARA_SETEAR_LOCALIZACION", prefs).equalsIgnoreCase("")) {
                        latitud = preferencias.getPrefStr("LATITUD_PARA_SETEAR_LOCALIZACION", prefs);
                        longitud = preferencias.getPrefStr("LONGITUD_PARA_SETEAR_LOCALIZACION", prefs);
                    }
                    if (Constantes.LOG)
                        Log.i("SECAPP_LOG_LOCATION", "Geo: (" + latitud + "," + longitud + ")");
                    Geocoder geocoder;
                    List<Address> addresses;
                    geocoder = new Geocoder(this, new Locale("es", "ES"));
                    // Asks for up to three addresses with a Spanish locale. A Geocoder I/O error
                    // or unparsable coordinates end in the catch, which shows the slow-connection
                    // toast.
                    addresses = geocoder.getFromLocation(Double.parseDouble(latitud), Double.parseDouble(longitud), 3); // Here we can get address from geocoder
                    for (Address adr : addresses) {
                        // The first address that has a postal code sets every geographic field and
                        // stops the loop; addresses without one are only logged. Missing country
                        // or area parts become empty strings.
                        if (!TextUtils.isEmpty(adr.getPostalCode())) {
                            Log.i("SECAPP_LOG_LOCATION", "PAIS CODE: " + adr.getCountryCode() + " NOMBRE: " + adr.getCountryName() + " getExtraGeolocDataFromGoogle: 1: " + adminarea + " str:" + adr.toString() + " Geo: CP:" + adr.getPostalCode() );
                            postalcode = adr.getPostalCode();
                            localidad = adr.getLocality();
                            countrycode = (!TextUtils.isEmpty(adr.getCountryCode())) ? adr.getCountryCode() : "";
                            adminarea = (!TextUtils.isEmpty(adr.getAdminArea())) ? adr.getAdminArea() : "";
                            subadminarea = (!TextUtils.isEmpty(adr.getSubAdminArea())) ? adr.getSubAdminArea() : "";
                            break;
                        } else {
                            if (Constantes.LOG)
                                Log.i("SECAPP_LOG_LOCATION", "Geo NOK:" + latitud + " " + longitud + " " + adr.getPostalCode() + "  " + adr.getLocality() + " " + adr.getCountryCode() + " " + adr.getSubAdminArea());
                        }
                    }
                } catch (Exception e) {
                    if (Constantes.LOG) Log.e("SECAPP_LOG_LOCATION", "Geocoder NOK:" + e.getMessage());
                    gestor.Toast(getResources().getString(R.string.msg_errorconexionlentaoerror));

                }
            }

        }
    }



    
    private void startPageScripts(WebView wv)
    {
        stuffToDoOnResumeByScreen();
        // The index page's timers are started only when their handles are null, so repeated
        // resumes do not stack intervals; stuffToDoBeforeExit clears them and sets them back to
        // null. They run every 1000, 10000 and 400 ms, and getcpidxtel also runs once right away.
        if(wv.getUrl()!=null && wv.getUrl().endsWith("index.html")) {
            wv.loadUrl("javascript:(function(){if(intervalo_img01==null){intervalo_img01 = setInterval(function(){\ncambio_icono_tel_gps();\n},1000);}if(interval_index_01==null){interval_index_01 = setInterval(function(){\ngetcpidxtel();\n},10000);}if(interval_index_02==null){interval_index_02 = setInterval(function(){\nsendAnimation();\n},400);}getcpidxtel();})()");
        }

    }


    
    public void checkIntentParameters(){

        try {
            
            // When getExtras() is null this throws, and the catch skips every check below.
            // requestCodeAnterior is static, so the same requestCode seen on two resumes in a row
            // clears the start-up message instead of repeating it.
            int requestCodeActual = getIntent().getExtras().getInt("requestCode");
            if(requestCodeAnterior==requestCodeActual)
                mensaje_al_arrancar="";
            requestCodeAnterior = requestCodeActual;

            // These extras are strings read with Boolean.parseBoolean, so only "true" in any
            // letter case turns an action on, and a missing extra counts as false.
            if(Boolean.parseBoolean(getIntent().getStringExtra("ActivarProtocoloRastreo"))){
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Tracking is switched on only when the user accepts the
                        // always-geolocation dialog. On first use an empty LocationList is also
                        // stored as JSON under "localizaciones".
                        if(!preferencias.getGCMPreferences(actividad).contains("protocolo_rastreo"))
                            preferencias.setPref(actividad,"protocolo_rastreo",true);
                        if(!preferencias.getGCMPreferences(actividad).contains("localizaciones"))
                            preferencias.setPref(actividad,"localizaciones",new Gson().toJson(new LocationList()));
                        preferencias.setPref(actividad,"protocolo_rastreo",true);
                        gestor.modal3Botones.dismiss();
                    }
                };
                gestor.requestAlwaysGeolocation(getString(R.string.msg_activate_plpv),getString(R.string.msg_posvisible),getString(R.string.msg_enviarpos_confirm),listener);
            }
            if(Boolean.parseBoolean(getIntent().getStringExtra("MarcarComoAltoRiesgo"))){
                if (!preferencias.getGCMPreferences(actividad).contains("alto_riesgo")) {
                    SharedPreferences.Editor editor = preferencias.getGCMPreferences(actividad).edit();
                    editor.putBoolean("alto_riesgo", true);
                    editor.apply();
                }
                // The high-risk flag is created when missing and then set to true through setPref.
                preferencias.setPref(actividad,"alto_riesgo",true);
            }

            if(Boolean.parseBoolean(getIntent().getStringExtra("DesactivarProtocoloRastreo"))){
                if(!preferencias.getGCMPreferences(actividad).contains("protocolo_rastreo"))
                {
                    SharedPreferences.Editor editor=preferencias.getGCMPreferences(actividad).edit();
                    editor.putBoolean("protocolo_rastreo", false);
                    editor.apply();
                }

                // Deactivation turns off both tracking and the high-risk flag, creating either key
                // if it was missing.
                preferencias.setPref(actividad, "protocolo_rastreo", false);
                if(!preferencias.getGCMPreferences(actividad).contains("alto_riesgo"))
                {
                    SharedPreferences.Editor editor=preferencias.getGCMPreferences(actividad).edit();
                    editor.putBoolean("alto_riesgo", false);
                    editor.apply();
                }

                preferencias.setPref(actividad, "alto_riesgo", false);

            }

            // Rejecting the legal-person request resets the stored profile to 0.
            if(Boolean.parseBoolean(getIntent().getStringExtra("RechazarJuridica")))
                preferencias.guardarIdPerfil(context, 0);
            if(getIntent().getBooleanExtra("Notificacion_Asociacion",false)){
                if(Constantes.LOG) Log.i("SECAPP_LOG_PUSH", "Hola, he entrado aqui");
                // The association and gender-violence extras are real booleans, read with
                // getBooleanExtra rather than parsed strings.
                confirmAsociation(getIntent().getStringExtra("Mensaje"),getIntent().getStringExtra("mailGenera"));
            }
            /* Inicio Modificaciones para el protocolo de Violencia de Genero. */
            if (getIntent().getBooleanExtra("ActivarProtocoloViolenciaGenero", false)) {
                confirmProtocoloViolenciaGenero();
            }
            /* Fin Modificaciones para el protocolo de Violencia de Genero. */

        } catch (Exception e)
        {

        }

    }

    public void checkActionWidget(){
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "checkActionWidget 001");
        if(Boolean.parseBoolean(getIntent().getStringExtra("widgetAPP"))) {
            if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "checkActionWidget 002");
            // A wristband launch broadcasts emergency type 10003 to Intento with the user's
            // e-mail, phone, current coordinates, push id and request id.
            if(Boolean.parseBoolean(getIntent().getStringExtra("pulsera"))){
                if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "checkActionWidget 003 viens de smartband pulsera");
                Intent embIntent = new Intent(context, Intento.class);
                embIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                embIntent.putExtra("tipoEmergencia","10003");
                embIntent.putExtra("email",usuario.getEmail());
                embIntent.putExtra("msg",actividad.getString(R.string.alertaMsg3));
                embIntent.putExtra("latitud",latitud);
                embIntent.putExtra("longitud",longitud);
                embIntent.putExtra("tlf",usuario.getTelefono_propio());
                embIntent.putExtra("pushid",actividad.getPUSHID());
                embIntent.putExtra("idpeticion", usuario.getIdPeticion());
                // Request code 9911 with FLAG_CANCEL_CURRENT drops any older pending intent for
                // that code, so the current extras are the ones sent. A cancelled intent is only
                // logged.
                PendingIntent piEmergencia = PendingIntent.getBroadcast(context,
                        9911,
                        embIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "checkActionWidget 006");
                try {
                    piEmergencia.send();
                    if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "checkActionWidget 007");
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "checkActionWidget 008");
                }

            }else {
                if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "checkActionWidget 009");
                // Action id 5 opens M7Pass.html, and other positive ids do nothing. Without an
                // action id, the widget's incident type, 10003 by default, goes to
                // emergenciaDesdeWidget.
                int idAccionWidget = getIntent().getIntExtra("widgetAPP_idaccion", 0);
                if(idAccionWidget>0) {
                    switch (idAccionWidget) {
                        case 5:
                            loadURL(prefijoficheroslocales + "M7Pass.html");
                    }
                }else{
                    emergenciaDesdeWidget(getIntent().getIntExtra("widgetAPP_tipo_incidencia", Integer.parseInt("10003")));
                }
            }
        }
    }

    /**
	 * Función llamada al parar la acividad
	 */
	@Override
	public void onStop()  {
		super.onStop();
        if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "onStop");
		
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actividad_ppal, menu);
		return true;
	}

    //Tratamiento de imagenes y video
    public File getPublicAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the album already exists, so the "not created" toast
        // shows for an existing album too. The File is returned either way.
        if (file.mkdirs()) {
            Toast.makeText(getApplicationContext(), file.getAbsolutePath()+" created", Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(getApplicationContext(), "Directory not created", Toast.LENGTH_LONG).show();
        }
        return file;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "" + requestCode);
        super.onActivityResult(requestCode, resultCode, intent);

        // Code 1 returns the chosen Uri to the WebView, or null when the result was not OK or had
        // no intent.
        if(requestCode==FILECHOOSER_RESULTCODE)
        {
            if (null == mUploadMessage) return;
            Uri result = null;

            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }
            // Devolver el resultado al webview y liberar el callback
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }

        // After a photo capture, the picture is added to the gallery and a gallery pick with code
        // 3 follows; its result makes the preview. On agente_incidencia.html the agent file is
        // used, otherwise the fixed media path.
        if(requestCode==IMAGECAPTURE_RESULTCODE) {

            //agente incidencia

            if(wv.getUrl().endsWith("agente_incidencia.html")){

                galleryAddPic(archivoAgente);

            }else {
                galleryAddPic(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MEDIADIR + "/" + MEDIAFILENAME);
            }
            //Activamos Intent para seleccionar el archivo guardado
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            actividad.startActivityForResult(pickImageIntent, FILECHOOSER_RESULTCODECOMPATKITKAT);
            //En el resultado de este se gestionan las imagenes
        }

        // The captured video is handed to the media scanner so the video picker (code 5) can list
        // it.
        if(requestCode==VIDEOCAPTURE_RESULTCODE) {
            //agente incidencia
            Uri contentUri = Uri.fromFile(new File(videoAgente));
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));

            //Activamos Intent para seleccionar el archivo guardado
            Intent pickVideoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            actividad.startActivityForResult(pickVideoIntent, FILECHOOSER_VIDEO);
        }

        if(requestCode==FILECHOOSER_VIDEO) {
            // A video pick appends the picked path to the agent video list.
            seleccionarVideoAgente(intent);
        }

        //aqui galeria
        if(agentePicker != 1) {
            //Una vez se ha hecho/buscado la foto se llama a éste metodo con el path de la imagen como variable
            if (requestCode == FILECHOOSER_RESULTCODECOMPATKITKAT) {
                // Code 3 results go to the agent list on the agent incident page, and to the
                // single-image preview elsewhere. With agentePicker 1 they always go to the agent
                // list.
                if (wv.getUrl().endsWith("agente_incidencia.html")) {
                    seleccionararchivoAgente(intent);
                } else {
                    seleccionararchivo(intent);
                }
            }
        }else{
            if(requestCode==FILECHOOSER_RESULTCODECOMPATKITKAT){
                if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "seleccionararchivoAgente");
                seleccionararchivoAgente(intent);
            }
        }

    }

    //comprobar compatibilidad
    @SuppressWarnings("ConstantConditions")
    private void activarAceleracion(){
        // Both branches set the same flag, so hardware acceleration is asked for from API 11 on.
        // The WebView itself gets no layer from KitKat on and a software layer on API 11 to 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            wv.setLayerType(View.LAYER_TYPE_NONE, null);
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    //comprobar si se han mostrado todos los mensajes al usuario
    public void MostrarMensajesAlUsuarioSiLosHay()
    {
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "MostrarMensajesAlUsuarioSiLosHay gestor.MostrarMensaje():"+gestor.MostrarMensaje());

        // The modal is shown on the UI thread. A worker thread then reports the message as read:
        // IDENTIFICADOR comes from the intent extras (0 when the key is missing), and the hash is
        // SHA-256 over the read-notification key, that id and the push id.
        if(gestor.MostrarMensaje()){
            runOnUiThread(new Runnable() {
                public void run() {

                    gestor.MensajeModal("M7 Citizen Security", gestor.getMensaje());

                    //Encontrar el id del mensaje y llamar a la consulta para marcar el mensaje como leido
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                int idmsg=ActividadPpal.this.getIntent().getExtras().getInt("IDENTIFICADOR");
                                String hash = Gestor.sha256_listado(Constantes.CLAVE_CIFRADO_LECTURANOTIFICACIONES+idmsg+actividad.getPUSHID());
                                // GET to URL_BASE/msgvisto/<id>/<pushid>/<hash>/<language>.json.
                                // Null extras or network failures are only printed.
                                Constantes.callHttpGet(Constantes.URL_BASE+"/msgvisto/"+idmsg+"/"+actividad.getPUSHID()+"/"+hash+"/"+LangUtils.getIdIdioma(actividad)+".json");
                            }catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }).start();

                }
            });
        }

    }

    //emergencia desde widget
    public void emergenciaDesdeWidget(int tipo){
        // Only types 10003 and 10004 prepare a message. Each copies the user e-mail, its alert
        // text and the current coordinates into the static fields, then asks the Gestor for the
        // emergency geolocation. Other types do nothing.
        if (actividad.isRegistered()) {
            if (tipo == Integer.parseInt("10003")) {
                Tipo = "10003";
                email = usuario.getEmail();
                texto = actividad.getString(R.string.alertaMsg3);
                lat = latitud;
                lon = longitud;
                gestor.requestGeolocEmergencia();
            } else if (tipo == Integer.parseInt("10004")) {
                Tipo = "10004";
                email = usuario.getEmail();
                texto = actividad.getString(R.string.alertaMsg4);
                lat = latitud;
                lon = longitud;
                gestor.requestGeolocEmergencia();
            }
        }else{
            Bundle b=new Bundle();
            // Unregistered users get a notice with option set 2 instead of an emergency send.
            gestor.ModalConOpciones(actividad.getString(R.string.txt_aviso),actividad.getString(R.string.msg_nohayregistro),b,2);
        }
    }


    /**
     * Carga la lista de favoritos guardada en preferencias
     */
    public void parseFavorites(){
        // When nothing is stored, the default "0" is parsed. Any parse error, or a null result
        // reaching getList(), is swallowed, and favorites keeps whatever the assignment left.
        String favoritesJson = preferencias.getFavPreferences(ActividadPpal.actividad)
                .getString("favorites", "0");
        Gson gson=new Gson();
        try{
           ActividadPpal.favorites = gson.fromJson(favoritesJson, FavoritesList.class);
            for (int i = 0; i < favorites.getList().size(); i++) {
                Log.i("SECAPP_LOG_GENERAL", "Favs: " + favorites.getList().get(i).getNombre_ca());
            }
            Log.i("SECAPP_LOG_GENERAL", "Favs: " + favorites.getList().size() + " " + favorites);
        } catch(Exception e)
        {
        }
    }
    //Mostrar mensaje sin botones
    public void MostrarMensajesAlUsuarioSiLosHaySinBotones()
    {
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "MostrarMensajesAlUsuarioSiLosHaySinBotones gestor.MostrarMensaje():" + gestor.MostrarMensaje());

        // Same check as MostrarMensajesAlUsuarioSiLosHay, but the modal has no buttons and no read
        // report is sent. cerrarMensajesAlUsuarioSiLosHaySinBotones closes it.
        if(gestor.MostrarMensaje()){
            runOnUiThread(new Runnable() {
                public void run() {

                    gestor.MensajeModalSinBotones("M7 Citizen Security", gestor.getMensaje());

                }
            });
        }
    }
    public void cerrarMensajesAlUsuarioSiLosHaySinBotones()
    {
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "cerrarMensajesAlUsuarioSiLosHaySinBotones");

        runOnUiThread(new Runnable() {
            public void run() {
            gestor.cierramensajeModalSinBotones();
            }
        });
    }

    //activar mensajeria push
    public static void activarMensajeriaPush(final Context context, final boolean forzarEnvioPUSHID)
    {
        // Runs on a new thread, so callers in onCreate and in the profile flow are not blocked by
        // the Firebase lookup or the server call.
        Log.i("SECAPP_LOG_GENERAL", "activarMensajeriaPush");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("SECAPP_LOG_GENERAL", "dentro de activarMensajeriaPush");
                    Boolean push_noenviado = preferencias.getPrefBoolean(context, "pushid_no_enviado");
                    Log.i("SECAPP_LOG_GENERAL", "push_noenviado " + push_noenviado);
                    Log.i("SECAPP_LOG_GENERAL", "push_noenviado " + forzarEnvioPUSHID);
                    // Work happens only when pushid_no_enviado is true or the caller forces it. A
                    // null Firebase token stops here, and any exception is logged.
                    if (push_noenviado || forzarEnvioPUSHID) {
                        if (Constantes.LOG)
                            Log.i("SECAPP_LOG_PUSH", "activarMensajeriaPush");
                        regid = preferencias.getRegistrationId(context);
                        String currentToken = FirebaseInstanceId.getInstance().getToken();
                        if (Constantes.LOG)
                            Log.i("SECAPP_LOG_PUSH", "PUSHID Firebase Obtenido: " + currentToken);
                        if (Constantes.LOG) Log.i("SECAPP_LOG_PUSH", "PUSHID Almacenado:         " + regid);
                        if(currentToken!=null) {
                            // With no stored id the token is adopted and sent by
                            // registerInBackground. regid must be set first, because that task
                            // reads the static field on its worker thread.
                            if (regid.isEmpty()) {
                                regid = currentToken;
                                registerInBackground(context);
                            } else if (!regid.equals(currentToken)) {
                                // A changed token is reported with the old and new ids. It is
                                // stored, and the pending flag cleared, only when the server
                                // accepts. An unchanged token needs nothing.
                                if (sendUpdatedPushIdToBackend(regid, currentToken)) {
                                    if (Constantes.LOG)
                                        Log.i("SECAPP_LOG_PUSH", "Registro de FCM/GCM ha cambiado y registro ok: " + currentToken);
                                    regid = currentToken;
                                    preferencias.storeRegistrationId(context, currentToken);
                                    preferencias.setPref(context, "pushid_no_enviado", false);
                                } else {
                                    if (Constantes.LOG)
                                        Log.i("SECAPP_LOG_PUSH", "Registro de FCM/GCM ha cambiado pero no se ha podido registrar: " + regid);
                                }

                            } else {
                                if (Constantes.LOG)
                                    Log.i("SECAPP_LOG_PUSH", "Registro de FCM/GCM: " + regid);
                            }
                        }

                    }
                } catch (Exception e) {
                    if (Constantes.LOG)
                        Log.d("SECAPP_LOG_PUSH", "ERROR activarMensajeriaPush " + e.getMessage());
                }

            }
        }).start();
    }

    //cargar la siguiente pantalla
    public void storeLangAndLoadNextScreen(int ididioma) {
        // The language is applied and stored first. Without a front id in Frontal.ID the city list
        // comes next; otherwise the UID is handled and the profile choice is shown.
        setearIdioma(ididioma);
        preferencias.guardarIdIdioma(context, ididioma);

        if (Frontal.ID == 0) {
            gestor.showSelectCities(wv);
        }else{
            Gestor.manageUID(getApplicationContext());
            gestor.showSeleccionarPerfilUsuario(wv);
        }


    }

    public void storeCityAndLoadNextScreen(int idfrontalindex) {

        // Fast mode is read before anything changes. Frontal.ID, when set, overrides the chosen
        // index.
        boolean isActiveFastMode = preferencias.isChangeFrontalAllowed(context);
        int oldFrontal=idfrontal;
        int newFrontal=idfrontalindex;
        if (Frontal.ID!=0)
            newFrontal=Frontal.ID;

        preferencias.storeIdFrontal(context,newFrontal);
        idfrontal=newFrontal;
        // The old id is passed so that URLs already rewritten with it are rewritten again with the
        // new id. With an old id of 0, the {IDFRONTAL} token is replaced instead.
        setFrontalInURLs(context, oldFrontal);

        if (!isActiveFastMode)
            Gestor.manageUID(getApplicationContext());
        // Outside fast mode, choosing front 34 turns on front changing for later choices. In fast
        // mode the UID step is skipped and the home screen is reloaded directly.
        if(newFrontal==34 && !isActiveFastMode) {
            preferencias.allowchangeFrontal(context);
        }

        if(!isActiveFastMode)
            gestor.showSeleccionarPerfilUsuario(wv);
        else {
            gestor.showHome(wv,true);
        }



    }

    public void guardarPerfilUsuarioCargarSiguientePantalla(int idperfil){
        // Saving a profile forces a push-ID check even when the last send succeeded, then shows
        // the next screen.
        preferencias.guardarIdPerfil(context, idperfil);
        activarMensajeriaPush(context, true);
        gestor.showEnvio2Plano(wv);


    }

    public int getIdPerfil(){
        // Returns 0 when reading the profile throws.
        int idperfil = 0;
        try {
            idperfil = preferencias.getIdPerfil(context);
        }
        catch(Exception e){
        }
        return idperfil;
    }

    public void setearIdioma(int ididioma){
        setAppLanguage(ididioma);
    }

    public void validaAppAgente(final int identifier_patrulla) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs=preferencias.getGCMPreferences(actividad);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("APP_AGENTE_VALIDADA", true);
                editor.putInt("identificador_patrulla",identifier_patrulla);
                editor.commit();
                gestor.modal3Botones.dismiss();
                gestor.MensajeAgenteActivado();
            }
        };
        gestor.requestAlwaysGeolocation(getString(R.string.msg_activate_agent_mode), null, null, listener);

    }

    public void validaAppControl() {
        // Marks the control app as validated; commit writes synchronously.
        prefs = preferencias.getGCMPreferences(actividad);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("APP_CONTROL_VALIDADA", true);
        editor.commit();
    }

    public String[] getRequiredPermissions(){
        String[] perm = {"android.permission.RECORD_AUDIO"};
        return perm.clone();
    }


    /**
     * @param mCurrentPhotoPath:
     * send a image in gallery
     */
    private void galleryAddPic(String mCurrentPhotoPath) {
        // noExit is set because the gallery pick started right after this would otherwise make
        // onPause finish the activity. The image is added to MediaStore and a media-scan broadcast
        // for its file Uri is sent; a missing file is only printed.
        noExit=true;
        File imgFileOrig = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(imgFileOrig);
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), imgFileOrig.getAbsolutePath(),
                    imgFileOrig.getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        System.out.println("galleryAddPic :" + contentUri.toString());
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    //Método que llama al metodo para generar la miniatura de la imagen seleccionada de la galeria del usuario
    public void seleccionararchivo(Intent intent){
        if(intent!=null){
            if(intent.getData()!=null){
                Uri imageFileUri =intent.getData();
                // getPath returns null when the Uri has no DATA row. A null path then fails inside
                // the thumbnail method, whose catch logs it.
                ficheroSeleccionado = getPath(imageFileUri);
                generarThumbnailFotografiaSeleccionada();
            }
        }
    }

    public void seleccionararchivoAgente(Intent intent){
        if(intent!=null){
            if(intent.getData()!=null){
                Uri imageFileUri =intent.getData();
                String imagen = getPath(imageFileUri);
                System.out.println("IMAGEN GUARDADA: " + imagen);
                // Each pick appends, and the newest entry is what
                // generarThumbnailFotografiaSeleccionadaAgente previews.
                imagenesAgente.add(imagen);
                System.out.println("ARRAY IMAGENES: " + imagenesAgente.get(imagenesAgente.size() - 1));
                generarThumbnailFotografiaSeleccionadaAgente();
            }
        }
    }

    public void seleccionarVideoAgente(Intent intent){
        if(intent!=null){
            if(intent.getData()!=null){
                Uri videofileUri = intent.getData();
                String video = getPath(videofileUri);
                if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "seleccionvideoAgente: "+videofileUri);
                if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "seleccionvideoAgente: "+video);
                // Videos are appended without a preview, and a null path is stored as null.
                videosAgente.add(video);
            }
        }
    }

    //Método que genera y muestra la miniatura la imagen seleccionada en la ventana main
    public void generarThumbnailFotografiaSeleccionada(){
        try {

            Bitmap imgPreview = BitmapFactory.decodeFile(ficheroSeleccionado);
            int originalwidth = imgPreview.getWidth();
            int originalHeight = imgPreview.getHeight();
            // The width is fixed at 300 and the height keeps the aspect ratio, computed on a ×100
            // scale and floored. For 1200×900: fwd = 30000/1200 = 25, fhw = 22500, factor = 225,
            // so the preview is 300×225.
            int relwh = 300*100;
            double fwd = (double) relwh/originalwidth;
            double fhw = fwd * originalHeight;
            double factor = (fhw/100);
            int finalH = (int)Math.floor(factor);
            if(Constantes.LOG)Log.w("SECAPP_LOG_GENERAL", "La ruta de la imagen es:"+ficheroSeleccionado+ " 300x"+finalH+" original:"+originalwidth+"x"+originalHeight+" relwh:"+fwd);
            //Redimensionar a 300 de ancho por proporcion de alto
            imgPreview = Bitmap.createScaledBitmap(imgPreview, 300, finalH, false);
            //convertir a base64
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 100, then base64 so it can be put inline as a data URI.
            imgPreview.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArrayImageCompressBase64 = baos.toByteArray();
            String encodedBase64 = Base64.encodeToString(byteArrayImageCompressBase64, Base64.DEFAULT);
            //enviar a webview
            String out="<img src=\"data:image/jpeg;base64," + encodedBase64 + "\" alt=\"\" />";
            // Base64.DEFAULT inserts line breaks, and a raw line break inside the single-quoted
            // JavaScript string would end the script. Tabs and line breaks therefore become
            // spaces.
            out=out.replaceAll("[\\t\\n\\r]+"," ");
            // jQuery shows the caption and thumbnail containers, then puts the img tag into
            // #thumb_imagen.
            String strmyimg = "javascript:(function(){  $('#txtimgselec').show();  $('#thumb_imagen').show();  $('#thumb_imagen').html('"+out+"');})()";
            wv.loadUrl(strmyimg);

        } catch (Exception e) {
            Log.w("SECAPP_LOG_GENERAL", "Error generando thumbail de imagen: ");
            e.printStackTrace();
        }
    }

    public void generarThumbnailFotografiaSeleccionadaAgente(){
        try {
            // Previews the newest agent image with the same 300-pixel scaling, passing the img tag
            // to the page's showAgentePrevia. An empty list throws and is logged.
            String imagenUrl = imagenesAgente.get(imagenesAgente.size() - 1);
            Bitmap imgPreview = BitmapFactory.decodeFile(imagenUrl);
            int originalwidth = imgPreview.getWidth();
            int originalHeight = imgPreview.getHeight();
            int relwh = 300*100;
            double fwd = (double) relwh/originalwidth;
            double fhw = fwd * originalHeight;
            double factor = (fhw/100);
            int finalH = (int)Math.floor(factor);
            if(Constantes.LOG)Log.w("SECAPP_LOG_GENERAL", "La ruta de la imagen es:"+imagenUrl+ " 300x"+finalH+" original:"+originalwidth+"x"+originalHeight+" relwh:"+fwd);
            //Redimensionar a 300 de ancho por proporcion de alto
            imgPreview = Bitmap.createScaledBitmap(imgPreview, 300, finalH, false);
            //convertir a base64
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            imgPreview.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArrayImageCompressBase64 = baos.toByteArray();
            String encodedBase64 = Base64.encodeToString(byteArrayImageCompressBase64, Base64.DEFAULT);
            //enviar a webview
            String out="<img src=\"data:image/jpeg;base64," + encodedBase64 + "\" alt=\"\" />";
            out=out.replaceAll("[\\t\\n\\r]+"," ");
            String strmyimg = "javascript:showAgentePrevia('"+out+"')";
            wv.loadUrl(strmyimg);
            Log.i("SECAPP_LOG_GENERAL", "Imagen array: " + imagenesAgente.get(imagenesAgente.size() - 1));

        } catch (Exception e) {
            Log.w("SECAPP_LOG_GENERAL", "Error generando thumbail de imagen: ");
            e.printStackTrace();
        }
    }

    //Función que llamada desde web view permite enviar el mensaje de emergencia con/sin imagen seleccionada
    public void enviarIncidencia(){
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "En envia incidencia actividadppal");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Runs on a worker thread. It passes the normal and KitKat form URLs, the
                    // selected file and the WebView to the Gestor. Failures are only logged.
                    gestor.enviarIncidencia(Constantes.urlform_incidencias, ficheroSeleccionado,wv, Constantes.urlform_incidencias_kitkat);
                }catch(Exception e){
                    Log.e("SECAPP_LOG_GENERAL", String.valueOf(e.getMessage()));
                }

            }

        }).start();

    }

    public void enviarIncidenciaAgente(){
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "En envia incidencia actividadppal");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // All agent images and videos gathered so far go in one send to the backend's
                    // external send endpoint.
                    gestor.enviarIncidenciaAgente(Constantes.BACKEND + "/external/send/1/YOUR_API_TOKEN", imagenesAgente, videosAgente, wv, Constantes.urlform_incidencias_kitkat);
                }catch(Exception e){
                    Log.e("SECAPP_LOG_GENERAL", String.valueOf(e.getMessage()));
                }

            }

        }).start();

    }

    public void enviarIncidenciaAutorizada(final String datos){
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "En envia incidencia de busqueda de persona actividadppal");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Same as enviarIncidencia, with the page-supplied datos string passed through
                    // to the Gestor.
                    gestor.enviarIncidenciaAutorizada(Constantes.urlform_incidencias, ficheroSeleccionado,wv, Constantes.urlform_incidencias_kitkat, datos);
                }catch(Exception e){
                    Log.e("SECAPP_LOG_GENERAL", String.valueOf(e.getMessage()));
                }

            }

        }).start();

    }

    public void enviarMensajeIncidencia(boolean baliza)
    {
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "En envia incidencia actividadppal");
        sendEmergencyMessage(baliza);
    }

    public static void enviarMensajeIncidenciaPush()
    {
        // Prepares a type 10005 message from the current coordinates, with no text and no image,
        // then sends it as a beacon message.
        Tipo= "10005";
        email=usuario.getEmail();
        lat=latitud;
        lon=longitud;
        texto="";
        ficheroSeleccionado=null;
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "En envia incidencia actividadppal");
        sendEmergencyMessage(true);
    }

    public static void sendEmergencyMessage(final boolean baliza)
    {

        // When GeoLocListener.isPreventiva is set, the preventive alert is cancelled before the
        // beacon send starts on its own thread.
        if (GeoLocListener.isPreventiva) cancelAlertaPreventiva();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    gestor.enviarIncidenciaBaliza(Constantes.urlform_mensajeincidencia_baliza, ficheroSeleccionado, wv, null, baliza);
                }catch(Exception e){
                    Log.e("SECAPP_LOG_GENERAL", String.valueOf(e.getMessage()));
                }

            }

        }).start();

    }

    //vincular emaails
    public void vincularEmail(String emailVinculado){

        preferencias.getUsuario(getApplicationContext());
        String emailGenera = usuario.getEmail();

        // Linking to one's own e-mail is ignored. Otherwise a 64-character token is drawn with
        // SecureRandom from 62 letters and digits.
        if(!emailVinculado.equals(emailGenera))
        {
            SecureRandom rng = new SecureRandom();
            String characters="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            int length = 64;
            StringBuilder text= new StringBuilder(length);
            for(int i=0; i<length; i++)
                text.append(characters.charAt(rng.nextInt(characters.length())));

            String cadena=text.toString();

            String huella = gestor.md5(Constantes.CLAVE_CIFRADO+usuario.getEmail().toLowerCase().replaceAll("[^A-Za-z0-9]", ""));
            String uid=actividad.getPUSHID();

            // The fingerprint is also stored on serviceIntent, where startModoBaliza reads it as
            // "hash".
            serviceIntent.putExtra("hash",huella);
            String urlreal=Constantes.urlform_vinculacion+LangUtils.getIdIdioma(actividad)+"/"+huella+"/"+uid+".json?cadena="+cadena+"&email="+Uri.encode(emailVinculado)+"&emailGenera="+Uri.encode(emailGenera)+"&arq=1";
            gestor.enviarVincluacionEmail(emailVinculado, wv, urlreal);
        }
    }

    //delete vinculaciones emaails
    public void deleteVinculation(String emailDeletear, int tipo){

        String email = preferencias.getUsuario(getApplicationContext()).getEmail();
        // Uses the same fingerprint scheme as vincularEmail. tipo is forwarded as a query
        // parameter.
        String huella = gestor.md5(Constantes.CLAVE_CIFRADO+usuario.getEmail().toLowerCase().replaceAll("[^A-Za-z0-9]", ""));
        String uid=actividad.getPUSHID();
        String urlreal=Constantes.url_deleteVinculation+LangUtils.getIdIdioma(actividad)+"/"+huella+"/"+uid+".json?emailDeletear="+Uri.encode(emailDeletear)+"&email="+Uri.encode(email)+"&arq=1&tipo="+tipo;
        gestor.deletearVinculacionEmail(email,wv,urlreal);

    }
    //aceptar vinculacion emaails
    public void acceptVinculation(int acepta, String emailGenera){

        String email = preferencias.getUsuario(getApplicationContext()).getEmail();
        String huella = gestor.md5(Constantes.CLAVE_CIFRADO+email.toLowerCase().replaceAll("[^A-Za-z0-9]", ""));
        String uid=actividad.getPUSHID();
        // acepta is 1 to accept and 0 to reject, as sent by confirmAsociation's two buttons.
        String urlreal=Constantes.url_acceptVinculation+LangUtils.getIdIdioma(actividad)+"/"+huella+"/"+uid+".json?email="+Uri.encode(email)+"&arq=1&acepta="+acepta;
        gestor.aceptarVinculacion(email,wv,urlreal);
    }

    //Env registro
    public void enviaRegistro(Usuario usuario)
    {
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "En envia registro actividadppal");
        // An empty e-mail stops with a toast. Otherwise a buttonless modal with info_msg_013 stays
        // up while gestor.enviarRegistro runs and is closed afterwards.
        if (!usuario.getEmail().isEmpty()) {
            mensaje_al_arrancar=getResources().getString(R.string.info_msg_013);

            MostrarMensajesAlUsuarioSiLosHaySinBotones();

            final String url= Constantes.urlform_registro+LangUtils.getIdIdioma(actividad)+".htm";
            int resultado = gestor.enviarRegistro(usuario, wv, url);
            cerrarMensajesAlUsuarioSiLosHaySinBotones();
            // Result 1 keeps the user as the pending request and opens the registration-sent page.
            // 2 means the e-mail is already registered, and any other value means registration
            // failed.
            if(resultado==1) {

                ActividadPpal.usuario=usuario;
                preferencias.setUsuarioParaSolicitudRegistro(getApplicationContext(), usuario);
                final String LangUrl = Constantes.PREFIJO_FILE_ES+Constantes.URL_REGISTROENVIADO;
                if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "Idioma del registro: "+LangUtils.getIdIdioma(actividad)+" url final: "+LangUrl);

                loadURL(LangUrl);
            }
            else if(resultado==2){
                gestor.Toast(getResources().getString(R.string.msg_registrorepetido));
            }else{
                gestor.Toast(getResources().getString(R.string.msg_noregistrado));
            }
        }
        else gestor.Toast(getResources().getString(R.string.msg_emailobligatorio));

    }
    
	
	public void validarCodigoYMostrarMensaje(String codigo,boolean forzar){
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "validarCodigoYMostrarMensaje INI");
        String msg="";
        SharedPreferences.Editor editor = preferencias.getGCMPreferences(this).edit();
        boolean ok = gestor.coincideCodigoValidacion(codigo);
        msg=getResources().getString(R.string.msg_registroerror);
		// By operator precedence this is (non-null and six characters and matching) OR forzar, so
		// forcing skips every check.
		if(codigo!=null && codigo.length()==6 && ok || forzar) {
            if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "validarCodigoYMostrarMensaje forzada:"+forzar+" o correcto");
			msg=getResources().getString(R.string.msg_registrocompletado);
            // On success the temporary e-mail becomes the confirmed one and the main page loads.
            confirmarRegistroEnApp(editor);
            if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "validarCodigoYMostrarMensaje msg:"+msg);
            MostrarMensajesAlUsuarioSiLosHay();
            loadURL(Constantes.PREFIJO_FILE_ES+Constantes.URL_PRINCIPAL);
		} else {
            // On failure the confirmed e-mail is blanked, so isRegistered returns false.
            editor.putString("usuario_email", "");
            editor.commit();

        }
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "validarCodigoYMostrarMensaje FIN "+msg);
        mensaje_al_arrancar=msg;

        MostrarMensajesAlUsuarioSiLosHay();

	}

    private void confirmarRegistroEnApp(SharedPreferences.Editor editor) {
        // Copies usuario_email_temporal into usuario_email and into the in-memory user, which
        // confirms the registration locally.
        final String email = preferencias.getPrefStr("usuario_email_temporal", ActividadPpal.prefs);

        editor.putString("usuario_email", email);
        editor.apply();

        // establecer email recien reactivado
        usuario.setEmail(email);
    }

    public boolean isRegistered() {

        SharedPreferences prefs = preferencias.getGCMPreferences(this);
        String prefMail = preferencias.getPrefStr("usuario_email", prefs);
        // Registration is judged only by a non-empty confirmed e-mail in the GCM preferences.
        return !prefMail.isEmpty();
    }


    public boolean isRequestingRegister() {

        SharedPreferences prefs = preferencias.getGCMPreferences(this);
        String prefMailTemp = preferencias.getPrefStr("usuario_email_temporal", prefs);
        // A pending request is judged only by a non-empty temporary e-mail.
        return !prefMailTemp.isEmpty();
    }

    public void clearRegister()
    {
        // Clears the confirmed e-mail, the temporary e-mail and the request id, so both checks
        // above return false.
        preferencias.setPref(actividad, "usuario_email", "");
        preferencias.setPref(actividad, "usuario_email_temporal", "");
        preferencias.setPref(actividad, "perfil_idpeticion", "");
    }

    public void checkRegistationOnline() {

            // Called on every onResume. It refreshes the UID and lets the Gestor finish a pending
            // registration.
            Gestor.manageUID(getApplicationContext());
            gestor.checkRegisterIsFinished();

    }

    public void setAppLanguage(int ididioma) {
        // Sets the JVM default locale and updates the base context's resources, so later getString
        // calls return the new language.
        Locale loc = new Locale(LangUtils.getIsoIdiomaFromId(ididioma));
        Locale.setDefault(loc);
        Configuration config = new Configuration();
        config.locale = loc;
        getBaseContext().getResources().updateConfiguration(
                config,
                getBaseContext().getResources().getDisplayMetrics()
        );

        // Also stores the ISO code, which comprobarActualizacionesDeContenido passes to the
        // Gestor, and saves the language id.
        isoidioma = LangUtils.getIsoIdiomaFromId(ididioma);
        prefijoficheroslocales =Constantes.PREFIJO_FILE;
        preferencias.guardarIdIdioma(context, ididioma);

        if(Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "setAppLanguage cambiando idioma a id:"+ididioma+" iso:"+isoidioma);

    }

    public String calcularHashListadoPersonas() {
        // SHA-256 over a fixed prefix, the push id and the lower-cased confirmed e-mail.
        String email = preferencias.getPrefStr("usuario_email", prefs).toLowerCase();

        String hashStr = "HASH_SALT_PLACEHOLDER" + actividad.getPUSHID() + email;
        return Gestor.sha256_listado(hashStr);
    }

    public void setAppLatLng(Location loc) {
        // Stores the coordinates as strings and keeps the Location itself in loctmp.
        latitud=loc.getLatitude()+"";
        longitud=loc.getLongitude()+"";
        loctmp=loc;
    }

    /**
     * Helper to get the real path from it Uri
     */
    public String getPath(Uri contentUri) {
        // Queries MediaStore's DATA column for the Uri and returns the first row's path. It
        // returns null when there is no cursor or no row, and the cursor is closed in both cases.
        String [] proj={ MediaStore.Images.Media.DATA };
        Cursor cursor = this.getContentResolver().query( contentUri,
                proj, // Which columns to return
                null,       // WHERE clause; which rows to return (all rows)
                null,       // WHERE clause selection arguments (none)
                null); // Order-by clause (ascending by name)
        String result=null;
        if(cursor!=null)
        if (cursor.moveToFirst()) {
            int column_index =  cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            result= cursor.getString(column_index);
        }
        if(cursor!=null) cursor.close();

        return result;
    }

    /**
     * Inicia el servicio de baliza con los datos del serviceIntent
     */
    public void startModoBaliza(){
        // Reads beacon id, hash and preventive flag (false when missing) from the shared
        // serviceIntent and hands them to Gestor.checkBeaconService.
        String idBaliza= serviceIntent.getStringExtra("idBaliza");
        String hash= serviceIntent.getStringExtra("hash");
        boolean isPreventiva=serviceIntent.getBooleanExtra("isPreventiva",false);

        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL","ActividadPpal: startModoBaliza: isPreventiva:"+isPreventiva);
        if(Constantes.LOG)Log.d("SECAPP_LOG_GENERAL", "ActividadPpal: startModoBaliza: Iniciando  (idBaliza) AP: " + serviceIntent.getStringExtra("idBaliza"));
        if(Constantes.LOG)Log.d("SECAPP_LOG_GENERAL", "ActividadPpal: startModoBaliza: Iniciando  (idBaliza) AP: " + serviceIntent.getStringExtra("hash"));
        if(Constantes.LOG)Log.d("SECAPP_LOG_GENERAL", "ActividadPpal: startModoBaliza: Iniciando baliza");
        Gestor.checkBeaconService(actividad,idBaliza,hash,isPreventiva);
    }

    public void stuffToDoBeforeExit(){
        
        // gl can be null when the widget path skipped creating it.
        if(gl!=null)gl.stopUpdateLocation();


        // Clears the three index timers and sets their handles to null, so startPageScripts can
        // start them again on the next resume.
        wv.loadUrl("javascript:(function(){" +
                "clearInterval(intervalo_img01);" +
                "intervalo_img01=null;"+
                "clearInterval(interval_index_01);" +
                "interval_index_01=null;"+
                "clearInterval(interval_index_02);" +
                "interval_index_02=null;"+
                "})()");
        
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id)
        {
            case(R.id.action_settings): {
                // Settings shows the version name in a toast, with a fallback text if the package
                // lookup fails. Exit runs the same cleanup as onPause before finishing. Every item
                // returns true.
                String version="Versió no trobada";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Toast.makeText(this,"Seguretat Ciutadana\nVersió: "+version, Toast.LENGTH_LONG).show();
                return true;
            }
            case (R.id.exit):
            {
                stuffToDoBeforeExit();
                finish();
                break;
            }
        }
        return true;
    }

    public String getVersionAPPSC(){
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;

            Log.i("SECAPP_LOG_GENERAL", "getVersionAPPSC versionName: "+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


	public String getTelefonoSegunCodigoPostalActual(int posicion){

        // Looks up the string resource cp_<postalcode>_<countrycode>, splits it on ';' and picks
        // entry posicion. With a resource "A;B", posicion 1 gives "B" and posicion 2 falls into
        // the catch and gives "0". A missing resource also gives "0".
        String telefono = getStringResourceByName("cp_"+postalcode+"_"+countrycode);
        String[]t=null;
        try {
            t = telefono.split(";");
            telefono=t[posicion];
        }catch (Exception e)
        {
            telefono="0";
        }

        //FR gestion de telefono
        if(countrycode.equals("FR") && telefono=="0"){
            // When the lookup fell back to the literal "0": France gives 17 for posicion 0 and a
            // label otherwise, and Italy gives 112 for posicion 0 and a Carabinieri label
            // otherwise.
            if(posicion==0)telefono = "17";
            else telefono = "Police<br/>nationale";
        }
        //IT codigo de telefono
        else if(countrycode.equals("IT") && telefono=="0"){
            if(posicion==0)telefono = "112";
            else telefono = "112<br>Carabinieri";
        }
        return telefono;
	}


    public String getCountryCode(){
        // Returned lower-cased, so "ES" comes back as "es".
        return countrycode.toLowerCase();
    }


    /**
     * Este metodo obtiene el area en la que esta el usuario y retorna el telefono de ese area
     */
    public String getPoliciaAdminArea(){
        // Returns "number;label", defaulting to 112;policia_mossos. In Spain the lower-cased
        // subadminarea decides, so "Vizcaya" matches. Catalan provinces keep the default, Basque
        // provinces give 112;ertzaintza, Navarra its own number, and any other province
        // 062;guardia_civil. An empty area keeps the default.
        String telefono = "112;policia_mossos";

        try {
            String admArea = subadminarea.toLowerCase();
            if (Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "TELEFONO AREA: " + admArea);

            if (countrycode.equals("ES")) {
                if (!admArea.isEmpty()) {
                    if (admArea.equals("barcelona") ||
                            admArea.equals("barcelone") ||
                            admArea.equals("girona") ||
                            admArea.equals("gerona") ||
                            admArea.equals("tarragona") ||
                            admArea.equals("lleida") ||
                            admArea.equals("lérida")) {
                        if (Constantes.LOG)
                            Log.i("SECAPP_LOG_GENERAL", "TELEFONO POBLACION CATALUÑA: " + telefono);

                    } else if (admArea.equals("álava") ||
                            admArea.equals("guipúzcoa") ||
                            admArea.equals("vizcaya")) {
                        telefono = "112;ertzaintza";
                        if (Constantes.LOG)
                            Log.i("SECAPP_LOG_GENERAL", "TELEFONO POBLACION BASCA: " + telefono);
                    } else if (admArea.equals("navarra")) {
                        telefono = "948202920;policia_foral";
                        if (Constantes.LOG)
                            Log.i("SECAPP_LOG_GENERAL", "TELEFONO POBLACION NAVARRA: " + telefono);
                    } else {
                        telefono = "062;guardia_civil";
                        if (Constantes.LOG)
                            Log.i("SECAPP_LOG_GENERAL", "TELEFONO POBLACION ESPAÑA: " + telefono);
                    }
                }
            } else if (countrycode.equals("FR")) {
                // France and Italy get fixed pairs, and every other country the default pair.
                telefono = "17;gendarmerie";
                if (Constantes.LOG)
                    Log.i("SECAPP_LOG_GENERAL", "TELEFONO POBLACION FRANCIA: " + telefono);
            } else if(countrycode.equals("IT")){
                telefono = "112;carabinieri";;
            }else {
                telefono = "112;policia_mossos";
                if (Constantes.LOG)
                    Log.i("SECAPP_LOG_GENERAL", "TELEFONO POBLACION POR DEFECTO: " + telefono);
            }
        }catch (Exception e){
            if (Constantes.LOG)
                Log.i("SECAPP_LOG_GENERAL", "TELEFONO POBLACION 3: " + telefono);
        }
        if (Constantes.LOG)
            Log.i("SECAPP_LOG_GENERAL", "TELEFONO POBLACION DEFINITIVA: " + telefono);
        return telefono;
    }


    private String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        // Resolves the resource by name at run time. Id 0 means no such string, which is reported
        // as "0".
        int resId = getResources().getIdentifier(aString, "string", packageName);
        if (resId == 0){
            return "0";
        }
        return getString(resId);
    }

    public static void test(String txt) {
        if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "test llamada: "+txt);
    }
    
    

    // If google play services is good to go
    private boolean checkPlayServices() {
        // A recoverable problem shows Play Services' error dialog with request 9000; otherwise the
        // activity finishes. Both cases return false, and onResume ignores the result.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,9000).show();
            } else {
                if(Constantes.LOG)Log.i("SECAPP_LOG_GENERAL", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current app version.
     *
     * @return Current app version.
     */
    public int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of this app's own package is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends the registration ID to app server so that the server knows where to send those notifications.
     */
    public static boolean sendRegistrationIdToBackend(String uidEnviado){
        boolean estadoEnvio=false;
        String iduser= uidEnviado;

        String param=Constantes.CLAVE_CIFRADO+iduser;
        String sparam= gestor.md5(param);

        // The path carries the id, MD5 of the key plus the id, the front id and the language:
        // url_registropush + id,md5,front/lang.htm.
        String strURL=Constantes.url_registropush+iduser+","+sparam+","+getIDFrontal(actividad.getApplicationContext())+"/"+LangUtils.getIdIdioma(actividad)+".htm";
        String strfrom="";
        try {

            String respuesta= Constantes.callHttpGet(strURL);
            // True only when the response body equals ESTADO_OK. A null body or a network
            // exception gives false.
            if (respuesta!=null && respuesta.equals(Constantes.ESTADO_OK)) {
                strfrom = "REGISTRADO: Registro:" + respuesta;
                estadoEnvio=true;
            }else{
                strfrom = "ERROR: Registro:" + respuesta;
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        if(Constantes.LOG)Log.i("SECAPP_LOG_PUSH", "Registrando en servidor: "+strURL+" resultado:"+strfrom);
        return estadoEnvio;
    }

    /**
     * Enviar al backend el cambio de PUSHID
     * @param oldid PUSHID anterior
     * @param newid PUSHID nuevo
     * @return true si el servidor lo ha aceptado
     */
    public static boolean sendUpdatedPushIdToBackend(String oldid, String newid){
        boolean estadoEnvio=false;
        String iduser= newid;

        String param=Constantes.CLAVE_CIFRADO+iduser;
        String sparam= gestor.md5(param);

        // The hash covers only the new id. Old and new ids go as query parameters, and ESTADO_OK
        // is the only accepted reply.
        String strURL=Constantes.url_updatepush+LangUtils.getIdIdioma(actividad)+".htm?old_id="+oldid+"&new_id="+newid+"&hash="+sparam;
        String strfrom="";
        try {

            String respuesta= Constantes.callHttpGet(strURL);
            if (respuesta!=null && respuesta.equals(Constantes.ESTADO_OK)) {
                strfrom = "UPDATE: Registro:" + respuesta;
                estadoEnvio=true;
            }else{
                strfrom = "UPDATE ERROR: Registro:" + respuesta;
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        if(Constantes.LOG)Log.i("SECAPP_LOG_PUSH", "sendUpdatedPushIdToBackend: Registrando en servidor: "+strfrom);
        return estadoEnvio;
    }


    String old_regid;
    public static AlarmManager aManager;
    public static AlarmManager aAgenteManager;
    public static String SHARED_TEXT_TO_INCIDENT  = "";
    static String regid;

    public static Intent serviceIntent;

    /**
     * cancelAlertaPreventiva acts only while this is true. sendTimedAlertOperation sets it to true
     * once a cancel has been posted.
     */
    static boolean operationFinished = true;

    /**
     * Envía el registration ID al backend de forma asíncrona y, si se acepta,
     * lo guarda en las preferencias de la app.
     */
    public static void registerInBackground(final Context context) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String msg = "";
                // Sends the static regid as it stands when the task runs. On success the id is
                // stored and pushid_no_enviado cleared, so later unforced activarMensajeriaPush
                // calls do nothing.
                if(sendRegistrationIdToBackend(regid))
                {
                    // Persist the regID - no need to register again.
                    preferencias.storeRegistrationId(context, regid);
                    preferencias.setPref(context, "pushid_no_enviado", false);
                    msg="Sí se ha registrado el id";

                }
                else msg="No se ha podido registrar el id";
                if(Constantes.LOG)
                    Log.i("SECAPP_LOG_PUSH", msg);
                return null;
            }

        }.execute(null, null, null);
    }

    public String getPUSHID() {

        return preferencias.getPUSHID(context);
    }

    /**
     * Comprobar si se ha de actualizar o no los contenidos.
     * @param nombre_pantalla: Nombre de la pantalla que se desea cargar en el webview
     */
    private boolean comprobarActualizacionesDeContenido(String nombre_pantalla, boolean forced) {
        // Called on LoadURLTask's worker thread. Non-empty content from the Gestor is loaded and
        // counts as updated, so the local URL is not loaded afterwards.
        final String contenido = gestor.getContenidoPantalla(nombre_pantalla,isoidioma,forced);
        if (!contenido.isEmpty()) {
            // Cargar contenido mediante el UI Thread
            loadContent(contenido);
            return true;
        }
        return false;
    }


    public void loadContent(final String contenido) {

        // The HTML goes to the UI thread through the static field. It is loaded with the local
        // prefix as base URL, so relative links resolve against local files.
        contenido_html=contenido;
        runOnUiThread(new Runnable() {
            public void run() {
                wv.loadDataWithBaseURL(prefijoficheroslocales, contenido_html, "text/html", "UTF-8", null);
            }
        });
    }

    public void loadURL(String url) {
        // preUrlactual must be set before execute, because onPreExecute and doInBackground read it
        // instead of the task's parameter.
        preUrlactual = url;
        LoadURLTask loadUrlTask = new LoadURLTask(this);
        loadUrlTask.execute(url);
    }

    public void loadURL(String url, boolean forced) {
        preUrlactual = url;
        LoadURLTask loadUrlTask = new LoadURLTask(this);
        // forceUpdate is passed to the Gestor's content lookup together with the screen name.
        loadUrlTask.forceUpdate = forced;
        loadUrlTask.execute(url);
    }

    public String generateHuella(String email) {
        return gestor.md5(Constantes.CLAVE_CIFRADO+email.toLowerCase().replaceAll("[^A-Za-z0-9]", ""));
    }

    public void mostrarMensajeActualizaciones() {
        gestor.Toast(getResources().getString(R.string.info_msg_010));
    }

    public void cancelarMensajeActualizaciones(){
        if(mensaje_toast!=null)mensaje_toast.cancel();
    }

    /**
     * Comprueba la conexión con el servidor para la página del menú indicada
     * @param pagina: Nombre de la pagina
     * @return 1 si se ha podido conectar, 0 en otro caso
     */
    public int checkMenu(String pagina) {

        // Only personasDesaparecidas.html is checked. A successful connect to check_autorizadas
        // returns 1. An I/O failure shows the connection toast and returns 0, and every other page
        // returns 0.
        if(pagina.equals("personasDesaparecidas.html")) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(Constantes.URL_BASE + "/check_autorizadas/" + actividad.getPUSHID() + "/" + LangUtils.getIdIdioma(actividad) + ".json").openConnection();
                urlConnection.connect();
                urlConnection.disconnect();
                return 1;
            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
                gestor.Toast(getResources().getString(R.string.msg_errorconexionlentaoerror));
            }
        }
        return 0;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu or app-switch finishes at once, while Back asks for confirmation. true is returned
        // for every key, so no key-up reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Confirmar la salida de la app
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.msg_info_exit))
                    .setMessage(getString(R.string.msg_salirdelaapp))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.action_exit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActividadPpal.this.finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.action_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.show();
        }
        return true;
    }

    //confirmar asociacion de emails
    public void confirmAsociation(String mensaje, final String emailGenera) {
        // The dialog cannot be cancelled, so the user must answer: yes sends 1 and no sends 0
        // through acceptVinculation.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name))
                .setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton(R.string.action_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        acceptVinculation(1, emailGenera);
                    }
                })
                .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        acceptVinculation(0, emailGenera);
                    }
                });
        builder.show();
    }

    public void confirmProtocoloViolenciaGenero() {
        // The gender-violence protocol is requested only after the user accepts the
        // always-geolocation dialog, which is then closed.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activarProtocoloViolenciaGenero();
                gestor.modal3Botones.dismiss();
            }
        };
        gestor.requestAlwaysGeolocation(getString(R.string.msg_activate_vg),getString(R.string.msg_posvisible),getString(R.string.msg_enviarpos_confirm),listener);
    }

    public void activarProtocoloViolenciaGenero() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                // Needs a confirmed e-mail; without one, the not-registered modal is shown. The
                // hash is SHA-256 of device UID, e-mail and front id.
                String email = preferencias.getPrefStr(context, "usuario_email");
                if (!TextUtils.isEmpty(email)) {
                    String deviceUID = preferencias.getStoredUID(context);
                    String hash = Gestor.sha256(deviceUID + email + getIDFrontal(actividad.getApplicationContext()));
                    try {
                        json.put("email", email);
                        json.put("hash", hash);
                        if (Constantes.LOG)
                            Log.i("SECAPP_LOG_ERROR", "activarProtocoloViolenciaGenero -> haciendo peticion: email: " + email);
                        // Status ESTADO_OK activates the protocol locally. Any other status, a
                        // missing status key or an I/O error shows the connection-error modal on
                        // the UI thread.
                        if (Gestor.sendJSONPost(json, Constantes.URL_ACTIVATE_VG).getString("status").equals(Constantes.ESTADO_OK)) {
                            Gestor.activarProtocoloViolenciaGenero(context);
                        } else {
                            if (Constantes.LOG)
                                Log.e("SECAPP_LOG_ERROR", "activarProtocoloViolenciaGenero -> ESTADO_NOK");
                            actividad.runOnUiThread(new Runnable() {
                                public void run() {
                                    gestor.MensajeModal("M7 Citizen Security", context.getString(R.string.msg_errorconexion));
                                }
                            });
                        }
                    } catch (IOException | JSONException e) {
                        actividad.runOnUiThread(new Runnable() {
                            public void run() {
                                gestor.MensajeModal("M7 Citizen Security", context.getString(R.string.msg_errorconexion));
                            }
                        });
                        e.printStackTrace();
                    }
                } else {
                    actividad.runOnUiThread(new Runnable() {
                        public void run() {
                            gestor.MensajeModal("M7 Citizen Security", context.getString(R.string.msg_nohayregistro));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads a screen in three steps. onPreExecute, on the UI thread, decides from preUrlactual
     * whether online content must be checked and sets noExit. doInBackground fetches updated
     * content when needed and otherwise loads the given URL on the UI thread. onPostExecute
     * cancels the update toast.
     */
    public class LoadURLTask extends AsyncTask<String, Void, String> {
        ActividadPpal actividadppal;
        String url;
        boolean checkForUpdate = false;
        boolean forceUpdate = false;

        public LoadURLTask(ActividadPpal actividadppal) {
            this.actividadppal = actividadppal;
        }

        @Override
        protected String doInBackground(String... params) {
            // Comprobar si es necesario actualizar los contenidos

            boolean updated = false;
            if (checkForUpdate) {

                // Only preUrlactual gets the {IDFRONTAL} token replaced. The fallback below loads
                // params[0] as it was passed.
                preUrlactual=preUrlactual.replace("{IDFRONTAL}", idfrontal+"");
                if (Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "Comprobar actualizacion: " + preUrlactual);
                updated = comprobarActualizacionesDeContenido(preUrlactual, forceUpdate);
            } else {
                if (Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "NO comprobar actualizacion: " + preUrlactual);
            }
            // Si el contenido no se actualiza los va a buscar en local
            if (!updated) {
                url = params[0];
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The WebView is looked up again from the task's activity rather than
                        // taken from the static wv.
                        WebView wv = (WebView) actividadppal.findViewById(R.id.webView01);
                        wv.loadUrl(url);
                    }
                });

            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            // Obtener el link original
            if (preUrlactual != null) {
                String original_link = preUrlactual.toLowerCase();
                // A null preUrlactual leaves both flags unchanged: no update check, and noExit as
                // it was.
                checkForUpdate = gestor.mustCheckUpdatesOnline(original_link);
                noExit=gestor.mustNotReturnToHomeOnResume(original_link);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the update toast only when an update check was made.
            if (checkForUpdate) cancelarMensajeActualizaciones();
        }
    }


    public String calcularHashRecuperarRegistro(String email){
        email= email.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
        String cadena= Constantes.CLAVE_CIFRADO_ACTIVACIONES+email;
        return Gestor.sha256(cadena);
    }


    public static void setFrontalInURLs(Context ctx, int oldidfrontal){

        // Rewrites each listed Constantes URL in place. With oldidfrontal 0 the {IDFRONTAL} token
        // is replaced; otherwise the old id's digits are, so a switch from 8 to 12 turns
        // ".../8/..." into ".../12/...".
        String IDFRONTAL=(oldidfrontal!=0)?String.valueOf(oldidfrontal):"{IDFRONTAL}";

        // Nothing happens while idfrontal is 0, so the token stays in the URLs until a front is
        // chosen.
        if(idfrontal!=0) {
            Constantes.URL_BASE=Constantes.URL_BASE.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.URL_CHECK_ACTUALIZACIONES=Constantes.URL_CHECK_ACTUALIZACIONES.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.URL_ACTUALIZACIONES=Constantes.URL_ACTUALIZACIONES.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.URL_CHECK_ACTIVACION=Constantes.URL_CHECK_ACTIVACION.replace(IDFRONTAL,String.valueOf(idfrontal));

            Constantes.URL_GPSOFF=Constantes.URL_GPSOFF.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.URL_POSICION_RIESGO=Constantes.URL_POSICION_RIESGO.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.URL_PUSH_ALIVE=Constantes.URL_PUSH_ALIVE.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.URL_UID=Constantes.URL_UID.replace(IDFRONTAL,String.valueOf(idfrontal));

            Constantes.URL_ACTIVATE_VG=Constantes.URL_ACTIVATE_VG.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.urlform_incidencias=Constantes.urlform_incidencias.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.urlform_incidencias_kitkat=Constantes.urlform_incidencias_kitkat.replace(IDFRONTAL, String.valueOf(idfrontal));
            Constantes.urlformcall=Constantes.urlformcall.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.url_registropush=Constantes.url_registropush.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.url_updatepush=Constantes.url_updatepush.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.urlform_registro=Constantes.urlform_registro.replace(IDFRONTAL,String.valueOf(idfrontal));

            Constantes.urlform_vinculacion=Constantes.urlform_vinculacion.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.url_deleteVinculation=Constantes.url_deleteVinculation.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.url_acceptVinculation=Constantes.url_acceptVinculation.replace(IDFRONTAL,String.valueOf(idfrontal));

            Constantes.urlform_mensajeincidencia_baliza=Constantes.urlform_mensajeincidencia_baliza.replace(IDFRONTAL,String.valueOf(idfrontal));
            Constantes.url_getm7passcode=Constantes.url_getm7passcode.replace(IDFRONTAL,String.valueOf(idfrontal));
        }

    }

    static int idfrontal;
    /**
     * Set to "0" when the class loads; getIDFrontal refreshes it.
     */
    static String fFrontal = idfrontal+"";

    /**
     * Frontal.ID wins when it is non-zero; otherwise the stored frontal_predefinido is used, which
     * is 0 when none was saved. As side effects it updates idfrontal and fFrontal and rewrites the
     * URLs from the token.
     */
    public static int getIDFrontal(Context ctx)
    {   int idfront=0;
        //cargar el idfrontal guardado en preferencias
        if (Frontal.ID==0) {
            idfront = preferencias.getPrefInt(ctx, "frontal_predefinido");
            if (idfront==0) {
                if (Constantes.LOG)
                    Log.i("SECAPP_LOG_GENERAL", "NO (" + "getIDFrontal" + ") se ha encontrado el frontal guardado: " + idfront);
            } else {
                if (Constantes.LOG)
                    Log.i("SECAPP_LOG_GENERAL", "SI (" + "getIDFrontal" + ") se ha encontrado el frontal guardado: " + idfront);
            }


        }else idfront=Frontal.ID;
        idfrontal=idfront;
        fFrontal=idfrontal + "";
        setFrontalInURLs(ctx,0);
        return idfront;
    }

    public  String getUIDifExist(){
        
        Boolean exist=false;
        String UID="";
        exist=preferencias.getPrefBoolean(context,"isUserLinkedToUID");

        // The stored UID is returned only when isUserLinkedToUID is true; otherwise "".
        UID = (exist)?preferencias.getStoredUID(context):"";


        return UID;
    }

    static int requestCodeAnterior=0;

    /**
     * Cancela la alerta preventiva si no hay otra operación en curso
     */
    public static void cancelAlertaPreventiva() {
        if(operationFinished) {
            // The notification stops at once, and the cancel request (tipo 1, no e-mails or
            // minutes) is posted on a worker thread.
            GeoLocListener.stopTIMEDALERTNotification();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendTimedAlertOperation(null, "", 1, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }

    /**
     * Enviar crear/cancelar tipo operación de alerta preventiva
     * @param emails: Lista de emails a la que se va a enviar la notificación temprana
     * @param minutos: Tiempo para que se despara el evento
     * @param tipo: set 0, 1 cancel
     */
    public static void sendTimedAlertOperation(String[] emails, String minutos, int tipo, boolean policia) {
        Date alertTimestampDeadline = new Date();
        int cancelar = 0;
        String emails_str="";
        int minutos_int=0;
        int horas=0;
        int minuto=0;

        // Example: "135" gives horas 2, minuto 15 and a deadline 135 × 60000 = 8,100,000 ms from
        // now. A null, empty or unparsable value keeps the deadline at now with zero hours and
        // minutes.
        if (minutos != null && !"".equals(minutos)) {
            try {
                minutos_int = Integer.parseInt(minutos);
                horas = minutos_int / 60;
                minuto = minutos_int % 60;

                alertTimestampDeadline = new Date(Calendar.getInstance().getTimeInMillis() + minutos_int * 60000L);
            } catch (Exception e) {
                Log.e("SECAPP_LOG_GENERAL", "sendTimedAlertOperation: 001:" + e.getMessage());
            }
        }

        String deviceID = preferencias.getStoredUID(actividad);
        String email = usuario.getEmail();
        // The hash is empty when the stored UID is "" or a single space. Otherwise it is SHA-256
        // of UID, tipo and the deadline in milliseconds.
        String hash = deviceID.equals("") || deviceID.equals(" ") && !deviceID.equals(null) ? ""
                : Gestor.sha256(deviceID + tipo + alertTimestampDeadline.getTime());

        JSONObject json = new JSONObject();
        try {
            // The deadline is formatted as date, 'T', time with milliseconds and an RFC 822 offset
            // such as +0100.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String alertTimestampDeadline_str = sdf.format(alertTimestampDeadline);
            sdf.format(new Date());
            json.put("operation", tipo);
            timedalert=preferencias.getTimedAlert(actividad);

            // A cancel sends the alarm id saved by the last set. A set sends an empty id.
            if(tipo==1) json.put("previousSetAlarmID", timedalert.getAlarmID());
            else json.put("previousSetAlarmID","");

            if(emails!=null) {
                emails_str = Arrays.toString(emails);
                // Arrays.toString gives "[a, b]", and cutting the first and last characters leaves
                // "a, b".
                emails_str = emails_str.substring(1, emails_str.length() - 1);//quitarles los corchetes
            }

            json.put("alertTimestampDeadline", alertTimestampDeadline_str);
            json.put("hash", hash);
            json.put("email", email);
            json.put("to", emails_str);
            // The police flag and front id are sent as strings, while hours and minutes are sent
            // as numbers.
            json.put("alertPolice", String.valueOf(policia));
            json.put("frontal", String.valueOf(getIDFrontal(actividad.getApplicationContext())));
            json.put("deviceUID", deviceID);
            json.put("timedHoras", horas);
            json.put("timedMinutos", minuto);
        } catch (Exception e) {
            Log.e("SECAPP_LOG_GENERAL", "sendTimedAlertOperation: 002: " + e.getMessage());
        }

        // tipo 0 posts to the SET URL. Any other value posts to the CANCEL URL with cancelar 1.
        String url = Constantes.URL_ALERTAPREVENTIVA_CANCEL;
        if (tipo == 0) {
            url = Constantes.URL_ALERTAPREVENTIVA_SET;
        } else {
            cancelar = 1;
        }

        try {
            JSONObject respuestaJson = Gestor.sendJSONPost(json, url);

            // A set that got a response saves the page parameters for AlertasTemporizadas and lets
            // the Gestor process the reply. A cancel marks the operation finished.
            if (respuestaJson != null && tipo == 0) {
                Log.i("SECAPP_LOG_GENERAL", "sendTimedAlertOperation: 002.01: Crear notificacion, Timer y lanzar baliza preventiva");
                preferencias.storeTimedALertPageParams(minutos_int,emails_str,String.valueOf(policia),actividad);
                gestor.processTimedAlert(respuestaJson,cancelar,email);

            } else if(tipo == 1) {
                operationFinished=true;
                Log.i("SECAPP_LOG_GENERAL", "sendTimedAlertOperation: 002.02: Eliminar notificacion y Timer");
            }
        } catch(IOException | JSONException e) {
            /** CONTROL ERROR **/
            actividad.runOnUiThread(new Runnable() {
                // On I/O or JSON errors the modal offers a way back to AlertasTemporizadas.html.
                public void run() {
                    gestor.MensajeModalUrl("M7 Citizen Security", actividad.getString(R.string.msg_errorconexion), "AlertasTemporizadas.html");
                }
            });
            Log.e("SECAPP_LOG_GENERAL", "sendTimedAlertOperation: 003: " + e.getMessage());
        }
    }

    public int getTiempoGuardadosALertaPreventiva(){

        // Each getter reloads the saved page parameters, so values stored by the last set are
        // returned.
        timedalertpage=preferencias.getTimedALertPage(actividad);
        return timedalertpage.getMinutos();

    }
    public String getEmailsGuardadosAlertaPreventiva(){

        timedalertpage=preferencias.getTimedALertPage(actividad);
        return timedalertpage.getMails();
    }
    public String getPoliciaGuardadaAlertaPreventiva(){
        timedalertpage=preferencias.getTimedALertPage(actividad);
        return timedalertpage.getPolicia();
    }


    public void resetSpecificNotificationNumber(String id){
        try {
            // Zeroes the counter stored under id, removes the badge, then shows the sum of the
            // single and global unread counters: 2 + 3 shows 5. Errors are ignored.
            preferencias.setPref(context, id, 0);
            ShortcutBadger.removeCount(context);
            int count1 = preferencias.getPrefInt(context,"notification_unread_count_single");
            int count2 = preferencias.getPrefInt(context,"notification_unread_count_global");
            ShortcutBadger.applyCount(context, count1+count2);
        }catch(Exception e){

        }
    }

    //activar proceso grabacion
    public void grabarVideo () {
        runOnUiThread(new Runnable() {
            public void run() {
                // Built inside runOnUiThread, so the recorder is created on the main thread
                // whatever thread calls grabarVideo.
                camGrabacion=new CamaraGrabacion(getApplicationContext(),actividad);
            }
        });
    }

    //Helpers pantalla
    private void gotoScreen(String screen,String functionToExec){
        // An empty command leaves any queued command in place.
        if(!functionToExec.isEmpty()) commandJSToExecute=functionToExec;
        gestor.goToScreen(wv, screen);
    }


    protected boolean wasLaunchedFromRecents() {
        // True when the launch flags include FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, which Android
        // sets for launches from the recent-apps list.
        return (getIntent().getFlags() &  Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }


    public void setAgentBatteryMode(int m){
        // Stored as an int under KEY_BATTERYAGENTMODE. getAgentBatteryMode reads it back through
        // the application context.
        preferencias.setPref(this, "KEY_BATTERYAGENTMODE", m);
    }
    public int getAgentBatteryMode(){
        return preferencias.getPrefInt(context, "KEY_BATTERYAGENTMODE");
    }

    //enviar incidencia segurada
    public void resetSemaphore_incidencia(){

        semaphore_incidencia=true;

    }

}
