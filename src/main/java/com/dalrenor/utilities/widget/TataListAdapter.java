package com.dalrenor.utilities.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;

import java.util.List;

/**
 * One row per device of the detail screen's list: its name and a status icon that shows an error
 * when the device's contacts are invalid or its required subscription is not valid, the same
 * flags TataDetailActivity.recalculateTataInerror copies onto the list entries.
 */
public class TataListAdapter extends ArrayAdapter<Tata> {
    List<Tata> data = null;

    private final int layoutResourceId;

    public TataListAdapter(Context context, int layoutResourceId, List<Tata> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        Tata tata = data.get(position);

        TextView name = row.findViewById(R.id.tata_list_name);
        if (tata.getName() != null && !tata.getName().isEmpty())
            name.setText(tata.getName());
        else
            name.setText(getContext().getString(R.string.defaultName));

        ImageView statusIcon = row.findViewById(R.id.tata_list_status_icon);
        boolean inError = tata.hasInvalidContactList() || (tata.getSubscriptionRequired() && !tata.hasValidSubscription());
        if (inError) {
            statusIcon.setImageResource(R.drawable.ic_error_icon);
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
        }

        return row;
    }
}
