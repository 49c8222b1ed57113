package com.dordetec.securityapp_santboi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Recibe los push GCM (com.google.android.c2dm.intent.RECEIVE) y los pasa a GcmIntentService
 * manteniendo el wake lock; GcmIntentService lo libera con completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Constantes.LOG) Log.i("SECAPP_LOG_GENERAL", "GcmBroadcastReceiver: push recibido, se lanza GcmIntentService");
        // The explicit component sends the push only to GcmIntentService in this package.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // RESULT_OK reports the ordered broadcast as handled to its sender.
        setResultCode(Activity.RESULT_OK);
    }
}
