/*
 * An activity that inflates the time-line layout and installs that layout's toolbar as its support
 * action bar.
 */
package com.galtario.audition;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class TimeLine extends AppCompatActivity {

    private static String filePath;
    private MediaRecorder mRecorder = null;
    private boolean recording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With the toolbar set as the support action bar, the activity's title and options menu go
        // to this toolbar.
        setSupportActionBar(toolbar);
    }
}
