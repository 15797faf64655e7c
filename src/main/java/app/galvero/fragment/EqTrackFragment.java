/*
 * Shows one equalizer band's number, type, frequency, gain and Q as text, and forwards taps on the
 * frequency, gain and Q fields to an EqTrackListener along with the band index. Callers push raw
 * device codes through setFreq, setGain and setQ. These convert the codes with EqMath for display
 * and keep a copy for the getters. Setters that touch text views need onCreateView to have run
 * first; only the two enable setters check for null.
 */
package app.galvero.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.storage.EqMath;
import com.bravevel.nakamichi_application_260.R;

/**
 * Created in code with the band index. There is no no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class EqTrackFragment extends Fragment {

    private LinearLayout rootLayout;
    private TextView bandText;
    private TextView typeText;
    private TextView freqText;
    private TextView gainText;
    private TextView qText;

    /**
     * freqRaw and qRaw hold the last raw code passed in. gainRaw holds a display scale instead, dB
     * × 10 + 200.
     */
    private int freqRaw = 0;
    private int gainRaw;
    private int qRaw = 0;

    private EqTrackListener listener;

    private int band;
    /**
     * listener is not null-checked here, so it must be set before any tap; onDestroyView clears
     * it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == gainText) {
            	listener.onGainClicked(band);
            } else if (view == freqText) {
            	listener.onFreqClicked(band);
            } else if (view == qText) {
            	listener.onQClicked(band);
            }
        }
    };

    /**
     * The index is 0-based.
     */
    public EqTrackFragment(int index) {
        band = index;
    }

    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.layout_track_peq);

        // band text
        bandText = (TextView) view.findViewById(R.id.tv_ch_num);
        // Shown 1-based. The numeric addition runs before the string concatenation, so band 0
        // shows "1".
        bandText.setText(band + 1 + "");

        // type text
        typeText = (TextView) view.findViewById(R.id.tv_ch_type);

        // gain text
        gainText = (TextView) view.findViewById(R.id.tv_ch_gain);
        gainText.setOnClickListener(clickListener);
		gainText.setSelected(false);
		
        // freq text
        freqText = (TextView) view.findViewById(R.id.tv_ch_freq);
        freqText.setOnClickListener(clickListener);
		freqText.setSelected(false);
		
        // q text
        qText = (TextView) view.findViewById(R.id.tv_ch_q);
        qText.setOnClickListener(clickListener);
		qText.setSelected(false);
		
        ImageView gainLine = (ImageView) view.findViewById(R.id.iv_gain_line);
        ImageView freqLine = (ImageView) view.findViewById(R.id.iv_freq_line);
        ImageView qLine = (ImageView) view.findViewById(R.id.iv_q_line);
    }
	
    private void updateGainText(int raw) {
        // For example, raw 215 gives 1.5dB and raw 200 gives 0.0dB.
        double db = (raw - 200) / 10.0;
        gainText.setText(String.format("%.1fdB", db));
    } 
	
    public int getFreqRaw() {
        return freqRaw;
    }
	
    public int getGainIndex() {
        // This undoes the gainRaw scale before looking up the gain table index.
        double db = (gainRaw - 200) / 10.0;
        return EqMath.findGainIndex(db);
    }
	
    public int getQRaw() {
        return qRaw;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_galvero_ch, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        listener = null;
        super.onDestroyView();
    }

    public void setRootSelected(boolean selected) {
        rootLayout.setSelected(selected);
    }

    public void setListener(EqTrackListener trackListener) {
        listener = trackListener;
    }
	
    public void setFreq(int raw) {
        freqRaw = raw;
        double freq = EqMath.rawToFreq(raw);
        // Values below 1000 Hz are truncated to whole Hz, so 125.7 shows "125Hz". Values from 1000
        // to 9999 show as kHz with two decimals, so 2500 shows "2.50kHz". Higher values show one
        // decimal, capped at the last table entry.
        if (freq < 100.0) {
            freqText.setText(String.format("%dHz", (int) freq));
        } else if (freq < 1000.0) {
            freqText.setText(String.format("%dHz", (int) freq));
        } else if (freq < 10000.0) {
            freqText.setText(String.format("%.2fkHz", freq / 1000.0));
        } else {
            if (freq > EqMath.freqTable[EqMath.freqTable.length - 1])
                freq = EqMath.freqTable[EqMath.freqTable.length - 1];
            freqText.setText(String.format("%.1fkHz", freq / 1000.0));
        }
    }
	
    public void setGain(int raw) {
        double gain = EqMath.rawToGain(raw);
        // The gain is stored as tenths of a dB offset by 200, truncated toward zero, so -3.5
        // becomes 165. Negative results are clamped to 0, which displays as -20.0dB.
        gainRaw = (int)(gain * 10.0 + 200.0);
        if (gainRaw < 0)
        {
            gainRaw = 0;
        }

        updateGainText(gainRaw);
    }

    public void setFreqSelected(boolean selected) {
        freqText.setSelected(selected? true: false);
    }
	
    public void setFreqEnabled(boolean enabled) {
        if (freqText != null) {
            freqText.setEnabled(enabled);
        }
    }

    public void setGainSelected(boolean selected) {
        gainText.setSelected(selected? true: false);
    }
	
    public void setQEnabled(boolean enabled) {
        if (qText != null) {
            qText.setEnabled(enabled);
        }
    }
	
    public void setQSelected(boolean selected) {
        qText.setSelected(selected? true: false);
    }
	
    public void setQ(int raw) {
        qRaw = raw;
        // The text shows the table entry at findQIndex of the rounded code, not the code itself.
        double q = EqMath.roundQ(raw);
        // wideQMode picks qTableWide with three decimals; otherwise qTableNormal with two.
        if (EqMath.wideQMode) {
            qText.setText(String.format("%.3f", EqMath.qTableWide[EqMath.findQIndex(q)]));
        } else {
            qText.setText(String.format("%.2f", EqMath.qTableNormal[EqMath.findQIndex(q)]));
        }
    }	
	
    public void setType(int type) {
        // Codes 5 and 6 get their own letters; every other code shows "P".
        if (type == 5) {
            typeText.setText("H");
        } else if (type == 6) {
            typeText.setText("L");
        } else {
            typeText.setText("P");
        }
    }	
	
}
