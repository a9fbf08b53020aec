/*
 * Serializable record of one photo: id and hash, original size, creation time, URL and file name,
 * whether faces were checked, and thumbnail and resized-copy names and sizes.
 */
package com.zentetor.mustache.domain;

import java.io.Serializable;

public class Photo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String			id;
	public String			hash;
	public int				width;
	public int				height;
	public long				created;
	public String			url;
	public String			fileName;

	public boolean			facesChecked;

	public String			thumbnail;
	public int				thumbnailWidth;
	public int				thumbnailHeight;

	public String			resizedFileName;

	public int				resizedWidth;

	public int				resizedHeight;
}
