/*
 * Parses a UTF-8 XML topic stream with TopicParserHandler, either into a whole TopicNode tree or
 * into just the phrases of one section and subsection. Each call reads the constructor's stream,
 * so each parse needs a new parser over a fresh stream, as TranslatorForm does. Any failure is
 * rethrown wrapped in a RuntimeException.
 */
package brivazo.vt;

import android.util.Xml;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

public class SaxTopicParser {
    private final InputStream	m_stream;

    protected SaxTopicParser(
        final InputStream
    	stream 
    ) {
        m_stream = stream;
    }

    public TopicNode parse() {
        final SAXParserFactory factory = SAXParserFactory.newInstance();

        try {
            factory.newSAXParser();
            TopicParserHandler handler = new TopicParserHandler();
            Xml.parse(m_stream, Xml.Encoding.UTF_8, handler);
            return handler.getTopicTree();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Puts the handler in phrase-only mode for the given section and subsection indexes, then
     * returns the phrase vector it filled.
     */
    public Vector<TopicPhrase> parsePhraseOnly(int secIndex, int subSecIndex) {
    	final SAXParserFactory factory = SAXParserFactory.newInstance();

        try {
			factory.newSAXParser();
			TopicParserHandler handler = new TopicParserHandler();
	        handler.m_phraseOnly = true;
	        handler.m_sectionIndex = secIndex;
	        handler.m_subSectionIndex = subSecIndex;
	        Xml.parse(m_stream, Xml.Encoding.UTF_8, handler);
	       
	        return handler.m_phraseArr;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
    }

    /**
     * Prints each node's name and context after one space per depth level, e.g. a grandchild of
     * the start node gets two spaces.
     */
    private void printTree(TopicNode childNode, int space) {
		
    	String sp = "";
		
		for (int s = 0; s < space; s++) {
			sp += " ";
		}
		
		System.out.println(sp + childNode.m_name + " " + childNode.m_context);
		
		// Then print the children, indented one level deeper
		if (childNode.m_childNodes != null) {
			int subNodeCount = childNode.m_childNodes.size();
			for (int index = 0; index < subNodeCount; index++) {
				TopicNode subnode = childNode.m_childNodes.elementAt(index);
				printTree(subnode, space+1);
			}
		}
	}
}
