/*
 * Holds an item's file path, MIME type, subtitle path and protocol info; each starts empty.
 */
package com.samsung.android.allshare.dms;

public class DMSItem {
	public String file_path; 
	public String mime_type;
	public String subtitle_path;
	public String protocol_info;
	
	public DMSItem() {
		this.file_path = "";
		this.mime_type = "";
		this.subtitle_path = "";
		this.protocol_info = "";
	}
}
