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
			PhotoFolderObject place2 = (PhotoFolderObject) object;
			result = path.equalsIgnoreCase(place2.path);
		} catch (ClassCastException ignored) {
			ignored.printStackTrace();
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
