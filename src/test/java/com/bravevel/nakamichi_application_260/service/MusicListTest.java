/*
 * Tests BTService's music list bookkeeping: lookups from a cluster to a track or folder index,
 * empty entries for unknown indexes, JSON save and restore through MusicFileOperator, and the
 * blocks and totals read from the amplifier. The first two tests fill the lists directly with
 * setLists. The last connects to an amplifier with an added 3000-track folder and asks for the
 * music info. It then continues the read to its end and counts listener events by name.
 */
package com.bravevel.nakamichi_application_260.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.host.HostLauncher;
import app.host.StandInAmplifier;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the USB music lists: cluster lookups, list blocks and totals, save and restore. */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {
    /**
     * JUnit makes a new instance for every test, so each test gets a fresh service and event list.
     */
    private final BTService service = Robolectric.setupService(BTService.class);
    private final List<String> events = new ArrayList<>();

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 200 steps of 50 ms, about 10 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) HostLauncher.run(50);
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void setLists() {
        // Each folder gives its name, first track index and track count, so Rock holds tracks 0
        // and 1 and Jazz holds track 2; each track gives its name, folder index and cluster.
        service.setFolderList(Arrays.asList(new MusicFolderInfo("Rock", 0, 2), new MusicFolderInfo("Jazz", 2, 1)));
        service.setTrackList(Arrays.asList(new MusicTrackInfo("Highway", 0, 0x200),
                new MusicTrackInfo("Thunder", 0, 0x240), new MusicTrackInfo("Smoke", 1, 0x280)));
    }

    @Test
    public void clusterLookupsAndPlaceholders() {
        setLists();
        // 0x280 is Smoke, track 2, in folder 1 (Jazz); 0x240 is Thunder, in folder 0.
        assertEquals(2, service.getTrackIndexByCluster(0x280));
        assertEquals(1, service.getFolderIndexByCluster(0x280));
        assertEquals(0, service.getFolderIndexByCluster(0x240));
        // A cluster that no track has gives -1, and so does cluster 0.
        assertEquals(-1, service.getTrackIndexByCluster(0x300));
        assertEquals(-1, service.getFolderIndexByCluster(0));
        // Unknown indexes give empty entries, never null.
        assertEquals(-1, service.getTrackInfo(3).getFolderIndex());
        assertEquals(0, service.getTrackInfo(-1).getTrackCluster());
        // Folder 2 is past the list and comes back unlisted; folder 1 exists and is listed.
        assertFalse(service.getFolderInfo(2).getListed());
        assertTrue(service.getFolderInfo(1).getListed());
        assertEquals(2, service.getFolderTotal());
        service.clearMusicInfo();
        assertEquals(-1, service.getTrackIndexByCluster(0x280));
        // After clearing, the highest folder index is -1, one below the first.
        assertEquals(-1, service.getMaxFolderIndex());
    }

    @Test
    public void saveAndRestoreRoundTripThroughJson() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setLists();
        // Folders and tracks are saved to separate files; the track file is the one damaged below.
        MusicFileOperator.saveMusicFolderInfo(context, service);
        MusicFileOperator.saveMusicTrackInfo(context, service);
        service.clearMusicInfo();
        MusicFileOperator.recoverMusicFolderInfo(context, service);
        MusicFileOperator.recoverMusicTrackInfo(context, service);
        assertEquals(2, service.getFolderTotal());
        MusicFolderInfo jazz = service.getFolderInfo(1);
        assertEquals(Arrays.asList("Jazz", 2, 1, true), Arrays.asList(jazz.getFolderString(),
                jazz.getTrackStartIndex(), jazz.getTrackNum(), jazz.getListed()));
        assertEquals("Smoke", service.getTrackInfo(2).getTrackString());
        assertEquals(1, service.getFolderIndexByCluster(0x280));
        // A damaged file restores an empty list.
        try (FileOutputStream out = context.openFileOutput("music_tracks.json", Context.MODE_PRIVATE)) {
            // Truncated JSON: restoring from it leaves zero tracks, not an exception.
            out.write("[{\"trackString\":".getBytes());
        }
        MusicFileOperator.recoverMusicTrackInfo(context, service);
        assertEquals(0, service.getAvailableTrackCount());
    }

    /** 4 folders and 3012 tracks: the folders come in one block, the tracks stop at 3000. */
    @Test
    public void listBlocksAndTotalsFromTheDevice() throws Exception {
        StandInAmplifier amp = StandInAmplifier.install();
        amp.addFolder("Big", 3000);
        service.setListener((BTServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BTServiceListener.class}, (p, m, a) -> events.add(m.getName())));
        service.setDeviceType(StandInAmplifier.DEVICE_TYPE);
        service.connect(StandInAmplifier.MAC);
        waitFor(() -> events.contains("onDeviceConnected"));
        service.requestMusicInfo();
        // The first request stops after the current track's ID3 info, by which time the totals and
        // the current track and folder are already known.
        waitFor(() -> events.contains("onMusicPlayerTrackID3Update"));
        assertEquals(4, service.getFolderTotal());
        assertEquals(3012, service.getTrackCount());
        assertEquals("Highway", service.getCurrentTrackInfo().getTrackString());
        assertEquals("Rock", service.getCurrentFolderInfo().getFolderString());
        // Reads the remaining folder and track lists to the end.
        service.continueMusicInfo();
        waitFor(() -> events.contains("onMusicPlayerReloadOver"));
        assertEquals(4, events.stream().filter("onFolderInfoUpdate"::equals).count());
        // One event per track listed: 3000, not 3012.
        assertEquals(3000, events.stream().filter("onTrackInfoUpdate"::equals).count());
        assertEquals(3, service.getMaxFolderIndex());
        assertEquals(3000, service.getAvailableTrackCount());
        // Big starts at index 12, after the 12 tracks of the other three folders.
        assertEquals(12, service.getFolderInfo(3).getTrackStartIndex());
        // Track 2999 is index 2987 within Big (2999 − 12), and its name counts from one: 2988.
        assertEquals("Big 2988", service.getTrackInfo(2999).getTrackString());
        // Two folder blocks (the second one empty) and 94 track blocks, none past the 3000th track.
        assertEquals(96, amp.listBlocks());
        // Ends the link here, since this class has no tearDown.
        amp.dropLink();
    }
}
