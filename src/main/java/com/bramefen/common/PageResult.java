/*
 * Builds the API's page envelope either from a Spring Data Page or from a list with a known total;
 * in the second case it computes the page count itself.
 */
package com.bramefen.common;

import java.util.List;
import java.util.function.Function;

import org.springframework.data.domain.Page;

/** One page of a list, as the API answers it. */
public record PageResult<T>(List<T> content, int page, int size, long totalElements, int totalPages) {

    public static <E, T> PageResult<T> of(Page<E> page, Function<? super E, ? extends T> map) {
        // The explicit type witness lets a mapper returning a subtype of T still produce a List of
        // T.
        List<T> content = page.getContent().stream().<T>map(map).toList();
        return new PageResult<>(content, page.getNumber(), page.getSize(), page.getTotalElements(),
                page.getTotalPages());
    }

    public static <T> PageResult<T> of(List<T> content, int page, int size, long total) {
        // Ceiling division: a total of 101 with size 50 gives (101 + 49) / 50 = 3 pages. A size of
        // 0 or less yields 0 pages instead of dividing by zero.
        int pages = size <= 0 ? 0 : (int) ((total + size - 1) / size);
        return new PageResult<>(content, page, size, total, pages);
    }
}
