/*
 * Wraps an output stream and, before each write is passed on, reports the running byte total and
 * an estimated rate in kB/s to a ProgressListener. The rate is worked out per write from the time
 * since the previous write. The first write therefore reports 0.
 */
package com.dordetec.securityapp_santboi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Clase para mostrar en la barra de progreso
 */
public class OutputStreamProgress extends FilterOutputStream {

    private final ProgressListener listener;
    private long transfered;
    private long lastTimestamp;

    public OutputStreamProgress(OutputStream out, ProgressListener listener) {
        super(out);
        this.listener = listener;
        this.transfered = 0L;
        this.lastTimestamp = 0L;
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        // The listener is called before the bytes reach the wrapped stream, so the reported total
        // already includes a write that may still throw.
        this.transfered += length;
        this.listener.transfered(this.transfered, getRate(length));
        this.out.write(b, offset, length);
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.transfered += b.length;
        this.listener.transfered(this.transfered, getRate(b.length));
        this.out.write(b);
    }

    @Override
    public void write(int b) throws IOException {
        this.transfered++;
        this.listener.transfered(this.transfered, getRate(1));
        this.out.write(b);
    }

    /**
     * Obtiene el bitrate del envio en kBps
     * @param sent Tamaño enviado
     * @return
     */
    private float getRate(long sent){
        // A lastTimestamp of 0 means no write has happened yet, so there is no interval to
        // measure.
        if(this.lastTimestamp == 0){
            this.lastTimestamp = System.nanoTime();
            return 0;
        }
        // Only this write's size counts; for example, 4096 bytes sent 0.5 s after the previous
        // write give 4096 / 1024 / 0.5 = 8 kB/s.
        float kBps = (float) (sent / 1024D /(  ((float)(System.nanoTime() - this.lastTimestamp)) * 1e-9));
        this.lastTimestamp = System.nanoTime();
        return kBps;
    }

}
