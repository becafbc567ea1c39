package com.bramefen.common;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/** Bounds on the page and size that callers ask for. */
public final class Paging {

    /** The largest page a list answers. */
    private static final int MAX_SIZE = 200;

    private Paging() {
    }

    public static Pageable of(int page, int size, Sort sort) {
        return PageRequest.of(page(page), size(size), sort);
    }

    public static int page(int page) {
        return Math.max(0, page);
    }

    public static int size(int size) {
        return Math.min(MAX_SIZE, Math.max(1, size));
    }
}
