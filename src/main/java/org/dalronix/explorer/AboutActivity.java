package org.dalronix.explorer;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The About screen: the app's name and version. MyActivity.onCreate reads the version from the
 * package before the text is set.
 */
public class AboutActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.about_version);
        version.setText("Version " + versionName);
    }

    @Override
    void restoreState() {
    }

    @Override
    void saveState() {
    }
}
