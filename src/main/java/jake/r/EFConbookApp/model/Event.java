/*
 * Holds one event's parsed fields, times and images, finds image URLs by size and type, and offers
 * comparators by name and by start time.
 */
package jake.r.EFConbookApp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String description;
	public String location;
	public Date startingTime;
	public Date endingTime;
	public String url;
	public Date lastModifiedAt;
    public int[] locationCoords;
	public String mapName;
	public ArrayList<Image> imagesList;

	public String retrieveThumbnail() {
		// Returns the first case-insensitive thumbnail match in list order, or null.
		if (imagesList != null && !imagesList.isEmpty()) {
			for (Image eventImage : imagesList) {
				if (eventImage.size.equalsIgnoreCase(Image.SIZE_THUMB) && eventImage.type.equalsIgnoreCase(Image.TYPE_THUMB)) {
					return eventImage.url;
				}
			}
		}
		return null;
	}

	public String retrieveBigImage() {
		if (imagesList != null && !imagesList.isEmpty()) {
			for (Image eventImage : imagesList) {
				if (eventImage.size.equalsIgnoreCase(Image.SIZE_BIG) && eventImage.type.equalsIgnoreCase(Image.TYPE_BIG)) {
					return eventImage.url;
				}
			}
		}
		return null;
	}
	
	public static final Comparator<Event> NAME_ALPHABETICALLY = new Comparator<Event>() {
        public int compare(Event e1, Event e2) {
          // Case-sensitive String ordering, so uppercase names sort ahead of lowercase ones.
          return e1.name.compareTo(e2.name);
        }
    };

    public static final Comparator<Event> STARTING_TIME_INCREASING = new Comparator<Event>() {
        public int compare(Event e1, Event e2) {
          // Date comparison gives chronological order, earliest start first.
          return e1.startingTime.compareTo(e2.startingTime);
        }
    };
}
