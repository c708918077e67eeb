/*
 * Robolectric tests of the settings screen. Each switch flips its stored flag and its icon, and
 * the new state shows again in a fresh activity. The help link opens HelpActivity, and the back
 * buttons finish both screens.
 */
package alranix.car.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import alranix.car.app.fcar.R;
import alranix.car.app.prefs.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The four switch views, in the order flag() checks them.
     */
    private static final int[] SWITCHES = {ViewIds.Ids.ivReverse, ViewIds.Ids.ivPreview, ViewIds.Ids.ivAutoOpen, ViewIds.Ids.ivAutoClose};

    /**
     * Reads the flag behind a switch; any id other than the first three falls through to
     * auto-close.
     */
    private static boolean flag(Context context, int switchId) {
        AppSettings settings = AppSettings.instance;
        if (switchId == ViewIds.Ids.ivReverse) return settings.isLineVisible(context);
        if (switchId == ViewIds.Ids.ivPreview) return settings.isHdPreview(context);
        if (switchId == ViewIds.Ids.ivAutoOpen) return settings.isWifiAutoOpen(context);
        return settings.isWifiAutoClose(context);
    }

    private static void assertIcon(SetttingActivity activity, int switchId, boolean on) {
        ImageView view = activity.findViewById(switchId);
        // Compares the drawable's source resource with switch_on or switch_off.
        assertEquals(on ? R.drawable.switch_on : R.drawable.switch_off, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachSwitchFlipsItsFlagAndIconAndTheStateShowsAgain() {
        SetttingActivity activity = Robolectric.setupActivity(SetttingActivity.class);
        boolean[] before = new boolean[SWITCHES.length];
        // Starts from whatever the stored flags are, so the test holds for any defaults.
        for (int i = 0; i < SWITCHES.length; i++) {
            before[i] = flag(activity, SWITCHES[i]);
            assertIcon(activity, SWITCHES[i], before[i]);
            // One click flips both the flag and the icon.
            activity.findViewById(SWITCHES[i]).performClick();
            assertEquals(!before[i], flag(activity, SWITCHES[i]));
            assertIcon(activity, SWITCHES[i], !before[i]);
        }
        // A fresh activity must show every flipped state, so the flips are kept, not just drawn.
        SetttingActivity again = Robolectric.setupActivity(SetttingActivity.class);
        for (int i = 0; i < SWITCHES.length; i++) {
            assertIcon(again, SWITCHES[i], !before[i]);
        }
    }

    @Test
    public void backFinishesAndHelpOpensAndItsBackFinishes() {
        SetttingActivity activity = Robolectric.setupActivity(SetttingActivity.class);
        TextView link = activity.findViewById(ViewIds.Ids.tvHelp);
        // A width above zero shows the link was laid out.
        assertTrue(link.getWidth() > 0);
        assertEquals(activity.getString(R.string.help), link.getText().toString());
        link.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());

        // HelpActivity is started with the intent the link sent.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        help.findViewById(ViewIds.Ids.ivBack).performClick();
        assertTrue(help.isFinishing());

        activity.findViewById(ViewIds.Ids.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
