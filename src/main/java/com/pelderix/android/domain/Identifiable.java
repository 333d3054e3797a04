package com.pelderix.android.domain;

/**
 * An object with an identifier, used by adapters to find items by id.
 * 
 * @param <ID> the identifier type
 */
public interface Identifiable<ID> {

    ID getId();
}
