/*
 * Prepares the wallpaper's frame images in the background. connect must be called before execute
 * with a context that is also the callback. doInBackground collects each distinct frame file name
 * from Consts, scales each asset to cover the display, crops the centre and saves it to private
 * storage. Progress, an error message and the final result reach the callback on the main thread
 * through onProgressUpdate and onPostExecute. A failure on any file stops the run.
 */
package pl.oblevia.petsniffingfree.scaleandcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.oblevia.petsniffingfree.Consts;

/**
 * Scales every frame named in Consts from the app's assets to cover the default display, keeping
 * its aspect, crops the centre to the display size and writes it under the same name into the
 * app-private files. Progress is reported in percent after each file.
 */
public class ScaleAndCropTask extends AsyncTask<Void, Integer, Boolean> {

    private Context context;
    private ScaleAndCropTaskInterface callback;
    /**
     * Written only on the background thread when a file fails, and read in onPostExecute after
     * doInBackground has returned.
     */
    private String errorMessage;

    /**
     * The service is both the context the files are read and written through and the callback.
     */
    public <T extends Context & ScaleAndCropTaskInterface> void connect(T service) {
        this.context = service;
        this.callback = service;
    }

    public boolean isRunning() {
        // True from execute until the task finishes or is cancelled; a task that has not been
        // executed yet is PENDING, so this gives false.
        return getStatus() == Status.RUNNING;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        List<String> names = new ArrayList<>();
        for (int animation = 0; animation < Consts.frameAnimationFrames.length; animation++) {
            for (int frame : Consts.frameAnimationFrames[animation]) {
                String name = String.format(Locale.US, "anim%d_klatka%02d.jpg", animation + 1, frame);
                // Rows repeat frame numbers, so each file is prepared only once: the three rows
                // give 5, 4 and 3 distinct names, 12 files in all.
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }

        // Cancellation is checked before each file, so the file in progress is still written. A
        // cancelled task reports through onCancelled instead of onPostExecute, so the callback
        // hears nothing.
        for (int i = 0; i < names.size() && !isCancelled(); i++) {
            String name = names.get(i);
            try (InputStream in = context.getAssets().open(name)) {
                Bitmap source = BitmapFactory.decodeStream(in);
                if (source == null) {
                    throw new IOException(name + " is not an image");
                }
                // The larger ratio makes both sides reach the display. For example, a 640 by 480
                // image on a 320 by 470 display gives ratios 0.5 and 0.979; scaling by 0.979 gives
                // 627 by 470, and the crop starts at x 153.
                float scale = Math.max((float) width / source.getWidth(),
                        (float) height / source.getHeight());
                // Math.max stops rounding from leaving a side one pixel short of the display,
                // which would push the crop past the edge of the bitmap.
                Bitmap scaled = Bitmap.createScaledBitmap(source,
                        Math.max(width, Math.round(source.getWidth() * scale)),
                        Math.max(height, Math.round(source.getHeight() * scale)), true);
                // Integer division centres the crop; when the spare width or height is odd, the
                // extra pixel is dropped at the right or bottom.
                Bitmap cropped = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2,
                        (scaled.getHeight() - height) / 2, width, height);
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } catch (IOException e) {
                errorMessage = name + ": " + e.getMessage();
                return false;
            }
            // Percent of files done, rounded down: with 12 files the reports are 8, 16, 25 and so
            // on up to 100.
            publishProgress((i + 1) * 100 / names.size());
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.scaleAndCropProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The error is reported before finished(false), so the callback already has the message
        // when it learns of the failure.
        if (!result) {
            callback.scaleAndCropError(errorMessage);
        }
        callback.scaleAndCropFinished(result);
    }

}
