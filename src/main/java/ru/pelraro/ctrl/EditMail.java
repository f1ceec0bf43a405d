/*
 * Builds a compound email field from a login EditText and a clickable domain TextView, with domain
 * choices from the domains string-array resource. getEmail, getName and getDomain join or split
 * the two parts depending on whether the typed login already contains '@'. setEmail does the
 * reverse and moves a known domain into the domain view. Tapping the domain view opens a menu over
 * the same adapter.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.mailapp.R;
import ru.pelraro.util.St;

public class EditMail extends LinearLayout
{
    ArrayAdapter<CharSequence> adapter;
    EditText m_login;
    TextView m_domains;

    public EditMail(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(context, R.layout.mail_edit, this);
        m_login = (EditText) findViewById(R.id.email_login);
        m_domains = (TextView) findViewById(R.id.email_domains);
        adapter = ArrayAdapter.createFromResource(context, R.array.entryvalues_domains,
                android.R.layout.simple_spinner_dropdown_item);
        m_domains.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectDomains();
            }
        });
    }

    public boolean isValidEmail()
    {
        String login = m_login.getText().toString();
        // Text is invalid when it is empty or when its first '@' is its last character, e.g.
        // "bob@" fails because '@' is at index 3 = length - 1, while "bob" passes.
        return login.length() != 0 && login.indexOf('@') != login.length() - 1;
    }

    public String getEmail()
    {
        String login = m_login.getText().toString();
        // Text already holding '@' is returned as typed; otherwise the selected domain is
        // appended, e.g. "bob" + "@pelraro.ru".
        if (login.indexOf('@') > -1)
        {
        }
        else
        {
            login += m_domains.getText();
        }
        return login;
    }

    public String getName()
    {
        String login = m_login.getText().toString();
        int f = login.indexOf('@');
        if (f > -1)
            return login.substring(0, f);
        return login;
    }

    public String getDomain()
    {
        String login = m_login.getText().toString();
        int f = login.indexOf('@');
        // The domain taken from the typed text keeps its leading '@'.
        if (f > -1)
            return login.substring(f);
        return m_domains.getText().toString();
    }

    public void setEmail(String email)
    {
        int f = email.indexOf('@');
        if (f > -1)
        {
            String domain = email.substring(f);
            // The address is split only on an exact, case-insensitive match with an adapter entry.
            // An unknown domain leaves the whole address in the login field and the domain view
            // unchanged.
            for (int i = adapter.getCount() - 1; i >= 0; --i)
            {
                if (domain.compareToIgnoreCase(adapter.getItem(i).toString()) == 0)
                {
                    m_domains.setText(adapter.getItem(i));
                    m_login.setText(email.substring(0, f));
                    return;
                }
            }
            m_login.setText(email);
        }
        else
        {
            m_login.setText(email);
        }
    }

    void selectDomains() {
        St.CustomMenu(getContext(), adapter, null, new St.UniObserver() {
            public int OnObserver(Object p1, Object p2) {
                int pos = (Integer) p1;
                // A negative position leaves the current domain in place.
                if (pos >= 0)
                {
                    m_domains.setText(adapter.getItem(pos));
                }
                return 0;
            }
        });
    }
}
