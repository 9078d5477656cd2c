/*
 * Shows each BalisticRow of the adapter's list as one table row of 19 text cells, reusing recycled
 * row views through a holder kept in the view's tag. getView passes straight to bindView, which
 * inflates and wires a new row only when no view is offered, then fills every cell from the row's
 * getters and sets an alternating background. The public columnMask chooses which optional columns
 * are squeezed to zero width. It is read only while a row is being inflated, so it must be set
 * before the list first draws rows for a change to reach every row.
 */
package com.velbebex.cronoBt.Balistic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbebex.cronoBt.R;

import java.util.List;

public class BalisticTableAdapter extends ArrayAdapter<BalisticRow> {
    /**
     * One bit per optional column, from 0x1 for energy up to 0x10000 for time; a set bit collapses
     * that column. Range and velocity have no bit and are always laid out. For example 0x3
     * collapses energy and total drop, and 0x1008 collapses MOA and total deviation.
     */
    public int columnMask;
    /**
     * Caches the cells found in one inflated row so findViewById runs once per row view instead of
     * on every bind; it rides on the row view through setTag and getTag.
     */
    private static class TableHolder {
        public TextView mRangeValue;
        public TextView mVelValue;
        public TextView mEneValue;
        public TextView mTotDrpValue;
        public TextView mPathValue;
        public TextView mMoaValue;
        public TextView mMilValue;
        public TextView mMoaClkValue;
        public TextView mClk10Value;
        public TextView mClk15Value;
        public TextView mClk20Value;
        public TextView mClk25Value;
        public TextView mClk30Value;
        public TextView mClk35Value;
        public TextView mDevTotValue;
        public TextView mDevMoaValue;
        public TextView mDevMilValue;
        public TextView mDevClkValue;
        public TextView mTimeValue;
    }

    /**
     * columnMask is stored as given; layoutResource only reaches the ArrayAdapter superclass,
     * since bindView inflates balistica_table_row itself.
     */
    public BalisticTableAdapter(Context context, int layoutResource, List<BalisticRow> objects, int columnMask) {
        super(context, layoutResource, objects);
        this.columnMask = columnMask;
    }

    /**
     * Returns the view for position, either convertView refilled or a newly inflated row; no
     * parent is needed because the row is inflated with a null root.
     */
    public View bindView(int position, View convertView) {
        TableHolder mTableHolder;
        if (convertView == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mLayoutInflater != null) {
                convertView = mLayoutInflater.inflate(R.layout.balistica_table_row, null, false);
            }
            // Holder lookups run only on this fresh-inflate path, so a recycled view must already
            // carry a TableHolder tag from an earlier pass through here.
            mTableHolder = new TableHolder();
            mTableHolder.mRangeValue = convertView.findViewById(R.id.textViewRange);
            mTableHolder.mVelValue = convertView.findViewById(R.id.textViewVelocita);
            mTableHolder.mEneValue = convertView.findViewById(R.id.textViewEnergia);
            mTableHolder.mTotDrpValue = convertView.findViewById(R.id.textViewTotDrop);
            mTableHolder.mPathValue = convertView.findViewById(R.id.textViewPath);
            mTableHolder.mMoaValue = convertView.findViewById(R.id.textViewMoa);
            mTableHolder.mMilValue = convertView.findViewById(R.id.textViewMil);
            mTableHolder.mMoaClkValue = convertView.findViewById(R.id.textViewClkMoa);
            mTableHolder.mClk10Value = convertView.findViewById(R.id.textViewClk10);
            mTableHolder.mClk15Value = convertView.findViewById(R.id.textViewClk15);
            mTableHolder.mClk20Value = convertView.findViewById(R.id.textViewClk20);
            mTableHolder.mClk25Value = convertView.findViewById(R.id.textViewClk25);
            mTableHolder.mClk30Value = convertView.findViewById(R.id.textViewClk30);
            mTableHolder.mClk35Value = convertView.findViewById(R.id.textViewClk35);
            mTableHolder.mDevTotValue = convertView.findViewById(R.id.textViewDevTot);
            mTableHolder.mDevMoaValue = convertView.findViewById(R.id.textViewDevMoa);
            mTableHolder.mDevMilValue = convertView.findViewById(R.id.textViewDevMil);
            mTableHolder.mDevClkValue = convertView.findViewById(R.id.textViewClkDev);
            mTableHolder.mTimeValue = convertView.findViewById(R.id.textViewTempo);


            ///QUI VA SETTATO PESO ALLE COLONNE
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,0f);
            // Width 0 and weight 0 leave a view no space inside a LinearLayout parent, so each
            // masked column is collapsed rather than removed, and its cell is still filled with
            // text below. Only this branch applies the mask, so recycled rows keep whatever widths
            // they were given when first inflated.
            if ((columnMask & 0x1) == 0x1) {
                mTableHolder.mEneValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x2) == 0x2) {
                mTableHolder.mTotDrpValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x4) == 0x4) {
                mTableHolder.mPathValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x8) == 0x8) {
                mTableHolder.mMoaValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x10) == 0x10) {
                mTableHolder.mMilValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x20) == 0x20) {
                mTableHolder.mMoaClkValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x40) == 0x40) {
                mTableHolder.mClk10Value.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x80) == 0x80) {
                mTableHolder.mClk15Value.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x100) == 0x100) {
                mTableHolder.mClk20Value.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x200) == 0x200) {
                mTableHolder.mClk25Value.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x400) == 0x400) {
                mTableHolder.mClk30Value.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x800) == 0x800) {
                mTableHolder.mClk35Value.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x1000) == 0x1000) {
                mTableHolder.mDevTotValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x2000) == 0x2000) {
                mTableHolder.mDevMoaValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x4000) == 0x4000) {
                mTableHolder.mDevMilValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x8000) == 0x8000) {
                mTableHolder.mDevClkValue.setLayoutParams(mLayoutParams);
            }
            if ((columnMask & 0x10000) == 0x10000) {
                mTableHolder.mTimeValue.setLayoutParams(mLayoutParams);
            }
            // Storing the holder here is what lets the else branch recover it from a recycled
            // view.
            convertView.setTag(mTableHolder);
        } else {
            mTableHolder = (TableHolder)convertView.getTag();
        }
        // A null item skips the fill, so a recycled view then still shows the texts of the row it
        // last displayed.
        BalisticRow mBalisticRow = getItem(position);
        if (mBalisticRow != null) {
            mTableHolder.mRangeValue.setText(mBalisticRow.getRange());
            mTableHolder.mVelValue.setText(mBalisticRow.getVelocity());
            mTableHolder.mEneValue.setText(mBalisticRow.getEnergy());
            mTableHolder.mTotDrpValue.setText(mBalisticRow.getTotalDrop());
            mTableHolder.mPathValue.setText(mBalisticRow.getPath());
            mTableHolder.mMoaValue.setText(mBalisticRow.getMoa());
            mTableHolder.mMilValue.setText(mBalisticRow.getMil());
            mTableHolder.mMoaClkValue.setText(mBalisticRow.getClickMoa());
            mTableHolder.mClk10Value.setText(mBalisticRow.getClick10());
            mTableHolder.mClk15Value.setText(mBalisticRow.getClick15());
            mTableHolder.mClk20Value.setText(mBalisticRow.getClick20());
            mTableHolder.mClk25Value.setText(mBalisticRow.getClick25());
            mTableHolder.mClk30Value.setText(mBalisticRow.getClick30());
            mTableHolder.mClk35Value.setText(mBalisticRow.getClick35());
            mTableHolder.mDevTotValue.setText(mBalisticRow.getDeviationTotal());
            mTableHolder.mDevMoaValue.setText(mBalisticRow.getDeviationMoa());
            mTableHolder.mDevMilValue.setText(mBalisticRow.getDeviationMil());
            mTableHolder.mDevClkValue.setText(mBalisticRow.getClickDeviation());
            mTableHolder.mTimeValue.setText(mBalisticRow.getTime());

        }
        // The parity test below runs after this and sets the final colour, so even positions end
        // on itim_1 and odd ones on itim_2, positions 0 and 1 included.
        if (position == 0) {
            convertView.setBackgroundResource(R.color.itim_1);
        }
        else if (position == 1) {
            convertView.setBackgroundResource(R.color.itim_2);
        }
        // Setting a colour in both cases matters for recycling, because a reused view would
        // otherwise keep the colour of its earlier position.
        if (position % 2 == 0)
            convertView.setBackgroundResource(R.color.itim_1);
        else {
            convertView.setBackgroundResource(R.color.itim_2);
        }
        return convertView;
    }

    /**
     * The parent argument is dropped and all work happens in bindView, so any convertView handed
     * back must be one this adapter built.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView);
    }
}
