/*
 * Loads one type of the user's itineraries page by page into a swipe-to-refresh list. fetchTravels
 * sends request code 10 through WebServiceHandler with device, user, page and module parameters.
 * Replies come back in handleMessage, which appends a page or passes an error to showError.
 * pageNo, isLoading, reachedEnd and refreshPending are shared by the scroll, refresh, retry and
 * onAction paths, and they gate fetchTravels so that only one request is sent at a time. Tapping a
 * row opens a details screen chosen by its route type, and a RESULT_OK answer makes the hosting
 * MyItinerary refresh its fragments.
 */
package com.zalvinia.inweigh.view.itineraries;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.adapter.ImportDetailsAdapter;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.ProgressView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.listeners.Callback;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.model.Trip;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.InweighBaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paged list of itineraries for one itineraryType. WebServiceHandler replies arrive as Handler
 * messages: 11 carries an ArrayList of Trip, and 12 or -1 carry an error message in obj.
 */
public class TravelsFragment extends InweighBaseFragment implements Handler.Callback, Callback {
    private RecyclerView recyclerView;
    private ImportDetailsAdapter travelAdapter;
    private ArrayList<Trip> travels;
    /**
     * pageNo is the next page to ask for. It starts at 1 and rises by one only after a page
     * arrives. The other three hold the figures from the latest scroll event.
     */
    private int pageNo = 1, firstVisible, visibleCount, totalItems;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    /**
     * isLoading is true from dispatch until any reply is handled. reachedEnd is set by every
     * error, and while either flag is true fetchTravels sends nothing.
     */
    private boolean reachedEnd = false, isLoading = false;
    /**
     * Set by a refresh asked for while a request is pending: that request's reply is dropped and
     * page 1 is fetched in its place.
     */
    private boolean refreshPending = false;
    /**
     * Any value other than 1, 2 or 3, including the default -1, sends no itinerary_type parameter.
     */
    public int itineraryType = -1;
    private RelativeLayout retryContainer;
    private ProgressView progressView;
    private CustomTextView errorText;
    private CustomButton retryButton;
    private WebServiceHandler requestHelper;
    private String label;

    public static TravelsFragment newInstance(int type, String label) {
        TravelsFragment fragment = new TravelsFragment();
        fragment.setParams(type, label);
        return fragment;
    }

    private void setParams(int type, String label) {
        this.itineraryType = type;
        this.label = label;
        // Kept as arguments too, so a page the system recreates (after a rotation) has them back.
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        arguments.putString("label", label);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments win over the fields set in setParams, so a recreated fragment gets the
            // same type and label back. A missing type falls back to -1.
            itineraryType = getArguments().getInt("type", -1);
            label = getArguments().getString("label");
        }
        trackScreen(label);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_travels, container, false);

        recyclerView = view.findViewById(R.id.rvTravels);
        retryContainer = view.findViewById(R.id.rlRetryContainer);
        progressView = view.findViewById(R.id.pb_loader);
        errorText = view.findViewById(R.id.tvErrorText);
        retryButton = view.findViewById(R.id.btnRetry);
        refreshLayout = view.findViewById(R.id.srlTravles);

        // The Handler is built here, on the main thread, so replies reach handleMessage on that
        // thread, where the views may be touched.
        requestHelper = new WebServiceHandler(getActivity());
        requestHelper.addHandler(new Handler(this));

        // This list backs the adapter, and every change to it below is followed by a notify call
        // so the rows stay in step.
        travels = new ArrayList<>();
        travelAdapter = new ImportDetailsAdapter(getActivity(), 2, travels, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                // getRouteType and getItineraryType are parsed as integers, and a non-numeric
                // value throws. Route types 1 and 2 open TravelDetailsActivity with request code
                // 33. Every other route type opens RoundTripDetailsActivity with code 34.
                if (Integer.parseInt(travels.get(position).getRouteType()) == 1 || Integer.parseInt(travels.get(position).getRouteType()) == 2) {
                    Intent intent = new Intent(getActivity(), TravelDetailsActivity.class);
                    intent.putExtra("travelId", travels.get(position).getId());
                    intent.putExtra("route_type", travels.get(position).getRouteType());
                    intent.putExtra("itineraryType", Integer.parseInt(travels.get(position).getItineraryType()));
                    startActivityForResult(intent, 33);

                } else {

                    Intent intent = new Intent(getActivity(), RoundTripDetailsActivity.class);
                    intent.putExtra("itinerary_id", travels.get(position).getId());
                    intent.putExtra("from", 1);
                    intent.putExtra("itineraryType", Integer.parseInt(travels.get(position).getItineraryType()));
                    startActivityForResult(intent, 34);
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(travelAdapter);

        // The spinner covers the first load and is hidden when page 1 arrives or an error is
        // shown.
        progressView.setVisibility(View.VISIBLE);
        pageNo = 1;

        fetchTravels();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recy, int dx, int dy) {
                visibleCount = recyclerView.getLayoutManager().getChildCount();
                totalItems = recyclerView.getLayoutManager().getItemCount();
                firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // The next page loads when the last row is on screen and no request or error
                // blocks it. For example, with firstVisible 12 and visibleCount 8 out of 20 items,
                // 12 + 8 >= 20 triggers a load.
                if (!isLoading && !reachedEnd && firstVisible + visibleCount >= totalItems) {
                    // Any leftover null placeholder is removed first, so at most one null row sits
                    // at the end of the list.
                    if (!travels.isEmpty() && travels.get(travels.size() - 1) == null) {
                        travels.remove(travels.size() - 1);
                        travelAdapter.notifyItemRemoved(travels.size());
                    }

                    // The null entry stands for the loading row at the bottom. The reply handler
                    // or showError removes it.
                    travels.add(null);
                    travelAdapter.notifyItemInserted(travels.size());

                    // fetchTravels sets isLoading, so later scroll events add no more placeholders
                    // until a reply arrives.
                    fetchTravels();
                }
            }
        });

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // The page and end flags are reset. If a request is still pending, fetchTravels
                // sends nothing now, and refreshPending makes handleMessage drop that reply and
                // ask for page 1 instead.
                pageNo = 1;
                reachedEnd = false;
                refreshPending = isLoading;
                fetchTravels();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label decides the action. After a "no records" error it reads as add
                // and opens AddItineraryDetails with code 33. Otherwise it hides the list behind
                // the spinner and requests page 1 again.
                if (retryButton.getText().toString().equals(getString(R.string.str_add))) {
                    startActivityForResult(new Intent(getActivity(), AddItineraryDetails.class), 33);
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    retryContainer.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);

                    pageNo = 1;
                    reachedEnd = false;
                    fetchTravels();
                }
            }
        });

        return view;
    }

    private void fetchTravels() {
        // Does nothing while a request is pending or after an error has set reachedEnd. The other
        // paths reset reachedEnd first when they want to start again.
        if (!isLoading && !reachedEnd) {
            isLoading = true;

            HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(getActivity());

            // Only the three known types add itinerary_type; the other parameters are sent for
            // every type.
            switch (this.itineraryType) {
                case 1:
                    params.put("itinerary_type", "1");
                    break;
                case 3:
                    params.put("itinerary_type", "3");
                    break;
                case 2:
                    params.put("itinerary_type", "2");
                    break;
            }
            params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
            params.put("page_no", String.valueOf(pageNo));
            params.put("module_type", "2");
            // request code of the itinerary list call
            requestHelper.dispatchRequest(10,
                    params, null);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // When isAdded() is false, nothing is touched and the message is left unhandled.
        if (!isAdded())
            return false;

        // Every reply stops the refresh spinner and clears isLoading before anything else, so
        // fetchTravels can run again, including the call just below.
        refreshLayout.setRefreshing(false);
        isLoading = false;
        // The reply belongs to a request that a refresh replaced. It is dropped unread, and page
        // 1, already set by the refresh, is fetched in its place.
        if (refreshPending) {
            refreshPending = false;
            refreshLayout.setRefreshing(true);
            fetchTravels();
            return false;
        }

        switch (msg.what) {
            case -1:
                showError(String.valueOf(msg.obj));
                return false;
            case 11:
                if (travels != null) {
                    // Page 1 replaces the whole list. On a later page only the trailing null
                    // placeholder is removed before the new rows are appended.
                    if (pageNo == 1)
                        travels.clear();

                    if (travels != null && travels.size() > 0) {
                        if (travels.get(travels.size() - 1) == null) {
                            travels.remove(travels.size() - 1);
                            travelAdapter.notifyItemRemoved(travels.size());
                        }
                    }
                }

                // For code 11, msg.obj must be an ArrayList of Trip. A null there would throw in
                // addAll.
                ArrayList<Trip> array = (ArrayList<Trip>) msg.obj;
                travels.addAll(array);
                travelAdapter.notifyDataSetChanged();

                // After page 1 arrives pageNo becomes 2, so the next scroll asks for page 2.
                pageNo++;
                retryContainer.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                return false;
            // Codes 12 and -1 are handled the same way, with obj turned into the message text.
            case 12:
                showError(String.valueOf(msg.obj));
                return false;
            default:
                return false;
        }
    }

    /**
     * On page 1 an error replaces the list with the message. The button offers to add when there
     * are no records, otherwise to retry. On later pages only the placeholder is
     * removed and the loaded rows stay.
     */
    private void showError(String message) {
        if (pageNo == 1) {
            // The no-records message is matched ignoring case. Only that message switches the
            // button to add.
            if (message.equalsIgnoreCase(getString(R.string.msg_no_records_found)))
                retryButton.setText(R.string.str_add);
            else
                retryButton.setText(R.string.str_retry);

            errorText.setText(message);
            recyclerView.setVisibility(View.GONE);
            retryContainer.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
        } else if (travels != null && !travels.isEmpty()) {
            if (travels.get(travels.size() - 1) == null) {
                travels.remove(travels.size() - 1);
                travelAdapter.notifyItemRemoved(travels.size());
            }
        }
        // Set in both branches, so paging stops after any error until a refresh, retry or onAction
        // resets it.
        reachedEnd = true;
        isLoading = false;
    }

    @Override
    public void onAction() {
        // The null check covers a call that arrives before onCreateView has built the views.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);

        // Works like a swipe refresh. If the fragment is not attached, only the flags are reset
        // and no request is sent.
        pageNo = 1;
        reachedEnd = false;
        refreshPending = isLoading;
        if (isAdded() && getActivity() != null)
            fetchTravels();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both detail screens, and the add screen that shares code 33, trigger a refresh only on
        // RESULT_OK. The host activity is cast to MyItinerary, so any other host throws.
        switch (requestCode) {
            case 33:
            case 34:
                if (resultCode == Activity.RESULT_OK) {
                    MyItinerary myItinerary = (MyItinerary) getActivity();
                    if (myItinerary != null) {
                        myItinerary.refreshFragments();
                    }
                }
                break;
        }
    }
}
