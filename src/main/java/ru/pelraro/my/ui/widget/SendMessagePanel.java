/*
 * Message input bar that inflates the panel_send_message layout into itself. It keeps references
 * to the send button, message field, smile toggle and add-photo view. Callers get those views
 * through the getters to attach listeners. They use the helpers to show or hide the soft keyboard,
 * read or clear the message and read the toggle.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import ru.pelraro.my.R;

public class SendMessagePanel extends FrameLayout {

    private ImageButton mSendMsgBtn;
    private MWEditText mMsgEditText;
    private ToggleButton mShowSmileKeyboardView;
    private View mPhotoAddButton;

    public SendMessagePanel(Context context) {
        super(context);
        init(context);
    }

    public SendMessagePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SendMessagePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so that the layout params come from this parent, then added
        // once by hand. The casts throw if the layout's views have other types.
        View panelView = inflater.inflate(R.layout.panel_send_message, this, false);
        addView(panelView);
        mSendMsgBtn = (ImageButton) panelView.findViewById(R.id.send_msg_btn);
        mMsgEditText = (MWEditText) panelView.findViewById(R.id.new_message);
        mShowSmileKeyboardView = (ToggleButton) panelView.findViewById(R.id.show_smile_keyboard);
        mPhotoAddButton = panelView.findViewById(R.id.add_photo);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token tells the input method which window's keyboard to hide; focus
        // is cleared afterwards.
        imm.hideSoftInputFromWindow(mMsgEditText.getWindowToken(), 0);
        mMsgEditText.clearFocus();
    }

    public void showKeyboard() {
        // Focus comes first because the input method shows the keyboard only for the view it is
        // serving, which is the focused editor.
        mMsgEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mMsgEditText, 0);
    }

    public void clearEditAfterSend() {
        mMsgEditText.setText("");
    }

    public String getMessage(){
        return mMsgEditText.getText().toString();
    }

    public boolean showSmiles(){
        return mShowSmileKeyboardView.isChecked();
    }

    public MWEditText getMsgEditText() {
        return mMsgEditText;
    }

    public ImageButton getSendMsgBtn() {
        return mSendMsgBtn;
    }

    public ToggleButton getShowSmileKeyboardView() {
        return mShowSmileKeyboardView;
    }

    public View getPhotoAddButton() {
        return mPhotoAddButton;
    }
}
