package ru.pelraro.my.activity;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * A host activity whose action bar shows the home button as "up"; the home button cancels the
 * activity's result and finishes it.
 */
public class HomeUpActivity extends SessionTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
