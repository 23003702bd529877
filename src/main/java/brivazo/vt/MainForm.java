/*
 * Presents the start menu as a five-row list and launches the chosen screen. onCreate binds
 * MainFormListAdapter to the list, creates the files directory and, when no "REGCODE" preference
 * is stored, starts RegisterForm for a result; onActivityResult closes this menu if registration
 * ended with result code 0. Row clicks go to onItemClick, which opens the translator, guide,
 * settings or help screens or the About dialog.
 */
package brivazo.vt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class MainForm extends Activity implements AdapterView.OnItemClickListener
{
    static String LANG_FROM = "LangFrom";
    static final int DIALOG_ABOUT_ID = 0;
   
    /**
     * Fallback title and comment per row; the row index is the same position that getView, the
     * three lookups and onItemClick switch on, so reordering rows means changing all of them.
     */
    String[][] arr = 
    {
		{"Translator","Translator enables to translate phrases from one language to another"}, 
		{"Guide","Guide is a source of information on the selected countres and cities"}, 
		{"Settings","Change application (program) settings"},
		{"Help",""},
		{"About",""}
	};
         
    /**
     * Builds rows from arr, preferring the string and drawable resources returned by the position
     * lookups and falling back to arr text when a lookup returns -1.
     */
    private class MainFormListAdapter extends BaseAdapter 
    {
        public MainFormListAdapter(Context context) 
        {
        	mContext = context;
        	mInflater = LayoutInflater.from(mContext);
        }
    	
        public int getCount() 
        {
            return arr.length;
        }

        /**
         * Use the array index as a unique id.
         */
        public Object getItem(int position) 
        {
            return position;
        }

        public long getItemId(int position) 
        {
            return position;
        }

        /**
         * Make a view to hold each row.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder holder;
            int sId;
            
            // A recycled row already carries its ViewHolder as its tag, so only new rows inflate
            // the layout and look up subviews.
            if (convertView == null) 
            {
                // Cache the individual subviews into a holder, so we don't need to 
                // call findViewById a zillion times.
                convertView = mInflater.inflate(R.layout.main_menu_row, null);
                holder = new ViewHolder();
                
                holder.text1 = (TextView) convertView.findViewById(R.id.main_menu_row_title);
                holder.text2 = (TextView) convertView.findViewById(R.id.main_menu_row_comment);
                holder.icon = (ImageView) convertView.findViewById(R.id.main_menu_row_icon);
                convertView.setTag(holder);
            } 
            else 
            {
                // Get holder for existing row view
                holder = (ViewHolder) convertView.getTag();
            }
           
    	    // Even rows such as 0, 2 and 4 get the first colour, odd rows the second; it is set on
    	    // every call because a recycled row keeps the colour of its previous position.
    	    if (position % 2 == 0)
    		    convertView.setBackgroundColor(0xb0ffffff);
    	    else
    		    convertView.setBackgroundColor(0xb0f0f0f0);

            // Positions 0 and 1 have resource strings; for 2 to 4 the lookup gives -1 and the text
            // comes from arr, so "Help" and "About" show an empty comment.
            sId = getStringFromPos(position);
            if (sId >= 0) holder.text1.setText(sId); //Bind the data efficiently with the holder.
            else holder.text1.setText(arr[position][0]);
            
            sId = getStringCommentFromPos(position);
            if (sId >= 0) holder.text2.setText(sId);
            else holder.text2.setText(arr[position][1]);

            sId = getIconFromPos(position);
            // An icon is set only when the lookup finds one, so a recycled row would otherwise
            // keep its old image; every position 0 to 4 currently has one.
            if (sId >= 0) holder.icon.setImageResource(sId); 
            
            return convertView;
        }
        
        /**
         * Returning false makes the list ask isEnabled per row, which answers true for every row.
         */
        public boolean areAllItemsEnabled()
        {
        	return false;
        }
        
        public boolean isEnabled(int position)
        {
        	return true;
        } 

        class ViewHolder 
        {
        	TextView text1;
        	TextView text2;
        	ImageView icon;
        }

        class ViewHolder1 
        {
        	TextView text1;
        }

        /**
         * Maps a row position to a title string resource, or -1 so getView uses the arr text.
         */
        int getStringFromPos(int position)
        {
            int sId = -1;
        		
    		switch (position)
    		{
    			case 0:	sId = R.string.menu_translator;	break;
    			case 1:	sId = R.string.menu_guides; break;
    			default: sId = -1; break;		
    		}
    		return sId;
        }
        
        int getStringCommentFromPos(int position)
        {
            int sId = -1;
        		
    		switch (position)
    		{
    			case 0:	sId = R.string.menu_translator_comment; break;
    			case 1:	sId = R.string.menu_guides_comment; break;
    			default: sId = -1; break;		
    		}
    		return sId;
        }

        int getIconFromPos(int position)
        {
            int sId = -1;
        		
    		switch (position)
    		{
    			case 0:	sId = R.drawable.translator_menu_icon;	break;
    			case 1:	sId = R.drawable.guide_menu_icon; break;
    			case 2: sId = R.drawable.ic; break;
    			case 3: sId = R.drawable.ic; break;
    			case 4: sId = R.drawable.ic; break;
    			default: sId = -1; break;		
    		}
    		return sId;
        }

        private LayoutInflater mInflater;
        private Context mContext;
    }

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_form);
        
        ListView list = (ListView)findViewById(R.id.MainFormList);
        list.setAdapter(new MainFormListAdapter(this));
        list.setOnItemClickListener(this);
        
        // create directory in data sector
        File f = new File("data/data/brivazo.vt/files");
        // The path has no leading slash, so it resolves against the process's current working
        // directory; the mkdir result is ignored, so an existing directory is not an error.
        f.mkdir();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "NULL" is the default for a missing key, so a stored code spelled exactly "NULL" also
        // triggers registration.
        String code = prefs.getString("REGCODE", "NULL");
        if(code.equals("NULL"))
        {
           Intent intent = new Intent();
           intent.setClass(this, RegisterForm.class);
           startActivityForResult(intent, RegisterForm.REGISTER);
        }
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
    	// Positions match the rows of arr; any other position does nothing.
    	switch (pos) 
    	{
    		case 0: 
    		{
               	Intent intent = new Intent();
               	intent.setClass(this, TranslatorForm.class);
               	startActivity(intent);
               	
               	break;
    		}

    		case 1:
    		{
                Intent intent = new Intent();
                intent.setClass(this, GuideForm.class);
                startActivity(intent);

                break;
    		}
    		
    		case 2:
    		{
    			Intent intent = new Intent();
            	intent.setClass(this, SettingForm.class);
            	startActivity(intent);
            	
            	break;
    		}

    		case 3:
    		{
    			Intent intent = new Intent();
            	intent.setClass(this, HelpForm.class);
            	startActivity(intent);
            	
            	break;
    		}

    		case 4:
    		{
            	showDialog(DIALOG_ABOUT_ID);
            	
            	break;
    		}
    	}
    }

    /**
     * Dialog handle
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog;
    	
        // Only DIALOG_ABOUT_ID builds a dialog; the activity keeps it after the first showDialog
        // call, so later calls reuse it.
        switch(id) 
        {
            case DIALOG_ABOUT_ID:
        		dialog = new Dialog(MainForm.this);
                
				dialog.setContentView(R.layout.aboutdlg);
            	dialog.setTitle("About");
                break;

            default:
                dialog = null;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // RegisterForm returns REGISTER (10) after success; result code 0 is what an activity
        // reports when it finishes without setting a result, such as on back, and then the menu
        // closes too.
        if (requestCode == RegisterForm.REGISTER && resultCode == 0) 
            finish();
    }  
}
