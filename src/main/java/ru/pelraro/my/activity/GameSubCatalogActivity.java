/*
 * A menu screen whose content is GameSubCatalogFragment, attached through FragmentHost.
 */
package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.GameSubCatalogFragment;

/**
 * Games of the user with the e-mail "login".
 */
public class GameSubCatalogActivity extends MainMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate must run first, as it builds the layout holding
        // R.id.fragment_container.
        FragmentHost.attach(this, R.id.fragment_container, GameSubCatalogFragment.class);
    }
}
