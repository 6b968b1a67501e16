/*
 * Checks PatternDrawer on its own, without the activity. It covers which point each line joins,
 * the floor of one on the point count and on the line width, and how the dot radius and circle
 * stroke follow the line width. It reuses MainActivityTest.assertPattern to read the newest
 * picture back from the shadow canvas.
 */
package com.selvoto.sekil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The rules that every picture rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternDrawerTest {

    @Test
    public void linksPointIToMultiplierTimesIModuloTheCount() {
        PatternDrawer drawer = new PatternDrawer();
        drawer.setShowCircle(true);
        drawer.setPointCount(10);
        drawer.setMultiplier(3);
        // Two refreshes, so the checks read the newest picture from a history that holds two.
        drawer.refresh();
        drawer.refresh();

        // Lines 0 to 3 stay below the count, 4 to 9 wrap around it
        MainActivityTest.assertPattern(drawer, 10, 3);
        assertEquals(10, drawer.points.size());
        ShadowCanvas canvas = shadowOf(drawer.canvas);
        // Dot 0 is eleven from the end of the history: the ten dots, then the circle.
        ShadowCanvas.CirclePaintHistoryEvent first = canvas.getDrawnCircle(canvas.getCirclePaintHistoryCount() - 11);
        // The first point sits at the top of the circle (pixels are truncated)
        assertEquals(drawer.center.x, first.centerX, 1);
        assertEquals(drawer.center.y - drawer.radius, first.centerY, 1);
    }

    @Test
    public void pointCountIsAtLeastOne() {
        PatternDrawer drawer = new PatternDrawer();
        drawer.setPointCount(0);
        drawer.refresh();

        // A count of 0 is raised to 1, and a single point draws one line, from the point to
        // itself, since 3 · 0 % 1 is 0.
        assertEquals(1, drawer.pointCount);
        assertEquals(1, shadowOf(drawer.canvas).getLinePaintHistoryCount());
    }

    @Test
    public void lineWidthIsAtLeastOneAndTheDotsAndCircleFollowIt() {
        PatternDrawer drawer = new PatternDrawer();
        drawer.setLineWidth(0.4f);
        assertEquals(1f, drawer.getLineWidth(), 0);
        // At both widths checked, the dot radius is the width minus 0.3: 1 gives 0.7 and 5 gives
        // 4.7.
        assertEquals(0.7f, drawer.pointRadius, 1e-6);

        drawer.setLineWidth(5);
        assertEquals(5f, drawer.getLineWidth(), 0);
        assertEquals(4.7f, drawer.pointRadius, 1e-6);
        assertEquals(4.64f, drawer.circlePaint.getStrokeWidth(), 1e-6);
    }
}
