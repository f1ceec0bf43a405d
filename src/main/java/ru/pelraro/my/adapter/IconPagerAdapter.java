package ru.pelraro.my.adapter;

/**
 * Lets a pager adapter give a drawable resource for each page.
 */
public interface IconPagerAdapter {
  public int getCount();

  /**
   * Returns the resource Id for a drawable
   *
   * @param index the index of the page (starting at 0)
   */
  public int getIconResId(int index);
}
