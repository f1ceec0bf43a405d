/*
 * Carries a generic data value with an offset and total count, set by constructor or public
 * fields.
 */
package ru.pelraro.my.remote.util;

public class PaginationResponse<T> {
    public int offset;
    public int totalCount;
    public T data;

    public PaginationResponse() {
    }

    public PaginationResponse(int offset, int totalCount, T data) {
        this.offset = offset;
        this.totalCount = totalCount;
        this.data = data;
    }
}
