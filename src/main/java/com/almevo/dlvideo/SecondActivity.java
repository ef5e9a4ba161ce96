/*
 * Shows the content screen: on first creation it builds a MainFragment titled with the activity's
 * label and hands it the notice and ad extras that MainActivity put on the intent.
 */
package com.almevo.dlvideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SecondActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the earlier fragment, so adding another
        // here would stack a second copy over it.
        if (savedInstanceState == null) {
            // 公告与广告由 MainActivity 传入
            Intent it = getIntent();
            MainFragment fragment = MainFragment.newInstance(getTitle().toString());
            fragment.setNotice(it.getStringExtra("Notice"));
            // getStringExtra gives null for any extra the intent lacks.
            fragment.setImageURL(it.getStringExtra("imageURL"));
            fragment.setClickURL(it.getStringExtra("clickURL"));
            // The fragment goes straight into the window's content frame, so this activity needs
            // no layout of its own.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
