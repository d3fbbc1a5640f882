/*
 * Serializable record of one pending share: its target type, title, local image path and comment
 * text.
 */
package com.example.testoverlay;

import java.io.Serializable;

public class UploadTask implements Serializable
{
	String title;
	String image_url;
	String comment;
	int type;
	
	public UploadTask(int type, String title, String photo, String comment)
	{
		super();
		this.type = type;
		this.title = title;
		this.image_url = photo;
		this.comment = comment;
	}
	
}
