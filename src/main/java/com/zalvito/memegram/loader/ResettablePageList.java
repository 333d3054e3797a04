package com.zalvito.memegram.loader;

import com.zalvito.memegram.domain.PageList;

/**
 * Pairs a PageList page with a reset flag; both references are fixed at construction.
 */
public class ResettablePageList<T> {
    public final PageList<T> page;
    public final boolean reset;

    public ResettablePageList(PageList<T> page, boolean reset) {
        this.page = page;
        this.reset = reset;
    }
}
