// Stand-in for the app's servers (test replacement server): a community category for guests.
package ru.pelraro.stubserver;

import java.util.LinkedHashSet;
import java.util.Set;

/** A category as groups.category_free lists it, and the users subscribed to it (groups.subscribe). */
public class Category {
    public final int id;
    public final String name;
    public int groupsCount;
    public final Set<String> subscribers = new LinkedHashSet<>();

    public Category(int id, String name, int groupsCount) {
        this.id = id;
        this.name = name;
        this.groupsCount = groupsCount;
    }
}
