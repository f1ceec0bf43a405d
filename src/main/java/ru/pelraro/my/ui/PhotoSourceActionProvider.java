package ru.pelraro.my.ui;

import android.content.Context;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import ru.pelraro.my.R;

/**
 * Action provider of the "add photo" menu item: the item opens a submenu with the places a
 * photo can come from, the phone (R.id.menu_add_from_phone) and the photo safe
 * (R.id.menu_add_from_photosafe). Their clicks go to the listener set by the screen.
 */
public class PhotoSourceActionProvider extends ActionProvider {

    private final Context mContext;
    private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener;

    public PhotoSourceActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public View onCreateActionView() {
        // No own view: the item shows as a plain action and opens the submenu.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        subMenu.add(0, R.id.menu_add_from_phone, 0, mContext.getString(R.string.photo_choose_card))
                .setOnMenuItemClickListener(mOnMenuItemClickListener);
        subMenu.add(0, R.id.menu_add_from_photosafe, 1, mContext.getString(R.string.photo_photosafe_choose))
                .setOnMenuItemClickListener(mOnMenuItemClickListener);
    }
}
