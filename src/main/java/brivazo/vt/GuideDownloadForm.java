/*
 * Lets the user fetch a list of guide names from the server and download one guide as a zip
 * archive. loadGuideList and loadGuide both start a request in the shared request field, with the
 * shared handler and a spinner. The handler tells the replies apart by recId 0 or 1. A list reply
 * fills m_guides, which the row adapter reads live. A guide reply is unpacked into its own
 * directory and appended to guides.txt, after which the activity finishes with result
 * GuideForm.DOWNLOAD so GuideForm can reread its list.
 */
package brivazo.vt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GuideDownloadForm extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Extra key put with value true into the result intent once a guide reply has been handled.
	 */
	static String DOWNLOAD_OK = "DownloadOk";
	
	//guides available for download
	Vector<String> m_guides;
	
	//progress dialog
	ProgressDialog progressDialog;
	/**
	 * Dialog id given to showDialog and dismissDialog; onCreateDialog builds the spinner for it.
	 */
	static final int PROGRESS_DIALOG = 0;
	
	//requests
	Request request;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("open download form");
	 	Log.i( "VT", "open download form");
        
	 	// Created empty so the adapter and onItemClick see zero rows until the first list reply
	 	// arrives.
	 	m_guides = new Vector<String>();

	 	//set content view to be form
	 	setContentView(R.layout.guide_download_form);
        
        //set guides list
 		ListView list = (ListView) findViewById(R.id.DownloadGuideList);
 		// The adapter reads m_guides on every draw, so after m_guides changes only invalidateViews
 		// is needed to refresh the rows.
 		list.setAdapter(new GuideDownloadFormListAdapter(this));
 		list.setOnItemClickListener(this);
 		
 		//set form title
        setTitle("Guides");
        
        //set button listener
		Button button = (Button)findViewById(R.id.Button_get_guide_list);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The list is fetched only on this button press; nothing is requested when the
            	// form opens.
            	loadGuideList();
            }
        });
    }    
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	//enter here when user chooses any guide on the list
    	
    	if (m_guides==null)
    		return;
    	
    	// A position past the current list starts no request and shows no dialog.
    	if (position>=m_guides.size())
    		return;
    		
        //show progress dialog
		showDialog(PROGRESS_DIALOG);
		//load guide
		loadGuide(m_guides.elementAt(position));	 
     }
    
    
	//PROGRESS_DIALOG
 	@Override
	protected Dialog onCreateDialog(int id) {
	 	// The activity calls this the first time showDialog gets PROGRESS_DIALOG and keeps the
	 	// returned dialog for later showDialog calls; dismissDialog in the handler only hides it.
	 	switch (id) {
	 	case PROGRESS_DIALOG:
		 	progressDialog = new ProgressDialog(this);
		 	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 	progressDialog.setMessage("Loading...");
		 	return progressDialog;
		default:
			return null;
		}
 	}

	private String makeGuideName(String name){
		// Turns the characters . space ( ) - into underscores and lowercases, e.g. "St.Petersburg
		// (Russia)" becomes "st_petersburg__russia_"; GuideForm.makeGuideName uses the same
		// mapping, so both find the same directory.
		return name.replace('.', '_').replace(' ', '_').replace('(', '_').replace(')', '_').replace('-', '_').toLowerCase();
	}
 	
	
	
	/**
	 * Name of the guide being downloaded, kept so endDownload can build the directory and list
	 * entry when the reply arrives later.
	 */
	String m_guideName;
	
    //load guide
    void loadGuide( String guidename){
    	m_guideName = guidename;    	
    	
    	
		// Replaces any earlier request; endDownload reads its result from this field.
		request = Client.getInstance().createRequest();		
		request.setUrl("http://guides.example/amr/android/getguide.php");
		request.setMethod("POST");
		request.addParam("cmd", "getguide");
		request.addParam("lang", "en");
	 	request.addParam("guidename", guidename);
				    	
		Log.w( "VT", "start download guide" + guidename );
		
		request.setHandler(handler);
		// recId 1 routes the reply to endDownload in the handler.
		request.setRecId(1);
		request.start();
		    	

		    	
    }
    
    private void endDownload(){
		Log.w( "VT", "download ok" );
    	
		// Expected reply: the header VTGETGUIDE|0|, a decimal payload length, '|', then that many
		// zip bytes; e.g. "VTGETGUIDE|0|1234|..." gives size 1234 and data start 18.
		int len = request.getResultLen();
		byte[] buf = request.getResult(); 
				
		String s = "VTGETGUIDE|0|";

		if (len>0){
			char[] bb;
			
			bb = new char[s.length()];
			
			// Copies only as many bytes as the header has, so the prefix is compared
			// case-insensitively while the rest of the reply is ignored here.
			for(int i=0; i<s.length(); i++)
				bb[i] = (char)buf[i];
			String ss = String.valueOf(bb);

			
			
			if (ss.equalsIgnoreCase(s)){
				
				int size = getFileSize( buf, s.length());
				
				int pos = getDataStartPos( buf, s.length());
								
				try{
					
					//save to tmp zip
					FileOutputStream out = new FileOutputStream("data/data/brivazo.vt/files/tmp.zip");
	                // Writes only the payload slice, so the temp file holds just the zip archive.
	                out.write( buf, pos, size );
	                out.close();
					
	                
	                //create guide dir
	                String guidename_c = makeGuideName(m_guideName);
	                
                    File  f = new File("data/data/brivazo.vt/files/guides/"+guidename_c);
                    // The result is ignored, so an existing directory is reused and its files are
                    // overwritten entry by entry; the guides directory must already exist, which
                    // GuideForm ensures.
                    f.mkdir();

		                        
		            //read zip
		            ZipInputStream zis = new ZipInputStream( 
		                    new FileInputStream("data/data/brivazo.vt/files/tmp.zip"));
		            ZipEntry ze = null;
		            while ((ze = zis.getNextEntry()) != null) {
	
		                //read all entryes from zip
		                String name = ze.getName();
		                
		                //read entry to buf
		                byte[] bufz = new byte[(int)ze.getSize()];
		                // Reads the entry in chunks of at most 1000 bytes and trims the last chunk
		                // to what is left, e.g. 2500 bytes are read as 1000, 1000, 500; a short
		                // read advances i only by the count returned.
		                int buflen = 1000;
		                int lenz = bufz.length;
		                
		                for(int i=0; i<lenz; ){
		                	if (buflen > (lenz - i)){
		                		buflen = lenz - i;
		                	}
		                	int b = zis.read(bufz, i, buflen);
		                	// End of stream stops the loop early; the full buffer length is still
		                	// written out below.
		                	if (b<0) break;
		                	i+=b;
		                	Log.i( "VT", "loading " +  i );
		                }
		      
		                String name1 = "data/data/brivazo.vt/files/guides/"+guidename_c+"/"+name;
		                
		                //entry must stay inside guide dir
		                String guideDirPath = f.getCanonicalPath() + File.separator;
		                // Canonical paths resolve ".." and links, so a name like "../x" lands
		                // outside the guide directory and the entry is skipped. The separator
		                // added to the prefix keeps a sibling directory with the same name prefix
		                // from matching.
		                if (!new File(name1).getCanonicalPath().startsWith(guideDirPath)){
		                	Log.w( "VT", "skip entry " + name );
		                	continue;
		                }
		                
		                FileOutputStream out1;
		            
		           	
	                    //create file
		                out1 = new FileOutputStream(name1);
		                //save buf
		                out1.write(bufz, 0, lenz);
		                out1.close();              
		                
		            }
		            // addGuideToList runs only if every entry was written; an exception anywhere
		            // skips it.
		            zis.close();
		         //add guide to list    
	             addGuideToList( m_guideName );          		
					
				}

				catch(Exception e){
					// Failures are only printed; the handler still finishes the activity with the
					// DOWNLOAD result.
					e.printStackTrace();
				}
		}		
	}
	}
    
	/**
	 * Appends one writeUTF record, which GuideForm.loadGuideList reads back with readUTF. The "00"
	 * prefix marks the guide as not opened, so a tap in GuideForm leads to the registration form.
	 */
	private void addGuideToList( String guidename){
		
			//open file for add
            String name = "data/data/brivazo.vt/files/guides/guides.txt";
            boolean exist = false;

            if (!exist){
				FileOutputStream ostream;
				DataOutputStream dos;
				try {
					ostream = new FileOutputStream( name, true);
					dos = new DataOutputStream(ostream);
					//append guide entry as not registered
					dos.writeUTF("00"+guidename);
					
		            ostream.close();
				} catch (Exception e1) {
				}
				            
            }			
		
	}
    
    /**
     * Advances from startPos to the next '|' and returns the index after it, since i and startPos
     * move together; if no '|' is found it returns buf.length + 1.
     */
    public  int getDataStartPos(byte[] buf, int startPos){
    	int i=startPos;
    	
    	while(i<buf.length && buf[i]!='|'){
    		i++;
    		startPos++;
    	}
    	
    	return startPos+1;
    }
    
    
    
    /**
     * Parses the run of ASCII digits at startPos as a decimal number and returns 0 when the first
     * byte is not a digit; a run too long for an int makes parseInt throw.
     */
    public  int getFileSize(byte[] buf, int startPos){
    	String s = "";
    	int size=0;
    	
    	int i=startPos;
    	
    	while(i<buf.length && buf[i]>='0' && buf[i]<='9'){
    		s += (char)buf[i];
    		i++;
    	}
    	
    	if (s.length()>0)
    		size = Integer.parseInt(s);

    	return size;
    	
    }
    
    /**
     * recId 0 sends the reply to endLoadList; unlike loadGuide, this method shows the spinner
     * itself.
     */
    void loadGuideList(){
		request = Client.getInstance().createRequest();		
		request.setUrl("http://guides.example/amr/getallguides.php");
		request.setMethod("POST");
		request.addParam("cmd", "get_all_guides_list");
		request.addParam("lang", "en");
	 	request.addParam("imei", "");
				    	
		request.setHandler(handler);
		request.setRecId(0);
		showDialog(PROGRESS_DIALOG);
		request.start();
    }
    
    /**
     * Accepts the reply only when it starts with VTGETGUIDELIST|0|, and first turns newlines and
     * tabs into spaces so they cannot end up inside names. Any other reply leaves m_guides as it
     * was, but the list is redrawn either way.
     */
    private void endLoadList(){
    	
	 	int len = request.getResultLen();
	 	byte[] buf = request.getResult();
	 	
	 	if (len>0){
			char[] bb;
			bb = new char[len];
			for(int i=0; i<len; i++)
				bb[i] = (char)buf[i];
			
	 		buf = null;
			
			String s = String.valueOf(bb);
			
			int index = s.indexOf("VTGETGUIDELIST|0|");
			if (index==0){
				s = s.replace('\n', ' ').replace('\t', ' ');
				parseGuideList(s);
			}		
			
	 	}    	
		
		//refresh list form
 		ListView list = (ListView) findViewById(R.id.DownloadGuideList);
 		list.invalidateViews();			
    	
    }

    /**
     * value must begin with the header. m_guides is cleared, then each ';'-terminated segment is
     * trimmed and added; e.g. "VTGETGUIDELIST|0|A; B;C" yields A and B. Text after the last ';' is
     * dropped, and a ';' at the very front stops parsing.
     */
    void parseGuideList(String value){
		String s = value;
		
		int index = s.indexOf("VTGETGUIDELIST|0|");
		s = s.substring( "VTGETGUIDELIST|0|".length());
		
		if (m_guides==null)
			m_guides = new Vector<String>();
		m_guides.removeAllElements();
		
		while(true){
			index = s.indexOf(";");
			if (index<=0)
				break;
			String name = s.substring( 0, index);
			name = name.trim();
			s = s.substring(index+1);
			m_guides.addElement(name);
		}
    }
    
 	/**
 	 * Rows mirror m_guides by position; getItem and getItemId both return the position itself.
 	 */
 	private class GuideDownloadFormListAdapter extends BaseAdapter {
 	     
 		public GuideDownloadFormListAdapter(Context context) {
 	        
			mContext = context;
 	        mInflater = LayoutInflater.from(context);
 	    }
 		
 	    public int getCount() {
 	    	
 	    	if (m_guides!=null)
 	    		return m_guides.size();
 	    	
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
 	        
 	    	GuideDownloadForm.GuideDownloadFormListAdapter.
 	    		ViewHolder1 holder;
 	        
 	        // A recycled row already carries its holder in the tag, so findViewById runs only when
 	        // a row is first inflated.
 	        if (convertView == null) {
 	            convertView = mInflater.inflate(R.layout.guide_download_form_list_row, null);
 	            
 	            holder = new GuideDownloadForm.GuideDownloadFormListAdapter.ViewHolder1();
 	            holder.text = (TextView) convertView.findViewById(R.id.download_guide_name);
 	            convertView.setTag(holder);
 	            
 	        } else {            
 	            holder = (GuideDownloadForm.GuideDownloadFormListAdapter.
 	    	    		ViewHolder1) convertView.getTag();
 	        }

 	        //set labels
 	        String g = "";
 	        
 	        if (m_guides!=null){
	        	g = m_guides.elementAt(position);
 	        }
	            
	        holder.text.setText(g);
 	        
 	        return convertView;
 	    }
 	
 	    private LayoutInflater mInflater;   
 	    private Context mContext;  
 	    
 	    class ViewHolder1 {
 	        TextView text;
 	    }
 	    
 	}	         
    
     /**
      * Created on the main thread with the activity, so its messages run there and may touch
      * views. The spinner is dismissed before either reply kind is processed.
      */
     final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	int recId;
        	
        	//get recid
        	Bundle b = msg.getData();
            recId = b.getInt("recId");
            
            //dismiss dialog
 	        dismissDialog(PROGRESS_DIALOG);

            if (recId==0){         
	            //endload guide list
            	endLoadList();
            }
            else if (recId==1){
                //download ok        
            	endDownload();
            	
            	// Runs after endDownload whatever its outcome, so the download form always closes
            	// after a guide reply.
            	Intent intent = new Intent();
            	intent.putExtra(GuideDownloadForm.DOWNLOAD_OK, true);
            	setResult( GuideForm.DOWNLOAD, intent);
            	finish();            	
            }

        }
    };	
    

}
