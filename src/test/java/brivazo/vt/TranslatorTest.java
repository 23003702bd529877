/*
 * Tests the translator: the source language from settings picks the topic file, a subtopic passes
 * its phrase texts to the phrase list, a click fetches the translation, and SaxTopicParser's
 * phrase-only mode picks phrases by section and subsection number from the raw de resource.
 */
package brivazo.vt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TranslatorTest extends AppTest {
    /**
     * Adapter rows are Maps from column key to text.
     */
    private static String name(Object row, String key) {
        return (String) ((Map<?, ?>) row).get(key);
    }

    @Test
    public void languageChosenInSettingsIsTheSource() {
        SettingForm settings = Robolectric.buildActivity(SettingForm.class).setup().get();
        ListPreference from = (ListPreference) settings.findPreference(settings.getString(R.string.select_from_language_pref));
        ListPreference to = (ListPreference) settings.findPreference(settings.getString(R.string.select_to_language_pref));
        assertNotNull(to);
        // from offers 16 languages; setValue saves the choice to preferences, where TranslatorForm
        // reads it next.
        assertEquals(16, from.getEntries().length);
        from.setValue(settings.getString(R.string.lang_german));

        TranslatorForm form = Robolectric.buildActivity(TranslatorForm.class).setup().get();
        ExpandableListAdapter topics = form.getExpandableListAdapter();
        // With German as the source, the first topic group shows its German name.
        assertEquals("Begrüßung", name(topics.getGroup(0), "Topic"));
    }

    @Test
    public void subtopicOpensItsPhrasesAndTranslation() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TranslatorForm form = Robolectric.buildActivity(TranslatorForm.class).setup().get();
        ExpandableListAdapter topics = form.getExpandableListAdapter();
        // With no language set, the two topic groups come in English.
        assertEquals(2, topics.getGroupCount());
        assertEquals("In the city", name(topics.getGroup(1), "Topic"));
        assertEquals("Directions", name(topics.getChild(1, 0), "SubTopicName"));
        assertEquals("Finding the way", name(topics.getChild(1, 0), "SubTopicContext"));

        form.onChildClick(form.getExpandableListView(), null, 1, 0, 0);
        Intent intent = shadowOf(form).getNextStartedActivity();
        // The intent carries the subtopic's phrase texts in document order.
        assertArrayEquals(new String[] {"Where is the station?", "Where is the hotel?"},
                intent.getStringArrayExtra(TranslatorPhraseListForm.EXT_TOPIC_TREE));

        TranslatorPhraseListForm list = Robolectric.buildActivity(TranslatorPhraseListForm.class, intent).setup().get();
        // The header shows source and target; German is the target here without any setting.
        assertEquals("English->German", ((TextView) list.findViewById(R.id.TranslatorPhraseListFormLangTo)).getText().toString());
        ListView phrases = list.findViewById(R.id.TranslatorPhraseListFormListView);
        assertEquals("Where is the hotel?", firstText(phrases.getAdapter().getView(1, null, phrases)));
        click(phrases, 1);
        // The translation appears only after the click's request has finished and its result has
        // run.
        finish(list.request);
        assertEquals("Wo ist das Hotel?", ((TextView) list.findViewById(R.id.TranslatorPhraseListFormTranslate)).getText().toString());
    }

    @Test
    public void subtopicWithoutPhrasesOpensAnEmptyList() {
        TranslatorForm form = Robolectric.buildActivity(TranslatorForm.class).setup().get();
        // what the parser makes of a TOPIC that holds no PHRASE
        form.m_topicTree.m_childNodes.elementAt(1).m_childNodes.add(new TopicNode());
        form.onChildClick(form.getExpandableListView(), null, 1, 2, 0);
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(0, intent.getStringArrayExtra(TranslatorPhraseListForm.EXT_TOPIC_TREE).length);
        // The empty array must still build the list activity without an exception.
        Robolectric.buildActivity(TranslatorPhraseListForm.class, intent).setup();
    }

    private static Vector<TopicPhrase> phrases(int section, int subSection) {
        // Each call opens the raw resource again and parses it in phrase-only mode.
        return new SaxTopicParser(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.de))
                .parsePhraseOnly(section, subSection);
    }

    @Test
    public void phraseOnlyParseCountsSectionsAndSubsections() {
        // Section 1, subsection 1: the second sub-TOPIC inside the second top-level TOPIC.
        Vector<TopicPhrase> restaurant = phrases(1, 1);
        assertEquals(2, restaurant.size());
        assertEquals("Die Rechnung, bitte.", restaurant.elementAt(1).m_text);
        assertEquals(8, restaurant.elementAt(1).m_UID);
        assertEquals(108, restaurant.elementAt(1).m_SND);
        // the subsection count starts again in each section
        assertEquals("Auf Wiedersehen!", phrases(0, 1).elementAt(0).m_text);
        assertEquals("Wo ist der Bahnhof?", phrases(1, 0).elementAt(0).m_text);
        // There is no third top-level TOPIC, so the result is an empty Vector, not null.
        assertEquals(0, phrases(2, 0).size());
    }
}
