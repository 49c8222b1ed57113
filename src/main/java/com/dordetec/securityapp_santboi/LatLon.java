package com.dordetec.securityapp_santboi;

/**
 * Posicion geografica con su hora. Se guarda con Gson en la preferencia "localizaciones"
 * (LocationList) y se envia tal cual como "latlonjson": los nombres de los campos son el payload.
 */
public class LatLon {
    /**
     * Gson uses the field names as JSON keys, both in the stored "localizaciones" list and in
     * "latlonjson". Renaming one orphans stored entries and changes what is sent.
     */
    private double latitud;
    private double longitud;
    private double altitud;
    private long time;

    public LatLon() {
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public double getAltitud() {
        return altitud;
    }

    public void setAltitud(double altitud) {
        this.altitud = altitud;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
