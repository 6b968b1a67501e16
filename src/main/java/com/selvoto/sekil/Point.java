/*
 * Holds one integer pixel position; getPointX and getPointY return the same values as getX and
 * getY.
 */
package com.selvoto.sekil;

class Point {
    int x, y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    int getPointX() {
        return x;
    }

    int getPointY() {
        return y;
    }
}
