/*
 * Base activity that logs each lifecycle callback through T.here() after the framework's own
 * handling, so subclasses get tracing just by extending it. It also supplies btn_sound_oasis to
 * all subclasses, with behaviour chosen by the concrete activity type.
 */
package com.dormemex.tinnitustherapypro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dormemex.trace.T;

public abstract class TraceFragementActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Logging runs after super, so it records a finished framework step. Subclasses that
        // override these callbacks must call super to keep the trace.
        T.here();
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        T.here();
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        T.here();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        T.here();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        T.here();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        T.here();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        T.here();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        T.here();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        T.here();
    }
    
    public void btn_sound_oasis(View v) {
        T.v();
        // From DormeMexActivity the button opens a web page. From any other subclass it first
        // opens DormeMexActivity, so reaching the site takes a second press there.
        if(this instanceof DormeMexActivity) {
            T.v("Called from DormeMexActivity");
            Uri uri = Uri.parse("http://www.vendor.example");
            Intent open_web_page = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(open_web_page);
        } else {
            T.v("Called from other activity");
            Intent i = new Intent(this, DormeMexActivity.class);
            startActivity(i);
        }

    }
}
