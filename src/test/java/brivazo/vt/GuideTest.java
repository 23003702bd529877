/*
 * Tests the guide forms against the one preinstalled guide and a hand-built guide file: listing
 * with open or closed icons, writing each HTML page into guides/html/ as its link is followed, and
 * refusing a wrong registration code. Pages are checked by reading the written files, not the
 * WebView.
 */
package brivazo.vt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GuideTest extends AppTest {
    static final String GUIDES = FILES + "/guides/";
    static final String HTML = GUIDES + "html/";

    /**
     * Resource id the row icon's drawable was created from, for comparing with R.drawable ids such
     * as open_guide.
     */
    static int iconOf(ListView list, int pos) {
        ImageView icon = list.getAdapter().getView(pos, null, list).findViewById(R.id.guide_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static GuidePageView open(String guide) {
        Intent intent = new Intent().putExtra(GuidePageView.GUIDE_NAME, guide);
        return Robolectric.buildActivity(GuidePageView.class, intent).setup().get();
    }

    /** Follows a link as the WebView would, through the form's WebViewClient. */
    static void follow(GuidePageView page, String file) {
        WebView web = page.findViewById(R.id.guideWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///" + HTML + file);
    }

    @Test
    public void preinstalledGuideOpensOnItsStartPage() throws IOException {
        GuideForm form = Robolectric.buildActivity(GuideForm.class).setup().get();
        ListView list = form.findViewById(R.id.InstalledGuideList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("St.Petersburg-en", firstText(list.getAdapter().getView(0, null, list)));
        assertEquals(R.drawable.open_guide, iconOf(list, 0));

        click(list, 0);
        // Opening the guide from the list must already have created this file, before the page
        // activity is built.
        assertTrue(new File(GUIDES + "st_petersburg_en/st_petersburg_en_page").exists());
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(GuidePageView.class.getName(), intent.getComponent().getClassName());

        // Building the page view writes index.html, which is then read back from disk.
        Robolectric.buildActivity(GuidePageView.class, intent).setup();
        String index = read(HTML + "index.html");
        assertTrue(index.startsWith("<html><body><h1>St.Petersburg</h1>"));
        assertTrue(index.endsWith("<a href=\"sec_1.html\">Transport</a></p></body></html>"));
    }

    @Test
    public void sectionAndPageLinksWriteTheirRecords() throws IOException {
        GuideForm form = Robolectric.buildActivity(GuideForm.class).setup().get();
        click((ListView) form.findViewById(R.id.InstalledGuideList), 0);
        GuidePageView page = open("st_petersburg_en");

        follow(page, "sec_0.html");
        assertTrue(read(HTML + "sec_0.html").contains("<a href=\"page_1.html\">Peter and Paul Fortress</a>"));
        follow(page, "page_1.html");
        assertTrue(read(HTML + "page_1.html").contains("founded here in 1703"));
    }

    /**
     * Layout: one id byte, a 3-byte big-endian length, then the UTF-8 bytes; the 70007-byte body
     * below gives length bytes 0x01 0x11 0x77, and lengths of 2^24 or more would lose their top
     * bits.
     */
    private static byte[] record(int id, String html) {
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[4 + b.length];
        r[0] = (byte) id;
        r[1] = (byte) (b.length >> 16);
        r[2] = (byte) (b.length >> 8);
        r[3] = (byte) b.length;
        System.arraycopy(b, 0, r, 4, b.length);
        return r;
    }

    @Test
    public void recordsPastTheFirstAreFoundByTheirThreeByteLengths() throws IOException {
        // 3 + 70000 + 4 = 70007 bytes, above 65535, so the top length byte is 1 and only a reader
        // using all three bytes finds the records after it.
        String big = "<p>" + "x".repeat(70000) + "</p>";
        new File(GUIDES + "t").mkdirs();
        new File(HTML).mkdirs();
        try (FileOutputStream out = new FileOutputStream(GUIDES + "t/t_tree")) {
            // The file is four leading bytes, then records 0, 1 and 2 in that order.
            out.write(new byte[4]);
            out.write(record(0, big));
            out.write(record(1, "<p>section 0</p>"));
            out.write(record(2, "<p>Невский проспект</p>"));
        }
        GuidePageView page = open("t");
        // Record 0 becomes index.html, and record 2 is expected under sec_1.html, one below its
        // id.
        assertEquals(big, read(HTML + "index.html"));
        follow(page, "sec_1.html");
        // bytes above 127 are saved as they are
        assertEquals("<p>Невский проспект</p>", new String(Files.readAllBytes(new File(HTML + "sec_1.html").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongGuideCodeIsRefused() {
        // The name extra carries the guide name with a two-character prefix, as GuideForm sends
        // for a locked guide in ServerTest.
        Intent intent = new Intent().putExtra(GuideRegistrationForm.GUIDE_NAME, "00Moscow-en");
        GuideRegistrationForm form = Robolectric.buildActivity(GuideRegistrationForm.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.RegUsername)).setText("traveller");
        ((EditText) form.findViewById(R.id.RegCode)).setText("1");
        form.findViewById(R.id.guide_reg_dlg_but_setcode).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A refused code shows register_err1, keeps the form open and sets no result.
        assertEquals(form.getString(R.string.register_err1), shadowOf(alert).getMessage().toString());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getResultIntent());
    }
}
