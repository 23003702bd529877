/*
 * Shows the guides recorded in guides.txt and sends a tap either to the guide viewer or to the
 * registration form. Each entry is a writeUTF string whose first two characters are flags and
 * whose rest is the display name; a first flag of '1' marks the guide as opened. loadGuideList
 * fills m_guidesInDisk, which the row adapter reads. A registration result rewrites the flags and
 * saves the whole list, while a download result rereads the file. On the first open of a guide,
 * its tree and page data are copied from raw resources into its directory before GuidePageView
 * starts.
 */
package brivazo.vt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class GuideForm extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * Request codes for startActivityForResult, which onActivityResult uses to tell the returning
	 * forms apart.
	 */
	public static final int REGISTRATION = 10;
	public static final int DOWNLOAD = 11;
	
	/**
	 * Entries in file order; indexes match list rows and m_currGuideIndex.
	 */
	Vector<String> m_guidesInDisk;
		
	/**
	 * Reads single bytes until end of stream or '\r', each byte becoming one char; an IO error
	 * ends the read with what was gathered.
	 */
	String readString(FileInputStream stream){
		String out = "";
		
		try{
		
			while(true){
				int c = stream.read();
				if (c<0 || c=='\r')
					break;
				out+=(char)c;
			}
		}
		catch(Exception e){
			
		}
		
		return out;
	}
	

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Intent intent = getIntent();
	    Bundle c = intent.getExtras();
        
		setContentView(R.layout.guide_form);
        
        //создаем папку программу
        File  f = new File("data/data/brivazo.vt/files/guides");
        // The mkdir result is ignored; loadGuideList also creates the parent directories when
        // guides.txt is missing.
        f.mkdir();

        
	 	//get guide list 
	 	loadGuideList(); 
	 	
	 	
	 	//set guides list
 		ListView list = (ListView) findViewById(R.id.InstalledGuideList);
 		list.setAdapter(new GuideForm.GuideFormListAdapter(this));
 		list.setOnItemClickListener(this);
 		
	 	//set button listener
	 	Button button = (Button)findViewById(R.id.ButtonOpenDownloadForm);
	 	button.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	         	
	         	//open download form
				Intent intent = new Intent();
				intent.setClass( GuideForm.this, GuideDownloadForm.class);
				startActivityForResult(intent, DOWNLOAD);
	         	
	         }
	     });
	 	 
	 	//set form title
	 	setTitle("Guides");

	}
	
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	if (m_guidesInDisk==null)
    		return;
    	
    	String g = m_guidesInDisk.elementAt(position);
        	
        // A first flag of '1' means opened; any other value leads to registration.
        if (g.charAt(0)=='1'){
        	//loading guide
        	
        	//read guide from raw resources

        	if (g.charAt(1)=='1'){
        	}
        	
        	// Uses the same mapping as GuideDownloadForm, so e.g. "11St.Petersburg-en" opens
        	// directory st_petersburg_en.
        	String name = makeGuideName( g.substring(2));
        	
		    //create guide dir
		    File  f = new File("data/data/brivazo.vt/files/guides/"+name);
		    
		    try {
		    // mkdir returns true only when it creates the directory, so the resources are copied
		    // once per guide and later opens reuse the files.
		    if (f.mkdir()){
    
	    		//create tree
				int resId = getTreeResIdForGuidename( g.substring(2));
				InputStream stream = getResources().openRawResource(resId);
				DataInputStream dis = new DataInputStream(stream);
				// The resource starts with a 4-byte big-endian length; the data is placed after 4
				// zero bytes, so the file is l+4 bytes long and GuidePageView.getSectionsPage
				// skips those 4 bytes.
				int l = dis.readInt();
				byte[] buftree = new byte[l+4];
				dis.read(buftree, 4, l);		
		    	dis.close();
		    	
		    	// Gives paths like st_petersburg_en/st_petersburg_en_tree, the same path
		    	// GuidePageView builds from GUIDE_NAME.
		    	String name1 = "data/data/brivazo.vt/files/guides/"+name+"/"+name+"_tree";
		    	FileOutputStream out = new FileOutputStream(name1);
		    	out.write(buftree);
		    	out.close();
		    	
		    	//create page
				resId = getPageResIdForGuidename( g.substring(2));
				stream = getResources().openRawResource(resId);
				DataInputStream dis1 = new DataInputStream(stream);
				l = dis1.readInt();
				buftree = new byte[l+4];
				dis1.read(buftree, 4, l);		
		    	dis1.close();
		    	
		    	name1 = "data/data/brivazo.vt/files/guides/"+name+"/"+name+"_page";
		    	FileOutputStream out1 = new FileOutputStream(name1);
		    	out1.write(buftree);
		    	out1.close();
		    	    	
		    	
		    }
		    }
		    catch(Exception e){
		    	
		    }
		    
		    //open guide page view
		    Intent intent = new Intent();
		    intent.setClass( this, GuidePageView.class);
		    // Passes the directory name, not the display name, because GuidePageView builds file
		    // paths from it; exceptions above are swallowed and the viewer still starts.
		    intent.putExtra(GuidePageView.GUIDE_NAME, name);
		    startActivity(intent);
    	  
         }
        else{
        	//open guide registration
        	m_currGuideIndex = position;
        	
        	//open registration form
			Intent intent = new Intent();
			intent.setClass( this, GuideRegistrationForm.class);
			
	 		// The registration form gets the row position and the full entry, flags included.
	 		intent.putExtra(GuideRegistrationForm.GUIDE_POS, position);
	 		intent.putExtra(GuideRegistrationForm.GUIDE_NAME, m_guidesInDisk.elementAt(position));
	 		
			startActivityForResult(intent, REGISTRATION);        	
        }

     }
    
    
    private String makeGuideName(String name){
    	
    	return name.replace('.', '_').replace(' ', '_').replace('(', '_').replace(')', '_').replace('-', '_').toLowerCase();
	
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode==REGISTRATION){
    	
	    	if (data!=null){
	    		// On success the entry's flags become "11", e.g. "00Foo" becomes "11Foo"; the list
	    		// is saved and redrawn, so the icon turns to the open one. The index check skips
	    		// the update while m_currGuideIndex is still -1.
	    		Boolean b = data.getBooleanExtra(GuideRegistrationForm.REGISTRATION_OK, false);
	    		if (b && m_currGuideIndex>=0){
	    			
	    			//set opened flag
	    			String s = m_guidesInDisk.elementAt(m_currGuideIndex);
	    			s = "11"+s.substring(2);
	    			m_guidesInDisk.set(m_currGuideIndex, s);
	    			
	    			//save list
	    			saveGuideList();
	    			
	            	//refresh list form            	
	    		 	ListView list = (ListView) findViewById(R.id.InstalledGuideList);
	    	 		list.invalidateViews();
	    		}
	    	}
    	}
    	else if (requestCode==DOWNLOAD){
    		
    		//get guide list 
    	 	loadGuideList(); 
    	 		    	 	
    	 	//set invalidate 
     		ListView list = (ListView) findViewById(R.id.InstalledGuideList);
     		list.invalidateViews();
     		
    	}
    
    }    
    
    
    /**
     * Rewrites the file from scratch, one writeUTF record per entry in list order; errors are
     * swallowed.
     */
    void saveGuideList(){
    	
    	try{
    	
	    	String name = "data/data/brivazo.vt/files/guides/guides.txt";
	    	FileOutputStream stream = new FileOutputStream( name);
	    	DataOutputStream dos = new DataOutputStream(stream);
	    	
	    	for(int i=0; i<m_guidesInDisk.size(); i++){
	    		dos.writeUTF( m_guidesInDisk.elementAt(i));
	    	}
	    	    	
            stream.close();

    	}
    	catch(Exception e){
    	}
    }
        
    /**
     * -1 means no row has been chosen; onItemClick sets it before opening the registration form.
     */
    int m_currGuideIndex = -1;
    
    void loadGuideList(){
		try {
	    	boolean exist = false;
	    	String name = "data/data/brivazo.vt/files/guides/guides.txt";
	    	m_guidesInDisk = new Vector<String>();
	    	
	    	File file = new File(name);
	    	if (file.exists())
	    		exist = true;
	    	
	    	if (exist){
	        	//read list
		    	FileInputStream stream = new FileInputStream( name);
                
                DataInputStream dis = new DataInputStream(stream);
                // available() reports the bytes left in the file, so reading stops at its end; an
                // empty record also stops it.
                while(dis.available() > 0){
	    			String s = dis.readUTF();
	    			if (s==null || s.length()==0)
	    				break;
	    			m_guidesInDisk.add( s );
                }
                stream.close();
		    }
		    else{
		    	
		    	//create dir
		        File  f = new File("data/data/brivazo.vt/files");
		        f.mkdir();
		    	f = new File("data/data/brivazo.vt/files/guides");			        
		        f.mkdir();
		    	f = new File("data/data/brivazo.vt/files/guides/html");			        
		        f.mkdir();

		        //create guide list
		    	m_guidesInDisk.add( "11St.Petersburg-en" );

               	saveGuideList();
		    	
		    }	    		
    		
	    } catch (Exception e1) {
			e1.printStackTrace();
		}    	
	    
    }
    
 	/**
 	 * Rows mirror m_guidesInDisk by position, showing the name and an icon chosen from the first
 	 * flag.
 	 */
 	private class GuideFormListAdapter extends BaseAdapter {
 	     
 		public GuideFormListAdapter(Context context) {
 	        
			mContext = context;
 	        mInflater = LayoutInflater.from(context);
 	    }
 	
 	    public int getCount() {
 	    	
 	    	if (m_guidesInDisk!=null)
 	    		return m_guidesInDisk.size();
 	    	
 	    	return 0;
 	    }
 	
 	    public boolean areAllItemsEnabled() {
 	    	return false;
 	    }
 	
 	    public boolean isEnabled(int position) {
 	    	return true;
 	    }
 	
 	    public Object getItem(int position) {
 	        return position;
 	    }
 	
 	    public long getItemId(int position) {
 	        return position;
 	    }
 	
 	    //get item view
 	    public View getView(int position, View convertView, ViewGroup parent) {
 	        
 	    	GuideForm.GuideFormListAdapter.ViewHolder holder;
 	        
 	        if (convertView == null) {
 	            convertView = mInflater.inflate(R.layout.guide_form_row, null);
 	            
 	            holder = new GuideForm.GuideFormListAdapter.ViewHolder();
 	            holder.text1 = (TextView) convertView.findViewById(R.id.guide_name);
 	            holder.icon = (ImageView)convertView.findViewById(R.id.guide_icon);
 	            
 	            convertView.setTag(holder);
 	            
 	        } else {            
 	            holder = (GuideForm.GuideFormListAdapter.ViewHolder) convertView.getTag();
 	        }

 	        //set labels
 	        String g = "";
 	        
 	        if (m_guidesInDisk!=null){
	        	g = m_guidesInDisk.elementAt(position);
 	        }
	            

	        // Drops the two flag characters, leaving the display name.
	        holder.text1.setText(g.substring(2));
 	        
	        //set icon
 	        boolean reg;
 	        
 	        if (g.charAt(0)=='1')
 	        	reg = true;
 	        else
 	        	reg = false;

	 	   	int r = reg?R.drawable.open_guide:R.drawable.close_guide;
		 	   
	        holder.icon.setImageResource( r );	        		
 	        
 	        return convertView;
 	    }
 	
 	    private LayoutInflater mInflater;
 	    
 	    private Context mContext;
 	    
 	    class ViewHolder {
 	        TextView text1;
 	    
 	    	ImageView icon;
 	    }
 	}	
    
    /**
     * Returns the same tree resource for every name; the comparison does not change the result.
     */
    private int getTreeResIdForGuidename(String guidename){
    
    	if (guidename.equalsIgnoreCase("St.Petersburg (Russia)")){
    	}    	
    	
    	return R.raw.st_petersburg_en_tree;
    }
    
    /**
     * Likewise returns the same page resource for every name.
     */
    private int getPageResIdForGuidename(String guidename){
        
    	if (guidename.equalsIgnoreCase("St.Petersburg (Russia)")){
    	}    	
    	
    	return R.raw.st_petersburg_en_page;
    }        
    
}
