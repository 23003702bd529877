/*
 * Runs one HTTP request on its own thread and keeps the response body in a byte buffer. The caller
 * sets the URL, method, parameters, handler and record id, then calls start(). run sends a GET, or
 * sends a form-encoded POST for POST, PUT and DELETE. It copies the body byte by byte until end of
 * stream, a full buffer, or setState moving mState off STATE_RUNNING. It then posts a handler
 * message holding only recId, after which getResult and getResultLen give the data.
 */
package brivazo.vt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Request extends Thread {
	protected String m_url;
	protected String m_method;
	protected String m_err;
	protected DefaultHttpClient m_httpClient;
	/**
	 * Receives the body; only the first m_resultLen bytes are valid.
	 */
	protected byte[] m_result;
	protected int m_resultLen;
	
	protected HttpGet m_getRequest;
	protected HttpPost m_postRequest;
	
	protected HttpResponse m_response;
	protected Handler mHandler = null;
	
	/**
	 * Echoed back in the handler message so the receiver can tell which request finished.
	 */
	protected int	m_recId;
	
	static final int STATE_DONE = 0;
	static final int STATE_RUNNING = 1;
	
	/**
	 * run sets this to STATE_RUNNING first and to STATE_DONE after reading; setState can end the
	 * read loop early.
	 */
	int mState;
	
	/**
	 * Form parameters, sent only on the POST path; a GET ignores them.
	 */
	protected List<NameValuePair> m_params;
	
	public Request(DefaultHttpClient	httpClient) {
		m_httpClient = httpClient;
		m_params = new ArrayList<NameValuePair>(2);
	}
	
	public void setHandler(Handler	hnd) {
		mHandler = hnd;
	}
	
	public void setRecId(int recId) {
		m_recId = recId;
	}
	
	public void setUrl(String	url) {
		this.m_url = url;
	}
	
	public String getUrl() {
		return m_url;
	}
	
	public void setMethod(String	method) {
		this.m_method = method;
	}
	
	public String	getMethod() {
		return this.m_method;
	}
	
	public void addParam(String	key, String val) {
		m_params.add(new BasicNameValuePair(key, val));
	}
	
	public int getResultLen() {
		return m_resultLen;
	}
	
	public byte[] getResult() {
		return m_result;
	}
	
	@Override
	public void run() {
		try {
			mState = STATE_RUNNING;
			// A new buffer is allocated on each run, and its length is the most bytes kept; a
			// longer body is cut off there.
			m_result = new byte[5120000];
			
			m_resultLen = 0;
			
			if (m_method.compareToIgnoreCase("GET") == 0) {
				m_getRequest = new HttpGet(getUrl());
				m_response = m_httpClient.execute(m_getRequest);
			}
			else if (m_method.compareToIgnoreCase("POST") == 0 || m_method.compareToIgnoreCase("PUT") == 0 ||
					m_method.compareToIgnoreCase("DELETE") == 0) {
				// PUT and DELETE travel as POST, with the method name in the sf_method field, e.g.
				// setMethod("delete") sends sf_method=delete.
				addParam("sf_method", getMethod());
				m_postRequest = new HttpPost(getUrl());
				m_postRequest.setEntity(new UrlEncodedFormEntity(m_params));
				m_response = m_httpClient.execute(m_postRequest);
			}
			
			HttpEntity entity = m_response.getEntity();
			if (entity != null) {
				InputStream  inputStream = entity.getContent();
				m_resultLen = 0;
				
				// Read until end of stream or until the state is changed from outside
				int	readByte;
				// With a buffer of length N and a body of N+10 bytes, the loop stops at N with
				// m_resultLen = N.
				while (mState == STATE_RUNNING && m_resultLen < m_result.length) {
					readByte = inputStream.read();
					if (readByte < 0) break;
					m_result[m_resultLen++] = (byte)readByte;
				}
				// m_resultLen tells how much of m_result is valid.
				mState = STATE_DONE;
				
				inputStream.close();
			}
			
			// m_err is "Ok" even when the body was truncated. After an I/O failure it holds the
			// exception message and m_resultLen is 0.
			m_err = "Ok";
		}
		catch (ClientProtocolException e) {
			// On failure m_resultLen drops to 0, so callers see no data even if some bytes were
			// read.
			m_err = e.getMessage();
			m_resultLen = 0;
		}
		catch (IOException e) {
			m_err = e.getMessage();
			m_resultLen = 0;
		}
		finally {
			// Notify the handler, whether the request succeeded, was stopped or failed
			if (mHandler != null) {
				// The message carries no what code and only recId, so the receiver must fetch the
				// result from this object.
				Message	msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("recId", m_recId);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Setting STATE_DONE from another thread stops reading at the next byte; a value set before
	 * run starts is overwritten there.
	 */
	public void setState(int state) {
		mState = state;
	}
	
	
	/**
	 * Copies bytes into m_result from index 0 until end of stream or a full buffer, closing the
	 * stream in both cases, and returns the count; an IOException prints its trace and returns the
	 * bytes read so far.
	 */
	private int readAnswerFromStream(InputStream	inputStream) {
		StringBuilder	 lineBuilder = new StringBuilder();
		
		int pos = 0;
		
		
		while (true) {
		    try {
		    	if (pos >= m_result.length) {
		    		inputStream.close();
		    		break;
		    	}
		    	int readByte = inputStream.read();
		    	if (readByte < 0) {
		    		inputStream.close();
		    		break;
		    	}
		    	m_result[pos] = (byte)readByte;
		    	pos++;
		    }
		    catch (IOException	e) {
		    	e.printStackTrace();
		    	break;
		    }
		}
		
		return pos;
	}
}
