package com.dordetec.securityapp_santboi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gender-violence protocol: activation, its emergency notification, reboot and push 19. */
@RunWith(RobolectricTestRunner.class)
public class ViolenciaTest extends LocalizacionBase {

    private Notification aviso() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ActividadPpal.ID_NOTIFICATION_NOTIWID);
    }

    /** The app opened from push 17; the user accepts. */
    private void activaDesdeElPush() {
        configurada();
        Robolectric.buildActivity(ActividadPpal.class, new Intent(app(), ActividadPpal.class).putExtra("ActivarProtocoloViolenciaGenero", true)).setup();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith(app().getString(R.string.msg_activate_vg)));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void esperaMensaje(int texto) {
        espera(() -> app().getString(texto).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void activadoPoneLaNotificacionDeEmergencia() throws Exception {
        arrancaBackend();
        registraUsuario("UID-VG1");
        prefs().edit().putString("usuario_email", EMAIL).putString("usuario_uid", "UID-VG1").commit();
        activaDesdeElPush();
        espera(() -> aviso() != null);
        assertEquals(EMAIL, esperaRegistro("vg", 1).getString("email"));
        assertTrue(prefs().getBoolean("vg_protocol_activated", false));
        assertEquals(R.layout.notification_vg, aviso().contentView.getLayoutId());
        assertTrue((aviso().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PendingIntent boton = PendingIntent.getBroadcast(app(), 9911, new Intent(app(), Intento.class), PendingIntent.FLAG_NO_CREATE);
        assertEquals("10004", shadowOf(boton).getSavedIntent().getStringExtra("tipoEmergencia"));
    }

    @Test
    public void sinRegistroOBackendQueRechaza() throws Exception {
        activaDesdeElPush();
        esperaMensaje(R.string.msg_nohayregistro);

        arrancaBackend();
        prefs().edit().putString("usuario_email", EMAIL).putString("usuario_uid", "UID-X").commit(); // unknown to the backend
        activaDesdeElPush();
        esperaMensaje(R.string.msg_errorconexion);
        assertNull(aviso());
        assertFalse(prefs().getBoolean("vg_protocol_activated", false));
    }

    @Test
    public void vuelveTrasReiniciarYElPush19LaQuita() {
        prefs().edit().putBoolean("vg_protocol_activated", true).commit();
        new ComprobadorBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(aviso());
        push("19");
        assertNull(aviso());
        assertFalse(prefs().getBoolean("vg_protocol_activated", true));
    }
}
