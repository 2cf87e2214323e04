// Stand-in for the QuickBlox SDK: its debug log.
package com.quickblox.core.helper;

import android.util.Log;

public class Lo {
    public static void g(String message) {
        Log.d("QBASDK", message);
    }
}
