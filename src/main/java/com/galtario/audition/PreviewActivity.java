/*
 * Shows one audio file by hosting a single preview fragment, which receives every extra of the
 * launching intent, and titles the toolbar from the "source" extra. The fragment is created only
 * on first launch; after recreation the fragment manager restores the one tagged "pFrag".
 */
package com.galtario.audition;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class PreviewActivity extends AppCompatActivity {

    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);



        toolbar = (Toolbar) findViewById(R.id.toolbar);
        String source = getIntent().getStringExtra("source");


        if (savedInstanceState == null) {
            PreviewFragment pFrag = new PreviewFragment();

            // The preview fragment is added for every source; the title tells a noise sample apart.
            setTitle(toolbar, source);
            pFrag.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The "pFrag" tag is how the else branch finds the restored fragment again.
            ft.replace(findViewById(R.id.contentFrame).getId(), pFrag, "pFrag");
            ft.commit();



        } else {
            PreviewFragment pFrag = (PreviewFragment) getSupportFragmentManager().findFragmentByTag("pFrag");

        }


    }

    private void setTitle(Toolbar toolbar, String source) {

        // The match ignores case, so "NoiseSample" also gets the noise title.
        if(source.equalsIgnoreCase("noiseSample")) {
            this.toolbar.setTitle("Select Noise Sample");
        } else {
            this.toolbar.setTitle("Preview");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
