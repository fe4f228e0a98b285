package org.symetor.radioapp.model;

import java.util.Comparator;

/**
 * Orders songs newest first by swapping the arguments of compareByLastUpdated.
 */
public class SongComparatorByUpdateDateDesc implements Comparator<Song> {

    @Override
    public int compare(Song lhs, Song rhs) {
        return rhs.compareByLastUpdated(lhs);
    }
}
