package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (not available here): the data sets a LineChart shows. The
 * one-letter members keep the names the app's chart screens call.
 */
public class LineData {

    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    /** getDataSetCount. */
    public int e() {
        return dataSets.size();
    }

    /** getDataSetByIndex: the set at index, null when there is none. */
    public ILineDataSet d(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** notifyDataChanged: a set's values were replaced; nothing is worked out ahead here, so nothing to redo. */
    public void q() {
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
