/*
 * getItemViewType turns each list entry into a type number from 1 to 4, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder then fills the view according to which holder
 * class it got. Trip cards change their layout with the adapter's mode and the trip's segment
 * count, display mode, saved and completed flags. Both the arrow row and a trip card's more icon
 * forward taps to arrowListener, while a tap on a card's details goes to the SelectionListener
 * with the card's current index. formatDate converts date strings between patterns for the card
 * and detail rows.
 */
package com.zalvinia.inweigh.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.model.Trip;
import com.zalvinia.inweigh.model.TravelDetail;
import com.zalvinia.inweigh.listeners.SelectionListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A mixed list: Trip items become trip cards, TravelDetail items become detail rows, the
 * string "arrow" becomes an arrow row, and any other string becomes a plain text row.
 */
public class TravelInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<Object> items;
    private SelectionListener listener;
    /**
     * Both places that call this listener pass null as the view, so its handler receives no view
     * to work with.
     */
    private final View.OnClickListener arrowListener;
    /**
     * Only the values 1 and 2 are tested, in the Trip card binding.
     */
    private int mode;

    public TravelInfoAdapter(Context context, ArrayList<Object> list, View.OnClickListener arrowListener, SelectionListener listener, int mode) {
        this.items = list;
        this.context = context;
        this.arrowListener = arrowListener;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Trip) {
            return 1;
        } else if (items.get(position) instanceof TravelDetail) {
            return 2;
        } else if (items.get(position) instanceof String && items.get(position).equals("arrow")) {
            return 3;
        } else if (items.get(position) instanceof String) {
            return 4;
        }
        // Anything else, including a null entry, gives -1, and onCreateViewHolder has no case for
        // that value.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type outside 1 to 4.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 1:
                holder = new TravelInfoViewHolder(LayoutInflater.from(parent.getContext()).inflate
                        (R.layout.adapter_travel_info, parent, false));
                break;

            case 2:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_travel_detail, parent, false);
                holder = new TravelDetailViewHolder(v);
                break;

            case 3:
                View vArrow = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_arrow_view, parent, false);
                holder = new ArrowViewHolder(vArrow);
                break;

            case 4:
                View vText = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_text_view, parent, false);
                holder = new TextViewHolder(vText);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        // The cast holds because only String entries get type 4 and thus a TextViewHolder.
        if (holder1 instanceof TextViewHolder) {
            ((TextViewHolder) holder1).text.setText((String) items.get(holder1.getAdapterPosition()));
        } else if (holder1 instanceof ArrowViewHolder) {
            ArrowViewHolder holder = (ArrowViewHolder) holder1;
            // The arrow image and its handler are set again on each bind, so a recycled row
            // behaves the same as a new one.
            holder.arrow.setImageResource(R.drawable.ic_up_arrow);
            holder.arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    arrowListener.onClick(null);
                }
            });
        } else if (holder1 instanceof TravelInfoViewHolder) {
            final TravelInfoViewHolder holder = (TravelInfoViewHolder) holder1;
            Trip item = (Trip) items.get(holder.getAdapterPosition());
            holder.from.setText(item.getFrom());
            holder.to.setText(item.getTo());
            holder.airline.setText(item.getAirlineName());

            // Flight details show only when the trip has at most one segment and mode 1 is not
            // paired with display mode 1. For example, mode 1 with display mode 1 and one segment
            // hides them and shows the connect icon. Mode 2 with one segment shows them, and any
            // trip with two segments hides them.
            if (item.getSegments().size() <= 1 && (mode != 1 || item.getDisplayMode() != 1)) {
                holder.flightNo.setText(item.getFlightNo());
                // Converts the date from str_date_format to the day-month-year resource pattern.
                // If parsing fails, formatDate returns null and the field is set to null.
                holder.journeyDate.setText(formatDate(item.getJourneyDate(), context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy)));
                // A departure time of "00:00" or an empty string is shown as "-".
                holder.departureTime.setText(!item.getDepartureTime().equals("00:00") && !item.getDepartureTime().isEmpty() ? item.getDepartureTime() : "-");
                holder.divider.setVisibility(View.VISIBLE);
                holder.flightInfo.setVisibility(View.VISIBLE);
                holder.routeTypeIcon.setImageResource(R.drawable.ic_right_up);
            } else {
                holder.divider.setVisibility(View.GONE);
                holder.flightInfo.setVisibility(View.GONE);
                holder.routeTypeIcon.setImageResource(R.drawable.ic_connect_bg);
            }

            // Only journey types 0 and 1 set an icon; any other value keeps the image from the
            // view's previous binding.
            if(item.getJourneyType() == 0){
                holder.flightIcon.setImageResource(R.drawable.ic_onward_black);
            } else if(item.getJourneyType() == 1){
                holder.flightIcon.setImageResource(R.drawable.ic_return_black);
            }

            holder.detailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelected(holder.getAdapterPosition());
                    }
                }
            });

            // Reset on each bind because the tap handler below also sets this image.
            holder.moreIcon.setImageResource(R.drawable.ic_down_arrow);
            // The more icon shows only in mode 2, for a trip that is saved or completed and has
            // more than one segment.
            if (mode == 2 && (item.isSaved() || item.isCompleted()) && item.getSegments().size() > 1) {
                holder.moreIcon.setVisibility(View.VISIBLE);
            } else {
                holder.moreIcon.setVisibility(View.GONE);
            }

            holder.moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (arrowListener != null) {
                        holder.moreIcon.setImageResource(R.drawable.ic_down_arrow);
                        arrowListener.onClick(null);
                    }
                }
            });

            // In mode 2 a completed trip shows the completed label and leaves the card's layout
            // params as they were. An unfinished trip gets the full bottom margin. In every other
            // mode the label is hidden and the bottom margin is the smaller one.
            if (mode == 2) {
                if (item.isCompleted()) {
                    holder.saveComplete.setText(R.string.str_completed);
                    holder.saveComplete.setVisibility(View.VISIBLE);
                } else {
                    holder.saveComplete.setVisibility(View.GONE);
                    setCardMargins(holder, true);
                }
            } else {
                holder.saveComplete.setVisibility(View.GONE);
                setCardMargins(holder, false);
            }
        } else if (holder1 instanceof TravelDetailViewHolder) {
            TravelDetail item = (TravelDetail) items.get(holder1.getAdapterPosition());
            TravelDetailViewHolder holder = (TravelDetailViewHolder) holder1;
            holder.from.setText(item.getFrom());
            holder.to.setText(item.getTo());
            holder.airline.setText(item.getAirlineName());
            holder.flightNo.setText(item.getFlightNo());
            // Only a date containing "/" is parsed with str_date_format and reformatted to "dd MMM
            // yyyy"; any other string is shown unchanged.
            holder.journeyDate.setText(item.getJourneyDate().contains("/") ? formatDate(item.getJourneyDate(), context.getString(R.string.str_date_format), "dd MMM yyyy") : item.getJourneyDate());
            holder.departureTime.setText(!item.getDepartureTime().equals("00:00") && !item.getDepartureTime().isEmpty() ? item.getDepartureTime() : "-");
            // Detail rows are display only, so their layout is made non-clickable and always
            // visible.
            holder.detailsLayout.setClickable(false);
            holder.detailsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds new wrap_content params on every call and replaces the card's params with them. All
     * sides get the 20dp margin, except the bottom gets 10dp when bottomMargin is false. Start and
     * end are set as well, so right-to-left layouts get the same side margins.
     */
    private void setCardMargins(TravelInfoViewHolder holder, boolean bottomMargin) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) context.getResources().getDimension(R.dimen.common_20dp);
        params.setMargins(margin, margin, margin, bottomMargin ? margin : (int) context.getResources().getDimension(R.dimen.common_10dp));
        params.setMarginStart(margin);
        params.setMarginEnd(margin);
        holder.card.setLayoutParams(params);
    }

    /**
     * Both formatters use the English locale, so month names parse and print the same whatever the
     * device language. Returns null when the date does not match oldFormat.
     */
    private String formatDate(String date, String oldFormat, String newFormat) {
        SimpleDateFormat parser = new SimpleDateFormat(oldFormat, Locale.ENGLISH);
        SimpleDateFormat formatter = new SimpleDateFormat(newFormat, Locale.ENGLISH);
        String formattedDate = null;
        try {
            formattedDate = formatter.format(parser.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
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
     * Holder for a TravelDetail entry; all its views are filled on each bind.
     */
    private class TravelDetailViewHolder extends RecyclerView.ViewHolder {

        CustomTextView from;
        CustomTextView to;
        CustomTextView journeyDate;
        CustomTextView departureTime;
        CustomTextView airline;
        CustomTextView flightNo;
        RelativeLayout detailsLayout;

        TravelDetailViewHolder(View itemView) {
            super(itemView);
            from = itemView.findViewById(R.id.tvFrom);
            to = itemView.findViewById(R.id.tvTo);
            airline = itemView.findViewById(R.id.tvAirLineName);
            flightNo = itemView.findViewById(R.id.tvFlightNo);
            journeyDate = itemView.findViewById(R.id.tvJourneyDate);
            departureTime = itemView.findViewById(R.id.tvDepartureTime);
            detailsLayout = itemView.findViewById(R.id.rlTravelDetail);
        }
    }

    /**
     * Holder for a plain text entry, whose whole string goes into one text view.
     */
    private class TextViewHolder extends RecyclerView.ViewHolder {
        private CustomTextView text;

        TextViewHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.tvText);
        }
    }

    /**
     * Holder for the "arrow" entry; its image and tap handler are set when it is bound.
     */
    private class ArrowViewHolder extends RecyclerView.ViewHolder {
        private ImageView arrow;

        ArrowViewHolder(View itemView) {
            super(itemView);

            arrow = itemView.findViewById(R.id.ivArrow);
        }
    }

    /**
     * Trip card for one Trip entry; card is the view whose margins setCardMargins replaces.
     */
    class TravelInfoViewHolder extends RecyclerView.ViewHolder {
        CustomTextView from;
        CustomTextView to;
        CustomTextView airline;
        CustomTextView flightNo;
        CustomTextView journeyDate;
        CustomTextView departureTime;
        RelativeLayout detailsLayout;
        CustomTextView saveComplete;
        ImageView moreIcon;
        ImageView flightIcon;
        ImageView routeTypeIcon;
        CardView card;
        LinearLayout flightInfo;
        View divider;

        /**
         * Views are looked up once when the card is inflated, so binds only change their content,
         * visibility and layout params.
         */
        TravelInfoViewHolder(View itemView) {
            super(itemView);
            from = itemView.findViewById(R.id.tvFrom);
            to = itemView.findViewById(R.id.tvTo);
            airline = itemView.findViewById(R.id.tvAirLineName);
            flightNo = itemView.findViewById(R.id.tvFlightNo);
            journeyDate = itemView.findViewById(R.id.tvJourneyDate);
            departureTime = itemView.findViewById(R.id.tvDepartureTime);
            detailsLayout = itemView.findViewById(R.id.rlTravelDetail);
            saveComplete = itemView.findViewById(R.id.tvSaveComplete);
            moreIcon = itemView.findViewById(R.id.ivMore);
            flightIcon = itemView.findViewById(R.id.ivFlight);
            routeTypeIcon = itemView.findViewById(R.id.ivRouteType);
            card = itemView.findViewById(R.id.cvTravelInfo);
            flightInfo = itemView.findViewById(R.id.llFlightInfo);
            divider = itemView.findViewById(R.id.vLine2);
        }
    }
}
