/*
 * Checks that Track.readFromCursor picks the playback path by its boolean flag: false gives a
 * preview URL built from the row's month folder and track id, true keeps the stored full-length
 * path, and the other columns come through unchanged.
 */
package com.dorvano.android.model;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import com.dorvano.android.provider.DorvaNoContract.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Test
    public void guestsGetThePreviewFullLengthKeepsThePath() {
        String path = "https://media.example/legacy/sites/default/files/private/mp32/2026-12/luma_vale_glow.mp3";
        try (MatrixCursor cursor = new MatrixCursor(AudioTrack.PROJECTION)) {
            // Values follow AudioTrack.PROJECTION's column order; 1015 is the track id, which also
            // names the preview file.
            cursor.addRow(new Object[] {1, "ALL", "Glow", "Luma Vale", "Pop", path, 60, 110, "2026-12-01", 1015, "4B", "Skyline Music"});
            cursor.moveToFirst();
            assertEquals("https://media.example/legacy/sites/default/previews/music_30/2026-12/preview_1015.mp3",
                    Track.readFromCursor(cursor, false).getPath());
            Track track = Track.readFromCursor(cursor, true);
            assertEquals(path, track.getPath());
            assertEquals("1015 Glow Luma Vale Pop 60 110 4B Skyline Music", track.getId() + " " + track.getTitle() + " "
                    + track.getArtist() + " " + track.getGenre() + " " + track.getRating() + " " + track.getBPM() + " "
                    + track.getKey() + " " + track.getLabel());
        }
    }
}
