/*
 * Binds each BalisticRow to a table row with the same 19 cells and the same column-collapsing bit
 * mask as the plain table adapter, but with one background colour for every row and vertical
 * padding on the first two positions. getView hands off to bindView, which inflates
 * balistica_table_row and builds a PaddedHolder only when no recycled view is given. It then fills
 * the cells and sets padding and colour on each call. columnMask is public and is read only when a
 * row is inflated, so changing it later affects only rows created afterwards.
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

public class PaddedTableAdapter extends ArrayAdapter<BalisticRow> {
    /**
     * A set bit collapses one cell: 0x1 mEneValue, 0x2 mTotDrpValue, 0x4 mPathValue, 0x8
     * mMoaValue, 0x10 mMilValue, 0x20 mMoaClkValue, 0x40 to 0x800 mClk10Value through mClk35Value
     * in order, 0x1000 to 0x8000 mDevTotValue, mDevMoaValue, mDevMilValue and mDevClkValue, and
     * 0x10000 mTimeValue. mRangeValue and mVelValue have no bit. Example: 0x41 collapses mEneValue
     * and mClk10Value.
     */
    public int columnMask;
    /**
     * Holds the row's cell views after the single lookup at inflation; kept in the row view's tag
     * so a recycled view skips findViewById.
     */
    private static class PaddedHolder {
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
     * layoutResource goes only to the superclass; bindView always inflates balistica_table_row.
     */
    public PaddedTableAdapter(Context context, int layoutResource, List<BalisticRow> objects, int columnMask) {
        super(context, layoutResource, objects);
        this.columnMask = columnMask;
    }
    /**
     * Yields either the recycled convertView or a new row, filled for position; the caller's
     * parent is not used, as the row is inflated with a null root.
     */
    public View bindView(int position, View convertView) {
        PaddedHolder mTableHolder;
        if (convertView == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mLayoutInflater != null) {
                convertView = mLayoutInflater.inflate(R.layout.balistica_table_row, null, false);
            }
            // This holder setup happens only for a new row; the else branch relies on a recycled
            // view having passed through here and carrying its PaddedHolder tag.
            mTableHolder = new PaddedHolder();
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
            // The shared params give a cell zero width and zero weight, so a LinearLayout parent
            // allots it no space, yet its text is still set further down. The mask is applied once
            // per inflated view, not on each rebind, so a recycled row keeps the widths from its
            // first inflation whatever columnMask holds now.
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
            // The tag is the only link between a row view and its holder on later binds.
            convertView.setTag(mTableHolder);
        } else {
            mTableHolder = (PaddedHolder)convertView.getTag();
        }
        // When getItem returns null the cells are left untouched, so a reused view keeps the
        // previous row's values.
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
        // All four branches set itim_0, so rows do not alternate colour. Position 0 gets 10 px of
        // top padding and position 1 gets 10 px of bottom padding, with start, end and the other
        // side set to 0. Later positions get no padding, also when their view is a recycled one.
        convertView.setPaddingRelative(0,0,0,0);
        // setPaddingRelative takes raw pixels, so the 10 px gaps are not scaled by screen density;
        // start and end follow layout direction but stay 0 here.
        if (position == 0) {
            convertView.setBackgroundResource(R.color.itim_0);
            convertView.setPaddingRelative(0,10,0,0);
        }
        else if (position == 1) {
            convertView.setBackgroundResource(R.color.itim_0);
            convertView.setPaddingRelative(0,0,0,10);
        }
        else if (position % 2 == 0)
            convertView.setBackgroundResource(R.color.itim_0);
        else {
            convertView.setBackgroundResource(R.color.itim_0);
        }
        return convertView;
    }
    /**
     * getView discards parent and defers to bindView, which casts the tag of any convertView to
     * PaddedHolder, so only views made by this adapter may be passed back.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView);
    }
}
