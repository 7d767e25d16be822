/*
 * Tests the cross-promotion screen and CrossPromoLogic against the JSON and icons under stubs/,
 * served over loopback HTTP unless the crosspromo.endpoint property already names a server. The
 * screen is opened the way the settings entry opens it, and the tests wait until the download
 * lists three entries. They then check titles, icon colours, taps and the close button, the
 * one-day refresh rule, a stored set seen from a new process, and a failed download keeping the
 * stored set. Each test first drops CrossPromoLogic's singleton and afterwards tears down
 * ImageLoader.
 */
package pl.oblevia.petsniffingfree.crosspromo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import pl.oblevia.petsniffingfree.PetSniffingSettingsActivity;
import pl.oblevia.petsniffingfree.WallpaperHost;
import pl.oblevia.sniffingpetsfree.R;
import retrofit.RestAdapter;

/**
 * Runs against the folder stubs/ served on loopback, or against the stand-in that the README
 * starts when -Dcrosspromo.endpoint names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrossPromoTest {

    private static HttpServer server;

    @BeforeClass
    public static void serveStubs() throws Exception {
        // When the property is already set, no server is started; server stays null, so stopServer
        // has nothing to stop.
        if (System.getProperty("crosspromo.endpoint") != null) {
            return;
        }
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // The request path is mapped to a file under stubs. A missing file gets 404, and a
            // length of -1 means the response has no body.
            File file = new File("stubs" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // JSON bodies have the fixed address the stubs were written with replaced by this
            // server's real endpoint, so URLs in the data lead back to this server.
            if (body != null && file.getName().endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8)
                        .replace("http://127.0.0.1:8000", endpoint).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("crosspromo.endpoint", endpoint);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();

    /** Each test starts as a new process would: no set in memory. */
    @Before
    public void newProcess() throws Exception {
        // Clearing the static field drops the set held in memory.
        // storedSetUnderADayOldIsShownInANewProcess calls this in the middle of the test, so only
        // what saveCrossPromoSet stored survives.
        Field instance = CrossPromoLogic.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopImageLoader() {
        // ImageLoader is a process-wide singleton, so it is destroyed to keep its configuration
        // from carrying into the next test; it is only destroyed if a test initialised it.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /**
     * Builds a set with one entry that has only a title; its icon URL and link are null.
     */
    private static CrossPromoSet set(Date downloadDate, String title) {
        CrossPromoSet set = CrossPromoSet.initial(CrossPromoConsts.appId);
        set.downloadDate = downloadDate;
        set.wall.add(new CrossPromoItem(null, 0, title, null));
        return set;
    }

    /** Opens the cross-promo screen from the settings screen, as the user does. */
    private CrossPromoActivity open() {
        PetSniffingSettingsActivity settings = Robolectric.setupActivity(PetSniffingSettingsActivity.class);
        // Uses the intent attached to the settings entry, so the test follows the settings XML.
        Intent intent = settings.findPreference("cross_promo").getIntent();
        return Robolectric.buildActivity(CrossPromoActivity.class, intent).setup().get();
    }

    private CrossPromoActivity openDownloaded() throws Exception {
        CrossPromoActivity activity = open();
        // Three rows means the download has finished and the stubs' three entries are laid out.
        WallpaperHost.idleUntil(() -> activity.getListView().getChildCount() == 3);
        return activity;
    }

    @Test
    public void screenDownloadsAndListsTheSetWithTitlesAndIcons() throws Exception {
        CrossPromoActivity activity = openDownloaded();
        ListView list = activity.getListView();
        // Expected centre colour of each icon, in the same order as the titles. Icons load
        // asynchronously, so each one is polled.
        int[] colours = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};
        String[] titles = {"Red app", "Green app", "Blue app"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            ImageView icon = row.findViewById(R.id.icon);
            int colour = colours[i];
            WallpaperHost.idleUntil(() -> centreColour(icon.getDrawable()) == colour);
            assertEquals(colour, centreColour(icon.getDrawable()));
        }
        // A successful download sets downloadDate.
        assertNotNull(CrossPromoLogic.getInstance().getCrossPromoSet().downloadDate);

        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Anything that is not a bitmap drawable, including no drawable at all, reads as transparent,
     * so polling continues until the icon arrives.
     */
    private static int centreColour(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return Color.TRANSPARENT;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void tapOpensTheEntrysUrlInTheBrowserAndAnEntryWithoutOneDoesNothing() throws Exception {
        CrossPromoActivity activity = openDownloaded();
        ListView list = activity.getListView();

        // Entry 1 has a link, so tapping it starts ACTION_VIEW with that URI. Entry 2 has none
        // (syncCallFetchesTheSet shows its url is null), so tapping it starts nothing.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/green"), started.getData());

        list.performItemClick(list.getChildAt(2), 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void syncCallFetchesTheSet() {
        CrossPromoService service = new RestAdapter.Builder()
                .setEndpoint(CrossPromoConsts.endpointUrl).build().create(CrossPromoService.class);
        // The synchronous call blocks until the set is parsed.
        CrossPromoSet set = service.crossPromoSync(CrossPromoConsts.appId);
        assertEquals(3, set.wall.size());
        assertEquals("Red app", set.wall.get(0).title);
        assertNull(set.wall.get(2).url);
    }

    @Test
    public void storedSetUnderADayOldIsShownInANewProcess() throws Exception {
        CrossPromoLogic.getInstance().initialize(CrossPromoConsts.appId, application);
        CrossPromoLogic.getInstance().saveCrossPromoSet(set(new Date(), "Stored"));
        newProcess();

        CrossPromoActivity activity = open();
        // Checked straight after setup, before any download could finish, so the single entry
        // comes from storage.
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("Stored", ((CrossPromoItem) activity.getListAdapter().getItem(0)).title);
    }

    @Test
    public void newDataIsDueWithNoSetNoDateOrMoreThanADay() {
        CrossPromoLogic logic = CrossPromoLogic.getInstance();
        logic.initialize(CrossPromoConsts.appId, application);
        // New data is due when no set is saved, when the set has no date, and when the set is one
        // second more than a day old; at exactly a day old it is not due.
        assertTrue(logic.ifDownloadNewData());
        logic.saveCrossPromoSet(set(null, "Undated"));
        assertTrue(logic.ifDownloadNewData());
        long now = System.currentTimeMillis();
        logic.saveCrossPromoSet(set(new Date(now - 86400 * 1000L), "A day old"));
        assertFalse(logic.ifDownloadNewData());
        logic.saveCrossPromoSet(set(new Date(now - 86401 * 1000L), "Over a day old"));
        assertTrue(logic.ifDownloadNewData());
    }

    @Test
    public void failedDownloadKeepsTheStoredSet() throws Exception {
        CrossPromoLogic logic = CrossPromoLogic.getInstance();
        // An app id that the stubs do not serve makes the download fail.
        logic.initialize("no-such-app", application);
        logic.saveCrossPromoSet(set(null, "Stored"));
        logic.downloadData();
        // Waits a full second in any case, giving the failed request time to come back.
        long end = System.currentTimeMillis() + 1000;
        WallpaperHost.idleUntil(() -> System.currentTimeMillis() > end);

        assertTrue(logic.refreshSet());
        // The stored set is still the current one: its title is kept and its date is still null.
        assertEquals("Stored", logic.getCrossPromoSet().wall.get(0).title);
        assertNull(logic.getCrossPromoSet().downloadDate);
    }
}
