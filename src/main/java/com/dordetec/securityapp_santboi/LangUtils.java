/*
 * Maps between the app's numeric language ids and ISO codes through the Constantes lookup tables,
 * falling back to id 1.
 */
package com.dordetec.securityapp_santboi;

public class LangUtils {

    public static int getIdIdioma(ActividadPpal actividad) {
        int lang = 1;
        try {
            // The code comes from the static ActividadPpal.isoidioma, not the argument; any
            // exception here, such as a null code, yields id 1.
            lang = Constantes.LANGS_REV.get(ActividadPpal.isoidioma.toLowerCase());
        } catch (Exception e) {
            lang =  1;
        }
        return  lang;
    }

    public static String getIsoIdiomaFromId(int idioma){
        String lang;
        try {
            lang = Constantes.LANGS.get(idioma);
        } catch (Exception e) {
            lang = Constantes.LANGS.get("ca");
        }
        return  lang;
    }

}
