/*
 * Immutable serializable record of a blank image: its identifier, the date it was added and its
 * image URL.
 */
package com.zalvito.memegram.domain;

import java.io.Serializable;
import java.util.Date;

public class Blank implements Serializable {

    public final String id;

    public final Date addedDate;

    public final String url;

    public Blank(String id, Date addedDate, String url) {
        this.id = id;
        this.addedDate = addedDate;
        this.url = url;
    }

}
