package com.melberex.model;

import java.util.List;
import java.util.Locale;

/**
 * Equality goes by path, ignoring case; a null path throws on equals and hashCode.
 */
public class PhotoFolderObject {
	public String name;
	public String path;
	public PhotoPickImageObject cover;
	public List<PhotoPickImageObject> imageInfos;
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		try {
			PhotoFolderObject other = (PhotoFolderObject) object;
			result = path.equalsIgnoreCase(other.path);
		} catch (ClassCastException e) {
			e.printStackTrace();
			// Falls back to identity when the object is not a folder.
			result = super.equals(object);
		}
		return result;

	}

	@Override
	public int hashCode() {
		return path.toLowerCase(Locale.ROOT).hashCode();
	}
}
