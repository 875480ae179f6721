package com.galtario.audition;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galtario.components.NonSwipeableViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts two fixed tabs, a timeline (select) page and an effects page; moving to the effects tab
 * passes the chosen range to it through this activity's own intent extras.
 */
public class MainActivity extends AppCompatActivity implements EffectsFragment.OnFragmentInteractionListener {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TimeLineFragment timeLineFragment;
    private EffectsFragment effectsFragment; // Stores instance for later restoration while using app
    private NonSwipeableViewPager mViewPager;
    /**
     * Zero means no pager page has been instantiated yet, which onCreate treats as a fresh start.
     */
    private int containerId; // Sub components container id
    /**
     * Tracks the current tab for back handling (0 = select, 1 = effects).
     */
    private int itemSelected;
    private boolean recordMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.maintoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Back button for toolbar

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());


        // Set up the ViewPager with the sections adapter.
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);

        // Restore instances
        if (savedInstanceState != null) {
            // The saved container id is needed to rebuild the tags FragmentPagerAdapter gave the
            // existing fragments.
            containerId = savedInstanceState.getInt("pagerContainer");
        }

        // A zero id means nothing was restored, so new fragments are created; otherwise the
        // manager already holds the originals and new copies would be orphaned from their views.
        if(containerId == 0) {
            timeLineFragment = new TimeLineFragment();
            effectsFragment = new EffectsFragment();
        } else {
            // These tags follow FragmentPagerAdapter's "android:switcher:<containerId>:<position>"
            // naming; if the adapter or the container id changes, the lookup returns null and
            // later calls fail.
            timeLineFragment = (TimeLineFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:"+containerId+":0");
            effectsFragment = (EffectsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:"+containerId+":1");
        }

        // The order of adds fixes the tab positions: index 0 is the timeline and index 1 is
        // effects, matching getPageTitle and the tag suffixes above.
        mSectionsPagerAdapter.addFragment(timeLineFragment);
        mSectionsPagerAdapter.addFragment(effectsFragment);

        // Swiping is turned off so the only ways to reach the effects tab are the guarded touch
        // listener and the effect button.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(mViewPager);

        // recordMode - true if main activity is called from record activity, used to know user has selected before going forward
        recordMode = getIntent().getBooleanExtra("recordMode",false);

        // Prevent actions on next tab while recording or with no selection
        final LinearLayout tabs = (LinearLayout) tabLayout.getChildAt(0);
        // Child 1 of the tab strip is the effects tab view; returning true consumes the touch, so
        // the tab switch is blocked.
        tabs.getChildAt(1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event warns or switches; the rest of the gesture gets the same answer.
                boolean down = event.getActionMasked() == MotionEvent.ACTION_DOWN;

                if(timeLineFragment.isRecording()) {
                    if(down) showStopRecordingToast();
                    return true;
                }

                if(timeLineFragment.isPlaying()) {
                    if(down) Toast.makeText(getApplicationContext(), "Please click stop before continuing", Toast.LENGTH_SHORT)
                            .show();
                    return true;
                }

                // Outside record mode the range can be passed at any time; in record mode a
                // finished recording is required first.
                if(!recordMode || timeLineFragment.isRecordComplete()) {
                    if(!down) return false;

                    // The effects page reads these extras from the activity intent, so they are
                    // refreshed before every switch.
                    getIntent().putExtra("startPoint", timeLineFragment.getStartTime());
                    getIntent().putExtra("endPoint", timeLineFragment.getEndTime());
                    getIntent().putExtra("sampleRate", timeLineFragment.getSampleRate());

                    itemSelected = 1; // Tab 2

                    mViewPager.setCurrentItem(itemSelected, true);
                    // Returning false lets the tab strip handle the touch as well.
                    return false;

                } else {
                    if(down) Toast.makeText(getApplicationContext(), "Please record audio using record icon before continuing", Toast.LENGTH_SHORT)
                            .show();
                    return true; // Do not allow event to be passed
                }

            }
        });

        // Send active activity intent to fragment
        timeLineFragment.setup(getIntent(), savedInstanceState);

        // Set button listener for effects choice
        timeLineFragment.setEffectButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same guards and extras as the tab touch listener.
                if (timeLineFragment.isRecording()) {
                    Toast.makeText(getApplicationContext(), "Please stop recording before continuing", Toast.LENGTH_SHORT).show();
                } else if(timeLineFragment.isPlaying()) {
                    Toast.makeText(getApplicationContext(), "Please click stop before continuing", Toast.LENGTH_SHORT)
                            .show();
                } else if(recordMode) {

                    if (timeLineFragment.isRecordComplete()) {
                        getIntent().putExtra("startPoint", timeLineFragment.getStartTime());
                        getIntent().putExtra("endPoint", timeLineFragment.getEndTime());
                        getIntent().putExtra("sampleRate", timeLineFragment.getSampleRate());

                        itemSelected = 1; // Tab 2
                        mViewPager.setCurrentItem(itemSelected, true);

                    } else {
                        Toast.makeText(getApplicationContext(), "Please record audio using record icon before continuing", Toast.LENGTH_SHORT).show();
                    }
                } else {


                    getIntent().putExtra("startPoint", timeLineFragment.getStartTime());
                    getIntent().putExtra("endPoint", timeLineFragment.getEndTime());
                    getIntent().putExtra("sampleRate", timeLineFragment.getSampleRate());

                    itemSelected = 1; // Tab 2
                    mViewPager.setCurrentItem(itemSelected, true);

                }
            }
        });



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putInt("pagerContainer", containerId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        if (savedInstanceState != null) {
            containerId = savedInstanceState.getInt("pagerContainer");
        }
    }

    @Override
    public void onBackPressed() {



        // On the effects tab, back returns to the select tab instead of leaving; during a
        // recording on the select tab, leaving is blocked.
        if(itemSelected == 1) {
            mViewPager.setCurrentItem(itemSelected - 1, true);
            itemSelected = 0;
        } else if(itemSelected == 0 && timeLineFragment.isRecording()) {
            showStopRecordingToast(); // Warning

        } else {
            super.onBackPressed();
        }

    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> tabFragments = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Return the fragment added for the given page.
            return tabFragments.get(position);
        }

        public void addFragment(Fragment f) {
            tabFragments.add(f);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page instantiation records the pager's container id so it can be saved and
            // used to find the tagged fragments after recreation.
            containerId = container.getId(); // Persist container id of tab for later use
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 and 1 gets no title.
            switch (position) {
                case 0:
                    return "SELECT";
                case 1:
                    return "EFFECTS";

            }
            return null;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Noise start, end processor
        if(requestCode == RequestCode.NOISE_ACTIVITY_CODE) {

            switch (resultCode) {

                case(Activity.RESULT_OK) :
                    getIntent().putExtra("noiseStart", data.getDoubleExtra("noiseStart", 0));
                    getIntent().putExtra("noiseEnd", data.getDoubleExtra("noiseEnd", 0));
            }
        }
    }

    private void showStopRecordingToast() {
        Toast.makeText(getApplicationContext(), "Please stop recording", Toast.LENGTH_SHORT).show();
    }

    // Referenced from effects, not implemented

    @Override
    public void onFragmentInteraction(Uri uri) { }

}
