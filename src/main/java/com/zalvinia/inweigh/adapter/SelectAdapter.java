/*
 * Shows a mixed list in two view types: a null entry inflates a progress-bar row, and every other
 * entry a name row with an optional detail line and a selected state. Binding branches on the
 * entry's runtime type. A tap reports the holder's current position to the SelectionListener,
 * which looks it up in the same list it passed in.
 */
package com.zalvinia.inweigh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.model.Airline;
import com.zalvinia.inweigh.model.Airport;

import java.util.ArrayList;

/**
 * Lists the choices of the selection screen: Airport, Airline or plain String rows. A null entry
 * marks a loading row. A tap reports the row position.
 */
public class SelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Typed as Object so that one adapter serves every kind of choice; the entry's class decides
     * how it is bound.
     */
    private ArrayList<Object> items;
    private SelectionListener listener;

    public SelectAdapter(Context context, ArrayList<Object> items, SelectionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // 2 marks the loading row and 1 a choice; onCreateViewHolder branches on the same codes.
        return items.get(position) == null ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            return new ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_progress_bar, parent, false));
        }
        return new SelectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        // Progress rows have nothing to bind, so only choice holders pass this check.
        if (holder1 instanceof SelectViewHolder) {
            final SelectViewHolder holder = (SelectViewHolder) holder1;
            Object item = items.get(holder.getAdapterPosition());
            // These start empty and unselected, and only the Airport branch changes them, so
            // Airline and other rows have no detail and are never marked selected.
            String detail = "";
            boolean selected = false;
            if (item instanceof Airport) {
                Airport airport = (Airport) item;
                holder.name.setText(airport.getName());
                // Airports show "location (code)", currencies and airlines just the code.
                if (airport.getLocation() != null && !airport.getLocation().isEmpty()) {
                    // Location "Singapore" with code "SIN" gives "Singapore (SIN)"; an empty code
                    // leaves "Singapore".
                    detail = airport.getCode() != null && !airport.getCode().isEmpty() ? String.format("%s (%s)", airport.getLocation(), airport.getCode()) : airport.getLocation();
                } else if (airport.getCode() != null) {
                    // With no location the code stands alone; an empty code leaves the detail
                    // empty, which hides its line below.
                    detail = airport.getCode();
                }
                selected = airport.isSelected();
            } else if (item instanceof Airline) {
                holder.name.setText(((Airline) item).getName());
            } else {
                // Any other entry, such as a String, shows its String.valueOf text.
                holder.name.setText(String.valueOf(item));
            }
            holder.detail.setText(detail);
            // GONE rather than INVISIBLE, so a row without detail takes no space.
            holder.detail.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
            // Set on every bind, so a recycled row does not keep the previous entry's selected
            // state.
            holder.layout.setSelected(selected);
            // Reads the position at click time and ignores NO_POSITION, so a row being removed
            // reports nothing.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onSelected(holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The list must not be null here, and loading rows count toward the size.
        return items.size();
    }

    /**
     * Has no fields, since the inflated progress bar is shown as it is.
     */
    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class SelectViewHolder extends RecyclerView.ViewHolder {
        CustomTextView name;
        CustomTextView detail;
        RelativeLayout layout;

        SelectViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvSelectName);
            detail = itemView.findViewById(R.id.tvSelectDetail);
            layout = itemView.findViewById(R.id.rlSelectItem);
        }
    }
}
