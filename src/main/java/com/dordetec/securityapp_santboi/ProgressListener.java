package com.dordetec.securityapp_santboi;

/**
 * Interfaz de progreso.
 */
public interface ProgressListener {
    /**
     * Receives the running total of bytes and the speed of the latest write in kB/s.
     */
    void transfered(long num, float speed);
}
