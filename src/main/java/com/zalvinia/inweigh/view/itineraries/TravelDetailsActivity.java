/*
 * Shows one itinerary's details as a RecyclerView list and lets the user weigh or delete bags and
 * delete the whole itinerary. Every server call goes through one WebServiceHandler, and replies
 * come back as Handler messages to handleMessage, which switches on msg.what to fill the list,
 * show an error or reload. The visible list lives in items, and toggleExpanded swaps the summary
 * row at position 0 for its TravelDetail legs plus an "arrow" row, and back again. Reloads run
 * through loadItinerary and can be started by the retry button, by a RESULT_OK from a started
 * screen, or by dismissing the dialog for message 31.
 */
package com.zalvinia.inweigh.view.itineraries;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.adapter.TravelDetailsAdapter;
import com.zalvinia.inweigh.listeners.DataListener;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.ProgressView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.model.BaggageInfo;
import com.zalvinia.inweigh.model.TravelDetail;
import com.zalvinia.inweigh.model.TravelInfo;
import com.zalvinia.inweigh.model.TripPassenger;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.weigh.WeighBagActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Handler.Callback so the Handler given to apiRequester routes each reply to
 * handleMessage on the thread that created that Handler, which is the main thread here.
 */
public class TravelDetailsActivity extends InweighBaseActivity implements Handler.Callback {

    //toolbar
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private RelativeLayout retryContainer;
    private CustomTextView errorText;
    private CustomButton retryButton;
    /**
     * Rows the adapter draws. toggleExpanded and reloads change this list in place and then call
     * the adapter's notify methods.
     */
    private List<Object> items;
    /**
     * Rows as received from the server. toggleExpanded reads index 0 as the TravelInfo summary
     * whose legs it inserts or removes.
     */
    private List<Object> allItems;
    private TravelDetailsAdapter adapter;
    private String travelId = "";
    private String routeType = "";
    private int pendingDeletePosition = -1;
    /**
     * Stays -1 until it is read from the intent. Bundle.getInt yields 0 if the extra is absent.
     */
    private int itineraryType = -1;
    /**
     * True while a load is pending. onCreateOptionsMenu hides the delete item while this is set.
     */
    private boolean loading = true;
    /**
     * True when the summary row is shown and its legs are hidden, so the next toggleExpanded
     * expands.
     */
    private boolean collapsed = false;
    private WebServiceHandler apiRequester;
    private ProgressView loader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_details);
        trackScreen(getClass().getSimpleName());

        //toolbar
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.rvTravelDetails);
        retryContainer = findViewById(R.id.rlRetryContainer);
        errorText = findViewById(R.id.tvErrorText);
        retryButton = findViewById(R.id.btnRetry);
        loader = findViewById(R.id.pb_loader);

        //setting up toolbar
        toolbar.setTitle(R.string.str_travel_details);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);


        setSupportActionBar(toolbar);
        // The back arrow is tinted black with SRC_ATOP so it matches the black title and subtitle
        // set above.
        Drawable upArrow = android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if (upArrow != null) {
            upArrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without extras the activity stops here: no lists, requester or adapter are created,
        // nothing is loaded, and the retry button gets no listener.
        if (getIntent().getExtras() == null)
            return;
        travelId = getIntent().getExtras().getString("travelId");
        routeType = getIntent().getExtras().getString("route_type");
        itineraryType = getIntent().getExtras().getInt("itineraryType");
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        apiRequester = new WebServiceHandler(this);
        // This Handler is created on the main thread, so replies reach this activity's
        // handleMessage there.
        apiRequester.addHandler(new Handler(this));
        loadItinerary();

        adapter = new TravelDetailsAdapter(this, items, itineraryType, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpanded(true);
            }
        }, new DataListener() {
            @Override
            public void onValueChanged(String travelId, String passengerId) {
                // Weighing is refused with an error dialog while baggage tracking is on.
                if (!CustomInweighApplication.getApplicationInstance().getBaggageTracking()) {
                    Intent intent = new Intent(TravelDetailsActivity.this, WeighBagActivity.class);
                    intent.putExtra("travel_id", travelId);
                    intent.putExtra("passenger_id", passengerId);
                    intent.putExtra("bagCount", getBagCount(passengerId));
                    // The label number is one past the current count, so a passenger with 2 bags
                    // gets the baggage string followed by 3.
                    intent.putExtra("baggageNo", getString(R.string.str_baggage) + " " + (getBagCount(passengerId) + 1));
                    // Baggage type 2 is passed as checkInCount and type 1 as carryOnCount.
                    intent.putExtra("checkInCount", countBagsOfType(passengerId, 2));
                    intent.putExtra("carryOnCount", countBagsOfType(passengerId, 1));
                    intent.putExtra("routeType", routeType);
                    // For route type 3 the route id comes from the first visible row. That row is
                    // the TravelInfo summary when collapsed, the first TravelDetail leg when
                    // expanded, and the id is 0 otherwise.
                    if (routeType.equals(String.valueOf(3)))
                        intent.putExtra("routeId", items.get(0) instanceof TravelInfo ? ((TravelInfo) items.get(0)).getRouteId() : items.get(0) instanceof TravelDetail ? ((TravelDetail) items.get(0)).getRouteId() : "0");
                    // Request code 632 makes onActivityResult reload the itinerary when this
                    // screen returns RESULT_OK.
                    startActivityForResult(intent, 632);
                } else
                    CommonUtils.getInstance().showErrorDialog(TravelDetailsActivity.this, getString(R.string.msg_turn_off_track_baggage_to_continue_weigh_bag));
            }

            @Override
            public void onDataReceived(final int position, final String travelId, final String passengerId, final String baggageId) {
                // The bag is deleted only after the user confirms, and cancel does nothing.
                CommonUtils.getInstance().showAlertDialog(TravelDetailsActivity.this, getString(R.string.str_delete_baggage), getString(R.string.msg_do_you_want_to_delete),
                        getString(R.string.str_delete), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pendingDeletePosition = position;
                               deleteBaggage(travelId,passengerId,baggageId);
                            }
                        }, getString(R.string.str_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

            }

            @Override
            public void onEvent(BaggageInfo baggageInfo) {

            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadItinerary();
            }
        });

    }

    /**
     * Sends request 30 with the device params plus the user, travel, passenger and baggage ids.
     * The reply comes back through handleMessage.
     */
    private void deleteBaggage(String travelId, String passengerId, String baggageId) {
        // Any exception thrown while building params or dispatching is caught and ignored. This
        // includes a first row that is not a TravelInfo for route type 3, and in that case nothing
        // is sent and no message appears.
        try {
            HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
            params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
            params.put("travel_id", travelId);
            params.put("passenger_id", passengerId);
            params.put("baggage_id", baggageId);
            // The summary stays first in allItems, also while its legs are expanded.
            if (routeType.equals(String.valueOf(3)))
                params.put("route_id", ((TravelInfo) allItems.get(0)).getRouteId());
            apiRequester.dispatchRequest(30, params,null);
        } catch (Exception err) {

        }

    }

    /**
     * Returns the baggage list size of the first passenger row in items whose id matches, or 0
     * when none matches. Only the visible rows are searched.
     */
    private int getBagCount(String passengerId) {
        for (int x = 0; x < items.size(); x++) {
            if (items.get(x) instanceof TripPassenger) {
                TripPassenger passenger = (TripPassenger) items.get(x);
                if (passenger.getPassengerId().equals(passengerId))
                    return passenger.getBaggageList().size();
            }
        }
        return 0;
    }

    /**
     * Unlike getBagCount, this sums over every matching passenger row. Bags with a null or empty
     * type are skipped, and a non-numeric type makes Integer.parseInt throw NumberFormatException
     * out of this method. Example: the types "2", "1", "2", "" counted for type 2 give 2.
     */
    private int countBagsOfType(String passengerId, int type) {
        int count = 0;
        for (int x = 0; x < items.size(); x++) {
            if (items.get(x) instanceof TripPassenger) {
                TripPassenger passenger = (TripPassenger) items.get(x);
                if (passenger.getPassengerId().equals(passengerId)) {
                    ArrayList<BaggageInfo> baggageInfoList = passenger.getBaggageList();
                    for (int y = 0; y < baggageInfoList.size(); y++) {
                        if (baggageInfoList.get(y).getBaggageType() != null && !baggageInfoList.get(y).getBaggageType().isEmpty() && Integer.parseInt(baggageInfoList.get(y).getBaggageType()) == type)
                            count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Sends request 48 with only the device params, the user id and the travel id.
     */
    private void deleteItinerary() {
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("travel_id", travelId);
        apiRequester.dispatchRequest(48, params,null);
    }

    /**
     * Marks loading, hides the list and the retry panel, and shows the loader before sending
     * request 17. As a result the delete item stays hidden until message 18 arrives.
     */
    private void loadItinerary() {
        loading = true;
        invalidateOptionsMenu();
        loader.setVisibility(View.VISIBLE);
        retryContainer.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("itinerary_id", travelId);
        params.put("route_type", routeType);
        apiRequester.dispatchRequest(17, params,null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what picks the outcome. msg.obj holds the rows for 18 and a message text for the
        // other cases.
        switch (msg.what) {
            case 50:
            case -1:
                String errorMessage = (String) msg.obj;
                showError(errorMessage);
                break;
            case 18:
                // msg.obj is cast unchecked. toggleExpanded later casts allItems.get(0) to
                // TravelInfo, so the first row must be one.
                List<Object> rows = (List<Object>) msg.obj;
                items.clear();
                items.addAll(rows);
                allItems.addAll(rows);
                // Forcing collapsed to false makes toggleExpanded take its collapse branch, so a
                // fresh load always starts with every TravelDetail row removed. With fromClick
                // false no summary row is inserted and any "arrow" entry stays.
                collapsed = false;
                toggleExpanded(false);
                loading = false;
                invalidateOptionsMenu();
                // A full notifyDataSetChanged follows the partial notifications from
                // toggleExpanded so the adapter resyncs with the rebuilt list.
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                break;
            case 49:
                // When this dialog closes, the activity finishes with RESULT_OK, so the caller
                // sees success.
                CommonUtils.getInstance().showErrorDialogWithListener(this, String.valueOf(msg.obj), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        Intent output = new Intent();
                        setResult(RESULT_OK, output);
                        finish();
                    }
                });

                break;
            case 19:
                showError((String) msg.obj);
                break;
            case 32:
                CommonUtils.getInstance().showErrorDialog(this, String.valueOf(msg.obj));
                break;
            case 31:
                // For 31 the itinerary is reloaded once the dialog is dismissed.
                CommonUtils.getInstance().showErrorDialogWithListener(this, String.valueOf(msg.obj), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadItinerary();
                    }
                });
                break;
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }

    /**
     * Example with three legs: expanding turns [summary, p1, ...] into [leg0, leg1, leg2, "arrow",
     * p1, ...]. A click collapse then removes the legs and the arrow and puts the summary back at
     * 0.
     */
    private void toggleExpanded(boolean fromClick) {
        TravelInfo travelInfo = (TravelInfo) allItems.get(0);
        //expand
        if (collapsed) {
            // Assumes position 0 holds the summary row, which a click collapse puts there.
            items.remove(0);
            adapter.notifyItemRemoved(0);
            for (int x = 0; x < travelInfo.getTravelDetails().size(); x++) {
                items.add(x, travelInfo.getTravelDetails().get(x));
                adapter.notifyItemInserted(x);
            }
            // The arrow row goes right after the last leg, at the index equal to the leg count.
            items.add(((TravelInfo) allItems.get(0)).getTravelDetails().size(), "arrow");
            adapter.notifyItemInserted(((TravelInfo) allItems.get(0)).getTravelDetails().size());
            collapsed = false;
            Handler handler = new Handler();
            // The scroll is posted to the main thread queue, so it runs after this method and its
            // insert notifications have finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            });
        }
        //collapse
        else {
            for (int x = 0; x < items.size(); x++) {
                // Only removes "arrow" when called with fromClick true, i.e. from the row click,
                // not from a load.
                if ((items.get(x) instanceof TravelDetail) || (fromClick && items.get(x) instanceof String && items.get(x).equals("arrow"))) {
                    items.remove(x);
                    // Stepping x back keeps the element that shifted into index x from being
                    // skipped.
                    x--;
                }
            }
            if (fromClick)
                items.add(0, allItems.get(0));
            // One range notice covers leg-count positions starting at 0. The load path follows it
            // with notifyDataSetChanged.
            adapter.notifyItemRangeRemoved(0, travelInfo.getTravelDetails().size());
            collapsed = true;
        }
    }

    /**
     * Replaces the list and the loader with the retry panel showing the message. loading stays
     * true, so the delete item remains hidden.
     */
    private void showError(String errorMessage) {
        errorText.setText(errorMessage);
        recyclerView.setVisibility(View.GONE);
        retryContainer.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent out) {
        super.onActivityResult(requestCode, resultCode, out);

        switch (requestCode) {
            case 632:
            // Either request code reloads only on RESULT_OK, and other results leave the list as
            // it is.
            case 633:
                if (resultCode == RESULT_OK) {
                    loadItinerary();
                }
                break;
        }
    }

    /**
     * The delete item is inflated only after a successful load and never for route type 3. The
     * invalidateOptionsMenu calls in loadItinerary and handleMessage make this method run again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!loading && !routeType.equals(String.valueOf(3)))
            getMenuInflater().inflate(R.menu.menu_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.mDelete:
                // Deletes the whole itinerary only after confirmation, and handleMessage handles
                // the reply.
                CommonUtils.getInstance().showAlertDialog(this, getString(R.string.str_delete_alert), getString(R.string.str_do_you_want_to_delete_itinerary), getString(R.string.str_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteItinerary();
                    }
                }, getString(R.string.str_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                break;
        }
        // Returns true for every item, including items not handled above.
        return true;
    }
}
