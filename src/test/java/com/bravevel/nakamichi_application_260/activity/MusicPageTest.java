/*
 * Drives MainActivity's music page from a fresh start against the amplifier that `amp` controls,
 * using the helpers and the `activity` field inherited from AppTestBase. Each test first reaches
 * the page, either through openPage or by its own steps, and then waits through the reading
 * dialog, the folder list and the playing folder's tracks, in that order. The tests read the USB
 * list through rowViews, rows and row, and the labels through text. They then compare what the
 * page shows with the device's state: track, folder, number, play state, mode, register 3607 and
 * the count of list blocks read.
 */
package com.bravevel.nakamichi_application_260.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import app.galvero.core.dialog.WaitDialog;
import app.host.AppTestBase;
import app.host.HostLauncher;
import app.host.StandInAmplifier;
import app.musicplayer.MusicPlayerPageListener;
import app.storage.EqMath;
import com.bravevel.nakamichi_application_260.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The music page's jobs, from the app's start against the stand-in amplifier. */
public class MusicPageTest extends AppTestBase {
    /**
     * Folder names in the order the page lists them; tests compare whole row lists against it with
     * equals, so the order matters.
     */
    private static final List<String> FOLDERS = Arrays.asList("Rock", "Jazz", "Classical");

    /** Connects, picks input 7 (row 4) in the title bar's input menu and opens the music page. */
    private void openPage() throws Exception {
        connect();
        click(R.id.btn_input);
        pick(4);
        // Every test here enters the advanced pages before it clicks the music page entry.
        enterAdvanced();
        click(R.id.layout_page_musicplayer);
    }

    /** Opens the USB page and waits for the lists and then the playing folder's tracks. */
    private void openUsbPage() throws Exception {
        openPage();
        // Waits in two stages: first the reading dialog, then the title of the playing folder,
        // which is its name followed by a slash.
        waitFor(this::readingLists);
        waitFor(() -> text(R.id.tv_playlist_title).equals("Rock/"));
    }

    private String text(int id) {
        // The cast is unchecked: an id that is not a TextView throws ClassCastException, and an id
        // that is not found throws NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The wait dialog is up with the folder-list message. */
    private boolean readingLists() {
        WaitDialog d = find(WaitDialog.class);
        // find gives null while no dialog is up, as the tests' own null checks show; the getView
        // check keeps the lookup from throwing while the dialog has no view yet.
        return d != null && d.getView() != null
                && ((TextView) d.getView().findViewById(R.id.tv_dialog_message)).getText().toString().equals(string(R.string.folder_info_updating));
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private List<View> rowViews() {
        RecyclerView list = activity.findViewById(R.id.recyclerview_usb_play);
        List<View> views = new ArrayList<>();
        // Only the children the RecyclerView has laid out are returned, so any list compared in
        // full must fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) views.add(list.getChildAt(i));
        return views;
    }

    /** The titles of the list rows shown. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Titles come in child order, so the index of a title here is also its index in rowViews.
        for (View v : rowViews()) titles.add(((TextView) v.findViewById(R.id.tv_playlist_item)).getText().toString());
        return titles;
    }

    private View row(String title) {
        // A title that is not shown gives indexOf -1, and get then throws, so the test fails at
        // once instead of clicking some other row.
        return rowViews().get(rows().indexOf(title));
    }

    @Test
    public void inputSevenListsTheFoldersThenThePlayingFoldersTracks() throws Exception {
        openPage();
        waitFor(this::readingLists);
        // The folder-list stage is over only when both hold: all three folders are shown and the
        // dialog is gone.
        waitFor(() -> rows().equals(FOLDERS) && find(WaitDialog.class) == null);
        assertEquals(string(R.string.folder_list), text(R.id.tv_playlist_title));
        waitFor(() -> text(R.id.tv_playlist_title).equals("Rock/"));
        assertEquals(Arrays.asList("Highway", "Thunder", "Night Drive", "Open Road"), rows());
        assertEquals("Highway", text(R.id.tv_music_track));
        assertEquals("Rock", text(R.id.tv_music_folder));
        // The number is the zero-based track plus one over the total: track 0 of the 12 tracks in
        // Rock, Jazz and Classical shows "1/12".
        assertEquals("1/12", text(R.id.tv_music_number));
        // Picking the input that is on keeps the player on.
        click(R.id.rd_music_usb);
        // Runs the looper for a second so that a stop caused by the click would have reached the
        // device before the check.
        HostLauncher.run(1000);
        assertTrue(amp.isPlaying());
    }

    @Test
    public void backListsTheFoldersAndATappedFolderAndTrackPlay() throws Exception {
        openUsbPage();
        click(R.id.btn_playlist_back);
        assertEquals(string(R.string.folder_list), text(R.id.tv_playlist_title));
        assertEquals(FOLDERS, rows());
        click(row("Classical"));
        assertEquals("Classical/", text(R.id.tv_playlist_title));
        assertEquals(Arrays.asList("Allegro", "Adagio", "Rondo", "Minuet", "Finale"), rows());
        click(row("Rondo"));
        // Rondo's index counts across all folders: Rock holds 0 to 3, Jazz 4 to 6 (12 minus 4
        // minus 5), and Classical starts at 7 with Allegro, so Rondo is 9.
        waitFor(() -> amp.currentTrack() == 9 && text(R.id.tv_music_track).equals("Rondo"));
        // The playing row is marked only by its background colour, read here as a ColorDrawable;
        // it follows the device's report, hence the wait.
        waitFor(() -> ((ColorDrawable) row("Rondo").getBackground()).getColor() == activity.getColor(R.color.music_row_playing));
        assertEquals("Classical", text(R.id.tv_music_folder));
    }

    /** 3012 tracks: previous from the first plays the 3000th, next from there plays the first. */
    @Test
    public void previousAndNextStepAndWrapAtThe3000thTrack() throws Exception {
        // Adds a fourth folder of 3000 tracks after the twelve, for 3012 in all, but the page
        // counts no more than 3000.
        amp.addFolder("Big", 3000);
        openUsbPage();
        // The zero-based track expected after each button in turn: next 0 to 1, previous back to
        // 0, previous wraps to 2999, and next wraps back to 0.
        int[] expected = {1, 0, 2999, 0};
        int[] buttons = {R.id.btn_music_next, R.id.btn_music_prev, R.id.btn_music_prev, R.id.btn_music_next};
        for (int i = 0; i < buttons.length; i++) {
            // Copied into an effectively final local so the lambda can capture it.
            int track = expected[i];
            click(buttons[i]);
            waitFor(() -> amp.currentTrack() == track && text(R.id.tv_music_number).equals((track + 1) + "/3000"));
        }
        // Back on track 0, which is Highway, the first track of Rock.
        assertEquals("Highway", text(R.id.tv_music_track));
    }

    @Test
    public void pausePlayAndThePlayModeCycleWithRandomNext() throws Exception {
        openUsbPage();
        // Playback starts by itself on entry; the button then offers pause.
        waitFor(() -> amp.isPlaying() && text(R.id.btn_music_play).equals(string(R.string.music_pause)));
        click(R.id.btn_music_play);
        waitFor(() -> !amp.isPlaying() && text(R.id.btn_music_play).equals(string(R.string.music_play)));
        click(R.id.btn_music_play);
        waitFor(() -> amp.isPlaying() && text(R.id.btn_music_play).equals(string(R.string.music_pause)));
        // The mode names are indexed by amp.playMode(); the loop steps the mode from 0 to 1 to 2
        // and expects the button text to follow each step.
        String[] modes = activity.getResources().getStringArray(R.array.music_play_modes);
        for (int mode : new int[] {1, 2}) {
            click(R.id.btn_music_mode);
            waitFor(() -> amp.playMode() == mode && text(R.id.btn_music_mode).equals(modes[mode]));
        }
        // Random: next picks any track, so three nexts are not three steps of one.
        boolean steps = true;
        for (int i = 0, last = amp.currentTrack(); i < 3; i++, last = amp.currentTrack()) {
            click(R.id.btn_music_next);
            HostLauncher.run(300);
            // last is taken before each click; (last + 1) % 12 is the sequential next over 12
            // tracks, so 11 would wrap to 0.
            steps &= amp.currentTrack() == (last + 1) % 12;
        }
        // Passes when at least one of the three nexts did not land on the following track.
        assertTrue(!steps);
        // A third press wraps the mode back to 0.
        click(R.id.btn_music_mode);
        waitFor(() -> amp.playMode() == 0 && text(R.id.btn_music_mode).equals(modes[0]));
    }

    @Test
    public void volumeBarShowsAndWrites3607() throws Exception {
        // Set before connecting so the bar shows the value read on connect; EqMath.volumeToRaw
        // turns entry 20 of volumeSteps into the raw register value.
        amp.setRegister(3607, EqMath.volumeToRaw(false, EqMath.volumeSteps[20]));
        connect();
        enterAdvanced();
        click(R.id.layout_page_musicplayer);
        SeekBar bar = activity.findViewById(R.id.seekbar_music_vol);
        assertEquals(20, bar.getProgress());
        // x lies 80% of the way along the track between the paddings; going from 20 to progress 40
        // there means the bar's maximum is 50.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
        }
        assertEquals(40, bar.getProgress());
        assertEquals("40", text(R.id.tv_music_vol));
        // The write reaches the register some time after the touch, hence waitFor.
        waitFor(() -> amp.getRegister(3607) == EqMath.volumeToRaw(false, EqMath.volumeSteps[40]));
    }

    @Test
    public void refreshRereadsTheListsAndAReconnectRestoresTheSavedOnes() throws Exception {
        openUsbPage();
        // The count of blocks read so far; the refresh must read more than this.
        int blocks = amp.listBlocks();
        click(R.id.btn_refresh);
        answer(true);
        waitFor(() -> rows().equals(FOLDERS) && find(WaitDialog.class) == null && amp.listBlocks() > blocks);
        // The first click ends the link; the second, after a new amplifier is installed, connects
        // again.
        click(R.id.btn_dev_connect);
        // The same amplifier, still on input 7, on a new link.
        amp = StandInAmplifier.install();
        amp.selectInput(7);
        click(R.id.btn_dev_connect);
        // On reconnecting the list empties first, and then the folders and the Rock tracks come
        // back.
        waitFor(() -> rows().isEmpty());
        waitFor(() -> rows().equals(FOLDERS) && find(WaitDialog.class) == null);
        waitFor(() -> text(R.id.tv_playlist_title).equals("Rock/"));
        // The new amplifier served no list blocks, so the restored lists came from what the app
        // had saved.
        assertEquals(0, amp.listBlocks());
    }

    @Test
    public void removedMediaDisablesTheUsbPlayerAndInsertedMediaListsAgain() throws Exception {
        openUsbPage();
        amp.setMediaPresent(false);
        // With no media, both the USB input choice and the play button are disabled.
        waitFor(() -> !activity.findViewById(R.id.rd_music_usb).isEnabled() && !activity.findViewById(R.id.btn_music_play).isEnabled());
        assertTrue(text(R.id.tv_music_status).endsWith(activity.getResources().getStringArray(R.array.music_media_status)[0]));
        amp.setMediaPresent(true);
        waitFor(() -> activity.findViewById(R.id.btn_music_play).isEnabled());
        // Inserting media starts the list read again from the start, beginning with the reading
        // dialog.
        waitFor(this::readingLists);
        waitFor(() -> rows().equals(FOLDERS) && find(WaitDialog.class) == null);
    }

    /** With the playing track's cluster unknown (no lists read), the reported number decides the wraps. */
    @Test
    public void previousAndNextWrapByTheTrackNumberWhenTheClusterIsUnknown() throws Exception {
        // No page is opened and no lists are read, so the cluster of the playing track is unknown.
        amp.addFolder("Big", 3000);
        connect();
        MusicPlayerPageListener player = activity.musicPlayerListener;
        int[] codes = {3, 3, 4, 4};
        // The device's own previous, then the app's wraps (the device would go to 3010 and 3000).
        int[] expected = {3011, 2999, 0, 1};
        // From track 0, the first code 3 gives 3011, the last of 3012; the second gives 2999, the
        // 3000th; code 4 then gives 0, and again gives 1.
        for (int i = 0; i < codes.length; i++) {
            int track = expected[i];
            player.onPlayControl(codes[i]);
            waitFor(() -> amp.currentTrack() == track);
            // A pause so the next control starts from the track the device has reported.
            HostLauncher.run(200);
        }
    }

    /** The phone's music store as the test phone holds it. */
    public static class LocalMusic extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row holds two values, so the projection asked for must have exactly two columns
            // or addRow throws IllegalArgumentException.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {1L, "Alpha"});
            c.addRow(new Object[] {2L, "Bravo"});
            c.addRow(new Object[] {3L, "Charlie"});
            return c;
        }

        /**
         * The write methods store nothing and report no change.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void inputTwoPlaysPausesAndSkipsThePhonesMusic() throws Exception {
        // Registers LocalMusic under the media store authority, so any query the app makes there
        // returns Alpha, Bravo and Charlie.
        Robolectric.setupContentProvider(LocalMusic.class, MediaStore.AUTHORITY);
        // Every source reports a 180000 ms duration with no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Delivers a granted read-storage result, as if the user had answered the permission
        // dialog.
        activity.onRequestPermissionsResult(2560, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        connect();
        enterAdvanced();
        click(R.id.layout_page_musicplayer);
        // The page's own input selector; it shows the input once the device reports it.
        click(R.id.rd_music_bt);
        waitFor(() -> ((RadioButton) activity.findViewById(R.id.rd_music_bt)).isChecked());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInAmplifier.MAC);
        // Announces an A2DP connection to the amplifier's address; after it, playback starts on
        // Alpha.
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        waitFor(() -> text(R.id.btn_music_play).equals(string(R.string.music_pause)));
        assertEquals("Alpha", text(R.id.tv_music_track));
        click(R.id.btn_music_play);
        assertEquals(string(R.string.music_play), text(R.id.btn_music_play));
        // Next moves to Bravo and starts playing, even though playback was paused.
        click(R.id.btn_music_next);
        assertEquals("Bravo", text(R.id.tv_music_track));
        assertEquals(string(R.string.music_pause), text(R.id.btn_music_play));
        // Two previouses from Bravo: the first goes to Alpha, the second wraps to Charlie, the
        // last of the three.
        click(R.id.btn_music_prev);
        click(R.id.btn_music_prev);
        assertEquals("Charlie", text(R.id.tv_music_track));
    }
}
