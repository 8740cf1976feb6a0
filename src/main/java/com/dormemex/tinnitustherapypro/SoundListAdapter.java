/*
 * Feeds a ListView with rows built from a list of Sounds.Sound entries, reusing inflated sound_row
 * views through a Row holder kept in view tags. Clicks on a row or its detail button go back to
 * SoundListActivity.onItemSelected, so the adapter must be built with that activity. changeSounds
 * swaps the backing list and triggers a redraw, and icons are read from assets on every bind.
 */
package com.dormemex.tinnitustherapypro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormemex.tinnitustherapypro.sound.Sounds;
import com.dormemex.trace.T;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SoundListAdapter extends BaseAdapter {

    Activity mActivity;
    ArrayList<Sounds.Sound> sounds;
    LayoutInflater layoutInflater;
    SharedPreferences preferences;

    public SoundListAdapter() {
        super();
    }
    public SoundListAdapter(Activity act, ArrayList<Sounds.Sound> audio_files) {
        super();

        mActivity       = act;
        // The list is kept by reference, so later changes by the caller show once
        // notifyDataSetChanged runs.
        sounds        = audio_files;
        layoutInflater  = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences     = PreferenceManager.getDefaultSharedPreferences(mActivity);

    }

    public void changeSounds(ArrayList<Sounds.Sound> new_sounds) {
        sounds = new_sounds;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sounds.size();
    }

    @Override
    public String getItem(int i) {
        return sounds.get(i).name;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across changeSounds.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T.v();
        Sounds.Sound sound = sounds.get(position);
        T.v("position = "+position);
        T.v("   id    = "+sound.id);
        T.v("   title = "+sound.name);
        T.v("   icon  = "+sound.icon);

        Row row;
        // A null convertView means no recycled row exists: inflate one, wire its listeners once
        // and cache its children in a Row. Recycled rows skip all of this.
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.sound_row, parent, false);
            row = new Row();
            row.icon       = convertView.findViewById(R.id.sound_icon);
            row.title      = convertView.findViewById(R.id.sound_title);
            row.desc       = convertView.findViewById(R.id.sound_desc);
            row.detail_btn = convertView.findViewById(R.id.detail_disclosure_button);

            row.detail_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Row comes from the button's tag, so a click reports the sound the row
                    // was last bound to, not the one it was created for.
                    Row  r = (Row)  v.getTag();
                    T.v("Detail disclosure clicked! id = "+r.id);
                    ((SoundListActivity) mActivity).onItemSelected(r.id, true);
                }
            });

            convertView.setTag(row);
            row.detail_btn.setTag(row);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Row  r = (Row)  v.getTag();
                    T.v("Row clicked! id = "+r.id);
                    ((SoundListActivity) mActivity).onItemSelected(r.id, false);
                }
            });

        } else {
            row = (Row) convertView.getTag();
        }

        // Must be refreshed on every bind because the listeners read it at click time.
        row.id = sound.id;
        row.title.setText(sound.name);
        row.title.setTextColor(Color.BLACK);

        row.desc.setText(sound.description);
        row.desc.setTextColor(Color.BLACK);

        // Only the last path segment is used, so the icon is looked up at the top of assets; for
        // example, icons/rain.png opens rain.png.
        String icon_filename = new File(sound.icon).getName();
        AssetManager mgr = mActivity.getAssets();
        try (InputStream in = mgr.open(icon_filename)) {

            Drawable draw = Drawable.createFromStream(in, null);

            row.icon.setImageDrawable(draw);
        } catch (IOException e) {
            // On failure the row keeps its current drawable, which on a recycled row is the
            // previous sound's icon.
            e.printStackTrace();
        }
        row.icon.setTag(position);  //save row index in the TAG of the ImageView


        return convertView;
    }

    class Row {
        TextView desc;
        TextView title;
        ImageView icon;
        String id;
        ImageButton detail_btn;
    }
}
