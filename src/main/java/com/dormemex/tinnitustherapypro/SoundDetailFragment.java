/*
 * Shows the name, detail text and icon of the one sound named by the ARG_ITEM_ID argument, looked
 * up in Sounds.ITEM_MAP. The lookup happens once in onCreate, and onCreateView then fills the
 * inflated layout from that sound.
 */
package com.dormemex.tinnitustherapypro;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormemex.tinnitustherapypro.sound.Sounds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SoundDetailFragment extends Fragment {
    /**
     * This key must be present in the fragment's arguments to choose the sound.
     */
    public static final String ARG_ITEM_ID = "item_id";

    private Sounds.Sound mItem;

    public SoundDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle, since this is read without a null
        // check. A missing key or an unknown id leaves mItem null.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load the sound specified by the fragment arguments.
            mItem = Sounds.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sound_detail, container, false);

        // With no sound, the empty layout is returned unchanged.
        if (mItem != null) {
            ((TextView) rootView.findViewById(R.id.detail_name)).setText(mItem.name);
            ((TextView) rootView.findViewById(R.id.detail_name)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(R.id.detail_detail)).setText(mItem.detail);
            ((TextView) rootView.findViewById(R.id.detail_detail)).setTextColor(Color.BLACK);

            // Only the file name of the icon path is used, opened from the root of the assets.
            String file_name = new File(mItem.icon).getName();
            AssetManager asset_manager = getActivity().getAssets();
            Drawable btn_art;
            try (InputStream in = asset_manager.open(file_name)) {
                btn_art = Drawable.createFromStream(in, null);
                ((ImageView) rootView.findViewById(R.id.detail_icon)).setImageDrawable(btn_art);
            } catch (IOException e) {
                // On a failed read, the detail icon keeps the layout's default image.
                e.printStackTrace();
            }
        }

        return rootView;
    }
}
