/*
 * Holds an image's original URL together with an optional preview URL and its pixel size; both
 * constructors go through init.
 */
package com.garbenia.onlinechat.core.face.chat.struct;

public class StructPreviewImage {

	public String originalUrl;
	public String previewUrl;
	public int previewWidth, previewHeight;
	
	public StructPreviewImage(String originalUrl){
		// With no preview given, the preview URL is the empty string and its width and height are
		// 0.
		init(originalUrl, "", 0, 0);
	}
	
	public StructPreviewImage(String originalUrl, String previewUrl, int previewWidth, int previewHeight){
		init(originalUrl, previewUrl, previewWidth, previewHeight);
	}
	
	private void init(String originalUrl, String previewUrl, int previewWidth, int previewHeight){
		this.originalUrl = originalUrl;
		this.previewUrl = previewUrl;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
	}
}
