/*
 * Shows a string array as list rows, each with a title and a check image, and marks the row whose
 * index was given at construction. ScheduleActivity builds it with the row of the stored sync
 * interval and hands it to its dialog. The mark is fixed once the adapter is built.
 */
package com.dg.gtd.toodledo.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.gtd.toodledo.demo.R;

public class IntervalAdapter extends ArrayAdapter<String>
{
    /**
     * Compared with each position; an index outside 0..count-1 marks no row.
     */
    private int mSelectedRow;

    public IntervalAdapter(Context context, int selectedRow, String[] items)
    {
        super(context, R.layout.selection_list_row, items);
        mSelectedRow = selectedRow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.selection_list_row, parent, false);
        }

        TextView title = convertView.findViewById(R.id.selection_title);
        title.setText(getItem(position));

        ImageView check = convertView.findViewById(R.id.selection_check);
        // Set on every call, not only when a row is inflated, so a reused row view that once
        // showed the check gets cleared.
        check.setImageResource(position == mSelectedRow ? R.drawable.selected_small_blue : R.drawable.empty);

        return convertView;
    }
}
