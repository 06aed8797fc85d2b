/*
 * Keeps time-keyed temperature readings for one x, y point in a sparse array sorted by time and
 * summarizes them; the current reading is the one with the latest key.
 */
package org.dalronix.explorer;

import android.util.LongSparseArray;

public class Thermometer {

    private LongSparseArray<Float> dataStore;
    private int x, y;

    Thermometer(int x, int y) {
        this.x = x;
        this.y = y;
        dataStore = new LongSparseArray<Float>();
    }

    /**
     * append suits keys later than any stored; store replaces a reading already at that time.
     */
    public void append(long time, float reading) {
        dataStore.append(time, reading);
    }

    void clearData() {
        dataStore.clear();
    }

    void store(long time, float temp) {
        dataStore.put(time, temp);
    }

    int size() {
        return dataStore.size();
    }

    long getKey(int index) {
        return dataStore.keyAt(index);
    }

    float getValue(int index) {
        return dataStore.valueAt(index);
    }

    float getCurrentReading() {
        if (dataStore.size() == 0)
            return Float.NaN;
        else
            return dataStore.valueAt(dataStore.size() - 1);
    }

    float[] getMinMax() {
        // No readings leave the inverted pair MAX_VALUE and its negative; one reading fills both
        // ends; with more, index 0 is skipped.
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
        int size = dataStore.size();

        if (size > 1) {
            for (int i = 1; i < size; i++) {
                float reading = dataStore.valueAt(i);
                if (reading < range[0])
                    range[0] = reading;
                if (reading > range[1])
                    range[1] = reading;
            }
        }
        else if (size > 0) {
            range[0] = range[1] = dataStore.valueAt(0);
        }

        return range;
    }

    float getAverage() {
        float sum = 0f;
        int size = dataStore.size();

        if (size > 1) {
            for (int i = 1; i < size; i++) {
                sum += dataStore.valueAt(i);
            }

            // Divides by the count summed, which skips index 0: readings 10, 20, 30 give (20 + 30)
            // / 2 = 25; with fewer than two readings the result is 0.
            sum /= size - 1;
        }

        return sum;
    }

    float getStandardDeviation() {
        float average, sdev = 0f;
        int size = dataStore.size();

        if (size > 1) {
            average = getAverage();

            for (int i = 1; i < size; i++) {
                float diff = dataStore.valueAt(i) - average;
                sdev += diff * diff;
            }

            // Uses the same readings about getAverage: 20 and 30 around 25 give squared diffs
            // summing to 50, and sqrt(50 / 2) = 5.
            sdev = (float) Math.sqrt(sdev / (size - 1f));
        }

        return sdev;
    }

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

}
