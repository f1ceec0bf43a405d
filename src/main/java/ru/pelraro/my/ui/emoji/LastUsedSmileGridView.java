package ru.pelraro.my.ui.emoji;

import android.content.Context;

import ru.pelraro.my.remote.model.Smile;

/**
 * The keyboard page of recently used smiles, newest first, filled from LastUsedManager. Smiles
 * picked on the other pages come in through addSmile and show at once.
 */
public class LastUsedSmileGridView extends SmileGridView implements LastUsedSmiles {

    public LastUsedSmileGridView(Context context, Smile[] data, LastUsedSmiles lastUsed, SmileKeyboard keyboard) {
        super(context, data, lastUsed, keyboard);
        refresh();
    }

    @Override
    public void addSmile(Context context, String smile) {
        LastUsedManager.getInstance(context).push(smile);
        refresh();
    }

    private void refresh() {
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (String code : LastUsedManager.getInstance(mContext).getRecent()) {
            // Codes saved by an older version that are no longer smiles are skipped.
            Smile smile = Smile.getSmileByCode(code);
            if (smile != null) {
                mAdapter.add(smile);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
