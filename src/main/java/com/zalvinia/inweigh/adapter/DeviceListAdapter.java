/*
 * Shows paired devices as a list, one row per PairedDevice, with its name, Bluetooth id and a
 * status line. The status text and leading icon depend on whether the status string equals "1".
 * The adapter reads the caller's list on every bind, so changes to that list appear once the
 * caller notifies the adapter. A row tap reaches the SelectionListener as the row's current index,
 * and only for a status "1" row that is not already selected.
 */
package com.zalvinia.inweigh.adapter;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.model.PairedDevice;
import com.zalvinia.inweigh.listeners.SelectionListener;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<PairedDevice> items;
    private SelectionListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because createDeviceViewHolder is the only place this adapter makes
        // holders.
        bindViewHolder((DeviceViewHolder) holder, position);
    }

    public DeviceListAdapter(Context context, ArrayList<PairedDevice> list, SelectionListener listener) {
        this.items = list;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Every row uses the same layout, so viewType is ignored; attachToRoot is false so
     * RecyclerView can add the view itself.
     */
    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate
                (R.layout.adapter_track_baggage_devicelist, parent, false));
    }

    public void bindViewHolder(final DeviceViewHolder holder, final int position) {
        holder.deviceName.setText(items.get(holder.getAdapterPosition()).getDeviceName());
        holder.bluetoothId.setText(items.get(holder.getAdapterPosition()).getBluetoothId());
        // Only the exact string "1" gets the visible text and active icon, shown at the start
        // side. Any other value, including an empty string, gets the invisible text and inactive
        // icon. A null status throws here.
        if (items.get(position).getStatus().equals("1")) {
            holder.status.setText(R.string.str_visible_no_dot);
            holder.status.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.active), null, null, null);
        } else {
            holder.status.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.inactive), null, null, null);
            holder.status.setText(R.string.str_invisible_no_dot);
        }

        // Selection comes from the model on every bind, so a recycled row does not keep the
        // previous item's highlight.
        holder.layout.setSelected(items.get(holder.getAdapterPosition()).isSelected());
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The index is read again at tap time. An index of -1, which RecyclerView
                    // reports for a row being removed, passes the size check because size - 1 is
                    // never below -1 for an empty list. It then throws on get and is caught here.
                    if (listener != null && items.size() - 1 >= holder.getAdapterPosition()) {
                        // Taps on an already selected row or on a row whose status is not "1" are
                        // ignored.
                        if (items.get(holder.getAdapterPosition()).getStatus().equals("1") && !items.get(holder.getAdapterPosition()).isSelected()) {
                            listener.onSelected(holder.getAdapterPosition());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position and is not tied to the device, so it only stays stable while
        // the list order stays the same.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {

        CustomTextView deviceName;
        CustomTextView bluetoothId;
        CustomTextView status;
        RelativeLayout layout;

        DeviceViewHolder(View itemView) {
            super(itemView);

            deviceName = itemView.findViewById(R.id.tvDeviceName);
            bluetoothId = itemView.findViewById(R.id.tvBluetoothId);
            status = itemView.findViewById(R.id.tvDeviceStatus);
            layout = itemView.findViewById(R.id.rlDeviceList);
        }
    }
}
