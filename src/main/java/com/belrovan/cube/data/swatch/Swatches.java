/*
 * Wraps a mutable list of swatches and edits it in place by user swatch id. Every lookup scans
 * from the end and casts each item to UserSwatch, so the list is expected to hold only UserSwatch
 * instances. replace and delete report the index they touched, or -1 when no swatch has the id.
 */
package com.belrovan.cube.data.swatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wrapper around a collection of user-swatches that supports operations specific to swatches.
 */
public final class Swatches implements Serializable {

    public final List<Swatch> items;

    public Swatches() {
        this(new ArrayList<Swatch>());
    }

    public Swatches(final List<Swatch> items) {
        // Null is rejected so every method can iterate items directly.
        if (items == null) {
            throw new IllegalArgumentException("Swatches list cannot be null");
        }
        this.items = items;
    }

    public final int replace(final UserSwatch swatch) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((UserSwatch) items.get(i)).id == swatch.id) {
                items.set(i, swatch);
                return i;
            }
        }
        return -1;
    }

    public final int delete(final long swatchId) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((UserSwatch) items.get(i)).id == swatchId) {
                items.remove(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds both positions in one backward pass and then swaps them. If either id is absent, or
     * id1 equals id2, the list is left unchanged.
     */
    public final void swap(final long id1, final long id2) {
        int i1 = -1, i2 = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((UserSwatch) items.get(i)).id == id1) {
                i1 = i;
            } else if (((UserSwatch) items.get(i)).id == id2) {
                i2 = i;
            }
            if (i1 != -1 && i2 != -1) {
                Collections.swap(items, i1, i2);
                return;
            }
        }
    }

    /**
     * Prints one comma-separated line per swatch to standard output: id, L, a, b, name and
     * favorite flag.
     */
    public final void dump() {
        for (final Swatch swatch : items) {
            final UserSwatch userSwatch = (UserSwatch) swatch;
            System.out.println(userSwatch.id
                    + ", " + swatch.lab.l
                    + ", " + swatch.lab.a
                    + ", " + swatch.lab.b
                    + ", " + swatch.name
                    + ", " + swatch.isFavorite());
        }
    }
}
