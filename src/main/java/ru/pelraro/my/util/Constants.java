package ru.pelraro.my.util;

import java.util.Date;

public final class Constants {

    /**
     * Keys that sign API requests (see ApiRequest). The real keys come from a native library that
     * is not part of this build; these are plain test values, and the test server does not check
     * signatures.
     */
    public static final String PRIVATE_KEY = "test-private-key";
    public static final String SECRET_KEY = "test-secret-key";

    /**
     * Stands for "no date": an unknown birthday, or the leave date of a job or school that still
     * goes on. It sorts after every real date.
     */
    public static final Date HIGHEST_DATE = new Date(Long.MAX_VALUE);

    private Constants() {
    }

    /**
     * Typed values of API url parameters.
     */
    public static final class UrlParams {

        private UrlParams() {
        }

        /**
         * The "duration" filter of video.search; None sends no filter.
         */
        public enum VideoDuration {
            None(""),
            Short("short"),
            Medium("medium"),
            Long("long");

            private final String mDuration;

            VideoDuration(String duration) {
                mDuration = duration;
            }

            public String getDuration() {
                return mDuration;
            }

            /**
             * @return the value whose getDuration() equals duration, or null for null or an
             * unknown value
             */
            public static VideoDuration getEnum(String duration) {
                if (duration == null) {
                    return null;
                }
                for (VideoDuration value : values()) {
                    if (value.mDuration.equals(duration)) {
                        return value;
                    }
                }
                return null;
            }
        }

        /**
         * The "sort_at" value of video.search; None sends no sort.
         */
        public enum VideoSort {
            None(""),
            CreationDate("created");

            private final String mSort;

            VideoSort(String sort) {
                mSort = sort;
            }

            public String getSort() {
                return mSort;
            }
        }
    }
}
