// Stand-in for the QuickBlox SDK: transfer progress in percent, called on the transferring thread.
package com.quickblox.core;

public interface QBProgressCallback {
    void onProgressUpdate(int progress);
}
