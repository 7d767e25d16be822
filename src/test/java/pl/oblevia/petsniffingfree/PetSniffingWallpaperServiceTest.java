/*
 * Drives the live wallpaper service under Robolectric through WallpaperHost, which provides the
 * surface and records each posted frame, the time it was posted and the texts drawn. The tests
 * cover first-run preparation with progress texts, the order and timing of frames, pausing while
 * hidden or after the surface is lost, a later start, an animation chosen in settings, a write
 * failure, cancellation on destroy, and whether the Consts tables match the assets. Prepared files
 * and the firstrun preference carry over between engines within one test.
 */
package pl.oblevia.petsniffingfree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import pl.oblevia.petsniffingfree.WallpaperHost.Surface;
import pl.oblevia.petsniffingfree.scaleandcrop.ScaleAndCropTask;
import pl.oblevia.sniffingpetsfree.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetSniffingWallpaperServiceTest {

    private PetSniffingWallpaperService service;
    private SharedPreferences preferences;
    /**
     * Drawing this text is the signal that frame preparation has finished.
     */
    private String finished;

    @Before
    public void setUp() {
        service = Robolectric.setupService(PetSniffingWallpaperService.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(service);
        finished = service.getString(R.string.app_files_scaleandcrop_finished);
    }

    /**
     * idleUntil gives up after 30 seconds without failing, so a timeout is caught by the
     * assertions that follow.
     */
    private Surface firstRun(WallpaperService.Engine engine) throws Exception {
        Surface surface = WallpaperHost.attach(engine);
        WallpaperHost.idleUntil(() -> surface.texts.contains(finished));
        return surface;
    }

    private static String frameName(int animation, int frame) {
        return String.format(Locale.US, "anim%d_klatka%02d.jpg", animation + 1, frame);
    }

    /** The prepared file of the frame at index in the animation's row. */
    private Bitmap frameFile(int animation, int index) throws Exception {
        try (InputStream in = service.openFileInput(
                frameName(animation, Consts.frameAnimationFrames[animation][index]))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Whether the posted surface holds the pixels of the prepared frame at index. */
    private boolean shows(Bitmap posted, int animation, int index) throws Exception {
        Bitmap frame = frameFile(animation, index);
        // The whole 320 by 470 surface is compared, which is the size WallpaperHost gives the
        // surface and the size frames are cropped to. The pixels are equal only if the engine drew
        // the file unchanged.
        int[] expected = new int[320 * 470];
        int[] actual = new int[320 * 470];
        frame.getPixels(expected, 0, 320, 0, 0, 320, 470);
        posted.getPixels(actual, 0, 320, 0, 0, 320, 470);
        return Arrays.equals(expected, actual);
    }

    @Test
    public void firstRunPreparesEveryFrameWithProgressThenAnimates() throws Exception {
        Surface surface = firstRun(service.onCreateEngine());

        String pending = service.getString(R.string.app_files_scaleandcrop_pending);
        // With 12 files the texts run 0%, pending, 8%, pending, and so on to 100%, pending, then
        // 100% and the finished text. The loop stops before the last pair, so the value 100 it
        // must reach comes from the last progress report.
        int last = surface.texts.size() - 1;
        assertEquals("0%", surface.texts.get(0));
        assertEquals(pending, surface.texts.get(1));
        int percent = 0;
        for (int i = 2; i < last - 1; i += 2) {
            int next = Integer.parseInt(surface.texts.get(i).replace("%", ""));
            assertTrue(next > percent);
            percent = next;
            assertEquals(pending, surface.texts.get(i + 1));
        }
        assertEquals(100, percent);
        assertEquals("100%", surface.texts.get(last - 1));
        assertEquals(finished, surface.texts.get(last));
        // firstrun is cleared only after a successful preparation; the failure test expects it to
        // remain true.
        assertFalse(preferences.getBoolean("firstrun", true));

        for (int animation = 0; animation < 3; animation++) {
            for (int index = 0; index < Consts.frameAnimationFrames[animation].length; index++) {
                Bitmap frame = frameFile(animation, index);
                assertEquals(320, frame.getWidth());
                assertEquals(470, frame.getHeight());
            }
        }
        // The last frame posted after finishing is index 0 of the first animation.
        Bitmap shown = surface.frames.get(surface.frames.size() - 1);
        assertTrue(shows(shown, 0, 0));
    }

    @Test
    public void animationShowsFramesInOrderForTheirTimesAndStopsWhileHidden() throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        Surface surface = firstRun(engine);
        int start = surface.frames.size() - 1;
        int[] times = Consts.frameAnimationTimes[0];
        int cycle = 0;
        for (int time : times) {
            cycle += time;
        }

        // The first row's times add up to 1700 ms. Idling that long posts 8 more frames, the last
        // one showing index 0 again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(cycle));
        assertEquals(start + times.length + 1, surface.frames.size());
        for (int k = 1; k <= times.length; k++) {
            // Frame k shows index k mod 8, and its gap from the frame before equals times[k - 1].
            // So each time is how long the frame at the same index stays on screen.
            assertTrue(shows(surface.frames.get(start + k), 0, k % times.length));
            assertEquals(times[k - 1],
                    surface.times.get(start + k) - surface.times.get(start + k - 1));
        }

        // While hidden, no frame is posted even after a full cycle.
        engine.onVisibilityChanged(false);
        int hidden = surface.frames.size();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(cycle));
        assertEquals(hidden, surface.frames.size());

        // idle runs only what is due now, so becoming visible posts exactly one frame straight
        // away.
        engine.onVisibilityChanged(true);
        shadowOf(getMainLooper()).idle();
        assertEquals(hidden + 1, surface.frames.size());

        // Once the surface is destroyed, nothing more is posted even though the engine is still
        // visible.
        engine.onSurfaceDestroyed(surface);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(cycle));
        assertEquals(hidden + 1, surface.frames.size());
    }

    @Test
    public void laterStartLoadsTheCurrentFrameAtOnce() throws Exception {
        firstRun(service.onCreateEngine());

        // firstrun is already false, so a second engine draws no progress text and posts one
        // frame: index 0 of the first animation.
        Surface surface = WallpaperHost.attach(service.onCreateEngine());
        shadowOf(getMainLooper()).idle();
        assertTrue(surface.texts.isEmpty());
        assertEquals(1, surface.frames.size());
        assertTrue(shows(surface.frames.get(0), 0, 0));
    }

    @Test
    public void animationChosenInSettingsIsShownWhenNextVisible() throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        Surface surface = firstRun(engine);
        engine.onVisibilityChanged(false);

        // The wallpaper picker opens the settings activity that the service's meta-data names.
        WallpaperInfo info = new WallpaperInfo(service, service.getPackageManager()
                .queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE)
                        .setPackage(service.getPackageName()), PackageManager.GET_META_DATA)
                .get(0));
        // Checks that the manifest's wallpaper meta-data names this settings activity.
        assertEquals(PetSniffingSettingsActivity.class.getName(), info.getSettingsActivity());
        PetSniffingSettingsActivity settings = Robolectric.setupActivity(PetSniffingSettingsActivity.class);
        ((ListPreference) settings.findPreference("selected_background")).setValue("third");

        // The first frame drawn on resume was loaded before, at index 1 of the first animation.
        int resumed = surface.frames.size();
        engine.onVisibilityChanged(true);
        // One second is longer than any time in the tables, so at least one more frame is posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(surface.frames.get(resumed), 0, 1));
        // The next frame comes from the third animation at index 2: the frame counter moved from 1
        // to 2 and kept its place when the row changed.
        assertTrue(shows(surface.frames.get(resumed + 1), 2, 2));
    }

    @Test
    public void frameThatCannotBeWrittenEndsTheTaskUnsuccessfully() throws Exception {
        // A directory with the first frame's file name makes openFileOutput fail, so the task ends
        // on its first file.
        new File(service.getFilesDir(), frameName(0, 1)).mkdirs();
        Surface surface = WallpaperHost.attach(service.onCreateEngine());
        String problem = service.getString(R.string.app_files_scaleandcrop_problem);
        WallpaperHost.idleUntil(() -> surface.texts.contains(problem));

        // The text of the first toast is not checked.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(problem, ShadowToast.getTextOfLatestToast());
        assertFalse(surface.texts.contains(finished));
        // firstrun stays true, so a later start tries the preparation again.
        assertTrue(preferences.getBoolean("firstrun", true));
    }

    @Test
    public void progressBeforeTheSurfaceIsAttachedIsSkipped() {
        // Without the host's surface, lockCanvas gives null.
        service.onCreateEngine();
        // This passes only if a progress report with no surface to draw on throws nothing.
        service.scaleAndCropProgress(5);
    }

    @Test
    public void destroyingTheEngineCancelsItsTask() throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        Surface surface = WallpaperHost.attach(engine);
        engine.onDestroy();

        // The engine's private task field is read through reflection.
        Field field = engine.getClass().getDeclaredField("task");
        field.setAccessible(true);
        ScaleAndCropTask task = (ScaleAndCropTask) field.get(engine);
        WallpaperHost.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // A cancelled task also ends with status FINISHED, and it reaches that status without
        // drawing the finished text or clearing firstrun.
        assertTrue(task.isCancelled());
        assertFalse(surface.texts.contains(finished));
        assertTrue(preferences.getBoolean("firstrun", true));
    }

    @Test
    public void everyRowHasATimeForEachFrameAndEachFrameIsInTheAssets() throws Exception {
        // There are three animations, each time row matches its frame row in length, and every
        // frame's asset opens; open throws if an asset is missing.
        assertEquals(3, Consts.frameAnimationFrames.length);
        assertEquals(3, Consts.frameAnimationTimes.length);
        for (int animation = 0; animation < 3; animation++) {
            assertEquals(Consts.frameAnimationFrames[animation].length,
                    Consts.frameAnimationTimes[animation].length);
            for (int frame : Consts.frameAnimationFrames[animation]) {
                service.getAssets().open(frameName(animation, frame)).close();
            }
        }
    }
}
