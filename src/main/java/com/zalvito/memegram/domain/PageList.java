package com.zalvito.memegram.domain;

import java.util.List;

/**
 * One page of a paged list as the web service returns it; the items are stored as given.
 */
public class PageList<T> {

    public final int page;

    public final int pages;

    public final int perPage;

    public final int totalItems;

    public final List<T> items;

    public PageList(int page, int pages, int perPage, int totalItems, List<T> items) {
        this.page = page;
        this.pages = pages;
        this.perPage = perPage;
        this.totalItems = totalItems;
        this.items = items;
    }
}
