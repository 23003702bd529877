/*
 * Shows the help screen by inflating the help_form layout; nothing else happens when the activity
 * starts.
 */
package brivazo.vt;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpForm extends Activity
{
	WebView m_browser;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_form);
    }
}
