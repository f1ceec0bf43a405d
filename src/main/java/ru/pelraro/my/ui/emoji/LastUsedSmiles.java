package ru.pelraro.my.ui.emoji;

import android.content.Context;

/**
 * Takes the smiles the user picks, for the page of recently used smiles.
 */
public interface LastUsedSmiles {
    /**
     * @param smile the code of the picked smile, e.g. ":)"
     */
    void addSmile(Context context, String smile);
}
