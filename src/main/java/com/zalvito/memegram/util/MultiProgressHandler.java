package com.zalvito.memegram.util;

import android.support.v4.app.Fragment;
import android.view.View;

import java.util.Arrays;

/**
 * Keeps the progress view shown while any lock id is held; each id is stored once, and both
 * methods need the fragment's view to exist.
 */
public class MultiProgressHandler {
	private final int progressViewId;
	private final Fragment fragment;
	private final Integer LOCK = Integer.MAX_VALUE;
	private int lockedIdsSize = 0;
	/**
	 * Only the first lockedIdsSize entries are live; later slots keep stale values left by
	 * removals.
	 */
	private int[] lockedIds = new int[lockedIdsSize];

	public MultiProgressHandler(Fragment fragment, int progressViewId) {
		this.fragment = fragment;
		this.progressViewId = progressViewId;
	}

	public void show(int lockId) {
		// Ensure that progress view is visible
		fragment.getView().findViewById(progressViewId).setVisibility(View.VISIBLE);
		synchronized (LOCK) {
			for (int i = 0; i < lockedIdsSize; i++) {
				// No need to lock if already locked
				if (lockedIds[i] == lockId)
					return;
			}
			// Grows one slot at a time, so the length equals the most ids ever held at once.
			if (lockedIdsSize >= lockedIds.length)
				if (lockedIds.length > 0)
					lockedIds = Arrays.copyOf(lockedIds, lockedIds.length + 1);
				else
					lockedIds = new int[1];
			lockedIds[lockedIdsSize++] = lockId;
		}
	}

	public boolean hide(int unlockId) {
		boolean shouldHide;
		synchronized (LOCK) {
			// Releasing an id that is not held keeps the view while other ids are held.
			shouldHide = lockedIdsSize == 0;
			for (int i = 0; i < lockedIdsSize; i++) {
				// Find and remove locked id
				if (lockedIds[i] == unlockId) {
					// "Remove" the locked id from list by shifting the following elements left
					for (int j = i + 1; j < lockedIdsSize; j++) {
						lockedIds[j - 1] = lockedIds[j];
					}
					// The view stays visible while other ids remain locked.
					if (--lockedIdsSize == 0) {
						shouldHide = true;
					} else {
						shouldHide = false;
					}
				}
			}
		}
		if (shouldHide) {
			fragment.getView().findViewById(progressViewId).setVisibility(View.GONE);
		}
		return shouldHide;
	}
}
