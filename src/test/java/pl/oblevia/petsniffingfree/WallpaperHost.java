package pl.oblevia.petsniffingfree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.oblevia.sniffingpetsfree.R;

/**
 * The start: plays the wallpaper host's part, which Robolectric lacks. It creates the service and
 * its engine, gives the engine a surface over a bitmap, shows it, runs the first run and a few
 * animation cycles, and saves each posted frame as a PNG under target/frames.
 * Run it with: mvn -q test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

    /**
     * A surface over a bitmap of the default display's size. It keeps a copy of each posted frame
     * with its time, and the texts drawn on it.
     */
    public static class Surface extends BaseSurfaceHolder {
        public final Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        public final List<Bitmap> frames = new ArrayList<>();
        public final List<Long> times = new ArrayList<>();
        public final List<String> texts = new ArrayList<>();

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    super.drawText(text, x, y, paint);
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames.add(bitmap.copy(bitmap.getConfig(), false));
            times.add(SystemClock.uptimeMillis());
        }

        @Override
        public void onUpdateSurface() {
        }

        @Override
        public void onRelayoutContainer() {
        }

        @Override
        public boolean onAllowLockCanvas() {
            return true;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }

    /**
     * Attaches a new surface to the engine and calls the engine as the wallpaper host does.
     */
    public static Surface attach(WallpaperService.Engine engine) throws Exception {
        Surface surface = new Surface();
        Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        holder.setAccessible(true);
        holder.set(engine, surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 320, 470);
        engine.onCreate(surface);
        engine.onVisibilityChanged(true);
        return surface;
    }

    /**
     * Runs what the main looper has due, while background work goes on, until done.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        PetSniffingWallpaperService service = Robolectric.setupService(PetSniffingWallpaperService.class);
        Surface surface = attach(service.onCreateEngine());
        String finished = service.getString(R.string.app_files_scaleandcrop_finished);
        idleUntil(() -> surface.texts.contains(finished));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));

        File dir = new File("target/frames");
        dir.mkdirs();
        for (int i = 0; i < surface.frames.size(); i++) {
            try (OutputStream out = new FileOutputStream(new File(dir, String.format("frame%03d.png", i)))) {
                surface.frames.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println(surface.frames.size() + " frames saved in " + dir.getAbsolutePath());
    }
}
