/*
 * Shows a screen built from the dialog layout with two buttons: one just closes it, the other
 * opens the system location source settings in a new task and then closes it. The lifecycle
 * overrides only log, and only when logging is enabled, before or after passing on to the
 * superclass.
 */
package com.dordetec.securityapp_santboi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class GPSOffDialog extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
 
        Button okButton = (Button) findViewById(R.id.okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        Button gpsButton = (Button) findViewById(R.id.gpsbutton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// The settings screen is started before finish, so the user lands there as this
            	// screen closes.
            	Intent intentsettings = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
            	intentsettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(intentsettings);
                finish();
            }
        });
    }
	@Override
	public void onStop() {
		super.onStop();
		if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "onStop");
	}
	
	@Override
	public void onPause() {
		if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "onPause:");
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "onResume:");
		super.onResume();
	}  
	
	@Override
	public void onDestroy() {
		if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "onDestroy:");
		super.onDestroy();
	}

}
