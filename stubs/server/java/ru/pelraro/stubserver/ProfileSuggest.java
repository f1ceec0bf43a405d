// Stand-in for the app's servers (test replacement server): the suggest service
// (<platform host>/platform/suggest/...) that fills the questionnaire's job and education fields.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Companies, schools, colleges and institutes per city, an institute's faculties and a faculty's
 * departments (cathedras). Paths, as the app builds them from its sorted parameters:
 * job/CITY/TEXT (companies of the city whose name or a word of it starts with TEXT),
 * school/CITY, college/CITY, institute/CITY, faculty/INSTITUTE, cathedra/INSTITUTE/FACULTY.
 * Answer: [[title, count, id], ...], count = how many people named it. A company someone saves
 * that is not known yet joins the city's list.
 */
final class ProfileSuggest {
    /** One entry; parent = city for companies and places of study, institute or faculty otherwise. */
    static final class Item {
        final String kind;
        final int parent;
        final int id;
        final String title;
        int count;

        Item(String kind, int parent, int id, String title, int count) {
            this.kind = kind;
            this.parent = parent;
            this.id = id;
            this.title = title;
            this.count = count;
        }
    }

    public static final int UNIVERSITY_OF_OSLO = 6201;
    public static final int FACULTY_OF_MATHEMATICS = 6301;

    private final List<Item> mItems = new ArrayList<>();
    private int mNextCompanyId = 5900;

    ProfileSuggest() {
        add("job", Geo.OSLO, 5001, "Harbour Works", 120);
        add("job", Geo.OSLO, 5002, "Harbour Bank", 80);
        add("job", Geo.OSLO, 5003, "North Shipping", 40);
        add("job", Geo.STOCKHOLM, 5101, "Baltic Mills", 60);
        add("school", Geo.OSLO, 6001, "School No. 1", 300);
        add("school", Geo.OSLO, 6002, "Cathedral School", 150);
        add("school", Geo.STOCKHOLM, 6011, "Stockholm School", 90);
        add("college", Geo.OSLO, 6101, "Technical College", 70);
        add("college", Geo.STOCKHOLM, 6111, "Stockholm College", 20);
        add("institute", Geo.OSLO, UNIVERSITY_OF_OSLO, "University of Oslo", 900);
        add("institute", Geo.OSLO, 6202, "Business School", 200);
        add("institute", Geo.STOCKHOLM, 6211, "Stockholm University", 500);
        add("faculty", UNIVERSITY_OF_OSLO, FACULTY_OF_MATHEMATICS, "Faculty of Mathematics", 300);
        add("faculty", UNIVERSITY_OF_OSLO, 6302, "Faculty of Law", 250);
        add("faculty", 6211, 6311, "Faculty of Physics", 100);
        add("cathedra", FACULTY_OF_MATHEMATICS, 6401, "Department of Algebra", 50);
        add("cathedra", FACULTY_OF_MATHEMATICS, 6402, "Department of Geometry", 30);
        add("cathedra", 6311, 6411, "Department of Optics", 10);
    }

    private void add(String kind, int parent, int id, String title, int count) {
        mItems.add(new Item(kind, parent, id, title, count));
    }

    /** An entry by id, or null. */
    Item item(int id) {
        for (Item item : mItems) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** A saved job's company: counted when known in the city, added to the city's list when not. */
    void companyNamed(int cityId, String company) {
        if (company == null || company.isBlank()) {
            return;
        }
        for (Item item : mItems) {
            if (item.kind.equals("job") && item.parent == cityId && item.title.equalsIgnoreCase(company.trim())) {
                item.count++;
                return;
            }
        }
        add("job", cityId, mNextCompanyId++, company.trim(), 1);
    }

    /** Route for /platform/suggest/*. */
    Reply route(Call call) {
        String rest = call.path.substring(call.path.indexOf("/platform/suggest/") + "/platform/suggest/".length());
        String[] parts = rest.split("/", -1);
        String kind = parts[0];
        List<Object> out = new ArrayList<>();
        switch (kind) {
            case "job": {
                // job/CITY/TEXT; without a city the app sends job/TEXT.
                int city = parts.length > 2 ? number(parts[1]) : 0;
                String text = (parts.length > 2 ? parts[2] : parts.length > 1 ? parts[1] : "").toLowerCase(Locale.ROOT);
                for (Item item : mItems) {
                    if (item.kind.equals("job") && (city == 0 || item.parent == city) && matches(item.title, text)) {
                        out.add(Json.list(item.title, item.count, item.id));
                    }
                }
                break;
            }
            case "school":
            case "college":
            case "institute":
            case "faculty":
                add(out, kind, parts.length > 1 ? number(parts[1]) : 0);
                break;
            case "cathedra":
                // cathedra/INSTITUTE/FACULTY: the faculty must belong to the institute.
                Item faculty = parts.length > 2 ? item(number(parts[2])) : null;
                if (faculty != null && faculty.parent == number(parts[1])) {
                    add(out, kind, faculty.id);
                }
                break;
            default:
                return new ApiError(ApiError.NOT_FOUND, "no suggest list " + kind).toReply();
        }
        return Reply.json(out);
    }

    private void add(List<Object> out, String kind, int parent) {
        for (Item item : mItems) {
            if (item.kind.equals(kind) && item.parent == parent) {
                out.add(Json.list(item.title, item.count, item.id));
            }
        }
    }

    private static boolean matches(String title, String text) {
        String lower = title.toLowerCase(Locale.ROOT);
        if (lower.startsWith(text)) {
            return true;
        }
        for (String word : lower.split(" ")) {
            if (word.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
