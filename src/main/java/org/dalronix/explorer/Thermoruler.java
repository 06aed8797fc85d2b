/*
 * Models a straight measuring line between two points and keeps time-keyed readings for evenly
 * spaced sample points along it, one sparse array per point. The point count is the line length
 * over a 20-pixel spacing, rounded; each endpoint setter recomputes it and replaces all stored
 * data if it changes, while center setters shift the line and keep the data.
 */
package org.dalronix.explorer;

import android.util.LongSparseArray;

import org.dalronix.explorer.math.Vector2f;

public class Thermoruler {

    private int
            x1, y1,             //  Starting point
            x2, y2,             //  Ending point

            spacing = 20,
            measurePoints = 50;

    private LongSparseArray<Float>[] dataStore;

    Thermoruler(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;

        createDataStore();
    }

    private void createDataStore() {
        // A 100-pixel line gives 5 points; a line under 10 pixels rounds to 0, leaving an empty
        // array.
        measurePoints = Math.round((float) getLength() / spacing);

        // An unchanged count keeps the existing arrays and their readings.
        if (dataStore == null || measurePoints != dataStore.length) {
            //noinspection unchecked
            dataStore = new LongSparseArray[measurePoints];

            for (int i=0; i<dataStore.length; i++)
                dataStore[i] = new LongSparseArray<Float>();
        }
    }

    Vector2f getNormal() {
        // Turns the direction (x2 - x1, y2 - y1) a quarter turn: a line from (0,0) to (10,0) gives
        // (0, 10) before normalizing.
        return new Vector2f(-(y2 -y1), x2 -x1).normalize();
    }

    void clearData() {
        for (LongSparseArray<Float> array : dataStore)
            array.clear();
    }

    long getKey(int point, int index) {
        // An index out of range gives -1 instead of throwing.
        if (index >= 0 && index < dataStore[point].size())
            return dataStore[point].keyAt(index);
        else
            return -1;
    }

    int size(int point) {
        return dataStore[point].size();
    }

    /**
     * Uses the first point holding any readings, taking all points to be filled together; 0 when
     * every point is empty.
     */
    int size() {
        for (LongSparseArray<Float> measurement : dataStore) {
            int size = measurement.size();
            if (size > 0)
                return size;
        }

        return 0;
     }

    public void append(int point, long time, float reading) {
        dataStore[point].append(time, reading);
    }

    public float getValue(int point, int index) {
        if (index >= dataStore[point].size())
            return Float.NaN;

        return dataStore[point].valueAt(index);
    }

    public float[] getCurrentReading() {
        if (size() == 0)
            return null;

        float[] readings = new float[dataStore.length];

        for (int p=0; p<dataStore.length; p++)
            readings[p] = dataStore[p].valueAt(dataStore[p].size() - 1);

        return readings;
    }

    public float[] getMinMax() {
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};

        int size = size();

        // The loop starts at index 1, so with two or more readings each point's first is left out;
        // with exactly one, every point's only reading counts.
        if (size > 1) {
            for (int i = 1; i < size; i++) {
                for (LongSparseArray<Float> array : dataStore) {
                    if (array.size() > 0) {
                        float reading = array.valueAt(i);
                        if (reading < range[0])
                            range[0] = reading;
                        if (reading > range[1])
                            range[1] = reading;
                     }
                }
            }
        }
        else if (size > 0) {
            for (LongSparseArray<Float> array : dataStore) {
                float reading = array.valueAt(0);
                if (reading < range[0])
                    range[0] = reading;
                if (reading > range[1])
                    range[1] = reading;
            }
        }

        return range;
    }

    public int measurePoints() {
        return measurePoints;
    }

    public float getXCenter() {
        return (x1 + x2) * .5f;
    }

    public void setXCenter(float xc) {
        float dx = xc - getXCenter();

        // Compound assignment truncates the sum to int, so for a positive x1 a shift of 0.5 leaves
        // it at its old value.
        x1 += dx;
        x2 += dx;
    }

    public float getYCenter() {
        return (y1 + y2) * .5f;
    }

    public void setYCenter(float yc) {
        float dy = yc - getYCenter();

        y1 += dy;
        y2 += dy;
    }

    public float getX(int index) {
        // Interpolates from the start: index 0 is the start and index measurePoints the end, so a
        // horizontal 100-pixel line with 5 points puts index 1 at x1 plus 20.
        return x1 + ((float) (x2 - x1)) / measurePoints * index;
    }

    public float getY(int index) {
        return y1 + ((float) (y2 - y1)) / measurePoints * index;
    }

    public int getX1() {
        return x1;
    }

    public void setX1(int x1) {
        this.x1 = x1;
        createDataStore();
    }

    public int getY1() {
        return y1;
    }

    public void setY1(int y1) {
        this.y1 = y1;
        createDataStore();
    }

    public void setX1Y1(int x1, int y1) {
        this.x1 = x1;
        this.y1 = y1;
        createDataStore();
    }

    public int getX2() {
        return x2;
    }

    public void setX2(int x2) {
        this.x2 = x2;
        createDataStore();
    }

    public int getY2() {
        return y2;
    }

    public void setY2(int y2) {
        this.y2 = y2;
        createDataStore();
    }

    public void setX2Y2(int x2, int y2) {
        this.x2 = x2;
        this.y2 = y2;
        createDataStore();
    }

    public double getLength() {
        return Math.hypot(x1 - x2, y1 - y2);
    }

}
