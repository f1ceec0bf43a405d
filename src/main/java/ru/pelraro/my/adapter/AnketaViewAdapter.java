/*
 * Turns one Person into a flat, ordered list of profile rows for a ListView: general info, then
 * career, then education, each section framed by a top and a bottom divider row. The constructor
 * decides whether the profile is the signed-in user's own by comparing uids, then builds every row
 * up front into mEntries. getView maps each row class to one of eight view types, inflates or
 * reuses a layout, and binds it. On the user's own profile, hint rows, add buttons and click
 * handlers are added, and they open edit screens through AnketaActivity.openEditScreen with a
 * Bundle carrying the Person.
 */
package ru.pelraro.my.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AnketaActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.util.Constants;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.PrefUtils;

public class AnketaViewAdapter extends BaseAdapter {

    /**
     * View type ids run from 0 to 7 with no gaps, because ListView requires getItemViewType to
     * return values in the range 0 to getViewTypeCount() minus 1.
     */
    public static final int TYPE_HEADING = 0;
    public static final int TYPE_INFO = 1;
    public static final int TYPE_BUTTON = 2;
    public static final int TYPE_HINT = 3;
    public static final int TYPE_JOB = 4;
    public static final int TYPE_EDUCATION = 5;
    public static final int TYPE_DIVIDER_BOTTOM = 6;
    public static final int TYPE_DIVIDER_TOP = 7;

    /**
     * Must equal the number of TYPE_ constants; adding a row type means adding a constant and
     * raising this count.
     */
    private static final int TYPES_COUNT = 8;
    /**
     * Static, yet reassigned in every constructor call, so the month names come from DateUtil's
     * date symbols rather than the default locale; all instances share the last one built.
     */
    private static SimpleDateFormat JOB_FORMAT;
    /**
     * Year-only format for education periods, built once with the default locale.
     */
    private static final SimpleDateFormat SCHOOL_FORMAT = new SimpleDateFormat("yyyy");

    /**
     * Rows in display order; getCount, getItem and getItemViewType all index straight into this
     * list.
     */
    private ArrayList<AnketaEntry> mEntries = new ArrayList<AnketaEntry>();
    private Person mUser;
    private final AnketaActivity mActivity;
    /**
     * True only when the shown user's uid matches the stored uid; it gates the gender row, the
     * hint rows, the add buttons and every edit click handler.
     */
    private boolean mSelf;

    public AnketaViewAdapter(AnketaActivity a, Person user) {
        mUser = user;
        mActivity = a;
        if (user.uid.equals(PrefUtils.getUid())) {
            mSelf = true;
        }
        // Rebuilt here before initAnketa runs, because addJobs formats job dates with it.
        JOB_FORMAT = new SimpleDateFormat("MMMM yyyy", DateUtil.getDateSymbols());
        initAnketa();
    }

    private String getString(int s) {
        return mActivity.getResources().getString(s);
    }

    /**
     * Clears first, so calling it again rebuilds the rows instead of appending duplicates. The
     * order of the three calls is the on-screen section order. It does not call
     * notifyDataSetChanged itself.
     */
    public void initAnketa() {
        mEntries.clear();
        initGeneral();
        initCareer();
        initEducation();
    }

    private void initGeneral() {
        mEntries.add(new TopDividerEntry());
        // The true flag marks this as the general-info heading, the only heading bindHeading makes
        // clickable for editing.
        mEntries.add(new HeadingEntry(R.string.anketa_info_title, true));
        if(mSelf) {
            mEntries.add(new InfoEntry(R.string.anketa_gender, getString(mUser.isMale ? R.string.anketa_male : R.string.anketa_female)));
        }
        // A birthday equal to the millisecond value of Constants.HIGHEST_DATE is treated as not
        // set, and the unknown-birthday text is shown instead.
        if (mUser.birthday != Constants.HIGHEST_DATE.getTime())
            mEntries.add(new BirthdayEntry(DateUtil.getFullDateFormat(mUser.birthday)));
        else
            mEntries.add(new BirthdayEntry(getString(R.string.anketa_birthday_unknown)));
        // Location falls back from city to country. When both are empty, only the owner sees a
        // hint row; other viewers see no location row at all.
        if (!TextUtils.isEmpty(mUser.city)) {
            mEntries.add(new InfoEntry(R.string.anketa_city, mUser.city));
        } else if (!TextUtils.isEmpty(mUser.country)) {
            mEntries.add(new InfoEntry(R.string.anketa_city, mUser.country));
        } else if (mSelf) {
            mEntries.add(new InfoEntry(R.string.anketa_city, getString(R.string.anketa_hint_city_full)));
        }
        // No relationship row is added when the state is null, which also guarantees bindInfo only
        // reaches relationshipState for a RelationEntry when it is non-null.
        if (mUser.relationshipState != null) {
            String martial;
            // The partner uid is passed only if the state allows a partner; null selects the plain
            // state wording in the gendered string builders below.
            String partnerUid = mUser.relationshipState.hasPartner() ? mUser.partnerId : null;
            if (mUser.isMale) {
                martial = getMartialMaleString(partnerUid);
            } else {
                martial = getMartialFemaleString(partnerUid);
            }
            // The entry stores mUser.partnerId even when partnerUid above was null; bindInfo
            // checks hasPartner again before making the row clickable.
            mEntries.add(new RelationEntry(martial, mUser.partnerId));
        }
        mEntries.add(new BottomDividerEntry());
    }

    /**
     * For the owner, the section always appears: either the list of schools or a heading plus
     * hint, followed by three add buttons. For other viewers, it appears only when there is at
     * least one education.
     */
    private void initEducation() {
        if(mSelf) {
            if(mUser.educations != null && mUser.educations.length > 0) {
                addEducation();
            } else {
                mEntries.add(new TopDividerEntry());
                mEntries.add(new HeadingEntry(R.string.anketa_education, false));
                mEntries.add(new HintEntry(R.string.anketa_hint_edu));
            }

            mEntries.add(new ButtonEntry(R.string.anketa_add_school));
            mEntries.add(new ButtonEntry(R.string.anketa_add_insitute));
            mEntries.add(new ButtonEntry(R.string.anketa_add_college));

            mEntries.add(new BottomDividerEntry());
        } else if (mUser.educations != null && mUser.educations.length > 0) {
            addEducation();
            mEntries.add(new BottomDividerEntry());
        }
    }

    /**
     * Same layout rules as initEducation, with a single add-job button.
     */
    private void initCareer() {
        if(mSelf) {
            if(mUser.jobs != null && mUser.jobs.length > 0) {
                addJobs();
            } else {
                mEntries.add(new TopDividerEntry());
                mEntries.add(new HeadingEntry(R.string.anketa_career, false));
                mEntries.add(new HintEntry(R.string.anketa_hint_job));
            }
            mEntries.add(new ButtonEntry(R.string.anketa_add_job));
            mEntries.add(new BottomDividerEntry());
        } else if (mUser.jobs != null && mUser.jobs.length > 0) {
            addJobs();
            mEntries.add(new BottomDividerEntry());
        }
    }

    /**
     * Builds the male relationship text. With partner uid null, it is just the state name.
     * Otherwise, for a state S with preposition P, the result is "S P First Last". For Promiscous,
     * the Married name and preposition are used and ", " plus the ready text is appended. In both
     * partner forms, the full name sits at the end of the phrase or right before the comma, which
     * bindInfo relies on to bold it.
     */
    private String getMartialMaleString(String partnerUid) {
        StringBuilder sb = new StringBuilder();
        if (partnerUid == null) {
            sb.append(getString(mUser.relationshipState.maleName()));
        } else {
            if (mUser.relationshipState != Person.RelationshipState.Promiscous) {
                sb.append(getString(mUser.relationshipState.maleName()));
                sb.append(" ");
                sb.append(getString(mUser.relationshipState.malePreposition()));
                sb.append(" ");
                sb.append(mUser.partnerFirstName);
                sb.append(" ");
                sb.append(mUser.partnerLastName);
            } else {
                sb.append(getString(Person.RelationshipState.Married.maleName()));
                sb.append(" ");
                sb.append(getString(Person.RelationshipState.Married.malePreposition()));
                sb.append(" ");
                sb.append(mUser.partnerFirstName);
                sb.append(" ");
                sb.append(mUser.partnerLastName);
                sb.append(", ");
                sb.append(getString(R.string.martial_promiscous_ready_male));
            }
        }
        return sb.toString();
    }

    /**
     * Female counterpart of getMartialMaleString, with the same three shapes built from the female
     * name and preposition strings.
     */
    private String getMartialFemaleString(String partnerUid) {
        StringBuilder sb = new StringBuilder();
        if (partnerUid == null) {
            sb.append(getString(mUser.relationshipState.femaleName()));
        } else {
            if (mUser.relationshipState != Person.RelationshipState.Promiscous) {
                sb.append(getString(mUser.relationshipState.femaleName()));
                sb.append(" ");
                sb.append(getString(mUser.relationshipState.femalePreposition()));
                sb.append(" ");
                sb.append(mUser.partnerFirstName);
                sb.append(" ");
                sb.append(mUser.partnerLastName);
            } else {
                sb.append(getString(Person.RelationshipState.Married.femaleName()));
                sb.append(" ");
                sb.append(getString(Person.RelationshipState.Married.femalePreposition()));
                sb.append(" ");
                sb.append(mUser.partnerFirstName);
                sb.append(" ");
                sb.append(mUser.partnerLastName);
                sb.append(", ");
                sb.append(getString(R.string.martial_promiscous_ready_female));
            }
        }
        return sb.toString();
    }

    /**
     * The heading is added before the loop, so it still shows even if every job is skipped. The
     * second line of each row is built from the position and the date range. For example, position
     * P with enter date E and no leave date gives "P, " then E formatted as month and year, then "
     * – ", then the anketa_now text.
     */
    private void addJobs() {
        mEntries.add(new TopDividerEntry());
        mEntries.add(new HeadingEntry(R.string.anketa_career, false));
        for (Person.Job job : mUser.jobs) {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(job.position)) {
                sb.append(job.position).append(", ");
            }
            // Four date cases: both dates give "enter – leave"; only the enter date gives "enter –
            // now"; only the leave date gives the finishing text followed by the leave date;
            // neither gives the now text alone.
            if (!isDateEmpty(job.enterDate)) {
                sb.append(JOB_FORMAT.format(job.enterDate))
                        .append(" ").append('\u2013').append(" ");
                if (!isDateEmpty(job.leaveDate)) {
                    sb.append(JOB_FORMAT.format(job.leaveDate));
                } else {
                    sb.append(getString(R.string.anketa_now));
                }
            } else {
                if (!isDateEmpty(job.leaveDate)) {
                    sb.append(getString(R.string.anketa_finishing)).append(" ")
                            .append(JOB_FORMAT.format(job.leaveDate));
                } else {
                    sb.append(getString(R.string.anketa_now));
                }
            }
            // A job with an empty company is dropped entirely; otherwise the first line is the
            // company, with ", city" added when a city is set.
            if (!TextUtils.isEmpty(job.company)) {
                StringBuilder firstLine = new StringBuilder(job.company);
                if (!TextUtils.isEmpty(job.city)) {
                    firstLine.append(", ").append(job.city);
                }
                // The original Job object is kept in the row, so a click can hand its id to the
                // edit screen.
                mEntries.add(new JobEntry(job, firstLine.toString(), sb.toString()));
            }
        }
    }

    /**
     * Null and the HIGHEST_DATE sentinel both count as no date. equals compares the millisecond
     * value.
     */
    private boolean isDateEmpty(Date date) {
        return (date == null || date.equals(Constants.HIGHEST_DATE));
    }

    /**
     * Mirrors addJobs, but dates show only the year, the optional prefix is the faculty name, and
     * entries are skipped when the institution name is empty.
     */
    private void addEducation() {
        mEntries.add(new TopDividerEntry());
        mEntries.add(new HeadingEntry(R.string.anketa_education, false));
        for (Person.Education ed : mUser.educations) {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(ed.facultyName)) {
                sb.append(ed.facultyName)
                        .append(", ");
            }
            if (!isDateEmpty(ed.enterDate)) {
                sb.append(SCHOOL_FORMAT.format(ed.enterDate))
                        .append(" ").append('\u2013').append(" ");
                if (!isDateEmpty(ed.leaveDate)) {
                    sb.append(SCHOOL_FORMAT.format(ed.leaveDate));
                } else {
                    sb.append(getString(R.string.anketa_now));
                }
            } else {
                if (!isDateEmpty(ed.leaveDate)) {
                    sb.append(getString(R.string.anketa_finishing)).append(" ")
                            .append(SCHOOL_FORMAT.format(ed.leaveDate));
                } else {
                    sb.append(getString(R.string.anketa_now));
                }
            }

            if (!TextUtils.isEmpty(ed.name)) {
                StringBuilder firstLine = new StringBuilder(ed.name);
                if (!TextUtils.isEmpty(ed.city)) {
                    firstLine.append(", ").append(ed.city);
                }
                mEntries.add(new EducationEntry(ed, firstLine.toString(), sb.toString()));
            }
        }
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Object getItem(int i) {
        return mEntries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id; ids are therefore not stable across initAnketa rebuilds.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    /**
     * EducationEntry must be tested before PlaceEntry because it is a subclass; JobEntry is caught
     * by the PlaceEntry test. InfoEntry, BirthdayEntry and RelationEntry all fall through to
     * TYPE_INFO.
     */
    @Override
    public int getItemViewType(int pos) {
        AnketaEntry item = (AnketaEntry) getItem(pos);

        if (item instanceof HeadingEntry) {
            return TYPE_HEADING;
        } else if (item instanceof ButtonEntry) {
            return TYPE_BUTTON;
        } else if (item instanceof HintEntry) {
            return TYPE_HINT;
        } else if (item instanceof EducationEntry) {
            return TYPE_EDUCATION;
        } else if (item instanceof PlaceEntry) {
            return TYPE_JOB;
        } else if (item instanceof BottomDividerEntry) {
            return TYPE_DIVIDER_BOTTOM;
        } else if (item instanceof TopDividerEntry) {
            return TYPE_DIVIDER_TOP;
        } else {
            return TYPE_INFO;
        }
    }

    /**
     * Because recycled views are only handed back for the same view type, the holder in the tag
     * always matches the type, and the casts in the bind methods hold.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = null;
            switch (type) {
                case TYPE_HEADING:
                    convertView = createView(R.layout.item_anketa_heading);
                    holder = new HeadingViewHolder(convertView);
                    break;
                // Education and job rows share one layout and holder class; the same goes for info
                // and hint rows below.
                case TYPE_EDUCATION:
                case TYPE_JOB:
                    convertView = createView(R.layout.item_anketa_job);
                    holder = new JobViewHolder(convertView);
                    break;
                case TYPE_BUTTON:
                    convertView = createView(R.layout.item_anketa_button);
                    holder = new ButtonViewHolder(convertView);
                    break;
                case TYPE_INFO:
                case TYPE_HINT:
                    convertView = createView(R.layout.item_anketa_info);
                    holder = new InfoViewHolder(convertView);
                    break;
                // Divider rows carry no data, so they get an empty holder and are never bound.
                case TYPE_DIVIDER_BOTTOM:
                    convertView = createView(R.layout.item_anketa_divider_bottom);
                    holder = new ViewHolder();
                    break;
                case TYPE_DIVIDER_TOP:
                    convertView = createView(R.layout.item_anketa_divider_top);
                    holder = new ViewHolder();
                    break;
            }
            // The holder is stored in the tag, so a recycled view skips findViewById on rebind.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(holder, convertView, position, type);
        return convertView;
    }

    /**
     * Dividers have no case here; their layouts are static. Each bind method casts the holder and
     * item to the classes getView paired with the type.
     */
    private void bindView(ViewHolder holder, View view, int position, int type) {
        final AnketaEntry item = (AnketaEntry) getItem(position);

        switch (type) {
            case TYPE_HEADING: {
                bindHeading(holder, item);
                break;
            }
            case TYPE_INFO: {
                bindInfo(holder, item);
                break;
            }
            case TYPE_BUTTON: {
                bindButton(holder, item);
                break;
            }
            case TYPE_HINT: {
                bindHint(holder, item);
                break;
            }
            case TYPE_EDUCATION:
            case TYPE_JOB: {
                bindPlace(holder, item);
                break;
            }
        }
    }

    private void bindHint(ViewHolder holder, AnketaEntry item) {
        final HintEntry hint = (HintEntry) item;
        final InfoViewHolder h = (InfoViewHolder) holder;
        // Hint rows reuse the info layout, so the heading and extra views are hidden on every bind
        // in case a recycled info row left them visible.
        h.extra.setVisibility(View.GONE);
        h.heading.setVisibility(View.GONE);
        h.value.setText(hint.captionId);
    }

    private void bindHeading(ViewHolder holder, AnketaEntry item) {
        final HeadingViewHolder h = (HeadingViewHolder) holder;
        final HeadingEntry em = (HeadingEntry) item;
        h.text.setText(em.captionId);
        // Only the owner's general-info heading shows the edit icon and opens the general edit
        // screen. Other headings clear the listener, because the view may be recycled from a
        // clickable heading.
        if (!mSelf || !em.generalInfo) {
            h.icon.setVisibility(View.INVISIBLE);
            h.container.setOnClickListener(null);
        } else {
            h.icon.setVisibility(View.VISIBLE);
            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startGeneralInfoEdit();
                }
            });
        }
    }

    private void bindInfo(ViewHolder holder, AnketaEntry item) {
        final InfoViewHolder h = (InfoViewHolder) holder;
        final InfoEntry infoEntry = (InfoEntry) item;
        // Heading visibility and extra are reset on every bind, since the view may come from a
        // hint row or a row whose extra text was shown.
        h.heading.setVisibility(View.VISIBLE);
        h.heading.setText(infoEntry.captionId);
        h.extra.setVisibility(View.GONE);
        boolean isRelation = infoEntry instanceof RelationEntry;
        // The row links to the partner's profile only for a relationship whose state allows a
        // partner and whose partner id is set; the ProfileActivity intent carries it under the
        // "user_id" key.
        if (isRelation && mUser.relationshipState.hasPartner() && mUser.partnerId != null) {
            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.startActivity(new Intent(mActivity, ProfileActivity.class).putExtra("user_id", ((RelationEntry) infoEntry).partnerUid));
                }
            });
        } else {
            h.container.setOnClickListener(null);
        }
        // Only the owner sees the extra line: the show-birthday note when showAge is set, and the
        // awaiting-confirmation note for an unconfirmed partner.
        if (mSelf) {
            if (infoEntry instanceof BirthdayEntry) {
                if (mUser.showAge) {
                    h.extra.setVisibility(View.VISIBLE);
                    h.extra.setText(R.string.anketa_view_show_birthday);
                }
                h.value.setText(infoEntry.value);
            } else if (isRelation) {
                if (mUser.relationshipState.hasPartner() && !TextUtils.isEmpty(mUser.partnerId)) {
                    if (!mUser.partnerConfirmed) {
                        h.extra.setVisibility(View.VISIBLE);
                        h.extra.setText(R.string.martial_await_confirm);
                    }
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(infoEntry.value);
                if (mUser.relationshipState.hasPartner() && mUser.partnerId != null) {
                    String partnerFullName = mUser.partnerFirstName + " " + mUser.partnerLastName;
                    // Locates the partner name in the text built by the gendered string builders;
                    // lastIndexOf finds the occurrence closest to the end. For example, a value "S
                    // P Ann Lee" with full name "Ann Lee" gives a start index of 4 and an end
                    // index of 11, and that range is set in bold.
                    int nameBegins = infoEntry.value.lastIndexOf(partnerFullName);
                    int nameEnds = nameBegins + partnerFullName.length();
                    builder.setSpan(new StyleSpan(Typeface.BOLD), nameBegins, nameEnds, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                h.value.setText(builder);
            } else {
                h.value.setText(infoEntry.value);
            }
        } else {
            h.value.setText(infoEntry.value);
        }
    }

    private void bindButton(ViewHolder holder, AnketaEntry item) {
        final ButtonViewHolder h = (ButtonViewHolder) holder;
        final ButtonEntry b = (ButtonEntry) item;
        h.buttonText.setText(b.captionId);

        // The caption resource id doubles as the action key, so a new ButtonEntry needs a matching
        // case here or its click does nothing.
        h.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (b.captionId) {
                    case R.string.anketa_add_insitute:
                        startSchoolAdd(Person.Education.Type.Institute);
                        break;
                    case R.string.anketa_add_job:
                        startJobAdd();
                        break;
                    case R.string.anketa_add_school:
                        startSchoolAdd(Person.Education.Type.School);
                        break;
                    case R.string.anketa_add_college:
                        startSchoolAdd(Person.Education.Type.College);
                        break;
                }
            }
        });
    }

    private void bindPlace(ViewHolder holder, AnketaEntry item) {
        final JobViewHolder h = (JobViewHolder) holder;
        final PlaceEntry placeEntry = (PlaceEntry) item;
        h.value.setText(placeEntry.value);
        h.extra.setText(placeEntry.details);
        // For the owner, the arrow is shown and a click opens the edit screen for the stored
        // Education or Job, chosen by the runtime class of the place object.
        if (mSelf) {
            h.rightArrow.setVisibility(View.VISIBLE);
            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (placeEntry.place instanceof Person.Education) {
                        startSchoolEdit((Person.Education) (placeEntry.place));
                    } else if (placeEntry.place instanceof Person.Job) {
                        startJobEdit((Person.Job) (placeEntry.place));
                    }
                }
            });
        }
    }

    private View createView(int id) {
        // Inflating with a null parent means layout params from the item root are not applied
        // against the ListView.
        return View.inflate(mActivity, id, null);
    }

    /**
     * Every edit launch passes the Person under "extra_user"; AnketaActivity.openEditScreen picks
     * the screen from the type constant.
     */
    private void startGeneralInfoEdit() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user", mUser);
        mActivity.openEditScreen(AnketaActivity.TYPE_GENERAL_INFO, bundle);
    }

    private void startSchoolEdit(Person.Education ed) {
        Bundle bundle = new Bundle();
        // The education id lets the edit screen pick which entry of the user to edit.
        bundle.putInt("extra_edu", ed.id);
        bundle.putParcelable("extra_user", mUser);
        mActivity.openEditScreen(AnketaActivity.TYPE_EDUCATION, bundle);
    }

    private void startSchoolAdd(Person.Education.Type type) {
        Bundle bundle = new Bundle();
        // Sends the enum ordinal, so the receiving side must decode it against the same
        // Person.Education.Type order.
        bundle.putInt("extra_type", type.ordinal());
        bundle.putParcelable("extra_user", mUser);
        mActivity.openEditScreen(AnketaActivity.TYPE_EDUCATION, bundle);
    }

    private void startJobEdit(Person.Job j) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user", mUser);
        bundle.putInt("extra_job_id", j.id);
        mActivity.openEditScreen(AnketaActivity.TYPE_JOB, bundle);
    }

    /**
     * Unlike startJobEdit, no "extra_job_id" is put, which is what separates adding a job from
     * editing one.
     */
    private void startJobAdd() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user", mUser);
        mActivity.openEditScreen(AnketaActivity.TYPE_JOB, bundle);
    }

    /**
     * Exists only so getItemViewType can tell job rows from education rows; the data lives in
     * PlaceEntry.
     */
    private class JobEntry extends PlaceEntry {
        public JobEntry(Parcelable job, String value, String details) {
            super(job, value, details);
        }
    }

    private class EducationEntry extends PlaceEntry {
        public EducationEntry(Parcelable edu, String value, String details) {
            super(edu, value, details);
        }
    }

    /**
     * value is the bold first line (company or institution plus city), details is the second line
     * (position or faculty plus period), and place is the source Job or Education passed to the
     * edit launchers.
     */
    private class PlaceEntry extends AnketaEntry {
        String value;
        String details;
        Parcelable place;

        public PlaceEntry(Parcelable place, String value, String details) {
            this.value = value;
            this.details = details;
            this.place = place;
        }
    }

    private class HintEntry extends AnketaEntry {
        int captionId;

        public HintEntry(int captionId) {
            this.captionId = captionId;
        }
    }

    private class ButtonEntry extends AnketaEntry {
        int captionId;

        public ButtonEntry(int captionId) {
            this.captionId = captionId;
        }
    }

    /**
     * Fixes the caption to the birthday label; bindInfo also uses the class to decide on the
     * show-birthday note.
     */
    private class BirthdayEntry extends InfoEntry {

        public BirthdayEntry(String value) {
            super(R.string.anketa_birthday, value);
        }
    }

    /**
     * partnerUid is the id opened in ProfileActivity when the row is clicked.
     */
    private class RelationEntry extends InfoEntry {
        String partnerUid;

        public RelationEntry(String value, String partnerUid) {
            super(R.string.anketa_martial_state, value);
            this.partnerUid = partnerUid;
        }
    }

    private class InfoEntry extends AnketaEntry {
        int captionId;
        String value;

        public InfoEntry(int captionId, String value) {
            this.captionId = captionId;
            this.value = value;
        }
    }

    private class HeadingEntry extends AnketaEntry {
        int captionId;
        /**
         * True only for the general-info section heading; together with mSelf, it decides whether
         * the heading is editable.
         */
        boolean generalInfo;

        public HeadingEntry(int captionId, boolean isGeneralInfo) {
            this.captionId = captionId;
            this.generalInfo = isGeneralInfo;
        }
    }

    private class BottomDividerEntry extends AnketaEntry {
    }

    private class TopDividerEntry extends AnketaEntry {
    }

    /**
     * Common base of all row types, used only so every row can be stored in one list and sorted by
     * class.
     */
    private class AnketaEntry {
    }

    /**
     * container is the inflated root itself, so the whole heading row takes the click.
     */
    private static class HeadingViewHolder extends ViewHolder {
        TextView text;
        ImageView icon;
        View container;

        public HeadingViewHolder(View container) {
            text = (TextView) container.findViewById(R.id.anketa_heading);
            icon = (ImageView) container.findViewById(R.id.anketa_heading_icon);
            this.container = container;
        }
    }

    private static class ViewHolder {
    }

    private class InfoViewHolder extends ViewHolder {
        TextView heading;
        TextView value;
        TextView extra;
        View container;

        public InfoViewHolder(View container) {
            heading = (TextView) container.findViewById(R.id.item_heading);
            value = (TextView) container.findViewById(R.id.item_value);
            extra = (TextView) container.findViewById(R.id.item_extra);
            // The click target is a child view of the inflated layout, not the root.
            this.container = container.findViewById(R.id.item_anketa_info);
        }
    }

    private class JobViewHolder extends ViewHolder {
        TextView value;
        TextView extra;
        View container;
        View rightArrow;

        public JobViewHolder(View container) {
            value = (TextView) container.findViewById(R.id.item_value);
            extra = (TextView) container.findViewById(R.id.item_extra);
            // Clicks are attached to this inner container, and rightArrow is the indicator made
            // visible for the owner.
            this.container = container.findViewById(R.id.institution_container);
            rightArrow = container.findViewById(R.id.right_arrow);
        }
    }

    private class ButtonViewHolder extends ViewHolder {
        TextView buttonText;
        View container;

        public ButtonViewHolder(View container) {
            buttonText = (TextView) container.findViewById(R.id.anketa_button);
            // The click listener goes on this container, while buttonText only shows the caption.
            this.container = container.findViewById(R.id.button_container);
        }
    }
}
