/*
 * Keeps a list of the phone's music tracks as content URIs with titles, and plays one at a time
 * through a single MediaPlayer. play creates that player lazily, and it is released on every track
 * change, reload or destroy. The index and the player follow one rule: a non-null player holds the
 * track at currentTrack, so play only resumes it, while playTrack releases it first, moves the
 * index and lets play build a new one. The completion callback chains into next, giving continuous
 * playback that wraps.
 */
package com.bravevel.nakamichi_application_260.music;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Plays the phone's own music (MediaStore.Audio) for Bluetooth audio, input 2. MusicPlayerPage
 * drives it through the LocalBinder; at the end of a track the next one starts, wrapping at the
 * end of the list.
 */
public class AudioPlayService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * One binder serves every client; getService hands out this same service instance.
     */
    private final IBinder binder = new LocalBinder();

    private ArrayList<Uri> trackUris = new ArrayList<>();
    private ArrayList<String> trackNames = new ArrayList<>();
    /**
     * Indexes both lists, which are filled together and so always have the same length.
     */
    private int currentTrack = 0;
    /**
     * Holds currentTrack once play has prepared it; null before that and after a track change.
     */
    private MediaPlayer mediaPlayer;

    public class LocalBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Runs when a track plays to its end, so playback goes on with the following track and
        // wraps after the last one.
        next();
    }

    /**
     * Reads the music tracks of the shared storage, sorted by title, and stops any playback. Needs
     * the storage permission; without it the list stays empty.
     */
    public void loadTracks() {
        // Released first because the index is about to be reset and the old player would no longer
        // match it.
        releasePlayer();
        trackUris.clear();
        trackNames.clear();
        currentTrack = 0;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Keeps rows whose IS_MUSIC is not "0", sorted by title; column 0 is _ID and column 1 is
        // TITLE, in projection order.
        Cursor cursor = getContentResolver().query(uri,
                new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[] {"0"}, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each track's content URI is the collection URI with the row ID appended.
                trackUris.add(ContentUris.withAppendedId(uri, cursor.getLong(0)));
                trackNames.add(cursor.getString(1));
            }
            cursor.close();
        }
    }

    public void play() {
        if (trackUris.isEmpty())
            return;
        // A paused player is resumed as it is; otherwise a new one is prepared synchronously for
        // currentTrack.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            try {
                mediaPlayer.setDataSource(this, trackUris.get(currentTrack));
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                releasePlayer();
                return;
            }
        }
        mediaPlayer.start();
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * Next and previous wrap around the list and start the new track.
     */
    public void next() {
        playTrack(currentTrack + 1);
    }

    public void previous() {
        playTrack(currentTrack - 1);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Empty while no track is loaded.
     */
    public String getTrackName() {
        // currentTrack is a valid index whenever the list is non-empty, because loadTracks resets
        // it to 0 and playTrack wraps it.
        return trackNames.isEmpty() ? "" : trackNames.get(currentTrack);
    }

    private void playTrack(int track) {
        if (trackUris.isEmpty())
            return;
        // Released before the index changes so that play builds a player for the new track instead
        // of resuming the old one.
        releasePlayer();
        // Adding the size first keeps the modulo non-negative: with 5 tracks, -1 becomes 4 and 5
        // becomes 0.
        currentTrack = (track + trackUris.size()) % trackUris.size();
        play();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // The null tells the next play to create and prepare a fresh player.
            mediaPlayer = null;
        }
    }
}
