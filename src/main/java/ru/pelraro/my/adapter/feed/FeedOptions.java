/*
 * Holds a single mutable flag telling whether the feed is detailed.
 */
package ru.pelraro.my.adapter.feed;

public class FeedOptions {

    public boolean isDetailed;
}
