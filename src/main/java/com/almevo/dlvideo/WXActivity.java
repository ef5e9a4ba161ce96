/*
 * Shows a layout under a black status bar whose root frame layout takes focus on every touch that
 * reaches it, which moves focus off any child that held it.
 */
package com.almevo.dlvideo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

public class WXActivity extends AppCompatActivity {
    private FrameLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx);
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.black));
        layout = findViewById(R.id.framelayout_wx);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The layout must be made focusable, including in touch mode, before requestFocus
                // can succeed; returning false lets the touch carry on to normal handling.
                layout.setFocusable(true);
                layout.setFocusableInTouchMode(true);
                layout.requestFocus();
                return false;
            }
        });
    }
}
