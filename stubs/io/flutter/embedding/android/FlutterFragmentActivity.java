// Stand-in for the Flutter embedding (not served): an Activity that makes its engine in onCreate
// and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(new FlutterEngine(this));
    }

    /**
     * Unlike Flutter's, registers no plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
