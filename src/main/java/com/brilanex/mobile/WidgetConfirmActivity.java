/*
 * Shows a confirmation dialog after the widget tap and starts MainActivity only when Abrir is
 * pressed.
 */
package com.brilanex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

/** Opened by a tap on the widget's calendar: asks before opening the app. */
public class WidgetConfirmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either button, or dismissing the dialog any other way, reaches the dismiss listener,
        // which finishes this activity.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
            .setTitle("AUGC")
            .setMessage("¿Abrir la app AUGC?")
            .setPositiveButton("Abrir",
                (dialog, which) -> startActivity(new Intent(this, MainActivity.class)))
            .setNegativeButton("Cancelar", null)
            .setOnDismissListener(dialog -> finish())
            .show();
    }
}
