/*
 * Shows a checkable grid of categories whose selection is stored in each Category and mirrored by
 * the row's background color. getView reuses or inflates a cell, and bindView fills it with the
 * name, the checkbox state, the background and an image that falls back to a default URL. Checkbox
 * changes flow through mSelectedBoxListener into the model and then to an optional Runnable.
 * changeCheckedState toggles a category in code and rebinds without calling that Runnable.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Category;
import ru.pelraro.my.remote.volley.FiledImageView;

public class WelcomeAdapter extends BaseAdapter {

    private static class ViewHolder {
        public TextView name;
        public FiledImageView image;
        public CheckBox checkbox;
        public View categoryContainer;

        public ViewHolder(View view) {
            this.name = (TextView) view.findViewById(R.id.name);
            this.image = (FiledImageView) view.findViewById(R.id.image);
            this.checkbox = (CheckBox) view.findViewById(R.id.selected);
            this.categoryContainer = view.findViewById(R.id.category_container);
        }
    }

    public static final String IMAGE_DEFAULT = "http://images.example/category/CategoryImageDefault.png";

    private Context mContext;
    private List<Category> mCategories;
    /**
     * Static, so every new adapter overwrites both colors for all instances.
     */
    private static int SELECTED_BACKGROUND_COLOR;
    private static int NORMAL_BACKGROUND_COLOR;
    private Runnable mOnItemCheckedChangeListener;

    public WelcomeAdapter(Context context, List<Category> categories) {
        mContext = context;
        mCategories = categories;
        SELECTED_BACKGROUND_COLOR = context.getResources().getColor(R.color.background);
        NORMAL_BACKGROUND_COLOR = context.getResources().getColor(R.color.white);
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public Object getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = newView(position);
        }
        bindView(position, view);
        return view;
    }

    private View newView(int postion) {
        View view = View.inflate(mContext, R.layout.item_topic, null);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    private void bindView(int position, View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        Category category = mCategories.get(position);
        holder.name.setText(category.getName());
        // Detaches the listener before setChecked. Otherwise rebinding a recycled cell would fire
        // it with the old position tag and write this item's state into another category.
        holder.checkbox.setOnCheckedChangeListener(null);
        // The position is stored as an Integer, which the listener unboxes to find the category.
        holder.checkbox.setTag(position);
        holder.checkbox.setChecked(category.isSelected());
        setItemBackground(category.isSelected(), holder.categoryContainer);
        holder.checkbox.setOnCheckedChangeListener(mSelectedBoxListener);
        String imageUrl = category.getFiledUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = IMAGE_DEFAULT;
        }
        holder.image.setImageUrl(imageUrl);
    }

    private void setItemBackground(boolean selected, View view) {
        if (selected) {
            view.setBackgroundColor(SELECTED_BACKGROUND_COLOR);
        } else {
            view.setBackgroundColor(NORMAL_BACKGROUND_COLOR);
        }
    }

    public void changeCheckedState(int position) {
        Category category = mCategories.get(position);
        category.setSelected(!category.isSelected());
        // Toggles without going through the checkbox listener, so the item-checked Runnable does
        // not run for this change.
        notifyDataSetChanged();
    }
    private CompoundButton.OnCheckedChangeListener mSelectedBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag was set by the latest bind, so it always names the category currently shown
            // in this cell.
            int position = (Integer) buttonView.getTag();
            mCategories.get(position).setSelected(isChecked);
            // Recolors the checkbox's direct parent at once, without a full rebind.
            setItemBackground(isChecked, (View) buttonView.getParent());
            doOnItemCheckedChanged();
        }
    };

    private void doOnItemCheckedChanged() {
        if (mOnItemCheckedChangeListener != null) {
            mOnItemCheckedChangeListener.run();
        }
    }

    public Runnable getOnItemCheckedChangeListener() {
        return mOnItemCheckedChangeListener;
    }

    public void setOnItemCheckedChangeListener(Runnable onItemCheckedChangeListener) {
        mOnItemCheckedChangeListener = onItemCheckedChangeListener;
    }

}
