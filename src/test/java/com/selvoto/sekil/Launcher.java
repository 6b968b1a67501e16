/*
 * Builds MainActivity through Robolectric's full setup and then walks the window's view tree,
 * printing every visible, non-empty text. It then reports the preview renderer's point count,
 * multiplier and radius, with the line and circle totals its shadow canvas recorded. Last, it
 * prints the texts of the newest dialog if that dialog is still showing. printTexts is the one
 * recursive walker used for both the screen and the dialog.
 */
package com.selvoto.sekil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: Robolectric launches MainActivity as Android does and this prints what the
 * screen then shows. Not part of the test run; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen:");
        printTexts(activity.getWindow().getDecorView());
        // The shadow counts every line and circle drawn on this canvas since launch, so each
        // redraw adds to the totals rather than replacing them.
        ShadowCanvas canvas = shadowOf(activity.renderer.canvas);
        System.out.println("Preview, " + activity.renderer.points.size() + " points with multiplier "
                + activity.renderer.getMultiplier() + " on a circle of radius " + activity.renderer.radius
                + " (" + canvas.getLinePaintHistoryCount() + " lines and "
                + canvas.getCirclePaintHistoryCount() + " circles drawn since the start)");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    static void printTexts(View view) {
        // A hidden or gone view cuts off its whole subtree, because children are only reached
        // through this call.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
