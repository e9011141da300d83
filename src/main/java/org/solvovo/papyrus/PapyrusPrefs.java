package org.solvovo.papyrus;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen built from R.xml.prefs; Papyrus and PapyrusEditor read "color", "notePathPref"
 * and "textSizePref" from the default shared preferences.
 */
public class PapyrusPrefs extends PreferenceActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //TODO When new Activity for settings is started WITHOUT expecting return,
        //     Holds on to previous activity instead of finishing it.
        
      //lock the screen to one orientation
        //TODO Change these to dynamically read the current orientation?
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        addPreferencesFromResource(R.xml.prefs);
        //TODO possibly create a RelativeLayout to host the Settings list
        
        // TODO Make the menu button go back to the main Papyrus activity
    }
}
