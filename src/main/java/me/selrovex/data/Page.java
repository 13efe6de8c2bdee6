package me.selrovex.data;

import java.util.List;
import java.util.stream.Stream;

/**
 * One page of results: the page size, the current page, its items and the count of all results.
 */
public record Page<T>(int size, int curPage, List<T> items, long allCount) {

    /**
     * Drains the stream into an unmodifiable list; allCount is the total of all results, not just
     * these items.
     */
    public static <T> Page<T> of(final int size, final int curPage, final Stream<T> items, final long allCount) {
        return new Page<>(size, curPage, items.toList(), allCount);
    }
}
