package com.melberex.model;

import java.util.List;

/**
 * Equality goes by path, ignoring case; a null path throws on equals.
 */
public class PhotoFolderObject {
	public String name;
	public String path;
	public PhotoPickImageObject cover;
	public List<PhotoPickImageObject> imageInfos;
	/**
	 * hashCode is not overridden, so equal folders can hash apart.
	 */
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
}
