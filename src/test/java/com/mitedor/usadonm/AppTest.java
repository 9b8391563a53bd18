/*
 * Robolectric checks of the started app. One test checks that the screen shows its title, one row
 * per resource track title and the no_track label while idle. The other reads Glide's decodeFormat
 * field by reflection to check the app's configuration was applied.
 */
package com.mitedor.usadonm;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startShowsThePlaylistAndIdleControls() {
        Host host = new Host();
        // setup drives the activity up to resumed and visible, and settle then runs the work this
        // started.
        Audio453610 activity = Robolectric.buildActivity(Audio453610.class).setup().get();
        host.settle();

        assertEquals("Audio", String.valueOf(activity.getTitle()));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Three rows are expected, and the loop compares each row's title with the resource array
        // in order.
        assertEquals(3, list.getChildCount());
        String[] titles = activity.getResources().getStringArray(R.array.Audio453610_track_titles);
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.track_row_title);
            assertEquals(titles[i], String.valueOf(title.getText()));
        }
        // With no track chosen, the track label shows no_track.
        assertEquals(activity.getString(R.string.no_track),
                String.valueOf(((TextView) activity.findViewById(R.id.track_title)).getText()));
    }

    @Test
    public void glideFindsTheAppsModuleThroughTheManifest() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's own default is PREFER_RGB_565; GlideConfiguration asks for ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
