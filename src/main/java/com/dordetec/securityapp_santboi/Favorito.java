package com.dordetec.securityapp_santboi;

/**
 * Pagina favorita del menu. Se guarda con Gson dentro de FavoritesList ({"list":[...]}) en la
 * preferencia "favorites" y se devuelve tal cual a las paginas: los nombres de los campos son el JSON.
 */
public class Favorito {
    private int idPagina;
    private String nombre_ca;
    private String nombre_es;
    private String nombre_en;
    private String nombre_fr;
    private String url;

    /**
     * Gson builds instances through this empty constructor and then fills the fields directly,
     * without the setters.
     */
    public Favorito() {
    }

    public void setIdPagina(int idPagina) {
        this.idPagina = idPagina;
    }

    public String getNombre_ca() {
        return nombre_ca;
    }

    public void setNombre_ca(String nombre_ca) {
        this.nombre_ca = nombre_ca;
    }

    public void setNombre_es(String nombre_es) {
        this.nombre_es = nombre_es;
    }

    public void setNombre_en(String nombre_en) {
        this.nombre_en = nombre_en;
    }

    public void setNombre_fr(String nombre_fr) {
        this.nombre_fr = nombre_fr;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
