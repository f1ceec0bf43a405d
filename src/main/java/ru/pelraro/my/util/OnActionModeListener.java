package ru.pelraro.my.util;

import java.util.List;

/**
 * Told by a list adapter about its multi-select mode.
 *
 * @param <T> the type of the list items
 */
public interface OnActionModeListener<T> {

    /**
     * The adapter entered (true) or left (false) the selection mode.
     */
    void onActionModeEnabled(boolean enabled);

    void onSelectedCountChanged(int selectedCount);

    /**
     * The selected items were removed from the adapter and are to be deleted.
     */
    void onDeleteMultiple(List<T> selected);
}
