package com.bradania.android.sdk.Public.Model;

import m7.c_2;

/**
 * Holds one test. The passed reference is stored, not copied.
 */
public class mobileTakenTestWrapper {
    @c_2("mobileTakenTest")
    public mobileTakenTest mobileTakenTest;

    public mobileTakenTestWrapper(mobileTakenTest mobileTakenTest) {
        this.mobileTakenTest = mobileTakenTest;
    }
}
