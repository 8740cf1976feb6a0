/*
 * Builds the detail fragment from the id carried by the intent that opened this screen. When the
 * choose button is clicked, the same id goes back to the caller as an OK result, and the screen
 * closes.
 */
package com.dormemex.tinnitustherapypro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Shows one sound through {@link SoundDetailFragment}; its button hands the sound's id back to
 * SoundListActivity as the chosen sound.
 */
public class SoundDetailActivity extends TraceFragementActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_detail);

        // The fragment is added only on a fresh start. After a recreation the fragment manager
        // restores the one already in the container, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The id is copied into the fragment's own arguments, so the fragment reads it from
            // there rather than from this activity's intent.
            arguments.putString(SoundDetailFragment.ARG_ITEM_ID,
                    getIntent().getStringExtra(SoundDetailFragment.ARG_ITEM_ID));
            SoundDetailFragment fragment = new SoundDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.sound_detail_container, fragment)
                    .commit();
        }
    }

    /**
     * The id is read again from the launching intent and returned under item_id, the key the
     * caller reads. If the intent had no such extra, the returned value is null.
     */
    public void btn_choose(View view) {
        Intent result = new Intent();
        result.putExtra("item_id", getIntent().getStringExtra(SoundDetailFragment.ARG_ITEM_ID));
        setResult(RESULT_OK, result);
        finish();
    }
}
