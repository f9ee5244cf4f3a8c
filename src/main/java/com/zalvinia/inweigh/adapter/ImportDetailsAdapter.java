/*
 * Lists Trip entries as cards and draws any null entry in the list as a progress row. Each card
 * shows the journey date split into day, month and year, along with the airline, flight number and
 * itinerary name. It also has a weekday-and-time line with a route icon, and a date block colored
 * by status. A tap on the card goes to the SelectionListener with the card's current index. In
 * mode 2 a baggage button opens a WebActivity for the trip, first asking for a flight option when
 * the route type is "3". The caller's list is read directly, so the adapter must be notified when
 * it changes.
 */
package com.zalvinia.inweigh.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.model.Trip;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.view.itineraries.WebActivity;

import java.util.ArrayList;

public class ImportDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<Trip> items;
    private SelectionListener listener;
    /**
     * Only the value 2 is tested, and it shows the baggage button; any other value hides it. The
     * constructor always replaces the default of 1.
     */
    private int mode = 1;

    public ImportDetailsAdapter(Context context, int mode, ArrayList<Trip> items, SelectionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder relies on these two numbers: 2 gives a progress row for a null entry
        // and 1 gives a trip card.
        if (items.get(position) == null) {
            return 2;
        } else {
            return 1;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than 1 or 2 would leave the holder null, but getItemViewType returns
        // only those two.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_import_details, parent, false);
                holder = new ImportDetailsViewHolder(v);
                break;

            case 2:
                View vProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_progress_bar, parent, false);
                holder = new ProgressViewHolder(vProgress);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        // Progress rows have nothing to bind, so only trip cards are filled in.
        if (holder1 instanceof ImportDetailsViewHolder) {
            final ImportDetailsViewHolder holder = (ImportDetailsViewHolder) holder1;
            // The day, month and year are each parsed from the same journey date with the
            // str_date_format pattern, so that resource must match the format of the trip's date
            // string.
            holder.date.setText(CommonUtils.getInstance().getDayOfMonth(context, items.get(holder.getAdapterPosition()).getJourneyDate(), context.getString(R.string.str_date_format)));
            holder.flightName.setText(items.get(holder.getAdapterPosition()).getAirlineName());
            holder.flightNo.setText(items.get(holder.getAdapterPosition()).getFlightNo());
            holder.month.setText(CommonUtils.getInstance().getMonthName(context, items.get(holder.getAdapterPosition()).getJourneyDate(), context.getString(R.string.str_date_format)));
            holder.year.setText(CommonUtils.getInstance().getYear(context, items.get(holder.getAdapterPosition()).getJourneyDate(), context.getString(R.string.str_date_format)));
            holder.itinerary.setText(items.get(holder.getAdapterPosition()).getItineraryName());

            // Alignment code 34 puts the icon at the end and the time after the day
            if (CommonUtils.getInstance().getAlignmentCode(context) == 34) {
                // With departure "14:30" the text is the weekday followed by ", 14:30". With
                // "00:00" or an empty time it is the weekday alone. The route icon goes on the end
                // side.
                holder.time.setText(String.format("%s%s", CommonUtils.getInstance().getDayOfWeek(context, items.get(holder.getAdapterPosition()).getJourneyDate(), context.getString(R.string.str_date_format)), !items.get(holder.getAdapterPosition()).getDepartureTime().equals("00:00") && !items.get(holder.getAdapterPosition()).getDepartureTime().isEmpty() ? String.format(", %s", items.get(holder.getAdapterPosition()).getDepartureTime()) : ""));

                // Route types "1", "2" and "3" each pick an icon. Any other value sets none here,
                // so the view keeps whatever drawable its previous binding gave it.
                if (items.get(holder.getAdapterPosition()).getRouteType().equals(String.valueOf(1))) {
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_right_up), null);
                } else if (items.get(holder.getAdapterPosition()).getRouteType().equals(String.valueOf(2))) {
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_connect_bg), null);
                } else if (items.get(holder.getAdapterPosition()).getRouteType().equals(String.valueOf(3))) {
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_shuffle), null);
                }
            } else {
                // Here the time comes first, followed by " ," and then the weekday. For example,
                // "14:30" gives "14:30 ," followed by the weekday, and "00:00" or an empty time
                // gives only the weekday. The icon goes on the start side.
                holder.time.setText(String.format("%s%s", !items.get(holder.getAdapterPosition()).getDepartureTime().equals("00:00") && !items.get(holder.getAdapterPosition()).getDepartureTime().isEmpty() ? items.get(holder.getAdapterPosition()).getDepartureTime() + " ," : "", CommonUtils.getInstance().getDayOfWeek(context, items.get(holder.getAdapterPosition()).getJourneyDate(), context.getString(R.string.str_date_format))));

                if (items.get(holder.getAdapterPosition()).getRouteType().equals(String.valueOf(1))) {
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_right_up), null, null, null);
                } else if (items.get(holder.getAdapterPosition()).getRouteType().equals(String.valueOf(2))) {
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_connect_bg), null, null, null);
                } else if (items.get(holder.getAdapterPosition()).getRouteType().equals(String.valueOf(3))) {
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_shuffle), null, null, null);
                }
            }

            // A status of exactly "2" gives a light red date block; every other status gives the
            // primary color.
            if (items.get(holder.getAdapterPosition()).getStatus().equals(String.valueOf(2))) {
                holder.dateContainer.setBackgroundColor(context.getResources().getColor(R.color.light_red));
            } else {
                holder.dateContainer.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            }

            // The divider shows only for route type "3" with a divider flag of "1". The flag is
            // null-checked, so a missing flag simply hides it.
            if (items.get(holder.getAdapterPosition()).getRouteType().equals(String.valueOf(3)) && items.get(holder.getAdapterPosition()).getDividerFlag() != null && items.get(holder.getAdapterPosition()).getDividerFlag().equals("1")) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            if (mode == 2) {
                holder.baggageButton.setVisibility(View.VISIBLE);
            } else {
                holder.baggageButton.setVisibility(View.GONE);
            }

            // The details area and the outer container both report the same index, so a tap on
            // either selects the card.
            holder.detailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelected(holder.getAdapterPosition());
                    }
                }
            });

            holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelected(holder.getAdapterPosition());
                    }
                }
            });

            holder.baggageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card's index now, not the one it was bound at, as items may have moved.
                    final int position = holder.getAdapterPosition();
                    // For a route type other than "3", the page opens with the trip's own origin,
                    // destination and airline code.
                    if (!items.get(position).getRouteType().equals(String.valueOf(3))) {
                        openGeneralInfo(Integer.parseInt(items.get(position).getId()), items.get(position).getTravelFrom(), items.get(position).getTravelTo(), items.get(position).getAirlineCode());
                    } else {
                        // Option names are copied in list order, so the index the dialog reports
                        // matches the same entry in getFlightOptions.
                        String[] flightOptions = new String[items.get(position).getFlightOptions().size()];
                        for (int i = 0; i < flightOptions.length; i++) {
                            flightOptions[i] = items.get(position).getFlightOptions().get(i).getName();
                        }
                        // A checked index of -1 means no option starts selected.
                        showSelectionDialog(context.getResources().getString(R.string.select_itinerary), flightOptions, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The trip id is still used, but the origin and airline come from
                                // the chosen option and the destination is sent as an empty
                                // string. Integer.parseInt throws if the id is not numeric.
                                openGeneralInfo(Integer.parseInt(items.get(position).getId()), items.get(position).getFlightOptions().get(which).getTravelFrom(), "", items.get(position).getFlightOptions().get(which).getAirlineCode());
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        } else if (holder1 instanceof ProgressViewHolder) {

        }
    }

    /**
     * Starts WebActivity with a page address built from the stored user id and the trip id, plus a
     * title, type 2 and the route extras. The adapter's context is used to start it.
     */
    private void openGeneralInfo(int id, String from, String to, String airline) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("oauth_url", "https://staging.service.example/general_info/" + UserPreferences.getInstance().getUserId() + "/" + id);
        intent.putExtra("title", context.getString(R.string.str_general_info));
        intent.putExtra("type", 2);
        intent.putExtra("travel_from", from);
        intent.putExtra("travel_to", to);
        intent.putExtra("airline_code", airline);
        context.startActivity(intent);
    }

    /**
     * A single-choice AlertDialog does not close when an item is tapped, so the passed listener
     * must dismiss it, as the one above does.
     */
    private void showSelectionDialog(String title, String[] items, int selected, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, selected, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it changes whenever entries move.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Has no views to bind; the inflated progress layout is shown as is.
     */
    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Views are looked up once when the card is inflated and reused on every later bind of this
     * holder.
     */
    public class ImportDetailsViewHolder extends RecyclerView.ViewHolder {

        CustomTextView date;
        CustomTextView year;
        CustomTextView month;
        CustomTextView time;
        CustomTextView flightName;
        CustomTextView flightNo;
        CustomTextView itinerary;
        RelativeLayout detailsLayout;
        RelativeLayout containerLayout;
        LinearLayout dateContainer;
        public View divider;
        CustomButton baggageButton;

        ImportDetailsViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tvDate);
            year = itemView.findViewById(R.id.tvYear);
            month = itemView.findViewById(R.id.tvMonth);
            time = itemView.findViewById(R.id.tvTime);
            flightName = itemView.findViewById(R.id.tvFlightName);
            flightNo = itemView.findViewById(R.id.tvFlightNo);
            itinerary = itemView.findViewById(R.id.tvItinerary);
            detailsLayout = itemView.findViewById(R.id.rlImportDetails);
            containerLayout = itemView.findViewById(R.id.rlImportDetailsContainer);
            dateContainer = itemView.findViewById(R.id.llDateContainer);
            baggageButton = itemView.findViewById(R.id.btnAllBaggageInfo);
            divider = itemView.findViewById(R.id.vLine1);
        }
    }
}
