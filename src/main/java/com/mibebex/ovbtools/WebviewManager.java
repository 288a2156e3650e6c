/*
 * Host-activity callbacks for load progress, in-app URL handling and downloaded files.
 */
package com.mibebex.ovbtools;

public interface WebviewManager {
	public void loading();
	public void loaded();
	public boolean shouldOverrideUrl(String url);
	public void onFileDownloaded(String filePath, String fileType, boolean offlineFile);	
}
