package ru.pelraro.my.adapter;

/**
 * Lets callers check whether an adapter already holds local contents.
 */
public interface RefreshableAdapter {
    /**
     * Returns true if there some data inside an adapter.
     * Considered useful in few cases, when it is wise to set source directly with no additional calls.
     * True does not mean there is no way for adapter to load additional data, this just returns local state.
     *
     * @return true if there some data inside an adapter.
     */
    boolean hasData();
}
