/*
 * Shows one storage tab's entries in a RecyclerView. newInstance packs the tab's storage type and
 * selection limits into the arguments bundle, and onCreate unpacks them into fields. onViewCreated
 * then builds a FileListAdapter from those fields, with the host activity as its ChooserCallbacks.
 * It wires the adapter into the list with a vertical layout and dividers.
 */
package com.elmevo.filechooser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmevo.divider.DividerItemDecoration;
import com.elmevo.servicelibrary.R;

public class FileListFragment extends Fragment {
    private FileListAdapter adapter;
    private int storageType;
    private int maxFileSize;
    private String[] allowedMimeTypes;
    private int maxFileCount;
    private boolean folderSelectable;

    public static FileListFragment newInstance(int storageType, int maxFileSize, String[] mimeTypes,
                                               int maxFileCount, boolean folderSelectable) {
        // Keeping the options in arguments rather than fields lets the framework hand them back
        // when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt("ARG_STORAGE_TYPE", storageType);
        args.putInt("ARG_MAX_FILE_SIZE", maxFileSize);
        args.putStringArray("ARG_ALLOWED_MIME_TYPES", mimeTypes);
        args.putInt("ARG_MAX_NO_OF_FILES", maxFileCount);
        args.putBoolean("ARG_FOLDER_SELECTABLE", folderSelectable);
        FileListFragment fragment = new FileListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns the bundle set in newInstance, so fragments must be created
        // through it or this line fails.
        storageType = getArguments().getInt("ARG_STORAGE_TYPE");
        maxFileSize = getArguments().getInt("ARG_MAX_FILE_SIZE");
        allowedMimeTypes = getArguments().getStringArray("ARG_ALLOWED_MIME_TYPES");
        maxFileCount = getArguments().getInt("ARG_MAX_NO_OF_FILES", 0);
        folderSelectable = getArguments().getBoolean("ARG_FOLDER_SELECTABLE", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.view_list_current_path_items);
        // The host activity must implement ChooserCallbacks, or this cast throws
        // ClassCastException. A new adapter replaces the old one each time the view is recreated.
        adapter = new FileListAdapter(getActivity(), (ChooserCallbacks) getActivity(),
                storageType, maxFileSize, allowedMimeTypes, maxFileCount, folderSelectable);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // VERTICAL matches the LinearLayoutManager's default orientation, so the dividers fall
        // between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
    }

    /**
     * Returns null until the view has been created, since the adapter is assigned only in
     * onViewCreated(View, Bundle).
     */
    public FileListAdapter getAdapter() {
        return adapter;
    }
}
