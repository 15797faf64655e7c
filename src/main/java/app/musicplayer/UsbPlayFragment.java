/*
 * Shows a playlist screen whose list rows and buttons report user actions to a host through
 * UsbPlayListener. The host installs the listener with setListener and pushes content in with
 * addItem, setItemTitle, setSelectedItem, removeItem and setTrackInfo. The view and adapter are
 * built in onCreateView, so methods that skip the null check need the view to exist first.
 * onDestroyView clears the listener, so a recreated view forwards nothing until setListener is
 * called again.
 */
package app.musicplayer;

import android.support.v4.app.Fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapter.PlaylistAdapter;
import com.bravevel.nakamichi_application_260.R;

public class UsbPlayFragment extends Fragment {
    private Button backButton;
    private TextView titleView;
    private TextView trackInfoView;
    private Button refreshButton;

    private RecyclerView playlistView;
    private ArrayList<String> titles;
    private ArrayList<Integer> indices;

    private PlaylistAdapter playlistAdapter;

    private UsbPlayListener listener;

    /**
     * Forwards adapter play events straight to the host; this fails if no listener is set or after
     * onDestroyView cleared it.
     */
    PlaylistAdapter.OnItemPlayListener itemPlayListener = new PlaylistAdapter.OnItemPlayListener() {
        @Override
        public void onItemPlay(int index) {
            listener.onPlayItem(index);
        }
    };

    PlaylistAdapter.OnItemSelectListener itemSelectListener = new PlaylistAdapter.OnItemSelectListener() {
        @Override
        public void onItemSelect(int index) {
            listener.onSelectItem(index);
        }
    };

    /**
     * Tells the two buttons apart by identity so they share one listener; clicks from any other
     * view are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                listener.onBack();
            }
            else if (view == refreshButton) {
                listener.onRefresh();
            }
        }
    };

    /**
     * Runs from onCreateView for each new view, so each view starts with empty lists and a fresh
     * adapter.
     */
    private void initViews(View view) {
        backButton = (Button)view.findViewById(R.id.btn_playlist_back);
        backButton.setOnClickListener(clickListener);

        titleView = (TextView)view.findViewById(R.id.tv_playlist_title);
        // The title starts as the folder-list label; removeItem later replaces it with a path.
        titleView.setText(getResources().getString(R.string.folder_list));

        trackInfoView = (TextView)view.findViewById(R.id.tv_track_info);

        refreshButton = (Button)view.findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(clickListener);

        titles = new ArrayList<>();
        indices = new ArrayList<>();

        playlistView = (RecyclerView)view.findViewById(R.id.recyclerview_usb_play);

        // The adapter receives the two empty lists; entries arrive later through addItem.
        playlistAdapter = new PlaylistAdapter(getActivity(), titles, indices);
        playlistView.setAdapter(playlistAdapter);
        playlistView.setLayoutManager(new LinearLayoutManager(getActivity()));
        playlistView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(
                android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.shape_playlist_divider)
        );
        playlistView.addItemDecoration(divider);

        playlistAdapter.setOnItemPlayListener(itemPlayListener);
        playlistAdapter.setOnItemSelectListener(itemSelectListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usb_play, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropping the listener means the host must call setListener again before a recreated view
        // can forward events.
        listener = null;
        super.onDestroyView();
    }

    /**
     * The null check lets this call arrive before onCreateView; it is then skipped instead of
     * failing.
     */
    public void pauseAdapter() {
        if (playlistAdapter != null)
            playlistAdapter.pause();
    }

    public void resumeAdapter() {
        if (playlistAdapter != null)
            playlistAdapter.resume();
    }

    public void addItem(int position, int track, String title) {
        if (playlistAdapter != null)
            playlistAdapter.addItem(position, track, title);
    }

    public void setItemTitle(int index, String title) {
        if (playlistAdapter != null)
            playlistAdapter.setItemTitle(index, title);
    }

    /**
     * Unlike the adapter wrappers this has no null check, so onCreateView must have run.
     */
    public void scrollToItem(int position) {
        playlistView.scrollToPosition(position);
    }

    public void setSelectedItem(int index) {
        if (playlistAdapter != null)
            playlistAdapter.setSelectedItem(index);
    }

    /**
     * Removes the entry and shows the given path as the title; no null check, so the view must
     * exist.
     */
    public void removeItem(int index, String path) {
        playlistAdapter.removeItem(index);
        titleView.setText(path);
    }

    /**
     * Needs the view to exist, as there is no null check.
     */
    public void setTrackInfo(String info) {
        trackInfoView.setText(info);
    }

    /**
     * Installs the receiver of play, select, refresh and back events.
     */
    public void setListener(UsbPlayListener listener) {
        this.listener = listener;
    }
}
