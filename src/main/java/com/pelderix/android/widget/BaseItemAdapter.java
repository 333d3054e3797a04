package com.pelderix.android.widget;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * List adapter over a list of items; every change notifies the observers. Subclasses only create
 * the item views.
 * 
 * @param <T> the item type
 */
public abstract class BaseItemAdapter<T> extends BaseAdapter {

    private final ArrayList<T> items = new ArrayList<T>();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return the adapter's own list; change it only through the adapter
     */
    public List<T> getItems() {
        return items;
    }

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addAll(T[] items) {
        Collections.addAll(this.items, items);
        notifyDataSetChanged();
    }

    public void setItem(int position, T item) {
        items.set(position, item);
        notifyDataSetChanged();
    }

    /**
     * Takes a Collection rather than a List, so a subclass may declare its own
     * clearAndAddAll(List) for another item type.
     */
    public void clearAndAddAll(Collection<? extends T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearAndAddAll(T[] items) {
        this.items.clear();
        Collections.addAll(this.items, items);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
