/*
 * Runs the network flows end to end against local stub servers: registration refused or unable to
 * connect, a guide list fetched and one guide downloaded and listed as locked, an unknown guide
 * adding nothing, and a phrase sound fetched once and then replayed from disk. Each test triggers
 * a Request through the UI and uses finish to wait for it and run its result on the main looper.
 */
package brivazo.vt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServers;

/** The jobs that talk to the servers, here the stand-ins in stubs/. */
public class ServerTest extends AppTest {
    @Before
    public void startServers() throws Exception {
        // Starts the stubs at most once per JVM; later calls return at once.
        StubServers.start();
    }

    @Test
    public void registrationIsRefusedAndCancellingClosesTheApp() throws Exception {
        MainForm main = Robolectric.buildActivity(MainForm.class).setup().get();
        // Without a stored REGCODE, MainForm starts RegisterForm for a result with request code
        // REGISTER.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RegisterForm.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(RegisterForm.REGISTER, started.requestCode);

        RegisterForm form = Robolectric.buildActivity(RegisterForm.class, started.intent).setup().get();
        ((EditText) form.findViewById(R.id.RegisterEditText01)).setText("12345");
        form.findViewById(R.id.RegisterButton01).performClick();
        finish(form.request);
        // The stub refuses every code, so its reply becomes this message and nothing is stored.
        assertEquals("User not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(form).contains("REGCODE"));

        // Results are handed back by hand; a cancelled registration must finish MainForm.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void registrationThatCannotConnectSaysSo() throws Exception {
        // the network fails: every connection goes through a proxy that can't be found
        Field field = Client.class.getDeclaredField("m_httpClient");
        // Reaches the private field because Client is a singleton: a proxy set on its one
        // DefaultHttpClient affects every Request.
        field.setAccessible(true);
        DefaultHttpClient client = (DefaultHttpClient) field.get(Client.getInstance());
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("unreachable.example"));
        try {
            RegisterForm form = Robolectric.buildActivity(RegisterForm.class).setup().get();
            form.findViewById(R.id.RegisterButton01).performClick();
            finish(form.request);
            // Failure must close the progress dialog and show the error alert.
            assertFalse(form.progressDialog.isShowing());
            assertEquals("Connection error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // Removed in finally because the static instance may serve later tests in the same
            // run.
            client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    @Test
    public void downloadedGuideIsListedLocked() throws Exception {
        GuideForm guides = Robolectric.buildActivity(GuideForm.class).setup().get();
        guides.findViewById(R.id.ButtonOpenDownloadForm).performClick();
        ShadowActivity.IntentForResult started = shadowOf(guides).getNextStartedActivityForResult();
        GuideDownloadForm form = Robolectric.buildActivity(GuideDownloadForm.class, started.intent).setup().get();

        // Fetches the list; the stub lists one name per guide folder, here only Moscow-en.
        form.findViewById(R.id.Button_get_guide_list).performClick();
        finish(form.request);
        ListView list = form.findViewById(R.id.DownloadGuideList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Moscow-en", firstText(list.getAdapter().getView(0, null, list)));

        click(list, 0);
        finish(form.request);
        byte[] tree = Files.readAllBytes(new File(GuideTest.GUIDES + "moscow_en/moscow_en_tree").toPath());
        byte[] stub = Files.readAllBytes(new File(System.getProperty("stubs.dir"), "guides/Moscow-en/moscow_en_tree").toPath());
        // The tree file must be unpacked from the stub's zip byte for byte.
        assertArrayEquals(stub, tree);
        assertTrue(form.isFinishing());

        // The download form's result is passed to GuideForm by hand, which then lists the new
        // guide after the preinstalled one.
        shadowOf(guides).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ListView installed = guides.findViewById(R.id.InstalledGuideList);
        assertEquals(2, installed.getAdapter().getCount());
        assertEquals("Moscow-en", firstText(installed.getAdapter().getView(1, null, installed)));
        // A downloaded guide shows close_guide and opens GuideRegistrationForm instead of the page
        // view, named with the 00 prefix.
        assertEquals(R.drawable.close_guide, GuideTest.iconOf(installed, 1));
        click(installed, 1);
        Intent reg = shadowOf(guides).getNextStartedActivity();
        assertEquals(GuideRegistrationForm.class.getName(), reg.getComponent().getClassName());
        assertEquals("00Moscow-en", reg.getStringExtra(GuideRegistrationForm.GUIDE_NAME));
    }

    @Test
    public void unknownGuideAddsNothing() throws Exception {
        Robolectric.buildActivity(GuideForm.class).setup();
        GuideDownloadForm form = Robolectric.buildActivity(GuideDownloadForm.class).setup().get();
        // Adds a name straight to the list model without fetching the list; the stub answers
        // VTGETGUIDE|1| for it.
        form.m_guides.add("Atlantis-en");
        click((ListView) form.findViewById(R.id.DownloadGuideList), 0);
        finish(form.request);
        assertFalse(new File(GuideTest.GUIDES + "atlantis_en").exists());
        GuideForm guides = Robolectric.buildActivity(GuideForm.class).setup().get();
        // A freshly built GuideForm still lists only the preinstalled guide.
        assertEquals(1, ((ListView) guides.findViewById(R.id.InstalledGuideList)).getAdapter().getCount());
    }

    @Test
    public void phraseSoundIsFetchedOnceThenPlayed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // a device plays any AMR file it is given
        List<DataSource> played = new ArrayList<>();
        // Every source reports 1000 ms, so preparing succeeds, and each played source is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player's shadow in creation order, so the last one is the newest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        TranslatorForm translator = Robolectric.buildActivity(TranslatorForm.class).setup().get();
        // Child 0 of group 0 opens its phrase list.
        translator.onChildClick(translator.getExpandableListView(), null, 0, 0, 0);
        Intent intent = shadowOf(translator).getNextStartedActivity();
        TranslatorPhraseListForm form = Robolectric.buildActivity(TranslatorPhraseListForm.class, intent).setup().get();
        ListView phrases = form.findViewById(R.id.TranslatorPhraseListFormListView);

        click(phrases, 0);
        Request request = form.request;
        finish(request);
        byte[] stub = Files.readAllBytes(new File(System.getProperty("stubs.dir"), "phrases/de/1.amr").toPath());
        // Equality with the stub's original file means the app writes the 6-byte header back and
        // undoes the stub's pairwise xor before saving.
        assertArrayEquals(stub, Files.readAllBytes(new File(FILES + "/snd/de/1.amr").toPath()));
        assertEquals(1, played.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        click(phrases, 0);
        // The second click finds the saved file, so no new request is made and the same object
        // stays in form.request.
        assertSame(request, form.request);
        assertEquals(2, played.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        // each player is released once its phrase has played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
