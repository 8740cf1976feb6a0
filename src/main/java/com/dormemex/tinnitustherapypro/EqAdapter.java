/*
 * Supplies one list row per frequency label, each pairing the label with a seek bar that sets the
 * gain of one equalizer band. Each bar runs from 0 to 2400 and maps linearly onto -12 to 12, so
 * one step is 0.01. When a row is shown, its bar is set from the gain that prefs restores for that
 * position. Only changes made by the user go to the service and are saved back, so filling a row
 * does not write anything. Rows are recycled, and a Row holder is kept in each view's tag.
 */
package com.dormemex.tinnitustherapypro;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormemex.soap.SoapPrefs;
import com.dormemex.soap.SoapService;
import com.dormemex.trace.T;

import java.util.Locale;

public class EqAdapter extends BaseAdapter {
    Activity mActivity;
    LayoutInflater layoutInflater;
    String[] freq;
    SoapService soap;
    SoapPrefs prefs;

    public EqAdapter() {
    }

    /**
     * The activity must not be null because the inflater is fetched from it straight away.
     */
    public EqAdapter(EqActivity activity, String[] frequencies, SoapService s, SoapPrefs p) {
        mActivity = activity;
        freq = frequencies;
        soap = s;
        this.prefs = p;
        layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return freq.length;
    }

    public String getItem(int position) {
        return freq[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Row row;

        // A recycled view already carries its Row in its tag, so the view lookups run only when a
        // row is first inflated.
        if (v == null) {
            v = layoutInflater.inflate(R.layout.filter_rows, null);
            layoutInflater.inflate(R.layout.filter_row2, null);
            row = new Row();
            row.freq = v.findViewById(R.id.graduations_left_place_holder);
            row.gain = v.findViewById(R.id.gainSeekBar);
            v.setTag(row);
        } else {
            row = (Row) v.getTag();
        }

        row.freq.setText(freq[position]);

        SeekBar gain = row.gain;
        // The position is tagged again on every bind because a recycled bar may have served
        // another row, and the listener reads this tag rather than a captured index.
        gain.setTag(position);

        // The restored gain becomes a bar position, for example 3.0 gives (2400 / 24) * 3 + 1200 =
        // 1500, and 0 gives the midpoint 1200.
        int i_slider = value2slider(0, 2400, -12f, 12f, prefs.filter_restore(position));
        T.v(String.format(Locale.getDefault(), "slider[%d] = %d", position, i_slider));
        // The max is set before the progress because setProgress clamps to the current max, which
        // on a fresh bar is 100.
        gain.setMax(2400);
        gain.setProgress(i_slider);

        // setProgress above ran while any old listener from a recycled view was still attached,
        // but that call is not from the user, so it saved nothing; the listener is then replaced.
        gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Integer holder = (Integer) seekBar.getTag();
                // A bar with no tag gives index -1.
                int index = holder != null ? holder : -1;
                if (fromUser) {
                    T.v(String.format(Locale.getDefault(), "FROM USER --> TAG(%s) onProgressChanged: %d", holder, progress));
                    // For example, progress 1800 maps to 0.01 * 1800 - 12 = 6.0.
                    float gain_f = slider2value(0, 2400, -12f, 12f, progress);
                    T.v(String.format(Locale.getDefault(), "FROM USER --> [%d] gain: %f (%d).", holder, gain_f, progress));
                    soap.eq_set_gain(index, gain_f);
                    prefs.filter_save(index, gain_f);
                } else {
                    T.v("NOT from user");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                T.v(String.format(Locale.getDefault(), "onStartTrackingTouch %d", seekBar.getProgress()));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                T.v(String.format(Locale.getDefault(), "onStopTrackingTouch %d", seekBar.getProgress()));
            }
        });

        return v;
    }

    /**
     * Linear map where a is the value span over the slider span and b shifts the line so sl_min
     * lands on vl_min; a zero-width slider range logs and returns 1.0.
     */
    private float slider2value(int sl_min, int sl_max, float vl_min, float vl_max, int slider) {
        float a_sl_min = sl_min;
        float a_slider = slider;
        float a_vl_delta = vl_max - vl_min;
        float a_sl_delta = sl_max - a_sl_min;
        if (a_sl_delta == 0.0f) {
            T.e("Divide by zero!!!");
            return 1.0f;
        }
        float a = a_vl_delta / a_sl_delta;
        float b = vl_min - (a * a_sl_min);
        return (a * a_slider) + b;
    }

    /**
     * Inverse of slider2value; the cast truncates toward zero, so value -0.005 gives 100 * -0.005
     * + 1200 = 1199.5 and then 1199. Values outside -12 to 12 give positions beyond 0 to 2400,
     * which setProgress clamps.
     */
    private int value2slider(int sl_min, int sl_max, float vl_min, float vl_max, float value) {
        float a_sl_min = sl_min;
        float a_sl_delta = sl_max - a_sl_min;
        float a_vl_delta = vl_max - vl_min;
        if (a_vl_delta == 0.0f) {
            T.e("Divide by zero!!!");
            return 1;
        }
        float a = a_sl_delta / a_vl_delta;
        float b = a_sl_min - (a * vl_min);
        float slider = (a * value) + b;
        T.v(String.format("slider = %f", slider));
        int i_slider = (int) slider;
        T.v(String.format("i_slider = %d", i_slider));
        return i_slider;
    }

    class Row {
        TextView freq;
        SeekBar gain;
    }
}
