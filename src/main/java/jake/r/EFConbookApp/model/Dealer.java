/*
 * Holds one dealer's parsed fields and images, finds image URLs by size and type, and offers
 * comparators for sorting by name or location.
 */
package jake.r.EFConbookApp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class Dealer implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String description;
	public String location;
	public String url;
	public Date lastModifiedAt;
    public int[] locationCoords;
	public String mapName;
	public ArrayList<Image> imagesList;

	public String retrieveThumbnail() {
		// Scans in list order and returns the first case-insensitive thumbnail match, or null.
		if (imagesList != null && !imagesList.isEmpty()) {
			for (Image dealerImage : imagesList) {
				if (dealerImage.size.equalsIgnoreCase(Image.SIZE_THUMB) && dealerImage.type.equalsIgnoreCase(Image.TYPE_THUMB)) {
					return dealerImage.url;
				}
			}
		}
		return null;
	}

	public String retrieveBigImage() {
		if (imagesList != null && !imagesList.isEmpty()) {
			for (Image dealerImage : imagesList) {
				if (dealerImage.size.equalsIgnoreCase(Image.SIZE_BIG) && dealerImage.type.equalsIgnoreCase(Image.TYPE_BIG)) {
					return dealerImage.url;
				}
			}
		}
		return null;
	}
	
	/**
	 * Plain String ordering is case-sensitive: "Zed" sorts before "apple" because uppercase
	 * letters come first.
	 */
	public static final Comparator<Dealer> NAME_ALPHABETICALLY = new Comparator<Dealer>() {
        public int compare(Dealer d1, Dealer d2) {
          return d1.name.compareTo(d2.name);
        }
    };

    /**
     * Same case-sensitive ordering, applied to the location text.
     */
    public static final Comparator<Dealer> LOCATION_ALPHABETICALLY = new Comparator<Dealer>() {
        public int compare(Dealer d1, Dealer d2) {
          return d1.location.compareTo(d2.location);
        }
    };
}
