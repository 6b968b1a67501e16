/*
 * Drives MainActivity as Robolectric launches it and checks each job of the screen through what it
 * draws and shows. The renderer's shadow canvas records every line and circle, and assertPattern
 * reads the newest picture back from the end of that history. The helpers build touches, drags,
 * pinches and long presses, and every touch idles the main looper so that posted work runs before
 * the next check. Some tests write the shared preferences before launch to start the activity in a
 * given mode.
 */
package com.selvoto.sekil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * The jobs of the one screen, each driven from MainActivity as Robolectric launches it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start, postCreate, resume and visible, so the preview has been laid out
     * and drawn once before any test looks at it.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * This is the preference file the activity reads. Tests write SWITCHKEY or GESTUREKEY here
     * before launch() to start the activity with live update off or gestures on.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.selvoto.sekil", Context.MODE_PRIVATE);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the paused main looper's clock by the given time and runs every message due by
     * then; idle(0) runs only what is already due.
     */
    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, so each event looks instantaneous; gesture timing
        // comes only from idle calls made between touches.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event comes from a pool, so it is recycled once the view has handled it.
        event.recycle();
        // Runs whatever the handlers posted, such as redraws or delayed tap callbacks, before the
        // caller checks anything.
        idle(0);
    }

    static void tap(View view) {
        // Down and up at the same point with no wait between them, so the view sees a single tap;
        // the caller sets the gap before any second tap.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    static void pan(MainActivity activity, float dx, float dy) {
        touch(activity.previewView, MotionEvent.ACTION_DOWN, 100, 100);
        // Makes a single move by (dx, dy); with gestures on, pan(activity, 40, 30) leaves offsetX
        // at 40.
        touch(activity.previewView, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(activity.previewView, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    static void longPress(MainActivity activity) {
        touch(activity.previewView, MotionEvent.ACTION_DOWN, 100, 100);
        // Holds the pointer down for a second of looper time, longer than the long-press timeout.
        // That opens settings, or asks for the storage permission when it is not granted.
        idle(1000);
        touch(activity.previewView, MotionEvent.ACTION_UP, 100, 100);
    }

    /**
     * Drags the bar's thumb from where it is to about the given progress (a pixel holds several
     * steps of a long bar), runs the check while it is held, lets go and returns the progress
     * it reached.
     */
    static int drag(SeekBar bar, int progress, Runnable whileHeld) {
        // Track width inside the padding; the thumb for progress p sits at x = paddingLeft + width
        // · p / max.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        // Example: a 200 px track with max 400 and progress 200 puts the thumb at paddingLeft +
        // 100.
        float from = bar.getPaddingLeft() + width * bar.getProgress() / (float) bar.getMax();
        float to = bar.getPaddingLeft() + width * progress / (float) bar.getMax();
        touch(bar, MotionEvent.ACTION_DOWN, from, y);
        touch(bar, MotionEvent.ACTION_MOVE, to, y);
        // One pixel spans max / width steps, so the bar may land that far from the target, plus
        // one for rounding. For example, max 400 on a 150 px track allows a miss of 3.
        assertEquals(progress, bar.getProgress(), bar.getMax() / width + 1);
        // Runs while the finger is still down, so the check sees what the activity does mid-drag,
        // before any release handling.
        whileHeld.run();
        touch(bar, MotionEvent.ACTION_UP, to, y);
        // Read after release, because this is the value the bar settles on and that any redraw at
        // release uses.
        return bar.getProgress();
    }

    static int drag(SeekBar bar, int progress) {
        return drag(bar, progress, () -> { });
    }

    /**
     * Checks the newest picture on the preview: n lines from point i to point multiplier · i
     * mod n, the n points under them, and the circle last, which it returns.
     */
    static ShadowCanvas.CirclePaintHistoryEvent assertPattern(PatternDrawer drawer, int n, int multiplier) {
        ShadowCanvas canvas = shadowOf(drawer.canvas);
        int lines = canvas.getLinePaintHistoryCount();
        int circles = canvas.getCirclePaintHistoryCount();
        // The newest picture draws n lines, n point dots and then the big circle, so the counts
        // are at least n and above n; earlier redraws only add to them.
        assertTrue(lines >= n && circles > n);
        for (int i = 0; i < n; i++) {
            // The newest picture's lines are the last n recorded, in order i = 0 to n - 1.
            ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(lines - n + i);
            // The n dots come just before the final circle, so dot i sits at index circles - 1 - n
            // + i.
            ShadowCanvas.CirclePaintHistoryEvent from = canvas.getDrawnCircle(circles - 1 - n + i);
            // Target dot of line i: with n = 10 and multiplier 3, i = 4 gives 12 % 10 = 2, the dot
            // at index circles - 11 + 2.
            ShadowCanvas.CirclePaintHistoryEvent to = canvas.getDrawnCircle(circles - 1 - n + multiplier * i % n);
            // Zero tolerance: each line end must match a dot centre exactly.
            assertEquals(from.centerX, line.startX, 0);
            assertEquals(from.centerY, line.startY, 0);
            assertEquals(to.centerX, line.stopX, 0);
            assertEquals(to.centerY, line.stopY, 0);
        }
        // The circle is drawn last, and callers check its centre and radius.
        return canvas.getDrawnCircle(circles - 1);
    }

    static ShadowCanvas.CirclePaintHistoryEvent assertPattern(MainActivity activity, int n, int multiplier) {
        return assertPattern(activity.renderer, n, multiplier);
    }

    static int linesDrawn(MainActivity activity) {
        return shadowOf(activity.renderer.canvas).getLinePaintHistoryCount();
    }

    @Test
    public void startDrawsThePatternOfTheBars() {
        MainActivity activity = launch();

        // Expected values are read from the bars, so the check holds whatever defaults the layout
        // sets.
        int n = activity.countBar.getProgress();
        int multiplier = activity.intervalBar.getProgress();
        float radius = assertPattern(activity, n, multiplier).radius;
        // The radius label shows the radius truncated to an int.
        assertEquals(text(activity, R.id.iradius), "" + (int) radius);
        // Fitted to the shorter side of the default 320 x 470 px screen
        assertEquals(320 / 2 - 80, (int) radius);
        assertEquals("" + n, text(activity, R.id.icount));
        assertEquals("" + multiplier, text(activity, R.id.iinterval));
        // The stroke label is the bar progress divided by ten, as a float: progress 25 shows as
        // 2.5.
        assertEquals("" + activity.strokeBar.getProgress() / 10f, text(activity, R.id.istroke));
        // The multiplier bar's maximum follows the point count.
        assertEquals(n, activity.intervalBar.getMax());
        assertNotNull(activity.regularFont);
        assertEquals(activity.regularFont, ((TextView) activity.findViewById(R.id.icount)).getTypeface());
        // With no night qualifier, the renderer takes the light-mode background.
        assertEquals(activity.getResources().getColor(R.color.lightModeBG), activity.renderer.backgroundColor);
    }

    @Test
    @Config(qualifiers = "land")
    public void startFitsTheRadiusToALandscapeScreen() {
        MainActivity activity = launch();

        float radius = assertPattern(activity, activity.countBar.getProgress(), activity.intervalBar.getProgress()).radius;
        // In landscape the shorter side is still 320 px, so the radius matches the portrait one.
        assertEquals(320 / 2 - 80, (int) radius);
        assertEquals(text(activity, R.id.iradius), "" + (int) radius);
    }

    @Test
    public void firstRunDialogShowsUntilOkIsPressed() {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first-run dialog opens at launch while SHOWAGAIN is not yet true.
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        // Pressing OK stores SHOWAGAIN as true, and that keeps the dialog away on later launches.
        assertTrue(prefs().getBoolean("SHOWAGAIN", false));

        launch();
        // The newest dialog is still the old one, so the second launch opened none.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void multiplierBarRedrawsDuringTheDragOrAtRelease() {
        MainActivity live = launch();
        SeekBar bar = live.intervalBar;
        // Live update is on by default, so every move during the drag redraws with the current
        // progress and updates the label.
        drag(bar, 40, () -> {
            assertPattern(live, 200, bar.getProgress());
            assertEquals("" + bar.getProgress(), text(live, R.id.iinterval));
        });

        // SWITCHKEY false turns live update off for the next launch; the activity already running
        // keeps its mode.
        prefs().edit().putBoolean("SWITCHKEY", false).commit();
        MainActivity activity = launch();
        int lines = linesDrawn(activity);
        int multiplier = drag(activity.intervalBar, 60, () -> {
            assertEquals("" + activity.intervalBar.getProgress(), text(activity, R.id.iinterval));
            // With live update off, the label still tracks the bar, but no line is drawn while the
            // thumb is held.
            assertEquals(lines, linesDrawn(activity));
        });
        // The redraw at release uses the progress the bar ended on.
        assertPattern(activity, 200, multiplier);
    }

    @Test
    public void pointCountBarSetsThePointsAndTheMultiplierMaximum() {
        MainActivity activity = launch();
        int n = drag(activity.countBar, 50);

        // The multiplier stays at 2 because 2 is below the new count; the picture has exactly n
        // points.
        assertPattern(activity, n, 2);
        assertEquals(n, activity.renderer.points.size());
        assertEquals("" + n, text(activity, R.id.icount));
        // The multiplier bar's maximum follows the count, so the multiplier cannot go above it.
        assertEquals(n, activity.intervalBar.getMax());
    }

    @Test
    public void radiusBarSetsTheRadius() {
        MainActivity activity = launch();
        // The zoomBar progress is the radius in pixels.
        int radius = drag(activity.zoomBar, 250);

        assertEquals(radius, assertPattern(activity, 200, 2).radius, 0);
        assertEquals("" + radius, text(activity, R.id.iradius));
    }

    @Test
    public void strokeBarSetsTheLineWidthInTenths() {
        MainActivity activity = launch();
        // Progress 40 in tenths means a line width of 4.0, and the newest line's paint shows that
        // width.
        drag(activity.strokeBar, 40);

        assertEquals(4.0f, activity.renderer.getLineWidth(), 0);
        ShadowCanvas canvas = shadowOf(activity.renderer.canvas);
        assertEquals(4.0f, canvas.getDrawnLine(canvas.getLinePaintHistoryCount() - 1).paint.getStrokeWidth(), 0);
        assertEquals("4.0", text(activity, R.id.istroke));
    }

    /**
     * Clicking a label opens the input dialog for its value; the field is looked up in the newest
     * dialog.
     */
    static EditText openInput(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
        return ShadowDialog.getLatestDialog().findViewById(R.id.dinput);
    }

    @Test
    public void typedValuesReachTheBarsAndThePattern() {
        MainActivity activity = launch();

        EditText input = openInput(activity, R.id.intervalview);
        // The dialog opens filled with the current value, here the multiplier 2.
        assertEquals("2", input.getText().toString());
        input.setText("7");
        // The button closes the dialog and sets the bar, and setting the bar redraws the picture.
        ShadowDialog.getLatestDialog().findViewById(R.id.dbutton).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(7, activity.intervalBar.getProgress());
        assertPattern(activity, 200, 7);

        input = openInput(activity, R.id.icount);
        assertEquals("200", input.getText().toString());
        input.setText("30");
        // Enter on the input field does the same as the button.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(30, activity.countBar.getProgress());
        // A count of 30 also moves the multiplier bar's maximum to 30; the multiplier 7 stays
        // because it fits.
        assertEquals(30, activity.intervalBar.getMax());
        assertEquals("30", text(activity, R.id.icount));
        assertPattern(activity, 30, 7);

        input = openInput(activity, R.id.istroke);
        assertEquals("25", input.getText().toString());
        // An empty entry leaves the bar at its old value of 25, which shows as 2.5.
        input.setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.dbutton).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(25, activity.strokeBar.getProgress());
        assertEquals("2.5", text(activity, R.id.istroke));
    }

    @Test
    public void typedValuesAreDrawnWithLiveUpdateOff() {
        prefs().edit().putBoolean("SWITCHKEY", false).commit();
        MainActivity activity = launch();

        // A typed value is drawn at once, even with live update off.
        openInput(activity, R.id.intervalview).setText("9");
        ShadowDialog.getLatestDialog().findViewById(R.id.dbutton).performClick();
        assertPattern(activity, 200, 9);

        EditText input = openInput(activity, R.id.iradius);
        input.setText("120");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The typed radius of 120 reaches the picture without any bar drag.
        assertEquals(120, assertPattern(activity, 200, 9).radius, 0);

        openInput(activity, R.id.istroke).setText("40");
        ShadowDialog.getLatestDialog().findViewById(R.id.dbutton).performClick();
        assertEquals(4.0f, activity.renderer.getLineWidth(), 0);
        assertEquals("4.0", text(activity, R.id.istroke));

        // Fewer points than the multiplier lower the multiplier bar, and the pattern follows it
        input = openInput(activity, R.id.icount);
        input.setText("5");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The multiplier is read back from the bar, so the check only asks that the picture agree
        // with whatever value the bar was lowered to.
        assertPattern(activity, 5, activity.intervalBar.getProgress());
    }

    @Test
    public void dragPansThePatternOnlyWithGesturesOn() {
        MainActivity activity = launch();
        // Gestures are off by default, so a drag leaves the offset at zero.
        pan(activity, 40, 30);
        assertEquals(0, activity.renderer.offsetX);

        prefs().edit().putBoolean("GESTUREKEY", true).commit();
        activity = launch();
        float centerX = assertPattern(activity, 200, 2).centerX;
        // Two moves, from 100 to 140 to 150 in x and from 100 to 130 to 130 in y. The offset ends
        // as the total travel since the down event: 50 and 30.
        touch(activity.previewView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(activity.previewView, MotionEvent.ACTION_MOVE, 140, 130);
        touch(activity.previewView, MotionEvent.ACTION_MOVE, 150, 130);
        touch(activity.previewView, MotionEvent.ACTION_UP, 150, 130);

        assertEquals(50, activity.renderer.offsetX);
        assertEquals(30, activity.renderer.offsetY);
        // Panning moves the drawn centre by exactly the offset.
        assertEquals(centerX + 50, assertPattern(activity, 200, 2).centerX, 0);
    }

    /**
     * Each span is the x distance between two pointers centred at x 160, y 200. The first span
     * puts the second pointer down, the last lifts it, and the spans between are moves.
     */
    static void pinch(View view, float... spans) {
        long start = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int p = 0; p < 2; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = p;
            coords[p] = new MotionEvent.PointerCoords();
        }
        for (int i = 0; i < spans.length; i++) {
            // The pointer index goes in the bits above ACTION_POINTER_INDEX_SHIFT, so this marks
            // pointer 1 as the one going down or up.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : i == spans.length - 1 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : MotionEvent.ACTION_MOVE;
            coords[0].x = 160 - spans[i] / 2;
            coords[1].x = 160 + spans[i] / 2;
            coords[0].y = coords[1].y = 200;
            // A plain ACTION_DOWN for pointer 0 comes first, since a gesture starts with a single
            // pointer.
            if (i == 0) touch(view, MotionEvent.ACTION_DOWN, coords[0].x, 200);
            // Event times step by 10 ms, while the down time stays at start for the whole gesture.
            MotionEvent event = MotionEvent.obtain(start, start + 10 * i, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lifting pointer 0 ends the gesture.
        touch(view, MotionEvent.ACTION_UP, coords[0].x, 200);
    }

    @Test
    public void pinchChangesTheRadiusAndItsBar() {
        MainActivity activity = launch();
        // Spreading the fingers from 200 to 280 px takes the radius from the default 80 to 120,
        // and the bar and label follow.
        pinch(activity.previewView, 200, 240, 280, 280);

        assertEquals(120, activity.zoomBar.getProgress());
        assertEquals("120", text(activity, R.id.iradius));
        assertEquals(120, assertPattern(activity, 200, 2).radius, 0);
    }

    @Test
    public void doubleTapCentresThePatternAndKeepsTheRadius() {
        prefs().edit().putBoolean("GESTUREKEY", true).commit();
        MainActivity activity = launch();
        // The radius is changed first so the test can show that a double tap leaves it alone.
        int radius = drag(activity.zoomBar, 250);
        pan(activity, 40, 30);
        assertEquals(40, activity.renderer.offsetX);

        tap(activity.previewView);
        // The 100 ms gap keeps the second tap inside the double-tap timeout.
        idle(100);
        tap(activity.previewView);

        assertEquals(0, activity.renderer.offsetX);
        assertEquals(0, activity.renderer.offsetY);
        // Centred means the picture is drawn at the renderer's center point again.
        assertEquals(activity.renderer.center.x, assertPattern(activity, 200, 2).centerX, 0);
        assertEquals(radius, activity.renderer.radius);
    }

    @Test
    public void singleTapHidesTheControlsAndTheNextBringsThemBack() {
        MainActivity activity = launch();
        tap(activity.previewView);
        // A second of idle time lets the double-tap window pass, so the tap is taken as a single
        // tap.
        idle(1000);
        for (View view : activity.adjustableViews) assertEquals(View.GONE, view.getVisibility());

        tap(activity.previewView);
        idle(1000);
        for (View view : activity.adjustableViews) assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void settingsSwitchesAreSavedAndAppliedOnClose() {
        MainActivity activity = launch();
        longPress(activity);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());

        // Each switch flips and saves its preference at once: live update and the circle go off,
        // gestures and the info box go on.
        settings.findViewById(R.id.performswitch).performClick();
        settings.findViewById(R.id.circumswitch).performClick();
        settings.findViewById(R.id.gestureswitch).performClick();
        settings.findViewById(R.id.configswitch).performClick();
        assertFalse(prefs().getBoolean("SWITCHKEY", true));
        assertFalse(prefs().getBoolean("CIRCUMKEY", true));
        assertTrue(prefs().getBoolean("GESTUREKEY", false));
        assertTrue(prefs().getBoolean("CONFBOXKEY", false));
        // The activity's own fields stay unchanged while the dialog is open.
        assertTrue(activity.liveUpdate);

        settings.dismiss();
        idle(0);
        // Closing the dialog applies the saved switches to the activity and the renderer.
        assertFalse(activity.liveUpdate);
        assertFalse(activity.renderer.showCircle);
        assertTrue(activity.gesturesEnabled);
    }

    @Test
    public void gesturesOffOrResetPutThePatternBackAtTheDefaultRadius() {
        prefs().edit().putBoolean("GESTUREKEY", true).commit();
        MainActivity activity = launch();
        // The check runs once for the reset button and once for the gesture switch, which turns
        // gestures off here because they start on.
        for (int id : new int[] {R.id.bresetdim, R.id.gestureswitch}) {
            drag(activity.zoomBar, 250);
            pan(activity, 40, 30);
            assertEquals(40, activity.renderer.offsetX);

            longPress(activity);
            ShadowDialog.getLatestDialog().findViewById(id).performClick();

            assertEquals(0, activity.renderer.offsetX);
            assertEquals(0, activity.renderer.offsetY);
            // Both put the radius back to the default 80 and clear the offset.
            assertEquals(80, activity.zoomBar.getProgress());
            assertEquals(80, assertPattern(activity, 200, 2).radius, 0);
        }
    }

    /** MainActivity that keeps the drawer of the image it saves with the info text. */
    public static class SavingActivity extends MainActivity {
        /**
         * Set on every call, so after a save it holds the drawer of the image that went to the
         * file.
         */
        PatternDrawer saved;

        @Override
        void drawInfoText(PatternDrawer patternDrawer) {
            saved = patternDrawer;
            // The super call still draws the text, so the saved image keeps its info line.
            super.drawInfoText(patternDrawer);
        }
    }

    /**
     * Opens settings with a long press, flips the given switches and saves, then returns the only
     * file in saveDir. The folder must hold just that file, so callers delete it before saving
     * again.
     */
    static File saveFromSettings(MainActivity activity, int... switches) throws Exception {
        longPress(activity);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int id : switches) settings.findViewById(id).performClick();
        settings.findViewById(R.id.savebutton).performClick();
        idle(0);
        // Saving closes the settings dialog.
        assertFalse(settings.isShowing());
        File[] files = activity.saveDir.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void saveWritesThePngAndOffersToViewIt() throws Exception {
        // With the storage permission granted first, the long press opens settings instead of
        // asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // SavingActivity keeps the image's drawer, which the plain activity does not expose.
        SavingActivity activity = Robolectric.buildActivity(SavingActivity.class).setup().get();

        File png = saveFromSettings(activity, R.id.configswitch);
        assertTrue(png.getName().matches("\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.png"));
        assertEquals("Şekiller", png.getParentFile().getName());
        BufferedImage image = ImageIO.read(png);
        assertEquals(1024, image.getWidth());
        // With the info box on, the image is 60 px taller than the 1024 px square, which leaves
        // room for the text line.
        assertEquals(1084, image.getHeight());
        ShadowCanvas.CirclePaintHistoryEvent circle = assertPattern(activity.saved, 200, 2);
        // Radius 480 around centre 512 fits the pattern to the 1024 px width with 32 px to spare
        // on each side.
        assertEquals(480, circle.radius, 0);
        assertEquals(512, circle.centerX, 0);
        ShadowCanvas.TextHistoryEvent info = shadowOf(activity.saved.canvas).getDrawnTextEvent(0);
        assertEquals("points 200  multipliers 2", info.text);
        // The text baseline sits at 1064, 20 px above the bottom of the 1084 px image.
        assertEquals(1064, info.y, 0);
        // The saved file is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.toString()));

        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.saved), snackbar.getText().toString());
        // The snackbar action opens the saved file with ACTION_VIEW.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(png), view.getData());

        png.delete();
        image = ImageIO.read(saveFromSettings(activity, R.id.configswitch));
        // Clicking the switch again turns the info box off, so the second image is the plain 1024
        // px square.
        assertEquals(1024, image.getHeight());
    }

    @Test
    @Config(qualifiers = "land")
    public void infoTextGoesTopLeftInLandscape() {
        MainActivity activity = launch();
        PatternDrawer image = new PatternDrawer();
        // A bare drawer on a bitmap the size of a saved image with the info box, so only where the
        // text goes is checked.
        image.canvas = new Canvas(Bitmap.createBitmap(1024, 1084, Bitmap.Config.ARGB_8888));
        activity.drawInfoText(image);

        ShadowCanvas.TextHistoryEvent info = shadowOf(image.canvas).getDrawnTextEvent(0);
        // In landscape the text goes near the top left, at (25, 75), instead of below the pattern.
        assertEquals(25, info.x, 0);
        assertEquals(75, info.y, 0);
    }

    @Test
    public void missingStoragePermissionIsAskedForAndARefusalWarns() {
        MainActivity activity = launch();
        longPress(activity);

        // Without the permission, a long press asks for it instead of opening settings.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Calls the result handler directly, as the system would after a refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permwarn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeTakesTheDarkColours() {
        MainActivity activity = launch();
        int bg = activity.getResources().getColor(R.color.darkModeBG);
        int text = activity.getResources().getColor(R.color.darkModeViewColor);
        int shape = activity.getResources().getColor(R.color.darkModeShapeColor);

        // The night qualifier switches the layout background, the label text, the renderer
        // background and the line colour to the dark resources.
        assertEquals(bg, ((ColorDrawable) activity.mainLayout.getBackground()).getColor());
        assertEquals(text, ((TextView) activity.findViewById(R.id.icount)).getCurrentTextColor());
        assertEquals(bg, activity.renderer.backgroundColor);
        ShadowCanvas canvas = shadowOf(activity.renderer.canvas);
        assertEquals(shape, canvas.getDrawnLine(canvas.getLinePaintHistoryCount() - 1).paint.getColor());
        AlertDialog firstRun = (AlertDialog) ShadowDialog.getLatestDialog();
        // In night mode the first-run dialog's OK button is white.
        assertEquals(Color.WHITE, firstRun.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());

        openInput(activity, R.id.icount);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dtitle);
        // The input dialog's title takes the dark text colour as well.
        assertEquals(text, title.getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "tr")
    public void turkishSystemGetsTurkishTexts() {
        MainActivity activity = launch();

        // The tr qualifier selects the Turkish strings; the points label keeps its trailing space.
        assertEquals("Noktalar ", text(activity, R.id.tbaseview));
        assertEquals("Çarpan", text(activity, R.id.intervalview));
        AlertDialog firstRun = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tamam", firstRun.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
