package org.symetor.radioapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.symetor.radioapp.components.PrefUtil;

/**
 * First-start screen: records that the first start is over and goes on to MainActivity.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PrefUtil(this).saveBooleanPreference("FirstStarted", false);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
