package brivazo.vt;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainFormTest {
    @Test
    public void start() {
        MainForm form = Robolectric.buildActivity(MainForm.class).setup().get();
        ListView list = form.findViewById(R.id.MainFormList);
        assertEquals(5, list.getAdapter().getCount());
    }
}
