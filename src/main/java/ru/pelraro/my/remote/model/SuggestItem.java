package ru.pelraro.my.remote.model;

/**
 * One suggestion of an anketa field (a company, school, faculty...): its title, how many people
 * named it, and its id. The adapters show it by toString(), so that is the title.
 */
public class SuggestItem {

    public final String title;
    public final int count;
    public final int id;

    /**
     * The count comes as the text of a number.
     */
    public SuggestItem(String title, String count, int id) {
        this.title = title;
        this.count = Integer.parseInt(count);
        this.id = id;
    }

    @Override
    public String toString() {
        return title;
    }
}
