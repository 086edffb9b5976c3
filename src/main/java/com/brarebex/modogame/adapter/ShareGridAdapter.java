/*
 * Serves two parallel arrays, names and icon ids, to an AdapterView. The count, the item and the
 * id all follow the position in the names array.
 */
package com.brarebex.modogame.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarebex.modogame.R;

/**
 * The share grid's cells: each target's icon above its name.
 */
public class ShareGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final String[] mNames;
    /**
     * Icon resource ids. The array must be at least as long as mNames, because getView indexes
     * both with the same position.
     */
    private final int[] mIcons;

    public ShareGridAdapter(Context context, String[] names, int[] icons) {
        mContext = context;
        mNames = names;
        mIcons = icons;
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public Object getItem(int position) {
        return mNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused only if it is a TextView. Every attribute is set again below,
        // so a reused cell shows nothing left over from its last position.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(ContextCompat.getColor(mContext, R.color.text_dark));
        cell.setText(mNames[position]);
        // The zeros leave the left, right and bottom slots empty, and the icon goes in the top
        // slot.
        cell.setCompoundDrawablesWithIntrinsicBounds(0, mIcons[position], 0, 0);
        return cell;
    }
}
