/*
 * Screen where the user writes a question or a bug report and sends it through a mail app they
 * pick. onCreateView fills the reply field with the stored login. The send menu item builds the
 * message body and starts an ACTION_SENDTO chooser. Just before that, a silent ACRA report is
 * filed so the message can be matched with device data. The chooser's result is only logged.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.acra.ACRA;

import ru.pelraro.my.R;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

/**
 * Sends a question or a bug report to support by e-mail
 */
public class ReportBugFragment extends BaseFragment {
    private static final String TAG = "ReportBugFragment";

    private EditText emailEdit;
    private EditText subjectEdit;
    private EditText textEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Without this flag onCreateOptionsMenu is not called, and the send item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item other than send does nothing here.
        if(item.getItemId() == R.id.menu_send) {
            send();
        }
        return true;
    }

    private void send() {
        String email = emailEdit.getText().toString();
        String subject = subjectEdit.getText().toString();
        String login = PrefUtils.getLogin();
        // The header names the login and, when it differs, the reply address. For example, login L
        // with email E gives "Вопрос от пользователя: L. Отвечать на: E".
        StringBuilder text = new StringBuilder("---\nВопрос от пользователя: ");
        text.append(login);
        // If the user keeps the prefilled login, no separate reply address is added.
        if (!email.equals(login)) {
            text.append(". Отвечать на: "+email);
        }
        text.append("\n---\n\nТекст сообщения:\n");
        text.append(textEdit.getText().toString());

        // A mailto URI with ACTION_SENDTO limits the chooser to apps that handle mailto; the
        // subject and body go in as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@feedback.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());

        // The exception is thrown only to attach a silent ACRA report to the user's message
        try {
            // The formatted current time makes each silent report distinct.
            throw new Exception("User report to support: " + DateUtil.formatPhotoDate(System.currentTimeMillis()));
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        // This request code must match the check in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.reportbug_email_chooser)), 232);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is logged; nothing else depends on it.
        if(requestCode == 232) {
            DebugLog.d(TAG, "Send mail activity resulted with: "+resultCode );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.fr_reportbug, null);
        emailEdit = (EditText)v.findViewById(R.id.reportbug_email);
        subjectEdit = (EditText)v.findViewById(R.id.reportbug_subject);
        textEdit = (EditText)v.findViewById(R.id.reportbug_description);
        // The login is prefilled, so by default the send step adds no reply line.
        emailEdit.setText(PrefUtils.getLogin());
        return v;
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.menu_reportbug);
    }
}
