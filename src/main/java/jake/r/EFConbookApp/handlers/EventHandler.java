/*
 * Builds a list of Event objects from a SAX stream of XML. startElement opens the list, an event,
 * its image list or one image, and ignores other tags outside an event. endElement copies the
 * buffered text into the current event. Start and end times come without an offset, so a fixed
 * offset is appended before parsing. Each closed event is appended to the list.
 */
package jake.r.EFConbookApp.handlers;

import android.util.Log;

import jake.r.EFConbookApp.model.Event;
import jake.r.EFConbookApp.model.Image;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventHandler extends DefaultHandler {

	private ArrayList<Event> eventList;
	private Event event;
	private ArrayList<Image> eventImagesList;
	private Image eventImage;
	
	// Used to parse the event fields.
	private StringBuffer buffer = new StringBuffer();

	/**
	 * One pattern serves both kinds of time: last_modified_at text carries its own offset, while
	 * start and end times get one appended.
	 */
	SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	
	// Timezone offset appended to event starting and ending times.
	private String timeZoneString = "0100";

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Clearing here limits each end tag's text to what followed the latest start tag.
		buffer.setLength(0);
		if (localName.equals("events")) {
			eventList = new ArrayList<Event>();
		} else if (localName.equals("event")) {
			event = new Event();
		} else if (event == null) {
			// The following elements are ignored outside of an <event>
			// element.
			return;
		} else if (localName.equals("images")) {
			eventImagesList = new ArrayList<Image>();
		} else if (localName.equals("image")) {
			eventImage = new Image();
			eventImage.type = atts.getValue("type");
			eventImage.url = atts.getValue("url");
			eventImage.size = atts.getValue("size");
			eventImage.width = Integer.parseInt(atts.getValue("width"));
			eventImage.height = Integer.parseInt(atts.getValue("height"));
		} else if (localName.equals("location")) {
            try {
                // A missing or non-numeric x or y leaves both locationCoords and mapName null.
                event.locationCoords = new int[] {Integer.parseInt(atts.getValue("x")), Integer.parseInt(atts.getValue("y"))};
                event.mapName = atts.getValue("mapname");
            } catch (Exception e) {
                event.locationCoords = null;
                event.mapName = null;
            }
		}
	}

	/**
	 * Accumulate characters into the stringbuffer until we hit an end tag.
	 */
	@Override
	public void characters(char ch[], int start, int length) {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Stores the finished event and clears it, so following leaf tags are ignored until the
		// next <event>.
		if (localName.equals("event")) {
			eventList.add(event);
			event = null;
		} else if (event == null) {
			return;
		} else if (localName.equals("name")) {
			event.name = buffer.toString();
		} else if (localName.equals("id")) {
			event.id = buffer.toString();
		} else if (localName.equals("description")) {
			event.description = buffer.toString();
		} else if (localName.equals("location")) {
			event.location = buffer.toString();
		} else if (localName.equals("startingtime")) {
			try {
			// Appending +0100 pins the time to that offset: text ending in 10:00:00 becomes
			// 10:00:00+0100, that is 09:00 UTC; a parse failure is logged and leaves startingTime
			// null.
			event.startingTime = dateParser.parse(buffer.toString() + "+" + timeZoneString);
			} catch (ParseException e) {
				Log.w(getClass().getSimpleName(), "Error " + e.getMessage());
			}
		} else if (localName.equals("endingtime")) {
			try {
			// Same fixed offset as the start time, so both stay on one clock.
			event.endingTime = dateParser.parse(buffer.toString() + "+" + timeZoneString);
			} catch (ParseException e) {
				Log.w(getClass().getSimpleName(), "Error " + e.getMessage());
			}

		} else if (localName.equals("url")) {
			event.url = buffer.toString();
		} else if (localName.equals("last_modified_at")) {
			try {
			// No offset is appended here, since this text must already end in one.
			event.lastModifiedAt = dateParser.parse(buffer.toString());
			} catch (ParseException e) {
				Log.w(getClass().getSimpleName(), "Error " + e.getMessage());
			}
		} else if (localName.equals("image")) {
			eventImagesList.add(eventImage);
		} else if (localName.equals("images")) {
			// The image list is attached only when </images> closes.
			event.imagesList = eventImagesList;
		}
	}

	/**
	 * Null if the stream had no <events> element.
	 */
	public ArrayList<Event> retrieveEventList() {
		return eventList;
	}
}
