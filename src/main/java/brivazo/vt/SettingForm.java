/*
 * Shows the preference screen inflated from R.xml.setting_form; PreferenceActivity saves each
 * choice to the default shared preferences with no further code here.
 */
package brivazo.vt;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Settings: the languages to translate from and to
public class SettingForm extends PreferenceActivity
{
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.setting_form);
    }
}
