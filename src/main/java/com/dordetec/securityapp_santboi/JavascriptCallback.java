/*
 * Declares alerta, one callback method that receives a message string.
 */
package com.dordetec.securityapp_santboi;

public interface JavascriptCallback{
    void alerta(String mensaje);
}
