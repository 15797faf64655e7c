/*
 * Shows a limiter's range, reply time and release time, and turns clicks on those three controls
 * into LimiterListener calls. Once onCreateView has built the views, the owner pushes raw device
 * values through the setters, which store them and format the text. Range and reply time are
 * formatted through EqMath, and release time through the limiter_releasetime string array. The
 * getters return the stored raw range and reply time.
 */
package app.galvero.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import app.storage.EqMath;
import com.bravevel.nakamichi_application_260.R;

public class LimiterFragment extends Fragment {
    private LinearLayout layout;
    private TextView titleView;
    private TextView rangeView;
    private TextView replyView;
    private Button releaseButton;
    /**
     * Raw values as passed to the setters, not the dB or ms figures shown.
     */
    private int range;
    private int replyTime;
    private int releaseTime;
    private LimiterListener listener;
    /**
     * listener is used without a null check, so setListener must run before clicks can happen, and
     * onDestroyView clears it.
     */
    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == rangeView) {
                listener.onRangeClicked();
            }
            else if (view == replyView) {
                listener.onReplyClicked();
            }
            else if (view == releaseButton) {
                listener.onReleaseClicked();
            }
        }
    };

    public LimiterFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_galvero_limiter, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // A recreated view needs setListener called again, since the listener is dropped here.
        listener = null;
        super.onDestroyView();
    }

    private void bindViews(View view) {
        layout = (LinearLayout) view.findViewById(R.id.layout_track_limiter);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setText(getResources().getString(R.string.spin_limiter_releasetime_title));

        rangeView = (TextView) view.findViewById(R.id.tv_param_range);
        rangeView.setOnClickListener(clickListener);

        replyView = (TextView) view.findViewById(R.id.tv_param_reply_time);
        replyView.setOnClickListener(clickListener);

        releaseButton = (Button) view.findViewById(R.id.btn_param_release_time);
        releaseButton.setOnClickListener(clickListener);

        ImageView rangeLineView = (ImageView) view.findViewById(R.id.iv_param_line_range);
        ImageView replyLineView = (ImageView) view.findViewById(R.id.iv_param_line_reply_time);
    }

    public int getRange() {
        return this.range;
    }

    public int getReplyTime() {
        return this.replyTime;
    }

    public void setListener(LimiterListener listener) {
        this.listener = listener;
    }

    public void setRange(int range) {
        this.range = range;
        // The converted value is shown with one decimal: if EqMath.toRangeDb returns -12.5, the
        // text reads -12.5dB.
        rangeView.setText(String.format("%.1fdB", EqMath.toRangeDb(range)));
    }

    public void setReleaseTime(int time) {
        this.releaseTime = time;
        // releaseTime is used as an array position, so it must lie within limiter_releasetime.
        releaseButton.setText(getResources().getStringArray(R.array.limiter_releasetime)[this.releaseTime]);
    }

    public void setReplyTime(int time) {
        // Only the upper end is clamped; the stored field, the getter and the text all see the
        // clamped number, so 150 shows as 100.
        if (time > 100) time = 100;
        this.replyTime = time;
        replyView.setText(String.format("%.1fms", EqMath.toReplyTimeMs(replyTime)));
    }

    public void setLayoutSelected(boolean selected) {
        layout.setSelected(selected);
    }

    public void setRangeSelected(boolean selected) {
        rangeView.setSelected(selected ? true : false);
    }

    public void setReplyTimeSelected(boolean selected) {
        replyView.setSelected(selected ? true : false);
    }
}
