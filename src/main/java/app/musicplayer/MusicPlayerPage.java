/*
 * Keeps every player value the host sets in fields and repaints the whole page from them in
 * refresh, which does nothing until onCreateView has bound the views. User actions do not change
 * those fields: transport, input and volume go out through MusicPlayerPageListener and the page
 * waits for the host to set the result, except on input 2, where transport calls AudioPlayService
 * directly. List calls go on to the child UsbPlayFragment; those that need its view are skipped
 * until it exists, and onViewStateRestored replays the kept title, count text and play status.
 */
package app.musicplayer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.music.AudioPlayService;

/**
 * Music player page (page 5). For input 7 it shows the device's USB player: transport, play mode,
 * time and, in a UsbPlayFragment, the folder and track lists. For input 2 the same transport
 * buttons drive AudioPlayService, which plays the phone's own music over Bluetooth audio. It never
 * reads BTService: MainActivity pushes every value in, and values that arrive before the view
 * exists are kept and shown once it does.
 */
public class MusicPlayerPage extends Fragment {
    /**
     * Created in bindViews; its view appears later, when the child transaction runs.
     */
    private UsbPlayFragment usbPlayFragment;
    private MusicPlayerPageListener listener;
    private AudioPlayService audioService;

    private View rootView;
    private RadioButton btInputButton;
    private RadioButton usbInputButton;
    private View usbPlayLayout;
    private View usbInfoLayout;
    private TextView folderText;
    private TextView trackText;
    private TextView numberText;
    private TextView timeText;
    private TextView statusText;
    private ProgressBar progressBar;
    private Button prevButton;
    private Button playButton;
    private Button nextButton;
    private Button modeButton;
    private SeekBar volumeBar;
    private TextView volumeText;

    /**
     * 0 is the folder list and 1 a folder's track list, as last given to setListTitle.
     */
    private int listMode = 0;
    /**
     * Kept so the list can be set up again once its view exists.
     */
    private String listTitle;
    private String trackCountText;

    /**
     * Device input code: 2 is the phone's music and 7 the USB player; any other code leaves both
     * buttons unchecked and transport disabled.
     */
    private int input;
    /**
     * Both are false until the host sets them, so the page starts with inputs and transport
     * disabled.
     */
    private boolean connected;
    private boolean mediaAvailable;
    private int volumeIndex;
    /**
     * Play time in seconds, as the device reports it.
     */
    private int duration;
    private int position;
    /**
     * Device play state: status 0 paused, 1 playing; mode 0 repeat all, 1 repeat one, 2 random.
     */
    private int playStatus;
    private int playMode;
    private int mediaStatus;
    private int mediaError;
    private int playDevice;
    private int trackNumber;
    private int trackTotal;
    private String trackName = "";
    private String folderName = "";

    private UsbPlayListener usbPlayListener = new UsbPlayListener() {
        @Override
        public void onPlayItem(int index) {
            // List events go straight on to the host.
            listener.onListItemSelected(index);
        }

        @Override
        public void onSelectItem(int index) {
            listener.onListItemTouch(index);
        }

        @Override
        public void onRefresh() {
            listener.onRefreshRequest();
        }

        @Override
        public void onBack() {
            listener.onBackToFolderList();
        }
    };

    /**
     * Input 2 plays the local music here; every other input passes the code to the listener.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int code;
            if (view == prevButton) {
                // Codes: 3 previous, 4 next, 5 play mode; the play button sends 0 to pause while
                // playing and 1 to play otherwise.
                code = 3;
            } else if (view == nextButton) {
                code = 4;
            } else if (view == modeButton) {
                code = 5;
            } else {
                code = isPlaying() ? 0 : 1;
            }
            // On input 2, code 5 has no local action; the mode button is hidden there anyway,
            // because refresh shows it only for USB.
            if (input != 2) {
                listener.onPlayControl(code);
            } else if (audioService != null) {
                if (code == 0) {
                    audioService.pause();
                } else if (code == 1) {
                    audioService.play();
                } else if (code == 3) {
                    audioService.previous();
                } else if (code == 4) {
                    audioService.next();
                }
                // The local play state changes at once, so the button label is repainted from the
                // service.
                refresh();
            }
        }
    };

    /**
     * The buttons show the input the device reports, so a click is undone until setInput
     * confirms it (input 7 is refused without media).
     */
    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked button picks the code: the Bluetooth button asks for 2, the other for 7.
            listener.onInputChange(view == btInputButton ? 2 : 7);
            refresh();
        }
    };

    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress in refresh fires this too, with fromUser false.
            if (fromUser) {
                listener.onVolumeChanged(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_musicplayer, container, false);
        bindViews(root);
        // rootView is set only after every view is bound, because refresh uses it as its ready
        // flag.
        rootView = root;
        // Paints values that arrived before the view existed.
        refresh();
        return root;
    }

    /**
     * The list's view is made after this page's, so the list values kept so far are shown here.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The title is replayed only when one has been set.
        if (listTitle != null)
            clearList();
        if (trackCountText != null)
            setTrackCountText(trackCountText);
        // Re-applies the kept status so the list marks the playing row again.
        setPlayStatus(playStatus);
    }

    private void bindViews(View view) {
        // A new list fragment per view; listReady stays false until its transaction has run.
        usbPlayFragment = new UsbPlayFragment();
        usbPlayFragment.setListener(usbPlayListener);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.layout_usb_play, usbPlayFragment);
        transaction.commit();
        usbPlayLayout = view.findViewById(R.id.layout_usb_play);
        usbInfoLayout = view.findViewById(R.id.layout_music_usb_info);

        btInputButton = (RadioButton)view.findViewById(R.id.rd_music_bt);
        btInputButton.setOnClickListener(inputClickListener);
        usbInputButton = (RadioButton)view.findViewById(R.id.rd_music_usb);
        usbInputButton.setOnClickListener(inputClickListener);

        folderText = (TextView)view.findViewById(R.id.tv_music_folder);
        trackText = (TextView)view.findViewById(R.id.tv_music_track);
        numberText = (TextView)view.findViewById(R.id.tv_music_number);
        timeText = (TextView)view.findViewById(R.id.tv_music_time);
        statusText = (TextView)view.findViewById(R.id.tv_music_status);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_music);

        prevButton = (Button)view.findViewById(R.id.btn_music_prev);
        playButton = (Button)view.findViewById(R.id.btn_music_play);
        nextButton = (Button)view.findViewById(R.id.btn_music_next);
        modeButton = (Button)view.findViewById(R.id.btn_music_mode);
        prevButton.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        nextButton.setOnClickListener(playClickListener);
        modeButton.setOnClickListener(playClickListener);

        volumeBar = (SeekBar)view.findViewById(R.id.seekbar_music_vol);
        // 0 to 50, the range setVolume uses.
        volumeBar.setMax(50);
        volumeBar.setOnSeekBarChangeListener(volumeChangeListener);
        volumeText = (TextView)view.findViewById(R.id.tv_music_vol);
    }

    /**
     * Shows the kept values; a no-op before the view exists.
     */
    public void refresh() {
        if (rootView == null)
            return;
        // input decides which controls appear: only input 7 shows the USB layouts and the mode
        // button.
        boolean usb = input == 7;
        boolean local = input == 2;
        btInputButton.setChecked(local);
        usbInputButton.setChecked(usb);
        btInputButton.setEnabled(connected);
        // USB input needs reported media as well as a connection.
        usbInputButton.setEnabled(connected && mediaAvailable);

        usbPlayLayout.setVisibility(usb ? View.VISIBLE : View.GONE);
        usbInfoLayout.setVisibility(usb ? View.VISIBLE : View.GONE);
        modeButton.setVisibility(usb ? View.VISIBLE : View.GONE);
        // Transport is enabled for USB with media, or for input 2; any other input disables it
        // even while connected.
        boolean active = connected && (usb ? mediaAvailable : local);
        prevButton.setEnabled(active);
        playButton.setEnabled(active);
        nextButton.setEnabled(active);
        modeButton.setEnabled(active);
        playButton.setText(isPlaying() ? R.string.music_pause : R.string.music_play);
        modeButton.setText(arrayItem(R.array.music_play_modes, playMode));

        if (local) {
            // Input 2 shows the local track name, or music_no_local when the name is empty or
            // there is no service.
            String name = audioService != null ? audioService.getTrackName() : "";
            trackText.setText(name.isEmpty() ? getResources().getString(R.string.music_no_local) : name);
        } else {
            trackText.setText(trackName);
        }
        folderText.setText(folderName);
        // Example: track 3 of 12 shows "3/12"; a total of 0 hides the counter.
        numberText.setText(trackTotal > 0 ? String.format("%d/%d", trackNumber, trackTotal) : "");
        // Seconds are split into minutes and padded seconds: position 125 and duration 3605 show
        // "2:05 / 60:05".
        timeText.setText(String.format("%d:%02d / %d:%02d", position / 60, position % 60, duration / 60, duration % 60));
        // The maximum is set before the progress, so the position is not cut to the old maximum.
        progressBar.setMax(duration);
        progressBar.setProgress(position);
        // The device name and media status come from string arrays; an error code other than 0 is
        // appended with music_error.
        String status = String.format("%s %s", arrayItem(R.array.music_devices, playDevice),
                arrayItem(R.array.music_media_status, mediaStatus));
        if (mediaError != 0)
            status += " " + getResources().getString(R.string.music_error, mediaError);
        statusText.setText(status);

        volumeBar.setEnabled(connected);
        volumeBar.setProgress(volumeIndex);
        volumeText.setText(String.format("%d", volumeIndex));
    }

    /**
     * A value past the array shows as its number.
     */
    private String arrayItem(int arrayId, int index) {
        String[] items = getResources().getStringArray(arrayId);
        // Example: index 4 in a three-item array shows "4", and -1 shows "-1".
        return index >= 0 && index < items.length ? items[index] : String.valueOf(index);
    }

    private boolean isPlaying() {
        // On input 2 the state comes from AudioPlayService; every other input uses the device's
        // playStatus.
        if (input == 2)
            return audioService != null && audioService.isPlaying();
        return playStatus == 1;
    }

    /**
     * UsbPlayFragment's scrollToItem, removeItem and setTrackInfo need its view.
     */
    private boolean listReady() {
        // An instance whose view is still missing, as between bindViews and the child transaction,
        // counts as not ready.
        return usbPlayFragment != null && usbPlayFragment.getView() != null;
    }

    public void setListener(MusicPlayerPageListener listener) {
        this.listener = listener;
    }

    public void setAudioService(AudioPlayService service) {
        // The service doubles as the Context for the permission check.
        audioService = service;
        // Once granted, the permission is not asked again, so the list is read here as well.
        if (ContextCompat.checkSelfPermission(service, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            loadLocalMusic();
    }

    /**
     * Reads the phone's music list; called once the storage permission is granted.
     */
    public void loadLocalMusic() {
        if (audioService != null)
            audioService.loadTracks();
        refresh();
    }

    /**
     * Starts the local music; MainActivity calls it when Bluetooth audio connects on input 2.
     */
    public void startBtAudio() {
        if (audioService != null)
            audioService.play();
        refresh();
    }

    /**
     * Pauses the local music, the counterpart of startBtAudio.
     */
    public void stopBtAudio() {
        if (audioService != null)
            audioService.pause();
        refresh();
    }

    public void setConnected(boolean connected) {
        // Every setter from here on stores its value and repaints at once, so calls made before
        // the view exists are only stored.
        this.connected = connected;
        refresh();
    }

    public void setInput(int input) {
        this.input = input;
        refresh();
    }

    public void setMediaAvailable(boolean available) {
        mediaAvailable = available;
        refresh();
    }

    public void setPlayDevice(int device) {
        playDevice = device;
        refresh();
    }

    /**
     * Index 0..50 into EqMath.volumeSteps.
     */
    public void setVolume(int index) {
        volumeIndex = index;
        refresh();
    }

    public void setPlayStatus(int status) {
        playStatus = status;
        // The playing row is marked as playing or paused.
        if (usbPlayFragment != null) {
            // Any status other than 1 pauses the marker.
            if (status == 1)
                usbPlayFragment.resumeAdapter();
            else
                usbPlayFragment.pauseAdapter();
        }
        refresh();
    }

    public void setPlayMode(int mode) {
        playMode = mode;
        refresh();
    }

    public boolean isRandomPlay() {
        return playMode == 2;
    }

    public void setMediaStatus(int status) {
        mediaStatus = status;
        refresh();
    }

    public void setMediaError(int error) {
        mediaError = error;
        refresh();
    }

    public void setDuration(int duration) {
        // No repaint: the new duration shows on the next refresh, such as the next updatePosition.
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Returns true when the position belongs to the USB player shown here (connected, input 7).
     */
    public boolean updatePosition(int position) {
        // The position is stored and shown whatever the input; only the return value depends on
        // it, so a connected page on input 2 returns false.
        this.position = position;
        refresh();
        return connected && input == 7;
    }

    public int getPosition() {
        return position;
    }

    public void setTrackNumber(int current, int total) {
        trackNumber = current;
        trackTotal = total;
        refresh();
    }

    public void setTrackName(String name) {
        trackName = name;
        refresh();
    }

    public void setFolderName(String name) {
        folderName = name;
        refresh();
    }

    public int getListMode() {
        return listMode;
    }

    /**
     * Mode 0 is the folder list, 1 a folder's track list titled with its path. A new title starts
     * a new list, so the rows go as well.
     */
    public void setListTitle(int mode, String title) {
        listMode = mode;
        listTitle = title;
        clearList();
    }

    public void clearList() {
        // Before the list view exists this does nothing; onViewStateRestored repeats it with the
        // kept title.
        if (listReady())
            usbPlayFragment.removeItem(-1, listTitle);
    }

    public void clearSelection() {
        // -1 selects no row.
        setSelectedTrack(-1);
    }

    /**
     * Folder rows use their folder index as id; slots may be sparse.
     */
    public void setFolderItem(int slot, String name) {
        setTrackItem(slot, slot, name);
    }

    /**
     * A row already shown under this id gets the new title.
     */
    public void setTrackItem(int row, int index, String name) {
        // Needs only the fragment instance, not its view, unlike scrollToItem and clearList.
        if (usbPlayFragment != null)
            usbPlayFragment.addItem(row, index, name);
    }

    public void setSelectedTrack(int index) {
        if (usbPlayFragment != null)
            usbPlayFragment.setSelectedItem(index);
    }

    public void scrollToItem(int row) {
        if (listReady())
            usbPlayFragment.scrollToItem(row);
    }

    /**
     * Load counter under the list, e.g. "42\n120"; "" hides it.
     */
    public void setTrackCountText(String text) {
        // Kept first so that onViewStateRestored can show it when the list view appears later.
        trackCountText = text;
        if (listReady())
            usbPlayFragment.setTrackInfo(text);
    }
}
