/*
 * Runs the single screen of a pattern-drawing app. Four seek bars (multiplier, point count, radius
 * and stroke width) feed a PatternDrawer whose bitmap an ImageView shows, and each change ends in
 * renderer.refresh() plus invalidate(). Labels beside the bars open a numeric dialog that writes
 * back through the bars, so the bar listeners carry typed values to the renderer, except the point
 * count, which is set on the renderer directly. Touches on the preview go to a scale detector, a
 * gesture detector and handleTouch in turn, giving pinch zoom, drag panning, tap to hide the
 * controls, double tap to recenter and long press for settings. Settings live in one
 * SharedPreferences file and are reloaded when the settings dialog closes. Saving builds a
 * separate 1024-pixel-wide drawer and writes a PNG into a folder under Pictures.
 */
package com.selvoto.sekil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The activity holds all the state: widget references, pan offsets, the live renderer and flags
 * backed by preferences. The listeners set in onCreate read and change that state.
 */
public class MainActivity extends AppCompatActivity {

    // Declare all variables
    SeekBar intervalBar;
    SeekBar countBar;
    SeekBar zoomBar;
    SeekBar strokeBar;
    TextView intervalView;
    TextView intervalLabel;
    TextView countView;
    TextView countLabel;
    TextView zoomView;
    TextView radiusLabel;
    TextView strokeTitleView;
    TextView strokeValueView;
    TextView titleView;
    TextView baseLabel;
    /**
     * Views that a single tap fades in or out together. titleView and baseLabel are not in it, so
     * they stay on screen.
     */
    ArrayList<View> adjustableViews;
    /**
     * applyTheme recolours these views and onCreate gives them regularFont. The seek bars are
     * tinted separately.
     */
    ArrayList<TextView> textViews;
    ImageView previewView;
    ConstraintLayout mainLayout;
    /**
     * Drawer behind the on-screen preview. saveImage uses a separate one, so exporting does not
     * change this one's offsets or radius.
     */
    PatternDrawer renderer;
    /**
     * Both fonts stay null until onCreate loads them from assets, after detectDarkMode. They are
     * first used by dialogs and views opened later.
     */
    Typeface regularFont;
    Typeface boldFont;
    /**
     * Keys inside the one preferences file. Each key must be read with the same default everywhere
     * (live update true, circle true, gestures false, info box false). Otherwise on a fresh
     * install a switch would show one value while the code used another.
     */
    String switchKey = "SWITCHKEY";
    String confBoxKey = "CONFBOXKEY";
    String circumKey = "CIRCUMKEY";
    String gestureKey = "GESTUREKEY";
    /**
     * Mode codes for showInputDialog. A code picks the dialog title, the prefilled value and the
     * bar or renderer field that gets the typed number. MODE_MULTI_TEN edits the stroke width in
     * tenths.
     */
    int MODE_MULTI = 0;
    int MODE_POINT = 1;
    int MODE_ZOOM = 2;
    int MODE_MULTI_TEN = 3;
    /**
     * Length in milliseconds of each fade when a single tap shows or hides the controls.
     */
    int animDuration = 300;
    /**
     * When false, the seek bars only update their labels during a drag, and the renderer picks up
     * the value in onStopTrackingTouch. Values set from code, such as typed ones, apply at once.
     */
    boolean liveUpdate = true;
    /**
     * Total pan offset in pixels, copied into renderer.offsetX/offsetY. A double tap, the reset
     * button and turning gestures off all set both back to zero.
     */
    int panX = 0;
    int panY = 0;
    /**
     * Position of the last handled down or move event. Because of it, each move adds only the
     * distance covered since the previous event, not since the finger went down.
     */
    float downX = 0;
    float downY = 0;
    /**
     * Size of the whole display in pixels, read once in onCreate. It picks the default radius, and
     * drawInfoText uses it to choose the landscape text position.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Radius that the reset button and turning gestures off restore. onCreate replaces 400 with
     * half the shorter screen side minus 80.
     */
    int defaultZoom = 400;
    /**
     * Cleared when a pinch begins, so a two-finger zoom does not also drag the pattern. The
     * ACTION_UP case sets it again.
     */
    boolean panAllowed = true;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    /**
     * Exports go to a folder under the public Pictures directory. The path is built when the
     * activity object is created, and ensureSaveDir creates the folder when needed.
     */
    File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    File saveDir = new File(picturesDir + "/" + "Şekiller");

    /**
     * 1 for dark and 0 for light, set by detectDarkMode. Dialogs and the snackbar read it to pick
     * their colors.
     */
    int darkMode = 0;
    /**
     * Read only by the panning check in handleTouch. It is loaded from preferences with a default
     * of false, so dragging does nothing until the user turns gestures on in settings.
     */
    boolean gesturesEnabled = true;

    // Pass touch events to the relevant methods after checking validity
    void handleTouch(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_MOVE fall through to the position update at the end. The
        // cases that return leave downX/downY as they are, and the next ACTION_DOWN sets a new
        // start point.
        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                break;
            case (MotionEvent.ACTION_MOVE):
                // The non-short-circuit & checks both flags and gives the same result as &&. When
                // panning is blocked, the move still falls through and updates downX/downY, so the
                // pattern does not jump when panning resumes.
                if (panAllowed & gesturesEnabled) {

                    // The pattern is set to move along with the movements of the finger.
                    float currentX = event.getX();
                    float currentY = event.getY();
                    float deltaX = currentX - downX;
                    float deltaY = currentY - downY;
                    // The cast truncates toward zero: a delta of 3.7 px becomes 3 and -3.7 becomes
                    // -3. The fraction is not carried over, because downX/downY are reset to the
                    // exact float position below.
                    int deltaXPixels = (int) deltaX;
                    int deltaYPixels = (int) deltaY;

                    // Update offsets
                    panX += deltaXPixels;
                    panY += deltaYPixels;
                    renderer.offsetX = panX;
                    renderer.offsetY = panY;

                    // Refresh pattern and image
                    refreshPreview();

                } break;
            case (MotionEvent.ACTION_UP):
                // End of the gesture: turn panning back on after a pinch cleared it.
                panAllowed = true;
                return;
            case (MotionEvent.ACTION_POINTER_DOWN):
                // Disable panning action
                panAllowed = false;
                panAllowed = true;
                return;
            case (MotionEvent.ACTION_POINTER_UP):
                return;
            default:
                return;
        }
        // Update downX and downY
        downX = event.getX();
        downY = event.getY();
    }

    // Draws the configuration info text onto the given drawer's canvas
    void drawInfoText(PatternDrawer patternDrawer) {

        // Paint settings
        Paint textPaint = new Paint();
        textPaint.setColor(Color.DKGRAY);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(50);
        textPaint.setTypeface(regularFont);

        // Get strings from resources
        String pointsText = getResources().getString(R.string.points);
        String multipliersText = getResources().getString(R.string.mults);

        // Create the final string
        String infoString = pointsText + patternDrawer.pointCount + "  " + multipliersText + patternDrawer.getMultiplier();

        // Bounds of the drawn string
        Rect textBounds = new Rect();
        textPaint.getTextBounds(infoString, 0, infoString.length(), textBounds);
        int textWidth = textBounds.width();

        // Find middle x by dividing width by 2 and applying subtraction to start drawing from a more appropriate point
        int startX = patternDrawer.getBitmap().getWidth()/2 - textWidth/2;
        int startY = 1064;

        // Set position if in landscape orientation
        if (screenHeight < screenWidth) {
            startX = 25;
            startY = 75;
        }

        // Draws onto the given drawer's canvas. saveImage calls this after pat.refresh(), so the
        // text sits on top of the finished pattern.
        patternDrawer.canvas.drawText(infoString, startX, startY, textPaint);

        // Refresh preview
        renderer.refresh();
        previewView.invalidate();
    }


    // Shows a snackbar with an action to open the saved file
    void showSavedSnackbar(File pngFile) {
        // Create and customize the Snackbar
        Snackbar saveSnackbar = Snackbar.make(findViewById(R.id.maincoorl), getResources().getString(R.string.saved), Snackbar.LENGTH_LONG);
        saveSnackbar.setAction(getResources().getString(R.string.view), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inMutable = true;

                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri screenshotUri = Uri.fromFile(pngFile);
                    intent.setDataAndType(screenshotUri, "image/*");
                    startActivityForResult(intent, -1);
                } catch (Exception e) {
                    showToast(e + "");
                }
            }
        });

        // Set the snackbar action text color
        saveSnackbar.setActionTextColor(darkMode == 1 ? Color.BLACK : Color.WHITE);

        // Make it a bit longer
        saveSnackbar.setDuration(5000);

        saveSnackbar.show();

    }

    // Method to show a toast
    void showToast(String text) {
        Toast.makeText(getApplicationContext(), text,Toast.LENGTH_SHORT).show();
    }

    /**
     * Stroke bar progress is in tenths of a pixel: 25 becomes 2.5 and 0 becomes 0.0.
     */
    float progressToLineWidth(int progress) {
        return progress / 10.0F;
    }


    @SuppressLint({"SetTextI18n"})
    void showInputDialog(int mode) {

        // Title kept for a code outside the four modes. Such a dialog also opens empty and applies
        // nothing but a refresh.
        String dialogTitle = "ERR";

        // Set title based on mode
        if (mode == MODE_MULTI) {
            dialogTitle = getResources().getString(R.string.multinput);
        } else if (mode == MODE_POINT) {
            dialogTitle = getResources().getString(R.string.pointinput);
        } else if (mode == MODE_ZOOM) {
            dialogTitle = getResources().getString(R.string.zoomstring);
        } else if (mode == MODE_MULTI_TEN) {
            dialogTitle = getResources().getString(R.string.multten);
        }

        final AlertDialog inputDialog = new AlertDialog.Builder(MainActivity.this).create();
        ConstraintLayout cl = findViewById(R.id.maincl);

        // Inflate the layout
        View inputLayout = getLayoutInflater().inflate(R.layout.inputlayout, cl, false);

        // Get the views from the inflated layout
        final TextView dialogTitleView = inputLayout.findViewById(R.id.dtitle);
        final EditText dialogInput = inputLayout.findViewById(R.id.dinput);
        final Button dialogButton = inputLayout.findViewById(R.id.dbutton);

        // Set correct title
        dialogTitleView.setText(dialogTitle);

        // Set custom font
        dialogTitleView.setTypeface(boldFont);
        dialogInput.setTypeface(regularFont);
        dialogButton.setTypeface(boldFont);

        // Define as numeric
        dialogInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Fill the EditText with the current value
        if (mode == MODE_MULTI) {
            dialogInput.setText("" + renderer.getMultiplier());
        } else if (mode == MODE_POINT) {
            dialogInput.setText("" + renderer.pointCount);
        } else if (mode == MODE_ZOOM) {
            dialogInput.setText("" + renderer.radius);
        } else if (mode == MODE_MULTI_TEN) {
            // Stroke width is shown in tenths, as the bar stores it: 2.5 px appears as 25, which
            // the MODE_MULTI_TEN branch writes back to strokeBar. The cast truncates, so 2.55 also
            // shows as 25.
            dialogInput.setText("" + (int) (renderer.getLineWidth() * 10));
        }

        // Focus on the EditText
        dialogInput.requestFocus();

        // Apply the entered value when Enter or the D-pad center is pressed
        dialogInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down half is handled, so one press applies the value once.
                // Returning true consumes the key; other keys return false and type as usual.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    try {
                        if (mode == MODE_MULTI) {
                            // Setting the bar fires intervalBar's listener with fromUser false,
                            // which passes the value on to the renderer. SeekBar clamps to its
                            // range, and that range's max is the point count, so with 100 points a
                            // typed 250 becomes 100.
                            intervalBar.setProgress(Integer.valueOf(String.valueOf(dialogInput.getText())));
                        } else if (mode == MODE_POINT) {
                            // The count goes to the renderer directly, then the multiplier bar's
                            // max follows it and the count bar is moved. When liveUpdate is on,
                            // the count bar's listener sets the renderer count again from the
                            // bar's progress, which SeekBar clamps to its range.
                            int typedCount = Integer.valueOf(String.valueOf(dialogInput.getText()));
                            renderer.setPointCount(typedCount);
                            intervalBar.setMax(renderer.pointCount);
                            countLabel.setText("" + renderer.pointCount);
                            countBar.setProgress(renderer.pointCount);
                        } else if (mode == MODE_ZOOM) {
                            zoomBar.setProgress(Integer.valueOf(String.valueOf(dialogInput.getText())));
                        } else if (mode == MODE_MULTI_TEN) {
                            // The typed number is in tenths, as the bar stores it. The stroke
                            // listener converts it, so the label set next already reads the new
                            // width, for example 25 shows as 2.5.
                            strokeBar.setProgress(Integer.valueOf(String.valueOf(dialogInput.getText())));
                            strokeValueView.setText("" + renderer.getLineWidth());

                        }
                        renderer.refresh();
                        previewView.invalidate();
                        inputDialog.dismiss();
                    } catch (Exception e) {
                        inputDialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        try {
            // Asks for the keyboard to open with the dialog. Any failure is ignored and the dialog
            // still opens.
            inputDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
        }

        // The button does the same parsing and writes as the key listener. In point mode it sets
        // the label before setMax, and refreshPreview does the same refresh and invalidate.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mode == MODE_MULTI) {
                        intervalBar.setProgress(Integer.valueOf(String.valueOf(dialogInput.getText())));
                    } else if (mode == MODE_POINT) {
                        renderer.setPointCount(Integer.valueOf(String.valueOf(dialogInput.getText())));
                        countLabel.setText("" + renderer.pointCount);
                        intervalBar.setMax(renderer.pointCount);
                        countBar.setProgress(renderer.pointCount);
                    } else if (mode == MODE_ZOOM) {
                        zoomBar.setProgress(Integer.valueOf(String.valueOf(dialogInput.getText())));
                    } else if (mode == MODE_MULTI_TEN) {
                        strokeBar.setProgress(Integer.valueOf(String.valueOf(dialogInput.getText())));
                        strokeValueView.setText("" + renderer.getLineWidth());

                    }
                    refreshPreview();
                    inputDialog.dismiss();
                } catch (Exception e) {
                 inputDialog.dismiss();
                }
            }
        });

        // Customize for Dark Mode
        if (darkMode == 1) {
            dialogTitleView.setTextColor(getResources().getColor(R.color.darkModeViewColor));
            dialogButton.setTextColor(getResources().getColor(R.color.darkModeButtonTextColor));
            dialogButton.setBackgroundColor(getResources().getColor(R.color.darkModeButtonColor));
            dialogInput.setTextColor(Color.WHITE);
        }

        inputDialog.setView(inputLayout);
        inputDialog.show();

        // Customize for Dark Mode
        if (darkMode == 1) {
            try {
                // LightingColorFilter multiplies each color channel by black, which gives zero,
                // then adds darkModeBG. The dialog background therefore becomes that color
                // whatever it was before. Any failure leaves the default background.
                inputDialog.getWindow().getDecorView().getBackground()
                        .setColorFilter(
                                new LightingColorFilter(
                                        Color.BLACK,
                                        getResources().getColor(R.color.darkModeBG)));
            } catch (Exception e) { }
        }


    }

    // Apply light/dark theme based on the given mode
    void applyTheme(int darkMode) {

        // Get colors
        int generalColorCode = getResources().getColor(darkMode == 0 ? R.color.lightModeViewColor : R.color.darkModeViewColor);
        int bgColorCode = getResources().getColor(darkMode == 0 ? R.color.lightModeBG : R.color.darkModeBG);
        int shapeColorCode = getResources().getColor(darkMode == 0 ? R.color.lightModeShapeColor : R.color.darkModeShapeColor);

        // Sets the color for all TextViews
        for(TextView view : textViews) {
            view.setTextColor(generalColorCode);
        }

        // Sets the color for main layout
        mainLayout.setBackgroundColor(bgColorCode);

        // Sets the color for seekbars
        strokeBar.getProgressDrawable().setColorFilter(generalColorCode, PorterDuff.Mode.SRC_IN);
        strokeBar.getThumb().setColorFilter(generalColorCode, PorterDuff.Mode.SRC_IN);
        zoomBar.getProgressDrawable().setColorFilter(generalColorCode, PorterDuff.Mode.SRC_IN);
        zoomBar.getThumb().setColorFilter(generalColorCode, PorterDuff.Mode.SRC_IN);
        intervalBar.getProgressDrawable().setColorFilter(generalColorCode, PorterDuff.Mode.SRC_IN);
        intervalBar.getThumb().setColorFilter(generalColorCode, PorterDuff.Mode.SRC_IN);
        countBar.getProgressDrawable().setColorFilter(generalColorCode, PorterDuff.Mode.SRC_IN);
        countBar.getThumb().setColorFilter(generalColorCode, PorterDuff.Mode.SRC_IN);

        // Sets the color for the preview/drawing area and renderer object
        previewView.setBackgroundColor(bgColorCode);
        // The renderer's background and paints follow the theme, so the pattern matches the
        // layout. saveImage's separate drawer is not given these colors.
        renderer.backgroundColor = bgColorCode;
        renderer.circlePaint.setColor(shapeColorCode);
        renderer.pointPaint.setColor(shapeColorCode);
        renderer.linePaint.setColor(shapeColorCode);
        renderer.refresh();
        previewView.invalidate();

        // Set the color of status bar and navigation bar
        Window window = getWindow();
        // The light-icon flags exist from API 23 for the status bar and from API 26 for the
        // navigation bar. Dark mode clears every flag so the icons turn light. Below API 23 the
        // bar colors are left unchanged.
        if (Build.VERSION.SDK_INT >= 23) {
            if (darkMode == 0) {
                if (Build.VERSION.SDK_INT >= 26) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(0);
            }
            window.setStatusBarColor(bgColorCode);
            window.setNavigationBarColor(bgColorCode);
        }
    }

    void checkStoragePermission() {
        // Request storage permission if it wasn't given
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
    }

    // Dialog shown until the user confirms it once
    void showFirstRunDialog() {
        SharedPreferences prefs = getSharedPreferences(
                "com.selvoto.sekil", MODE_PRIVATE);

        // SHOWAGAIN becomes true once the user taps OK. Until then the dialog appears on every
        // onCreate.
        boolean dialogConfirmed = prefs.getBoolean("SHOWAGAIN", false);

        if (!dialogConfirmed) {
            final SharedPreferences.Editor editor = prefs.edit();

            final AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();

            ad.setTitle(getResources().getString(R.string.runtitle));
            ad.setMessage(getResources().getString(R.string.runmessage));


            // Only touches outside are blocked. The back key can still cancel the dialog, which
            // leaves the flag false, so the dialog shows again next launch.
            ad.setCanceledOnTouchOutside(false);

            ad.setButton(AlertDialog.BUTTON_POSITIVE,
                    getResources().getString(R.string.okay),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("SHOWAGAIN", true);
                            // apply() saves the flag in the background without blocking the click.
                            editor.apply();
                        }
                    });

            ad.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    // darkMode is read when the dialog appears, not when it is built.
                    int buttonTextColor = darkMode == 1 ? Color.WHITE : Color.BLACK;
                    ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonTextColor);
                }
            });


            ad.show();
        }

    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // CUSTOM GESTURE STUFF
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        gestureDetector = new GestureDetector(this, new GestureListener());

        // Load preferences
        loadLiveUpdatePref();
        loadGesturePref();
        showFirstRunDialog();

        // Assign variables
        mainLayout = findViewById(R.id.maincl);
        intervalBar = findViewById(R.id.intervalbar);
        countBar = findViewById(R.id.countbar);
        intervalView = findViewById(R.id.intervalview);
        countView = findViewById(R.id.countview);
        zoomView = findViewById(R.id.zoomview);
        zoomBar = findViewById(R.id.zoombar);
        previewView = findViewById(R.id.iview);
        intervalLabel = findViewById(R.id.iinterval);
        countLabel = findViewById(R.id.icount);
        radiusLabel = findViewById(R.id.iradius);
        strokeTitleView = findViewById(R.id.strokeview);
        strokeValueView = findViewById(R.id.istroke);
        strokeBar = findViewById(R.id.strokebar);
        titleView = findViewById(R.id.tbaseview);
        baseLabel = findViewById(R.id.ibaseview);

        // Animatable views
        adjustableViews = new ArrayList<View>(Arrays.asList(strokeBar, intervalBar, zoomBar, countBar,
                zoomView, intervalView, countView, intervalLabel, countLabel, radiusLabel, strokeValueView, strokeTitleView));

        // Useful for dark/light mode
        textViews = new ArrayList<TextView>(Arrays.asList(
                intervalLabel, countLabel, radiusLabel, zoomView,
                countView, intervalView, strokeValueView, strokeTitleView
        ));

        // Get screen size
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Fit the radius to the shorter screen side
        if (screenWidth < screenHeight) {
            zoomBar.setProgress(screenWidth / 2 - 80);
            defaultZoom = screenWidth / 2 - 80;
        } else {
            zoomBar.setProgress(screenHeight / 2 - 80);
            defaultZoom = screenHeight / 2 - 80;

        }

        // Initialize renderer with default values
        renderer = new PatternDrawer();
        renderer.setMultiplier(intervalBar.getProgress());
        renderer.setPointCount(countBar.getProgress());
        renderer.setRadius(zoomBar.getProgress());
        renderer.setLineWidth(progressToLineWidth(strokeBar.getProgress()));

        // Apply preferences
        applyCircumPref();

        // Initial rendering
        renderer.refresh();

        // applyTheme uses textViews, all four bars, previewView and renderer, so this call must
        // come after they are assigned.
        detectDarkMode();

        // Custom fonts
        regularFont = Typeface.createFromAsset(getAssets(),"fonts/ubuntureg.ttf");
        for(TextView view : textViews) {
            view.setTypeface(regularFont);
        }
        boldFont = Typeface.createFromAsset(getAssets(),"fonts/ubuntubold.ttf");
        titleView.setTypeface(regularFont);
        baseLabel.setTypeface(regularFont);

        // Localize "Points"
        if (getResources().getString(R.string.about).equals("Hakkında")) {
            titleView.setText("Noktalar ");

        }

        // Set inital interval bar max and progress
        intervalBar.setMax(countBar.getProgress());
        intervalLabel.setText(intervalBar.getProgress() + "");
        countLabel.setText(countBar.getProgress() + "");
        radiusLabel.setText(zoomBar.getProgress() + "");
        strokeValueView.setText(progressToLineWidth(strokeBar.getProgress()) + "");

        // Show the initial pattern
        previewView.setImageBitmap(renderer.getBitmap());

        // Set OnClick listeners to the text views
        intervalLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(MODE_MULTI);
            }
        });

        intervalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(MODE_MULTI);
            }
        });

        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(MODE_POINT);
            }
        });

        countLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(MODE_POINT);
            }
        });

        radiusLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(MODE_ZOOM);
            }
        });

        zoomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(MODE_ZOOM);
            }
        });

        strokeTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(MODE_MULTI_TEN);
            }
        });

        strokeValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(MODE_MULTI_TEN);
            }
        });

        // Set listener for strokeBar
        strokeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A change that comes from code, with fromUser false, always reaches the renderer,
                // which is how the input dialog and the reset paths apply their values.
                if (liveUpdate || !fromUser) {
                    renderer.setLineWidth(progressToLineWidth(progress));
                    refreshPreview();
                }
                // The label updates on every change, so while the renderer waits for the drag to
                // end it still shows the value under the thumb.
                strokeValueView.setText(progressToLineWidth(progress) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the final value whatever liveUpdate is, so a drag made with live updates
                // off still takes effect.
                renderer.setLineWidth(progressToLineWidth(seekBar.getProgress()));
                refreshPreview();
                strokeValueView.setText("" + renderer.getLineWidth());

            }
        });

        // Listen for changes in interval bar
        intervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Livestyle update of the pattern
                if (liveUpdate || !fromUser) {
                    // With liveUpdate on this redraws at each step of the drag; otherwise only the
                    // label moves until onStopTrackingTouch.
                    renderer.setMultiplier(progress);
                    renderer.refresh();
                    previewView.invalidate();
                }

                intervalLabel.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                renderer.setMultiplier(seekBar.getProgress());
                renderer.refresh();

                intervalLabel.setText(seekBar.getProgress() + "");

                // Apply the change when the user finishes dragging, irrespective to the user setting
                previewView.invalidate();

            }

        });

        // Listen for changes in point count bar
        countBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Live update
                if (liveUpdate) {
                    renderer.setPointCount(progress);
                    renderer.refresh();
                    // Custom stuff for the dynamic changing of point count
                    intervalBar.setMax(renderer.pointCount);
                    intervalBar.setProgress(renderer.getMultiplier());
                    previewView.invalidate();
                }


                countLabel.setText("" + renderer.pointCount);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int progress = seekBar.getProgress();

                // Applied on release whatever liveUpdate is, followed by the same re-sync of the
                // multiplier bar as the live path.
                renderer.setPointCount(progress);
                renderer.refresh();

                intervalBar.setMax(renderer.pointCount);
                intervalBar.setProgress(renderer.getMultiplier());

                countLabel.setText("" + renderer.pointCount);

                previewView.invalidate();



            }
        });

        // Listen for changes in zoom level bar
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Livestyle update of the pattern
                if (liveUpdate || !fromUser) {
                    renderer.setRadius(progress);
                    renderer.refresh();
                    previewView.invalidate();
                }
                radiusLabel.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The released value is applied even with live updates off, and the label is set
                // again to match it.
                renderer.setRadius(seekBar.getProgress());
                renderer.refresh();
                radiusLabel.setText(seekBar.getProgress() + "");

                previewView.invalidate();
            }

        });

        // Turns off the click sound for taps on the preview.
        previewView.setSoundEffectsEnabled(false);

        previewView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each event goes to the pinch detector, then the tap, long-press and double-tap
                // detector, then the pan handler, then a redraw. Returning true claims the
                // gesture, so the view keeps receiving the move and up events that follow the
                // down.
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                handleTouch(event);
                refreshPreview();
                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Click listener for clicks and listener for long presses as their own methods
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            // Each control is toggled on its own. A view that is not GONE fades to transparent and
            // becomes GONE when the fade ends. A GONE view becomes VISIBLE as its fade starts,
            // then fades in. Because the tap is confirmed, a double tap does not also toggle the
            // controls.
            for (final View adjustable : adjustableViews) {
                Animation animation;
                if (adjustable.getVisibility() != View.GONE) {
                    animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(animDuration);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            adjustable.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                } else {
                    animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(animDuration);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            adjustable.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                }
                adjustable.startAnimation(animation);
            }

            return true;
        }

        // Logic for these two gestures
        @Override
        public void onLongPress(MotionEvent event) {
            showSettingsDialog();
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Recenters the pattern by zeroing both the activity's pan and the renderer's offsets.
            // The radius stays as it is.
            panX = 0;
            panY = 0;
            renderer.offsetX = 0;
            renderer.offsetY = 0;
            refreshPreview();

            // The return value only tells the detector whether the tap was handled; the touch
            // listener returns true either way.
            return false;
        }

    }

    // ScaleListener
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The span is the distance between the fingers, so the radius changes by the change in
            // that distance. Fingers moving from 300 to 340 pixels apart add 40.
            float radiusChange = detector.getCurrentSpan() - detector.getPreviousSpan();

            // Update zoom
            renderer.radius += radiusChange;
            // Setting the zoom bar fires its onProgressChanged listener. That listener keeps the
            // radius label in step and sets the renderer radius from the bar again. SeekBar clamps
            // the value to its range.
            zoomBar.setProgress(renderer.radius);
            refreshPreview();

            return true;
        }

        // Scaling begins, disable pan
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops handleTouch from panning for the rest of this gesture; the ACTION_UP case
            // turns panning back on. Returning true lets the detector go on calling onScale.
            panAllowed = false;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    // Handle permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, which matches the single permission requested, and the
        // request code is not checked. An empty array, as when the request is interrupted, shows
        // nothing.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permwarn),Toast.LENGTH_LONG).show();
            }
        }
    }

    // Request storage permission if the Android version is >22
    void requestStoragePermission() {
        // Runtime permission requests exist from API 23. On older versions the grant made at
        // install applies and nothing is asked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Request storage permission
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, 251);
        }
    }

    void loadGesturePref() {
        SharedPreferences prefs = getSharedPreferences(
                "com.selvoto.sekil", MODE_PRIVATE);

        // Defaults to false, the same default showSettingsDialog uses for its switch.
        gesturesEnabled = prefs.getBoolean(gestureKey, false);
    }

    void detectDarkMode() {
        // The night bits of uiMode pick the theme. An undefined value falls back to light, the
        // same as the explicit "no" case.
        switch (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                darkMode = 1;
                applyTheme(1);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                darkMode = 0;
                applyTheme(0);

                break;
            default:
                darkMode = 0;
                applyTheme(0);

                break;
        }
    }

    void saveImage() {
        // This does not wait for the user's answer. If write access is missing, opening the output
        // stream below throws, and the catch shows the error as a toast.
        checkStoragePermission();

        // Check and create directory if it doesn't exist
        ensureSaveDir();

        // Format current date and time. It later forms the name of the final drawing
        SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.US);
        Date nowDate = Calendar.getInstance().getTime();
        String dateString = formatter.format(nowDate);

        // Check if configuration information is wanted
        boolean infoWanted = getSharedPreferences(
                "com.selvoto.sekil", MODE_PRIVATE).getBoolean(confBoxKey, false);

        // Set image height to 1024 if configuration info box unwanted
        int imageHeight = infoWanted ? 1084 : 1024;

        // Create PatternDrawer
        PatternDrawer pat = new PatternDrawer();
        pat.center = new Point(512, 512);
        pat.setMultiplier(intervalBar.getProgress());
        pat.setPointCount(countBar.getProgress());
        pat.setRadius(480);
        // The stroke is chosen from the count bar's value set on the line above: 180 or more
        // points gives progress 25, or 2.5, and fewer gives 40, or 4.0.
        pat.setLineWidth(progressToLineWidth(pat.pointCount >= 180 ? 25 : 40));
        pat.bitmap = Bitmap.createBitmap(1024, imageHeight, Bitmap.Config.ARGB_8888);
        pat.canvas = new Canvas(pat.bitmap);

        // Set point count
        pat.setPointCount(renderer.pointCount);

        // Apply circumpref
        boolean circFlag = applyCircumPref();
        if (circFlag) {
            pat.showCircle = true;
        }

        // Render the Pattern
        pat.refresh();

        // Add info text if wanted
        if (infoWanted) {
            drawInfoText(pat);
        }

        // Initialize FileOutputStream and save the image
        File imageFile = new File(saveDir + "/" + dateString + ".png");
        Bitmap bmp = pat.getBitmap();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality of 100 has no effect. The compress result is not
            // checked, so the snackbar appears whenever no exception was thrown.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

            // Show snackbar
            showSavedSnackbar(imageFile);

            // Add the file to the media store
            String[] fileArray = {imageFile.toString()};
            String[] mimeArray = {"image/png"};
            // Adds the new file to the media store so gallery apps list it. The null callback
            // means no completion is reported.
            MediaScannerConnection.scanFile(this, fileArray, mimeArray, null);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e + "");
        } finally {
            // Runs on success and on failure, closing the stream only if it was opened.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    void ensureSaveDir() {
        // Make sure directory for saved files exists
        File[] mediaStorageDirs = new File[]{saveDir};
        for (File mediaStorageDir : mediaStorageDirs) {
            if (!mediaStorageDir.exists()) {

                // mkdirs also creates missing parents. A failure is only logged; the
                // FileOutputStream in saveImage then throws, and that catch prints it and shows it
                // in a toast.
                if (mediaStorageDir.mkdirs()){
                    Log.d("Created directory", "Successfully created the parent dir:" + mediaStorageDir.getName());
                } else {
                    Log.d("Created directory", "Failed to create the parent dir:" + mediaStorageDir.getName());
                }
            }
        }
    }

    @SuppressLint({"SetTextI18n", "UseSwitchCompatOrMaterialCode"})
    void showSettingsDialog() {

        // Asks for storage access when settings open, ahead of any save made from this dialog.
        checkStoragePermission();

        // Get current preferences
        final SharedPreferences pref =
                getSharedPreferences("com.selvoto.sekil",MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();

        // Parent layout for inflating the dialog content
        final ConstraintLayout cl = findViewById(R.id.maincl);

        // Get current preferences that are related to this dialog box
        final boolean liveValue = pref.getBoolean(switchKey, true);
        final boolean infoWanted = pref.getBoolean(confBoxKey, false);
        final boolean circleValue = pref.getBoolean(circumKey, true);
        final boolean gestureValue = pref.getBoolean(gestureKey, false);

        // Create the dialog and get its views
        final AlertDialog settingsDialog = new AlertDialog.Builder(MainActivity.this).create();
        View settingsLayout = getLayoutInflater().inflate(R.layout.settingslayout, cl, false);
        Button resetButton = settingsLayout.findViewById(R.id.bresetdim);
        TextView about = settingsLayout.findViewById(R.id.aboutview);
        TextView credit = settingsLayout.findViewById(R.id.credits);
        TextView adjust = settingsLayout.findViewById(R.id.adjustview);
        TextView save = settingsLayout.findViewById(R.id.saveview);
        TextView live = settingsLayout.findViewById(R.id.performview);
        TextView gestureInfoView = settingsLayout.findViewById(R.id.gestureinfoview);
        TextView circumInfoView = settingsLayout.findViewById(R.id.circuminfoview);
        TextView configInfoView = settingsLayout.findViewById(R.id.configinfoview);
        Switch liveSwitch = settingsLayout.findViewById(R.id.performswitch);
        Switch circumSwitch = settingsLayout.findViewById(R.id.circumswitch);
        Switch gestureSwitch = settingsLayout.findViewById(R.id.gestureswitch);
        Switch configSwitch = settingsLayout.findViewById(R.id.configswitch);

        circumInfoView.setTypeface(regularFont);
        circumSwitch.setTypeface(regularFont);
        circumSwitch.setChecked(circleValue);
        live.setTypeface(regularFont);
        liveSwitch.setChecked(liveValue);
        liveSwitch.setTypeface(regularFont);
        adjust.setTypeface(boldFont);
        save.setTypeface(boldFont);
        resetButton.setTypeface(boldFont);
        about.setTypeface(boldFont);
        credit.setTypeface(regularFont);
        gestureInfoView.setTypeface(regularFont);
        gestureSwitch.setTypeface(regularFont);
        gestureSwitch.setChecked(gestureValue);
        configInfoView.setTypeface(regularFont);
        configSwitch.setTypeface(regularFont);
        configSwitch.setChecked(infoWanted);
        Button saveButton = settingsLayout.findViewById(R.id.savebutton);
        saveButton.setTypeface(boldFont);

        if (darkMode == 1) {
            saveButton.setTextColor(getResources().getColor(R.color.darkModeButtonTextColor));
            saveButton.setBackgroundColor(getResources().getColor(R.color.darkModeButtonColor));
            configSwitch.setTextColor(getResources().getColor(R.color.darkModeViewColor));
            configInfoView.setTextColor(getResources().getColor(R.color.darkModeButtonAndExpColor));
            gestureSwitch.setTextColor(getResources().getColor(R.color.darkModeViewColor));
            gestureInfoView.setTextColor(getResources().getColor(R.color.darkModeButtonAndExpColor));
            liveSwitch.setTextColor(getResources().getColor(R.color.darkModeViewColor));
            live.setTextColor(getResources().getColor(R.color.darkModeButtonAndExpColor));
            circumSwitch.setTextColor(getResources().getColor(R.color.darkModeViewColor));
            circumInfoView.setTextColor(getResources().getColor(R.color.darkModeButtonAndExpColor));
            resetButton.setBackgroundColor(getResources().getColor(R.color.darkModeButtonColor));
            resetButton.setTextColor(getResources().getColor(R.color.darkModeButtonTextColor));
            about.setTextColor(getResources().getColor(R.color.darkModeViewColor));
            credit.setTextColor(getResources().getColor(R.color.darkModeViewColor));

            adjust.setTextColor(getResources().getColor(R.color.darkModeViewColor));
            save.setTextColor(getResources().getColor(R.color.darkModeViewColor));

            // ColorStateList uses the first matching state set: disabled, then checked, then the
            // empty catch-all. A disabled or checked thumb gets the button color, and any other
            // thumb gets the fixed color.
            int[][] states = new int[][] {
                    new int[] {-android.R.attr.state_enabled},
                    new int[] {android.R.attr.state_checked},
                    new int[] {}
            };

            int[] thumbColors = new int[] {
                    getResources().getColor(R.color.darkModeButtonColor),
                    getResources().getColor(R.color.darkModeButtonColor),
                    Color.parseColor("#787878")
            };

            ColorStateList thumbList = new ColorStateList(states, thumbColors);

            Drawable drawable = configSwitch.getThumbDrawable();
            DrawableCompat.setTintList(drawable, thumbList);

            drawable = circumSwitch.getThumbDrawable();
            DrawableCompat.setTintList(drawable, thumbList);

            drawable = liveSwitch.getThumbDrawable();
            DrawableCompat.setTintList(drawable, thumbList);

            drawable = gestureSwitch.getThumbDrawable();
            DrawableCompat.setTintList(drawable, thumbList);
        }


        // Each switch writes its key at once with apply(), which saves in the background. Live
        // update and circle visibility are only read back when the dialog is dismissed or
        // canceled.
        liveSwitch.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                edit.putBoolean(switchKey, liveSwitch.isChecked());
                edit.apply();
            }
        });

        circumSwitch.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                edit.putBoolean(circumKey, circumSwitch.isChecked());
                edit.apply();
            }
        });

        gestureSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the other switches, gestures take effect at once, before the dialog
                // closes.
                gesturesEnabled = gestureSwitch.isChecked();

                // Update preference
                edit.putBoolean(gestureKey, gestureSwitch.isChecked());
                edit.apply();

                // Reset pattern if gestures have been disabled
                if (!gesturesEnabled) {

                    // Reset offsets
                    panX = 0;
                    panY = 0;
                    renderer.offsetX = 0;
                    renderer.offsetY = 0;

                    // Set default zoom
                    renderer.radius = defaultZoom;
                    zoomBar.setProgress(renderer.radius);

                    // Refresh the pattern
                    refreshPreview();
                }

            }
        });

        configSwitch.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                edit.putBoolean(confBoxKey,configSwitch.isChecked());
                edit.apply();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveImage applies the circle preference itself, so a circle switch changed in
                // this same dialog already affects the export. The dismiss that follows reloads
                // the live update setting.
                saveImage();
                settingsDialog.dismiss();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panX = 0;
                panY = 0;
                renderer.offsetX = 0;
                renderer.offsetY = 0;
                renderer.radius = defaultZoom;
                // The bar's listener receives fromUser false and sets the renderer radius from the
                // bar again, after SeekBar clamps it to its range.
                zoomBar.setProgress(renderer.radius);
                refreshPreview();
                settingsDialog.dismiss();
            }
        });



        settingsDialog.setCanceledOnTouchOutside(true);

        // Canceling with the back key or an outside touch also ends in a dismiss, so both
        // listeners run then. Each only reloads preferences, so running twice gives the same
        // result.
        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadLiveUpdatePref();
                applyCircumPref();
            }
        });

        settingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loadLiveUpdatePref();
                applyCircumPref();
            }
        });

        // Prepare the dialog box and show it
        settingsDialog.setView(settingsLayout);
        settingsDialog.show();

        // Customize for Dark Mode
        if (darkMode == 1) {
            try {
                settingsDialog.getWindow().getDecorView().getBackground()
                        .setColorFilter(
                                new LightingColorFilter(
                                        Color.BLACK,
                                        getResources().getColor(R.color.darkModeBG)));
            } catch (Exception e) { }
        }

    }
    
    void loadLiveUpdatePref() {
        SharedPreferences prefs = getSharedPreferences(
                "com.selvoto.sekil", MODE_PRIVATE);

        // Defaults to true, the same as the field's initial value and the settings switch.
        liveUpdate = prefs.getBoolean(switchKey, true);
    }

    /**
     * Returns the preference so saveImage can apply it to its own drawer. It touches the renderer
     * and preview, so onCreate calls it only after both exist.
     */
    boolean applyCircumPref() {
        SharedPreferences prefs = getSharedPreferences(
                "com.selvoto.sekil", MODE_PRIVATE);

        // Defaults to true, matching the settings switch.
        if (prefs.getBoolean(circumKey, true)) {
            renderer.setShowCircle(true);
            refreshPreview();
            return true;
        } else {
            renderer.setShowCircle(false);
            refreshPreview();
            return false;

        }
    }

    void refreshPreview() {
        // Refresh the pattern
        renderer.refresh();

        // Update the ImageView
        previewView.invalidate();
    }
}
