/*
 * Binds each ItineraryDraft of the caller's list into a row, choosing the label and icon by
 * position and either a tap prompt or a title and flight line by the draft's content. Taps go to
 * the SelectionListener with the holder's position at click time, so the caller indexes the same
 * list it passed in.
 */
package com.zalvinia.inweigh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.model.ItineraryDraft;

import java.util.ArrayList;

/**
 * Summary rows of a manual round trip: slot 0 is the onward trip, slot 1 the return. A null slot
 * is a trip still to be added. A tap reports the row position.
 */
public class RoundTripDetailsAdapter extends RecyclerView.Adapter<RoundTripDetailsAdapter.TripViewHolder> {

    private Context context;
    private ArrayList<ItineraryDraft> items;
    private SelectionListener listener;

    /**
     * The caller's list is kept by reference, so later changes to it show once the adapter is
     * notified; a null listener makes taps do nothing.
     */
    public RoundTripDetailsAdapter(Context context, ArrayList<ItineraryDraft> items, SelectionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TripViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_round_trip_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(final TripViewHolder holder, int position) {
        ItineraryDraft item = items.get(holder.getAdapterPosition());
        // Any position other than 0 gets the return label and icon.
        holder.journey.setText(holder.getAdapterPosition() == 0 ? R.string.str_onward : R.string.str_return);
        holder.flightIcon.setImageResource(holder.getAdapterPosition() == 0 ? R.drawable.ic_onward_black : R.drawable.ic_return_black);
        // A slot not yet filled in, or not yet summed up by the form, invites a tap.
        if (item == null || (item.getFromName().isEmpty() && item.getToName().isEmpty())) {
            holder.title.setText(R.string.str_tap_to_add_trip);
            holder.details.setVisibility(View.GONE);
        } else {
            // Without a title it falls back to "from - to": from "Singapore" to "London" gives
            // "Singapore - London".
            holder.title.setText(item.getTitle() != null && !item.getTitle().isEmpty() ? item.getTitle() : String.format("%s - %s", item.getFromName(), item.getToName()));
            // A number without its airline code ("403") gets it, as the other screens show it ("SQ 403").
            String code = item.getAirlineCode().trim();
            // The check uses the trimmed code, so " SQ" still matches "SQ403"; an empty code
            // matches every number, which is then shown unchanged.
            String flight = item.getFlightNo().startsWith(code) ? item.getFlightNo() : code + " " + item.getFlightNo();
            // Three spaces separate flight and date, and trim drops them at the edges: an empty
            // date leaves just "SQ 403".
            holder.details.setText(String.format("%s   %s", flight, item.getTravelDate()).trim());
            holder.details.setVisibility(View.VISIBLE);
        }
        // A fresh listener is set on every bind because holders are recycled between rows. It
        // reads the position at click time and skips NO_POSITION, which a holder has while its row
        // is being removed.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before the drafts do.
        return items == null ? 0 : items.size();
    }

    /**
     * Finds its views once when inflated, so binding only sets values.
     */
    class TripViewHolder extends RecyclerView.ViewHolder {
        CustomTextView journey;
        CustomTextView title;
        CustomTextView details;
        ImageView flightIcon;
        RelativeLayout layout;

        TripViewHolder(View itemView) {
            super(itemView);
            journey = itemView.findViewById(R.id.tvTripJourney);
            title = itemView.findViewById(R.id.tvTripTitle);
            details = itemView.findViewById(R.id.tvTripDetails);
            flightIcon = itemView.findViewById(R.id.ivTripFlight);
            layout = itemView.findViewById(R.id.rlTripDetail);
        }
    }
}
