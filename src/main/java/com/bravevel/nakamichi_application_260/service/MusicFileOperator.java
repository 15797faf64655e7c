/*
 * Persists BTService's folder and track lists to two files in the app's private storage and reads
 * them back into the service. Saving turns the service's current list into JSON with JsonUtils and
 * overwrites the file. Recovering reads the whole file as UTF-8 and hands the parsed list to the
 * service's setter, replacing what it held. Each list is saved and recovered on its own, so
 * callers pick which pair to call.
 */
package com.bravevel.nakamichi_application_260.service;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.storage.JsonUtils;

/**
 * Saves BTService's USB folder and track lists as JSON in the app's files and restores them, so a
 * reconnect to the same medium need not read the lists again. The item counts are kept apart, in
 * the app_data preferences.
 */
public class MusicFileOperator {
    private static final String FOLDER_FILE = "music_folders.json";
    private static final String TRACK_FILE = "music_tracks.json";

    public static void saveMusicFolderInfo(Context context, BTService service) {
        writeFile(context, FOLDER_FILE, JsonUtils.toJson(service.getFolderList()));
    }

    public static void saveMusicTrackInfo(Context context, BTService service) {
        writeFile(context, TRACK_FILE, JsonUtils.toJson(service.getTrackList()));
    }

    /**
     * A missing or unreadable file gives an empty list.
     */
    public static void recoverMusicFolderInfo(Context context, BTService service) {
        service.setFolderList(JsonUtils.fromJsonList(readFile(context, FOLDER_FILE), MusicFolderInfo.class));
    }

    public static void recoverMusicTrackInfo(Context context, BTService service) {
        service.setTrackList(JsonUtils.fromJsonList(readFile(context, TRACK_FILE), MusicTrackInfo.class));
    }

    /**
     * A null text (toJson failed) leaves the old file in place.
     */
    private static void writeFile(Context context, String name, String text) {
        if (text == null)
            return;
        // MODE_PRIVATE replaces earlier contents rather than appending, and the try block closes
        // the stream even when the write fails.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // Encoded as UTF-8 to match the decoding in readFile.
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed write is only logged; the save method returns normally and the caller is
            // not told.
            e.printStackTrace();
        }
    }

    private static String readFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        // File.length returns 0 for a missing file, so the buffer is empty and opening the file
        // below fails with FileNotFoundException, an IOException that leads to the "[]" result.
        byte[] data = new byte[(int)file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            // readFully fills the whole buffer or throws EOFException, also an IOException, when
            // the file is shorter than measured.
            new DataInputStream(in).readFully(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            // Returns the text of an empty JSON array instead of null, so the recover methods
            // always have text to parse.
            return "[]";
        }
    }
}
