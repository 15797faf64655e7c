/*
 * Backs a RecyclerView with two parallel lists that the caller owns: titles[i] is shown in row i
 * and indices[i] is that row's id. Every mutator finds a row by id with indexOf, changes both
 * lists at the same position, then sends the narrowest notify call, so the two lists must always
 * stay the same length. Taps and touches map the holder's adapter position back to its id.
 * onBindViewHolder colours a row by comparing its id with selectedItem and with the paused flag
 * that pause and resume flip.
 */
package app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import com.bravevel.nakamichi_application_260.R;

/**
 * Rows of the USB playlist. Each row shows a title and carries an id (a folder slot or a track
 * position), and the callbacks report that id unchanged. The two lists belong to the fragment.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {
    public interface OnItemPlayListener {
        void onItemPlay(int index);
    }

    public interface OnItemSelectListener {
        void onItemSelect(int index);
    }

    private Context context;
    private ArrayList<String> titles;
    private ArrayList<Integer> indices;

    private OnItemPlayListener itemPlayListener;
    private OnItemSelectListener itemSelectListener;

    /**
     * Id of the highlighted row (the playing track), or -1 for none.
     */
    private int selectedItem = -1;
    /**
     * Set while the device's player is paused; the highlighted row then takes the paused colour.
     */
    private boolean paused = true;

    class ItemHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        ItemHolder(View view) {
            super(view);
            titleView = (TextView)view.findViewById(R.id.tv_playlist_item);
            // A tap plays the row; any touch (also the start of a scroll) reports the row as
            // selected without consuming the event.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION comes back while the row is being removed or the list is laid
                    // out again; the tap is then dropped instead of reading a stale index.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && itemPlayListener != null)
                        itemPlayListener.onItemPlay(indices.get(position));
                }
            });
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int position = getAdapterPosition();
                    if (event.getAction() == MotionEvent.ACTION_DOWN && position != RecyclerView.NO_POSITION
                            && itemSelectListener != null)
                        itemSelectListener.onItemSelect(indices.get(position));
                    // Returning false lets the click listener and the list's scrolling still
                    // receive the gesture.
                    return false;
                }
            });
        }
    }

    public PlaylistAdapter(Context context, ArrayList<String> titles, ArrayList<Integer> indices) {
        this.context = context;
        this.titles = titles;
        this.indices = indices;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.titleView.setText(titles.get(position));
        int colour = R.color.music_row;
        // Unboxed comparison: a row with id 5 while selectedItem is 5 gets the playing colour, or
        // the paused one once pause has run; every other row gets the plain colour.
        if (indices.get(position) == selectedItem)
            colour = paused ? R.color.music_row_paused : R.color.music_row_playing;
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, colour));
    }

    @Override
    public int getItemCount() {
        // The row count comes from titles alone, which is why indices must grow and shrink with
        // it.
        return titles.size();
    }

    public void setOnItemPlayListener(OnItemPlayListener listener) {
        itemPlayListener = listener;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        itemSelectListener = listener;
    }

    public void pause() {
        paused = true;
        // Only the highlighted row changes colour, so only that row is rebound; with selectedItem
        // -1 no row matches and nothing is redrawn.
        refreshRow(selectedItem);
    }

    public void resume() {
        paused = false;
        refreshRow(selectedItem);
    }

    /**
     * Rows are keyed by track: a known id only gets the new title. A new row goes in at
     * insertPosition, clipped to the end of the list, so sparse folder slots stay in order.
     */
    public void addItem(int insertPosition, int track, String title) {
        // indexOf boxes track and compares by value, so this method never creates two rows with
        // the same id.
        int position = indices.indexOf(track);
        if (position >= 0) {
            titles.set(position, title);
            notifyItemChanged(position);
        } else {
            // Example: with 3 rows and insertPosition 7, the row is appended at position 3.
            // insertPosition must not be negative, because add then throws.
            position = Math.min(insertPosition, titles.size());
            titles.add(position, title);
            indices.add(position, track);
            notifyItemInserted(position);
        }
    }

    public void setItemTitle(int index, String title) {
        int position = indices.indexOf(index);
        if (position >= 0) {
            titles.set(position, title);
            notifyItemChanged(position);
        }
    }

    /**
     * An id that is not in the list, such as -1, is ignored.
     */
    private void refreshRow(int index) {
        int position = indices.indexOf(index);
        if (position >= 0)
            notifyItemChanged(position);
    }

    /**
     * -1 clears the highlight.
     */
    public void setSelectedItem(int index) {
        int old = selectedItem;
        selectedItem = index;
        // Both the old and the new highlighted row are rebound so the colour moves; if they are
        // the same row, it is simply rebound twice.
        refreshRow(old);
        refreshRow(index);
    }

    /**
     * Drops the row with this id; a negative index drops every row (a new list starts).
     */
    public void removeItem(int index) {
        if (index < 0) {
            titles.clear();
            indices.clear();
            notifyDataSetChanged();
            return;
        }
        int position = indices.indexOf(index);
        if (position >= 0) {
            titles.remove(position);
            // remove(int) on the Integer list removes by position, not by value, and this keeps
            // the two lists aligned.
            indices.remove(position);
            notifyItemRemoved(position);
        }
    }
}
