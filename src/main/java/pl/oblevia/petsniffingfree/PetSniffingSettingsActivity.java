package pl.oblevia.petsniffingfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.oblevia.sniffingpetsfree.R;

/**
 * The wallpaper's settings screen: the choice of animation (selected_background) and an entry
 * that opens the cross-promotion screen.
 */
public class PetSniffingSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

}
