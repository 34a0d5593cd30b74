package com.honeywell.swiftdecoderwedge.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.OperationRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class OperationListAdapter extends ArrayAdapter<OperationRecord> {
    public OperationListAdapter(Context context, ArrayList<OperationRecord> operations) {
        // Passing 0 as the resource works because getView inflates its own row layout.
        super(context, 0, operations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        OperationRecord operation = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the returned row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.operation_list_item, parent, false);
        }
        // Lookup view for data population
        TextView tvOperationDate = (TextView) convertView.findViewById(R.id.tv_operation_date);
        TextView tvOperationIp = (TextView) convertView.findViewById(R.id.tv_operation_ip);
        TextView tvOperationType = (TextView) convertView.findViewById(R.id.tv_operation_optype);
        // Populate the data into the template view using the data object
        if(operation != null){
            SimpleDateFormat sdfOrig;
            SimpleDateFormat sdfNew;
            Date datetemp;

            try {
                // Both formats use the default locale and time zone, so only the 'T' separator
                // changes to a space and the clock time stays the same. parse reads from the start
                // and ignores any trailing text such as fractions or a zone suffix.
                sdfOrig = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                datetemp = sdfOrig.parse(operation.date);
                sdfNew = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
                tvOperationDate.setText(sdfNew.format(datetemp));
            } catch (ParseException e) {
                // When the date cannot be parsed, the date is shown as received.
                e.printStackTrace();
                tvOperationDate.setText(operation.date);
            }

            tvOperationIp.setText(operation.ip);

            tvOperationType.setText(operation.operationType);

        }
        // Return the completed view to render on screen
        return convertView;
    }
}
