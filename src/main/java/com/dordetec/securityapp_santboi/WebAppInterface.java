/*
 * Serves as the JavaScript bridge for the activity's WebView: page script calls each
 * @JavascriptInterface method, and the method forwards to the owning ActividadPpal, its static
 * fields, its preferences helper or its shared gestor. Pages push form values through small
 * setters that write static ActividadPpal fields, then trigger actions such as registration,
 * incident sending or alert loading on the activity. Many methods first check the static
 * ActividadPpal.isLocalUrl flag; when it is false they do nothing or return a neutral value such
 * as "", "0", 0 or false. Favourites live in an in-memory list on ActividadPpal and are mirrored
 * as Gson JSON under the "favorites" key of a SharedPreferences file. Preventive alerts pass an id
 * through the TIMEDALERTID preference into the static timedAlert_id, which later calls reuse.
 */
package com.dordetec.securityapp_santboi;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * Also implements JavascriptCallback, so alerta can be called from Java as well as from page
 * script.
 */
public class WebAppInterface implements JavascriptCallback {
    /**
     * Application context taken from the activity; used for toasts, resources, preferences, system
     * services and starting the QR activity.
     */
    Context contexto;
    /**
     * Owning activity; calls that need an Activity, such as startActivityForResult, getString and
     * loadURL, go through this reference.
     */
    ActividadPpal actividad;

    /**
     * Both fields come from the one activity passed in; the constructor is package-private, so
     * only code in this package can create the bridge.
     */
    WebAppInterface(ActividadPpal actividad) {
        this.contexto = actividad.getApplicationContext();
        this.actividad = actividad;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(contexto, toast, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void showToast_Short(String toast){
        Toast.makeText(contexto, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The page passes no text: the message is the fixed connection-error string from resources,
     * shown through the gestor's Toast helper rather than Toast directly.
     */
    @JavascriptInterface
    public void showToastConnectionError(){
        ActividadPpal.gestor.Toast(contexto.getResources().getString(R.string.msg_errorconexionlentaoerror));
    }

    /**
     * Shows the given text as a long toast, the same as showToast, so Java callers of
     * JavascriptCallback and page script get identical behaviour.
     */
    @JavascriptInterface
    @Override
    public void alerta(String txt) {
        Toast.makeText(contexto,txt, Toast.LENGTH_LONG).show();
    }

    /**
     * Not gated by isLocalUrl; it asks the static ActividadPpal helper, passing the application
     * context.
     */
    @JavascriptInterface
    public int getIDFRONTAL() {
        return ActividadPpal.getIDFrontal(actividad.getApplicationContext());
    }

    @JavascriptInterface
    public String getURLBASE() {
        return Constantes.URL_BASE;
    }

    /**
     * Returns the static ActividadPpal.latitud only when isLocalUrl is true, otherwise "", so the
     * page gets the same "" for a blocked call and for an empty stored value.
     */
    @JavascriptInterface
    public String getLatitud() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.latitud;
        else
            return "";
    }

    @JavascriptInterface
    public String getLongitud() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.longitud;
        else
            return "";
    }

    /**
     * Stores the page's value unchanged in latTelf; this field is separate both from latitud, read
     * by getLatitud, and from lat, set by latitud().
     */
    @JavascriptInterface
    public void latitudTelefono(String latitud) {
        ActividadPpal.latTelf = latitud;
    }

    @JavascriptInterface
    public void longitudTelefono(String longitud) {
        ActividadPpal.lonTelf = longitud;
    }

    /**
     * Opens the gallery image picker with agentePicker set to 0; agentimagepicker uses the same
     * request code but sets 1, so agentePicker is the only value that distinguishes the two when
     * the result comes back to the activity.
     */
    @JavascriptInterface
    public void abrefilepicker(){
        // Sets ActividadPpal.noExit before the picker activity comes to the front.
        dontCloseApp();
        ActividadPpal.agentePicker = 0;
        Intent imagePicker= new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked item arrives in the activity's onActivityResult under this request code, not
        // here.
        actividad.startActivityForResult(imagePicker, ActividadPpal.FILECHOOSER_RESULTCODECOMPATKITKAT);
    }

    // Images launcher
    @JavascriptInterface
    public void agentimagepicker(){
        // Same picker and request code as abrefilepicker, but agentePicker is 1.
        dontCloseApp();
        Intent imagePicker= new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ActividadPpal.agentePicker = 1;
        actividad.startActivityForResult(imagePicker, ActividadPpal.FILECHOOSER_RESULTCODECOMPATKITKAT);
    }
    @JavascriptInterface
    // Video launcher
    public void agentvideopicker(){
        // Uses the video collection and the separate FILECHOOSER_VIDEO request code, with
        // agentePicker also set to 1.
        dontCloseApp();
        Intent videoPicker= new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        ActividadPpal.agentePicker = 1;
        actividad.startActivityForResult(videoPicker,ActividadPpal.FILECHOOSER_VIDEO);
    }

    // File delete
    @JavascriptInterface
    public void deleteFileAgente(int imgId) { actividad.imagenesAgente.remove(imgId);  }

    /**
     * enlaceIncidencias is a static int with no isLocalUrl check, so a value set by one page is
     * still there after the WebView loads another.
     */
    @JavascriptInterface
    public int getEnlaceIncidencias(){return ActividadPpal.enlaceIncidencias;}
    @JavascriptInterface
    public void enlaceIncidencias(int enlace){ActividadPpal.enlaceIncidencias = enlace;}

    /**
     * Each of the three sending methods forwards only when isLocalUrl is true; a blocked call
     * leaves only an error log naming the method.
     */
    @JavascriptInterface
    public void enviarIncidencia() {
        if (ActividadPpal.isLocalUrl) // Si la incidencia viene de una pagina externa no enviamos
            actividad.enviarIncidencia();
        else
            Log.e(this.getClass().getName(), "enviarIncidencia() en url no local");
    }

    @JavascriptInterface
    public void enviarIncidenciaAgente() {
        if (ActividadPpal.isLocalUrl)
            actividad.enviarIncidenciaAgente();
        else
            Log.e(this.getClass().getName(), "enviarIncidenciaAgente() en url no local");
    }

    @JavascriptInterface
    public void enviarIncidenciaAutorizada(String mail) {
        if (ActividadPpal.isLocalUrl)
            actividad.enviarIncidenciaAutorizada(mail);
        else
            Log.e(this.getClass().getName(), "enviarIncidenciaAutorizada() en url no local");
    }

    /**
     * Stores the value unchanged in a static ActividadPpal field, where it stays until
     * overwritten; like the setters below, it has no isLocalUrl check and no validation.
     */
    @JavascriptInterface
    public void telefono(String telefono) {
        ActividadPpal.telefono = telefono;
    }

    @JavascriptInterface
    public void email(String email) {
        ActividadPpal.email = email;
    }

    @JavascriptInterface
    public void texto(String texto) {
        ActividadPpal.texto = texto;
    }

    @JavascriptInterface
    public void Tipo(String tipo) {
        ActividadPpal.Tipo = tipo;
    }

    /**
     * lat and lon are separate static fields from latitud/longitud, which getLatitud/getLongitud
     * read, and from latTelf/lonTelf.
     */
    @JavascriptInterface
    public void latitud(String lat)  {
        ActividadPpal.lat = lat;
    }

    @JavascriptInterface
    public void longitud(String lon) { ActividadPpal.lon= lon; }

    /**
     * Stores the raw string in fFrontal; unlike setFrontal, it neither parses the id nor loads
     * another screen.
     */
    @JavascriptInterface
    public void Frontal(String frontal) { ActividadPpal.fFrontal = frontal; }

    /**
     * Asks the activity with selector 0; getLocalidad uses the same method with selector 2, while
     * the second phone comes from preferences instead.
     */
    @JavascriptInterface
    public String getTelefonoPrincipal01() { return actividad.getTelefonoSegunCodigoPostalActual(0); }

    /**
     * Getter and setter share the preference key "telefono02" through the preferencias helper.
     */
    @JavascriptInterface
    public String getTelefonoPrincipal02() { return ActividadPpal.preferencias.getPrefStr(contexto, "telefono02"); }

    @JavascriptInterface
    public void setTelefonoPrincipal02(String tel02) { ActividadPpal.preferencias.setPref(contexto, "telefono02", tel02);   }

    @JavascriptInterface
    public String getLocalidad() { return actividad.getTelefonoSegunCodigoPostalActual(2); }

    @JavascriptInterface
    public String getCountryCode() {
        return actividad.getCountryCode();
    }

    @JavascriptInterface
    public String getPoliciaAdminArea() {
        return actividad.getPoliciaAdminArea();
    }

    //Datos registro
    @JavascriptInterface
    public void registrar(String nombre, String apellido1,String apellido2,String email,String telefono,String direccion,String cp,String poblacion,String nif,String ss,String alergias,String igrupo,
                          String comercio_nombre,String comercio_telefono,String comercio_direccion,String provincia,String pais, String year,
                          // Campos turistas
                          String turista, String direccion_estancia, String tipo_estancia, String inicio_estancia, String fin_estancia, String minusvalia, String contacto_1) {

        // The check comes before any Usuario is built, so a blocked call returns early and
        // enviaRegistro is never reached.
        if (!ActividadPpal.isLocalUrl) {
            Log.e(this.getClass().getName(), "registrar() en url no local");
            return;
        }

        // The uid comes from stored preferences rather than from the page, so script cannot choose
        // it.
        Usuario usuario= new Usuario();
        usuario.setUid(ActividadPpal.preferencias.getStoredUID(actividad.context));
        usuario.setNombre(nombre);
        usuario.setApellido1(apellido1);
        usuario.setApellido2(apellido2);

        usuario.setEmail(email);
        usuario.setTelefono_propio(telefono);

        usuario.setDireccion(direccion);
        usuario.setCp(cp);
        usuario.setPoblacion(poblacion);
        usuario.setProvincia(provincia);

        usuario.setNif(nif);
        usuario.setNumero_ss(ss);

        usuario.setAlergias(alergias);
        // Numeric fields arrive from script as strings; any parse failure, including null or empty
        // input, is caught and stored as 0, e.g. igrupo "3" gives 3 and "" gives 0.
        try {
            usuario.setGrupo_sanguineo(Integer.parseInt(igrupo));
        } catch (Exception ex){
            usuario.setGrupo_sanguineo(0);
        }

        usuario.setComercioNombre(comercio_nombre);
        usuario.setComercioTelefono(comercio_telefono);
        usuario.setComercioDireccion(comercio_direccion);
        try {
            usuario.setPais(Integer.parseInt(pais));
        } catch (Exception ex){
            usuario.setPais(0);
        }
        usuario.setProvincia(provincia);

        // A failed parse leaves year at 0, which getYear later turns into "".
        try {
            usuario.setYear(Integer.parseInt(year));
        } catch (Exception ex){
            usuario.setYear(0);
        }

        // Campos para turistas
        usuario.setTurista(turista);
        try {
            usuario.setTipo_estancia(Integer.parseInt(tipo_estancia));
        } catch (Exception ex){
            usuario.setTipo_estancia(0);
        }
        usuario.setDireccion_estancia(direccion_estancia);
        // The stay start and end are stored as the page sent them; only tipo_estancia and
        // minusvalia among the tourist fields are parsed to ints.
        usuario.setInicio_estancia(inicio_estancia);
        usuario.setFin_estancia(fin_estancia);
        try {
            usuario.setMinusvalia(Integer.parseInt(minusvalia));
        } catch (Exception ex){
            usuario.setMinusvalia(0);
        }
        // contacto_1 is the last field set; the completed Usuario then goes to enviaRegistro.
        usuario.setContacto_1(contacto_1);
        // Fin campos turistas
        actividad.enviaRegistro(usuario);
    }

    /**
     * A blocked call is ignored silently, with no error log, unlike the enviar methods.
     */
    @JavascriptInterface
    public void vincularEmail(String email) {
        // Enviar el email de la asociacion
        if (ActividadPpal.isLocalUrl)
            actividad.vincularEmail(email);
    }

    @JavascriptInterface
    public void deleteVinculation(String email, int idPadre) {
        if (ActividadPpal.isLocalUrl)
            actividad.deleteVinculation(email, idPadre);
    }

    /**
     * Not gated by isLocalUrl; the code is forwarded together with a fixed false second argument.
     */
    @JavascriptInterface
    public void validarCodigo(String codigo) {
        actividad.validarCodigoYMostrarMensaje(codigo,false);
    }

    /**
     * The blocked result is "0" rather than "".
     */
    @JavascriptInterface
    public String getPUSHID(){
        if (ActividadPpal.isLocalUrl)
            return actividad.getPUSHID();
        else
            return "0";
    }

    /**
     * This and the following profile getters read the static ActividadPpal.usuario and return ""
     * when isLocalUrl is false; string fields come back exactly as the Usuario getter returns
     * them.
     */
    @JavascriptInterface
    public String getUsuarioNombre() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getNombre();
        else
            return "";
    }

    @JavascriptInterface
    public String getUsuarioApellido1() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getApellido1();
        else
            return "";
    }

    @JavascriptInterface
    public String getUsuarioApellido2() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getApellido2();
        else
            return "";
    }

    @JavascriptInterface
    public String getUsuarioEmail(){
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getEmail();
        else
            return "";
    }

    @JavascriptInterface
    public String getTelefono() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getTelefono_propio();
        else
            return "";
    }

    @JavascriptInterface
    public String getDireccion() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getDireccion();
        else
            return "";
    }

    @JavascriptInterface
    public String getCp() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getCp();
        else
            return "";
    }

    @JavascriptInterface
    public String getPoblacion() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getPoblacion();
        else
            return "";
    }

    @JavascriptInterface
    public String getNif() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getNif();
        else
            return "";
    }

    @JavascriptInterface
    public String getNumeroSS(){
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getNumero_ss();
        else
            return "";
    }

    @JavascriptInterface
    public String getAlergias(){
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getAlergias();
        else
            return "";
    }

    /**
     * Blocked calls return 0, the same value registrar stores when igrupo cannot be parsed.
     */
    @JavascriptInterface
    public int getGrupoSanguineo(){
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getGrupo_sanguineo();
        else
            return 0;
    }

    /**
     * Reads ActividadPpal.postalcode, not the user's stored cp, and returns "0" when blocked.
     */
    @JavascriptInterface
    public String getCodigoPostal(){
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.postalcode;
        else
            return "0";
    }


    /**
     * Merchant fields written by registrar, read back under the same isLocalUrl gate.
     */
    @JavascriptInterface
    // Registro comercios
    public String getComercioNombre(){
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getComercioNombre();
        else
            return "";
    }

    @JavascriptInterface
    public String getComercioTelefono(){
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getComercioTelefono();
        else
            return "";
    }

    @JavascriptInterface
    public String getComercioDireccion(){
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.usuario.getComercioDireccion();
        else
            return "";
    }

    // Getters turistas
    @JavascriptInterface
    public String getYear(){
        // Returns "" both when blocked and when year is not above 0, e.g. 0 from a failed parse
        // gives "" while 1985 gives "1985".
        if (ActividadPpal.isLocalUrl && ActividadPpal.usuario.getYear()>0)
            return "" + ActividadPpal.usuario.getYear();
        else
            return "";
    }

    /**
     * Concatenating with "" turns the int into text, so an unparsed pais gives "0", unlike
     * getYear.
     */
    @JavascriptInterface
    public String getPais(){
        if (ActividadPpal.isLocalUrl)
            return "" + ActividadPpal.usuario.getPais();
        else
            return "";
    }
    /**
     * The "" + prefix means that if the getter returns null, the page receives the four-letter
     * text "null" rather than a null value.
     */
    @JavascriptInterface
    public String getContacto_1(){
        if (ActividadPpal.isLocalUrl)
            return "" + ActividadPpal.usuario.getContacto_1();
        else
            return "";
    }
    @JavascriptInterface
    public String getTurista(){
        if (ActividadPpal.isLocalUrl)
            return "" + ActividadPpal.usuario.getTurista();
        else
            return "";
    }
    /**
     * The int is returned as text, so a failed parse in registrar shows up here as "0".
     */
    @JavascriptInterface
    public String getTipoEstancia(){
        if (ActividadPpal.isLocalUrl)
            return "" + ActividadPpal.usuario.getTipo_estancia();
        else
            return "";
    }
    @JavascriptInterface
    public String getDireccion_estancia(){
        if (ActividadPpal.isLocalUrl)
            return "" + ActividadPpal.usuario.getDireccion_estancia();
        else
            return "";
    }
    @JavascriptInterface
    public String getInicio_estancia(){
        if (ActividadPpal.isLocalUrl)
            return "" + ActividadPpal.usuario.getInicio_estancia();
        else
            return "";
    }
    @JavascriptInterface
    public String getFin_estancia(){
        if (ActividadPpal.isLocalUrl)
            return "" + ActividadPpal.usuario.getFin_estancia();
        else
            return "";
    }
    /**
     * Same int-to-text conversion; an unparsed minusvalia reads back as "0".
     */
    @JavascriptInterface
    public String getMinusvalia(){
        if (ActividadPpal.isLocalUrl)
            return "" + ActividadPpal.usuario.getMinusvalia();
        else
            return "";
    }

    @JavascriptInterface
    public String getProvincia(){
        if (ActividadPpal.isLocalUrl)
            return "" + ActividadPpal.usuario.getProvincia();
        else
            return "";
    }

    /**
     * Unlike registrar, this parse has no catch: a non-numeric id such as "" throws
     * NumberFormatException out of the call before storeCityAndLoadNextScreen is reached.
     */
    @JavascriptInterface
    public void setFrontal(String idFrontal){
        if (ActividadPpal.isLocalUrl) {
            // Logging happens only when Constantes.LOG is on.
            if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "JavascriptInterface Seleccion de frontal id:" + idFrontal);
            int id = Integer.parseInt(idFrontal);
            actividad.storeCityAndLoadNextScreen(id);
        }
        else
        {
            if (Constantes.LOG) Log.i("DORDETEC_LOG_ERROR", "JavascriptInterface Intento de eleccion de frontal id:" + idFrontal + " desde una pagina NO local");
        }
    }

    /**
     * Forwards to storeLangAndLoadNextScreen, which also moves to the next screen; setearIdioma
     * and setAppLanguage call other activity methods with the same id.
     */
    @JavascriptInterface
    public void guardarSeleccionIdioma(int idIdioma) {
        if (ActividadPpal.isLocalUrl) {
            if (Constantes.LOG)
                Log.i("DORDETEC_LOG_GENERAL", "JavascriptInterface 1 Seleccion de idioma id:" + idIdioma);
            actividad.storeLangAndLoadNextScreen(idIdioma);
        } else {
            if (Constantes.LOG)
                Log.i("DORDETEC_LOG_GENERAL", "JavascriptInterface 2 Intento de eleccion de idioma id:" + idIdioma + " desde una pagina NO local");
        }
    }

    @JavascriptInterface
    public void setearIdioma(int idIdioma){
        if (ActividadPpal.isLocalUrl) {
            if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "JavascriptInterface setearIdioma Seleccion de idioma id:" + idIdioma);
            actividad.setearIdioma(idIdioma);
        }
        else {
            if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "JavascriptInterface setearIdioma Intento de eleccion de idioma id:" + idIdioma + " desde una pagina NO local");
        }
    }

    /**
     * Logs the flag value before checking it, then forwards only when isLocalUrl is true.
     */
    @JavascriptInterface
    public void setAppLanguage(int idIdioma) {
        if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "JavascriptInterface setAppLanguage " + idIdioma + ". Es pantalla local? " + ActividadPpal.isLocalUrl);
        if (ActividadPpal.isLocalUrl) actividad.setAppLanguage(idIdioma);
    }

    /**
     * Forwards the profile id to the activity, which also loads the next screen; a blocked call is
     * only logged.
     */
    @JavascriptInterface
    public void guardarSeleccionPerfil(int idPerfil) {
        if (ActividadPpal.isLocalUrl) {
            if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "JavascriptInterface 1 Seleccion de perfil id:" + idPerfil);
            actividad.guardarPerfilUsuarioCargarSiguientePantalla(idPerfil);
        } else {
            if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "JavascriptInterface 2 Intento de eleccion de perfil id:" + idPerfil + " desde una pagina NO local");
        }
    }

    /**
     * These language and profile readers are not gated by isLocalUrl.
     */
    @JavascriptInterface
    public int getIdPerfil() {
        return actividad.getIdPerfil();
    }
    @JavascriptInterface
    public int getIdIdioma() {
        return LangUtils.getIdIdioma(actividad);
    }
    @JavascriptInterface
    public String getIsoIdioma(int idl){
        return LangUtils.getIsoIdiomaFromId(idl);
    }

    @JavascriptInterface
    public String getVersionAPPSC(){
        if (ActividadPpal.isLocalUrl)
            return actividad.getVersionAPPSC();
        else
            return "";
    }

    /**
     * Not gated by isLocalUrl, so any page can read the registration state.
     */
    @JavascriptInterface
    public boolean isRegistrado(){
        return ActividadPpal.usuario.isRegistrado();
    }

    @JavascriptInterface
    public void CancelarDespuesPeriodoEspera(){
        if (ActividadPpal.isLocalUrl)
            ActividadPpal.gestor.requestGeolocEmergencia(); // Continuar con la SOS
    }

    /**
     * The parse has no catch, so a non-numeric mlevel throws before the mode is set; the toast
     * echoes mlevel as sent and asks for a device restart.
     */
    @JavascriptInterface
    public void setAgentBatteryMode(String mlevel) {
        if (ActividadPpal.isLocalUrl) {
            int mode = Integer.parseInt(mlevel);
            actividad.setAgentBatteryMode(mode);
            ActividadPpal.gestor.Toast("Modo de bateria cambiado (" + mlevel + ").\nREINICIAR EL DISPOSITIVO PARA APLICAR CAMBIOS.");
        }
    }

    /**
     * Returns 0 when blocked.
     */
    @JavascriptInterface
    public int getAgentBatteryMode() {
        if (ActividadPpal.isLocalUrl) return actividad.getAgentBatteryMode();
        else return 0;
    }

    /**
     * Passes the page-supplied name straight to the activity's checkMenu, with no isLocalUrl
     * check.
     */
    @JavascriptInterface
    public void checkForHiddenMenu(String nombre) {
        actividad.checkMenu(nombre);
    }

    @JavascriptInterface
    public void grabarVideo() {
        actividad.grabarVideo();
    }

    /**
     * A blocked call is ignored silently.
     */
    @JavascriptInterface
    public void startModoBaliza() {
        if (ActividadPpal.isLocalUrl)
            actividad.startModoBaliza();
    }

    @JavascriptInterface
    public void setFavorite(int idPagina,String nombre_ca,String nombre_es,String nombre_en,String nombre_fr,String url){

        // The candidate is built before the duplicate scan; only url equality decides duplicates,
        // so the same url under other names is not added twice.
        Favorito favorito = new Favorito();
        favorito.setIdPagina(idPagina);
        Log.i("DORDETEC_LOG_GENERAL","FAV ID: " + idPagina);
        favorito.setNombre_ca(nombre_ca);
        favorito.setNombre_en(nombre_en);
        favorito.setNombre_es(nombre_es);
        favorito.setNombre_fr(nombre_fr);
        favorito.setUrl(url);

        boolean existe = false;
        // The loop does not break; existe ends true if any stored favourite has an equal url.
        for (int i = 0; i < ActividadPpal.favorites.getList().size(); i++){
            if(ActividadPpal.favorites.getList().get(i).getUrl().equals(url)){
                Log.i("DORDETEC_LOG_GENERAL", "La pagina ya esta en favoritos");
                existe = true;
            }
        }

        // Adds only a non-duplicate with at least one of nombre_ca or url non-null, e.g. url
        // "x.html" with every name null still passes.
        if(!existe && (favorito.getNombre_ca()!=null || favorito.getUrl()!=null)) {
            ActividadPpal.favorites.getList().add(favorito);

            // The whole favorites object is serialized and written under "favorites" with apply(),
            // which updates the in-memory preferences at once and writes to disk in the
            // background.
            String faJson = new Gson().toJson(ActividadPpal.favorites);

            SharedPreferences.Editor editor = ActividadPpal.preferencias.getFavPreferences(actividad).edit();
            editor.putString("favorites", faJson);
            editor.apply();
        }
    }

    /**
     * Forwards the URL to the activity's generateHuella and returns its string, with no isLocalUrl
     * check.
     */
    @JavascriptInterface
    public String generateHuella(String url){
        return actividad.generateHuella(url);
    }

    /**
     * Reads the stored JSON rather than the in-memory list; "0" is both the blocked result and the
     * default when nothing has been saved, so the page must treat "0" as no favourites.
     */
    @JavascriptInterface
    public String getFavorites(){
        if (!ActividadPpal.isLocalUrl)
            return "0";
        SharedPreferences prefs = ActividadPpal.preferencias.getFavPreferences(actividad);
        String faJson = prefs.getString("favorites", "0");
        Log.i("DORDETEC_LOG_GENERAL", "GET FAVORITES: " + prefs.getString("favorites", "0"));
        return faJson;
    }

    @JavascriptInterface
    public void deleteFavorite(Integer idPagina,String url){
        for (int i = 0; i < ActividadPpal.favorites.getList().size(); i++){
            if(ActividadPpal.favorites.getList().get(i).getUrl().equals(url)){
                ActividadPpal.favorites.getList().remove(i);
            }
        }
        // Writes the list back even when no url matched, so the stored JSON always reflects the
        // in-memory list after this call.
        String faJson = new Gson().toJson(ActividadPpal.favorites);
        SharedPreferences.Editor editor = ActividadPpal.preferencias.getFavPreferences(actividad).edit();
        editor.putString("favorites", faJson);
        editor.apply();
    }

    /**
     * Checks the in-memory list and is not gated, unlike getFavorites, which reads stored JSON.
     */
    @JavascriptInterface
    public boolean isFavorite(String url){
        boolean isFav = false;
        for (int i = 0; i < ActividadPpal.favorites.getList().size(); i++){
            if(ActividadPpal.favorites.getList().get(i).getUrl().equals(url)){
                isFav = true;
            }
        }
        return isFav;
    }

    @JavascriptInterface
    public String getAutorizadaHash(){
        if (ActividadPpal.isLocalUrl)
            return actividad.calcularHashListadoPersonas();
        else
            return "";
    }

    /**
     * Reads the int preference "identificador_patrulla"; a blocked call returns 0.
     */
    @JavascriptInterface
    public int getIdPatrulla(){
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.preferencias.getPrefInt(actividad,"identificador_patrulla");
        else
            return 0;
    }

    @JavascriptInterface
    public void validaAppAgente(int auxiliar) {
        actividad.validaAppAgente(auxiliar);
    }

    @JavascriptInterface
    public void perfilIncidente(String perfil) { ActividadPpal.perfilIncidente = perfil;}

    @JavascriptInterface
    public void centro(String centro) { ActividadPpal.centro = centro;}

    /**
     * Logs the page's text only when Constantes.LOG is on.
     */
    @JavascriptInterface
    public void loguearDatosJavascript(String data) {if (Constantes.LOG) Log.d("ADRIAN", "Datos de js: " + data);}

    /**
     * Sets the static noExit flag to true; nothing in this class sets it back to false.
     */
    @JavascriptInterface
    public void dontCloseApp(){
        ActividadPpal.noExit = true;
    }

    /**
     * Passes the activity's current isoidioma along with the page's texts and image URL.
     */
    @JavascriptInterface
    public void shareAlert(String comunicado,
                           String title,
                           String text,
                           String urlImage) {
        if (ActividadPpal.isLocalUrl)
            new SocialSharing().shareAlert(actividad,ActividadPpal.isoidioma, comunicado, title, text, urlImage);
    }

    /**
     * These text getters resolve string resources through the activity, so the page gets them in
     * the activity's current locale.
     */
    @JavascriptInterface
    public String getTxtBotonCompartir() {
        return actividad.getString(R.string.txt_boton_compartir);
    }
    @JavascriptInterface
    public String getTxtConfirmarcionRegistro() {
        return actividad.getString(R.string.msg_confirmarRegistro);
    }

    @JavascriptInterface
    public String getTxtDeleteAsociacion() {
        return actividad.getString(R.string.txt_delete_asociacion);
    }
    @JavascriptInterface
    public String getTxtSortir() {
        return actividad.getString(R.string.msg_sortir);
    }
    @JavascriptInterface
    public String getTxtEmailErroneo() {
        return actividad.getString(R.string.msg_duplicacion);
    }
    @JavascriptInterface
    public String getTxtSeleciona() {
        return actividad.getString(R.string.msg_selecciona_usuarios);
    }

    @JavascriptInterface
    public String getTxtSelecionaTiempo() {
        return actividad.getString(R.string.msg_selecciona_tiempo);
    }

    /**
     * Plain read and write of the activity's semaphore_incidencia field, with no isLocalUrl check.
     */
    @JavascriptInterface
    public boolean getSemaphore_incidencia() {
        return (actividad.semaphore_incidencia);
    }

    @JavascriptInterface
    public void setSemaphore_incidencia(boolean state) {
        actividad.semaphore_incidencia = state;
    }

    /**
     * Only the presence of the APP_AGENTE_VALIDADA key matters, not its value; isRegPPinit true
     * always yields Registro.html.
     */
    @JavascriptInterface
    public String getPantallaRegistro(boolean isRegPPinit) {
        // Si la APP de agente esta validada y NO se ha pasado el PIN, enviar a la pantalla de validacion
        if (ActividadPpal.prefs.contains("APP_AGENTE_VALIDADA") && !isRegPPinit)
            return "registro_pin.html";
        return "Registro.html";
    }

    /**
     * Compares the pin, ignoring case, with the last four characters of the stored UID, e.g. a UID
     * ending "A1b9" accepts "a1B9"; a blocked call returns false without reading the UID.
     */
    @JavascriptInterface
    public boolean validarPin(String pin) {
        if (!ActividadPpal.isLocalUrl)
            return false;
        String id =  ActividadPpal.preferencias.getStoredUID(actividad.context);
        return(pin.equalsIgnoreCase(id.substring(id.length() - 4)));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context rather than from an Activity.
     */
    @JavascriptInterface
    public void abrirPantallaQr(){
        Intent createQr = new Intent(actividad.getApplicationContext(), BarecodeActivity.class);
        createQr.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contexto.startActivity(createQr);
    }

    //Tiempo emails alertaTemporizada
    @JavascriptInterface
    public void datosAlertaTemporizada(final String[] emails, final String time, final int registrado, final boolean isPolicia){
        // Hands the emails array, time, registrado and isPolicia unchanged to the gestor, only
        // when isLocalUrl is true.
        if (ActividadPpal.isLocalUrl)
            ActividadPpal.gestor.requestGeolocAlertaTemporizada(emails, time, registrado, isPolicia);
    }
    @JavascriptInterface
    public int getTiempoGuardadosALertaPreventiva() {
        return actividad.getTiempoGuardadosALertaPreventiva();
    }

    /**
     * Both saved-alert getters return "" when blocked; getTiempoGuardadosALertaPreventiva above
     * has no gate.
     */
    @JavascriptInterface
    public String getEmailsGuardadosAlertaPreventiva() { return ActividadPpal.isLocalUrl ? actividad.getEmailsGuardadosAlertaPreventiva() : ""; }
    @JavascriptInterface
    public String getPoliciaGuardadaAlertaPreventiva() { return ActividadPpal.isLocalUrl ? actividad.getPoliciaGuardadaAlertaPreventiva() : ""; }

    /**
     * Both read static flags on GeoLocListener directly, without a gate.
     */
    @JavascriptInterface
    public boolean isBeaconActive() {
        return (GeoLocListener.isBaliza);
    }

    @JavascriptInterface
    public boolean isPreventivaActive() {
        return (GeoLocListener.isPreventiva);
    }

    // Parar la baliza
    @JavascriptInterface
    public void stopBaliza() {
        // Stops the listener's beacon first; the alarm is cancelled only if piAlarma was set,
        // since AlarmManager.cancel needs a PendingIntent.
        GeoLocListener.stopBaliza();
        // la baliza tambien envia por la alarma de ServicioGeneral: se para a la vez
        if (ActividadPpal.piAlarma != null) ((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE)).cancel(ActividadPpal.piAlarma);
        // After stopping, the WebView returns to the local AlertasTemporizadas page; this method
        // has no isLocalUrl check.
        actividad.loadURL(ActividadPpal.prefijoficheroslocales + "AlertasTemporizadas.html");
    }

    //Método para solicitar una búsqueda
    @JavascriptInterface
    public boolean alertepreventiva_solicitabusqueda() {
        // Uses the timedAlert_id that alertepreventiva_loadalerta stored, so it depends on that
        // call having run first; blocked calls return false.
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.gestor.sendAlertaPreventivaBusquedaRequest(ActividadPpal.timedAlert_id);
        return (false);
    }

    //Método para obtener el ID de la alerta a cargar
    @JavascriptInterface
    public String alertepreventiva_loadalerta() {
        // Moves the id from the TIMEDALERTID preference into the static timedAlert_id and then
        // clears the preference, so a second call reads "" and the id remains only in memory.
        if (ActividadPpal.isLocalUrl) {
            ActividadPpal.timedAlert_id = ActividadPpal.preferencias.getPrefStr(actividad, "TIMEDALERTID");
            ActividadPpal.preferencias.setPref(actividad, "TIMEDALERTID", "");
            return ActividadPpal.gestor.getAlertaPreventivaInfo(ActividadPpal.timedAlert_id);
        }
        // The blocked result is the fixed text ":-p" rather than an empty string.
        return ":-p";
    }

    //Cargar nueva situación de geoloc
    @JavascriptInterface
    public String alertepreventiva_loadNewGeoloc() {
        // Uses the same timedAlert_id as the search request, so it follows
        // alertepreventiva_loadalerta.
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.gestor.getAlertaPreventivaGeoloc(ActividadPpal.timedAlert_id);
        else
            return ("");
    }
    // Devolver el listado de alertas
    @JavascriptInterface
    public String alertepreventiva_loadList() {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.gestor.getAlertasPreventivasList();
        else
            return ("");
    }

    //Método para ir a Preventivas
    @JavascriptInterface
    public void goToPantallaAlertPreventivaMapa(String id) {
        // Stores the id before loading the map page, so that page's alertepreventiva_loadalerta
        // call can pick it up.
        if (ActividadPpal.isLocalUrl) {
            ActividadPpal.preferencias.setPref(actividad, "TIMEDALERTID", id);
            actividad.loadURL(ActividadPpal.prefijoficheroslocales + "ALERTAPREVENTIVA_Mapa.html");
        }
    }

    @JavascriptInterface
    public String getRecoveryHash(String emailrecuperacion) {
        if (ActividadPpal.isLocalUrl)
            return actividad.calcularHashRecuperarRegistro(emailrecuperacion);
        else
            return ("");
    }

    /**
     * A JSONException from the gestor propagates to the caller; a blocked call returns false
     * without parsing.
     */
    @JavascriptInterface
    public boolean setUserData(String jsonData) throws JSONException {
        if (ActividadPpal.isLocalUrl)
            return ActividadPpal.gestor.guardarRegistroRecuperado(jsonData);
        else
            return (false);
    }

    /**
     * Returns true once loading menu.html has been requested; a blocked call returns false and
     * does not navigate.
     */
    @JavascriptInterface
    public boolean homeInit() {
        if (ActividadPpal.isLocalUrl) {
            if (Constantes.LOG)
                Log.i("DORDETEC_LOG_GENERAL", "Idioma del registro: " + LangUtils.getIdIdioma(actividad) + " url final: index.html");
            actividad.loadURL(ActividadPpal.prefijoficheroslocales + "menu.html");
            return (true);
        } else
            return (false);
    }

    @JavascriptInterface
    public String getUrlM7PassCode() {
        if (ActividadPpal.isLocalUrl) {
            if (ActividadPpal.usuario.isRegistrado()) {
                try {
                    // M7PassCode = kc_passtoken = sha256( sess + id_iam + sess + email )
                    String email = URLEncoder.encode(ActividadPpal.usuario.getEmail(), StandardCharsets.UTF_8.toString());
                    String idIAM = ActividadPpal.usuario.getUid();
                    // A new 20-character lowercase session string is made on each call, so every
                    // URL differs; the same sess goes into the hash twice and into {SE}.
                    String sess = Funciones.randomString(20).toLowerCase();
                    String passTokenSHA256 = Gestor.sha256(sess +
                            idIAM + sess +
                            email);
                    // Fills the three placeholders of the configured URL template; this is the
                    // only path that returns a URL.
                    return Constantes.url_getm7passcode.replace("{PASSTOKEN}", passTokenSHA256).replace("{SE}", sess).replace("{EMAIL}", email);
                } catch (UnsupportedEncodingException e) {
                }
            } else {
                // Unregistered users get a modal built from resource strings, with an empty Bundle
                // and option value 2.
                ActividadPpal.gestor.ModalConOpciones(
                        actividad.getString(R.string.txt_aviso),
                        actividad.getString(R.string.msg_nohayregistro),
                        new Bundle(), 2);
            }
        }
        // Reached when blocked, after the modal for unregistered users, or when encoding throws
        // into the empty catch.
        return ("NOTREGISTERED");
    }

    @JavascriptInterface
    public void requestRequiredPermissions(){
        // Passes both the activity and the application context to the Permissions helper.
        Permissions.requestRequiredPermissions(actividad, contexto);
    }

    // Indicar al frontend si se permite cambiar de frontal
    @JavascriptInterface
    public boolean isChangeFrontalAllowed(){
        // Returns false when blocked; otherwise the value comes from the preferencias helper.
        if (ActividadPpal.isLocalUrl)
            return (ActividadPpal.preferencias.isChangeFrontalAllowed(contexto));
        else
            return(false);
    }

    /**
     * Returns "" when blocked; otherwise the activity's getUIDifExist result.
     */
    @JavascriptInterface
    public String getUIDifExist() {
        if (ActividadPpal.isLocalUrl)
            return ( actividad.getUIDifExist() );
        else
            return ("");
    }
}
