/*
 * Starts the screen on the Robolectric host and prints what its list rows and player header show.
 * It then draws the whole window into a PNG file, whose path the screen.file property can change.
 */
package com.mitedor.usadonm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): opens the screen on the Robolectric host as the system would,
 * prints what it shows and writes target/screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio453610 activity = Robolectric.buildActivity(Audio453610.class).setup().get();
        host.settle();

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out as children are printed, not every track.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.track_row_title)
                    + " | " + text(row, R.id.track_row_description));
        }
        System.out.println("Title: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + " | " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));

        View decor = activity.getWindow().getDecorView();
        // Sized to the laid-out window; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screen.file system property overrides the default path, which is relative to the
        // working directory.
        File file = new File(System.getProperty("screen.file", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A view missing from the layout prints as an empty string.
        return view == null ? "" : String.valueOf(view.getText());
    }
}
