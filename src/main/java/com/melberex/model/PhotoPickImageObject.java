/*
 * Picked image with a path, a name and a time. Equality and hashing follow the path without regard
 * to case, and sorting goes by time.
 */
package com.melberex.model;

import java.util.Locale;

public class PhotoPickImageObject implements Comparable<PhotoPickImageObject>{
	public PhotoPickImageObject(String path, String name, long dateTime) {
		super();
		this.path = path;
		this.name = name;
		this.time = dateTime;
	}

	/**
	 * These initializers run before the constructor body, so the constructor arguments replace the
	 * defaults.
	 */
	public String path = "";
	public String name = "";
	public long time = 0;

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		try {
			// An object of another type fails this cast, and the catch then falls back to identity
			// comparison.
			PhotoPickImageObject other = (PhotoPickImageObject) object;
			result = path.equalsIgnoreCase(other.path);
		} catch (ClassCastException e) {
			e.printStackTrace();
			result = super.equals(object);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Lowercasing with Locale.ROOT gives paths that differ only in case the same hash,
		// matching equalsIgnoreCase in equals.
		return path.toLowerCase(Locale.ROOT).hashCode();
	}
	
    @Override
    public int compareTo(PhotoPickImageObject another) {
        // Compares the times divided by 1000, so times within the same thousand compare equal:
        // e.g. 1200 and 1900 give 0, and 900 comes after 1200.
        return another == null ? 1 : Long.compare(another.time / 1000, this.time / 1000);
    }

}
