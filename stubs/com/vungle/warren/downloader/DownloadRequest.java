// Stand-in for the ad SDK's download request, which no registry here serves: the bridges only hand
// it on, so it holds nothing.
package com.vungle.warren.downloader;

public class DownloadRequest {
}
