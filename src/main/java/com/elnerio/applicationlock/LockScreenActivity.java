/*
 * Asks for the secret stored under a preference key chosen by the constructor: "password" here and
 * "pattern" in the pattern subclass. On a match it broadcasts the locked package name and closes;
 * on a mismatch it shows a toast and clears the field. Back goes to the home screen instead.
 */
package com.elnerio.applicationlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class LockScreenActivity extends Activity {
    private final int layout;
    private final String secretKey;
    EditText secret;

    public LockScreenActivity() {
        // Android creates activities through this no-argument constructor.
        this(R.layout.lockscreen, "password");
    }

    LockScreenActivity(int layout, String secretKey) {
        this.layout = layout;
        this.secretKey = secretKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        secret = (EditText) findViewById(R.id.secret);
        findViewById(R.id.unlock_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
    }

    // singleInstance: a lock screen already open is handed the application locked now
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, unlock would read the package name from the first intent.
        setIntent(intent);
    }

    private void unlock() {
        String entered = secret.getText().toString();
        // An empty entry never unlocks, so when no secret is saved (the stored default is empty)
        // the screen cannot be passed.
        if (!entered.isEmpty()
                && entered.equals(PreferenceManager.getDefaultSharedPreferences(this).getString(secretKey, ""))) {
            Intent passed = new Intent("com.elnerio.applicationlock.applicationpassedtest");
            passed.putExtra("com.elnerio.applicationlock.extra.package.name",
                    getIntent().getStringExtra("locked package name"));
            sendBroadcast(passed);
            finish();
        } else {
            Toast.makeText(this, R.string.wrong_secret, Toast.LENGTH_SHORT).show();
            secret.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // Going to the home screen, not just finishing, keeps the back key from leading into the
        // locked app.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }
}
