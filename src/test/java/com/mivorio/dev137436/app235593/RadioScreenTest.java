/*
 * Tests the main radio screen after it has started and settled: the toolbar title and menu,
 * Glide's configured decode format, the scrim layouts, the scrolling title and the list's adapter.
 * Before each test, open() builds a ServiceHost, starts the activity and runs the host for 200 so
 * the startup work can finish. The scrim test draws each layout into a bitmap before and after
 * giving it a top inset of 4 and compares one pixel at the top with one at the bottom. The last
 * test destroys the activity, so it must come after the view checks that need a live screen.
 */
package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * NATIVE graphics mode makes drawing into a Bitmap produce real pixels, which the scrim test
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioScreenTest {
    private ServiceHost host;
    private ActivityController<Radio19143> controller;
    private Radio19143 activity;

    @Before
    public void open() {
        host = new ServiceHost();
        // The host is created first so that the service work the activity starts runs through it.
        controller = Robolectric.buildActivity(Radio19143.class).setup();
        activity = controller.get();
        host.runFor(200);
    }

    @Test
    public void gotoCurrentTrackShowsToast() {
        assertEquals("Radio", activity.getSupportActionBar().getTitle().toString());
        // With nothing playing yet, this menu action can only report that there is no current
        // track.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideTakesDecodeFormatFromManifestModule() throws Exception {
        // decodeFormat is a private field of Glide, so it is read by reflection.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }

    /** Draws view and gives the colour at (x, y). */
    private static int pixel(View view, int x, int y) {
        // The bitmap takes the view's laid-out size, so the view must have been measured.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void scrimLayoutsPaintOverInsetsOnly() {
        // The content root, the music controls and the title's parent, each expected to be one of
        // the three scrim classes.
        View[] layouts = {
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0),
                activity.findViewById(R.id.music_controls),
                (View) activity.findViewById(R.id.track_title).getParent()};
        // Only the top inset is 4; the other sides are 0.
        Rect insets = new Rect(0, 4, 0, 0);
        for (View layout : layouts) {
            // Pixel (1,1) is inside the 4-pixel top inset, while the bottom pixel is outside it.
            int topBefore = pixel(layout, 1, 1);
            int middleBefore = pixel(layout, 1, layout.getHeight() - 1);
            if (layout instanceof ScrimInsetsFrameLayout) {
                ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
            } else if (layout instanceof ScrimInsetsLinearLayout) {
                ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
            } else {
                ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
            }
            // The layout's toString is the assertion message, naming which of the three failed.
            assertNotEquals(layout.toString(), topBefore, pixel(layout, 1, 1));
            assertEquals(layout.toString(), middleBefore, pixel(layout, 1, layout.getHeight() - 1));
        }
    }

    @Test
    public void titleKeepsMarqueeFocusAndListDropsAdapterOnDetach() {
        View title = activity.findViewById(R.id.track_title);
        // Even after the window loses focus, the title must still report focus so its marquee
        // keeps scrolling.
        title.onWindowFocusChanged(false);
        assertTrue(title instanceof ScrollingTextView && title.isFocused());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.setAdapter(new PlaylistAdapter(activity, activity, activity, new Playlist.PlaylistBuilder(activity).build()));
        assertNotNull(recycler.getAdapter());
        // Destroying the activity detaches the list, which must drop its adapter.
        controller.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }
}
