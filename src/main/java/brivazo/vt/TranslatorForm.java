/*
 * Shows a two-level expandable list of topics and subtopics read from the source-language XML
 * file, and opens TranslatorPhraseListForm when a subtopic is tapped. onCreate parses the whole
 * source tree into m_topicTree. Its top-level nodes become the groups, and their children become
 * the rows of each group. A tap packs that subtopic's phrase texts, SND values and UIDs. It then
 * parses only the same section and subsection of the target-language file into m_phraseTo and
 * passes those texts too. Both languages come from shared preferences and are mapped to raw
 * resources by getStreamFromLangName.
 */
package brivazo.vt;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TranslatorForm extends ExpandableListActivity
{
	/**
	 * Target-language phrases of the last tapped subtopic, replaced on each onChildClick.
	 */
	Vector<TopicPhrase>			m_phraseTo;
	/**
	 * Root of the source-language tree; its children are the list groups.
	 */
	TopicNode m_topicTree = null;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.translator_tree);
        
        // m_topicTree is null on a new instance, so the tree is parsed here before the lists that
        // read it are built.
        if (m_topicTree == null) {
        	loadTopicTree();
        }
        // Group i and child list i describe the same top-level node, because both lists walk
        // m_topicTree.m_childNodes in order.
        List groupData = createGroupList();
        List childDataItem = createChildList();

        SimpleExpandableListAdapter expListAdapter =
            new SimpleExpandableListAdapter(
                    this,
                    groupData,					// Creating group List.
                    R.layout.translator_tree_group_row,				// Group item layout XML.
                    new String[] { "Topic" },	// the key of group item.
                    new int[] { R.id.groupname },		// ID of each group item.-Data under the key goes into this TextView.
                    childDataItem,				// childData describes second-level entries.
                    R.layout.translator_tree_child_row,			// Layout for sub-level entries(second level).
                    new String[] {"SubTopicName", "SubTopicContext" },// Keys in Child group maps to display.
                    new int[] { R.id.childname, R.id.childcontext }// Data under the keys above go into these TextViews.
                    );
        setListAdapter( expListAdapter );
    }
    
    /**
     * Builds one map per top-level node with its name under "Topic", the key the adapter binds to
     * R.id.groupname; a missing tree or child vector gives an empty list.
     */
    private List createGroupList() {
    	ArrayList result = new ArrayList();
    	int nodeCount = 0;
    	
    	if (m_topicTree != null && m_topicTree.m_childNodes != null) {
    		nodeCount = m_topicTree.m_childNodes.size();
    	}
    	
    	for (int i=0; i<nodeCount; i++) {
	    	HashMap m = new HashMap();
			m.put("Topic", m_topicTree.m_childNodes.elementAt(i).m_name );
			result.add( m );
    	}
		
		return result;
	}

	/**
	 * Builds one list of maps per top-level node, with each child's name and context under the
	 * keys bound to the child TextViews. A node with null m_childNodes still gets an empty list,
	 * so group and child indexes stay aligned.
	 */
	private List createChildList() {
    	ArrayList result = new ArrayList();
    	
    	int nodeCount = 0;
    	if (m_topicTree != null && m_topicTree.m_childNodes != null) {
    		nodeCount = m_topicTree.m_childNodes.size();
    	}
    	
    	//Creating different children for each group.
    	for( int i = 0 ; i < nodeCount ; ++i ) {
	    	ArrayList secList = new ArrayList();
	    	
	    	TopicNode	subNode = m_topicTree.m_childNodes.elementAt(i); 
	    	
	    	int subNodeCount = 0;
	    	
	    	if (subNode.m_childNodes != null) {
	    		subNodeCount = subNode.m_childNodes.size();
	    	}
	    	
	    	for (int n=0; n<subNodeCount; n++) {
		        HashMap child = new HashMap();
		        child.put( "SubTopicName", subNode.m_childNodes.elementAt(n).m_name );
		        child.put( "SubTopicContext", subNode.m_childNodes.elementAt(n).m_context );
		        secList.add( child );
	    	}
	    	result.add( secList );
    	}        
        return result;
    }

    @Override    
    public boolean onChildClick (
            ExpandableListView parent,
            View v,
            int groupPosition,
            int childPosition,
            long id) 
    {
    	Intent		intent = new Intent();
    	intent.setClass(this, TranslatorPhraseListForm.class);
    	
    	Bundle		extras = new Bundle();
    	
    	// groupPosition and childPosition index straight into the tree because the adapter lists
    	// were built from it in the same order.
    	TopicNode	node = m_topicTree.m_childNodes.elementAt(groupPosition);
    	String	topic = node.m_name;
    	
    	TopicNode	subnode = node.m_childNodes.elementAt(childPosition);
    	String subTopic = subnode.m_name;
    	
    	extras.putString("TOPIC_NAME", topic);
    	extras.putString("SUB_TOPIC_NAME", subTopic);
    	
    	// a subtopic without phrases keeps a null m_phrases
    	int	c = subnode.m_phrases == null ? 0 : subnode.m_phrases.size();
    	
    	// Texts, SND values and UIDs go into three arrays of equal length, so entry i of each
    	// describes the same source phrase.
    	String[]	arr = new String[c];
    	
    	for (int i=0; i<c; i++) {
    		arr[i] = subnode.m_phrases.elementAt(i).m_text;
    	}
    	extras.putStringArray("TOPIC_TREE", arr);
    	
    	// SND
    	int[]	arrSnd = new int[c];
    	for (int i=0; i<c; i++) {
    		arrSnd[i] = subnode.m_phrases.elementAt(i).m_SND;
    	}
    	extras.putIntArray("SND_ID", arrSnd);
    	
    	
    	// UIDs of the source language phrases
    	long[]	arrUid = new long[c];
    	for (int i=0; i< c; i++) {
    		arrUid[i] = subnode.m_phrases.elementAt(i).m_UID;
    	}
    	
    	extras.putLongArray("PHRASE_UID", arrUid);
    	
    	// Load the translated version out of the destination language..
    	loadPhraseTo(groupPosition, childPosition);
    	c = m_phraseTo.size();
    	
    	arr = new String[c];
    	for (int i=0; i<c; i++) {
    		arr[i] = m_phraseTo.elementAt(i).m_text;
    	}
    	
    	extras.putStringArray("PHRASE_TO", arr);
    	intent.putExtras(extras);
    	
    	startActivity(intent);
    	
    	// Returning false reports the click as not consumed.
    	return false;
    }
    
    /**
     * Compares the display name with each language string resource and opens the matching raw XML
     * file; a name matching none, or an open that throws, leaves the result null.
     */
    private InputStream getStreamFromLangName(String	lang) {
    	InputStream stream = null;
    	
    	try {
	    	if (lang.equals(getString(R.string.lang_english))) {
	    		stream = getResources().openRawResource(R.raw.en);
	    	}
	    	else if (lang.equals(getString(R.string.lang_german))) {
	    		stream = getResources().openRawResource(R.raw.de);
	    	}
	    	else if (lang.equals(getString(R.string.lang_russian))) {
	    		stream = getResources().openRawResource(R.raw.ru);
	    	}
	    	else if (lang.equals(getString(R.string.lang_italian))) {
	    		stream = getResources().openRawResource(R.raw.it);
	    	}
	    	else if (lang.equals(getString(R.string.lang_french))) {
	    		stream = getResources().openRawResource(R.raw.fr);
	    	}
	    	else if (lang.equals(getString(R.string.lang_spanish))) {
	    		stream = getResources().openRawResource(R.raw.sp);
	    	}
	    	else if (lang.equals(getString(R.string.lang_japanese))) {
	    		stream = getResources().openRawResource(R.raw.jp);
	    	}
	    	else if (lang.equals(getString(R.string.lang_chinese_tr))) {
	    		stream = getResources().openRawResource(R.raw.ch_tr);
	    	}
	    	else if (lang.equals(getString(R.string.lang_chinese_si))) {
	    		stream = getResources().openRawResource(R.raw.ch_si);
	    	}
	    	else if (lang.equals(getString(R.string.lang_korean))) {
	    		stream = getResources().openRawResource(R.raw.ko);
	    	}
	    	else if (lang.equals(getString(R.string.lang_portuguese))) {
	    		stream = getResources().openRawResource(R.raw.po);
	    	}
	    	else if (lang.equals(getString(R.string.lang_turkish))) {
	    		stream = getResources().openRawResource(R.raw.tu);
	    	}
	    	else if (lang.equals(getString(R.string.lang_finnish))) {
	    		stream = getResources().openRawResource(R.raw.fi);
	    	}
	    	else if (lang.equals(getString(R.string.lang_arabic))) {
	    		stream = getResources().openRawResource(R.raw.ar);
	    	}
	    	else if (lang.equals(getString(R.string.lang_danish))) {
	    		stream = getResources().openRawResource(R.raw.da);
	    	}
	    	else if (lang.equals(getString(R.string.lang_polish))) {
	    		stream = getResources().openRawResource(R.raw.pol);
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return stream;
    }
    
    // Load original topic descriptions in the topic_from language
    void loadTopicTree() {
    	// Whatever is selected in preferences as the language to translate from... take this
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	// Falls back to the English display name when no source language is stored.
    	String	fromLang = settings.getString(getString(R.string.select_from_language_pref), getString(R.string.lang_english));
    	InputStream stream = getStreamFromLangName(fromLang);
    	
    	// Create the parser
    	SaxTopicParser			parser = new SaxTopicParser(stream);
    	
    	// Parse to the topictree structure
    	m_topicTree = parser.parse();
    	
    }
    
    // Load only needed phrase
    void loadPhraseTo(int	secIndex, int	subSecIndex) {
    	// Whatever is selected in preferences as the language to translate to... take this
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	// Falls back to the German display name when no target language is stored, so with no
    	// preferences set English is shown against German.
    	String	toLang = settings.getString(getString(R.string.select_to_language_pref), getString(R.string.lang_german));
    	InputStream stream = getStreamFromLangName(toLang);
    	
    	// Create the parser
    	SaxTopicParser			parser = new SaxTopicParser(stream);
    	
    	// Parse only the phrases of the given section and subsection
    	m_phraseTo = parser.parsePhraseOnly(secIndex, subSecIndex);
    }
    
}
