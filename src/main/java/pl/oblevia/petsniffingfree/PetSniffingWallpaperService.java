/*
 * Plays a frame-by-frame animation as a live wallpaper, decoding one JPEG from the app's private
 * files for each frame. On first run (the firstrun preference), the engine shows a progress screen
 * and starts a ScaleAndCropTask with this service as its listener. The service's callbacks redraw
 * the progress through _engine and, on success, clear the flag and start the animation. The loop
 * goes drawRunner, then draw, then drawPattern, which advances currentFrame, paints the bitmap
 * decoded on the previous step and decodes the next one; draw then reposts drawRunner after the
 * shown frame's time from Consts. Drawing needs filesOnDevice, and reposting happens only while
 * visible.
 */
package pl.oblevia.petsniffingfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import pl.oblevia.petsniffingfree.scaleandcrop.ScaleAndCropTask;
import pl.oblevia.petsniffingfree.scaleandcrop.ScaleAndCropTaskInterface;
import pl.oblevia.sniffingpetsfree.R;

public class PetSniffingWallpaperService extends WallpaperService implements
        ScaleAndCropTaskInterface {

    /**
     * Each onCreateEngine call replaces this, so the scale-and-crop callbacks below reach only the
     * most recently created engine.
     */
    private LiveWallpapperEngine _engine;

    @Override
    public Engine onCreateEngine() {
        _engine = new LiveWallpapperEngine();
        return _engine;
    }

    /**
     * Where y lies relative to the measured glyphs when drawHvAlignedText places text.
     */
    public enum TextVertAlign {
        Top, Middle, Baseline, Bottom
    }

    /**
     * Places text so that y marks the chosen vertical edge, using the tight glyph bounds rather
     * than font metrics. bounds.top is negative above the baseline: with top -70 and height 75,
     * Top draws the baseline at y+70, Middle at y+33 (75/2 truncates to 37), Bottom at y-5, and
     * Baseline at y. The horizontal alignment stays set on the paint after the call.
     */
    private static void drawHvAlignedText(Canvas canvas, float x, float y,
                                          String text, Paint paint, Paint.Align horizAlign,
                                          TextVertAlign vertAlign) {
        paint.setTextAlign(horizAlign);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        float textY = y;
        switch (vertAlign) {
            case Top:
                textY = y - bounds.top;
                break;
            case Middle:
                textY = y - bounds.top - bounds.height() / 2;
                break;
            case Baseline:
                break;
            case Bottom:
                textY = y - (bounds.height() + bounds.top);
                break;
        }
        canvas.drawText(text, x, textY, paint);
    }

    public class LiveWallpapperEngine extends Engine {
        private final Handler handler = new Handler();
        /**
         * Only draw posts this again, so an exception thrown before draw reschedules ends the loop
         * until onVisibilityChanged posts it again.
         */
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                if (filesOnDevice) {
                    try {
                        draw();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        /**
         * Shows the pending message at 0 percent; onCreate posts it, so it runs later on the
         * handler's looper.
         */
        private final Runnable drawStartDownloadRunner = new Runnable() {
            @Override
            public void run() {
                try {
                    drawProgress(
                            getString(R.string.app_files_scaleandcrop_pending),
                            0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * visible decides whether draw reschedules; filesOnDevice blocks all animation drawing
         * until the frame files are in place.
         */
        private boolean visible = true;
        private Boolean filesOnDevice = false;
        /**
         * currentAnimation picks the row (0, 1 or 2) of Consts.frameAnimationFrames and
         * frameAnimationTimes, and currentFrame indexes within that row.
         */
        private int currentFrame = 0;
        private int currentAnimation = 0;

        /**
         * Frame decoded ahead of time by prepareBitmap; drawPattern paints it and then replaces it
         * with the next one.
         */
        private Bitmap animationBitmap = null;
        /**
         * Only drawProgress uses this paint, and it switches the style to FILL there; bitmaps are
         * drawn with no paint.
         */
        private Paint paint = new Paint();
        private ScaleAndCropTask task;
        private String selectedBackground = "first";
        private int screenWidth;
        private int screenHeight;

        /**
         * Reads the chosen background and takes the display size as a first estimate;
         * onSurfaceChanged later replaces it with the surface size.
         */
        public LiveWallpapperEngine() {
            super();
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(PetSniffingWallpaperService.this);
            selectedBackground = preferences.getString("selected_background",
                    "first");

            paint.setAntiAlias(true);
            paint.setColor(Color.argb(128, 128, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(10f);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            try {
                final SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(PetSniffingWallpaperService.this);
                // Defaults to true, so fresh preferences start the task; only a successful
                // scaleAndCropFinished sets it to false.
                boolean isFirstRun = preferences.getBoolean("firstrun", true);

                if (isFirstRun) {
                    // The service is the task's listener, so its progress and result callbacks
                    // draw through _engine.
                    handler.post(drawStartDownloadRunner);
                    task = new ScaleAndCropTask();
                    task.connect(PetSniffingWallpaperService.this);
                    task.execute();
                } else {
                    this.filesOnDevice = true;
                    // Decodes the frame at currentFrame so the first draw has a bitmap ready.
                    this.prepareBitmap();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDestroy() {
            // task stays null when the files were already present; only a task that is still
            // running and not yet cancelled is cancelled, with interruption allowed.
            if (task != null && !task.isCancelled() && task.isRunning()) {
                task.cancel(true);
            }

            super.onDestroy();
        }

        /**
         * Decodes the frame at currentFrame of the selected animation into animationBitmap and
         * returns the elapsed milliseconds. first, second and third, in any case, map to row 0, 1
         * or 2 and file number 1, 2 or 3; file number 1 with a frame value of 7 gives
         * anim1_klatka07.jpg. Any other value returns 0 and keeps the old bitmap. Read errors are
         * logged and swallowed, and a stream that does not decode sets the bitmap to null.
         */
        private long prepareBitmap() throws IOException {
            long milisStart = Calendar.getInstance().getTimeInMillis();

            String frameImage = null;
            InputStream is = null;
            try {

                if (selectedBackground.equalsIgnoreCase("first")) {
                    currentAnimation = 0;
                    frameImage = String.format(Locale.getDefault(),
                            "anim%d_klatka%s.jpg", 1, String.format("%02d",
                                    Consts.frameAnimationFrames[currentAnimation][currentFrame]));
                    Log.d("wm1", String.format(
                            "%02d",
                            Consts.frameAnimationFrames[currentAnimation][currentFrame]));
                }
                if (selectedBackground.equalsIgnoreCase("second")) {
                    currentAnimation = 1;
                    frameImage = String.format(Locale.getDefault(),
                            "anim%d_klatka%s.jpg", 2, String.format("%02d",
                                    Consts.frameAnimationFrames[currentAnimation][currentFrame]));
                    Log.d("wm2", String.format(
                            "%02d",
                            Consts.frameAnimationFrames[currentAnimation][currentFrame]));
                }
                if (selectedBackground.equalsIgnoreCase("third")) {
                    currentAnimation = 2;
                    frameImage = String.format(Locale.getDefault(),
                            "anim%d_klatka%s.jpg", 3, String.format("%02d",
                                    Consts.frameAnimationFrames[currentAnimation][currentFrame]));
                    Log.d("wm3", String.format(
                            "%02d",
                            Consts.frameAnimationFrames[currentAnimation][currentFrame]));
                }

                if (frameImage != null && frameImage.length() > 0) {
                    is = openFileInput(frameImage);
                    Bitmap b = BitmapFactory.decodeStream(is);
                    Log.d("wm", String.format(
                            "%02d",
                            Consts.frameAnimationFrames[currentAnimation][currentFrame]));
                    this.animationBitmap = b;
                } else {
                    return 0L;
                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (is != null) {
                    try {
                        is.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return Calendar.getInstance().getTimeInMillis() - milisStart;
        }

        /**
         * Becoming visible posts one drawRunner, which keeps rescheduling itself through draw;
         * hiding removes the pending one. The background is reread, so a changed choice applies
         * from the next prepareBitmap, and currentFrame carries over.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            try {
                this.visible = visible;
                if (visible) {
                    handler.post(drawRunner);
                    final SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(PetSniffingWallpaperService.this);
                    selectedBackground = preferences.getString(
                            "selected_background", "first");
                } else {
                    handler.removeCallbacks(drawRunner);
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Stops draw from rescheduling even when a step is already running.
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            // These sizes set the target rectangle of each frame and the text positions in
            // drawProgress.
            this.screenWidth = width;
            this.screenHeight = height;
            super.onSurfaceChanged(holder, format, width, height);
        }

        /**
         * Paints one animation step and, only while visible, schedules the next one after the
         * shown frame's duration.
         */
        private void draw() {
            if (filesOnDevice) {
                SurfaceHolder holder = getSurfaceHolder();
                Canvas canvas = null;

                // Removing any pending step first keeps a single chain of drawRunner posts.
                handler.removeCallbacks(drawRunner);
                try {

                    // lockCanvas can return null; drawPattern then only advances the frame and
                    // decodes the next one.
                    canvas = holder.lockCanvas();
                    drawPattern(canvas);

                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

                if (visible) {
                    // drawPattern has already advanced currentFrame, so currentFrame - 1 is the
                    // frame just shown. For example, showing frame 3 leaves currentFrame at 4 and
                    // uses times[3]. After the wrap to 0, the last entry is used.
                    int frameTime = Consts.frameAnimationTimes[currentAnimation][(currentFrame - 1) < 0
                            ? Consts.frameAnimationTimes[currentAnimation].length - 1
                            : currentFrame - 1];
                    handler.postDelayed(drawRunner, frameTime);
                }
            }
        }

        /**
         * Clears the surface and draws the percent and a message. This does nothing without a
         * holder or a canvas. drawRunner is removed so the animation does not paint over the
         * progress.
         */
        private void drawProgress(Object info, Integer progress) {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;

            if (holder != null) {
                handler.removeCallbacks(drawRunner);
                try {

                    canvas = holder.lockCanvas();
                    if (canvas == null) {
                        return;
                    }
                    // Fill style for the text; it stays on the shared paint afterwards.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    // Clears the whole surface to transparent so earlier text or a frame does not
                    // show through.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    String infoMessage = info.toString();

                    // On a 1080x1920 surface both lines are centred at x 540: the 100 px percent
                    // has its top at y 480, and the 20 px message has its bottom at y 960.
                    paint.setTextSize(100);
                    drawHvAlignedText(canvas, screenWidth / 2,
                            (screenHeight / 4), progress
                                    + "%", paint,
                            Paint.Align.CENTER,
                            TextVertAlign.Top);

                    paint.setTextSize(20);
                    drawHvAlignedText(canvas, screenWidth / 2, (screenHeight / 2),
                            infoMessage, paint,
                            Paint.Align.CENTER,
                            TextVertAlign.Bottom);

                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

            }
        }

        /**
         * Advances currentFrame and wraps to 0 after the last index of the times row, so a row of
         * 5 runs 0 to 4. It then paints the bitmap prepared for the previous index, scaled to fill
         * the surface, and decodes the bitmap for the new index, ready for the next call.
         */
        private void drawPattern(Canvas canvas) {
            Bitmap b = this.animationBitmap;
            int maxFrames = Consts.frameAnimationTimes[currentAnimation].length - 1;
            if (currentFrame < maxFrames) {
                currentFrame++;
            } else {
                currentFrame = 0;
            }

            Rect dst = new Rect(0, 0, screenWidth, screenHeight);

            if (b != null && canvas != null) {
                canvas.drawBitmap(b, null, dst, null);
            }

            try {
                prepareBitmap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * On success it shows 100 percent, decodes the frame at currentFrame, clears firstrun with a
     * synchronous commit so later engines skip the task, and starts the loop through
     * onVisibilityChanged(true). On failure firstrun stays true, so the task runs again when the
     * next engine is created.
     */
    @Override
    public void scaleAndCropFinished(Boolean result) {
        if (result) {
            _engine.drawProgress(
                    getString(R.string.app_files_scaleandcrop_finished), 100);
            try {
                _engine.prepareBitmap();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstrun", false);
            editor.commit();
            _engine.filesOnDevice = true;
            _engine.onVisibilityChanged(true);

        } else {
            _engine.drawProgress(
                    getString(R.string.app_files_scaleandcrop_problem), 999);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.app_files_scaleandcrop_problem),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only shows a toast; nothing is redrawn and firstrun is unchanged.
     */
    @Override
    public void scaleAndCropError(String message) {
        Toast.makeText(getApplicationContext(), message,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Redraws the pending screen with the reported percent.
     */
    @Override
    public void scaleAndCropProgress(Integer progress) {
        _engine.drawProgress(
                getString(R.string.app_files_scaleandcrop_pending), progress);
    }
}
