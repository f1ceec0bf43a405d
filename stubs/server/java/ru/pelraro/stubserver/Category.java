// Stand-in for the app's servers (test replacement server): a community category for guests.
package ru.pelraro.stubserver;

/** A category as groups.category_free lists it. */
public class Category {
    public final int id;
    public final String name;
    public int groupsCount;

    public Category(int id, String name, int groupsCount) {
        this.id = id;
        this.name = name;
        this.groupsCount = groupsCount;
    }
}
