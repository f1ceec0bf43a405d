/*
 * Lets the user configure the photo safe: an enable toggle in the action bar, auto-upload,
 * cellular upload and password rows, and an optional upload entry point. Row changes are written
 * through PrefUtils. Password actions open PhotoSafePasswordActivity with a mode and a request
 * code, and onActivityResult applies the result only on RESULT_OK. When a password exists,
 * enabling or disabling first needs a MODE_CHECK pass. updateState then either starts
 * PhotoSafeService monitoring or sends a local kill broadcast, and enables or disables the rows.
 * When opened from the intro, the screen shows a Done menu and an upload section in place of the
 * toggle.
 */
package ru.pelraro.my.fragment.photosafe;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.photosafe.PhotoSafePasswordActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafePickerActivity;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.service.safe.PhotoSafeAutoUploader;
import ru.pelraro.my.service.safe.PhotoSafeService;
import ru.pelraro.my.ui.CheckableLinearLayout;
import ru.pelraro.my.util.PrefUtils;

public class PhotoSafeSettingsFragment extends BaseFragment implements AlertDialogFragment.AlertDialogFragmentClickListener
{
    /**
     * Each code marks which flow a result in onActivityResult belongs to; the values must stay
     * distinct.
     */
    private static final int REQUEST_CODE_UPLOAD_PHOTOS = 0;
    private static final int REQUEST_CODE_NEW_PASSWORD = 1;
    private static final int REQUEST_CODE_CHANGE_PASSWORD = 2;
    private static final int REQUEST_CODE_RESET_PASSWORD = 3;
    private static final int REQUEST_CODE_TOGGLE = 4;

    private boolean isFromIntro;
    /**
     * Assigned only when the screen is not opened from the intro. changeSwitch is reached only
     * through SwitchListener, which is attached in that same case.
     */
    private ToggleButton toggleButton;
    private CheckableLinearLayout passwordLayout;
    private CheckableLinearLayout autoUploadLayout;
    private CheckableLinearLayout cellularLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Missing arguments count as not from the intro.
        isFromIntro = arguments != null && arguments.getBoolean("photosafe_settings_from_intro", false);
        setHasOptionsMenu(isFromIntro);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ActionBar actionBar = getActivity().getActionBar();
        if (isFromIntro)
        {
            setHasOptionsMenu(true);
        }
        else
        {
            // Outside the intro, the action bar shows a custom view with a title and the enable
            // toggle.
            actionBar.setDisplayShowCustomEnabled(true);
            //noinspection InflateParams
            actionBar.setCustomView(inflater.inflate(R.layout.actionbar_togglebutton, null));
            TextView actionbarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
            actionbarTitle.setText(R.string.photosafe_settings_title);
            toggleButton = (ToggleButton) actionBar.getCustomView().findViewById(R.id.button_enable);
            // The toggle starts from the stored enabled flag, not from any saved view state.
            toggleButton.setChecked(PrefUtils.isPhotoSafeEnabled());
            toggleButton.setOnClickListener(new SwitchListener());
        }
        return inflater.inflate(R.layout.fr_photosafe_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        autoUploadLayout = (CheckableLinearLayout) view.findViewById(R.id.autoupload_layout);

        // The auto-upload row is checked when the stored enable time is non-zero, which matches
        // the value AutoUploadListener writes.
        if (Build.VERSION.SDK_INT >= 24)
        {
            autoUploadLayout.setChecked(PrefUtils.getPsAutouploadEnabledDate() > 0);
            autoUploadLayout.setOnCheckedChangeListener(new AutoUploadListener());
        }
        else
        {
            // Auto-upload is not offered below API 24 - make sure it is off.
            PrefUtils.setPsAutouploadEnabledDate(0);
            autoUploadLayout.setChecked(false);
            autoUploadLayout.setVisibility(View.GONE);
        }

        passwordLayout = (CheckableLinearLayout) view.findViewById(R.id.password_layout);
        // The checked state shows whether a password exists. Clicks are handled by
        // PasswordListener, not by a checked-change listener.
        passwordLayout.setChecked(PrefUtils.hasPhotoSafePassword());
        passwordLayout.setOnClickListener(new PasswordListener());

        cellularLayout = (CheckableLinearLayout) view.findViewById(R.id.cellular_layout);
        cellularLayout.setChecked(PrefUtils.isPsCellularUploadEnabled());
        cellularLayout.setOnCheckedChangeListener(new CellularListener());

        // The upload section is shown only when the screen is opened from the intro.
        view.findViewById(R.id.upload_layout).setVisibility(isFromIntro ? View.VISIBLE : View.GONE);
        if (isFromIntro)
        {
            View uploadButton = view.findViewById(R.id.upload_button);
            uploadButton.setOnClickListener(new UploadListener());
        }

        Button resetButton = (Button) view.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PrefUtils.setPsLastRequest(new Pair<>(null, null));
            }
        });

        // Runs after all three rows are found, because it enables or disables them.
        updateState();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fr_photosafe_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Done item exists only when the menu was inflated, which happens only for the intro
        // case.
        if (item.getItemId() == R.id.menu_done)
        {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // A successful upload from the picker also closes this settings screen.
            case REQUEST_CODE_UPLOAD_PHOTOS:
                if (resultCode == Activity.RESULT_OK)
                    getActivity().finish();
                break;
            case REQUEST_CODE_NEW_PASSWORD:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The password screen has already saved the password in MODE_CONFIRM; here
                    // only the row and a toast are updated.
                    passwordLayout.setChecked(true);
                    Toast.makeText(getActivity(), R.string.photosafe_settings_password_set_success, Toast.LENGTH_SHORT)
                         .show();
                }
                break;
            // The change flow (MODE_CURRENT, then new/confirm) saved the new password itself, so
            // only a toast is shown.
            case REQUEST_CODE_CHANGE_PASSWORD:
                if (resultCode == Activity.RESULT_OK)
                    Toast.makeText(getActivity(), R.string.photosafe_settings_password_set_success, Toast.LENGTH_SHORT)
                         .show();
                break;
            case REQUEST_CODE_RESET_PASSWORD:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Reached after a successful MODE_CHECK. The row's checked state is then read
                    // back from PrefUtils instead of being assumed.
                    PrefUtils.setPhotoSafePassword("");
                    Toast.makeText(getActivity(), R.string.photosafe_settings_password_reset_success, Toast.LENGTH_SHORT)
                         .show();
                    passwordLayout.setChecked(PrefUtils.hasPhotoSafePassword());
                }
                break;
            case REQUEST_CODE_TOGGLE:
                // The switch flips only after the stored password was verified.
                if (resultCode == Activity.RESULT_OK)
                    changeSwitch();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDialogButtonClick(int id, int which)
    {
        // "which" is the index of the chosen item in R.array.photosafe_password_items
        switch (which)
        {
            // Index 0 resets after verification and index 1 changes after verifying the current
            // password; other indexes and the dialog id are ignored.
            case 0:
                checkPassword(PhotoSafePasswordFragment.MODE_CHECK, REQUEST_CODE_RESET_PASSWORD);
                break;
            case 1:
                checkPassword(PhotoSafePasswordFragment.MODE_CURRENT, REQUEST_CODE_CHANGE_PASSWORD);
                break;
        }
    }

    /**
     * Passing this fragment to show() makes the chosen item come back through onDialogButtonClick.
     */
    private void showRemovePasswordDialog()
    {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setItems(R.array.photosafe_password_items);
        builder.setTitle(R.string.title_photosafe_remove_password);
        builder.show(this);
    }

    /**
     * The mode tells the password screen which flow to run, and the request code routes its result
     * to the matching branch of onActivityResult.
     */
    private void checkPassword(int mode, int request)
    {
        Intent intent = new Intent(getActivity(), PhotoSafePasswordActivity.class);
        intent.putExtra(PhotoSafePasswordFragment.EXTRA_MODE, mode);
        startActivityForResult(intent, request);
    }

    /**
     * Runs on every view creation and after each toggle, so while the feature is enabled, the
     * monitor start intent is sent again each time the screen opens.
     */
    private void updateState()
    {
        boolean enabled = PrefUtils.isPhotoSafeEnabled();
        if (enabled)
        {
            Intent msi = new Intent(getActivity(), PhotoSafeService.class);
            msi.setAction("start_monitor");
            getActivity().startService(msi);
        }
        else
        {
            // Only receivers registered with LocalBroadcastManager in this process get the kill
            // broadcast.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.pelraro.my.ps_kill"));
        }
        autoUploadLayout.setEnabled(enabled);
        cellularLayout.setEnabled(enabled);
        passwordLayout.setEnabled(enabled);
    }

    /**
     * SwitchListener reverted the button's own flip, so isChecked still holds the old state. For
     * example, a click on "off" shows "on", is set back to "off", and here newValue becomes true.
     */
    private void changeSwitch()
    {
        boolean newValue = !toggleButton.isChecked();
        toggleButton.setChecked(newValue);
        PrefUtils.setPhotoSafeEnabled(newValue);
        if (!newValue)
        {
            autoUploadLayout.setChecked(false);
            cellularLayout.setChecked(false);
        }
        updateState();
    }

    private class SwitchListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // ToggleButton flips itself on click. Undoing the flip keeps the shown state equal to
            // the stored state until the password check passes or changeSwitch runs.
            boolean needCheck = toggleButton.isChecked();
            toggleButton.setChecked(!needCheck);
            if (PrefUtils.hasPhotoSafePassword())
                checkPassword(PhotoSafePasswordFragment.MODE_CHECK, REQUEST_CODE_TOGGLE);
            else
                changeSwitch();
        }
    }

    private class PasswordListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Ensure the layout is checked right
            passwordLayout.setChecked(PrefUtils.hasPhotoSafePassword());
            // A checked row means a password exists, so the reset/change dialog opens. Otherwise
            // the MODE_NEW flow sets a first password.
            if (passwordLayout.isChecked())
                showRemovePasswordDialog();
            else
                checkPassword(PhotoSafePasswordFragment.MODE_NEW, REQUEST_CODE_NEW_PASSWORD);
        }
    }

    private class CellularListener implements CheckableLinearLayout.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CheckableLinearLayout view, boolean isChecked)
        {
            // The work is cancelled and scheduled again so that the queued work is rebuilt after
            // the setting changes. The null check covers a callback that arrives after the
            // fragment is detached.
            PrefUtils.setPsCellularUploadEnabled(isChecked);
            FragmentActivity activity = getActivity();
            if (activity != null && Build.VERSION.SDK_INT >= 24)
            {
                PhotoSafeAutoUploader.cancelWork(activity);
                PhotoSafeAutoUploader.scheduleWork(activity);
            }
        }
    }

    private class AutoUploadListener implements CheckableLinearLayout.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CheckableLinearLayout view, boolean isChecked)
        {
            // The enable time is stored as whole seconds, e.g. 1,234,567 ms becomes 1,234. Zero
            // means off, which matches the > 0 test in onViewCreated.
            PrefUtils.setPsAutouploadEnabledDate(isChecked
                ? (int) (System.currentTimeMillis() / 1000L)
                : 0);

            Intent msi = new Intent(getActivity(), PhotoSafeService.class);
            // The service gets a start or stop action matching the new checked state.
            msi.setAction(isChecked ?
                              "action_auto_start" :
                              "action_auto_stop");
            getActivity().startService(msi);

            if (isChecked)
            {
                // This listener is attached only on API 24 and above, where PhotoSafeAutoUploader
                // schedules the background work.
                if (Build.VERSION.SDK_INT >= 24)
                    PhotoSafeAutoUploader.scheduleWork(getActivity());
            }
            else
            {
                if (Build.VERSION.SDK_INT >= 24)
                    PhotoSafeAutoUploader.cancelWork(getActivity());
            }

        }
    }

    private class UploadListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The picker's result comes back under REQUEST_CODE_UPLOAD_PHOTOS, and RESULT_OK
            // closes this screen.
            Intent intent = new Intent(getActivity(), PhotoSafePickerActivity.class);
            startActivityForResult(intent, REQUEST_CODE_UPLOAD_PHOTOS);
        }
    }

}
