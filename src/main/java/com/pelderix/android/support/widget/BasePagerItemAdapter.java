package com.pelderix.android.support.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base ViewPager item adapter that makes adding, removing items optimized adapter easy.
 * 
 * @param <ITEM>
 *            Item type
 * 
 * @see android.support.v4.view.PagerAdapter
 */
public abstract class BasePagerItemAdapter<ITEM> extends PagerAdapter {
	/**
	 * Each entry pairs a data item with the view currently shown for it. The PagerItem itself is
	 * the key object handed to the ViewPager, so views are matched through it.
	 */
	private final ArrayList<PagerItem<ITEM>> items = new ArrayList<BasePagerItemAdapter<ITEM>.PagerItem<ITEM>>();

	/**
	 * Adds item.
	 * 
	 * @param item
	 *            Item
	 */
	public void addItem(final ITEM item) {
		items.add(new PagerItem<ITEM>(item));
		notifyDataSetChanged();
	}

	/**
	 * Adds all items from specified list.
	 * 
	 * @param items
	 *            Items list
	 */
	public void addAll(final List<ITEM> items) {
		// An empty list returns here without notifying observers.
		if (items.size() == 0) {
			return;
		}

		for (final ITEM item : items) {
			this.items.add(new PagerItem<ITEM>(item));
		}
		notifyDataSetChanged();
	}

	/**
	 * Adds all items from specified array.
	 * 
	 * @param items
	 *            Items array
	 */
	public void addAll(final ITEM[] items) {
		if (items == null || items.length == 0) {
			return;
		}

		for (final ITEM item : items) {
			this.items.add(new PagerItem<ITEM>(item));
		}
		notifyDataSetChanged();
	}

	/**
	 * Clears all items and adds specified ones.
	 * 
	 * @param items
	 *            Items array
	 */
	public void clearAndAddAll(final ITEM[] items) {
		if (items == null) {
			return;
		}
		clearAndAddAll(Arrays.asList(items));
	}

	/**
	 * Clears all items and adds specified ones.
	 * 
	 * @param items
	 *            Items list
	 */
	public void clearAndAddAll(final List<ITEM> items) {
		boolean isChanged = false;

		if (this.items.size() != 0) {
			// The views are gathered before clear() drops the entries that hold them, then
			// detached from their parents so no page view of a removed item stays on screen.
			ArrayList<View> itemsViews = new ArrayList<View>(this.items.size());
			for (PagerItem<?> item : this.items) {
				if (item.view != null) {
					itemsViews.add(item.view);
				}
			}
			this.items.clear();
			isChanged = true;

			for (View view : itemsViews) {
				ViewParent viewParent = view.getParent();
				if (viewParent != null && viewParent instanceof ViewManager) {
					((ViewManager) view.getParent()).removeView(view);
				}
			}
		}
		if (items.size() != 0) {
			for (final ITEM item : items) {
				this.items.add(new PagerItem<ITEM>(item));
			}
			isChanged = true;
		}

		// Observers are notified only when entries were actually removed or added, so clearing an
		// empty adapter with an empty list sends nothing.
		if (isChanged) {
			notifyDataSetChanged();
		}
	}

	/**
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Gets item.
	 * 
	 * @param position
	 *            Item position
	 */
	public ITEM getItem(final int position) {
		return items.get(position).item;
	}

	/**
	 * The new entry keeps the current view, so a page already on screen stays attached. No change
	 * notification is sent here.
	 */
	protected void updateItem(final int position, final ITEM item) {
		PagerItem<ITEM> newItem = new PagerItem<ITEM>(item);
		newItem.view = items.get(position).view;
		items.set(position, newItem);
	}

	/**
	 * Returns null when the page at this position is not currently instantiated.
	 */
	protected View getItemView(final int position) {
		return items.get(position).view;
	}

	/**
	 * Stored pager item.
	 * 
	 * @param <ITEM>
	 *            Item type
	 */
	private class PagerItem<ITEM> {
		public final ITEM item;
		public View view;

		protected PagerItem(final ITEM item) {
			this.item = item;
		}
	}

	/**
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public final boolean isViewFromObject(final View view, final Object object) {
		// The object is always an entry returned by instantiateItem. Its view is null once
		// destroyed, so no view matches it.
		return view.equals(((PagerItem<?>) object).view);
	}

	/**
	 * Entries dropped by clearAndAddAll are no longer held, so the pager destroys their pages and
	 * instantiates the new items in their place.
	 */
	@Override
	public int getItemPosition(final Object object) {
		return items.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
	}

	/**
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
	 */
	@Override
	public final void destroyItem(final ViewGroup container, final int position, final Object object) {
		PagerItem<?> item = (PagerItem<?>) object;
		container.removeView(item.view);
		// A null view marks the entry as not instantiated, which is what getItemView reports
		// afterwards.
		item.view = null;

	}

	/**
	 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
	 */
	@Override
	public final PagerItem<?> instantiateItem(final ViewGroup container, final int position) {
		// The stored entry is returned as the key, so the pager and this adapter share it. Its
		// view is set before addView so the key already matches the view when it is attached.
		PagerItem<?> item = items.get(position);
		item.view = createItemView(container, position);
		container.addView(item.view);
		return item;
	}

	/**
	 * Creates new item view.
	 * 
	 * @param parent
	 *            Parent view group
	 * @param position
	 *            Item position
	 * @return View
	 */
	protected abstract View createItemView(final ViewGroup parent, final int position);
}
