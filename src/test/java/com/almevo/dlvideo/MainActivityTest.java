/*
 * Runs the shared shell tests against the dlvideo activities, and adds the WXActivity check.
 */
package com.almevo.dlvideo;

import com.almevo.ShellTest;

import org.junit.Test;

public class MainActivityTest extends ShellTest {

    public MainActivityTest() {
        super(MainActivity.class, SecondActivity.class);
    }

    @Test
    public void wxActivityTakesFocusOnTouch() {
        checkWXActivity(WXActivity.class);
    }
}
