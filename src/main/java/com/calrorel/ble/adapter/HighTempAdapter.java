/*
 * Supplies a list widget with rows of HighTemp records, each row showing the record's id,
 * temperature and time text. The list given to the constructor is kept by reference and read on
 * every getCount and getView call, so changes to it appear once the adapter is told to refresh.
 */
package com.calrorel.ble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrorel.ble.R;
import com.calrorel.ble.bean.HighTemp;

import java.util.List;

public class HighTempAdapter extends BaseAdapter {


    private List<HighTemp> list;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Layout resource inflated for each new row; it has to contain the three high_item TextViews
     * looked up in getView, or findViewById returns null and setText fails.
     */
    private int item;

    public HighTempAdapter(List<HighTemp> list, Context context, int item) {
        this.list = list;
        this.context = context;
        this.item = item;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view is inflated and its TextViews cached in a ViewHolder tag only when no old row is
        // offered; otherwise the cached holder is reused, which relies on every recycled row
        // having come from this method.
        if (convertView == null) {
            convertView = inflater.inflate(item, null);
            holder = new ViewHolder();
            holder.serialTv = convertView.findViewById(R.id.high_item_serial_tv);
            holder.tempTv = convertView.findViewById(R.id.high_item_temp_tv);
            holder.timeTv = convertView.findViewById(R.id.high_item_time_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int serial = list.get(position).getId();
        float temp = list.get(position).getTemp();
        String time = list.get(position).getTime();
        // Numbers become text by string concatenation, so a temp of 36.5f shows as "36.5" and 37f
        // as "37.0".
        holder.serialTv.setText(serial+"");
        holder.tempTv.setText(temp+"");
        holder.timeTv.setText(time);
        // Even positions get item_selector and odd ones item_selector1; both branches set it
        // because a recycled row may still carry the other background.
        if(position%2==0){
            convertView.setBackgroundResource(R.drawable.item_selector);
        }else {
            convertView.setBackgroundResource(R.drawable.item_selector1);
        }
        return convertView;

    }

    class ViewHolder {
        TextView serialTv;
        TextView tempTv;
        TextView timeTv;

    }
}
