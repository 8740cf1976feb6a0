/*
 * Robolectric tests for buying sounds and the equalizer. Before launch, the tests fill
 * BillingClient's static STORE and OWNED lists, or PurchasingService's maps for an install from
 * the other installer. They then check what the app makes of them: the market rows, the sound
 * list, the equalizer button's image and where it leads, and which purchase flows were started.
 * FLOWS records each sku whose purchase flow was launched, and starting a flow adds no purchase,
 * so it unlocks nothing by itself.
 */
package com.dormemex.tinnitustherapypro;

import static com.dormemex.tinnitustherapypro.SoundChoiceTest.names;
import static com.dormemex.tinnitustherapypro.SoundChoiceTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.crickettechnology.audio.Sound;
import com.dormemex.soap.Soap;
import com.dormemex.tinnitustherapypro.Billing.BillingManager;
import com.dormemex.tinnitustherapypro.sound.Sounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Each bundle sku unlocks a set of sounds: NATURE gives Rain and Ocean Waves, and TINNITUS
     * gives Tinnitus Masker 4k and 8k.
     */
    private static final String NATURE = "white_lite_bundle_nature";
    private static final String TINNITUS = "white_lite_bundle_tinnitus";
    private static final String EQUALIZER = "equalizer";

    private MainActivity main;

    @Before
    public void newProcess() {
        Start.newProcess();
    }

    /**
     * Each listing gets a title with a parenthesised suffix and a fixed price. The market shows
     * the title without that part, leaving a trailing space, so "equalizer (...)" appears as
     * "equalizer ".
     */
    private static void sell(String... skus) {
        for (String sku : skus)
            BillingClient.STORE.add(new SkuDetails(sku, sku + " (Tinnitus Sleep Lite)", "About " + sku, "$0.99"));
    }

    private SoundListActivity openList() {
        main.findViewById(R.id.btn_select).performClick();
        return open(SoundListActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private MarketActivity openMarket() {
        SoundListActivity list = openList();
        // The footer row at the end of the list is the way into the market.
        shadowOf(list.list).getFooterViews().get(0).performClick();
        return open(MarketActivity.class, shadowOf(list).getNextStartedActivity());
    }

    private static View marketRow(MarketActivity market, int position) {
        // Builds a fresh row view, so its enabled state reflects the adapter as it is now.
        return market.market_list_adapter.getView(position, null, market.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int image(View view) {
        // Drawables are compared by the resource id they were created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private void clickEqualizerButton() {
        main.findViewById(R.id.eq_button).performClick();
    }

    @Test
    public void marketListsStoreProductsGreysOwnedOnesAndGivesTheFreeBundle() {
        sell(NATURE, TINNITUS, EQUALIZER);
        // Only TINNITUS is owned, so only its row is disabled.
        BillingClient.OWNED.add(new Purchase(TINNITUS));
        main = Start.launch().get();
        MarketActivity market = openMarket();

        assertEquals(3, market.market_list_adapter.getCount());
        View nature = marketRow(market, 0);
        assertEquals(NATURE + " ", text(nature, R.id.sound_title));
        assertEquals("About " + NATURE, text(nature, R.id.sound_desc));
        assertTrue(nature.isEnabled());
        assertFalse(marketRow(market, 1).isEnabled());
        assertEquals(EQUALIZER + " ", text(marketRow(market, 2), R.id.sound_title));
        // The equalizer product shows the equalizer icon rather than a sound image.
        assertEquals(R.drawable.eq_button, image(marketRow(market, 2).findViewById(R.id.sound_icon)));

        // The header row offers Brown Noise for free; clicking it disables the row and adds the
        // sound.
        View header = shadowOf(market.list).getHeaderViews().get(0);
        assertEquals("Brown Noise (FREE)", text(header, R.id.sound_title));
        header.performClick();
        assertFalse(header.isEnabled());
        assertEquals("Brown Noise added to sounds list", ShadowToast.getTextOfLatestToast());
        // The list then holds the free sounds, the claimed Brown Noise, and the owned tinnitus
        // bundle's two sounds.
        assertEquals(Arrays.asList("White Noise", "Pink Noise", "Brown Noise", "Tinnitus Masker 4k", "Tinnitus Masker 8k"),
                names(openList()));
    }

    @Test
    public void bundleDetailPreviewsItsSoundsAndAnUnpaidPurchaseBuysNothing() {
        sell(NATURE, TINNITUS, EQUALIZER);
        main = Start.launch().get();
        // The engine sound is started first so the preview can be seen to pause it.
        main.findViewById(R.id.btn_play).performClick();
        MarketActivity market = openMarket();
        marketRow(market, 0).performClick();
        BundleDetailActivity detail = open(BundleDetailActivity.class, shadowOf(market).getNextStartedActivity());

        Button buy = detail.findViewById(R.id.buy_button);
        // The buy button shows the store's price, and NATURE holds two sounds.
        assertEquals("Add These Sounds: $0.99", buy.getText().toString());
        assertEquals(2, detail.bundle_detail_adapter.getCount());
        View rain = detail.bundle_detail_adapter.getView(0, null, detail.list);
        assertEquals("Rain", text(rain, R.id.detail_name));
        assertEquals("Rain falling on a roof, without thunder.", text(rain, R.id.detail_detail));

        // Every media source reports a 60000 ms duration, so preview playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The first tap pauses the engine and starts the preview, and a second tap on the same row
        // pauses the preview.
        rain.performClick();
        Sound engine = ReflectionHelpers.getField(Soap.getInstance(), "sound");
        assertTrue(engine.isPaused());
        assertTrue(detail.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, image(rain.findViewById(R.id.detail_play_pause)));
        rain.performClick();
        assertFalse(detail.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, image(rain.findViewById(R.id.detail_play_pause)));
        rain.performClick();
        assertTrue(detail.mediaPlayer.isPlaying());
        // After 10 seconds the preview has stopped by itself and the icon is back to play, even
        // though the source lasts 60 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(detail.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, image(rain.findViewById(R.id.detail_play_pause)));
        rain.performClick();
        assertTrue(detail.mediaPlayer.isPlaying());
        Sounds.Sound ocean = Sounds.ITEM_MAP.get("ocean");
        String oceanFile = ocean.file;
        // Pointing ocean at a file that does not exist makes its preview fail. The real file name
        // is put back at once because ITEM_MAP is static and shared with later tests.
        ocean.file = "missing.ogg";
        detail.bundle_detail_adapter.getView(1, null, detail.list).performClick();
        ocean.file = oceanFile;
        // The failed start leaves nothing playing, including the rain preview that was running.
        assertFalse(detail.mediaPlayer.isPlaying());

        // Buying only launches the flow for NATURE. With no purchase reported back, nothing is
        // owned and the screen stays open.
        buy.performClick();
        assertEquals(Collections.singletonList(NATURE), BillingClient.FLOWS);
        assertTrue(BillingManager.getPurchases().isEmpty());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void equalizerButtonStartsTheEqualizerPurchase() {
        sell(NATURE, TINNITUS, EQUALIZER);
        main = Start.launch().get();
        // Without the equalizer purchase, the main button shows the add icon.
        assertEquals(R.drawable.add_eq_icon, image(main.findViewById(R.id.eq_button)));

        clickEqualizerButton();
        // The click opens the market with the action equalizer, and creating the market then
        // starts that purchase flow.
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("equalizer", market.getAction());
        open(MarketActivity.class, market);

        assertEquals(Collections.singletonList(EQUALIZER), BillingClient.FLOWS);
        // Nothing is owned until the store reports a purchase.
        assertFalse(BillingManager.purchasesContainSkuContaining("equalizer"));
    }

    @Test
    public void aProductTheStoreDoesNotReportCannotBeBought() {
        sell(NATURE);
        main = Start.launch().get();

        // When the store lists only NATURE, opening the market for the equalizer starts no flow.
        clickEqualizerButton();
        open(MarketActivity.class, shadowOf(main).getNextStartedActivity());

        assertTrue(BillingClient.FLOWS.isEmpty());
    }

    @Test
    public void ownedPurchasesUnlockTheirBundlesAndTheEqualizerAtStart() {
        sell(NATURE, TINNITUS, EQUALIZER);
        // Both purchases are owned before launch, so both unlock during start-up.
        BillingClient.OWNED.add(new Purchase(NATURE));
        BillingClient.OWNED.add(new Purchase(EQUALIZER));
        main = Start.launch().get();

        assertEquals(R.drawable.eq_button, image(main.findViewById(R.id.eq_button)));
        clickEqualizerButton();
        assertEquals(EqActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // NATURE's two sounds follow the free ones.
        assertEquals(Arrays.asList("White Noise", "Pink Noise", "Rain", "Ocean Waves"), names(openList()));
    }

    @Test
    public void purchasesMadeElsewhereAreRestoredOnResume() {
        sell(NATURE, TINNITUS, EQUALIZER);
        ActivityController<MainActivity> controller = Start.launch();
        main = controller.get();

        // The purchase appears while the app is in the background, and resuming reads the
        // purchases again.
        BillingClient.OWNED.add(new Purchase(EQUALIZER));
        controller.pause().stop().restart().start().resume();
        // Runs what the resume posted before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.eq_button, image(main.findViewById(R.id.eq_button)));
    }

    @Test
    public void amazonInstallRestoresReceiptsAndKeepsThemInPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        // With this installer package set, products and receipts come from PurchasingService
        // instead of BillingClient.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        PurchasingService.PRODUCTS.put(NATURE, new Product(NATURE, "Nature (Tinnitus Sleep Lite)", "Rain and waves", "$0.99"));
        PurchasingService.RECEIPTS.add(new Receipt("receipt-1", NATURE, false));
        main = Start.launch().get();

        // Restored receipts are saved as a JSON array of skus under the purchases preference.
        assertEquals("[\"" + NATURE + "\"]", PreferenceManager.getDefaultSharedPreferences(app).getString("purchases", ""));
        assertEquals(Arrays.asList("White Noise", "Pink Noise", "Rain", "Ocean Waves"), names(openList()));
        // The product list is filled from PurchasingService's products, with NATURE first.
        assertEquals(NATURE, BillingManager.getProduct(0).sku);
    }
}
