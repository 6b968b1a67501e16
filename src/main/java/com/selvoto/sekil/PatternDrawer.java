/*
 * Draws a string-art pattern on a bitmap the size of the screen. computePoints spaces pointCount
 * points evenly around a circle, starting at the top. drawLines joins each point i to point
 * (multiplier × i) modulo the point count, and drawPoints draws a dot on every point. The setters
 * only change state, so the image changes on the next refresh. refresh is the intended entry
 * point: it repaints the background and empties the point list before drawing.
 */
package com.selvoto.sekil;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

public class PatternDrawer {
    int pointCount = 0;
    int radius;
    Point center;
    float pointRadius = 2.0f;
    float strokeRatio = 0.3f;
    int multiplier = 0;
    Paint linePaint, pointPaint, circlePaint;
    Bitmap bitmap;
    Canvas canvas;
    ArrayList<Point> points;
    boolean showCircle = false;
    int backgroundColor = Color.parseColor("#fafafa");
    int offsetX = 0, offsetY = 0;

    public PatternDrawer() {

        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;

        center = new Point(width / 2, height / 2);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        points = new ArrayList<>();

        linePaint = new Paint();
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeWidth(5);
        linePaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStrokeWidth(2);
        pointPaint.setColor(Color.DKGRAY);

        circlePaint = new Paint();
        circlePaint.setColor(Color.DKGRAY);
        circlePaint.setStrokeWidth(1);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);

        // Leaves a 40 px margin at each side edge. For example, a width of 1080 gives a radius of
        // 500, so the circle spans x 40 to 1040.
        radius = width / 2 - 40;
    }

    Point computePoint(int num) {
        // start at the top of the circle (270 degrees)
        double bias = Math.toRadians(270);
        // An offset of 270° places point 0 at the top, because screen y grows downward. With 4
        // points, num 1 gives 90° + 270° = 360°, which lands on the rightmost point.
        double radial = 2 * Math.PI / pointCount * num + bias;

        int x = (int) (radius * Math.cos(radial) + center.x + offsetX);
        int y = (int) (radius * Math.sin(radial) + center.y + offsetY);

        return new Point(x, y);
    }

    void drawBackground() {
        canvas.drawColor(backgroundColor);
    }

    void setCircleStrokeWidth(float width) {
        circlePaint.setStrokeWidth(width);
    }

    void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
    }

    void clearPoints() {
        points.clear();
    }

    void setPointRadius(float pointRadius) {
        this.pointRadius = pointRadius;
    }

    void setPointCount(int count) {
        pointCount = count;

        // Counts of zero or below are raised to 1.
        if (pointCount <= 0) pointCount = 1;
    }

    /**
     * Lines are drawn before dots, so each dot covers the line ends at its point. The circle is
     * drawn last.
     */
    void draw() {
        computePoints();

        drawLines();

        drawPoints();

        if (showCircle) drawCircle();
    }

    void setLineWidth(float width) {
        // Widths below 1 become 1. The dot radius and circle stroke follow the width: a width of 5
        // gives a radius of 4.7 and a stroke of 4.64.
        if (width <= 1) width = 1;

        linePaint.setStrokeWidth(width);
        setPointRadius(width - strokeRatio);
        setCircleStrokeWidth(width - strokeRatio * 1.2f);
    }

    void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    void drawCircle() {
        canvas.drawCircle(center.x + offsetX, center.y + offsetY, radius, circlePaint);
    }

    void setRadius(int radius) {
        this.radius = radius;
    }

    void drawPoints() {
        for (Point p : points) {
            canvas.drawCircle(p.getPointX(), p.getPointY(), pointRadius, pointPaint);
        }
    }

    void drawLines() {
        int x1, x2, y1, y2;
        for (int i = 0; i < points.size(); i++) {
            x1 = points.get(i).getX();
            y1 = points.get(i).getY();

            // Targets past the end of the list are wrapped, which matches (multiplier × i) % size.
            // For example, size 10, multiplier 3 and i 7 give 21, wraps is 2, and the index is 1.
            if (multiplier * i < points.size()) {
                x2 = points.get(multiplier * i).getX();
                y2 = points.get(multiplier * i).getY();
            } else {
                // wrap the target index around the point list
                int wraps = (multiplier * i) / points.size();
                x2 = points.get((multiplier * i) - (wraps * points.size())).getX();
                y2 = points.get((multiplier * i) - (wraps * points.size())).getY();
            }

            canvas.drawLine(x1, y1, x2, y2, linePaint);
        }
    }

    void computePoints() {
        for (int i = 0; i < pointCount; i++) {
            Point currentPoint = computePoint(i);

            // Points are appended, not replaced, so the list must be cleared before each redraw,
            // as refresh does.
            points.add(currentPoint);
        }
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    int getMultiplier() {
        return multiplier;
    }

    float getLineWidth() {
        return linePaint.getStrokeWidth();
    }

    /**
     * Painting the background first wipes the old pattern. Clearing the points stops the old
     * points from being drawn again.
     */
    void refresh() {
        drawBackground();
        clearPoints();
        draw();
    }
}
