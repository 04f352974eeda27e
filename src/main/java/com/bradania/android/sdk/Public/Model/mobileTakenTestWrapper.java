/*
 * Nests a mobileTakenTest under a single "mobileTakenTest" key so Gson serializes it as a
 * one-field JSON object.
 */
package com.bradania.android.sdk.Public.Model;

import com.google.gson.annotations.SerializedName;

public class mobileTakenTestWrapper {
    @SerializedName("mobileTakenTest")
    public mobileTakenTest mobileTakenTest;

    public mobileTakenTestWrapper(mobileTakenTest mobileTakenTest) {
        this.mobileTakenTest = mobileTakenTest;
    }
}
