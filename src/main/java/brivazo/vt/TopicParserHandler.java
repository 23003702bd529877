/*
 * Receives SAX callbacks for a topic file of nested TOPIC elements holding PHRASE elements and
 * turns them into TopicNode and TopicPhrase objects. In tree mode startElement links a new child
 * under m_topicNode and descends into it, and endElement climbs back through m_parent, so the
 * cursor retraces the nesting. In phrase-only mode no nodes are made: TOPIC starts and ends only
 * move the depth and section counters, and a PHRASE is kept when the counters equal the requested
 * indices. m_phraseOnly and the requested indices must be set before parsing, because
 * startDocument already picks the mode.
 */
package brivazo.vt;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Has two modes, chosen through m_phraseOnly before parsing: build the whole TopicNode tree, or
 * collect only the phrases of one section and subsection.
 */
public class TopicParserHandler extends DefaultHandler {

	static final String TOPIC = "TOPIC";
	static final String NAME = "NAME";
	static final String CONTEXT = "CONTEXT";
	static final String TEXT = "TEXT";
	static final String PHRASE = "PHRASE";
	static final String SND = "SND";
	static final String UID = "UID";
	
	boolean	m_phraseOnly = false;
	
	/**
	 * Requested section and subsection, both counted from 0; read only in phrase-only mode.
	 */
	int m_sectionIndex = 0;
	int	m_subSectionIndex = 0;
	
	/**
	 * Phrase-only state. m_secLevel is the current TOPIC nesting depth, and the two counters count
	 * TOPICs already closed at depth 1 and depth 2.
	 */
	int m_currSectionIndex;
	int m_currSubSectionIndex;
	int m_secLevel = 0;
	
	/**
	 * Phrase-only result, replaced by a new empty Vector in each startDocument.
	 */
	Vector<TopicPhrase>	m_phraseArr;
	
	int topicLevel = 0;
	int childNodeIndex = 0;
	
	private StringBuilder builder;
	
	/**
	 * Tree-mode cursor: the innermost TOPIC currently open, or the root between top-level TOPICs.
	 */
	private TopicNode	m_topicNode = null;
	private TopicPhrase currentTopicPhrase = null;
	
	// Returns the current node; after parsing this is the root of the hierarchy
	public TopicNode getTopicTree() {
		return this.m_topicNode;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		if (m_phraseOnly) {
			if (localName.equalsIgnoreCase(TOPIC)) {
				// Example: closing a depth-2 TOPIC (2 -> 1) moves to the next subsection. Closing
				// the third depth-1 TOPIC (1 -> 0) gives section 3, subsection 0.
				m_secLevel--;
				
				// First level - increase section
				if (m_secLevel == 0) {
					m_currSectionIndex++;
					m_currSubSectionIndex = 0;
				}
				// Second level - increase subsection
				if (m_secLevel == 1) {
					m_currSubSectionIndex++;
				}
			}
			// Read only phrases in the asked section
			else if (localName.equalsIgnoreCase(PHRASE)  && m_sectionIndex == m_currSectionIndex && m_subSectionIndex == m_currSubSectionIndex) {
				// A PHRASE placed directly in a depth-1 TOPIC before its first sub-TOPIC closes
				// also counts as subsection 0, so it is collected with (section, 0).
				m_phraseArr.add(currentTopicPhrase);
			}
		}
		else  {
			if (localName.equalsIgnoreCase(TOPIC)) {
				// Steps back to the parent. For well-formed input this ends at the unnamed root
				// made in startDocument.
				m_topicNode = m_topicNode.m_parent;
			}
			// Empty currentTopicPhrase - as it gives NullPointerException
			else if (localName.equalsIgnoreCase(PHRASE) && currentTopicPhrase != null) {
				// Lists are made lazily, so a topic without phrases keeps a null m_phrases.
				if (m_topicNode.m_phrases == null) {
					m_topicNode.m_phrases = new Vector<TopicPhrase>();
				}
				// Phrases go to the innermost open TOPIC; a PHRASE outside every TOPIC lands on
				// the root.
				m_topicNode.m_phrases.add(currentTopicPhrase);
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		if (m_phraseOnly) {
			// m_secLevel and the two current counters are not reset here, so they start from 0
			// only on a newly made handler.
			m_phraseArr = new Vector<TopicPhrase>();
		}
		else {
			// Unnamed root. Each top-level TOPIC becomes one of its children.
			m_topicNode = new TopicNode();
		}
		
		// Made per document; characters appends to it, and SAX always calls startDocument before
		// any characters.
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		if (m_phraseOnly) {
			if (localName.equalsIgnoreCase(TOPIC)) {
				// A TOPIC nested three deep raises the depth too, but closing it (3 -> 2) changes
				// neither counter.
				m_secLevel++;
			}
			
			// Read only phrases in the asked section, subsection
			if (m_sectionIndex == m_currSectionIndex && m_subSectionIndex == m_currSubSectionIndex) {
				if (localName.equalsIgnoreCase(PHRASE)) {
					// Made only inside the requested section, so a PHRASE elsewhere leaves the
					// previous object, which endElement then does not add.
					currentTopicPhrase = new TopicPhrase();
					
					int atrCount = attributes.getLength();
					for (int i=0; i<atrCount; i++) {
						// TEXT is matched case-insensitively, but CONTEXT, UID and SND only in
						// upper case. Element names are compared case-insensitively.
						if (attributes.getLocalName(i).equalsIgnoreCase("TEXT")) {
							currentTopicPhrase.m_text = attributes.getValue(i);
						}
						if (attributes.getLocalName(i).equals("CONTEXT")) {
							currentTopicPhrase.m_context = attributes.getValue(i);
						}
						
						// UID
						if (attributes.getLocalName(i).equals("UID")) {
							// A missing UID or SND leaves the field 0. A non-numeric value throws
							// NumberFormatException and aborts the parse.
							currentTopicPhrase.m_UID = Long.parseLong(attributes.getValue(i));
						}
						
						// SND
						if (attributes.getLocalName(i).equals("SND")) {
							currentTopicPhrase.m_SND = Integer.parseInt(attributes.getValue(i));
						}
					}
				}
			}
		}
		else {
			if (localName.equalsIgnoreCase(TOPIC)) {
				
				// Lazily created, so a leaf topic keeps a null m_childNodes.
				if (m_topicNode.m_childNodes == null) {
					m_topicNode.m_childNodes = new Vector<TopicNode>();
				}
				
				TopicNode	subnode = new TopicNode();
				// Linked both ways and made the cursor, so the attributes below land on it and
				// nested TOPICs become its children.
				m_topicNode.m_childNodes.add(subnode);
				subnode.m_parent = m_topicNode;
				m_topicNode = subnode;
				
				int atrCount = attributes.getLength();
				for (int i=0; i< atrCount; i++) {
					// NAME and CONTEXT match case-sensitively; a missing one leaves the node's
					// field untouched.
					if (attributes.getLocalName(i).equals("NAME")) {
						m_topicNode.m_name = attributes.getValue(i); 
					}
					if (attributes.getLocalName(i).equals("CONTEXT")) {
						m_topicNode.m_context = attributes.getValue(i); 
					}
				}
			}
			else if (localName.equalsIgnoreCase(PHRASE)) {
				// Tree mode keeps every PHRASE whatever the section indices; attributes are read
				// as in phrase-only mode, with the same NumberFormatException on a bad UID or SND.
				currentTopicPhrase = new TopicPhrase();
				
				int atrCount = attributes.getLength();
				for (int i=0; i<atrCount; i++) {
					if (attributes.getLocalName(i).equalsIgnoreCase("TEXT")) {
						currentTopicPhrase.m_text = attributes.getValue(i);
					}
					if (attributes.getLocalName(i).equals("CONTEXT")) {
						currentTopicPhrase.m_context = attributes.getValue(i);
					}
					
					// UID
					if (attributes.getLocalName(i).equals("UID")) {
						currentTopicPhrase.m_UID = Long.parseLong(attributes.getValue(i));
					}
					
					// SND
					if (attributes.getLocalName(i).equals("SND")) {
						currentTopicPhrase.m_SND = Integer.parseInt(attributes.getValue(i));
					}
				}
			}
		}
		
	}

}
