/*
 * Backs a RecyclerView that browses one directory at a time and lets the user pick files, or all
 * of a folder's files, within type, size and count limits. The constructor finds storage roots and
 * a start directory. reloadList empties items and starts LoadFilesTask, which lists sorted folders
 * and then sorted files off the main thread and appends them in onPostExecute. Binding wires row
 * clicks that open folders or toggle files, and validateFile gates each pick. Selection lives in
 * per-entry flags in items and in selectedItems, which only a folder pick fills; getSelectedUris
 * prefers selectedItems.
 */
package com.elmevo.filechooser;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevo.common.util.format.SizeFormatter;
import com.elmevo.servicelibrary.R;
import com.elmevo.utils.SystemUtils;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ItemViewHolder> {

    /**
     * Directory being shown; null when no usable root was chosen, in which case reloadList does
     * nothing.
     */
    private File currentDir;

    /**
     * Byte limit compared against computeSize in validateFile; only a file strictly larger than it
     * is refused.
     */
    private int maxFileSize;
    /**
     * Rows in display order; a single null entry stands for an empty or missing directory and
     * binds as a full-height message.
     */
    private List<FileEntry> items = new ArrayList<>();
    /**
     * Valid files gathered by a folder pick; empty while selection is tracked only by per-entry
     * flags.
     */
    private List<FileEntry> selectedItems;

    private Context context;
    private ChooserCallbacks callback;
    private RecyclerView recyclerView;

    /**
     * MIME types matched case-insensitively; null or empty allows every type.
     */
    private String[] allowedTypes;
    /**
     * Cap on ticked files; zero or a negative value disables it, since every check first tests for
     * a value above zero.
     */
    private int maxSelectable;
    /**
     * When true, folder rows show a selection icon and a size, and LoadFilesTask computes each
     * folder's recursive size.
     */
    private boolean folderSelectable;

    /**
     * Root paths filled by initStorageRoots and used to pick the start directory.
     */
    private String externalStorage;
    private String secondaryStorage;


    public FileListAdapter(Context context, ChooserCallbacks callback, int startupDir, int maxFileSize, String[] allowedFileTypes, int maxSelectable, boolean folderSelectable) {

        this.context = context;
        this.selectedItems = new ArrayList<>();
        this.maxFileSize = maxFileSize;
        this.callback = callback;
        this.allowedTypes = allowedFileTypes;
        this.maxSelectable = maxSelectable;
        this.folderSelectable = folderSelectable;

        initStorageRoots();

        // 1: start in the secondary storage, 0: start in the primary external storage
        if (startupDir == 1 && secondaryStorage != null) {
            currentDir = new File(secondaryStorage);
        } else if (startupDir == 0 && externalStorage != null) {
            currentDir = new File(externalStorage);
        } else {
            // Any other case leaves currentDir null, so reloadList returns at once and the null
            // placeholder shows the empty-directory message.
            items.add(null);
        }
        reloadList();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        // Kept so onPostExecute can scroll back to the top after a reload.
        recyclerView = view;
        super.onAttachedToRecyclerView(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        // Cleared so a load finishing after detach skips the scroll.
        recyclerView = null;
        super.onDetachedFromRecyclerView(view);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_path_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final FileEntry entry = items.get(position);
        if (entry == null) {
            // The placeholder fills the list; height is set again below because holders are reused
            // for normal rows.
            holder.rowView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.errorText.setText(R.string.directory_empty);
            holder.errorText.setVisibility(View.VISIBLE);
            return;
        }
        holder.rowView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.errorText.setVisibility(View.GONE);

        if (entry.isFolder()) {
            if (folderSelectable) {
                if (entry.isSelected()) {
                    // A ticked folder hides the snackbar text while binding any file row shows it,
                    // so the last row bound decides.
                    if (callback.isSnackbarShown()) {
                        callback.hideSnackbarText();
                    }
                    holder.selectionIcon.setImageResource(R.drawable.ic_radio_button_checked_black);
                } else {
                    holder.selectionIcon.setImageResource(R.drawable.ic_radio_button_unchecked_black);
                }
                holder.selectionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking a folder replaces any earlier folder pick. selectedItems then
                        // holds every valid file under it, and getSelectedUris returns those
                        // instead of the per-row flags. The tick is read first, since
                        // clearSelections unticks this folder too.
                        boolean wasSelected = entry.isSelected();
                        clearSelections();
                        List<FileEntry> files = collectFiles(new File(entry.getUri()));
                        // A folder with no valid files is never toggled.
                        if (!files.isEmpty()) {
                            if (wasSelected) {
                                entry.setSelected(false);
                            } else {
                                // Example: with maxSelectable 5, a folder holding 7 valid files
                                // shows the toast and leaves nothing ticked, because
                                // clearSelections has already run.
                                if (maxSelectable > 0 && files.size() > maxSelectable) {
                                    Toast.makeText(holder.rowView.getContext(), "Only " + maxSelectable + " Files can be selected", Toast.LENGTH_SHORT).show();
                                } else {
                                    entry.setSelected(true);
                                    selectedItems.addAll(files);
                                }
                            }
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    }
                });
                holder.selectionIcon.setVisibility(View.VISIBLE);
                holder.fileSizeText.setVisibility(View.VISIBLE);
                holder.fileSizeText.setText(entry.getSizeText());
            } else {
                holder.selectionIcon.setVisibility(View.GONE);
                holder.fileSizeText.setVisibility(View.GONE);
            }
            holder.fileTypeIcon.setImageResource(R.drawable.ic_folder_black);

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current position, not the entry captured at bind time, so
                    // it follows list changes since binding. It is read before clearSelections,
                    // whose notifyDataSetChanged leaves the holder without a position.
                    int position = holder.getAdapterPosition();
                    clearSelections();
                    File previousDir = currentDir;
                    try {
                        // Any failure, such as a null placeholder entry or a position of -1,
                        // restores the previous directory and reloads it.
                        currentDir = new File(items.get(position).getUri());
                        reloadList();
                    } catch (Exception e) {
                        currentDir = previousDir;
                        reloadList();
                    }
                }
            });
        } else if (entry.isFile()) {
            callback.showSnackbarText();
            holder.fileSizeText.setVisibility(View.VISIBLE);
            holder.selectionIcon.setVisibility(View.VISIBLE);
            if (entry.isSelected()) {
                holder.selectionIcon.setImageResource(R.drawable.ic_check_black);
            } else {
                holder.selectionIcon.setImageResource(R.drawable.ic_check_white);
            }
            holder.fileSizeText.setText(entry.getSizeText());
            holder.fileTypeIcon.setImageResource(R.drawable.ic_file_black);
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops any folder pick first, so single-file ticks are never mixed with
                    // selectedItems.
                    clearSelections();
                    String error = validateFile(new File(entry.getUri()));
                    // Only an empty string means valid; any other result is shown as a toast, with
                    // a generic message for null.
                    if (error != null && error.isEmpty()) {
                        if (entry.isSelected()) {
                            entry.setSelected(false);
                        } else {
                            // countSelected sees only per-entry flags in this directory. Example:
                            // with maxSelectable 3 and three rows ticked, a fourth click shows the
                            // toast and leaves that row unticked.
                            if (maxSelectable > 0 && countSelected() >= maxSelectable) {
                                Toast.makeText(holder.rowView.getContext(), "Only " + maxSelectable + " Files can be selected", Toast.LENGTH_SHORT).show();
                            } else {
                                entry.setSelected(true);
                            }
                        }
                        notifyItemChanged(holder.getAdapterPosition());
                    } else {
                        Toast.makeText(holder.rowView.getContext(), error == null || error.isEmpty() ? "Currently unable to process" : error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        holder.fileNameText.setText(entry.getName());
        // Runs for each bound non-placeholder row and scans all items, so the snackbar follows
        // whether anything in this directory is ticked.
        if (hasSelection()) {
            callback.showSnackbar();
        } else {
            callback.hideSnackbar();
        }
    }

    /**
     * Counts ticked entries in items and skips the null placeholder; files held in selectedItems
     * are not counted.
     */
    private int countSelected() {
        int count = 0;
        for (FileEntry item : items) {
            if (item != null && item.isSelected()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Does nothing unless a folder pick is active. It then empties selectedItems, unticks
     * directory rows as judged on disk, keeps file ticks, and rebinds every row.
     */
    private void clearSelections() {
        if (!selectedItems.isEmpty()) {
            selectedItems.clear();
            int itemsLength = items.size();
            for (int x = 0; x < itemsLength; x++) {
                if (items.get(x) != null && new File(items.get(x).getUri()).isDirectory()) {
                    items.get(x).setSelected(false);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * validating file for type and size. else return error message.
     *
     * @param file file to be validated
     * @return if there is any errors, then error will be returned but if no errors it will return empty string
     */

    public String validateFile(File file) {
        // Anything that is not an existing regular file, including a missing path, gets the folder
        // message.
        if (file.isFile()) {
            String error = "";
            long size = computeSize(file);
            boolean typeMatches = true;

            if (allowedTypes != null && allowedTypes.length > 0) {
                String type = SystemUtils.getInstance().getMimeType(file);
                typeMatches = false;
                if (type != null && !type.isEmpty()) {
                    for (String allowedType : allowedTypes) {
                        if (type.equalsIgnoreCase(allowedType)) {
                            typeMatches = true;
                            break;
                        }
                    }
                }
            }

            // Type is checked before size, so a disallowed type reports only the type error.
            // Example: with maxFileSize 1048576, an allowed 2097152-byte file gets the size
            // message.
            if (typeMatches) {
                if (size > maxFileSize) {
                    error = "Selected file size is too large";
                }
            } else {
                error = "Selected type of file is not allowed";
            }
            return error;
        }
        return "Folder is selected";
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Stops at the first ticked entry and ignores selectedItems; a folder pick still counts here
     * because it also ticks the folder row.
     */
    public boolean hasSelection() {
        int x = getItemCount();
        for (int i = 0; i < x; i++) {
            if (items.get(i) != null && items.get(i).isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks breadth-first with a queue: each directory's children add their File.length(), and
     * subdirectories are queued. Directory entries also add their own reported length. Example: a
     * folder holding a.txt of 10 bytes and sub/b.txt of 5 bytes sums 10 + 5 plus whatever length
     * the file system reports for sub. A null or missing file gives 0, and a regular file gives
     * its own length.
     */
    public long computeSize(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                long length = 0;
                List<File> pool = new LinkedList<File>();
                pool.add(file);
                File top;
                while (!pool.isEmpty()) {
                    top = pool.remove(0);
                    // Entries removed during the walk are skipped, and so are unreadable
                    // directories, for which listFiles returns null.
                    if (!top.exists()) continue;
                    final File[] children = top.listFiles();
                    if (children == null || children.length == 0) continue;
                    else {
                        for (File f : children) {
                            length += f.length();
                            if (f.isDirectory()) pool.add(f);
                        }
                    }
                }
                return length;
            }
        } else {
            return 0;
        }
        return file.length();
    }

    /**
     * currentDir moves to its parent before the check, so when true is returned for "/" or "/mnt"
     * currentDir is left at that parent and not reloaded. Example: /storage/emulated/0 becomes
     * /storage/emulated, is reloaded, and false is returned.
     */
    public boolean navigateUp() {
        if (currentDir == null) {
            return true;
        }
        currentDir = currentDir.getParentFile();
        if (currentDir == null || currentDir.toString().equals("/") || currentDir.toString().equals("/mnt")) {
            return true;
        }
        reloadList();
        return false;
    }

    /**
     * A folder pick, when present, replaces the per-row flags entirely; otherwise ticked entries
     * of the current directory are returned in display order.
     */
    public List<URI> getSelectedUris() {
        List<URI> uris = new ArrayList<>();
        if (selectedItems.isEmpty()) {
            int length = items.size();
            FileEntry entry;
            for (int n = 0; n < length; n++) {
                entry = items.get(n);
                if (entry != null && entry.isSelected()) {
                    uris.add(entry.getUri());
                }
            }
        } else {
            int length = selectedItems.size();
            for (int n = 0; n < length; n++) {
                uris.add(selectedItems.get(n).getUri());
            }
        }
        return uris;
    }

    public void selectAllValid() {
        // An earlier folder pick is dropped, or getSelectedUris would still return its files.
        clearSelections();
        // Ticks valid files in display order until maxSelectable is reached; folders fail
        // validateFile and stay unticked. Example: maxSelectable 2 with valid files a, b and c
        // ticks a and b and unticks c.
        int x = getItemCount();
        int selected = 0;
        for (int i = 0; i < x; i++) {
            if (items.get(i) == null) continue;
            String error = validateFile(new File(items.get(i).getUri()));
            // The cap is checked before validity, so every entry after the limit is unticked
            // whatever its earlier state.
            if (maxSelectable > 0 && selected >= maxSelectable) {
                items.get(i).setSelected(false);
            } else if (error != null && error.isEmpty()) {
                items.get(i).setSelected(true);
                selected++;
            } else {
                items.get(i).setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clear all the previous items, reloading directories and files from the new directory
     */

    private void reloadList() {
        if (currentDir == null) {
            return;
        }
        // Old rows are removed and announced before the load starts, so stale rows cannot be
        // clicked while it runs; onPostExecute appends into this same list.
        items.clear();

        notifyDataSetChanged();
        new LoadFilesTask().execute();
    }

    /**
     * Recursively collects the valid files in a folder, each level
     * sorted by name.
     *
     * @param dir folder or directory to be checked
     * @return will return files sorted from selected folder.
     */

    private List<FileEntry> collectFiles(File dir) {
        // Works depth-first: each subfolder's files come before this folder's own files, so a
        // folder holding sub/x.pdf and a.pdf yields x.pdf and then a.pdf. Only files passing
        // validateFile are kept.
        List<FileEntry> newFiles = new ArrayList<>();

        File[] dirFiles;
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        };
        dirFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (dirFiles != null && dirFiles.length > 0) {
            // First process the directories in the list recursively
            Arrays.sort(dirFiles, new Comparator() {
                @Override
                public int compare(Object fileA, Object fileB) {
                    return compareFiles((File) fileA, (File) fileB);
                }

                public int compareFiles(File fileA, File fileB) {
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    return fileA.getName().compareTo(fileB.getName());
                }
            });
            for (File file : dirFiles) {
                newFiles.addAll(collectFiles(file));
            }
        }
        // Next process the files in this directory
        dirFiles = dir.listFiles(filter);
        if (dirFiles != null && dirFiles.length > 0) {
            Arrays.sort(dirFiles, new Comparator() {
                @Override
                public int compare(Object fileA, Object fileB) {
                    return compareFiles((File) fileA, (File) fileB);
                }

                public int compareFiles(File fileA, File fileB) {
                    return fileA.getName().compareTo(fileB.getName());
                }
            });
            String error;
            for (File file : dirFiles) {
                error = validateFile(file);
                if (error != null && error.isEmpty()) {
                    // Built with 2 as the third argument, like the file rows that LoadFilesTask
                    // creates.
                    newFiles.add(new FileEntry(file.getName(), file.toURI(), 2, SizeFormatter.formatSize(computeSize(file))));
                }
            }
        }

        return newFiles;
    }

    /**
     * Raw AsyncTask: doInBackground lists currentDir into a new list, and onPostExecute, on the
     * main thread, appends it to the adapter's items.
     */
    private class LoadFilesTask extends AsyncTask {

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        };
        FileFilter directoryFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is built from the callback's context and cannot be cancelled, so it stays
            // up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(callback.getContext());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected List<FileEntry> doInBackground(Object[] params) {
            // This local list shadows the adapter's items, so the shared list is only changed on
            // the main thread in onPostExecute.
            List<FileEntry> items = new ArrayList<>();
            File[] newDirFiles = currentDir.listFiles(directoryFilter);

            if (newDirFiles != null && newDirFiles.length > 0) {
                Arrays.sort(newDirFiles, new Comparator() {
                    @Override
                    public int compare(Object fileA, Object fileB) {
                        return compareFiles((File) fileA, (File) fileB);
                    }

                    public int compareFiles(File fileA, File fileB) {
                        return fileA.getName().compareTo(fileB.getName());
                    }
                });
                for (File dir : newDirFiles) {
                    long size = 0;
                    // Recursive folder sizes are computed only when folders can be picked;
                    // otherwise each folder gets a size of 0.
                    if (folderSelectable) {
                        size = computeSize(dir);
                    }
                    items.add(new FileEntry(dir.getName(), dir.toURI(), 1, SizeFormatter.formatSize(size)));
                }
            }
            newDirFiles = currentDir.listFiles(fileFilter);
            if (newDirFiles != null && newDirFiles.length > 0) {
                Arrays.sort(newDirFiles, new Comparator() {
                    @Override
                    public int compare(Object fileA, Object fileB) {
                        return compareFiles((File) fileA, (File) fileB);
                    }

                    public int compareFiles(File fileA, File fileB) {
                        return fileA.getName().compareTo(fileB.getName());
                    }
                });
                for (File file : newDirFiles) {
                    long size = computeSize(file);
                    items.add(new FileEntry(file.getName(), file.toURI(), 2, SizeFormatter.formatSize(size)));
                }
            }
            // An empty or unreadable directory yields a single null, which binds as the
            // empty-directory message.
            if (items.isEmpty()) {
                items.add(null);
            }
            return items;
        }

        @Override
        protected void onPostExecute(Object results) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The unchecked cast holds because doInBackground returns a List of FileEntry on every
            // path.
            items.addAll((List<FileEntry>) results);
            notifyDataSetChanged();
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
        }

    }

    /**
     * Finds the primary external storage and a secondary storage root,
     * falling back to a list of known mount points for the latter.
     */

    public void initStorageRoots() {
        // Candidate secondary roots tried in order; the first one that exists as a directory wins.
        String[] MOUNT_POINTS = {"/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/storage/sdcard0",};
        // An EXTERNAL_STORAGE environment value takes precedence over
        // Environment.getExternalStorageDirectory.
        externalStorage = System.getenv("EXTERNAL_STORAGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            secondaryStorage = findSecondaryStorage(context);
        } else {
            secondaryStorage = System.getenv("SECONDARY_STORAGE");
        }

        if (externalStorage == null) {
            externalStorage = Environment.getExternalStorageDirectory() + "";
        }
        // findSecondaryStorage returns "" rather than null, so the mount-point fallback runs only
        // below API 19 or when SECONDARY_STORAGE is unset.
        if (secondaryStorage == null) {
            for (String path : MOUNT_POINTS) {
                if (new File(path).exists() && new File(path).isDirectory()) {
                    secondaryStorage = path;
                    break;
                }
            }
        }
    }

    /**
     * Find alternate storage if found
     *
     * @param context context used to query the external files directories
     * @return root of a storage other than the primary external storage, or an empty string if none is found
     */

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String findSecondaryStorage(Context context) {
        // Each returned path ends in /Android/data/ followed by the package and folder names, and
        // cutting at the last "/Android/data/" recovers the storage root. Example:
        // /storage/sdcard1/Android/data/pkg/files/external gives /storage/sdcard1.
        File[] fileList = context.getExternalFilesDirs("external");
        for (int x = 0; x < fileList.length; x++) {
            try {
                String name = fileList[x].getPath();
                // The marker must sit past index 0, and the first root that differs from the
                // primary storage path is returned.
                if (fileList[x].toString().lastIndexOf("/Android/data/") > 0) {
                    name = name.substring(0, fileList[x].toString().lastIndexOf("/Android/data/"));
                    if (!name.equals(Environment.getExternalStorageDirectory().getPath())) {
                        return name;
                    }
                }
            } catch (Exception e) {
                // A storage that is not available can appear as a null element; the exception is
                // caught per element so later elements are still checked.
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Looks up a row's child views once when the row is inflated, so binding does not repeat the
     * lookups.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView fileNameText;
        private TextView fileSizeText;
        private ImageView selectionIcon, fileTypeIcon;
        private View rowView;
        private TextView errorText;

        public ItemViewHolder(View v) {
            super(v);
            rowView = v;
            fileNameText = v.findViewById(R.id.view_item_file_name);
            fileSizeText = v.findViewById(R.id.view_item_file_size);
            selectionIcon = v.findViewById(R.id.view_item_selection_status);
            fileTypeIcon = v.findViewById(R.id.view_item_file_type);
            errorText = v.findViewById(R.id.view_item_error_message);
        }
    }
}
