/*
 * Shows a vertical list of itinerary drafts and passes a tapped row's position on to a progress
 * listener as a step. newInstance stores the title, list and listener in fields. onCreate reports
 * the screen under that title. onViewCreated builds the list, then signals onStart.
 */
package com.zalvinia.inweigh.view.itineraries;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.adapter.RoundTripDetailsAdapter;
import com.zalvinia.inweigh.listeners.ProgressListener;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.model.ItineraryDraft;
import com.zalvinia.inweigh.view.InweighBaseFragment;

import java.util.ArrayList;

public class RoundTripFragment extends InweighBaseFragment {
    private RecyclerView detailsList;
    private RoundTripDetailsAdapter adapter;
    private ArrayList<ItineraryDraft> items;
    private ProgressListener listener;
    private String title;

    /**
     * The three values are held only in fields, not in arguments. If the system recreates this
     * fragment through its no-argument constructor, all three are null.
     */
    public static RoundTripFragment newInstance(String title, ArrayList<ItineraryDraft> items, ProgressListener listener) {
        RoundTripFragment fragment = new RoundTripFragment();
        fragment.setData(title, items, listener);
        return fragment;
    }

    private void setData(String title, ArrayList<ItineraryDraft> items, ProgressListener listener) {
        this.items = items;
        this.listener = listener;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists; the title is null unless newInstance supplied one.
        trackScreen(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_round_trip, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        detailsList = view.findViewById(R.id.rvRoundTripDetails);
        detailsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The adapter gets the caller's list object, and a row tap is reported as its adapter
        // position. With a null listener, taps do nothing.
        adapter = new RoundTripDetailsAdapter(getActivity(), items, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                if (listener != null)
                    listener.onStep(position);
            }
        });

        detailsList.setAdapter(adapter);

        // Called only after setAdapter, so the listener is told to start once the list is
        // attached.
        if (listener != null)
            listener.onStart();
    }
}
