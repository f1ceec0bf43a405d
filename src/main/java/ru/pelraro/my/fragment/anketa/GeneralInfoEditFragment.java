/*
 * Edits the general part of a profile (first name, last name, gender, birthday, whether age is
 * shown, country, city, relationship state and partner) and keeps the shared mPerson record in
 * step with the widgets. onCreateView binds the views, fills them from mPerson through
 * populatePerson, and only then attaches the listeners. Each listener writes its field into
 * mPerson and calls onPersonEdited. The birthday goes through AnketaActivity.pickDate and comes
 * back in onDateSelected. The partner is chosen in FriendsActivity and returns through
 * onActivityResult. isAnketaCorrect flags invalid fields and reports whether the whole form
 * passes.
 */
package ru.pelraro.my.fragment.anketa;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AnketaActivity;
import ru.pelraro.my.activity.FriendsActivity;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.StringUtils;
import ru.pelraro.my.util.UserInfoHelper;

public class GeneralInfoEditFragment extends AnketaEditFragment {

    private static final String TAG = "GeneralInfoEditFragment";

    private ScrollView mScrollView;
    private ViewGroup mContainer;
    private EditText mNameEdit;
    private EditText mSurnameEdit;
    private RadioGroup mGenderGroup;
    private TextView mBirthdayView;
    private ToggleButton mShowAgeCheckbox;
    private AutoCompleteTextView mCountryEdit;
    private View mCityTitleView;
    private AutoCompleteTextView mCityEdit;
    private Spinner mMartialStateSpinner;
    private TextView mPartnerView;
    private ImageView mPartnerIconView;
    private View mPartnerTitle;
    private View mPartnerLayout;
    private View mConfirmationNotice;

    /**
     * Earliest birthday the date picker allows: a fixed span before the moment the class is
     * loaded. The double arithmetic is cast to long once, so the bound does not move while the
     * process lives.
     */
    private static final long MIN_BIRTHTIME = (long) (System.currentTimeMillis() - 4.73364E12);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fr_anketa_general_info, container, false);

        mScrollView = (ScrollView) view.findViewById(R.id.scroll);
        mContainer = (ViewGroup) view.findViewById(R.id.container);
        mNameEdit = (EditText) view.findViewById(R.id.name);
        mSurnameEdit = (EditText) view.findViewById(R.id.surname);
        mGenderGroup = (RadioGroup) view.findViewById(R.id.gender_group);
        mBirthdayView = (TextView) view.findViewById(R.id.birthday);
        mShowAgeCheckbox = (ToggleButton) view.findViewById(R.id.show_birthday);
        mCountryEdit = (AutoCompleteTextView) view.findViewById(R.id.country);
        mCityTitleView = view.findViewById(R.id.city_caption);
        mCityEdit = (AutoCompleteTextView) view.findViewById(R.id.city);
        mMartialStateSpinner = (Spinner) view.findViewById(R.id.martial);
        mPartnerTitle = view.findViewById(R.id.partner_title);
        mPartnerLayout = view.findViewById(R.id.partner_layout);
        mPartnerView = (TextView) view.findViewById(R.id.partner);
        mPartnerIconView = (ImageView) view.findViewById(R.id.remove_partner);
        mConfirmationNotice = view.findViewById(R.id.confirmation_notice);

        // Before Honeycomb, the spinner gets the margin dimension as its left padding and zero
        // right padding, and keeps its own top and bottom padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            int defaultPadding =
                    getActivity().getResources().getDimensionPixelSize(R.dimen.margin);
            mMartialStateSpinner.setPadding(defaultPadding, mMartialStateSpinner.getPaddingTop(),
                                            0, mMartialStateSpinner.getPaddingBottom());
        }
        // The adapter must be set before populatePerson, which selects a spinner position equal to
        // relationshipState.ordinal(). That works because the adapter lists
        // RelationshipState.values() in declaration order.
        mMartialStateSpinner.setAdapter(createMartialAdapter());

        // Filling the fields before the listeners are attached keeps the initial setText calls
        // from reaching mTextWatcher and marking the profile as edited.
        populatePerson();

        mNameEdit.setOnFocusChangeListener(mMandatoryFieldFocusListener);
        mNameEdit.addTextChangedListener(mTextWatcher);
        mSurnameEdit.setOnFocusChangeListener(mMandatoryFieldFocusListener);
        mSurnameEdit.addTextChangedListener(mTextWatcher);
        mGenderGroup.setOnCheckedChangeListener(mGenderChangedListener);
        mBirthdayView.setOnClickListener(mBirthdayClickListener);
        mShowAgeCheckbox.setOnCheckedChangeListener(mShowAgeChangedListener);
        mMartialStateSpinner.setOnItemSelectedListener(mMartialStateSelectedListener);
        mPartnerView.setOnClickListener(mPartnerClickListener);
        mPartnerIconView.setOnClickListener(mRemovePartnerClickListener);

        // The layout transition animates partner rows appearing and disappearing in mContainer.
        // showPartnerViews turns it off for a moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mContainer.setLayoutTransition(new LayoutTransition());
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().getActionBar().setTitle(R.string.anketa_info_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 231: request code of the partner chooser
        if (requestCode == 231 && resultCode == Activity.RESULT_OK) {
            // The chooser returns the picked Person under "user". partnerConfirmed is reset
            // because a freshly chosen partner has not confirmed, so populatePartner shows the
            // confirmation notice.
            Person partner = data.getParcelableExtra("user");
            mPerson.partnerId = partner.uid;
            mPerson.partnerFirstName = partner.firstName;
            mPerson.partnerLastName = partner.lastName;
            mPerson.partnerConfirmed = false;
            populatePartner();
            onPersonEdited();

            // Posted so the scroll runs after the newly shown partner views have been laid out.
            // Otherwise the bottom would be measured without them.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    protected boolean isAnketaCorrect() {
        // Every check runs, with no early return, so each bad field shows its own error at once. A
        // zero country or city id means nothing was picked from the lists. When a name is both
        // blank and has invalid characters, the later invalid-characters error replaces the
        // blank-field hint.
        boolean result = true;
        if (mPerson.countryId == 0) {
            mCountryEdit.setError(getString(R.string.anketa_error_hint));
            result = false;
        }
        if (mPerson.cityId == 0 && isCityRequired()) {
            mCityEdit.setError(getString(R.string.anketa_error_hint));
            result = false;
        }
        if (mNameEdit.getText().toString().trim().length() == 0) {
            mNameEdit.setError(getString(R.string.anketa_error_hint));
            result = false;
        }
        if (mSurnameEdit.getText().toString().trim().length() == 0) {
            mSurnameEdit.setError(getString(R.string.anketa_error_hint));
            result = false;
        }
        if (StringUtils.hasInvalidChars(mNameEdit.getText().toString())) {
            mNameEdit.setError(getString(R.string.reg_error_invalid_first_name));
            result = false;
        }
        if (StringUtils.hasInvalidChars(mSurnameEdit.getText().toString())) {
            mSurnameEdit.setError(getString(R.string.reg_error_invalid_last_name));
            result = false;
        }
        return result;
    }

    @Override
    protected void onCountryChanged(int countryId, String name) {
        // A new country clears the city id and name, because the old city belongs to the old
        // country. If isCityRequired is true, cityId 0 then fails isAnketaCorrect until a city is
        // picked again.
        super.onCountryChanged(countryId, name);
        mPerson.countryId = countryId;
        mPerson.country = name;
        mPerson.cityId = 0;
        mPerson.city = null;
    }

    @Override
    protected void onCityChanged(int cityId, String name) {
        super.onCityChanged(cityId, name);
        mPerson.cityId = cityId;
        mPerson.city = name;
    }

    /**
     * Stores the picked millis and recomputes age from them, so birthday and age cannot disagree.
     * viewId is the id the birthday view passed to pickDate and is looked up inside mContainer. If
     * it is not found, the error is only logged: the date is still stored and onPersonEdited still
     * runs.
     */
    @Override
    public void onDateSelected(int viewId, long date) {
        mPerson.birthday = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        mPerson.age = UserInfoHelper.calculateAge(calendar);

        TextView dateView = (TextView) mContainer.findViewById(viewId);
        if (dateView != null) {
            dateView.setText(DateUtil.getFullDateFormat(mPerson.birthday));
        } else {
            DebugLog.e(TAG, "View not found in datepicker: " + viewId);
        }
        onPersonEdited();
    }

    @Override
    protected int getSelectedCountryId() {
        return mPerson.countryId;
    }

    @Override
    protected int getSelectedCityId() {
        return mPerson.cityId;
    }

    /**
     * Labels use the gender of mVirginPerson, not mPerson. Flipping the gender radio therefore
     * does not relabel the spinner. Position i in the list is RelationshipState.values()[i], and
     * mMartialStateSelectedListener relies on that.
     */
    private SpinnerAdapter createMartialAdapter() {
        Person.RelationshipState[] values = Person.RelationshipState.values();
        List<String> names = new ArrayList<String>(values.length);

        boolean male = mVirginPerson.isMale;
        Resources res = getActivity().getResources();
        for (Person.RelationshipState state : values) {
            names.add(res.getString(male ? state.maleName() : state.femaleName()));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                                                android.R.layout.simple_spinner_item,
                                                                names);
        adapter.setDropDownViewResource(R.layout.item_autocomplete);
        return adapter;
    }

    private void populatePerson() {
        Person person = mPerson;
        mNameEdit.setText(person.firstName);
        mSurnameEdit.setText(person.lastName);
        mGenderGroup.check(person.isMale ? R.id.male : R.id.female);
        mBirthdayView.setText(DateUtil.getFullDateFormat(person.birthday));
        mShowAgeCheckbox.setChecked(person.showAge);
        mCountryEdit.setText(person.country);
        mCityEdit.setText(person.city);
        mMartialStateSpinner.setSelection(person.relationshipState.ordinal());

        // The city row is hidden only when the superclass has no city list and no city is stored.
        // A stored city stays visible even without a list.
        if ((mCities == null || mCities.isEmpty()) && person.cityId == 0) {
            mCityTitleView.setVisibility(View.GONE);
            mCityEdit.setVisibility(View.GONE);
        }

        populatePartner();
    }

    /**
     * Three layouts. A state without a partner hides the title, row and notice. A partner state
     * with no partnerId shows the "select partner" prompt with an arrow. A partner state with a
     * partnerId shows the name with a cross icon, plus the notice until the partner has confirmed.
     */
    private void populatePartner() {
        Person person = mPerson;
        if (person.relationshipState.hasPartner()) {
            mPartnerTitle.setVisibility(View.VISIBLE);
            mPartnerLayout.setVisibility(View.VISIBLE);
            if (person.partnerId != null) {
                mPartnerView.setText(getPartnerFullName(person));
                mPartnerIconView.setImageResource(R.drawable.ic_search_cross);
                mConfirmationNotice.setVisibility(
                        person.partnerConfirmed ? View.GONE : View.VISIBLE);
            } else {
                mPartnerView.setText(R.string.anketa_select_partner);
                mPartnerIconView.setImageResource(R.drawable.ic_spinner_arrow_right);
                mConfirmationNotice.setVisibility(View.GONE);
            }
        } else {
            mPartnerTitle.setVisibility(View.GONE);
            mPartnerLayout.setVisibility(View.GONE);
            mConfirmationNotice.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the non-empty parts with one space. First "A" and last "B" gives "A B". Only last "B"
     * gives "B" with no leading space. Both empty gives "".
     */
    private String getPartnerFullName(Person person) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(person.partnerFirstName)) {
            builder.append(person.partnerFirstName);
        }
        if (!TextUtils.isEmpty(person.partnerLastName)) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(person.partnerLastName);
        }
        return builder.toString();
    }

    /**
     * Only sets the error when an empty or whitespace-only field loses focus. The error is cleared
     * in mTextWatcher once the text is non-blank.
     */
    private View.OnFocusChangeListener mMandatoryFieldFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean gainFocus) {
            TextView text = (TextView) view;
            if (!gainFocus && text.getText().toString().trim().isEmpty()) {
                text.setError(getString(R.string.anketa_error_hint));
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        // Shared by both name fields, so it re-reads both on every change. It stores the raw,
        // untrimmed text in mPerson. Whitespace-only text keeps any existing error.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String namePart = mNameEdit.getText().toString();
            String surnamePart = mSurnameEdit.getText().toString();
            if (!namePart.trim().isEmpty()) {
                mNameEdit.setError(null);
            }
            if (!surnamePart.trim().isEmpty()) {
                mSurnameEdit.setError(null);
            }
            mPerson.firstName = namePart;
            mPerson.lastName = surnamePart;
            onPersonEdited();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private RadioGroup.OnCheckedChangeListener mGenderChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Reads the group's current checked id rather than checkedId. The result is the same:
            // male only when the male button is checked.
            mPerson.isMale = mGenderGroup.getCheckedRadioButtonId() == R.id.male;
            onPersonEdited();
        }
    };

    private View.OnClickListener mBirthdayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The upper bound is today at 23:59:59, so any time of the current day can be chosen.
            // Milliseconds are left as they are.
            Calendar endDay = Calendar.getInstance();
            endDay.set(Calendar.HOUR_OF_DAY, 23);
            endDay.set(Calendar.MINUTE, 59);
            endDay.set(Calendar.SECOND, 59);
            ((AnketaActivity) getActivity()).pickDate(v.getId(), mPerson.birthday,
                                                      MIN_BIRTHTIME,
                                                      endDay.getTimeInMillis(),
                                                      AnketaActivity.DatePickerFragment.Format.FULL_DATE);
        }
    };

    private CompoundButton.OnCheckedChangeListener mShowAgeChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mPerson.showAge = mShowAgeCheckbox.isChecked();
            onPersonEdited();
        }
    };

    private AdapterView.OnItemSelectedListener mMartialStateSelectedListener =
            new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // position indexes values() directly, matching the adapter order. partnerId is dropped
            // when the new state has no partner, while the partner's names stay in mPerson. Views
            // are shown or hidden only on a change between partner and non-partner states. Moving
            // between two partner states leaves the partner row as it is.
            Person.RelationshipState prevState = mPerson.relationshipState;
            mPerson.relationshipState = Person.RelationshipState.values()[position];

            if (!mPerson.relationshipState.hasPartner()) {
                mPerson.partnerId = null;
            }

            if (!prevState.hasPartner() && mPerson.relationshipState.hasPartner()) {
                showPartnerViews();
            }
            if (prevState.hasPartner() && !mPerson.relationshipState.hasPartner()) {
                hidePartnerViews();
            }

            onPersonEdited();
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    private View.OnClickListener mPartnerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the user's own friends list as a chooser with search turned off. The request
            // code must match the one checked in onActivityResult.
            startActivityForResult(
                    new Intent(getActivity(), FriendsActivity.class)
                            .putExtra("user_id", PrefUtils.getUid())
                            .putExtra("friends_count", PrefUtils.getFriendsCount())
                            .putExtra("is_community", false)
                            .putExtra("friend_chooser", true)
                            .putExtra("allow_search", false),
                    231);
        }
    };

    private View.OnClickListener mRemovePartnerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Acts only when a partner is set. With no partner the icon is an arrow and this click
            // does nothing, while the name view still opens the chooser.
            if (mPerson.partnerId != null) {
                mPerson.partnerId = null;
                populatePartner();
                onPersonEdited();
            }
        }
    };

    /**
     * The transition is removed so the partner views appear at once and the following fullScroll
     * sees the final height. It is restored inside the posted runnable after the scroll, so later
     * changes animate again.
     */
    private void showPartnerViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mContainer.setLayoutTransition(null);
        }

        populatePartner();

        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mContainer.setLayoutTransition(new LayoutTransition());
                }
            }
        });
    }

    /**
     * Repopulating hides the partner views. The layout transition stays on, so on Jelly Bean and
     * later the hide is animated.
     */
    private void hidePartnerViews() {
        populatePartner();
    }
}
