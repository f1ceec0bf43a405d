/*
 * Provides an email text field that offers a domain list when the user types '@' or taps an
 * earlier sibling with the domain_selector id, then replaces everything from the first '@' with
 * the chosen domain. The offered domains are the resource array plus those DOMAINS entries enabled
 * as boolean flags in the default shared preferences. Input containing Cyrillic letters is
 * rejected with an alert. On losing focus, non-empty text with an unknown domain gets a fixed
 * default domain unless it ends with a DOMAINS entry. An optional observer hears of each picked
 * domain.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailapp.CommonDialogs;
import ru.pelraro.mailapp.R;
import ru.pelraro.util.St;

public class EmailEdit extends MailAppEditor
{
    public static final String[] DOMAINS = {"@corp.pelraro.ru", "@mail.ua"};

    /**
     * Called after a picked domain is applied, with the picked domain string as the second
     * argument; it may be null.
     */
    St.UniObserver m_onSuggestObserver;

    public EmailEdit(Context context, AttributeSet attr)
    {
        super(context, attr);
        init(context);
    }

    public void setOnSuggestObserver(St.UniObserver observer)
    {
        m_onSuggestObserver = observer;
    }

    void init(final Context c)
    {
        addTextChangedListener(new TextWatcher() {
            // Holds the text from before the latest change, captured in beforeTextChanged, so the
            // watcher can tell growth from deletion.
            private String oldString = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // Fires only when the text ends with '@' and has grown, so deleting back to a
                // trailing '@' does not reopen the dialog.
                if (str.endsWith("@") && oldString.length() < str.length()) {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    showDomainsDialog();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldString = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning an empty string drops the whole inserted chunk, so pasting a mix with
                // one Cyrillic letter inserts nothing; returning null accepts the input unchanged.
                for (int i = start; i < end; i++) {
                    Character ch = source.charAt(i);
                    //если русская буква
                    if ((ch >= '\u0430' && ch <= '\u044F') || (ch >= '\u0410' && ch <= '\u042F')) {
                        St.UserAlert(getContext(), getContext().getResources().getString(R.string.mapp_russian_letters_alert), getContext().getResources().getString(R.string.mapp_user_name_reg), false, null);
                        return "";
                    }
                }
                return null;
            }
        };

        // This replaces any filters already on the view with the single Cyrillic filter.
        this.setFilters(new InputFilter[]{filter});

        // The sibling lookup waits for the first layout, when the parent is attached, and the
        // listener removes itself so it runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout()
            {
                setSelector();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Wires the selector click handler onto every sibling with the domain_selector id placed
     * before this field in its parent; if this view is not among the children, the index stays -1
     * and nothing is wired.
     */
    void setSelector()
    {
        if(getParent() instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) getParent();
            int cc = vg.getChildCount();
            int index = -1;
            for (int i = 0; i < cc; ++i)
            {
                if(vg.getChildAt(i) == this)
                {
                    index = i;
                    break;
                }
            }

            //right to left order
            for (int i = index - 1; i >= 0; --i)
            {
                View v = vg.getChildAt(i);

                if (v.getId() == R.id.domain_selector)
                {
                    v.setOnClickListener(m_onSelectorClick);
                }
            }
        }
    }
    View.OnClickListener m_onSelectorClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            showDomainsDialog();
        }
    };
    View.OnClickListener m_onSuggestClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                String domain = ((TextView) v).getText().toString();
                setDomain(domain);
                if (m_onSuggestObserver != null)
                {
                    // Here the observer receives the click listener object, not the editor, as its
                    // first argument.
                    m_onSuggestObserver.OnObserver(this, domain);
                }
            }
        }
    };

    void showDomainsDialog()
    {
        final CommonDialogs.ArraySelectionDialog dlg = new CommonDialogs.ArraySelectionDialog(getContext(), getDomains(),
                R.string.select_domain);
        AdapterView.OnItemClickListener cl = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String domain = dlg.getDomainAt(position);
                setDomain(domain);
                if (m_onSuggestObserver != null)
                {
                    m_onSuggestObserver.OnObserver(this, domain);
                }
                dlg.dismiss();
            }
        };
        dlg.setOnItemClickListener(cl);
        dlg.show();
    }

    private String[] getDomains()
    {
       String[] domains = getResources().getStringArray(R.array.entryvalues_domains);
       String[] addedDomains = getSavedDomains();
       // Resource domains come first and enabled extra ones follow, which fixes the order shown in
       // the dialog.
       List<String> both = new ArrayList<String>(domains.length + addedDomains.length);
       Collections. addAll(both, domains);
       Collections. addAll(both, addedDomains);
       return both.toArray(new String[both.size()]);

    }

    private String[] getSavedDomains() {
       List<String> domains = new ArrayList<String>(DOMAINS.length);
        for(int i = 0; i < DOMAINS.length; i++){
            // Each DOMAINS entry is itself the preference key, and a missing key counts as false.
            if(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(DOMAINS[i], false)){
                domains.add(DOMAINS[i]);
            }
        }
        return domains.toArray(new String[domains.size()]);
    }

    void setDomain(String domain)
    {
        String text = getText().toString();
        int f = text.indexOf('@');
        if (f < 0)
        {
            text += domain;
        }
        else
        {
            text = text.substring(0, f) + domain;
        }
        setText(text);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (!focused) {
            String text = getText().toString();
            int f = text.indexOf('@');

            boolean bFound = false;

            // A domain counts as known only when the text from the first '@' onward equals an
            // offered domain exactly, case included.
            if (text.length() > 0 && f > -1) {
                String d = text.substring(f);

                for (String dom : getDomains()) {
                    if (dom.equals(d))
                        bFound = true;
                }
            }

            if (!bFound && text.length() > 0 && !isHideDomain(text)) {
                setDomain("@pelraro.ru");
            }
        }

    }

    private boolean isHideDomain(String login){
        for(String hideDomain: DOMAINS){
            if(login.endsWith(hideDomain)){
                return true;
            }
        }
        return false;
    }
}
