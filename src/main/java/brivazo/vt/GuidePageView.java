/*
 * Shows a guide in a WebView by turning records of the guide's tree and page files into HTML files
 * under guides/html. onCreate writes record 0 of the tree file as index.html and loads it. Each
 * link the page follows passes through HelloWebViewClient, which writes the sec_N or page_N file
 * named by the link before loading it. GUIDE_NAME must be the guide's directory name as built by
 * GuideForm.makeGuideName.
 */
package brivazo.vt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GuidePageView extends Activity  {
	WebView m_browser;
	public static String GUIDE_NAME = "GuideName";
	public static String GUIDE_LOCATION = "GuideLoc";
	
	//progress dialog
	ProgressDialog progressDialog;
	static final int PROGRESS_DIALOG = 0;
	
	private String m_guideName;
	private boolean m_guideLocation;
	
	protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    	Intent intent = getIntent();
	    	m_guideName = intent.getStringExtra( GUIDE_NAME);
	    	m_guideLocation = intent.getBooleanExtra( GUIDE_LOCATION, true);
	    	
	        setContentView(R.layout.guide_page_view);
	        
	        try {
	        	//create html page
	            String name = "data/data/brivazo.vt/files/guides/"+m_guideName+"/"+m_guideName+"_tree";
	            String s = getSectionsPage( name, 0);
	            
	            name = "data/data/brivazo.vt/files/guides/html/index.html";
	            savePage( name, s);

			} catch (Exception e) {
				e.printStackTrace();
			}	            
	        
	            
	        m_browser = (WebView) findViewById(R.id.guideWebView);

	        m_browser.setWebViewClient(new HelloWebViewClient());
	        // This file URL points to the same path that index.html was just written to.
	        m_browser.loadUrl("file:///data/data/brivazo.vt/files/guides/html/index.html");
		 	 
   }
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // The back key first steps back through the WebView history; only when there is none does
	     // the default handling close the activity.
	     if (keyCode == KeyEvent.KEYCODE_BACK && m_browser.canGoBack()) {
	         m_browser.goBack();
	         return true;
	     }
	     return super.onKeyDown(keyCode, event);
	 }
	 
	 //PROGRESS_DIALOG
	 @Override
		protected Dialog onCreateDialog(int id) {
		 	switch (id) {
		 	case PROGRESS_DIALOG:
			 	progressDialog = new ProgressDialog(this);
			 	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			 	progressDialog.setMessage("Formating...");
			 	return progressDialog;
			default:
				return null;
			}
	 	}	 
	 
	 private class HelloWebViewClient extends WebViewClient {
	     @Override
	     public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	 
	    	 showDialog(PROGRESS_DIALOG);
	    	 
	    	// The number is taken between the first '_' and the next '.', e.g. .../html/sec_3.html
	    	// gives 3. Tree record 4 is written as sec_3.html, since record 0 is the index; page_N
	    	// uses record N of the page file.
	    	if (url.contains("sec_")){
	    		
	    		//parse number of section
	    		int index = url.indexOf("_");
	    		String s2 = url.substring(index+1);
	    		index = s2.indexOf( '.');
	    		String id = s2.substring(0, index);
	    		
	    		int recId = Integer.parseInt(id);
    		
	    		
	    		//create section page
	            try {
		    	 
		            String name = "data/data/brivazo.vt/files/guides/"+m_guideName+"/"+m_guideName+"_tree";
		            
	            	String page = getSectionsPage( name, recId+1);

		    		//save page
		    		savePage( "data/data/brivazo.vt/files/guides/html/sec_"+recId+".html", page);
		    		
	    			
	    		 
	            } catch (Exception e) {
	            }
	    	}
	    	else if (url.contains("page_")){
	    		
	    		//parse number of page
	    		int index = url.indexOf("_");
	    		String s2 = url.substring(index+1);
	    		index = s2.indexOf( '.');
	    		String id = s2.substring(0, index);
	    		
	    		int recId = Integer.parseInt(id);
    		
	    		//create page
	            String name = "data/data/brivazo.vt/files/guides/"+m_guideName+"/"+m_guideName+"_page";
	            String page = getSectionsPage( name, recId );
	    		//save page
	    		savePage( "data/data/brivazo.vt/files/guides/html/page_"+recId+".html", page);
	    	}
	    	
			// The spinner is shown and dismissed within this one call because page building is
			// synchronous.
			dismissDialog(PROGRESS_DIALOG);
	         view.loadUrl(url);
	         // Returning true after loading the URL here stops the WebView from loading it a
	         // second time.
	         return true;
	     }
	 }
	 
	    /**
	     * Record file layout: 4 leading bytes that are skipped, then records each made of a 1-byte
	     * id, a 3-byte big-endian length and that many data bytes. recNum records are skipped by
	     * length, and the next one is returned.
	     */
	    private String getSectionsPage(String name, int recNum){
	    	String out="";
	    	
	    	try {
	    		FileInputStream in = new FileInputStream(name);
	    		
	    		//skip start length
	    		in.read();
	    		in.read();
	    		in.read();
	    		in.read();
	    		
	    		//skip preceding records
	    		for(int currRec=0; currRec<recNum; currRec++){
		    		//get rec id
	    			int recId = in.read();
		    		
		    		//get len
	    			int hhw = in.read();
		    		int lw = in.read();
		    		int hw = in.read();
		    		// Length bytes 0, 1, 44 give 0*65536 + 1*256 + 44 = 300.
		    		int len = hhw*256*256 + lw*256 + hw;
		    		
		    		in.skip( len);		    			    		
	    		}

	    		//get requested record
	    		//get rec id
    			int recId = in.read();

    			//get len
    			int hhw = in.read();
	    		int lw = in.read();
	    		int hw = in.read();
	    		int len = hhw*256*256 + lw*256 + hw;

	    		byte[] buf = new byte[len];
	    		in.read( buf, 0, len);
	    		char[] bufC = new char[len];
	    		for( int i1=0; i1<len; i1++)
	    			bufC[i1] = (char)(buf[i1] & 0xff);
	    		out = String.valueOf( bufC);
		    					    		
	    		in.close();

	    				    		
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Returns "" when the file cannot be opened or read before the record is built.
			return out;
	    	
	    	
	    }
	    
	    private void savePage(String name, String page){
	    	
	    	try{
		    	FileOutputStream out_stream = new FileOutputStream( name);
		    	out_stream.write( page.getBytes("ISO-8859-1"));
		    	out_stream.close();
	    	} catch (Exception e) {
				e.printStackTrace();
			}    	    	
	    	
	    }
	    
	    private String makeStartPage(){
	    	
	    	String out="";
	    	return out;
	    }	
}
