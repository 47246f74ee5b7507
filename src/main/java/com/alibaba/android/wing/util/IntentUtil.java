/*
 * Measures an intent's extras by writing them into a pooled Parcel, which the finally block
 * recycles even when writeBundle throws.
 */
package com.alibaba.android.wing.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

/**
 * Intent helpers. Callers refuse intents whose extras would not fit a binder transaction.
 */
public class IntentUtil {

    /** The size in bytes of the intent's extras when parcelled; 0 without extras. */
    public static int getExtrasSize(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return 0;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(extras);
            // dataSize is the number of bytes written, which is about the size the extras take
            // when the intent crosses the binder.
            return parcel.dataSize();
        } finally {
            parcel.recycle();
        }
    }

    /** Thrown when an intent's extras are too large to start an Activity with. */
    public static class IntentTooLongException extends RuntimeException {
        public IntentTooLongException(String message) {
            super(message);
        }
    }
}
