/*
 * Shows a full-screen feedback form with email, optional subject and body fields, and hands the
 * entered text to MRGSSupport.sendWithEMail. Two instances take part. One, made by create(), only
 * holds the texts given to its setters, and open() copies them into intent extras and starts the
 * activity. The instance the system then builds reads the extras in onCreate, falls back to the
 * built-in English texts, and lays out its views in code. The fixed view ids link the layout rules
 * with findViewById and the switch in onClick, so they must stay unique and matching.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MRGSSendFeedbackActivity extends Activity implements View.OnClickListener {
    /**
     * Defaults shown when the form gets no text for a slot. On the creator instance, these fields
     * are what open() sends.
     */
    private String _FeedBackSendFeedBackTitle = "Send Feedback"; //<-Title
    private String _FeedBackTitle = "If you have any questions and/or problems, don't hesitate to contact us. Thank you.";  //<- 2-nd user info
    private String _FeedBackEmailTitle = "Email: your@email.here"; //<- Edittext
    private String _FeedBackSubjectTitle = "Subj: Write subject of mail here"; //<- Edittext
    private String _FeedBackBodyTitle = "Body: Text of question and/or problems"; //<- Edittext

    private String _FeedBackSendButton = "Send"; //<- SendButton
    private String _FeedBackCancelButton = "Cancel"; //<- CancelButton

    private String _FeedBackEmailNotValid = "Please enter valid e-mail address"; //<- Toast
    /**
     * On the shown form this is overwritten from the isShowSubj extra, which open() takes from its
     * own argument.
     */
    private Boolean _FeedBackSubject = false; //<- if false, the subject EditText is not shown

    /**
     * The returned object is not started by the system; its setters and open() work without it
     * having a window.
     */
    public static MRGSSendFeedbackActivity create() {
        return new MRGSSendFeedbackActivity();
    }

    /**
     * The extras are read before the views are built, because every label and hint below is taken
     * from the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent iin= getIntent();
        // A missing extra reads as false, so no subject field is built.
        _FeedBackSubject = iin.getBooleanExtra("isShowSubj", false);
        // Texts set on the instance that opened the form arrive as extras; missing ones keep the defaults.
        _FeedBackSendFeedBackTitle = stringExtra(iin, "sendFeedBackTitle", _FeedBackSendFeedBackTitle);
        _FeedBackTitle = stringExtra(iin, "feedBackTitle", _FeedBackTitle);
        _FeedBackEmailTitle = stringExtra(iin, "emailTitle", _FeedBackEmailTitle);
        _FeedBackSubjectTitle = stringExtra(iin, "subjectTitle", _FeedBackSubjectTitle);
        _FeedBackBodyTitle = stringExtra(iin, "bodyTitle", _FeedBackBodyTitle);
        _FeedBackSendButton = stringExtra(iin, "sendButton", _FeedBackSendButton);
        _FeedBackCancelButton = stringExtra(iin, "cancelButton", _FeedBackCancelButton);
        _FeedBackEmailNotValid = stringExtra(iin, "emailNotValid", _FeedBackEmailNotValid);
        // Both window changes come before setContentView, as Android requires for
        // requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Converts dp to pixels with rounding. At density 2.0, 4dp gives (int)8.5 = 8 and 16dp
        // gives 32, while -5dp gives (int)(-9.5) = -9 because the cast truncates toward zero.
        float scale = getResources().getDisplayMetrics().density;
        int padding_sm = (int) (4 * scale + 0.5f);
        int padding_16dp = (int) (16 * scale + 0.5f);
        int margin_m5dp = (int)(-5 * scale + 0.5f);

        // Create the Controls
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lay_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(lay_params);
        layout.setBackgroundColor(Color.rgb(230, 230, 235));
        layout.setPadding(padding_16dp, padding_16dp, padding_16dp, padding_16dp);

        Button cancel = new Button(this);
        cancel.setOnClickListener(this);
        // onClick switches on this id, and the other 0xBEDA00x ids are looked up the same way, so
        // a change here must be made there as well.
        cancel.setId(0xBEDA001);
        cancel.setText(this._FeedBackCancelButton);
        RelativeLayout.LayoutParams cancel_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cancel_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cancel_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cancel.setLayoutParams(cancel_param);
        layout.addView(cancel);

        Button send = new Button(this);
        send.setOnClickListener(this);
        send.setId(0xBEDA002);
        // The leading spaces leave a gap between the email icon set at the start of the button and
        // its text.
        send.setText("  " + _FeedBackSendButton);
        RelativeLayout.LayoutParams send_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        send_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        send_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        send.setLayoutParams(send_param);
        Drawable img = getResources().getDrawable(android.R.drawable.ic_dialog_email );
        send.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        layout.addView(send);

        // Spans the full width under the row of buttons; the email, subject and body fields take
        // their left and right edges from it.
        TextView user_info = new TextView(this, null, android.R.attr.textAppearanceSmall);
        user_info.setId(0xBEDA003);
        Log.d("[FEED_BACK]", "write0 = " + this._FeedBackTitle);
        user_info.setText(this._FeedBackTitle);
        RelativeLayout.LayoutParams info_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        info_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        info_param.addRule(RelativeLayout.BELOW, cancel.getId());

        user_info.setLayoutParams(info_param);
        user_info.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(user_info);

        TextView header = new TextView(this, null, android.R.attr.textAppearanceMedium);
        header.setId(0xBEDA004);
        Log.d("[FEED_BACK]", "write = " + this._FeedBackSendFeedBackTitle);
        header.setText(this._FeedBackSendFeedBackTitle);
        RelativeLayout.LayoutParams header_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Fills the top row between the two buttons and sits above user_info, so the title is
        // centred between Cancel and Send.
        header_param.addRule(RelativeLayout.ALIGN_TOP, cancel.getId());
        header_param.addRule(RelativeLayout.RIGHT_OF, cancel.getId());
        header_param.addRule(RelativeLayout.LEFT_OF, send.getId());
        header_param.addRule(RelativeLayout.ABOVE, user_info.getId());
        header.setLayoutParams(header_param);
        header.setGravity(Gravity.CENTER);
        header.setGravity(Gravity.CENTER);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(header);

        // Single-line field hinted with the email text; onClick checks its content before anything
        // is sent.
        EditText email = new EditText(this);
        email.setId(0xBEDA005);
        RelativeLayout.LayoutParams email_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        email_param.addRule(RelativeLayout.BELOW, user_info.getId());
        email_param.addRule(RelativeLayout.ALIGN_LEFT, user_info.getId());
        email_param.addRule(RelativeLayout.ALIGN_RIGHT, user_info.getId());
        email.setLayoutParams(email_param);
        email.setMaxLines(1);
        email.setBackgroundResource(android.R.drawable.editbox_background);
        email.setPadding(padding_16dp, padding_sm, padding_16dp, padding_sm);
        email.setHint(this._FeedBackEmailTitle);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setEms(10);
        layout.addView(email);

        // Stays null when no subject field is requested, and body is then anchored directly under
        // email.
        EditText subj = null;
        if (this._FeedBackSubject)
        {
            subj = new EditText(this);
            subj.setId(0xBEDA006);
            RelativeLayout.LayoutParams subj_param = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            subj_param.addRule(RelativeLayout.BELOW, email.getId());
            subj_param.addRule(RelativeLayout.ALIGN_LEFT, user_info.getId());
            subj_param.addRule(RelativeLayout.ALIGN_RIGHT, user_info.getId());
            // The negative top margin pulls the field 5dp up toward the one above it.
            subj_param.setMargins(0, margin_m5dp, 0, 0);
            subj.setLayoutParams(subj_param);
            subj.setMaxLines(1);
            subj.setBackgroundResource(android.R.drawable.editbox_background);
            subj.setPadding(padding_16dp, padding_sm, padding_16dp, padding_sm);
            subj.setHint(this._FeedBackSubjectTitle);
            subj.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
            subj.setEms(10);
            layout.addView(subj);
        }
        EditText body = new EditText(this);
        body.setId(0xBEDA007);
        RelativeLayout.LayoutParams body_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // subj is non-null whenever _FeedBackSubject is true, so body always gets a BELOW rule.
        if (this._FeedBackSubject) {
            if (subj != null)
                body_param.addRule(RelativeLayout.BELOW, subj.getId());
        } else {
            body_param.addRule(RelativeLayout.BELOW, email.getId());
        }
        body_param.addRule(RelativeLayout.ALIGN_LEFT, user_info.getId());
        body_param.addRule(RelativeLayout.ALIGN_RIGHT, user_info.getId());
        body_param.setMargins(0, margin_m5dp, 0, 0);
        body.setLayoutParams(body_param);
        body.setBackgroundResource(android.R.drawable.editbox_background);
        body.setPadding(padding_16dp, padding_sm, padding_16dp, padding_sm);
        body.setHint(this._FeedBackBodyTitle);
        body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        body.setEms(10);
        // Body fills the remaining height and takes multi-line input that starts at the top left.
        body.setVerticalScrollBarEnabled(true);
        body.setGravity(Gravity.TOP | Gravity.LEFT);
        layout.addView(body);
        // The views must be added to this layout for findViewById in onClick to find them by id.
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this screen by class name and forwards the lifecycle to MRGService; onStop sends
        // the matching stop.
        MRGService.instance().sendGAScreen(MRGSSendFeedbackActivity.class.getName());
        MRGService.instance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MRGService.instance().onStop(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case 0xBEDA001:
                this.finish();
                break;

            case 0xBEDA002:
                // findViewById returns null for 0xBEDA006 when no subject field was built.
                EditText email = (EditText)findViewById(0xBEDA005);
                EditText subj  = (EditText)findViewById(0xBEDA006);
                EditText body  = (EditText)findViewById(0xBEDA007);

                if(MRGSSendFeedbackActivity.isValidEmail(email.getText()))
                {
                    String mail = "";
                    String mail_subj = "";
                    String mail_body = "";

                    // Each missing text becomes an empty string, so sendWithEMail always receives
                    // three non-null strings.
                    if (email.getText() != null)
                        mail = email.getText().toString();

                    // the subject field exists only when it was requested
                    if (subj != null && subj.getText() != null)
                        mail_subj = subj.getText().toString();

                    if (body.getText() != null)
                        mail_body = body.getText().toString();

                    MRGSSupport.sendWithEMail(mail, mail_subj, mail_body);
                    // The form closes once the message has been handed to MRGSSupport.
                    this.finish();
                }

                else {
                    Toast.makeText(this, _FeedBackEmailNotValid, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Opens the form with the subject field shown.
     */
    public void open() {
        open(true);
    }

    public void open(boolean isShowSubj)
    {
        // Does nothing when no activity is current. The system builds the shown activity itself;
        // the isShowSubj flag and the texts are passed to it through the intent.
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, MRGSSendFeedbackActivity.class);
            intent.putExtra("isShowSubj", isShowSubj);
            intent.putExtra("sendFeedBackTitle", _FeedBackSendFeedBackTitle);
            intent.putExtra("feedBackTitle", _FeedBackTitle);
            intent.putExtra("emailTitle", _FeedBackEmailTitle);
            intent.putExtra("subjectTitle", _FeedBackSubjectTitle);
            intent.putExtra("bodyTitle", _FeedBackBodyTitle);
            intent.putExtra("sendButton", _FeedBackSendButton);
            intent.putExtra("cancelButton", _FeedBackCancelButton);
            intent.putExtra("emailNotValid", _FeedBackEmailNotValid);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Like the other setters, this changes only what the next open() sends; a form already on
     * screen keeps its texts. Passing null makes the shown form use its default, since a null
     * extra reads as missing.
     */
    public void setFeedBackSendFeedBackTitle(String Text){
        MRGSLog.function();
        Log.d("[FEED_BACK]", "sendBackTitle = " + Text);
        this._FeedBackSendFeedBackTitle = Text;
    }

    public void setFeedBackTitle(String Text){
        MRGSLog.function();
        Log.d("[FEED_BACK]", "sendTitle = " + Text);
        this._FeedBackTitle = Text;
    }

    public void setFeedBackEmailTitle(String Text){
        MRGSLog.function();
        this._FeedBackEmailTitle = Text;
    }

    public void setFeedBackSubjectTitle(String Text){
        MRGSLog.function();
        this._FeedBackSubjectTitle = Text;
    }

    public void setFeedBackBodyTitle(String Text){
        MRGSLog.function();
        this._FeedBackBodyTitle = Text;
    }

    public void setFeedBackSendButton(String Text){
        MRGSLog.function();
        this._FeedBackSendButton = Text;
    }

    public void setFeedBackCancelButton(String Text){
        MRGSLog.function();
        this._FeedBackCancelButton = Text;
    }

    public void setFeedBackEmailNotValid(String Text){
        MRGSLog.function();
        this._FeedBackEmailNotValid = Text;
    }

    /**
     * A null text counts as invalid instead of reaching the matcher.
     */
    private static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Returns def when the key is absent or holds null.
     */
    private static String stringExtra(Intent intent, String key, String def) {
        String value = intent.getStringExtra(key);
        return value != null ? value : def;
    }

    /**
     * The subject choice of the shown form comes from the argument of open(), not from this field.
     */
    public void setFeedBackSubject(Boolean show){
        MRGSLog.function();
        this._FeedBackSubject = show;
    }
}
