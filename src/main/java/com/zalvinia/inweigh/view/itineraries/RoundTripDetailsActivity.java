/*
 * Shows the trips of a round-trip itinerary as a list and, depending on the from extra, either
 * lets the user complete each trip in order or opens a trip's travel details. loadDetails sends
 * request 6, and handleMessage fills two parallel lists. items is what the adapter displays and
 * changes as the first trip is expanded into its segments or collapsed; originalItems keeps the
 * response order. When origin is 2, a finished AddItineraryDetails screen marks its trip complete,
 * and the activity then finishes once every trip is complete or reloads. Otherwise a menu entry
 * deletes the itinerary through a second web client.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.adapter.TravelInfoAdapter;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.ProgressView;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.model.Trip;
import com.zalvinia.inweigh.model.TravelDetail;
import com.zalvinia.inweigh.service.ItineraryWebService;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class RoundTripDetailsActivity extends InweighBaseActivity implements Handler.Callback {

    private ProgressView progressLoader;
    private RelativeLayout retryContainer;
    private CustomTextView errorText;
    private CustomButton retryButton;

    private RecyclerView detailsList;
    private TravelInfoAdapter adapter;
    /**
     * Rows are of mixed type: Trip, the first trip's TravelDetail segments, the "arrow" marker
     * and, when origin is 2, a trailing prompt string.
     */
    private ArrayList<Object> items;
    /**
     * Mirrors the response plus the prompt; toggleTripSegments reads the first trip and its
     * segments from here, not from items.
     */
    private ArrayList<Object> originalItems;

    private ItineraryWebService apiClient;
    private WebServiceHandler dataApiClient;

    private Toolbar toolbar;

    private String itineraryId = "";
    /**
     * origin 2 selects the completion flow; any other value selects the read-only flow with a
     * delete menu.
     */
    private int origin, itineraryType;
    /**
     * Stays -1 until a Trip row is tapped; onActivityResult and allTripsComplete rely on it having
     * been set.
     */
    private int selectedPosition = -1;
    /**
     * Keeps the delete menu hidden until the first details reply arrives.
     */
    private boolean loading = true;
    /**
     * True while the first trip shows as a single row; each branch of toggleTripSegments sets it
     * to the opposite state.
     */
    private boolean segmentsCollapsed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_round_trip_details);

        trackScreen(getClass().getSimpleName());
        toolbar = findViewById(R.id.toolbar);
        retryContainer = findViewById(R.id.rlRetryContainer);

        progressLoader = findViewById(R.id.pb_loader);
        errorText = findViewById(R.id.tvErrorText);
        retryButton = findViewById(R.id.btnRetry);

        toolbar = findViewById(R.id.toolbar);
        detailsList = findViewById(R.id.rvRoundTripDetails);

        toolbar.setTitle(R.string.str_round_trip);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);

        setSupportActionBar(toolbar);
        Drawable backArrow = android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if (backArrow != null) {
            backArrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });



        // Without extras, setup stops here: no lists, adapter, clients or retry listener are
        // created and nothing is requested.
        if (getIntent().getExtras() == null)
            return;

        items = new ArrayList<>();
        originalItems = new ArrayList<>();

        itineraryId = getIntent().getExtras().getString("itinerary_id");
        origin = getIntent().getExtras().getInt("from");
        itineraryType = getIntent().getExtras().getInt("itineraryType");

        adapter = new TravelInfoAdapter(this, items, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the adapter's toggle view expands or collapses the first trip.
                toggleTripSegments(true);
            }
        }, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                if (items.get(position) instanceof Trip) {
                    Trip item = (Trip) items.get(position);
                    selectedPosition = position;
                    if (origin == 2) {
                        // A trip may be opened only from the first row or when the row above it is
                        // done; see isPreviousTripComplete.
                        if (position == 0 || isPreviousTripComplete(position)) {
                            Bundle bundle = new Bundle();
                            Intent addItineraryIntent = new Intent(RoundTripDetailsActivity.this, AddItineraryDetails.class);
                            bundle.putInt("type", 2);
                            bundle.putString("id", item.getId());
                            bundle.putString("route_type", String.valueOf(3));
                            bundle.putInt("trip_type", 1);
                            bundle.putString("is_end", String.valueOf(((Trip) items.get(position)).isEnd()));
                            // Row 0 reopens the first trip in edit mode once that trip is
                            // completed.
                            if (selectedPosition == 0 && ((Trip) originalItems.get(0)).isCompleted()) {
                                bundle.putString("is_edit", "1");
                            }
                            // items.size() - 2 is the row just above the trailing prompt. For it,
                            // the first trip's first-segment travelFrom and last-segment time and
                            // date are passed. With four rows and two segments, selecting row 2
                            // sends segment 0's travelFrom and segment 1's time and date; with no
                            // segments, the first trip's own time and date are used.
                            if (selectedPosition == items.size() - 2 && !((Trip) originalItems.get(0)).getSegments().isEmpty()) {
                                bundle.putString("trip_end_id", ((TravelDetail) ((Trip) originalItems.get(0)).getSegments().get(0)).getTravelFrom());
                                bundle.putString("trip_end_time", ((TravelDetail) ((Trip) originalItems.get(0)).getSegments().get(((Trip) originalItems.get(0)).getSegments().size() - 1)).getTime());
                                bundle.putString("trip_end_date", ((TravelDetail) ((Trip) originalItems.get(0)).getSegments().get(((Trip) originalItems.get(0)).getSegments().size() - 1)).getDate());
                            } else if (selectedPosition == items.size() - 2 && ((Trip) originalItems.get(0)).getSegments().isEmpty()) {
                                bundle.putString("trip_end_time", ((Trip) originalItems.get(0)).getTime());
                                bundle.putString("trip_end_date", ((Trip) originalItems.get(0)).getDate());
                            }
                            addItineraryIntent.putExtras(bundle);
                            startActivityForResult(addItineraryIntent, 3466);
                        } else {
                            CommonUtils.getInstance().showErrorDialog(RoundTripDetailsActivity.this, getString(R.string.msg_complete_above_trip));
                        }
                    } else {
                        // Outside the completion flow, a tap only opens the trip's travel details.
                        Intent i = new Intent(RoundTripDetailsActivity.this, TravelDetailsActivity.class);
                        i.putExtra("travelId", item.getId());
                        i.putExtra("route_type", item.getRouteType());
                        // A trip with an empty itineraryType falls back to the value passed to
                        // this activity.
                        i.putExtra("itineraryType", item.getItineraryType().isEmpty() ? itineraryType : Integer.parseInt(item.getItineraryType()));
                        startActivity(i);
                    }

                }
            }
        }, origin);
        detailsList.setItemAnimator(new DefaultItemAnimator());

        apiClient = new ItineraryWebService(this);
        apiClient.addHandler(new Handler(this));

        // Both clients report to this activity, so handleMessage sees 7 for details, 49 for delete
        // success, and -1, 3, 8 or 50 for errors.
        dataApiClient = new WebServiceHandler(this);
        dataApiClient.addHandler(new Handler(this));

        detailsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The first load runs before the retry listener is set; each retry hides the list and
        // error and shows the loader before reloading.
        loadDetails();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryContainer.setVisibility(View.GONE);
                detailsList.setVisibility(View.GONE);
                progressLoader.setVisibility(View.VISIBLE);
                loadDetails();
            }
        });

    }


    private void deleteItinerary() {
        HashMap<String, String> param = CommonUtils.getInstance().getDeviceParams(this);
        param.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        param.put("travel_id", itineraryId);
        // Request 48 goes through the second client; its reply arrives as 49 on success or 50 on
        // error.
        dataApiClient.dispatchRequest(48, param, null);
    }

    private void loadDetails() {
        // Marks a load in progress; onCreateOptionsMenu reads this when the menu is next rebuilt.
        loading = true;
        HashMap<String, String> param = CommonUtils.getInstance().getDeviceParams(this);
        param.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        param.put("itinerary_id", itineraryId);
        param.put("module_type", origin == 2 ? "1" : "2");
        apiClient.sendRequest(6, param, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case -1:
            case 3:
            case 8:
            case 50:
                showError((String) msg.obj);
                break;
            // Both lists are refilled from the same response list, so they hold the same Trip
            // objects. The prompt is appended to both so their indexes match before any expansion.
            case 7:
                loading = false;
                items.clear();
                originalItems.clear();
                items.addAll((ArrayList<Object>) msg.obj);
                originalItems.addAll((ArrayList<Object>) msg.obj);
                if (origin == 2) {
                    items.add(getString(R.string.msg_click_to_confirm_onward_return));
                    originalItems.add(getString(R.string.msg_click_to_confirm_onward_return));
                }
                adapter.notifyDataSetChanged();
                // Rebuilds the menu now that loading is false, so the delete entry can appear.
                invalidateOptionsMenu();
                // With segmentsCollapsed false, this takes the collapse branch and drops segment
                // rows from the fresh list before it is shown.
                if (origin == 2)
                    toggleTripSegments(false);

                detailsList.setAdapter(adapter);
                progressLoader.setVisibility(View.GONE);
                retryContainer.setVisibility(View.GONE);
                detailsList.setVisibility(View.VISIBLE);
                break;

            case 49:
                // On delete success the server's message is shown first, and the caller gets
                // RESULT_OK only once that dialog is dismissed.
                CommonUtils.getInstance().showErrorDialogWithListener(RoundTripDetailsActivity.this, String.valueOf(msg.obj), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        Intent i = new Intent();
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });

                break;
        }
        // Returning true marks every message as consumed.
        return true;
    }

    private void showError(String errorMsg) {
        progressLoader.setVisibility(View.GONE);
        detailsList.setVisibility(View.GONE);
        errorText.setText(errorMsg);
        retryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a position of at least 1. With rows [seg0, seg1, "arrow", trip] and position 3, the
     * row above is the marker, so seg1's completion decides; any other kind of row above yields
     * false.
     */
    private boolean isPreviousTripComplete(int position) {
        if (items.get(position - 1) instanceof Trip)
            return ((Trip) items.get(position - 1)).isCompleted();
        if (items.get(position - 1) instanceof String && (items.get(position - 2) instanceof TravelDetail))
            return ((TravelDetail) items.get(position - 2)).isCompleted();

        return false;
    }

    // Expands the first trip into its segments, or collapses the segments back into the trip row
    private void toggleTripSegments(boolean toggle) {
        // Expanding removes row 0 and inserts the segments, then the marker, in its place.
        // Collapsing removes every TravelDetail row, and with toggle also the marker, then puts
        // the first trip back at row 0. With toggle false, as after a load, the marker is kept and
        // the trip is not re-added.
        Trip item = (Trip) originalItems.get(0);
        if (segmentsCollapsed) {
            items.remove(0);
            adapter.notifyItemRemoved(0);

            for (int i = 0; i < item.getSegments().size(); i++) {
                items.add(i, item.getSegments().get(i));
                adapter.notifyItemInserted(i);
            }
            items.add(item.getSegments().size(), "arrow");
            adapter.notifyItemInserted(item.getSegments().size());
            segmentsCollapsed = false;
            // The scroll is posted so it runs after the current message, once the inserts above
            // have been reported to the adapter.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    detailsList.scrollToPosition(0);
                }
            });
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof TravelDetail) {
                    items.remove(i);
                    i--;
                } else if (toggle && ((items.get(i) instanceof String) && items.get(i).equals("arrow"))) {
                    items.remove(i);
                    i--;
                }
            }
            if (toggle)
                items.add(0, originalItems.get(0));
            adapter.notifyItemRangeRemoved(0, item.getSegments().size());
            segmentsCollapsed = true;
        }
    }

    /**
     * Returns false only when the row at selectedPosition in originalItems is a Trip and some Trip
     * there is not completed, and true in every other case. selectedPosition must be a valid index
     * of originalItems.
     */
    private boolean allTripsComplete() {
        for (int i = 0; i < originalItems.size(); i++) {
            if (originalItems.get(selectedPosition) instanceof Trip) {
                if (originalItems.get(i) instanceof Trip && !((Trip) originalItems.get(i)).isCompleted())
                    return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3466 && resultCode == RESULT_OK) {
            // The row is marked in items, then selectedPosition is remapped to the same Trip's
            // index in originalItems, because the two lists' rows differ while the first trip is
            // expanded.
            if(items.get(selectedPosition) instanceof  Trip) {
                ((Trip) items.get(selectedPosition)).setCompleted(true);
                // From here on selectedPosition indexes originalItems, whose rows differ from items
                // while the first trip is expanded.
                selectedPosition = originalItems.indexOf(items.get(selectedPosition));
                ((Trip) originalItems.get(selectedPosition)).setCompleted(true);
            }
            // The toggle flips the first trip's current state; then the screen either finishes
            // with RESULT_OK when allTripsComplete holds or reloads.
            toggleTripSegments(true);
            if(allTripsComplete()) {
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                // Reset so that the reply's toggleTripSegments(false) takes the collapse branch.
                segmentsCollapsed = false;
                loadDetails();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete is offered only in the read-only flow and only after the first reply.
        if (!loading && origin != 2) {
            getMenuInflater().inflate(R.menu.menu_delete, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mDelete:
                CommonUtils.getInstance().showAlertDialog(this,
                        getString(R.string.str_delete_alert),
                        getString(R.string.str_do_you_want_to_delete_itinerary),
                        getString(R.string.str_delete),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Nothing is sent until the user confirms; the cancel action does
                                // nothing here.
                                deleteItinerary();
                            }
                        },
                        getString(R.string.str_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                break;
        }
        return true;
    }
}
