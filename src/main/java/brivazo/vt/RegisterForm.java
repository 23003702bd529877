/*
 * Registers the app by sending the typed code to a server and storing it on success. The button
 * calls register, which builds a POST Request with the code, platform and version, shows the
 * progress dialog and starts it; the request reports back through handler, which dismisses the
 * dialog and calls endRegister for record id 0. endRegister reads the reply and either saves the
 * code as "REGCODE" and finishes with result REGISTER, or shows an error.
 */
package brivazo.vt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

// this form needs for register
public class RegisterForm extends Activity
{
	static String REGISTER_OK = "RegisterOk";
    public static final int REGISTER    = 10;
    
	Request request;
	/**
	 * Created on the activity's thread, so handleMessage and endRegister run there and may touch
	 * views; the message data must carry "recId", and only 0, the id set in register, has a case.
	 */
	final Handler handler = new Handler() 
    {
		@Override
		public void handleMessage(Message msg) 
		{
    		int recId = msg.getData().getInt("recId");
    		// Dismissed before any reply handling, so the spinner closes even on a connection
    		// error.
    		dismissDialog(PROGRESS_DIALOG);
    		switch (recId)
    		{
    			case 0:
    				endRegister();
    				break;
    		}
		}
	};

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Log.i("VT", "open RegisterForm");

        setContentView(R.layout.register_form);
        setTitle("Register");

        // get button from layout
        Button button = (Button)findViewById(R.id.RegisterButton01);

        // register
        // set click handler 
        button.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		register();
        	}
        });
        
    }
    
    private void register()
    {
    	EditText df = (EditText)findViewById(R.id.RegisterEditText01);
    	
        // Kept in a field because endRegister reads its result later; a second tap before the
        // reply replaces it.
        request = Client.getInstance().createRequest();
		request.setUrl("https://reg.example/amr/android/reg.php");
		request.setMethod("POST");
		request.addParam("c", df.getText().toString());
		request.addParam("pl", "android");
		request.addParam("v", "1.0");
		request.setHandler(handler);
		request.setRecId(0);
		
		// show progress dialog
		showDialog(PROGRESS_DIALOG);
		
		// send request
		request.start();
    }
    
    private void endRegister()
    {
    	EditText df;
    	
    	int len = request.getResultLen();
    	byte[] tmp = request.getResult();
    	
    	if (len > 0)
    	{
    		// Each byte is widened to a char one to one, so ASCII replies come through unchanged;
    		// this is not a charset decode.
    		char[] res = new char[len];
    		for (int i = 0; i<len; i++)
    		{
    			res[i] = (char)tmp[i];	
    		}
    		
    		String resS = String.valueOf(res);

            // The reply must begin with the status prefix; any other reply, including an unknown
            // status, leaves the form open with no message.
            if (resS.indexOf("VTREG|0|") == 0)
            {
            	df = (EditText)findViewById(R.id.RegisterEditText01);
            	
            	//Save your preference
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                // Saves the text the field holds when the reply arrives; MainForm.onCreate checks
                // this key on each start.
                editor.putString("REGCODE", df.getText().toString());
                editor.commit();

                Intent intent = new Intent();
            	
                intent.putExtra(REGISTER_OK, true);
                
                // MainForm finishes only on result 0, so REGISTER (10) keeps the menu open.
                setResult(REGISTER, intent);

                finish();
            }

            else
            if (resS.indexOf("VTREG|1|") == 0)
			{
        		new AlertDialog.Builder(this)
        		.setTitle("Error! ")
        		.setMessage("Database error")
        		.setPositiveButton(android.R.string.ok, null)
        		.show();
			}
            else
            if (resS.indexOf("VTREG|2|") == 0)
    		{
        		new AlertDialog.Builder(this)
        		.setTitle("Error! ")
        		.setMessage("User not found")
        		.setPositiveButton(android.R.string.ok, null)
        		.show();
        		
			}
            else
            if (resS.indexOf("VTREG|3|") == 0)
    		{
        		new AlertDialog.Builder(this)
        		.setTitle("Error! ")
        		.setMessage("User not active")
        		.setPositiveButton(android.R.string.ok, null)
        		.show();
			}
    	}
    	else
    	{
    		// no answer: the request failed
    		new AlertDialog.Builder(this)
    		.setTitle("Error! ")
    		.setMessage("Connection error")
    		.setPositiveButton(android.R.string.ok, null)
    		.show();
    	}
    	
    }
    
    /**
     * Dialog handle
     */
    static final int PROGRESS_DIALOG = 0;
    ProgressDialog progressDialog;
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        switch(id) 
        {
            // Built once by showDialog; later showDialog calls reuse it, which is why the handler
            // only dismisses it.
            case PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(RegisterForm.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading...");
                dialog = progressDialog;
            	break;
            default:
                dialog = null;
        }
        return dialog;
    }
}
