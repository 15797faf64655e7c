/*
 * A title bar with back, input and connect buttons and a model label taken from a string resource.
 * One shared click listener turns each button into a numeric action for TitleBarListener. The host
 * drives the display through setInput, setConnected and the visibility setters, which need
 * onCreateView to have run first.
 */
package app.galvero.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.config.NumericConstants;
import com.bravevel.nakamichi_application_260.R;

public class TitleBarFragment extends Fragment {

    private LinearLayout layoutSelf;

    private Button backButton;
    private TextView modelText;
    private ToggleButton devConnectButton;
    private Button inputButton;

    private TitleBarListener listener;

    // OnClickListener for all of the buttons.
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Action ids are 0 for back, 1 for connect with its checked state, and 2 for input.
            // listener is not null-checked, so it must be set before any click; onDestroyView() clears it.
            if (view == backButton) {
                listener.onButtonAction(0, false);
            }else if (view == devConnectButton) {
                listener.onButtonAction(1, devConnectButton.isChecked());
            } else if (view ==inputButton) {
                listener.onButtonAction(2, false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_title_bar, container, false);

        layoutSelf = (LinearLayout) view.findViewById(R.id.layout_self);
        
        TextView titleText = (TextView) view.findViewById(R.id.tv_titlebar);

        modelText = (TextView) view.findViewById(R.id.tv_model);
        // The model label is set once from the resource and never changed afterwards.
        modelText.setText(getResources().getString(R.string.app_model_0));

        // back button
        backButton = (Button) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(buttonClickListener);

        inputButton = (Button) view.findViewById(R.id.btn_input);
        inputButton.setOnClickListener(buttonClickListener);

        // connect button
        devConnectButton = (ToggleButton) view.findViewById(R.id.btn_dev_connect);
        devConnectButton.setOnClickListener(buttonClickListener);

        return view;
    }

    public void setListener(TitleBarListener titleBarListener) {
        listener = titleBarListener;
    }

    public void setInput(int input) {
        // input is 1-based, so input 1 shows the first array item; 0 or less leaves the text
        // unchanged. The array is chosen by whether limitValue exceeds 6.
        if (input > 0)
		{
            if (NumericConstants.limitValue > 6) {
                inputButton.setText(getResources().getTextArray(R.array.input_item)[input -1]);
            } else {
                inputButton.setText(getResources().getTextArray(R.array.input_item_1)[input -1]);
            }
        }
    }

    public void setConnected(boolean checked) {
        // Setting the state from code does not go through the click listener, so no connect action
        // is reported.
        devConnectButton.setChecked(checked);
    }

    // back button显示或隐藏
    public void setBackVisible(boolean visible) {
        // GONE also removes the button's space from the layout.
        backButton.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        // A new listener must be set for the next view.
        listener = null;
        super.onDestroyView();
    }

    // 设置title bar是否显示
    public void setTitleVisible(boolean visible) {
        layoutSelf.setVisibility(visible? View.VISIBLE: View.GONE);
    }
}
