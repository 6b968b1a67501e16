package com.selvoto.sekil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The jobs of the one screen, each driven from MainActivity as Robolectric launches it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the newest picture on the preview: n lines from point i to point multiplier · i
     * mod n, the n points under them, and the circle last. Returns the circle's radius.
     */
    static float assertPattern(MainActivity activity, int n, int multiplier) {
        ShadowCanvas canvas = shadowOf(activity.renderer.canvas);
        int lines = canvas.getLinePaintHistoryCount();
        int circles = canvas.getCirclePaintHistoryCount();
        assertTrue(lines >= n && circles > n);
        for (int i = 0; i < n; i++) {
            ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(lines - n + i);
            ShadowCanvas.CirclePaintHistoryEvent from = canvas.getDrawnCircle(circles - 1 - n + i);
            ShadowCanvas.CirclePaintHistoryEvent to = canvas.getDrawnCircle(circles - 1 - n + multiplier * i % n);
            assertEquals(from.centerX, line.startX, 0);
            assertEquals(from.centerY, line.startY, 0);
            assertEquals(to.centerX, line.stopX, 0);
            assertEquals(to.centerY, line.stopY, 0);
        }
        return canvas.getDrawnCircle(circles - 1).radius;
    }

    @Test
    public void startDrawsThePatternOfTheBars() {
        MainActivity activity = launch();

        int n = activity.countBar.getProgress();
        int multiplier = activity.intervalBar.getProgress();
        float radius = assertPattern(activity, n, multiplier);
        assertEquals(text(activity, R.id.iradius), "" + (int) radius);
        // Fitted to the shorter side of the default 320 x 470 px screen
        assertEquals(320 / 2 - 80, (int) radius);
        assertEquals("" + n, text(activity, R.id.icount));
        assertEquals("" + multiplier, text(activity, R.id.iinterval));
        assertEquals("" + activity.zoomBar.getProgress(), text(activity, R.id.iradius));
        assertEquals("" + activity.strokeBar.getProgress() / 10f, text(activity, R.id.istroke));
        assertEquals(n, activity.intervalBar.getMax());
        assertNotNull(activity.regularFont);
        assertEquals(activity.regularFont, ((TextView) activity.findViewById(R.id.icount)).getTypeface());
        assertEquals(activity.getResources().getColor(R.color.lightModeBG), activity.renderer.backgroundColor);
    }

    @Test
    @Config(qualifiers = "land")
    public void startFitsTheRadiusToALandscapeScreen() {
        MainActivity activity = launch();

        float radius = assertPattern(activity, activity.countBar.getProgress(), activity.intervalBar.getProgress());
        assertEquals(320 / 2 - 80, (int) radius);
        assertEquals(text(activity, R.id.iradius), "" + (int) radius);
    }
}
