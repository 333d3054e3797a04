package com.pelderix.android.widget;

import com.pelderix.android.domain.Identifiable;

/**
 * Item adapter that can find its items by id.
 * 
 * @param <T> the item type
 * @param <ID> the id type of the items
 */
public abstract class BaseIdentifiableItemAdapter<T extends Identifiable<ID>, ID> extends BaseItemAdapter<T> {

    public boolean hasItemWithId(ID id) {
        return getItemIndexById(id) != -1;
    }

    /**
     * @return the first item with this id, or null
     */
    public T getItemById(ID id) {
        int index = getItemIndexById(id);
        return index != -1 ? getItem(index) : null;
    }

    /**
     * @return the position of the first item with this id, or -1
     */
    public int getItemIndexById(ID id) {
        for (int i = 0; i < getCount(); i++) {
            if (id.equals(getItem(i).getId())) {
                return i;
            }
        }
        return -1;
    }
}
