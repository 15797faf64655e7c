/*
 * Checks the first screen and page navigation. After start, the title bar and main page show and
 * the output page is hidden. In advanced mode each page button opens its page, and back returns to
 * the main page. A final back key on the main page leaves a MessageDialog open.
 */
package com.bravevel.nakamichi_application_260.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import app.dialog.MessageDialog;
import app.galvero.fragment.EqualizerFragment;
import app.galvero.fragment.GeneralPage;
import app.galvero.fragment.MainFragment;
import app.galvero.fragment.MixerFragment;
import app.galvero.fragment.OutputFragment;
import app.galvero.fragment.SettingFragment;
import app.galvero.fragment.TitleBarFragment;
import app.host.AppTestBase;
import app.musicplayer.MusicPlayerPage;
import com.bravevel.nakamichi_application_260.R;
import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void startShowsTheMainPage() {
        assertTrue(find(TitleBarFragment.class).isVisible());
        assertTrue(find(MainFragment.class).isVisible());
        assertFalse(find(OutputFragment.class).isVisible());
    }

    @Test
    public void eachPageOpensAndBackReturnsToTheMainPage() throws Exception {
        enterAdvanced();
        // buttons[i] opens pages[i], so the two arrays must stay in the same order.
        int[] buttons = {R.id.layout_page_output, R.id.layout_page_general, R.id.layout_page_eq,
                R.id.layout_page_setting, R.id.layout_page_mixer, R.id.layout_page_musicplayer};
        Class<?>[] pages = {OutputFragment.class, GeneralPage.class, EqualizerFragment.class,
                SettingFragment.class, MixerFragment.class, MusicPlayerPage.class};
        for (int i = 0; i < pages.length; i++) {
            click(buttons[i]);
            // The page's class name is the assert message, so a failure names the page that didn't
            // open.
            assertTrue(pages[i].getSimpleName(), find((Class<? extends Fragment>) pages[i]).isVisible());
            assertFalse(find(MainFragment.class).isVisible());
            // The equalizer hides the title bar and has its own back button.
            click(i == 2 ? activity.findViewById(R.id.layout_eq).findViewById(R.id.btn_back) : activity.findViewById(R.id.btn_back));
            assertTrue(find(MainFragment.class).isVisible());
        }
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.host.HostLauncher.run(100);
        // Back on the main page goes through onKeyDown and opens a MessageDialog.
        assertNotNull(find(MessageDialog.class));
    }
}
