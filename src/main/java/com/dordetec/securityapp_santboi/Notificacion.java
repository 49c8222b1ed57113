/*
 * A plain mutable holder for one push notification's values, with a no-argument constructor and a
 * getter and setter per field and no checks of its own. The int fields read 0 and the String
 * fields read null until a setter is called, so callers cannot tell an absent number from a real
 * 0.
 */
package com.dordetec.securityapp_santboi;

/**
 * Datos de una notificacion push (FCM). La rellena MyFirebaseMessagingService.parseNotificacion
 * con las claves del mapa de datos; las claves que no vienen se quedan en null (seed en "").
 */
public class Notificacion {
    /**
     * Read with getTipo_asociado; the test push in AlertaTemporizadaTest sends this key with the
     * value "30".
     */
    private int tipo_asociado;
    private int identificador;
    private int tipo;
    private String titulo;
    private String codigo;
    private String usuario_back;
    /**
     * Stored exactly as given; nothing here checks it or builds a URL from it.
     */
    private String seed_url_autenticada;
    private String pantalla;
    private String poligono;
    /**
     * In the AlertaTemporizadaTest push this key carries the timed alert's id, which the contact's
     * map page then loads.
     */
    private String seed;

    public Notificacion() {
    }

    public int getTipo_asociado() {
        return tipo_asociado;
    }

    public void setTipo_asociado(int tipo_asociado) {
        this.tipo_asociado = tipo_asociado;
    }

    public int getIdentificador() {
        return identificador;
    }

    public void setIdentificador(int identificador) {
        this.identificador = identificador;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getUsuario_back() {
        return usuario_back;
    }

    public void setUsuario_back(String usuario_back) {
        this.usuario_back = usuario_back;
    }

    public String getSeed_url_autenticada() {
        return seed_url_autenticada;
    }

    public void setSeed_url_autenticada(String seed_url_autenticada) {
        this.seed_url_autenticada = seed_url_autenticada;
    }

    public String getPantalla() {
        return pantalla;
    }

    public void setPantalla(String pantalla) {
        this.pantalla = pantalla;
    }

    public String getPoligono() {
        return poligono;
    }

    public void setPoligono(String poligono) {
        this.poligono = poligono;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }
}
