/*
 * Shows the settings screen by placing a MainPrefFragment in the content area, and ends the whole
 * process when the activity is destroyed.
 */
package com.belsatia.ftdiadmin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MainActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewSetupMainPref();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d("devlog", "MainActivity onDestroy!!!");
        finish();
        moveTaskToBack(true);
        // Killing the process also discards all static state, such as the dialog and flags in
        // Common.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    private void viewSetupMainPref() {
        MainPrefFragment frag = new MainPrefFragment();
        frag.setActivity(this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
    }
}
