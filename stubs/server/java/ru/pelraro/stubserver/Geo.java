// Stand-in for the app's servers (test replacement server): the geo service (<geo host>/platform/geo/...):
// countries, their regions and cities, as the questionnaire (ProfileApi) and the people search
// (FriendsApi) pick them. One instance lives in Store.geo.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small fixed world: countries (ids 1-9), regions (two digits, first = country) and cities (three
 * digits, first = country); Iceland has no cities. Answers, as MyWorldResponseParserImpl reads them:
 * countries, regions?country=C and cities?country=C or ?region=R as {"top":{id:name},"all":{id:name}};
 * profile_cities/C as {id:name}. Unknown ids give empty lists.
 */
public final class Geo {
    public static final int NORWAY = 1;
    public static final int SWEDEN = 2;
    public static final int FINLAND = 3;
    public static final int ICELAND = 4;
    public static final int OSLO = 101;
    public static final int BERGEN = 102;
    public static final int STOCKHOLM = 201;
    public static final int HELSINKI = 301;

    /** A country, region or city. */
    static final class Place {
        final int id;
        final String name;
        /** Country of a region or city; itself for a country. */
        final int countryId;
        /** Region of a city, 0 otherwise. */
        final int regionId;

        Place(int id, String name, int countryId, int regionId) {
            this.id = id;
            this.name = name;
            this.countryId = countryId;
            this.regionId = regionId;
        }

        boolean isCountry() {
            return id == countryId;
        }

        boolean isCity() {
            return id >= 100;
        }
    }

    /**
     * The country of callers on this machine, as /platform/geo/rb tells it (ISO 3166-1 numeric);
     * 0 = unknown until a run sets it.
     */
    public int callersCountry;

    private static final Map<Integer, Place> PLACES = new LinkedHashMap<>();
    /** Countries listed first in the pickers. */
    private static final List<Integer> TOP_COUNTRIES = List.of(NORWAY, SWEDEN);

    static {
        country(NORWAY, "Norway");
        country(SWEDEN, "Sweden");
        country(FINLAND, "Finland");
        country(ICELAND, "Iceland");
        region(11, "Eastern Norway", NORWAY);
        region(12, "Western Norway", NORWAY);
        region(21, "Stockholm County", SWEDEN);
        region(22, "West Sweden", SWEDEN);
        region(31, "Uusimaa", FINLAND);
        city(OSLO, "Oslo", 11);
        city(103, "Drammen", 11);
        city(BERGEN, "Bergen", 12);
        city(STOCKHOLM, "Stockholm", 21);
        city(202, "Gothenburg", 22);
        city(HELSINKI, "Helsinki", 31);
        city(302, "Espoo", 31);
    }

    public Geo() {
    }

    private static void country(int id, String name) {
        PLACES.put(id, new Place(id, name, id, 0));
    }

    private static void region(int id, String name, int country) {
        PLACES.put(id, new Place(id, name, country, 0));
    }

    private static void city(int id, String name, int region) {
        PLACES.put(id, new Place(id, name, PLACES.get(region).countryId, region));
    }

    /** A known country or city (regions are not places a person lives in), or null. */
    Place place(int id) {
        Place place = PLACES.get(id);
        return place != null && (place.isCountry() || place.isCity()) ? place : null;
    }

    Place place(String id) {
        try {
            return place(Integer.parseInt(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** {"country":{id,name},"city":{id,name}} of a country or city id; null for an unknown one. */
    Map<String, Object> locationJson(int id) {
        Place place = place(id);
        if (place == null) {
            return null;
        }
        Place country = PLACES.get(place.countryId);
        Map<String, Object> json = Json.obj("country", Json.obj("id", country.id, "name", country.name));
        if (place.isCity()) {
            Place region = PLACES.get(place.regionId);
            json.put("region", Json.obj("id", region.id, "name", region.name));
            json.put("city", Json.obj("id", place.id, "name", place.name));
        }
        return json;
    }

    /** The countries: {"top":{id:name},"all":{id:name}}. */
    Map<String, Object> countries() {
        Map<String, Object> top = new LinkedHashMap<>();
        for (int id : TOP_COUNTRIES) {
            top.put(String.valueOf(id), PLACES.get(id).name);
        }
        return Json.obj("top", top, "all", names(p -> p.isCountry()));
    }

    /** A country's regions, as countries(). */
    Map<String, Object> regions(int country) {
        return Json.obj("top", Json.obj(),
                "all", names(p -> !p.isCountry() && !p.isCity() && p.countryId == country));
    }

    /** The cities of a region or of a country (the id tells which), as countries(). */
    Map<String, Object> cities(int regionOrCountry) {
        return Json.obj("top", Json.obj(), "all", names(p -> p.isCity()
                && (regionOrCountry >= 10 ? p.regionId == regionOrCountry : p.countryId == regionOrCountry)));
    }

    /** Whether a country or city lies within a country, region or city (or is it). */
    boolean within(int placeId, int areaId) {
        Place place = PLACES.get(placeId);
        return place != null && (place.id == areaId || place.regionId == areaId || place.countryId == areaId);
    }

    /** Route for /platform/geo/*: countries, regions?country, cities?country|region, profile_cities/C. */
    Reply route(Call call) {
        String what = call.path.substring(call.path.lastIndexOf("/platform/geo/") + "/platform/geo/".length());
        if (what.equals("countries")) {
            return Reply.json(countries());
        }
        if (what.equals("regions")) {
            return Reply.json(regions(number(call.param("country"))));
        }
        if (what.equals("cities")) {
            return Reply.json(cities(call.param("region") != null
                    ? number(call.param("region")) : number(call.param("country"))));
        }
        if (what.startsWith("profile_cities/")) {
            int country = number(what.substring("profile_cities/".length()));
            return Reply.json(names(p -> p.isCity() && p.countryId == country));
        }
        return new ApiError(ApiError.NOT_FOUND, "no geo list " + what).toReply();
    }

    private static Map<String, Object> names(java.util.function.Predicate<Place> filter) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Place place : new ArrayList<>(PLACES.values())) {
            if (filter.test(place)) {
                out.put(String.valueOf(place.id), place.name);
            }
        }
        return out;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
