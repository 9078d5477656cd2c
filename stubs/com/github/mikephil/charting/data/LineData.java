package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (not available here): the data sets a LineChart shows.
 */
public class LineData {

    private final List<ILineDataSet> dataSets;

    /**
     * Unlike MPAndroidChart, no y minimum or maximum is computed from the sets here.
     */
    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** The set at index, null when there is none. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** A set's values were replaced; nothing is worked out ahead here, so nothing to redo. */
    public void notifyDataChanged() {
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
