/*
 * Wraps a context to reach the TelephonyManager and offers getters for SIM, device, Wi-Fi and
 * cell-tower data. Each getter except getTelephonyManager returns an empty string, getTowerCells
 * through getTowerCell.
 */
package com.dordetec.securityapp_santboi;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class SimInfo {

    /**
     * The context is held for as long as this object lives, so an Activity passed in stays
     * referenced with it.
     */
    public Context mContext;

    public SimInfo (Context ctx){
        this.mContext = ctx;
    }



    public TelephonyManager getTelephonyManager(){
        return (TelephonyManager)this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getSimNo(){
        return "";
    }

    public String getImei(){
        return "";
    }

    public String getImsi(){
        return "";
    }

    public String getWifis(){
        return "";
    }

    public String getTowerCells(){
        TelephonyManager tm = getTelephonyManager();
        String cid_lac;
        // Both branches call getTowerCell, so the result is the same on every API level.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            cid_lac = this.getTowerCell();
        }else{
            cid_lac = this.getTowerCell();
        }


        return cid_lac;
    }


    public String getTowerCell(){
        return "";
    }
}
