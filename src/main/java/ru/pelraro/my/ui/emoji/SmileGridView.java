package ru.pelraro.my.ui.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Smile;

/**
 * One page of the smile keyboard: a grid of smile icons. A tap passes the smile's code to the
 * keyboard's OnSmileClickedListener and to the recent smiles. rootView is the page's view.
 */
public class SmileGridView implements AdapterView.OnItemClickListener {

    public interface OnSmileClickedListener {
        /**
         * @param code the smile's code, e.g. ":)", as it is typed into a message
         */
        void onClicked(String code);
    }

    final View rootView;
    protected final Context mContext;
    protected final SmileAdapter mAdapter;
    private final LastUsedSmiles mLastUsed;
    private final SmileKeyboard mKeyboard;

    /**
     * @param data     the smiles of the page; null for an empty page
     * @param lastUsed takes every picked smile; null on the recent page itself
     * @param keyboard the keyboard whose listener gets the picked codes
     */
    public SmileGridView(Context context, Smile[] data, LastUsedSmiles lastUsed, SmileKeyboard keyboard) {
        mContext = context;
        mLastUsed = lastUsed;
        mKeyboard = keyboard;
        List<Smile> smiles = data == null ? new ArrayList<Smile>() : new ArrayList<Smile>(Arrays.asList(data));
        mAdapter = new SmileAdapter(context, smiles);

        int itemSize = context.getResources().getDimensionPixelSize(R.dimen.smile_keyboard_item_size);
        GridView grid = new GridView(context);
        grid.setColumnWidth(itemSize);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        rootView = grid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Smile smile = mAdapter.getItem(position);
        if (smile == null) {
            return;
        }
        if (mKeyboard != null && mKeyboard.onSmileClickedListener != null) {
            mKeyboard.onSmileClickedListener.onClicked(smile.code);
        }
        if (mLastUsed != null) {
            mLastUsed.addSmile(mContext, smile.code);
        }
    }

    /**
     * Shows each smile by its icon.
     */
    protected static class SmileAdapter extends ArrayAdapter<Smile> {
        private final int mItemSize;

        SmileAdapter(Context context, List<Smile> smiles) {
            super(context, 0, smiles);
            mItemSize = context.getResources().getDimensionPixelSize(R.dimen.smile_keyboard_item_size);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(getContext());
                imageView.setLayoutParams(new GridView.LayoutParams(mItemSize, mItemSize));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int padding = mItemSize / 8;
                imageView.setPadding(padding, padding, padding, padding);
            }
            Smile smile = getItem(position);
            imageView.setImageResource(smile.iconId);
            imageView.setContentDescription(smile.code);
            return imageView;
        }
    }
}
