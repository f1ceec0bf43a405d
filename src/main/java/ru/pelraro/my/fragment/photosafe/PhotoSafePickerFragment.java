/*
 * Shows device images from MediaStore in a grid and sends the ids of the checked images to
 * PhotoSafeService for upload. A CursorLoader queries image id and data newest first, and
 * MyCallbacks hands each cursor to PhotosAdapter, which starts an asynchronous mini-thumbnail load
 * per cell. The number of checked items drives the action bar title, the upload button label and
 * enabled state, and a single select-all/deselect-all menu item. update() recomputes these after
 * each item click, menu action and resume. Uploading starts the service with "action_index" and
 * finishes the activity with RESULT_OK.
 */
package ru.pelraro.my.fragment.photosafe;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.service.safe.PhotoSafeService;
import ru.pelraro.my.ui.AspectImageView;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.OnSingleClickListener;
import ru.pelraro.my.util.ThumbnailLoadTask;

public class PhotoSafePickerFragment extends BaseFragment {

    /**
     * Created in onViewCreated with no cursor; the loader callbacks supply and remove cursors.
     */
    private PhotosAdapter adapter;

    private GridView gridView;
    private Button uploadButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Before onViewCreated there is no grid, so no item is added; update() invalidates the
        // menu later to rebuild it.
        if (gridView != null) {
            // This is the only item the fragment adds, which is why onOptionsItemSelected does not
            // check the item id.
            MenuItem item = menu.add(null);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (gridView.getCheckedItemCount() == 0) {
                item.setTitle(R.string.select_all);
                item.setIcon(R.drawable.ic_ab_select_all_normal);
            } else {
                item.setTitle(R.string.deselect_all);
                item.setIcon(R.drawable.ic_ab_select_all_selected);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With nothing checked every row is checked; otherwise every row is unchecked. For
        // example, 3 of 10 checked leads to all 10 being unchecked.
        boolean selectAll = (gridView.getCheckedItemCount() == 0);
        for (int i = 0; i < gridView.getCount(); ++i) {
            gridView.setItemChecked(i, selectAll);
        }
        update();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_photosafe_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(R.id.grid);
        adapter = new PhotosAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ItemClickListener());
        uploadButton = (Button) view.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(new UploadListener());
        // The Loader ID was assigned to 0
        getLoaderManager().initLoader(0, null, new MyCallbacks());
    }

    /**
     * invalidateOptionsMenu re-runs onCreateOptionsMenu so the menu icon follows the count. For
     * example, 5 checked gives the title "5", a formatted button label with 5, and an enabled
     * button. With 0 checked, the default title appears and the button is disabled.
     */
    private void update() {
        getActivity().invalidateOptionsMenu();
        int count = gridView.getCheckedItemCount();
        if (count == 0) {
            getActivity().getActionBar().setTitle(R.string.photosafe_picker_title);
            uploadButton.setText(R.string.photosafe_picker_start_upload);
        } else {
            getActivity().getActionBar().setTitle(Integer.toString(count));
            uploadButton.setText(getString(R.string.photosafe_picker_start_upload_fmt, count));
        }
        uploadButton.setEnabled(count > 0);
    }

    private class MyCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // _ID comes first in the projection because bindView reads column 0 as the row id;
            // DATE_ADDED DESC puts the newest images first.
            return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // swapCursor does not close the old cursor, which the loader still owns and closes
            // itself.
            adapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader releases the cursor.
            adapter.swapCursor(null);
        }

    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid has already changed the checked state by this point; the listener only
            // refreshes the counters and menu.
            update();
        }

    }

    private class UploadListener extends OnSingleClickListener {

        @Override
        public void onSingleClick(View v) {
            if (!PhotoSafeService.isConnectionValid()) {
                Toast.makeText(getActivity(), R.string.photosafe_invalid_connection, Toast.LENGTH_LONG).show();
            }

            // CursorAdapter uses the _id column as stable item ids, so these are the MediaStore
            // ids of the checked images.
            long[] ids = gridView.getCheckedItemIds();
            if (ids.length > 0) {
                Intent intent = new Intent(getActivity(), PhotoSafeService.class);
                // The service receives the ids as a long array under the "ids" extra.
                intent.setAction("action_index");
                intent.putExtra("ids", ids);
                Activity activity = getActivity();
                activity.startService(intent);
                // RESULT_OK tells the settings screen that started this picker to finish as well.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    private static class PhotosAdapter extends CursorAdapter {

        private PhotosAdapter(Context context) {
            // A null cursor with flags 0 means no automatic requery or content observer; all data
            // comes from the loader.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_photosafe_picker_photo, parent, false);
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Builds the image content Uri from the row id in column 0. Each bind starts a new
            // thumbnail task for the recycled cell's image view.
            Uri uri = ContentUris.withAppendedId(PhotoPickerActivity.MEDIA_STORE_IMAGES, cursor.getLong(0));
            new ThumbnailLoadTask(uri, ImageUtils.THUMBNAIL_KIND_MINI, holder.imageView).executeParallelNonBlocking();
        }

        /**
         * Caches the image view in the cell's tag so that findViewById runs once per inflated
         * cell, not on every bind.
         */
        private static class ViewHolder {

            public final AspectImageView imageView;

            private ViewHolder(View view) {
                imageView = (AspectImageView) view.findViewById(R.id.image);
            }

        }

    }

}
