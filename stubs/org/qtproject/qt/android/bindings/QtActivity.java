// Stand-in for Qt for Android's launcher activity (Qt's Java runtime is served by no registry).
// Like Qt's, it loads the app's native library when it is created, and does nothing more.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("msgr");
    }
}
