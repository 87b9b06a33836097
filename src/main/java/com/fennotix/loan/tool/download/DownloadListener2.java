/*
 * Callback contract through which a download reports progress and its finish.
 */
package com.fennotix.loan.tool.download;

public interface DownloadListener2 {
    void onProgress(String totalSize, String speed, int progress, int status);
    void onFinish(String totalSize, String filePath);
}
