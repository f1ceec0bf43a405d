/*
 * Popup that shows a message given by the caller and offers register, close and login buttons.
 * Callers use the static show methods, which put the message into the intent extra that onCreate
 * reads.
 */
package ru.pelraro.my.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.pelraro.my.R;

public class UnregPopupActivity extends Activity {

	private static final String EXTRA_MESSAGE = "message";

	public static void show(Context context, int messageResId) {
		// Resolves the resource with getText, which keeps any styling in the string, then reuses
		// the CharSequence overload.
		show(context, context.getText(messageResId));
	}

	public static void show(Context context, CharSequence message) {
		context.startActivity(new Intent(context, UnregPopupActivity.class)
				.putExtra(EXTRA_MESSAGE, message));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_unreg_popup);

		TextView messageView = (TextView) findViewById(R.id.message);
		View registerButton = findViewById(R.id.register_button);
		View closeButton = findViewById(R.id.close_button);
		View loginButton = findViewById(R.id.btn_login);

		messageView.setText(getIntent().getCharSequenceExtra(EXTRA_MESSAGE));
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the registration screen as opened from the unregistered flow and closes
				// the popup.
				startActivity(new Intent(
						UnregPopupActivity.this,
						RegistrationActivity.class).putExtra(
						"from_unreg", true));
				finish();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calls MainMenuActivity.quit(true) before closing the popup; the close button
				// only closes it.
				MainMenuActivity.quit(true);
				finish();
			}
		});
	}
}
