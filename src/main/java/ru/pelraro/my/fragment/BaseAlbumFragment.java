/*
 * Base album list fragment that borrows the host MainActivity's edit, done, delete and camera
 * buttons. When a subclass enables editing, it runs a select-and-delete workflow on them. Edit and
 * Done clicks move the adapter into or out of editing mode, and the adapter's selection callbacks
 * decide which button shows. Confirming the delete dialog queues the selection and sends it to the
 * server in pages of at most DELETING_LIMIT ids. Each successful response trims that page from the
 * queue, the photo list and the selection, then sends the next page until the queue is empty. One
 * progress dialog stays up across all pages and closes on completion, on a false result or on
 * failure.
 */
package ru.pelraro.my.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.PhotoStreamAdapter;
import ru.pelraro.my.fragment.dialog.SimpleMessageFragment;
import ru.pelraro.my.fragment.dialog.SimpleProgressDialog;
import ru.pelraro.my.fragment.interfaces.EditablePhotoAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;

public abstract class BaseAlbumFragment extends RefreshableListFragment implements View.OnClickListener,
        PhotoStreamAdapter.EditingListener, PhotoStreamAdapter.OnPhotoClickListener, AsyncRequestListener,
        SimpleMessageFragment.OnSimpleMessageDialogListener {

    /**
     * Largest number of photo ids sent in one delete request; a queue of 7 goes out as pages of 3,
     * 3 and 1.
     */
    private static final int DELETING_LIMIT = 3;

    /**
     * Static, so every album fragment shares it; it is set to true when a delete is confirmed, and
     * nothing in this class clears it.
     */
    protected static boolean sNeedRefresh;

    /**
     * Set by subclasses; the delete confirmation and success handlers use it without a null check,
     * so it must be assigned before deletion can start.
     */
    protected EditablePhotoAdapter mAdapter;

    /**
     * Photos currently shown; successful deletes remove entries from it and then hand it back to
     * the adapter.
     */
    protected List<PhotoInfo> mPhotos = new ArrayList<PhotoInfo>();

    private ImageButton mCameraBtn;

    private Button mEditBtn;
    private Button mDoneBtn;
    private Button mDeleteBtn;
    /**
     * Photos still awaiting deletion; the head of the list is the page in flight, so deleteNext
     * and onRequestSuccess must derive the same page size from it.
     */
    private List<PhotoInfo> mQueueForDeleting = new ArrayList<PhotoInfo>();

    /**
     * Non-null only while a delete sequence runs, which lets deleteNext show a single dialog for
     * all pages.
     */
    private DialogFragment mProgressDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The buttons belong to the activity rather than this fragment's layout, so the host must
        // be a MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        mEditBtn = mainActivity.mEditBtn;
        mDoneBtn = mainActivity.mDoneBtn;
        mDeleteBtn = mainActivity.mDeleteBtn;
        mCameraBtn = mainActivity.mCameraBtn;

        // Starting state for an editable album: only Edit is visible, and the camera button is
        // hidden and disabled.
        if (isEditingEnabled()) {
            mCameraBtn.setVisibility(View.GONE);
            mEditBtn.setVisibility(View.VISIBLE);
            mDoneBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.GONE);

            mEditBtn.setEnabled(true);

            // The fragment becomes the click handler of the shared buttons; onDetach removes it
            // again.
            mEditBtn.setOnClickListener(this);
            mDoneBtn.setOnClickListener(this);
            mDeleteBtn.setOnClickListener(this);
            mCameraBtn.setEnabled(false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isEditingEnabled()) {
            // A posted action runs after work already queued on the UI thread, so the camera stays
            // hidden even if earlier queued work shows it again.
            mCameraBtn.post(new Runnable() {

                @Override
                public void run() {
                    mCameraBtn.setVisibility(View.GONE);
                }
            });

        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Puts the activity's buttons back to their default: camera shown and enabled, editing
        // buttons hidden, listeners cleared.
        if (isEditingEnabled()) {
            mEditBtn.setVisibility(View.GONE);
            mDoneBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.GONE);

            mCameraBtn.setVisibility(View.VISIBLE);
            mCameraBtn.setEnabled(true);

            mEditBtn.setOnClickListener(null);
            mDoneBtn.setOnClickListener(null);
            mDeleteBtn.setOnClickListener(null);

        }
    }

    @Override
    protected int getRootViewRes() {
        return R.layout.fr_album;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected boolean hideTopBar() {
        return false;
    }

    @Override
    public boolean hideActionButton() {
        return true;
    }

    protected abstract boolean isEditingEnabled();

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Enters editing mode: Done replaces Edit, and Delete stays hidden until
            // onSelectionChanged reports a selection.
            case R.id.edit_btn:
                mEditBtn.setVisibility(View.GONE);
                mDoneBtn.setVisibility(View.VISIBLE);
                mDeleteBtn.setVisibility(View.GONE);
                if (mAdapter != null) {
                    mAdapter.beginEditing();
                    mAdapter.notifyDataSetChanged();
                }
                break;
            // Leaves editing mode without deleting anything, and the list is redrawn to drop the
            // selection UI.
            case R.id.done_btn:
                mEditBtn.setVisibility(View.VISIBLE);
                mDoneBtn.setVisibility(View.GONE);
                mDeleteBtn.setVisibility(View.GONE);
                if (mAdapter != null) {
                    mAdapter.cancelEditing();
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.delete_btn:
                // ask for confirmation; deletion starts in onSimMessageButtonClick
                SimpleMessageFragment dialog = SimpleMessageFragment.newInstance(getResources(), R.string.deleting_msg, R.string.yes_i_want, R.string.no);
                dialog.setListener(BaseAlbumFragment.this);
                dialog.show(getActivity().getSupportFragmentManager(), "simple_progress");
                break;
        }
    }

    // sends the next page (at most DELETING_LIMIT photos) of the queue to the server
    private void deleteNext() {
        // The first page of a sequence shows a non-cancelable progress dialog; later pages reuse
        // it.
        if (mProgressDialog == null) {
            mProgressDialog = new SimpleProgressDialog();
            mProgressDialog.setCancelable(false);
            mProgressDialog.show(getActivity().getSupportFragmentManager(), "simple_progress");
        }
        List<String> pids = new ArrayList<String>();
        // Page size is min(queue size, DELETING_LIMIT), so 5 queued photos send 3 ids now and 2 on
        // the next call; the queue is only trimmed once the server reports success.
        int pageSize = mQueueForDeleting.size() < DELETING_LIMIT ?
                mQueueForDeleting.size() : DELETING_LIMIT;
        for (int i = 0; i < pageSize; i++) {
            pids.add(mQueueForDeleting.get(i).pid);
        }
        // The outcome arrives through onRequestSuccess or onRequestFailure with type PHOTOS_DEL.
        MyWorldServerManager.getInstance().photosDel(this, pids);
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        // Delete replaces Done while at least one photo is selected; with zero selected, Done
        // returns so editing can be left.
        if (selectedCount > 0) {
            mEditBtn.setVisibility(View.GONE);
            mDoneBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            mEditBtn.setVisibility(View.GONE);
            mDoneBtn.setVisibility(View.VISIBLE);
            mDeleteBtn.setVisibility(View.GONE);
        }
    }


    /**
     * Acts only when the adapter is in editing mode; Edit is restored only if photos remain,
     * otherwise the buttons keep their current state.
     */
    protected void cancelEditing() {
        // mode 1 is the editing mode
        if (mAdapter != null && mAdapter.getMode() == 1) {
            mAdapter.cancelEditing();
            mAdapter.notifyDataSetChanged();
            if (mPhotos != null && !mPhotos.isEmpty()) {
                mEditBtn.setVisibility(View.VISIBLE);
                mDoneBtn.setVisibility(View.GONE);
                mDeleteBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        if (type == RequestType.PHOTOS_DEL) {
            Boolean isSuccess = (Boolean) result;
            // A null or false result takes the else branch: toast, dialog dismissed, and the queue
            // is left untouched.
            if (isSuccess != null && isSuccess) {
                List<PhotoInfo> page = new ArrayList<PhotoInfo>(DELETING_LIMIT);
                // Uses the same page size as deleteNext; with 5 queued, the first 3 form the page
                // and three remove(0) calls shift the remaining 2 to the front.
                int pageSize = mQueueForDeleting.size() < DELETING_LIMIT ?
                        mQueueForDeleting.size() : DELETING_LIMIT;
                for (int i = 0; i < pageSize; i++) {
                    page.add(mQueueForDeleting.get(i));
                }
                for (int i = 0; i < pageSize; i++) {
                    mQueueForDeleting.remove(0);
                }
                // removeAll matches through PhotoInfo.equals; the page is removed from the list
                // and the selection before the adapter is refreshed.
                mPhotos.removeAll(page);
                mAdapter.clearSelection(page);
                mAdapter.setPhotos(mPhotos);
                mAdapter.notifyDataSetChanged();

                // While more photos are queued, the next page is sent and the dialog stays up;
                // otherwise the sequence ends in editing mode with Done if photos remain, or with
                // every button hidden.
                if (mQueueForDeleting.size() > 0) {
                    deleteNext();
                } else {
                    if (!mPhotos.isEmpty()) {
                        mEditBtn.setVisibility(View.GONE);
                        mDoneBtn.setVisibility(View.VISIBLE);
                        mDeleteBtn.setVisibility(View.GONE);
                    } else {
                        mEditBtn.setVisibility(View.GONE);
                        mDoneBtn.setVisibility(View.GONE);
                        mDeleteBtn.setVisibility(View.GONE);
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            } else {
                Toast.makeText(MyWorldApp.getInstance(), R.string.photos_deleting_failed, Toast.LENGTH_SHORT).show();
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }

    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        if (type == RequestType.PHOTOS_DEL) {
            Toast.makeText(MyWorldApp.getInstance(), R.string.photos_deleting_failed, Toast.LENGTH_SHORT).show();
            // After a failure the rest of the queue is dropped, so those photos stay listed and no
            // further pages are sent; pages deleted earlier are already gone from the list.
            mQueueForDeleting.clear();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    @Override
    public void onSimMessageButtonClick(String dialogFragmentTag, DialogInterface dialog, int which) {
        // Only the positive button starts deletion; any other button closes the dialog with no
        // change.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                List<PhotoInfo> selected = mAdapter.getSelected();
                if (selected != null && !selected.isEmpty()) {
                    ((MainActivity) getActivity()).setNeedUpdateProfile(true);
                    sNeedRefresh = true;
                    // The queue is the list that getSelected returned; no copy is made here.
                    mQueueForDeleting = selected;
                    deleteNext();
                } else {
                    // Confirming with nothing selected simply leaves editing mode.
                    cancelEditing();
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }

    }


    /**
     * Hides every editing button when there are no photos; otherwise the current button state is
     * left unchanged.
     */
    public void photosUpdated() {
        if (mPhotos == null || mPhotos.isEmpty()) {
            mEditBtn.setVisibility(View.GONE);
            mDoneBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.GONE);
        }

    }

}
