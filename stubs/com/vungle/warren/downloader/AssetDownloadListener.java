// Stand-in for the ad SDK's asset download listener, which no registry here serves: only what the
// bridges call, so that the project builds and its download bridge can be run.
package com.vungle.warren.downloader;

import java.io.File;

public interface AssetDownloadListener {
    void onSuccess(File file, DownloadRequest request);
}
