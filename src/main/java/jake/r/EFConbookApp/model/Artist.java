/*
 * Holds one artist's parsed fields and images, and derives display names and image URLs from them.
 * Its image lookups scan imagesList for entries whose size and type both match the Image
 * constants.
 */
package jake.r.EFConbookApp.model;

import jake.r.EFConbookApp.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Artist implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String table;
	public String nickName;
	public String firstName;
	public String lastName;
	public String bio;
	public String url;
	public Date lastModifiedAt;
    public int[] tableCoords;
	public String mapName;
	public ArrayList<Image> imagesList;

	public String retrieveThumbnail() {
		// Returns the first image whose size and type match the thumbnail constants, ignoring
		// case; null when the list is absent, empty or has no match.
		if (imagesList != null && !imagesList.isEmpty()) {
			for (Image artistImage : imagesList) {
				if (artistImage.size.equalsIgnoreCase(Image.SIZE_THUMB) && artistImage.type.equalsIgnoreCase(Image.TYPE_THUMB)) {
					return artistImage.url;
				}
			}
		}
		return null;
	}

	public String retrieveBigImage() {
		if (imagesList != null && !imagesList.isEmpty()) {
			for (Image artistImage : imagesList) {
				// Both size and type must match the big constants; an image matching only one is
				// skipped.
				if (artistImage.size.equalsIgnoreCase(Image.SIZE_BIG) && artistImage.type.equalsIgnoreCase(Image.TYPE_BIG)) {
					return artistImage.url;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Artist name: " + this.fullName();
	}

	/**
	 * A space is added only when both parts exist: first "A", last "B" gives "A B", first only
	 * gives "A", both null gives "".
	 */
	public String fullName() {
		StringBuilder artistFullName = new StringBuilder();
		if (firstName != null) {
			artistFullName.append(firstName);
		}
		if (firstName != null && lastName != null) {
			artistFullName.append(" ");
		}
		if (lastName != null) {
			artistFullName.append(lastName);
		}
		return artistFullName.toString();
	}
	
	/**
	 * A nickname that is neither null nor empty wins. Otherwise a non-empty full name is used, and
	 * then "Anonymous".
	 */
	public String preferredName() {
		// fullName never returns null, so only the empty check decides between it and "Anonymous".
		return (!Utils.isMissing(this.nickName)) ? nickName : (this.fullName() != null && !this.fullName().isEmpty()) ? this.fullName() : "Anonymous";
	}
}
