/*
 * Checks MainForm's five-row menu, where the first four rows start TranslatorForm, GuideForm,
 * SettingForm and HelpForm and the fifth shows an about dialog, and that HelpForm shows its text.
 */
package brivazo.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainFormTest extends AppTest {
    @Test
    public void menuRowsOpenTheirForms() {
        // With a code stored, MainForm starts no RegisterForm, which would otherwise be the first
        // started activity (see ServerTest).
        storeRegCode();
        MainForm form = Robolectric.buildActivity(MainForm.class).setup().get();
        ListView list = form.findViewById(R.id.MainFormList);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Translator", firstText(list.getAdapter().getView(0, null, list)));

        Class<?>[] forms = {TranslatorForm.class, GuideForm.class, SettingForm.class, HelpForm.class};
        for (int pos = 0; pos < forms.length; pos++) {
            click(list, pos);
            assertEquals(forms[pos].getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        }
        click(list, 4);
        // The about row opens a Dialog rather than an activity, so it is found through
        // ShadowDialog.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(form.getString(R.string.about1), firstText(about.findViewById(android.R.id.content)));
    }

    @Test
    public void helpShowsItsText() {
        Activity help = Robolectric.buildActivity(HelpForm.class).setup().get();
        assertEquals(help.getString(R.string.help1), firstText(help.findViewById(android.R.id.content)));
    }
}
