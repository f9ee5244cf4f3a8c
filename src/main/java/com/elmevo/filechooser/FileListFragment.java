package com.elmevo.filechooser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.am;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmevo.divider.DividerItemDecoration;
import com.elmevo.servicelibrary.AppResources;

public class FileListFragment extends Fragment {
    private FileListAdapter adapter;
    private int storageType;
    private int maxFileSize;
    private String[] allowedMimeTypes;
    private int maxFileCount;
    private boolean folderSelectable;

    /**
     * The options travel in the arguments bundle, which is kept when the fragment is recreated.
     */
    public static FileListFragment newInstance(int storageType, int maxFileSize, String[] mimeTypes,
                                               int maxFileCount, boolean folderSelectable) {
        Bundle args = new Bundle();
        args.putInt("ARG_STORAGE_TYPE", storageType);
        args.putInt("ARG_MAX_FILE_SIZE", maxFileSize);
        args.putStringArray("ARG_ALLOWED_MIME_TYPES", mimeTypes);
        args.putInt("ARG_MAX_NO_OF_FILES", maxFileCount);
        args.putBoolean("ARG_FOLDER_SELECTABLE", folderSelectable);
        FileListFragment fragment = new FileListFragment();
        fragment.g(args);
        return fragment;
    }

    /**
     * Reads the options back from the arguments. A missing file count defaults to 0 and the folder
     * flag to false.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        storageType = h().getInt("ARG_STORAGE_TYPE");
        maxFileSize = h().getInt("ARG_MAX_FILE_SIZE");
        allowedMimeTypes = h().getStringArray("ARG_ALLOWED_MIME_TYPES");
        maxFileCount = h().getInt("ARG_MAX_NO_OF_FILES", 0);
        folderSelectable = h().getBoolean("ARG_FOLDER_SELECTABLE", false);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutIds.fragment_file_list, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(AppResources.ViewIds.view_list_current_path_items);
        // The hosting activity must implement ChooserCallbacks, or this cast throws
        // ClassCastException.
        adapter = new FileListAdapter(l(), (ChooserCallbacks) l(),
                storageType, maxFileSize, allowedMimeTypes, maxFileCount, folderSelectable);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new am());
        recyclerView.setLayoutManager(new LinearLayoutManager(j()));
        // 1: vertical divider orientation
        recyclerView.a(new DividerItemDecoration(j(), 1));
    }

    /**
     * Returns null until the view has been created, since the adapter is assigned only in a(View,
     * Bundle).
     */
    public FileListAdapter getAdapter() {
        return adapter;
    }
}
