package com.elnerio.applicationlock;

import android.view.View;
import android.widget.Button;

public class LockScreenPatternActivity extends LockScreenActivity {
    public LockScreenPatternActivity() {
        super(R.layout.lockscreen_pattern, "pattern");
    }

    // android:onClick of each dot: joins it to the pattern
    public void onDot(View dot) {
        secret.append(((Button) dot).getText());
    }
}
