/*
 * Tree node holding a name, context, parent, children and phrases.
 */
package brivazo.vt;

import java.util.Vector;

public class TopicNode {
	TopicNode	m_parent;
	
	public String	m_name;
	public String m_context;
	
	public Vector<TopicNode>	m_childNodes;
	public Vector<TopicPhrase>	m_phrases;
}
