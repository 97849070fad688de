package com.obnenia.kidcoloring;

/**
 * One fill: the point that was tapped and the colours before and after, kept so that it can be undone.
 */
public class PointCenter {
    private int x;
    private int y;
    private int colorOld;
    private int colorNew;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getColorOld() {
        return colorOld;
    }

    public void setColorOld(int colorOld) {
        this.colorOld = colorOld;
    }

    public int getColorNew() {
        return colorNew;
    }

    public void setColorNew(int colorNew) {
        this.colorNew = colorNew;
    }
}
