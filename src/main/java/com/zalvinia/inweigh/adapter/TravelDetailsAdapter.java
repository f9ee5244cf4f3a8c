/*
 * Shows one mixed list of trip summaries, flight legs, passengers, baggage, add-baggage links and
 * an arrow row in a `RecyclerView`. `getItemViewType` maps each item's class to a code from 1 to
 * 6, `onCreateViewHolder` inflates the layout and holder for that code, and `onBindViewHolder`
 * picks a branch by holder class and reads the item at the holder's adapter position. The item
 * list is kept by reference, so the caller's later changes to it are what gets shown. When `mode`
 * is 1, baggage rows get a close icon and a tappable container, and add-baggage rows show their
 * link; these report to the `DataListener`, while the arrow and the more icon call the click
 * listener.
 */
package com.zalvinia.inweigh.adapter;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevo.utils.SystemUtils;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.model.AddBaggageInfo;
import com.zalvinia.inweigh.model.BaggageInfo;
import com.zalvinia.inweigh.model.TripPassenger;
import com.zalvinia.inweigh.model.TravelDetail;
import com.zalvinia.inweigh.model.TravelInfo;
import com.zalvinia.inweigh.listeners.DataListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TravelDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items may only be TravelInfo, TravelDetail, TripPassenger, BaggageInfo, AddBaggageInfo or the
     * exact string "arrow". Anything else gets view type -1, which has no holder.
     */
    private List<Object> items;
    /**
     * Source of the strings, dimensions, colours and drawables read while binding.
     */
    private Context context;
    /**
     * May be null; each use inside a click handler checks it first.
     */
    private final DataListener listener;
    /**
     * Called with a null `View` by both the arrow row and the more icon, so its handler must not
     * depend on the argument.
     */
    private final View.OnClickListener clickListener;
    /**
     * The value 1 turns on the close icon, container click and add-baggage link; any other value
     * hides the icon and the link.
     */
    private int mode;

    public TravelDetailsAdapter(Context context, List<Object> items, int mode,
                              View.OnClickListener clickListener, DataListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.clickListener = clickListener;
        this.mode = mode;
    }

    @Override
    public int getItemViewType(int position) {

        // Each check calls `items.get(position)` again. For example, the string "arrow" gives 6,
        // while any other string, such as "up", falls through to -1.
        if (items.get(position) instanceof TravelInfo) {
            return 1;
        } else if (items.get(position) instanceof TravelDetail) {
            return 2;
        } else if (items.get(position) instanceof TripPassenger) {
            return 3;
        } else if (items.get(position) instanceof BaggageInfo) {
            return 4;
        } else if (items.get(position) instanceof AddBaggageInfo) {
            return 5;
        } else if (items.get(position) instanceof String && items.get(position).equals("arrow")) {
            return 6;
        }
        // No case in `onCreateViewHolder` handles -1, so such an item gets a null holder.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_travel_info, parent, false);
                return new TravelInfoViewHolder(itemView);
            case 2:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_travel_detail, parent, false);
                return new TravelDetailViewHolder(itemView);
            case 3:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_passenger_info, parent, false);
                return new PassengerViewHolder(itemView);
            case 4:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_baggage_info, parent, false);
                return new BaggageViewHolder(itemView);
            case 5:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_add_baggage_info, parent, false);
                return new AddBaggageViewHolder(itemView);
            case 6:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_arrow_view, parent, false);
                return new ArrowViewHolder(itemView);
        }
        // Reached only for codes outside 1 to 6.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TravelInfoViewHolder infoHolder;
        final TravelDetailViewHolder detailHolder;
        final PassengerViewHolder passengerHolder;
        final BaggageViewHolder baggageHolder;
        final AddBaggageViewHolder addBaggageHolder;

        // The branch is chosen by holder class rather than by `position`, and the item is then
        // cast to the class that the view-type mapping paired with that holder.
        if (holder instanceof ArrowViewHolder) {
            ArrowViewHolder arrowViewHolder = (ArrowViewHolder) holder;
            arrowViewHolder.arrowView.setImageResource(R.drawable.ic_up_arrow);
            arrowViewHolder.arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrow image is reset on every bind, and a tap is forwarded with a null
                    // view.
                    clickListener.onClick(null);
                }
            });
        } else if (holder instanceof TravelInfoViewHolder) {
            // The item is read at `getAdapterPosition()` rather than the `position` argument, so
            // the holder's current place in the adapter decides which item is shown.
            final TravelInfo travelInfo = (TravelInfo) items.get(holder.getAdapterPosition());

            infoHolder = (TravelInfoViewHolder) holder;
            infoHolder.fromText.setText(travelInfo.getFrom());
            infoHolder.toText.setText(travelInfo.getTo());
            infoHolder.airlineText.setText(travelInfo.getAirlineName());
            // With more than one flight, the single-flight fields and their divider are hidden.
            // With one flight, or an empty flight list, they are filled from the trip's own flight
            // number, date and time.
            if (travelInfo.getFlightList().size() > 1) {
                infoHolder.dividerLine.setVisibility(View.GONE);
                infoHolder.flightInfoLayout.setVisibility(View.GONE);
            } else {

                infoHolder.flightNoText.setText(travelInfo.getFlightNo());
                // Converts the date from the pattern in `str_date_format` to something like "05
                // Mar 2021". If parsing fails, `formatDate` returns null.
                infoHolder.journeyDateText.setText(formatDate(travelInfo.getJourneyDate(),
                        context.getString(R.string.str_date_format), "dd MMM yyyy"));
                // "00:00" and the empty string both show as "-", while a time such as "14:30" is
                // shown as is. `getDepartureTime()` must not be null.
                infoHolder.departureTimeText.setText(travelInfo.getDepartureTime().equals("00:00") ||
                        travelInfo.getDepartureTime().isEmpty() ? "-" : travelInfo.getDepartureTime());
                infoHolder.dividerLine.setVisibility(View.VISIBLE);
                infoHolder.flightInfoLayout.setVisibility(View.VISIBLE);
            }


            // Non-expandable trips lose the more icon, and the card is given wrap-content height
            // with 20dp margins on all four sides.
            if (travelInfo.isExpandable()) {
                infoHolder.moreIcon.setVisibility(View.VISIBLE);
            } else {
                infoHolder.moreIcon.setVisibility(View.GONE);
                infoHolder.infoCard.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins((int) context.getResources().getDimension(R.dimen.common_20dp),
                        (int) context.getResources().getDimension(R.dimen.common_20dp),
                        (int) context.getResources().getDimension(R.dimen.common_20dp),
                        (int) context.getResources().getDimension(R.dimen.common_20dp));
                // The new params replace the card's old ones, so the height set on the old params
                // just above does not survive.
                infoHolder.infoCard.setLayoutParams(params);
            }

            // The icon is reset to the down arrow on every bind, so a recycled row never keeps
            // another state.
            infoHolder.moreIcon.setImageResource(R.drawable.ic_down_arrow);
            // The container is disabled, made non-clickable and given a transparent background, so
            // only the more icon reacts to taps.
            infoHolder.infoContainer.setClickable(false);
            infoHolder.infoContainer.setEnabled(false);
            infoHolder.infoContainer.setBackground(AppCompatResources.getDrawable(context, android.R.color.transparent));
            infoHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Runs only when a click listener was given, sets the icon to the down
                        // arrow again, then forwards the tap with a null view.
                        infoHolder.moreIcon.setImageResource(R.drawable.ic_down_arrow);
                        clickListener.onClick(null);
                    }
                }
            });


        } else if (holder instanceof TravelDetailViewHolder) {
            // Flight-leg rows parse their date with a different source pattern than trip rows, but
            // both produce "dd MMM yyyy".
            final TravelDetail travelDetail = (TravelDetail) items.get(holder.getAdapterPosition());
            detailHolder = (TravelDetailViewHolder) holder;

            detailHolder.fromText.setText(travelDetail.getFrom());
            detailHolder.toText.setText(travelDetail.getTo());
            detailHolder.airlineText.setText(travelDetail.getAirlineName());
            detailHolder.flightNoText.setText(travelDetail.getFlightNo());
            detailHolder.journeyDateText.setText(formatDate(travelDetail.getJourneyDate(),
                    context.getString(R.string.str_date_format_dd_MMM_yyyy), "dd MMM yyyy"));
            // Uses the same "00:00"-or-empty to "-" rule as trip rows.
            detailHolder.departureTimeText.setText(travelDetail.getDepartureTime().equals("00:00") ||
                    travelDetail.getDepartureTime().isEmpty() ? "-" : travelDetail.getDepartureTime());
            // The container is made non-clickable and visible on every bind, so recycled rows
            // cannot keep another state.
            detailHolder.detailContainer.setClickable(false);
            detailHolder.detailContainer.setVisibility(View.VISIBLE);
        } else if (holder instanceof PassengerViewHolder) {
            final TripPassenger passenger = (TripPassenger) items.get(holder.getAdapterPosition());
            passengerHolder = (PassengerViewHolder) holder;

            passengerHolder.passengerNameText.setText(passenger.getName());
            passengerHolder.statusText.setText(passenger.getStatus());
            passengerHolder.classText.setText(passenger.getTravelClass());

            // Visibility depends on which of status and class are filled. Both filled shows both
            // with the divider. An empty status hides the status and divider, and the class shows
            // only if it is non-empty. A filled status with an empty class shows the status alone.
            if (!passenger.getStatus().isEmpty() && !passenger.getTravelClass().isEmpty()) {
                passengerHolder.dividerLine.setVisibility(View.VISIBLE);
                passengerHolder.statusText.setVisibility(View.VISIBLE);
                passengerHolder.classText.setVisibility(View.VISIBLE);
                passengerHolder.statusLabelText.setVisibility(View.VISIBLE);
                passengerHolder.classLabelText.setVisibility(View.VISIBLE);
            } else if (passenger.getStatus().isEmpty()) {
                // A recycled row may have hidden the class, so it is shown or hidden here too.
                passengerHolder.dividerLine.setVisibility(View.GONE);
                passengerHolder.statusText.setVisibility(View.GONE);
                passengerHolder.statusLabelText.setVisibility(View.GONE);
                passengerHolder.classText.setVisibility(passenger.getTravelClass().isEmpty() ? View.GONE : View.VISIBLE);
                passengerHolder.classLabelText.setVisibility(passenger.getTravelClass().isEmpty() ? View.GONE : View.VISIBLE);
            } else if (passenger.getTravelClass().isEmpty()) {
                passengerHolder.dividerLine.setVisibility(View.GONE);
                passengerHolder.statusText.setVisibility(View.VISIBLE);
                passengerHolder.statusLabelText.setVisibility(View.VISIBLE);
                passengerHolder.classText.setVisibility(View.GONE);
                passengerHolder.classLabelText.setVisibility(View.GONE);
            } else {
                passengerHolder.dividerLine.setVisibility(View.GONE);
                passengerHolder.statusText.setVisibility(View.GONE);
                passengerHolder.classText.setVisibility(View.GONE);
                passengerHolder.statusLabelText.setVisibility(View.GONE);
                passengerHolder.classLabelText.setVisibility(View.GONE);
            }

            // Joins the `str_passenger` string, a space and the passenger number; with that string
            // "Passenger" and number 2 this gives "Passenger 2".
            passengerHolder.passengerLabelText.setText(String.format(
                    context.getString(R.string.str_passenger) + " %s", passenger.getPassengerNo()));
            // A count of exactly 1 takes `str_bag`, and any other count, including 0, takes
            // `str_bags`. The count must be a whole-number string, or `Integer.parseInt` throws.
            passengerHolder.bagCountText.setText(String.format("%s %s", passenger.getBagCount(),
                    Integer.parseInt(passenger.getBagCount()) == 1 ? context.getString(R.string.str_bag)
                            : context.getString(R.string.str_bags)));
            // The weight string is parsed as a double and passed through the shared decimal
            // formatter, then the unit is added after a space.
            passengerHolder.bagWeightText.setText(CommonUtils.getInstance().
                    formatDecimal(Double.parseDouble(passenger.getBagWeight())) + " " + passenger.getWeightUnit());

            // Both the count and the weight text are hidden only when the count is 0 and the
            // weight is 0, for example "0" and "0.0". A single zero, such as no bags but a weight
            // of 5, keeps both visible.
            if (Integer.parseInt(passenger.getBagCount()) == 0
                    && Double.parseDouble(passenger.getBagWeight()) == 0) {
                passengerHolder.bagCountText.setVisibility(View.GONE);
                passengerHolder.bagWeightText.setVisibility(View.GONE);
            } else {
                passengerHolder.bagCountText.setVisibility(View.VISIBLE);
                passengerHolder.bagWeightText.setVisibility(View.VISIBLE);
            }

        } else if (holder instanceof BaggageViewHolder) {
            final BaggageInfo baggage = (BaggageInfo) items.get(holder.getAdapterPosition());
            baggageHolder = (BaggageViewHolder) holder;
            // Builds the weight line as a coloured weight span followed by plain limit and unit
            // text.
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            baggageHolder.bagNameText.setText(baggage.getBagName());
            // A non-empty alias is shown as "- " plus the alias, and an empty one clears the field
            // so a recycled row shows nothing.
            if(!baggage.getAlias().isEmpty()) {
                baggageHolder.bagAliasText.setText(String.format("- %s", baggage.getAlias()));
            } else {
                baggageHolder.bagAliasText.setText("");
            }
            baggageHolder.bagTypeText.setText(baggage.getBagType());


            SpannableString ss1 = new SpannableString(CommonUtils.getInstance().
                    formatDecimal(Double.parseDouble(baggage.getWeight())));
            // A selected bag shows the divider, marks the container selected and uses the primary
            // colour for the weight and amount. An unselected bag uses black for the weight and
            // green for the amount.
            if (baggage.isSelected()) {
                baggageHolder.dividerLine.setVisibility(View.VISIBLE);
                baggageHolder.baggageContainer.setSelected(true);
                baggageHolder.extraAmountText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ss1.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                        0, ss1.length(), 0);

            } else {
                baggageHolder.dividerLine.setVisibility(View.GONE);
                baggageHolder.baggageContainer.setSelected(false);
                baggageHolder.extraAmountText.setTextColor(context.getResources().getColor(R.color.green));
                ss1.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black)),
                        0, ss1.length(), 0);
            }

            // The extra amount wins over the additional charge, and either non-zero value marks
            // the container selected and colours the amount primary, even for unselected bags. For
            // example, extra "0" and charge "15" show the currency symbol plus "15.0". An empty
            // currency falls back to "USD".
            if (Double.parseDouble(baggage.getExtraAmount()) != 0) {
                baggageHolder.extraAmountText.setText(String.format("%s %s",
                        SystemUtils.getCurrencySymbol(!baggage.getCurrency().isEmpty() ? baggage.getCurrency() : "USD"),
                        String.valueOf(Double.parseDouble(baggage.getExtraAmount()))));
                baggageHolder.extraAmountText.setVisibility(View.VISIBLE);
                baggageHolder.baggageContainer.setSelected(true);
                baggageHolder.extraAmountText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else if (Double.parseDouble(baggage.getAdditionalCharge()) != 0) {
                baggageHolder.extraAmountText.setText(String.format("%s %s",
                        SystemUtils.getCurrencySymbol(!baggage.getCurrency().isEmpty() ? baggage.getCurrency() : "USD"),
                        String.valueOf(Double.parseDouble(baggage.getAdditionalCharge()))));
                baggageHolder.extraAmountText.setVisibility(View.VISIBLE);
                baggageHolder.baggageContainer.setSelected(true);
                baggageHolder.extraAmountText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                // With both amounts zero the amount is hidden, and the container's selected state
                // stays as set from `isSelected()`.
                baggageHolder.extraAmountText.setVisibility(View.GONE);
            }

            ssb.append(ss1);
            // A limit of "-1" means no limit is shown, only the weight and unit. Otherwise the
            // line is the weight, "/", the formatted limit and the unit. The limit must be a
            // whole-number string for `Integer.parseInt`.
            if (!baggage.getWeightLimit().equals("-1")) {
                ssb.append("/" + CommonUtils.getInstance().
                        formatDecimal(Integer.parseInt(baggage.getWeightLimit())) + " " + baggage.getWeightUnit());
            } else {
                ssb.append(" " + baggage.getWeightUnit());
            }

            // `BufferType.SPANNABLE` keeps the colour span on the weight part.
            baggageHolder.bagWeightText.setText(ssb, TextView.BufferType.SPANNABLE);


            //listener to the adapter item
            if (mode == 1) {
                baggageHolder.closeIcon.setVisibility(View.VISIBLE);
                // The position is read when the tap happens, not when the row was bound, so it
                // matches the row's place at that moment. The trip, passenger and bag ids identify
                // the bag to the listener.
                baggageHolder.closeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDataReceived(holder.getAdapterPosition(), baggage.getTravelId(),
                                    baggage.getPassengerId(), baggage.getBaggageId());
                        }
                    }
                });

                // Tapping the container hands the whole `BaggageInfo` to the listener.
                baggageHolder.baggageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onEvent(baggage);
                        }
                    }
                });
            } else {
                baggageHolder.closeIcon.setVisibility(View.GONE);
            }

        } else if (holder instanceof AddBaggageViewHolder) {
            final AddBaggageInfo addBaggage = (AddBaggageInfo) items.get(holder.getAdapterPosition());
            addBaggageHolder = (AddBaggageViewHolder) holder;


            // Outside mode 1 the link is hidden, though its click handler below is still attached.
            if (mode == 1) {
                addBaggageHolder.addBaggageText.setVisibility(View.VISIBLE);
            } else {
                addBaggageHolder.addBaggageText.setVisibility(View.GONE);
            }

            addBaggageHolder.addBaggageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Sends the trip and passenger ids that the new bag would belong to.
                        listener.onValueChanged(addBaggage.getTravelId(), addBaggage.getPassengerId());
                    }
                }
            });
        }
    }

    /**
     * formats the given data to specified format
     */
    private String formatDate(String data, String currentFormat, String requiredFormat) {
        // `Locale.ENGLISH` makes month names parse and format the same way whatever the device
        // language is.
        SimpleDateFormat parser = new SimpleDateFormat(currentFormat, Locale.ENGLISH);
        String formattedDate = null;

        SimpleDateFormat formatter = new SimpleDateFormat(requiredFormat, Locale.ENGLISH);
        try {
            // On a `ParseException` the trace is printed and null is returned.
            Date date = parser.parse(data);
            formattedDate = formatter.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * The id equals the position, so an item's id changes whenever rows before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The count includes every item, even those whose view type is -1.
        return items.size();
    }

    /**
     * Holds only the arrow image, whose drawable and tap handler are set on each bind.
     */
    private class ArrowViewHolder extends RecyclerView.ViewHolder {
        private ImageView arrowView;

        ArrowViewHolder(View itemView) {
            super(itemView);
            arrowView = itemView.findViewById(R.id.ivArrow);

        }
    }

    /**
     * The more icon, container and card are changed only by the trip-row branch of
     * `onBindViewHolder`.
     */
    private class TravelInfoViewHolder extends RecyclerView.ViewHolder {
        private CustomTextView fromText, toText, flightNoText, journeyDateText, departureTimeText,
                airlineText;
        private ImageView moreIcon;
        private RelativeLayout infoContainer;
        private CardView infoCard;
        private LinearLayout flightInfoLayout;
        /**
         * The flight-info divider, hidden together with the flight fields for multi-flight trips.
         */
        private View dividerLine;

        TravelInfoViewHolder(View itemView) {
            super(itemView);
            fromText = itemView.findViewById(R.id.tvFrom);
            toText = itemView.findViewById(R.id.tvTo);
            flightNoText = itemView.findViewById(R.id.tvFlightNo);
            journeyDateText = itemView.findViewById(R.id.tvJourneyDate);
            departureTimeText = itemView.findViewById(R.id.tvDepartureTime);
            airlineText = itemView.findViewById(R.id.tvAirLineName);
            moreIcon = itemView.findViewById(R.id.ivMore);
            infoContainer = itemView.findViewById(R.id.rlTravelDetail);
            infoCard = itemView.findViewById(R.id.cvTravelInfo);
            flightInfoLayout = itemView.findViewById(R.id.llFlightInfo);
            dividerLine = itemView.findViewById(R.id.vLine2);
        }
    }

    /**
     * Holds no card or icon, so flight legs cannot expand.
     */
    private class TravelDetailViewHolder extends RecyclerView.ViewHolder {
        CustomTextView fromText, toText, flightNoText, journeyDateText, departureTimeText,
                airlineText;
        RelativeLayout detailContainer;

        TravelDetailViewHolder(View itemView) {
            super(itemView);
            fromText = itemView.findViewById(R.id.tvFrom);
            toText = itemView.findViewById(R.id.tvTo);
            airlineText = itemView.findViewById(R.id.tvAirLineName);
            flightNoText = itemView.findViewById(R.id.tvFlightNo);
            journeyDateText = itemView.findViewById(R.id.tvJourneyDate);
            departureTimeText = itemView.findViewById(R.id.tvDepartureTime);
            detailContainer = itemView.findViewById(R.id.rlTravelDetail);
        }
    }

    /**
     * Labels and values are separate views, so status and class can each be hidden along with
     * their labels.
     */
    private class PassengerViewHolder extends RecyclerView.ViewHolder {
        private CustomTextView passengerNameText, statusText, classText, statusLabelText,
                classLabelText, bagCountText, bagWeightText, passengerLabelText;
        /**
         * Shown only when both status and class are present.
         */
        private View dividerLine;

        PassengerViewHolder(View itemView) {
            super(itemView);
            passengerNameText = itemView.findViewById(R.id.tvPassengerName);
            statusText = itemView.findViewById(R.id.tvStatus);
            classText = itemView.findViewById(R.id.tvClass);
            statusLabelText = itemView.findViewById(R.id.tvStatusLabel);
            classLabelText = itemView.findViewById(R.id.tvClassLabel);
            bagCountText = itemView.findViewById(R.id.tvBagCount);
            bagWeightText = itemView.findViewById(R.id.tvBagWeight);
            passengerLabelText = itemView.findViewById(R.id.tvPassengerLabel);
            dividerLine = itemView.findViewById(R.id.vLine3);

        }
    }

    /**
     * The container's selected state is set on every bind, from the bag's selection and its
     * charges.
     */
    private class BaggageViewHolder extends RecyclerView.ViewHolder {
        private CustomTextView bagNameText, bagWeightText, bagTypeText, extraAmountText, bagAliasText;
        private RelativeLayout baggageContainer;
        private ImageView closeIcon;
        private View dividerLine;


        BaggageViewHolder(View itemView) {
            super(itemView);
            bagNameText = itemView.findViewById(R.id.tvBagName);
            bagWeightText = itemView.findViewById(R.id.tvBagWeight);
            bagTypeText = itemView.findViewById(R.id.tvBagType);
            extraAmountText = itemView.findViewById(R.id.tvExtraAmt);
            bagAliasText = itemView.findViewById(R.id.tvBagAlias);
            baggageContainer = itemView.findViewById(R.id.rlBaggageContainer);
            dividerLine = itemView.findViewById(R.id.vLine2);
            closeIcon = itemView.findViewById(R.id.ivClose);
        }
    }

    /**
     * Holds only the link text, whose visibility depends on `mode`.
     */
    private class AddBaggageViewHolder extends RecyclerView.ViewHolder {
        private CustomTextView addBaggageText;

        AddBaggageViewHolder(View itemView) {
            super(itemView);
            addBaggageText = itemView.findViewById(R.id.tvAddBaggage);

        }
    }
}
