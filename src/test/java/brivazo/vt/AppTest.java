/*
 * Base for the Robolectric tests: wipes the app's files folder before each test and offers helpers
 * to click list rows, read view text and saved files, and wait for a Request to finish.
 */
package brivazo.vt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts as on a device where the app was just installed: no files/ of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String FILES = "data/data/brivazo.vt/files";

    @Before
    public void removeFiles() throws IOException {
        remove(new File(FILES));
    }

    /**
     * Deletes children first, since Files.deleteIfExists throws on a non-empty directory;
     * listFiles gives null for a plain file or a missing path, so a missing folder is fine.
     */
    private static void remove(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) remove(c);
        }
        Files.deleteIfExists(f.toPath());
    }

    /** What RegisterForm stores once the server has accepted a code. */
    static void storeRegCode() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("REGCODE", "12345").commit();
    }

    /** Waits for the request's thread, then delivers its message on the main looper. */
    static void finish(Request request) throws InterruptedException {
        // If the thread still runs after 10 seconds, join just returns and the test goes on to
        // check whatever state exists.
        request.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a list's row as a touch would. */
    static void click(ListView list, int pos) {
        // A null convertView makes getView build a fresh row, passed as the clicked view, with the
        // position doubling as the row id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** The text of the first TextView under v, depth first. */
    static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String text = firstText(((ViewGroup) v).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    static String read(String path) throws IOException {
        // ISO-8859-1 turns each byte into one char, so any file decodes without error and its
        // length equals the byte count.
        return new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
    }
}
