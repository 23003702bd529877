/*
 * Shows the phrases of one sub-topic in a list and, when a row is tapped, displays its translation
 * and plays its recorded sound. onCreate takes the row texts, translations, sound ids and uids as
 * parallel arrays from the launching intent, and onItemClick hands the tapped position to
 * selPhrase. selPhrase plays a cached .amr file for the target language if there is one; otherwise
 * it shows the progress dialog and starts a background Request whose completion message reaches
 * the handler. The handler calls endLoadPhrase, which checks the reply, then decodes and saves the
 * sound through savePhraseComplete and plays it. request and m_phraseName carry the state of the
 * most recent tap from selPhrase to endLoadPhrase.
 */
package brivazo.vt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class TranslatorPhraseListForm extends Activity implements AdapterView.OnItemClickListener 
{
	/**
	 * Keys of the extras that onCreate reads; the row texts and the three EXT_PHRASE arrays are
	 * all indexed by the same row position.
	 */
	public static final String EXT_TOPIC_TREE = "TOPIC_TREE";
	public static final String EXT_TOPIC_INDEX = "TOPIC_INDEX";
	public static final String EXT_SUB_TOPIC_INDEX = "SUB_TOPIC_INDEX";
	
	public static final String EXT_TOPIC_NAME = "TOPIC_NAME";
	public static final String EXT_SUB_TOPIC_NAME = "SUB_TOPIC_NAME";
	
	public static final String EXT_PHRASE_TO = "PHRASE_TO";
	public static final String EXT_PHRASE_SND_ID = "SND_ID";
	public static final String EXT_PHRASE_UID = "PHRASE_UID";
	
	private Animation animShow, animHide;
	
	
	static final int PROGRESS_DIALOG = 0;
	ProgressDialog progressDialog;
	static String DOWNLOAD_OK = "DownloadOk";

	/**
	 * Row texts; their count sets the adapter's getCount, so m_phraseTo, m_sndId and m_uid must be
	 * at least this long or a tap throws ArrayIndexOutOfBoundsException.
	 */
	String[] arr;
	
	String[] m_phraseTo;
	int[] m_sndId;
	long[] m_uid;
	
	/**
	 * Uid and sound id of the last tapped row, set by selPhrase and sent in the download request;
	 * the uid also names the cached file.
	 */
	long m_currSndUid;
	int m_currSndId;

	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// Requires an intent that carries these extras; when it has no extras, getExtras returns
		// null and this line throws.
		arr = extras.getStringArray(EXT_TOPIC_TREE);

		m_phraseTo = extras.getStringArray(EXT_PHRASE_TO);
		m_sndId = extras.getIntArray(EXT_PHRASE_SND_ID);
		m_uid = extras.getLongArray(EXT_PHRASE_UID);
		
		String s1 = extras.getString(EXT_TOPIC_NAME);
		String s2 = extras.getString(EXT_SUB_TOPIC_NAME);
		
		setContentView(R.layout.translator_phrase_list_form);

		ListView v = (ListView) findViewById(R.id.TranslatorPhraseListFormListView);
		v.setAdapter(new PhraseListFormListAdapter(this));
		v.setOnItemClickListener(this);

		TextView tv = (TextView) findViewById(R.id.TranslatorPhraseListFormLangTo);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Uses the same preference key and default as selPhrase, so the header shows the target
		// language whose cache folder and download are used.
		String lt = prefs.getString(getString(R.string.select_to_language_pref), getString(R.string.lang_german));
		String lf = prefs.getString(getString(R.string.select_from_language_pref), getString(R.string.lang_english));
		
		tv.setText("" + lf + "->" + lt);
		
		setTitle("Translator/" + s1 + "/" + s2);

		
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		TextView tv = (TextView) findViewById(R.id.TranslatorPhraseListFormTranslate);
		// The position indexes the parallel arrays directly, because the adapter's items and ids
		// are plain positions.
		String s = m_phraseTo[position];
		tv.setText(s);

		selPhrase(position);
	}

    
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
		// Built on the first showDialog call from selPhrase and dismissed by the handler; the
		// Activity reuses this managed instance on later calls.
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(TranslatorPhraseListForm.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			return progressDialog;
			
		default:
			return null;
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		MediaPlayer mp = MediaPlayer.create(this, R.raw.snd1);
		mp.start();
	}
	
	
	/**
	 * Binds one row per entry of arr, showing only the row text; the translation and sound are
	 * looked up by position in onItemClick.
	 */
	private class PhraseListFormListAdapter extends BaseAdapter 
	{
		public PhraseListFormListAdapter(Context context) 
		{
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		/**
		 * The number of items in the list is determined by the number of
		 * phrases in our array.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return arr.length;
		}

		@Override
		public boolean areAllItemsEnabled() 
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position) 
		{
			return true;
		}
		
		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficent to get at the data.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			PhraseListFormListAdapter.ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.translator_phrase_list_row, null);

				// Creates a ViewHolder and stores a reference to the child
				// view we want to bind data to.
				holder = new PhraseListFormListAdapter.ViewHolder();
				holder.text1 = (TextView) convertView.findViewById(R.id.phrase_list_text);

				convertView.setTag(holder);
			} 
			else {

				holder = (PhraseListFormListAdapter.ViewHolder) convertView.getTag();
			}

			// The background is set on every bind, because a recycled view still carries the
			// colour of the position it showed before.
			if (position % 2 == 0)
				convertView.setBackgroundColor(0xb0ffffff);
			else
				convertView.setBackgroundColor(0xb0f0f0f0);

			// Bind the data efficiently with the holder.
			holder.text1.setText(arr[position]);

			return convertView;
		}

		class ViewHolder {
			TextView text1;

		}

		private LayoutInflater mInflater;
		private Context mContext;
	}
	
	/**
	 * Looks up the sound for a row and either plays the cached file or downloads it first; in both
	 * branches the file path ends up in m_phraseName.
	 */
	void selPhrase(int pos)
	{
		m_currSndId = m_sndId[pos];
		m_currSndUid = m_uid[pos];
		

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String lt = prefs.getString(getString(R.string.select_to_language_pref), getString(R.string.lang_german));
		
		String ttt = getLang(lt);
		
		
		// One cache folder per language code, e.g. Russian gives .../snd/ru; when the folder
		// already exists, mkdirs just returns false.
		File d = new File("data/data/brivazo.vt/files/snd/" + ttt);
		d.mkdirs();
		
		// E.g. uid 1234 with German as target gives .../snd/de/1234.amr; endLoadPhrase later saves
		// to and plays this same path.
		m_phraseName = "data/data/brivazo.vt/files/snd/" + ttt + "/" + m_currSndUid + ".amr";
		
		File f = new File(m_phraseName);
		if (f.exists())
		{
			playPhrase(m_phraseName);
		}
		else
		{
			// Shown before the request starts so that the handler's dismissDialog always has a
			// dialog to close.
			showDialog(PROGRESS_DIALOG);
			
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = mTelephonyMgr.getDeviceId();
			
			// The request runs on a background thread and posts a message to handler when done;
			// recId 0 is the value handleMessage checks for.
			request = Client.getInstance().createRequest();
			request.setUrl("https://phrases.example/amr/android/getphrase.php");
			request.setMethod("POST");
			request.addParam("cmd", "getphrase");
			request.addParam("lang", getLang(lt));
			request.addParam("snd_id", "" + m_currSndId);
			request.addParam("uid", "" + m_currSndUid);
			request.addParam("phr_lang", "de");
			request.addParam("imei", imei);
			request.setHandler(handler); // specify object to notify when download is
			request.setRecId(0); // define internal record id of download
			request.start(); // start download in background thread

		}
	}

	/**
	 * Holds the request of the latest download; endLoadPhrase reads its result.
	 */
	Request request;
	// this handler is called for each download completion
	final Handler handler = new Handler()
	{
		// The handler is created while the Activity is constructed, so this runs on the UI thread,
		// where dialogs and MediaPlayer are used; a message with any other recId only dismisses
		// the dialog.
		@Override
		public void handleMessage(Message msg)
		{
			int recId = msg.getData().getInt("recId"); // recId defined by setRecId() call
			dismissDialog(PROGRESS_DIALOG);
			
			if (recId==0)
			{
				endLoadPhrase();
			}
		}
	};

	String m_phraseName;
	/**
	 * When no file is written here, nothing plays, and the dialog is already gone.
	 */
	void endLoadPhrase()
	{
		int nDataLen = request.getResultLen();
		byte[] bytebuf;
		bytebuf = request.getResult();

		int i;
		// E.g. a reply "VTGETPHRASE|0|5|" followed by 5 bytes: the prefix is 14 long, getFileSize
		// reads 5 at index 14, getDataStartPos finds '|' at 15 and returns 16, so bytes 16 to 20
		// are saved.
		String vtp = "VTGETPHRASE|0|";
		
		// response is "VTGETPHRASE|0|<size>|<data>"
		if (nDataLen > 0 && bytebuf != null && bytebuf.length >= vtp.length())
		{
			// Each leading byte is cast to a char and the result is compared with the prefix,
			// ignoring case.
			char bb[] = new char[vtp.length()];
			for (i=0;i<vtp.length();i++)
				bb[i] = (char)bytebuf[i];
			String ss = String.valueOf(bb);
			if (ss.equalsIgnoreCase(vtp))
			{
				
				int nFileSize = getFileSize(bytebuf, vtp.length());
				int nStartPos = getDataStartPos(bytebuf, vtp.length());
				
				// Rejects a negative size, a start past the buffer, or a payload running beyond
				// the buffer end; a size of 0 from a missing digit run passes.
				if (nFileSize < 0 || nStartPos > bytebuf.length || nFileSize > bytebuf.length - nStartPos)
					return;
				
				savePhraseComplete(bytebuf, nFileSize, nStartPos, m_phraseName);
				
				bytebuf = null;
				
				playPhrase(m_phraseName);
				
			}
		}
	}
	
	/**
	 * Returns the index just after the first '|' at or after nPos; nStart and nPos advance
	 * together, so with no '|' the result is buf.length + 1, which endLoadPhrase rejects.
	 */
	public int getDataStartPos(byte[] buf, int nPos)
	{
		int nStart = nPos;
		
		// skip to the '|' separator; data starts right after it
		while (nStart < buf.length)
		{
			if(buf[nStart]=='|') 
			{
				break;
			}
			nStart++;
			nPos++;
		}
		return nPos + 1;
	}

	/**
	 * Reads decimal digits from nPos up to the first non-digit; returns 0 when there is no digit
	 * and -1 when the run overflows int, e.g. eleven nines.
	 */
	public int getFileSize(byte[] buf, int nPos)
	{
		
		int nStart = nPos;
		int sz = 0;
		String s = "";
		
		while (nStart < buf.length)
		{
			if(buf[nStart]< '0' || buf[nStart]> '9') break;
			else
			{
				s += (char) buf[nStart];
			}
			nStart++;
		}
		
		if (s.length() > 0)
		{
			try
			{
				sz = Integer.parseInt(s);
			}
			catch (NumberFormatException e)
			{
				sz = -1;
			}
		}
		
		return sz;
	}

	public void savePhraseComplete(byte[] bytebuf, int nFileSize, int nStartPos, String name)
	{
		// The output is the six-byte AMR header followed by the payload, which is copied in at
		// offset 6.
		int nBufSize = nFileSize+6;
		
		byte[] ccc = new byte[nBufSize];
		System.arraycopy(bytebuf, nStartPos, ccc, 6, nFileSize);
		
		// AMR file header "#!AMR\n"
		ccc[0] = '#';
		ccc[1] = '!';
		ccc[2] = 'A';
		ccc[3] = 'M';
		ccc[4] = 'R';
		ccc[5] = 0x0a;
		
		// undo the chained XOR encoding of the payload
		int shift = 1;
		// Runs backwards: the last byte is kept and each earlier byte is XORed with the already
		// decoded byte after it, e.g. encoded 3,5,6 gives 6, then 5^6=3, then 3^3=0, so 0,3,6;
		// payloads of 0 or 1 byte stay unchanged.
		for (int i=ccc.length-1-shift;i>=6;i--) ccc[i] = (byte) (ccc[i] ^ ccc[i+1]);

		try 
		{
			FileOutputStream zfout = new FileOutputStream(name);
			zfout.write(ccc, 0, ccc.length);
			zfout.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			// a partial file would be taken as the cached phrase
			new File(name).delete();
		}
	}
	
    /**
     * Plays the file through its descriptor, closes the stream once the data source is set,
     * prepares synchronously and releases the player when playback ends; any failure is only
     * logged, and nothing plays.
     */
    private void playPhrase(String filename)
    {
        FileInputStream fstream;
		try {
			fstream = new FileInputStream(filename);
	        MediaPlayer mediaPlayer = new MediaPlayer();

	        mediaPlayer.setDataSource(fstream.getFD());
	        fstream.close();
	        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        	public void onCompletion(MediaPlayer mp) {
	        		mp.release();
	        	}
	        });
	        mediaPlayer.prepare();
	        mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}		
    	
    }
    
    /**
     * Maps the language display name stored in preferences to the code used for the cache folder
     * and the lang parameter; a name that matches none of these gives "de".
     */
    private String getLang(String lt)
    {
		String ttt = "de"; 
        if (lt.equals(getString(R.string.lang_english))) ttt = "en";
        if (lt.equals(getString(R.string.lang_german))) ttt = "de";
        if (lt.equals(getString(R.string.lang_russian))) ttt = "ru";
        if (lt.equals(getString(R.string.lang_italian))) ttt = "it";
        if (lt.equals(getString(R.string.lang_french))) ttt = "fr";
        if (lt.equals(getString(R.string.lang_spanish))) ttt = "sp";
        if (lt.equals(getString(R.string.lang_japanese))) ttt = "jp";
        if (lt.equals(getString(R.string.lang_chinese_tr))) ttt = "ch_tr";
        if (lt.equals(getString(R.string.lang_chinese_si))) ttt = "ch_si";
        if (lt.equals(getString(R.string.lang_korean))) ttt = "ko";
        if (lt.equals(getString(R.string.lang_portuguese))) ttt = "po";
        if (lt.equals(getString(R.string.lang_turkish))) ttt = "tu";
        if (lt.equals(getString(R.string.lang_finnish))) ttt = "fi";
        if (lt.equals(getString(R.string.lang_arabic))) ttt = "ar";
        if (lt.equals(getString(R.string.lang_polish))) ttt = "pol";
        if (lt.equals(getString(R.string.lang_danish))) ttt = "da";
		
        return ttt;
    }

}
