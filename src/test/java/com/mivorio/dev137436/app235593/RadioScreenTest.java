package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertEquals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    @Test
    public void gotoCurrentTrackShowsToast() {
        ServiceHost host = new ServiceHost();
        ActivityController<Radio19143> controller = Robolectric.buildActivity(Radio19143.class).setup();
        Radio19143 activity = controller.get();
        host.runFor(200);
        assertEquals("Radio", activity.getSupportActionBar().getTitle().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
