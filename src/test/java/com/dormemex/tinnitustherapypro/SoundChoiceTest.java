/*
 * Robolectric tests for choosing a sound and for the side screens reached from the main screen.
 * Each screen is opened from the intent its caller started, after checking that the intent targets
 * the expected class. Results are carried back by hand with returnResult, in the order Android
 * would deliver them: detail to list, then list to main. EqualizerTest and StoreTest reuse the
 * static helpers open, openScreen and names.
 */
package com.dormemex.tinnitustherapypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crickettechnology.audio.Sound;
import com.dormemex.soap.Soap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundChoiceTest {

    private MainActivity main;
    /**
     * The intent that opened the list, kept so the list's result can be delivered to main against
     * it.
     */
    private Intent listIntent;

    @Before
    public void newProcess() {
        Start.newProcess();
    }

    /**
     * Returns only the activity; use openScreen when the controller is needed for later lifecycle
     * steps.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return openScreen(type, intent).get();
    }

    static <T extends Activity> ActivityController<T> openScreen(Class<T> type, Intent intent) {
        // Fails early if the caller started a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so it is ready for clicks.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private SoundListActivity openList() {
        main.findViewById(R.id.btn_select).performClick();
        listIntent = shadowOf(main).getNextStartedActivity();
        return open(SoundListActivity.class, listIntent);
    }

    /**
     * Collects the adapter's items, the sounds' display names, in list order.
     */
    static List<String> names(SoundListActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.sound_list_adapter.getCount(); i++)
            names.add(list.sound_list_adapter.getItem(i));
        return names;
    }

    private static View row(SoundListActivity list, String name) {
        // Builds a fresh row view for the named sound at its current position in the list.
        return list.sound_list_adapter.getView(names(list).indexOf(name), null, list.list);
    }

    /** Hands an activity's result back to the one that started it, as Android does. */
    private static void returnResult(Activity from, Activity to, Intent started) {
        // Uses whatever result code and intent the finished activity set, so a back press with no
        // result hands back the cancelled default.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private void assertMainPlays(String name, int coverColour) {
        assertEquals(name, ((TextView) main.findViewById(R.id.np_sound_name)).getText().toString());
        ImageView cover = main.findViewById(R.id.cover);
        // The cover is identified by one pixel's colour; Pink Noise's cover has 0xFFF48FB1 at (10,
        // 10).
        assertEquals(coverColour, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(10, 10));
        Sound sound = ReflectionHelpers.getField(Soap.getInstance(), "sound");
        assertTrue(sound.isPlaying() && !sound.isPaused());
    }

    @Test
    public void tappingARowPlaysThatSound() {
        main = Start.launch().get();
        SoundListActivity list = openList();

        // Tapping the row itself chooses the sound at once and closes the list.
        row(list, "Pink Noise").performClick();
        assertTrue(list.isFinishing());
        returnResult(list, main, listIntent);

        assertMainPlays("Pink Noise", 0xFFF48FB1);
    }

    @Test
    public void detailScreenShowsTheSoundAndChoosesIt() {
        main = Start.launch().get();
        SoundListActivity list = openList();
        // The disclosure button opens the detail screen instead of choosing the sound.
        row(list, "Pink Noise").findViewById(R.id.detail_disclosure_button).performClick();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();

        SoundDetailActivity detail = open(SoundDetailActivity.class, detailIntent);
        assertEquals("Pink Noise", ((TextView) detail.findViewById(R.id.detail_name)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.detail_detail)).getText().toString().startsWith("Noise that falls off"));
        assertTrue(((ImageView) detail.findViewById(R.id.detail_icon)).getDrawable() instanceof BitmapDrawable);

        // Backing out of the detail screen returns no choice, so the list stays open.
        detail.onBackPressed();
        returnResult(detail, list, detailIntent);
        assertFalse(list.isFinishing());

        // The detail screen is opened again from the same intent to test its choose button.
        detail = open(SoundDetailActivity.class, detailIntent);
        detail.findViewById(R.id.btn_choose).performClick();
        // Choosing on the detail screen returns the id to the list, which then finishes and passes
        // the id on to main.
        returnResult(detail, list, detailIntent);
        assertTrue(list.isFinishing());
        returnResult(list, main, listIntent);

        assertMainPlays("Pink Noise", 0xFFF48FB1);
    }

    @Test
    public void liteListShowsFreeSoundsTheClaimedBundleAndTheMarketRowProShowsAll() {
        main = Start.launch().get();
        SoundListActivity list = openList();
        // A lite install lists only the two free sounds, with a footer row that opens the market.
        assertEquals(Arrays.asList("White Noise", "Pink Noise"), names(list));
        shadowOf(list.list).getFooterViews().get(0).performClick();
        assertEquals(MarketActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        // Setting the bought_free_bundle preference adds Brown Noise to the list.
        preferences.edit().putBoolean("bought_free_bundle", true).commit();
        assertEquals(Arrays.asList("White Noise", "Pink Noise", "Brown Noise"), names(openList()));

        // The Pro flag lists all 7 sounds and removes the market footer.
        preferences.edit().putBoolean("Pro", true).commit();
        list = openList();
        assertEquals(7, names(list).size());
        assertEquals(0, list.list.getFooterViewsCount());
    }

    @Test
    public void infoScreenOpensTheVendorPages() {
        main = Start.launch().get();
        main.findViewById(R.id.btn_sound_oasis).performClick();
        DormeMexActivity info = open(DormeMexActivity.class, shadowOf(main).getNextStartedActivity());

        int[] buttons = {R.id.btn_sound_machines, R.id.btn_sleep_masks, R.id.btn_downloads, R.id.btn_sound_oasis};
        String[] pages = {"http://www.vendor.example/products/sleep-sound-therapy-systems/",
                "http://www.vendor.example/products/glo-to-sleep_sleep-therapy-mask/",
                "http://www.vendor.example/sounds/", "http://www.vendor.example"};
        // Each button must start an ACTION_VIEW intent for the page at the same index.
        for (int i = 0; i < buttons.length; i++) {
            info.findViewById(buttons[i]).performClick();
            Intent page = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(Uri.parse(pages[i]), page.getData());
        }
    }

    @Test
    public void userGuideShowsTheGuide() {
        main = Start.launch().get();
        main.findViewById(R.id.btn_userguide).performClick();
        UserGuideActivity guide = open(UserGuideActivity.class, shadowOf(main).getNextStartedActivity());

        // The guide's text view must show the whole string resource unchanged.
        assertEquals(guide.getString(R.string.user_guide_text),
                ((TextView) guide.findViewById(R.id.user_guide_text)).getText().toString());
    }
}
