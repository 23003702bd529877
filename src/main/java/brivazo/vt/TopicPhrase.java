/*
 * A phrase's text and context plus m_katIndex, m_UID and m_SND.
 */
package brivazo.vt;

public class TopicPhrase {
	String	m_text;
	String m_context;
	
	byte	m_katIndex = 0;
	
	long m_UID;

	int m_SND;
}
