/*
 * Represents a swatch created by the user, keyed by its own id and the id of its folder. It also
 * holds a creation time and a favorite flag that can change after construction. Two comparators
 * order lists of these swatches: by creation date with the newest first, or alphabetically with a
 * date fallback.
 */
package com.belrovan.cube.data.swatch;

import com.belrovan.cube.color.LAB;

import java.util.Comparator;

/**
 * Custom user-created/-imported/-edited color swatch.
 */
public final class UserSwatch extends Swatch {

    public final long id;
    public final long folderId;
    public final long creationDate;
    private boolean _isFavorite;

    public UserSwatch(final LAB lab) {
        // Uses -1 for both id and folderId, the current time as creation date, no name or code,
        // and leaves the swatch not a favorite.
        this(-1, -1, System.currentTimeMillis(), lab, null, null, false);
    }

    @Deprecated
    public UserSwatch(final LAB lab, final long creationDate) {
        this(-1, -1, creationDate, lab, null, null, false);
    }

    public UserSwatch(final long id,
                      final long folderId,
                      final long creationDate,
                      final LAB lab,
                      final String name,
                      final String code,
                      final boolean isFavorite) {
        super(lab, name, code);
        this.id = id;
        this.folderId = folderId;
        this.creationDate = creationDate;
        _isFavorite = isFavorite;
    }

    @Override
    public final boolean equals(final Object object) {
        if (!(object instanceof UserSwatch)) {
            return false;
        }

        final UserSwatch swatch = (UserSwatch) object;

        // Equality needs the same folder plus the same name and code; the swatch id and LAB color
        // are not compared.
        if (folderId != swatch.folderId) {
            return false;
        }

        return super.equals(object);
    }

    @Override
    public final Folder.Owner owner() {
        return Folder.Owner.User;
    }

    @Override
    public final boolean isFavorite() {
        return _isFavorite;
    }

    public final void setFavorite(final boolean isFavorite) {
        _isFavorite = isFavorite;
    }

    public static final class DateComparator implements Comparator<UserSwatch> {

        @Override
        public final int compare(final UserSwatch s1, final UserSwatch s2) {
            // Sorts in reverse, so creation time 2000 comes before 1000 and the newest swatches
            // come first.
            if (s1.creationDate > s2.creationDate) {
                return -1;
            } else if (s1.creationDate < s2.creationDate) {
                return +1;
            } else {
                return 0;
            }
        }
    }

    public static final class AtoZComparator implements Comparator<UserSwatch> {

        @Override
        public final int compare(final UserSwatch s1, final UserSwatch s2) {
            final boolean s1HasName = s1.hasName();
            final boolean s2HasName = s2.hasName();
            // Named swatches compare by name ignoring case, and named ones come before unnamed
            // ones. Ties such as "apple" versus "Apple", or two unnamed swatches, fall back to
            // newest first.
            if (s1HasName && s2HasName) {
                final int result = s1.name.compareToIgnoreCase(s2.name);
                if (result != 0) {
                    return result;
                }
            }
            if (s1HasName && !s2HasName) {
                return -1;
            }
            if (!s1HasName && s2HasName) {
                return +1;
            }
            // names are equal or both missing, compare dates
            return new DateComparator().compare(s1, s2);
        }
    }
}
