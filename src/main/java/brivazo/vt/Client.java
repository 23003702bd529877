/*
 * Lazily makes one shared instance whose single DefaultHttpClient backs every Request it creates,
 * so client parameters such as a proxy apply to all requests.
 */
package brivazo.vt;

import org.apache.http.impl.client.DefaultHttpClient;

// One HTTP client for the whole application; each request runs on it
public class Client
{
	private static Client m_instance;
	
	private DefaultHttpClient m_httpClient = new DefaultHttpClient();
	
	public static synchronized Client getInstance()
	{
		if (m_instance == null)
			m_instance = new Client();
		return m_instance;
	}
	
	public Request createRequest()
	{
		return new Request(m_httpClient);
	}
}
