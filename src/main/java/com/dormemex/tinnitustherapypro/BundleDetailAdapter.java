/*
 * Adapts a list of Sounds.Sound to rows showing an icon, a name, a detail line and a play/pause
 * button, and recycles row views through a Row holder kept in the view tag. Each Row also stores
 * the sound id, which BundleDetailActivity.demoSound reads back from the tag to find the sound to
 * preview. The play/pause icon comes from comparing the host activity's soundPlaying title with
 * each sound's name, so the cast requires the activity to be a BundleDetailActivity.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.dormemex.tinnitustherapypro.sound.Sounds;
import com.dormemex.trace.T;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BundleDetailAdapter extends BaseAdapter {

    Activity mActivity;
    ArrayList<Sounds.Sound> sounds;
    LayoutInflater layoutInflater;
    SharedPreferences preferences;

    public BundleDetailAdapter() {
    }

    public BundleDetailAdapter(Activity activity, ArrayList<Sounds.Sound> sounds) {
        mActivity = activity;
        this.sounds = sounds;
        layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    @Override
    public int getCount() {
        return sounds.size();
    }

    @Override
    public String getItem(int index) {
        return sounds.get(index).name;
    }

    @Override
    public long getItemId(int index) {
        // The id is simply the position.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        T.v();

        // Every holder field, id included, is rewritten below on each call, because a recycled
        // view may still hold another sound's values.
        Sounds.Sound sound = sounds.get(index);
        Row row;

        // Child views are looked up only when a row is first inflated, and recycled rows reuse the
        // stored holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.sound_detail_row, parent, false);
            row = new Row();
            row.icon = convertView.findViewById(R.id.detail_icon);
            row.title = convertView.findViewById(R.id.detail_name);
            row.desc = convertView.findViewById(R.id.detail_detail);
            row.playbutton = convertView.findViewById(R.id.detail_play_pause);
            convertView.setTag(row);
        } else {
            row = (Row) convertView.getTag();
        }

        // Populate the row with the sound's info
        row.id = sound.id;
        row.title.setText(sound.name);
        row.title.setTextColor(Color.BLACK);
        row.desc.setText(sound.detail);
        row.desc.setTextColor(Color.BLACK);

        // Only the icon's file name is used, looked up at the asset root.
        String icon_name = new File(sound.icon).getName();
        AssetManager manager = mActivity.getAssets();
        try (InputStream in = manager.open(icon_name)) {
            Drawable drawable = Drawable.createFromStream(in, null);
            row.icon.setImageDrawable(drawable);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The icon's tag is the row position.
        row.icon.setTag(index);

        // Reads the preview state from the hosting activity, and this cast fails for any other
        // activity type.
        CharSequence soundPlaying = ((BundleDetailActivity)mActivity).soundPlaying;
        String playingTitle = "";
        if (soundPlaying != null) {
            playingTitle = " " + soundPlaying;
            T.v("sound title" + playingTitle);
        }
        CharSequence rowTitle = row.title.getText();
        T.v("new row title " + rowTitle);
        // Reset "playing" circle
        if (soundPlaying != null && soundPlaying.equals(sound.name)) {
            ImageView play_button = convertView.findViewById(R.id.detail_play_pause);
            play_button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.pause));
        } else {
            ImageView play_button = convertView.findViewById(R.id.detail_play_pause);
            play_button.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.play));
        }

        return convertView;
    }

    /**
     * A view holder, with id filled in by getView for demoSound to read.
     */
    class Row {
        String id;
        TextView title;
        TextView desc;
        ImageView icon;
        ImageView playbutton;
    }

}
