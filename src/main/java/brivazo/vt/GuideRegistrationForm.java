/*
 * Checks a guide's registration code: onCreate reads the guide name from the launching intent, and
 * the button listener derives a code from the typed user name and that name via generateKey, then
 * either finishes with result code 10 and REGISTRATION_OK set or shows an error alert.
 */
package brivazo.vt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

// This activity for set registration code for guide files
public class GuideRegistrationForm extends Activity 
{
	static String REGISTRATION_OK = "RegOk";
	static String GUIDE_POS = "GuidePos";
	static String GUIDE_NAME = "GuideName"; 
	
	String m_guideName;
	
    private View.OnClickListener btnSetcodeListener = new View.OnClickListener() 
    {
    	public void onClick(View v) 
    	{
    		EditText df = (EditText)findViewById(R.id.RegUsername);
    		String userName = df.getText().toString();
    		
    		df = (EditText)findViewById(R.id.RegCode);
    		String code = df.getText().toString();

    		// generate key
    		int[] dKey = {3,6,2,1,9};

    		// Drops the first two characters and turns underscores into spaces before mixing, so
    		// GUIDE_NAME must be present with at least two characters or substring throws.
    		String s = m_guideName.substring(2).replace('_', ' ');

    		generateKey(userName,s,dKey,new int[]{3,6,2,1,9});

    		// Each slot is appended as a decimal number, not one digit, so slots of 98 and 101
    		// give a code starting "98101", and the typed code must match the whole string.
    		String gencode = ""+dKey[0]+dKey[1]+dKey[2]+dKey[3]+dKey[4];
    		if (gencode.equals(code))
    		{
            	Intent intent = new Intent();
            	
            	intent.putExtra(REGISTRATION_OK, true);
                setResult(10, intent);
                finish();
                
    		}
    		else
        	{
        		AlertDialog alertDialog;
        	    alertDialog = new AlertDialog.Builder(GuideRegistrationForm.this).create();
        	    alertDialog.setTitle("Alert");
        	    alertDialog.setMessage(getString(R.string.register_err1));
        	    alertDialog.setButton("OK", new android.content.DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int which) {
        	           return; 
        	    } }); 

        	    alertDialog.show();
        	}
    	}
    };

    /** Called when the activity is first created. */    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.guide_reg_dlg);
        
        m_guideName = getIntent().getStringExtra(GUIDE_NAME);
        
	    Button btnSetCode = (Button)findViewById(R.id.guide_reg_dlg_but_setcode);
	    btnSetCode.setOnClickListener(btnSetcodeListener);
    }
    
    /**
     * Mixes characters into dKey in place: character i plus i is XORed into slot i modulo the
     * array length, first over userName and then over packName, and any negative slot is made
     * positive. For userName "ab" with dKey starting 3,6: slot 0 becomes 3^97=98 and slot 1
     * becomes 6^99=101.
     */
    void generateKey(String userName, String packName, int[] dKey, int[] dKeyInt)
    {
    	int i = 0;

    	for (i = 0; i<userName.length(); i++)
        {			    
    		char ch = userName.charAt(i);
    		int ii = (int)userName.charAt(i);
    		// ch is a char, so ch+i wraps past 65535, while ii keeps the full int sum.
    		ch = (char)(ch+i);
            ii += i;
    			    			    
    		int pos = i % dKey.length;
    			    			    	
	        dKey[pos] = dKey[pos] ^ ch;
	        dKeyInt[pos] = dKeyInt[pos] ^ ii;
        }
    	
    	for (i = 0; i<packName.length(); i++)
        {			    
    		char ch = packName.charAt(i);
    		int ii = (int)packName.charAt(i);
    		ch = (char)(ch+i);
            ii += i;
    			    			    
    		int pos = i % dKey.length;
    			    			    	
	        dKey[pos] = dKey[pos] ^ ch;
            dKeyInt[pos] = dKeyInt[pos] ^ ii;
        }
    	
        for (i = 0; i<dKey.length; i++)
        {			    
        	if(dKey[i] < 0) dKey[i] = -dKey[i];
        }
        
        for (i = 0; i<dKeyInt.length; i++)
        {			    
        	if(dKeyInt[i] < 0) dKeyInt[i] = -dKeyInt[i];
        }
    }
}
