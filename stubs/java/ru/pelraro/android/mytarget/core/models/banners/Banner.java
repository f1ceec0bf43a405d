// Stand-in for the banner base class of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models.banners; not here). Written for this project from its
// callers (the parsers): an id, a type and the statistics links of the banner.
package ru.pelraro.android.mytarget.core.models.banners;

import java.util.ArrayList;

import ru.pelraro.android.mytarget.core.models.Stat;

public abstract class Banner {

    private String id;
    private final String type;
    private final ArrayList<Stat> stats = new ArrayList<Stat>();

    protected Banner(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void addStat(Stat stat) {
        stats.add(stat);
    }

    public void addStats(ArrayList<Stat> stats) {
        this.stats.addAll(stats);
    }
}
