/*
 * Shows a searchable, paged list for choosing a country, state, city, airport, airline or a
 * passed-in entry, and returns the chosen entry to the caller as a result intent. The TYPE extra
 * picks a SelectType mode. Server-backed modes call fetchPage, and the replies come back to
 * handleMessage through the Handler registered on the WebServiceClient. The other modes show a
 * list taken from the intent, with no paging or search. The fields pageNo, query, loading and
 * allLoaded are shared by the scroll listener, the search watcher, the clear and retry actions and
 * handleMessage, and a trailing null in items is the loading placeholder. Tapping an entry runs
 * returnSelection, which can refuse a blocked airport with an alert instead of finishing.
 */
package com.zalvinia.inweigh.view.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.adapter.SelectAdapter;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.ProgressView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.listeners.OnDrawableClickListener;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.model.Airline;
import com.zalvinia.inweigh.model.Airport;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectActivity extends InweighBaseActivity implements Handler.Callback {

    // region Constants
    private static final String TITLE = "title";
    private static final String QUERY = "query";
    private static final String COUNTRY_ID = "countryId";
    private static final String STATE_ID = "stateId";
    private static final String TYPE = "type";
    private static final String SHOW_CURRENCY = "showCurrency";
    private static final String RESET = "reset";
    private static final String BLOCK_CODE = "block_code";
    private static final String BLOCK_SUGGESTION = "block_suggestion";
    private static final String LIST = "selectList";
    private static final String LIST_SRC = "selectListSrc";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CODE = "code";
    private static final String LOCATION = "location";
    private static final String ITINERARY_ID = "itineraryId";
    private static final String FLIGHT_MODEL = "flightModel";
    private static final String AP_SELECTION = "Airport Selection List";
    private static final String AL_SELECTION = "Airline Selection List";
    private static final String SELECTION = "Selection List";
    private LinearLayoutManager layoutManager;
    private RecyclerView rvSelectList;
    private boolean pendingFlag = false;
    /**
     * items is the same list instance handed to the adapter, so every change to it is followed by
     * a notify call; sourceItems holds the LIST_SRC airports and is read only by the same-location
     * check and the reset menu.
     */
    private ArrayList<Object> items, sourceItems;
    /**
     * sourceId is the id of the airport the suggestions are for, or -1 when not given; the other
     * three are refreshed on every scroll to decide when the next page is due.
     */
    private int sourceId = -1, firstVisibleItem, visibleItemCount, totalItemCount;
    private int pendingId = -1;
    private SelectAdapter adapter;
    private CustomEditText etSearch;
    private RelativeLayout rlRetryContainer;
    private CustomTextView tvErrorText;
    private CustomButton btnRetry;
    private Toolbar toolbar;
    private ProgressView pbLoader;
    /**
     * -1 means no block; when set, these are compared with an airport's id and itinerary id, both
     * parsed as ints.
     */
    private int blockCode = -1, blockSuggestion = -1;
    // region Loader Logic Variables
    private String query = "";
    private boolean showCurrency = false;
    /**
     * Number of the next page to request, starting at 1; handleMessage advances it or resets it.
     */
    private int pageNo = 1;
    /**
     * Once true, fetchPage does nothing until the search text, the clear action or the retry
     * button sets it back to false.
     */
    private boolean allLoaded = false;
    /**
     * True from the moment fetchPage sends a request until handleMessage receives any reply, so
     * scrolling cannot send a second page request meanwhile.
     */
    private boolean loading = false;
    // endregion
    private int countryId = -1, stateId = -1;
    private WebServiceClient requestService;
    private SelectType mode;

    @Override
    protected void onResume() {
        super.onResume();
        // The list slides up on every resume and slides back down on pause.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select);

        rvSelectList = findViewById(R.id.rvSelectList);
        toolbar = findViewById(R.id.toolbar);
        rlRetryContainer = findViewById(R.id.rlRetryContainer);
        tvErrorText = findViewById(R.id.tvErrorText);
        btnRetry = findViewById(R.id.btnRetry);
        pbLoader = findViewById(R.id.pb_loader);
        etSearch = findViewById(R.id.etSearch);

        // region Action Bar
        setSupportActionBar(toolbar);
        // The back arrow is tinted black before it becomes the up indicator, and it is skipped if
        // the drawable can't be loaded.
        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if (drawable != null) {
            drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // endregion

        // region Initialize Widgets
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        items = new ArrayList<>();
        sourceItems = new ArrayList<>();

        // Handler(this) is created on the main thread and routes each reply to handleMessage, so
        // the UI updates there run on that thread.
        requestService = new WebServiceClient(this);
        requestService.addHandler(new Handler(this));

        adapter = new SelectAdapter(this, items, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                CommonUtils.getInstance().hideKeyboardFromFocus(SelectActivity.this);
                returnSelection(position);
            }
        });
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvSelectList.setLayoutManager(layoutManager);
        rvSelectList.setItemAnimator(new DefaultItemAnimator());
        rvSelectList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        rvSelectList.setAdapter(adapter);

        // The loader stays up until the first reply arrives, or until a list-backed mode hides it.
        pbLoader.setVisibility(View.VISIBLE);
        // endregion

        // region Show Intent Data
        if (getIntent().getExtras() == null)
            return;

        applyIntentExtras();

        // The hint comes from the TITLE extra or from the country, state or city string set in
        // applyIntentExtras.
        if (etSearch.getHint() != null && !etSearch.getHint().toString().isEmpty())
            trackScreen(etSearch.getHint().toString());
        // endregion

        rvSelectList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // setElevation exists only from API 21, so the toolbar stays flat on older
                // devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
                        // lifted
                        toolbar.setElevation(20);
                    } else {
                        // flat
                        toolbar.setElevation(0);
                    }
                }

                // This fires when the last row is on screen; for example, first visible 12 plus 8
                // visible is at least a total of 20. Any old placeholder is replaced, so at most
                // one null sits at the end, and the next page is then requested with is_querying
                // false.
                if (!loading && !allLoaded && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (items.get(items.size() - 1) == null) {
                        items.remove(items.size() - 1);
                        adapter.notifyItemRemoved(items.size());
                    }
                    items.add(null);
                    adapter.notifyDataSetChanged();
                    fetchPage(false);
                }
            }
        });

        // The keyboard is hidden in a posted runnable, so it runs after the touch is handled;
        // returning false leaves the scroll to the list.
        rvSelectList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                new Handler().post(new Runnable() {
                    public void run() {
                        CommonUtils.getInstance().hideKeyboardFromFocus(SelectActivity.this);
                    }
                });
                return false;
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each keystroke restarts at page 1 and cancels the tagged requests. Clearing loading
            // first means an older request never blocks the new search, and fetchPage(true) also
            // sends is_querying true.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pageNo = 1;
                allLoaded = false;
                loading = false;
                query = s.toString();

                CustomInweighApplication.getInstance().getRequestQueue().cancelAll(SELECTION);
                CustomInweighApplication.getInstance().getRequestQueue().cancelAll(AP_SELECTION);
                CustomInweighApplication.getInstance().getRequestQueue().cancelAll(AL_SELECTION);

                fetchPage(true);
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // This runs only when there is text to clear. Setting the empty text also fires the search
        // watcher above, and that watcher's fetch sets loading, so the later fetchPage(false)
        // returns early.
        etSearch.setOnDrawableClickListener(new OnDrawableClickListener() {
            @Override
            public void onDrawableClick(View target, OnDrawableClickListener.DrawableSide side) {
                if (!etSearch.getText().toString().isEmpty()) {
                    rlRetryContainer.setVisibility(View.GONE);
                    rvSelectList.setVisibility(View.GONE);
                    pbLoader.setVisibility(View.VISIBLE);
                    loading = false;
                    allLoaded = false;
                    query = "";
                    etSearch.setText(query);
                    fetchPage(false);
                }
            }
        });

        // Retry hides the error, clears both flags and asks again for the same pageNo and query.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlRetryContainer.setVisibility(View.GONE);
                rvSelectList.setVisibility(View.GONE);
                pbLoader.setVisibility(View.VISIBLE);
                loading = false;
                allLoaded = false;

                fetchPage(false);
            }
        });
    }

    /**
     * Reads the mode and its extras, then either starts the first server fetch or shows the passed
     * list. A case with no break runs on into the next one: AIRPORT into AIRLINE,
     * AIRPORT_SUGGESTIONS into FINAL_DESTINATION, and COUNTRY into STATE and CITY.
     */
    private void applyIntentExtras() {
        mode = (SelectType) getIntent().getExtras().getSerializable(TYPE);

        // The search watcher is attached only after this method returns, so setting the text here
        // starts no search; the pre-filled query is sent by the fetch below.
        if (getIntent().hasExtra(QUERY) && !getIntent().getExtras().getString(QUERY).isEmpty()) {
            query = getIntent().getExtras().getString(QUERY);
            etSearch.setText(query);
            etSearch.setSelection(query.length());
        }

        // With no mode, the loader stays visible and no request is made.
        if (mode == null) return;

        switch (mode) {
            case AIRPORT: {
                if (getIntent().hasExtra(BLOCK_CODE))
                    blockCode = getIntent().getExtras().getInt(BLOCK_CODE);
            }
            case AIRLINE: {
                // Service Call 18 - Location Airports or Airlines List
                if (getIntent().hasExtra(TITLE)) {
                    setTitle(getIntent().getExtras().getString(TITLE));
                    etSearch.setHint(getIntent().getExtras().getString(TITLE));
                } else
                    setTitle("");

                // AIRPORT and AIRLINE both end here, loading page 1 from the server for the
                // current query.
                pageNo = 1;
                fetchPage(false);
            }
            break;

            case AIRPORT_SUGGESTIONS: {
                if (getIntent().hasExtra(ID))
                    sourceId = getIntent().getExtras().getInt(ID);

                if (getIntent().hasExtra(BLOCK_CODE))
                    blockCode = getIntent().getExtras().getInt(BLOCK_CODE);

                if (getIntent().hasExtra(BLOCK_SUGGESTION))
                    blockSuggestion = getIntent().getExtras().getInt(BLOCK_SUGGESTION);
            }
            case FINAL_DESTINATION: {
                if (getIntent().hasExtra(TITLE)) {
                    setTitle(getIntent().getExtras().getString(TITLE));
                    etSearch.setHint(getIntent().getExtras().getString(TITLE));
                } else
                    setTitle("");

                // These modes show the LIST extra as it is. Search is hidden and allLoaded is set,
                // so scrolling never fetches.
                items.addAll((ArrayList) getIntent().getExtras().getSerializable(LIST));
                if (getIntent().hasExtra(LIST_SRC))
                    sourceItems.addAll((ArrayList) getIntent().getExtras().getSerializable(LIST_SRC));

                etSearch.setVisibility(View.GONE);
                allLoaded = true;
                adapter.notifyDataSetChanged();

                rlRetryContainer.setVisibility(View.GONE);
                pbLoader.setVisibility(View.GONE);
                rvSelectList.setVisibility(View.VISIBLE);
            }
            break;

            // Only COUNTRY reads SHOW_CURRENCY; for the other two modes it stays false.
            case COUNTRY: {
                if (getIntent() != null && getIntent().hasExtra(SHOW_CURRENCY))
                    showCurrency = getIntent().getExtras().getBoolean(SHOW_CURRENCY);
            }
            case STATE:
            case CITY: {
                // Service Call 18 - Location Countries, States or Cities List
                etSearch.setHint(R.string.str_search_country);

                // Each later hint overwrites the earlier one; for example, an intent with both
                // COUNTRY_ID and STATE_ID ends with the city hint.
                if (getIntent() != null && getIntent().hasExtra(COUNTRY_ID)) {
                    countryId = getIntent().getExtras().getInt(COUNTRY_ID);
                    etSearch.setHint(R.string.str_search_state);
                }

                if (getIntent() != null && getIntent().hasExtra(STATE_ID)) {
                    stateId = getIntent().getExtras().getInt(STATE_ID);
                    etSearch.setHint(R.string.str_search_city);
                }
                pageNo = 1;
                fetchPage(false);
            }
            break;
        }
    }

    /**
     * Builds the result from the tapped entry's type. An Airline gives its id and name, a String
     * gives only a name, and any other type still finishes with RESULT_OK and no extras. An
     * Airport first passes three checks, and each failing check shows an alert and leaves the
     * activity open.
     */
    private void returnSelection(int position) {
        Intent returnIntent = new Intent();
        if (items.get(position) instanceof Airline) {
            Airline airline = ((Airline) items.get(position));
            returnIntent.putExtra(ID, airline.getId());
            returnIntent.putExtra(NAME, airline.getName());
        } else if (items.get(position) instanceof Airport) {
            Airport airport = ((Airport) items.get(position));

            // Display alert to select another airport if the blocked airport is selected
            if (blockCode != -1 && blockCode == Integer.parseInt(airport.getId())) {
                CommonUtils.getInstance().showSimpleAlertDialog(SelectActivity.this,
                        getString(R.string.str_alert),
                        getString(R.string.msg_select_any_other_airport),
                        getString(R.string.str_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                return;
            }
            // Display alert if the airport belongs to the blocked location
            if (blockSuggestion != -1 && airport.getItineraryId() != null && !airport.getItineraryId().isEmpty() &&
                    blockSuggestion == Integer.parseInt(airport.getItineraryId())) {
                CommonUtils.getInstance().showSimpleAlertDialog(SelectActivity.this,
                        getString(R.string.str_alert),
                        getString(R.string.msg_same_location),
                        getString(R.string.str_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                return;
            }
            // Check if airport belongs to same location as the source item with the source id
            if (airport.getItineraryId() != null && !airport.getItineraryId().isEmpty()) {
                int id = Integer.parseInt(airport.getItineraryId());
                int itineraryId = getItineraryId(sourceId);
                if (itineraryId != -1 && id == itineraryId) {
                    for (int i = 0; i < sourceItems.size(); i++) {
                        if (sourceItems.get(i) instanceof Airport && ((Airport) sourceItems.get(i)).getItineraryId() != null &&
                                !((Airport) sourceItems.get(i)).getItineraryId().isEmpty() && Integer.parseInt(((Airport) sourceItems.get(i)).getItineraryId()) == itineraryId) {
                            CommonUtils.getInstance().showSimpleAlertDialog(SelectActivity.this,
                                    getString(R.string.str_alert),
                                    getString(R.string.msg_same_location),
                                    getString(R.string.str_ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    });
                            return;
                        }
                    }
                }
            }

            // LOCATION and ITINERARY_ID are added only when non-empty, and the whole Airport
            // object also goes along as FLIGHT_MODEL.
            returnIntent.putExtra(ID, airport.getId());
            returnIntent.putExtra(NAME, airport.getName());
            returnIntent.putExtra(CODE, airport.getCode());
            if (airport.getLocation() != null && !airport.getLocation().isEmpty())
                returnIntent.putExtra(LOCATION, airport.getLocation());
            if (airport.getItineraryId() != null && !airport.getItineraryId().isEmpty())
                returnIntent.putExtra(ITINERARY_ID, airport.getItineraryId());

            returnIntent.putExtra(FLIGHT_MODEL, airport);
        } else if (items.get(position) instanceof String) {
            returnIntent.putExtra(NAME, (String) items.get(position));
        }

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns the itinerary of the first source airport whose id equals sourceId, or -1 when none
     * matches or that airport has no itinerary. With sourceId -1 it returns -1 unless an airport
     * has id -1.
     */
    private int getItineraryId(int sourceId) {
        for (int i = 0; i < sourceItems.size(); i++) {
            if (sourceItems.get(i) instanceof Airport && Integer.parseInt(((Airport) sourceItems.get(i)).getId()) == sourceId) {
                String itineraryId = ((Airport) sourceItems.get(i)).getItineraryId();
                return itineraryId == null || itineraryId.isEmpty() ? -1 : Integer.parseInt(itineraryId);
            }
        }
        return -1;
    }

    /**
     * Builds the request parameters on top of the device params and sends service call 18; the
     * reply is handled in handleMessage. It does nothing while a request is pending or after
     * allLoaded is set. is_querying true forces page 1; for example, after two pages pageNo is 3,
     * and a keystroke then sends page_no 1.
     */
    private void fetchPage(boolean is_querying) {
        if (loading || allLoaded) {
            return;
        }
        loading = true;

        if (is_querying)
            pageNo = 1;

        HashMap<String, String> data = CommonUtils.getInstance().getDeviceParams(this);
        if (mode == SelectType.COUNTRY || mode == SelectType.STATE || mode == SelectType.CITY) {
            if (countryId != -1)
                data.put("country_id", String.valueOf(countryId));
            if (stateId != -1)
                data.put("state_id", String.valueOf(stateId));
        }
        data.put("page_no", String.valueOf(pageNo));
        if (!query.isEmpty())
            data.put("request_query", query);
        data.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        data.put("show_currency", String.valueOf(showCurrency));
        data.put("is_querying", String.valueOf(is_querying));

        // Service Call 18
        requestService.dispatch(18, data, mode);
    }

    @Override
    public boolean handleMessage(Message msg) {
        loading = false;
        boolean show_retry = true;

        switch (msg.what) {
            case 20: {
                List<Object> list = (List<Object>) msg.obj;
                // On page 1, or when the reset flag is set, the new entries replace the list
                // instead of being appended.
                if (pageNo == 1 || (boolean) list.get(1)) {
                    //First page or reset flag set, so remove old list
                    items.clear();
                }

                // The placeholder added by the scroll listener is removed before the new entries
                // are appended, so it never ends up in the middle of the list.
                if (items.size() > 0 && items.get(items.size() - 1) == null) {
                    //Loader removal
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                }
                items.addAll((ArrayList<Object>) list.get(0));

                adapter.notifyDataSetChanged();

                if (pageNo == 1)
                    CommonUtils.getInstance().toggleKeyboard(SelectActivity.this);

                // For example, page 2 arriving with the flag false makes pageNo 3, while a true
                // flag restarts the next request at page 1.
                if (!((boolean) list.get(1))) {
                    //Move on to the next page
                    pageNo++;
                } else {
                    //Reset page no
                    pageNo = 1;
                }
                rlRetryContainer.setVisibility(View.GONE);
                pbLoader.setVisibility(View.GONE);
                rvSelectList.setVisibility(View.VISIBLE);
            }
            return false;

            // -1 and 19 both carry an error string and set allLoaded, so scrolling stops fetching.
            // A no-results message that arrives while the list ends in the placeholder only drops
            // the placeholder and keeps the rows already loaded.
            case -1:
            case 19: {
                allLoaded = true;
                String error = (String) msg.obj;
                if ((error.equals(getString(R.string.msg_no_records_found)) ||
                        error.equals(getString(R.string.msg_no_matches_found)) ||
                        error.equals(getString(R.string.result_not_found))) &&
                        !items.isEmpty() && items.get(items.size() - 1) == null) {

                    if (items.size() > 0 && items.get(items.size() - 1) == null) {
                        //Loader removal
                        items.remove(items.size() - 1);
                        adapter.notifyItemRemoved(items.size());
                    }

                    return false;
                }
                // Any other error replaces the list; the retry button is shown only for messages
                // that are not one of the three no-results texts.
                showError(error, !error.equals(getString(R.string.msg_no_records_found)) &&
                        !error.equals(getString(R.string.msg_no_matches_found)) &&
                        !error.equals(getString(R.string.result_not_found)) && show_retry);
            }
            return false;
        }
        return false;
    }

    /**
     * Hides both the loader and the list, so the error container is the only content shown.
     */
    private void showError(String text, boolean show_retry) {
        tvErrorText.setText(text);
        if (show_retry)
            btnRetry.setVisibility(View.VISIBLE);
        else
            btnRetry.setVisibility(View.GONE);
        pbLoader.setVisibility(View.GONE);
        rvSelectList.setVisibility(View.GONE);
        rlRetryContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reset item is added only in the airport modes and only when the shown list and the
        // source list differ in size; for example, a LIST of 4 and a LIST_SRC of 10 show it.
        if ((mode == SelectType.AIRPORT || mode == SelectType.AIRPORT_SUGGESTIONS) && items.size() != sourceItems.size())
            getMenuInflater().inflate(R.menu.menu_reset, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset finishes with RESULT_OK and the RESET extra instead of an entry.
        if (item.getItemId() == R.id.mReset && (mode == SelectType.AIRPORT || mode == SelectType.AIRPORT_SUGGESTIONS)) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(RESET, 132);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * COUNTRY, STATE, CITY, AIRPORT and AIRLINE load pages from the server; FINAL_DESTINATION and
     * AIRPORT_SUGGESTIONS show the lists passed in the intent.
     */
    public enum SelectType {
        COUNTRY,
        STATE,
        CITY,
        FINAL_DESTINATION,
        AIRPORT,
        AIRPORT_SUGGESTIONS,
        AIRLINE,
    }
}
