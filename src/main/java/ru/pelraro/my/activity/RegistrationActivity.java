package ru.pelraro.my.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.fragment.RegistrationStep1Fragment;
import ru.pelraro.my.fragment.RegistrationStep2Fragment;
import ru.pelraro.my.fragment.RegistrationStepFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.RegInfo;
import ru.pelraro.my.remote.registration.RegError;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.util.RegistrationListener;

/**
 * Two-step sign-up: names, birthday, e-mail and password (step 1), then phone and SMS code
 * (step 2). Step 2 finishes with RESULT_OK and "auth_login"/"auth_passwd", or, opened with
 * "from_unreg", signs the new user in by itself.
 */
public class RegistrationActivity extends FragmentActivity
        implements RegistrationListener, DatePickerDialog.OnDateSetListener {

    private static final String STATE_REG_INFO = "reg_info";

    private RegInfo mRegInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mRegInfo = savedInstanceState.getParcelable(STATE_REG_INFO);
        }
        FragmentHost.attach(this, android.R.id.content, RegistrationStep1Fragment.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_REG_INFO, mRegInfo);
    }

    @Override
    public RegInfo getRegInfo() {
        return mRegInfo;
    }

    @Override
    public void stepComplete(RegInfo regInfo) {
        mRegInfo = regInfo;
        Bundle args = new Bundle();
        args.putParcelable("RegInfo", regInfo);
        args.putBoolean("from_unreg", getIntent().getBooleanExtra("from_unreg", false));
        Fragment step2 = Fragment.instantiate(this, RegistrationStep2Fragment.class.getName(), args);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, step2)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public AsyncRequestTask getAlternativeEmails(AsyncRequestListener listener, String firstName,
            String lastName, int day, int month, int year) {
        return MyWorldServerManager.getInstance().getAlternativeEmails(listener, firstName, lastName,
                day, month, year);
    }

    @Override
    public AsyncRequestTask checkIsEmailExists(AsyncRequestListener listener, String email,
            String firstName, String lastName, int day, int month, int year) {
        return MyWorldServerManager.getInstance().checkIsEmailExists(listener, email, firstName,
                lastName, day, month, year);
    }

    /**
     * Shows server errors on the step that holds the failed fields. Errors about step-1 fields
     * (names, birthday, sex, login, password) bring step 1 back.
     */
    public void showRegErrors(List<RegError> errors) {
        boolean firstStepError = false;
        for (RegError error : errors) {
            if (error.fieldCode != RegError.FIELD_PHONE && error.fieldCode != RegError.FIELD_SMS_CODE) {
                firstStepError = true;
                break;
            }
        }
        FragmentManager fm = getSupportFragmentManager();
        if (firstStepError && fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
        Fragment current = fm.findFragmentById(android.R.id.content);
        if (current instanceof RegistrationStepFragment) {
            ((RegistrationStepFragment) current).setErrors(new ArrayList<RegError>(errors));
        }
    }

    /**
     * The birthday picker of step 1 reports here.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (current instanceof RegistrationStep1Fragment) {
            ((RegistrationStep1Fragment) current).onDateSet(view, year, monthOfYear, dayOfMonth);
        }
    }
}
