/*
 * Keeps one RFCOMM connection as a Link. Its worker thread connects, sends a HELLO handshake and
 * then drains a request queue, writing one frame and waiting for its acknowledgement before
 * sending the next. Its reader thread splits incoming bytes into frames: acknowledgements go to
 * the worker through a blocking queue and everything else goes to onFrame. Main-thread callers add
 * requests, and barrier requests with a done callback mark when everything queued ahead of them
 * has been processed; reload, download and list fetching report completion this way. The reader
 * fills the value cache directly, while music lists, mode names and every listener call go through
 * the main-looper handler in posting order.
 */
package com.bravevel.nakamichi_application_260.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.config.ResponseCodes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bound service that owns the RFCOMM (SPP) link to the DSP amplifier. It keeps a cache of every
 * parameter address (unsigned 16-bit values), sends one request at a time and waits for its
 * acknowledgement (app.config.ResponseCodes), holds the mode names and the device's USB music
 * lists, and posts every event to the listener on the main looper.
 */
public class BTService extends Service {

    /**
     * The well-known Serial Port Profile UUID, used to open the RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Charset that text() uses to decode folder, track and ID3 text.
     */
    private static final Charset GBK = Charset.forName("GBK");

    // Request opcodes; the device acknowledges each with a zero-length frame of the same opcode,
    // whose header is one of these
    private static final byte[][] ACKS = {ResponseCodes.codeA, ResponseCodes.codeB,
            ResponseCodes.codeC, ResponseCodes.codeD, ResponseCodes.codeE, ResponseCodes.codeF};
    /**
     * Each opcode is byte 2 of the matching acknowledgement header, the same byte frame() writes
     * as cmd, so an acknowledgement is matched to its request by opcode alone.
     */
    private static final int HELLO = opcode(ResponseCodes.codeA), WRITE = opcode(ResponseCodes.codeB),
            READ = opcode(ResponseCodes.codeC), SAVE = opcode(ResponseCodes.codeD),
            PLAYER = opcode(ResponseCodes.codeE), INFO = opcode(ResponseCodes.codeF);
    // Device data frames; values and status come in the two frames ResponseCodes.codeG and codeH
    private static final int NAME = 0xd1, FOLDER = 0xd2, TRACK = 0xd3, ID3 = 0xd4;
    /**
     * The first two are milliseconds to wait for an acknowledgement and for the handshake's;
     * TRACK_LIMIT caps how many track entries are kept.
     */
    private static final int ACK_TIMEOUT = 2000, HELLO_TIMEOUT = 3000, TRACK_LIMIT = 3000;
    // Register 3099: input (bits 0-3), play device (bits 4-7), media present (bit 8)
    private static final int STATUS_ADDRESS = 3099, VOLUME_ADDRESS = 3607;

    /**
     * Every listener call and every change to the music lists and mode names runs through this
     * handler, in posting order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BTServiceListener listener;
    private BluetoothAdapter adapter;
    /**
     * Set by startScan and cleared by stopScan or by the scan-over report; device reports that run
     * while it is false are discarded.
     */
    private boolean scanning;

    /**
     * Both arrays are indexed by address and hold 16-bit values; their length is the valid address
     * count, and only setAddressRange changes it.
     */
    private int[] cache = new int[3643];
    private int[] defaults = new int[3643];
    /**
     * Number of addresses, counted from 0, that startReading reads in one request.
     */
    private int modeBlockSize = 3102;
    /**
     * Sent as the HELLO target during the handshake.
     */
    private int deviceType;
    /**
     * Address that setCallMode writes the slot to.
     */
    private int modeAddress = 3095;

    private final ModeInfo[] modeInfos = new ModeInfo[6];
    private final ChannelInfo[] channelInfos = new ChannelInfo[12];

    /**
     * The current connection: connect replaces it and drop sets it to null.
     */
    private Link link;
    /**
     * Volatile because the worker and reader threads change these flags while the main thread
     * reads them.
     */
    private volatile boolean connected;
    private volatile boolean dataValid;
    private volatile boolean reading;
    /**
     * Reload progress: values expected, values received so far, and the last percent reported.
     */
    private int readTotal, readDone, readPercent;

    // USB music state, changed and read on the main thread only
    private List<MusicFolderInfo> folders = new ArrayList<>();
    private List<MusicTrackInfo> tracks = new ArrayList<>();
    private MusicFolderInfo currentFolder = new MusicFolderInfo();
    private MusicTrackInfo currentTrack = new MusicTrackInfo();
    /**
     * maxFolderIndex stays -1 until a folder entry is stored.
     */
    private int folderTotal, trackCount, maxFolderIndex = -1;
    // 0 idle, 2 fetching folders, 3 fetching tracks (the INFO 'what' in progress)
    private int listPhase;

    public class LocalBinder extends Binder {
        public BTService getService() {
            return BTService.this;
        }
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_FOUND and ACTION_DISCOVERY_FINISHED are registered, so the else branch
            // means discovery has ended.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                reportDevice(device.getAddress());
            } else {
                // Queued behind the device reports, which may still lead to stopScan
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanning && listener != null) {
                            // Clearing the flag here keeps a second finish report silent.
                            scanning = false;
                            listener.onBTScanOver();
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        for (int i = 0; i < modeInfos.length; ++i) {
            modeInfos[i] = new ModeInfo();
        }
        // Channels pair two by two: (0, 1), (2, 3), ...
        for (int i = 0; i < channelInfos.length; ++i) {
            // i & ~1 and i | 1 give the even and odd members of i's pair, so channel 5 gets (4,
            // 5).
            channelInfos[i] = new ChannelInfo(i & ~1, i | 1);
        }
        adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Stays registered for the service's whole life and is unregistered in onDestroy.
        registerReceiver(scanReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every one returns this same service.
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        // Cleared before disconnect so the event drop posts is not delivered, since post checks
        // the listener only when the event runs.
        listener = null;
        disconnect();
        unregisterReceiver(scanReceiver);
        super.onDestroy();
    }

    public void setListener(BTServiceListener listener) {
        this.listener = listener;
    }

    private interface Event {
        void send(BTServiceListener l);
    }

    private void post(final Event event) {
        // The listener is read when the runnable runs, not when it is posted. A listener set later
        // still gets events already queued, and a cleared one gets none.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    event.send(listener);
                }
            }
        });
    }

    /**
     * Bonded devices are reported first, then each device discovery finds. onBTScanOver follows
     * only when discovery ends without stopScan.
     */
    public void startScan() {
        // Set before the bonded devices are posted so that their reports pass the scanning check.
        scanning = true;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            reportDevice(device.getAddress());
        }
        // Found devices arrive through scanReceiver; reports are not de-duplicated, so a bonded
        // device can be reported again.
        adapter.startDiscovery();
    }

    public void stopScan() {
        // Reports still waiting on the handler are dropped by the scanning check.
        scanning = false;
        adapter.cancelDiscovery();
    }

    private void reportDevice(final String address) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scanning && listener != null) {
                    listener.onBTScanUpdate(address);
                }
            }
        });
    }

    public void setAddressRange(int addressCount, int modeBlockSize) {
        // Arrays.copyOf keeps the values below the new length and pads with zeros; cached values
        // and defaults beyond it are lost.
        cache = Arrays.copyOf(cache, addressCount);
        defaults = Arrays.copyOf(defaults, addressCount);
        this.modeBlockSize = modeBlockSize;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setModeAddress(int modeAddress) {
        this.modeAddress = modeAddress;
    }

    public void connect(String mac) {
        // disconnect drops the previous link first, so that link's disconnect or fail event is
        // posted ahead of onDeviceConnecting.
        stopScan();
        disconnect();
        post(new Event() {
            @Override
            public void send(BTServiceListener l) {
                l.onDeviceConnecting();
            }
        });
        // The new link gets a fresh queue. The connection, the handshake and the onDeviceConnected
        // or onDeviceConnectFail event all come from its worker thread.
        link = new Link(mac);
        link.worker.start();
    }

    public void disconnect() {
        // Does nothing when there is no link or it is already closed.
        drop(link);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isDataValid() {
        return dataValid;
    }

    /**
     * Closes a link once: socket closed, reader interrupted (a closed socket does not always wake
     * a blocked read), queue dropped. A link that had connected reports onDeviceDisconnected, one
     * that had not yet connected onDeviceConnectFail.
     */
    private synchronized void drop(Link closing) {
        // The closed flag makes every later call for the same link return here, whichever thread
        // or path it comes from.
        if (closing == null || closing.closed) {
            return;
        }
        closing.closed = true;
        // Only the current link resets the service flags; a link that connect has already replaced
        // leaves the new link's state alone.
        if (closing == link) {
            link = null;
            connected = false;
            dataValid = false;
            reading = false;
        }
        try {
            if (closing.socket != null) {
                closing.socket.close();
            }
        } catch (IOException ignored) {
        }
        closing.reader.interrupt();
        closing.worker.interrupt();
        // Cleared under the queue lock, so the done callbacks of unsent requests never run.
        synchronized (closing.queue) {
            closing.queue.clear();
        }
        // Read under the service lock that work also holds when it sets up, so the event matches
        // whether or not the handshake finished first.
        final boolean up = closing.up;
        post(new Event() {
            @Override
            public void send(BTServiceListener l) {
                if (up) {
                    l.onDeviceDisconnected();
                } else {
                    l.onDeviceConnectFail();
                }
            }
        });
    }

    public int getParam(int addr) {
        // Addresses outside the cache read as 0.
        return addr >= 0 && addr < cache.length ? cache[addr] : 0;
    }

    /**
     * Caches and sends. A write to the same address still waiting in the queue takes the new
     * value instead of adding a request. While disconnected only the cache changes.
     */
    public void setParam(int addr, int value) {
        // Stored masked to 16 bits, so -1 reads back as 65535. The queued argument keeps the raw
        // int, and frame() sends its low 16 bits either way.
        cache[addr] = value & 0xFFFF;
        Link current = link;
        if (current == null || !connected) {
            return;
        }
        synchronized (current.queue) {
            // The queue holds only unsent requests, so the newest value always goes out.
            // setParam(10, 5) followed by setParam(10, 7) before the worker reaches it sends one
            // WRITE of 7.
            for (Request request : current.queue) {
                if (request.cmd == WRITE && request.target == addr) {
                    request.argument = value;
                    return;
                }
            }
            enqueue(new Request(WRITE, addr, value, null, null));
        }
    }

    /**
     * A default: cached and remembered for resetParam, nothing is sent.
     */
    public void setCachedParam(int addr, int value) {
        cache[addr] = value & 0xFFFF;
        // defaults change only here, so resetParam sends the last value set this way, or 0 if
        // there was none.
        defaults[addr] = value & 0xFFFF;
    }

    public void resetParam(int addr) {
        setParam(addr, defaults[addr]);
    }

    public void queueRead(int addr) {
        Link current = link;
        if (current == null || !connected) {
            return;
        }
        synchronized (current.queue) {
            for (Request request : current.queue) {
                // Only a single-address read (count 1) counts as a duplicate; the block read from
                // startReading does not.
                if (request.cmd == READ && request.target == addr && request.argument == 1) {
                    return;
                }
            }
            enqueue(new Request(READ, addr, 1, null, null));
        }
    }

    /**
     * Reads the mode block [0, modeBlockSize) ahead of the reads already queued, reports progress
     * and ends with onReloadSuccess once every one of those reads is answered.
     */
    public void startReading(boolean announce) {
        Link current = link;
        if (current == null || !connected) {
            return;
        }
        if (announce) {
            post(new Event() {
                @Override
                public void send(BTServiceListener l) {
                    l.onReloadStart();
                }
            });
        }
        synchronized (current.queue) {
            // The block read goes first (addFirst) and the barrier last, so every READ already
            // queued falls between them and is counted. With a block of 3102 and two single reads
            // queued, readTotal is 3104.
            readTotal = modeBlockSize;
            for (Request request : current.queue) {
                if (request.cmd == READ) {
                    readTotal += request.argument;
                }
            }
            readDone = 0;
            readPercent = -1;
            reading = true;
            current.queue.addFirst(new Request(READ, 0, modeBlockSize, null, null));
        }
        // A barrier: its done runs when the worker reaches it, after every request ahead of it has
        // been sent and its wait has ended.
        enqueue(new Request(0, 0, 0, null, new Runnable() {
            @Override
            public void run() {
                // dataValid stays true until this link drops or a new link connects.
                reading = false;
                dataValid = true;
                post(new Event() {
                    @Override
                    public void send(BTServiceListener l) {
                        l.onReloadSuccess();
                    }
                });
            }
        }));
    }

    /**
     * The writes were already queued by setParam; onDSPDownloadSuccess(afterReload) follows once
     * every one of them is acknowledged.
     */
    public void startDownload(final boolean afterReload) {
        // While disconnected, neither event is posted.
        if (!connected) {
            return;
        }
        post(new Event() {
            @Override
            public void send(BTServiceListener l) {
                l.onDownloadStart();
            }
        });
        // A barrier placed behind the writes already queued.
        enqueue(new Request(0, 0, 0, null, new Runnable() {
            @Override
            public void run() {
                post(new Event() {
                    @Override
                    public void send(BTServiceListener l) {
                        l.onDSPDownloadSuccess(afterReload);
                    }
                });
            }
        }));
    }

    public void setCallMode(int slot) {
        post(new Event() {
            @Override
            public void send(BTServiceListener l) {
                l.onCallModeStart();
            }
        });
        // onCallModeDone is posted only after the device acknowledges this write.
        enqueue(new Request(WRITE, modeAddress, slot, null, new Runnable() {
            @Override
            public void run() {
                post(new Event() {
                    @Override
                    public void send(BTServiceListener l) {
                        l.onCallModeDone();
                    }
                });
            }
        }));
    }

    public void sendPresetData(final int slot, byte[] name) {
        // The name is stored locally before sending, so getModeInfo shows it at once.
        modeInfos[slot].setNameBytes(name);
        // SAVE carries the slot as one byte followed by the name bytes, with no argument.
        enqueue(new Request(SAVE, slot, 0, name, new Runnable() {
            @Override
            public void run() {
                post(new Event() {
                    @Override
                    public void send(BTServiceListener l) {
                        l.onCallModeSaved(slot);
                        l.onSettingSaved();
                    }
                });
            }
        }));
    }

    public ModeInfo getModeInfo(int slot) {
        return modeInfos[slot];
    }

    /**
     * Asks for the name of the given mode slot; the answer raises onDataReceived.
     */
    public void readModeName(int slot) {
        // The answer comes as a NAME frame, which also updates modeInfos for that slot.
        enqueue(new Request(INFO, 0, slot, null, null));
    }

    public ChannelInfo getChannelInfo(int channel) {
        return channelInfos[channel];
    }

    public int getLinkedChannel(int ch) {
        // Partners differ only in bit 0, so channel 4 links to 5 and 5 to 4; the result is -1
        // while linking is off.
        return ChannelInfo.isLinked() ? ch ^ 1 : -1;
    }

    public void setChannelModified(int ch, boolean modified) {
        channelInfos[ch].setModified(modified);
    }

    public void setChannelUpdating(int ch, boolean updating) {
        channelInfos[ch].setUpdating(updating);
    }

    public boolean hasMedia() {
        // Status 0x123, for example, means media present (bit 8), play device 2 (bits 4-7) and
        // input 3.
        return (getParam(STATUS_ADDRESS) & 0x100) != 0;
    }

    public int getPlayDevice() {
        return getParam(STATUS_ADDRESS) >> 4 & 0xF;
    }

    /**
     * Codes: 0 pause, 1 play, 3 previous, 4 next, 5 next play mode.
     */
    public void sendPlayControl(int code) {
        // The code goes in the one-byte target and the argument is 0.
        enqueue(new Request(PLAYER, code, 0, null, null));
    }

    public void playTrack(int trackIndex) {
        // Op 6 selects a track whose index is sent as the 16-bit argument.
        enqueue(new Request(PLAYER, 6, trackIndex, null, null));
    }

    public void setMediaPlayerActive(boolean active) {
        enqueue(new Request(PLAYER, 7, active ? 1 : 0, null, null));
    }

    /**
     * Track number, list totals, cluster, folder ID3 and track ID3 of what plays now.
     */
    public void requestMusicInfo() {
        enqueue(new Request(INFO, 1, 0, null, null));
    }

    /**
     * Fetches the folder list and then the track list block by block; onMusicPlayerReloadOver
     * follows the last block.
     */
    public void continueMusicInfo() {
        listPhase = 2;
        // Starts from folders.size(), so folders already stored are not requested again.
        requestBlock(2, folders.size());
    }

    private void requestBlock(final int what, final int from) {
        // done runs on the worker after the acknowledgement and hops to the main looper from
        // there. The reader posts each FOLDER or TRACK store before it queues a later
        // acknowledgement, so entries that arrived ahead of the acknowledgement are already in the
        // list when onBlockDone runs. Without an acknowledgement the chain stops and no
        // reload-over event follows.
        enqueue(new Request(INFO, what, from, null, new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBlockDone(what, from);
                    }
                });
            }
        }));
    }

    private void onBlockDone(int what, int from) {
        // A phase change in between, such as clearMusicInfo resetting it to 0, makes this callback
        // stale.
        if (listPhase != what) {
            return;
        }
        // Example: a folder block from 0 that stored 10 entries leads to a request from 10. When
        // that block adds nothing, tracks start from tracks.size(). Tracks also stop once 3000
        // entries are stored.
        int size = what == 2 ? folders.size() : tracks.size();
        // A block that added nothing ends its list
        if (size > from && (what == 2 || size < TRACK_LIMIT)) {
            requestBlock(what, size);
        } else if (what == 2) {
            listPhase = 3;
            requestBlock(3, tracks.size());
        } else {
            listPhase = 0;
            post(new Event() {
                @Override
                public void send(BTServiceListener l) {
                    l.onMusicPlayerReloadOver();
                }
            });
        }
    }

    public void clearMusicInfo() {
        folders.clear();
        tracks.clear();
        currentFolder = new MusicFolderInfo();
        currentTrack = new MusicTrackInfo();
        folderTotal = 0;
        trackCount = 0;
        maxFolderIndex = -1;
        // Phase 0 makes pending block callbacks and late FOLDER or TRACK frames be ignored.
        listPhase = 0;
    }

    public MusicFolderInfo getFolderInfo(int index) {
        // An index out of range gets a fresh empty info rather than null.
        return index >= 0 && index < folders.size() ? folders.get(index) : new MusicFolderInfo();
    }

    public MusicTrackInfo getTrackInfo(int index) {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : new MusicTrackInfo();
    }

    public MusicFolderInfo getCurrentFolderInfo() {
        return currentFolder;
    }

    public MusicTrackInfo getCurrentTrackInfo() {
        return currentTrack;
    }

    public int getFolderTotal() {
        return folderTotal;
    }

    public int getMaxFolderIndex() {
        return maxFolderIndex;
    }

    public void setMaxFolderIndex(int maxFolderIndex) {
        this.maxFolderIndex = maxFolderIndex;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public int getAvailableTrackCount() {
        return tracks.size();
    }

    public int getTrackIndexByCluster(int cluster) {
        // A linear search that returns the first track with that cluster, or -1.
        for (int i = 0; i < tracks.size(); ++i) {
            if (tracks.get(i).getTrackCluster() == cluster) {
                return i;
            }
        }
        return -1;
    }

    public int getFolderIndexByCluster(int cluster) {
        int trackIndex = getTrackIndexByCluster(cluster);
        return trackIndex < 0 ? -1 : tracks.get(trackIndex).getFolderIndex();
    }

    public List<MusicFolderInfo> getFolderList() {
        // Returns the live list that the frame handlers change, not a copy.
        return folders;
    }

    public void setFolderList(List<MusicFolderInfo> list) {
        // The list is copied and folderTotal follows the new size; setTrackList leaves trackCount
        // unchanged.
        folders = new ArrayList<>(list);
        folderTotal = folders.size();
    }

    public List<MusicTrackInfo> getTrackList() {
        return tracks;
    }

    public void setTrackList(List<MusicTrackInfo> list) {
        tracks = new ArrayList<>(list);
    }

    private static <T> void store(List<T> list, int index, T item) {
        // Replaces or appends; an index past the end is dropped, so out-of-order entries leave no
        // gaps. With 3 entries, index 5 is ignored.
        if (index < list.size()) {
            list.set(index, item);
        } else if (index == list.size()) {
            list.add(item);
        }
    }

    private void enqueue(Request request) {
        Link current = link;
        // Requests made without a connected link are discarded silently.
        if (current == null || !connected) {
            return;
        }
        synchronized (current.queue) {
            current.queue.addLast(request);
            // Wakes the worker waiting in queue.wait().
            current.queue.notifyAll();
        }
    }

    /**
     * Handles one device frame on the reader thread. Values go straight into the cache; list and
     * name changes are applied on the main thread just before their event.
     */
    private void onFrame(byte[] head, final byte[] payload) {
        int cmd = opcode(head);
        // Payload fields are little-endian.
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        if (Arrays.equals(head, ResponseCodes.codeG)) {
            // The codeG payload holds the address as u16 at 0 and the value as u16 at 2. Addresses
            // past the cache are not stored, but the volume and status events still fire.
            int addr = buffer.getShort(0) & 0xFFFF;
            final int value = buffer.getShort(2) & 0xFFFF;
            if (addr < cache.length) {
                cache[addr] = value;
            }
            if (reading) {
                // Every value frame counts while reading, so the percent is capped at 100. Only
                // changed percents are posted, and readPercent starting at -1 makes the first 0
                // count. With readTotal 3104, the 32nd value is the first to give 1.
                final int percent = Math.min(100, ++readDone * 100 / readTotal);
                if (percent != readPercent) {
                    readPercent = percent;
                    post(new Event() {
                        @Override
                        public void send(BTServiceListener l) {
                            l.onProgressUpdate(percent);
                        }
                    });
                }
            }
            if (addr == VOLUME_ADDRESS) {
                post(new Event() {
                    @Override
                    public void send(BTServiceListener l) {
                        l.onVolumeUpdate(value);
                    }
                });
            } else if (addr == STATUS_ADDRESS) {
                post(new Event() {
                    @Override
                    public void send(BTServiceListener l) {
                        l.onDeviceStatusUpdate(value >> 4 & 0xF, value >> 8 & 1);
                    }
                });
            }
        } else if (Arrays.equals(head, ResponseCodes.codeH)) {
            // Kinds levelSteps[0..5]: play state, play time, track number, cluster, media status,
            // list totals
            final int kind = payload[0] & 0xFF;
            // The codeH payload holds the kind byte at 0, first as u16 at 1, and second as a
            // signed 32-bit value at 3.
            final int first = buffer.getShort(1) & 0xFFFF;
            final int second = buffer.getInt(3);
            // List totals only update fields; no event is posted.
            if (kind == ResponseCodes.levelSteps[5]) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        folderTotal = first;
                        trackCount = second;
                    }
                });
            } else {
                post(new Event() {
                    @Override
                    public void send(BTServiceListener l) {
                        if (kind == ResponseCodes.levelSteps[0]) {
                            l.onPlayStateUpdate(first, second);
                        } else if (kind == ResponseCodes.levelSteps[1]) {
                            l.onPlayTimeUpdate(first, second);
                        } else if (kind == ResponseCodes.levelSteps[2]) {
                            l.onTrackNumberUpdate(first, second);
                        } else if (kind == ResponseCodes.levelSteps[3]) {
                            l.onTrackClusterUpdate(second);
                        } else if (kind == ResponseCodes.levelSteps[4]) {
                            l.onMediaStatusUpdate(first, second);
                        }
                    }
                });
            }
        } else if (cmd == NAME) {
            // The first payload byte is the slot and the rest are the raw name bytes.
            final int slot = payload[0];
            final byte[] name = Arrays.copyOfRange(payload, 1, payload.length);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    modeInfos[slot].setNameBytes(name);
                }
            });
            post(new Event() {
                @Override
                public void send(BTServiceListener l) {
                    l.onDataReceived(name);
                }
            });
        } else if (cmd == FOLDER) {
            // The FOLDER payload holds the index as u16 at 0, two u16 fields at 2 and 4, and the
            // text from 6. It is stored only while folders are being fetched.
            final int index = buffer.getShort(0) & 0xFFFF;
            final MusicFolderInfo info = new MusicFolderInfo(text(payload, 6), buffer.getShort(2) & 0xFFFF,
                    buffer.getShort(4) & 0xFFFF);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listPhase == 2) {
                        store(folders, index, info);
                        maxFolderIndex = Math.max(maxFolderIndex, index);
                        // Called directly because this already runs on the main looper; the null
                        // check matches post's.
                        if (listener != null) {
                            listener.onFolderInfoUpdate(index);
                        }
                    }
                }
            });
        } else if (cmd == TRACK) {
            // The TRACK payload holds the index as u16 at 0, a u16 at 2, a 32-bit value at 4 and
            // the text from 8. It is kept only in the track phase and below TRACK_LIMIT.
            final int index = buffer.getShort(0) & 0xFFFF;
            final MusicTrackInfo info = new MusicTrackInfo(text(payload, 8), buffer.getShort(2) & 0xFFFF,
                    buffer.getInt(4));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listPhase == 3 && index < TRACK_LIMIT) {
                        store(tracks, index, info);
                        if (listener != null) {
                            listener.onTrackInfoUpdate(index);
                        }
                    }
                }
            });
        } else if (cmd == ID3 && payload[0] == 0) {
            // An ID3 frame whose first byte is 0 carries the current track's text from byte 1; any
            // other first byte carries the current folder's text.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    currentTrack = new MusicTrackInfo(text(payload, 1), -1, 0);
                }
            });
            post(new Event() {
                @Override
                public void send(BTServiceListener l) {
                    l.onMusicPlayerTrackID3Update();
                }
            });
        } else if (cmd == ID3) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    currentFolder = new MusicFolderInfo(text(payload, 1), 0, 0);
                }
            });
            post(new Event() {
                @Override
                public void send(BTServiceListener l) {
                    l.onMusicPlayerFolderID3Update();
                }
            });
        }
    }

    private static int opcode(byte[] head) {
        // The opcode is the third header byte; bytes 0-1 hold the payload length.
        return head[2] & 0xFF;
    }

    private static String text(byte[] payload, int offset) {
        // An offset equal to the payload length gives an empty string.
        return new String(payload, offset, payload.length - offset, GBK);
    }

    /**
     * One request: target is the address (WRITE, READ), the device type (HELLO), the slot (SAVE),
     * the player op (PLAYER) or the list asked for (INFO); argument is the value written, the
     * count read, the op's argument or the list's first index; name the text after them. cmd 0 is
     * a barrier that sends nothing. done runs on the worker once the device has acknowledged the
     * request (a barrier: once it is reached).
     */
    private static final class Request {
        final int cmd;
        final int target;
        int argument;
        final byte[] name;
        final Runnable done;

        Request(int cmd, int target, int argument, byte[] name, Runnable done) {
            this.cmd = cmd;
            this.target = target;
            this.argument = argument;
            this.name = name;
            this.done = done;
        }

        /**
         * len:u16 LE | cmd | payload. HELLO, WRITE and READ carry target as u16, the others as
         * u8; every request but HELLO and SAVE carries argument as u16.
         */
        byte[] frame() {
            // Eight bytes cover the largest fixed part: 3 header bytes, 2 target bytes and 2
            // argument bytes.
            ByteBuffer buffer = ByteBuffer.allocate(8 + (name == null ? 0 : name.length))
                    .order(ByteOrder.LITTLE_ENDIAN);
            buffer.position(3);
            if (cmd == HELLO || cmd == WRITE || cmd == READ) {
                buffer.putShort((short) target);
            } else {
                buffer.put((byte) target);
            }
            if (cmd != HELLO && cmd != SAVE) {
                buffer.putShort((short) argument);
            }
            if (name != null) {
                buffer.put(name);
            }
            // The length counts payload bytes only. Example: WRITE to 3607 with value 20 gives
            // length 4 and the frame 04 00 cmd 17 0E 14 00.
            buffer.putShort(0, (short) (buffer.position() - 3)).put(2, (byte) cmd);
            return Arrays.copyOf(buffer.array(), buffer.position());
        }
    }

    /**
     * One connection: a worker thread that connects, shakes hands and then sends the queue one
     * request at a time, and a reader thread that parses the device's frames.
     */
    private class Link {
        final String mac;
        /**
         * Guarded by its own monitor: main-thread calls add to it, the worker waits and polls, and
         * drop clears it.
         */
        final LinkedList<Request> queue = new LinkedList<>();
        /**
         * Carries acknowledged opcodes from the reader to the worker.
         */
        final LinkedBlockingQueue<Integer> acks = new LinkedBlockingQueue<>();
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "BTService-worker");
        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "BTService-reader");
        // closed: dropped; up: the handshake succeeded
        volatile boolean closed, up;
        /**
         * Volatile because drop may close it from another thread while the worker is setting it.
         */
        volatile BluetoothSocket socket;
        OutputStream out;

        Link(String mac) {
            this.mac = mac;
            // Daemon threads, so they never keep the VM from exiting.
            worker.setDaemon(true);
            reader.setDaemon(true);
        }

        void work() {
            try {
                socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                out = socket.getOutputStream();
                // The reader must run before HELLO is sent, since it is what delivers the
                // handshake's acknowledgement.
                reader.start();
                if (!send(new Request(HELLO, deviceType, 0, null, null), HELLO_TIMEOUT)) {
                    throw new IOException("no handshake");
                }
            } catch (Exception e) {
                // up is still false here, so drop reports onDeviceConnectFail.
                drop(this);
                return;
            }
            // Holds the same lock as drop. If drop already ran, this link stays down and posts
            // nothing more; otherwise a later drop sees up and reports a disconnect.
            synchronized (BTService.this) {
                if (closed) {
                    return;
                }
                up = true;
                // The values must be reloaded by startReading before dataValid turns true.
                dataValid = false;
                connected = true;
            }
            post(new Event() {
                @Override
                public void send(BTServiceListener l) {
                    l.onDeviceConnected();
                }
            });
            try {
                while (!closed) {
                    Request request;
                    synchronized (queue) {
                        while (queue.isEmpty()) {
                            queue.wait();
                        }
                        request = queue.poll();
                    }
                    // Barriers skip the send. A request that times out is dropped without running
                    // its done, and the loop moves on.
                    if ((request.cmd == 0 || send(request, ACK_TIMEOUT)) && request.done != null) {
                        request.done.run();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // drop's interrupt arrives here through wait or poll; this second drop returns at
                // once because closed is already set.
                drop(this);
            }
        }

        /**
         * Sends one request and waits for its acknowledgement; false when none came in time.
         */
        boolean send(Request request, int timeout) throws IOException, InterruptedException {
            // Acknowledgements left over from earlier timed-out requests are discarded so they
            // cannot match this one.
            acks.clear();
            out.write(request.frame());
            out.flush();
            // Each poll restarts the timeout, and an acknowledgement for another opcode is
            // skipped. The wait ends only on a match or after a full timeout with no
            // acknowledgement at all.
            for (Integer ack; (ack = acks.poll(timeout, TimeUnit.MILLISECONDS)) != null; ) {
                if (ack == request.cmd) {
                    return true;
                }
            }
            return false;
        }

        void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!closed) {
                    // Each frame is a 3-byte header (length as u16 little-endian, then the opcode)
                    // followed by that many payload bytes; readFully blocks until the whole part
                    // has arrived.
                    byte[] head = new byte[3];
                    in.readFully(head);
                    byte[] payload = new byte[(head[0] & 0xFF) | (head[1] & 0xFF) << 8];
                    in.readFully(payload);
                    // A zero-length frame is an acknowledgement only when its header matches an
                    // ACKS entry; any other is ignored.
                    if (payload.length == 0) {
                        for (byte[] ack : ACKS) {
                            if (Arrays.equals(head, ack)) {
                                acks.offer(opcode(ack));
                            }
                        }
                    } else {
                        onFrame(head, payload);
                    }
                }
            } catch (Exception e) {
                // A closed socket or the end of the stream throws here and drops the link.
                drop(this);
            }
        }
    }
}
