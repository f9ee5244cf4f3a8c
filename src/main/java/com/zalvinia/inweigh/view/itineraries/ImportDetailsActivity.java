/*
 * Shows the user's imported itineraries as a paged list, and lets the user open or delete them.
 * Each server call goes through WebServiceHandler, and every reply comes back to handleMessage as
 * a Message. Request 10 asks for page pageNo. The loading flag makes sure only one page request is
 * in flight, and endReached stops paging. Scrolling to the bottom adds a null placeholder row and
 * asks for the next page. A page-1 reply replaces the list; a later page is appended. Swiping left
 * confirms and sends delete request 48, and reply 49 removes the saved row. Rows, the menu and
 * retry open other itinerary screens, and some of their OK results send the user to MyItinerary.
 */
package com.zalvinia.inweigh.view.itineraries;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.adapter.ImportDetailsAdapter;
import com.zalvinia.inweigh.adapter.ItemSwipeCallback;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.ProgressView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.model.Trip;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the imported itineraries with paging, pull-to-refresh and swipe-to-delete.
 */
public class ImportDetailsActivity extends InweighBaseActivity implements Handler.Callback {

    private CustomTextView tvSelectAll, tvClear;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ImportDetailsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RelativeLayout listContainer, retryContainer;
    private ProgressView progressView;
    private CustomTextView errorText;
    private CustomButton retryButton;
    private ArrayList<Trip> itineraries;
    /**
     * Page number sent with the next list request. It grows only when message 11 arrives, so after
     * two successful pages it is 3. Refresh and resetAndReload set it back to 1.
     */
    private int pageNo = 1;
    /**
     * Set when a later page replies with -1, 12 or 13 while the placeholder is last. From then on
     * loadItineraries sends nothing until a refresh or resetAndReload clears it.
     */
    private boolean endReached = false;
    /**
     * True from the moment a list request is sent. handleMessage clears it for every message,
     * whatever its code, so a delete reply clears it too.
     */
    private boolean loading = false;
    /**
     * Set by a refresh asked for while a page is pending: that page's reply is dropped and page 1
     * is requested in its place.
     */
    private boolean refreshPending = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebServiceHandler itineraryApi;
    /**
     * Re-read from the layout manager on each scroll event and used only for the end-of-list test.
     */
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Row index to drop when the delete succeeds (message 49), -1 once the row has left the list.
     * Only one pending delete is tracked, so a second confirmed delete before the answer replaces it.
     */
    private int pendingDeletePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acivity_import_details);

        trackScreen(getClass().getSimpleName());
        tvSelectAll = findViewById(R.id.tvSelectAll);
        tvClear = findViewById(R.id.tvClear);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.rvImportDetails);

        listContainer = findViewById(R.id.rlListContainer);
        retryContainer = findViewById(R.id.rlRetryContainer);
        progressView = findViewById(R.id.pb_loader);
        errorText = findViewById(R.id.tvErrorText);
        retryButton  = findViewById(R.id.btnRetry);

        toolbar = findViewById(R.id.toolbar);
        swipeRefreshLayout = findViewById(R.id.srlImportDetails);
        toolbar.setTitle(R.string.str_import_itinerary);

        // getUserAcceptanceEmailId must not return null here, because isEmpty is called on it.
        if (!UserPreferences.getInstance().getUserAcceptanceEmailId().isEmpty()) {
            toolbar.setSubtitle("Synced with "+UserPreferences.getInstance().getUserAcceptanceEmailId());
        }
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

        itineraryApi = new WebServiceHandler(this);
        // Handler(Callback) binds to the looper of the thread running onCreate, the main thread.
        // So every reply lands in handleMessage on the UI thread.
        itineraryApi.addHandler(new Handler(this));

        itineraries = new ArrayList<>();

        // The route type is parsed as an int on each tap, and a non-numeric value throws. Types 1
        // and 2 open AddItineraryDetails with request 34. Type 3 that is unconfirmed and has
        // routes opens RoundTripConfirmationDialog with request 35. Type 3 that is confirmed opens
        // the details screen. Anything else does nothing: for example, type 3 unconfirmed with an
        // empty routes list.
        adapter = new ImportDetailsAdapter(this, 1, itineraries, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                if (Integer.parseInt(itineraries.get(position).getRouteType()) == 1 || Integer.parseInt(itineraries.get(position).getRouteType()) == 2) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(ImportDetailsActivity.this, AddItineraryDetails.class);
                    bundle.putInt("type", 2);
                    bundle.putString("id", itineraries.get(position).getId());
                    bundle.putString("route_type", itineraries.get(position).getRouteType());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 34);
                } else if (Integer.parseInt(itineraries.get(position).getRouteType()) == 3 && !itineraries.get(position).isRoundTripConfirmed() && !itineraries.get(position).getRoutesList().isEmpty()) {
                    Intent intent = new Intent(ImportDetailsActivity.this, RoundTripConfirmationDialog.class);
                    intent.putExtra("itinerary_id",itineraries.get(position).getId());
                    intent.putExtra("routes_list",itineraries.get(position).getRoutesList());
                    intent.putExtra("route_type",itineraries.get(position).getRouteType());
                    startActivityForResult(intent,35);
                } else {
                    if (Integer.parseInt(itineraries.get(position).getRouteType()) == 3 && itineraries.get(position).isRoundTripConfirmed()) {
                        openRoundTripDetails(position);
                    }
                }
            }
        });

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        // Refresh stays off until the first reply arrives, because handleMessage turns it back on.
        swipeRefreshLayout.setEnabled(false);
        loadItineraries();

        ItemTouchHelper helper = new ItemTouchHelper(swipeCallback);
        helper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // End-of-list test: with first visible row 15, 5 rows on screen and 20 items, 15 +
                // 5 >= 20, so the next page is requested.
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // setElevation exists only from API 21. Once row 0 is not fully visible, the
                // toolbar gets a shadow and the divider line vvLine1 is hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
                        toolbar.setElevation(20);
                        findViewById(R.id.vvLine1).setVisibility(View.GONE);
                    } else {
                        toolbar.setElevation(0);
                        findViewById(R.id.vvLine1).setVisibility(View.VISIBLE);
                    }
                }

                // Any trailing placeholder is removed before a new null is added, so the list ends
                // in at most one. The guard has already checked loading and endReached, so
                // loadItineraries does send a request here.
                if (!loading && !endReached && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    if (!itineraries.isEmpty() && itineraries.get(itineraries.size() - 1) == null) {
                        itineraries.remove(itineraries.size() - 1);
                        adapter.notifyItemRemoved(itineraries.size());
                    }
                    itineraries.add(null);
                    adapter.notifyItemInserted(itineraries.size());
                    loadItineraries();
                }
            }
        });

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes the response clear the list. endReached is reset so
                // paging can resume. If a request is still pending, page 1 is requested once its
                // reply is in.
                swipeRefreshLayout.setRefreshing(true);
                pageNo = 1;
                endReached = false;
                refreshPending = loading;
                loadItineraries();
            }
        });

        // The button's text, set by showError, decides its action. With the str_add text it opens
        // AddItineraryDetails and closes this screen; with any other text it reloads from page 1.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryButton.getText().toString().equals(getString(R.string.str_add))) {
                    startActivity(new Intent(ImportDetailsActivity.this, AddItineraryDetails.class));
                    finish();
                } else {
                    resetAndReload();
                }
            }
        });
    }

    /**
     * These listener methods turn pull-to-refresh off while a row is moved sideways and back on
     * when it rests, so the two gestures don't overlap.
     */
    private ItemTouchHelper.SimpleCallback swipeCallback = new ItemSwipeCallback(0, ItemTouchHelper.LEFT, new ItemSwipeCallback.SwipeListener() {
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Refresh is off while a row is swiped.
            boolean swiping = actionState == ItemTouchHelper.ACTION_STATE_SWIPE;
            swipeRefreshLayout.setEnabled(!swiping);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // dX is the row's horizontal offset, so 0 means the row sits in its normal place.
            if (dX == 0) {
                // Pull-to-refresh is only enabled while no list item is swiped
                swipeRefreshLayout.setEnabled(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir, final int position) {
            swipeRefreshLayout.setEnabled(true);

            if (viewHolder instanceof ImportDetailsAdapter.ImportDetailsViewHolder) {
                // The Trip is captured before the list changes, so the confirm action can find it
                // again later.
                final Trip deletedItinerary = itineraries.get(position);

                // The list restore below runs as soon as this call returns, not after the user
                // chooses. Cancel then needs no work of its own.
                CommonUtils.getInstance().showAlertDialog(ImportDetailsActivity.this, getString(R.string.str_delete_alert),
                        getString(R.string.msg_do_you_want_to_delete), getString(R.string.str_delete), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The swiped itinerary is deleted, wherever it now sits in the list;
                                // its id must be numeric. Its row is saved now because the list is
                                // changed only later, when message 49 arrives.
                                pendingDeletePosition = itineraries.indexOf(deletedItinerary);
                                deleteItinerary(Integer.parseInt(deletedItinerary.getId()));
                            }
                        }, getString(R.string.str_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                // Put the swiped item back until the deletion is confirmed
                itineraries.remove(viewHolder.getAdapterPosition());
                adapter.notifyDataSetChanged();
                itineraries.add(position, deletedItinerary);
                adapter.notifyItemInserted(position);
                adapter.notifyDataSetChanged();
            }
        }
    });

    /**
     * Sends request 48 with the user id and the itinerary id. handleMessage removes the saved row
     * on 49 and shows msg.obj in a dialog on 50.
     */
    private void deleteItinerary(int itineraryID) {
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("travel_id", String.valueOf(itineraryID));
        itineraryApi.dispatchRequest(48, params, null);
    }

    /**
     * Opens the details screen with "from" set to 2. An OK result from request 36 leads to
     * MyItinerary.
     */
    private void openRoundTripDetails(int roundTripIndex) {
        Intent intent = new Intent(this,RoundTripDetailsActivity.class);
        intent.putExtra("itinerary_id", itineraries.get(roundTripIndex).getId());
        intent.putExtra("from", 2);
        startActivityForResult(intent, 36);
    }

    /**
     * Does nothing while a list request is in flight or after the end was reached. Otherwise it
     * marks loading and asks for page pageNo with module_type 1.
     */
    private void loadItineraries() {
        if (!loading) {
            if (!endReached) {
                loading = true;
                HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
                params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
                params.put("page_no", String.valueOf(pageNo));
                params.put("module_type", "1");
                itineraryApi.dispatchRequest(10, params, null);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs for every reply, list or delete. It rebuilds the menu, stops the refresh spinner,
        // re-enables refresh and clears loading before looking at the code.
        invalidateOptionsMenu();
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        // Example: page 3 is pending and the user pulls. onRefresh sets pageNo to 1, but its
        // loadItineraries sends nothing because loading is true. When page 3's reply (11, 12 or
        // -1) arrives, it is dropped here and page 1 is requested instead.
        if (refreshPending && (msg.what == 11 || msg.what == 12 || msg.what == -1)) {
            refreshPending = false;
            swipeRefreshLayout.setRefreshing(true);
            loadItineraries();
            return false;
        }
        switch (msg.what) {
            case -1:
            case 12:
                // On page 1, the "no records" text shows the empty state with an Add button, and
                // any other error shows Retry. On a later page the placeholder is removed and
                // paging stops. If the last row is not a placeholder, nothing changes.
                if (String.valueOf(msg.obj).equalsIgnoreCase(getString(R.string.msg_no_records_found)) && pageNo == 1) {
                    showError(getString(R.string.no_data_found_my_itinerary), getString(R.string.str_add));
                } else if (pageNo == 1) {
                    showError(String.valueOf(msg.obj), getString(R.string.str_retry));
                } else if (itineraries.get(itineraries.size() - 1) == null) {
                    itineraries.remove(itineraries.size() - 1);
                    adapter.notifyItemRemoved(itineraries.size());
                    endReached = true;
                }
                break;
            // Shows msg.obj in a dialog; dismissing it closes this screen.
            case 15:
                CommonUtils.getInstance().showErrorDialogWithListener(this, String.valueOf(msg.obj), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                break;
            // Shows msg.obj in a dialog that does nothing when dismissed.
            case 16:
                CommonUtils.getInstance().showErrorDialogWithListener(this, String.valueOf(msg.obj), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                break;
            // On page 1 the old rows, placeholder included, are cleared. On later pages only the
            // trailing null is dropped before the new Trips are appended. The list panel is then
            // shown in place of the error panel and the loader.
            case 11:
                if (itineraries != null) {
                    if (pageNo == 1) {
                        itineraries.clear();
                    }
                    // Drop the trailing loading placeholder
                    if (itineraries.size() > 0)
                        if (itineraries.get(itineraries.size() - 1) == null) {
                            itineraries.remove(itineraries.size() - 1);
                            adapter.notifyItemRemoved(itineraries.size());
                        }
                }

                // msg.obj must be an ArrayList of Trip for this cast to work.
                itineraries.addAll((ArrayList<Trip>) msg.obj);
                adapter.notifyDataSetChanged();
                // Moved on only after a successful page, so a failed page is asked for again by
                // number.
                pageNo++;
                listContainer.setVisibility(View.VISIBLE);
                retryContainer.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                break;
            // Handled like 12, except there is no "no records" check, so page 1 always offers
            // Retry.
            case 13:
                if (pageNo == 1) {
                    showError(String.valueOf(msg.obj), getString(R.string.str_retry));
                } else if (itineraries.get(itineraries.size() - 1) == null) {
                    itineraries.remove(itineraries.size() - 1);
                    adapter.notifyItemRemoved(itineraries.size());
                    endReached = true;
                }
                break;
            case 50:
                CommonUtils.getInstance().showErrorDialog(this, String.valueOf(msg.obj));
                break;
            // Removes the row saved when the delete was confirmed.
            case 49:
                if (pendingDeletePosition >= 0) {
                    itineraries.remove(pendingDeletePosition);
                    adapter.notifyItemRemoved(pendingDeletePosition);
                }
                break;
        }
        return false;
    }

    /**
     * Hides the list and the loader and shows the message panel. The button text set here is what
     * the retry button's click handler checks later.
     */
    private void showError(String message, String buttontext) {
        errorText.setText(message);
        listContainer.setVisibility(View.GONE);
        retryButton.setText(buttontext);
        retryContainer.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_import, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item returns true. Only the add item starts a screen, with request 33.
        if (item.getItemId() == R.id.menuAddItinerary) {
            Intent intent = new Intent(this, AddItineraryDetails.class);
            startActivityForResult(intent, 33);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For requests 33, 34 and 36, an OK result opens MyItinerary and closes this screen; other
        // results leave the list as it is. For 35, the confirmed itinerary is found by id, marked
        // confirmed, redrawn and opened. If its id is no longer in the list, the list is reloaded
        // from page 1.
        switch (requestCode) {
            case 33: {
                if (resultCode == RESULT_OK) {
                    Intent dashboardLoadIntent = new Intent(ImportDetailsActivity.this, MyItinerary.class);
                    startActivity(dashboardLoadIntent);
                    finish();
                }
                break;
            }
            case 34: {
                if (resultCode == RESULT_OK) {
                    Intent dashboardLoadIntent = new Intent(ImportDetailsActivity.this, MyItinerary.class);
                    startActivity(dashboardLoadIntent);
                    finish();
                }
                break;
            }
            case 36: {
                if (resultCode == RESULT_OK) {
                    Intent dashboardLoadIntent = new Intent(ImportDetailsActivity.this, MyItinerary.class);
                    startActivity(dashboardLoadIntent);
                    finish();
                }
                break;
            }
            case 35: {
                if (resultCode == RESULT_OK) {
                    if (data.getExtras()!=null) {
                        if (data.hasExtra("itinerary_id")) {
                            int confirmedIndex = -1;
                            for (int i=0; i<itineraries.size();i++){
                                if (data.getExtras().getString("itinerary_id").equals(itineraries.get(i).getId())) {
                                    confirmedIndex = i;
                                    break;
                                }
                            }
                            if (confirmedIndex != -1) {
                                itineraries.get(confirmedIndex).setRoundTripConfirmed(true);
                                adapter.notifyItemChanged(confirmedIndex);
                                openRoundTripDetails(confirmedIndex);
                            } else {
                                resetAndReload();
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Forces loading to false so that loadItineraries sends a request even if one is still
     * pending. The loader is shown and refresh stays off until a reply arrives.
     */
    private void resetAndReload() {
        pageNo = 1;
        loading = false;
        endReached = false;
        swipeRefreshLayout.setEnabled(false);
        listContainer.setVisibility(View.GONE);
        retryContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        loadItineraries();
    }
}
