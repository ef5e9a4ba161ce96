/*
 * Runs the shared shell tests against the tools activities.
 */
package com.almevo.tools;

import com.almevo.ShellTest;

public class MainActivityTest extends ShellTest {

    public MainActivityTest() {
        super(MainActivity.class, SecondActivity.class);
    }
}
