package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * An asset track's tags. The app has no assets, so the task reads a file that the test writes,
     * opened as the screen opens an asset: an AssetFileDescriptor.
     */
    @Test
    public void assetTaskReadsTags() throws Exception {
        ServiceHost host = new ServiceHost();
        File file = temp.newFile("intro.wav");
        Files.write(file.toPath(), new byte[64]);
        AtomicBoolean closed = new AtomicBoolean();
        // Closing a real descriptor needs java.io opened to Robolectric, which this build does not do.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        AtomicReference<String[]> tags = new AtomicReference<>();
        new AssetMetadataTask((title, album, artist, year, genre) ->
                tags.set(new String[] {title, album, artist, year, genre})).execute(afd);
        assertTrue(host.runUntil(() -> tags.get() != null, 10000));
        assertArrayEquals(new String[] {"Intro", "Jingles", "The Band", "1999", "Pop"}, tags.get());
        assertTrue(closed.get());
    }
}
