/*
 * Builds a list of Artist objects from a SAX stream of XML. startElement clears the text buffer
 * and creates the list, artist or image that the tag opens. characters collects text, and
 * endElement copies the collected text into the current artist and appends each finished artist to
 * the list. The <artists> tag must open before any </artist> closes, or the append has no list to
 * add to. Images are collected into their own list, which is attached to the artist when </images>
 * closes.
 */
package jake.r.EFConbookApp.handlers;

import android.util.Log;

import jake.r.EFConbookApp.model.Artist;
import jake.r.EFConbookApp.model.Image;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ArtistHandler extends DefaultHandler {

	private ArrayList<Artist> artistList;
	private Artist artist;
	private ArrayList<Image> artistImagesList;
	private Image artistImage;
	
	// Used to parse the artist fields.
	private StringBuffer buffer = new StringBuffer();

	SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Clearing here means an end tag sees only the text written since the latest start tag, so
		// leaf values never carry over text from a sibling or parent.
		buffer.setLength(0);
		if (localName.equals("artists")) {
			artistList = new ArrayList<Artist>();
		} else if (localName.equals("artist")) {
			artist = new Artist();
		} else if (localName.equals("images")) {
			artistImagesList = new ArrayList<Image>();
		} else if (localName.equals("image")) {
			artistImage = new Image();
			artistImage.type = atts.getValue("type");
			artistImage.url = atts.getValue("url");
			artistImage.size = atts.getValue("size");
			// A missing or non-numeric width or height makes Integer.parseInt throw
			// NumberFormatException, which escapes this method and stops the parse.
			artistImage.width = Integer.parseInt(atts.getValue("width"));
			artistImage.height = Integer.parseInt(atts.getValue("height"));
		} else if (localName.equals("table")) {
            try {
                // Both coordinates are parsed before any field is set; a missing x or y (null to
                // parseInt) or non-numeric value falls to the catch, which leaves coords and
                // mapName both null.
                artist.tableCoords = new int[] {Integer.parseInt(atts.getValue("x")), Integer.parseInt(atts.getValue("y"))};
                artist.mapName = atts.getValue("mapname");
            } catch (Exception e) {
                artist.tableCoords = null;
                artist.mapName = null;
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
		// This check comes first so a closing artist is stored even though the branches below
		// would otherwise be skipped; afterwards artist is null, and later leaf tags outside an
		// artist are ignored.
		if (localName.equals("artist")) {
			artistList.add(artist);
			artist = null;
		} else if (artist == null) {
			return;
		} else if (localName.equals("id")) {
			artist.id = buffer.toString();
		} else if (localName.equals("table")) {
			// The table element's text is stored apart from its x/y attributes, which were read
			// into tableCoords when the tag opened.
			artist.table = buffer.toString();
		} else if (localName.equals("nickname")) {
			artist.nickName = buffer.toString();
		} else if (localName.equals("firstname")) {
			artist.firstName = buffer.toString();
		} else if (localName.equals("lastname")) {
			artist.lastName = buffer.toString();
		} else if (localName.equals("bio")) {
			artist.bio = buffer.toString();
		} else if (localName.equals("url")) {
			artist.url = buffer.toString();
		} else if (localName.equals("last_modified_at")) {
			try {
			// The pattern needs the timestamp directly followed by a numeric offset such as +0200;
			// on failure only a warning is logged and lastModifiedAt keeps its earlier value, null
			// for a new Artist.
			artist.lastModifiedAt = dateParser.parse(buffer.toString());
			} catch (ParseException e) {
				Log.w(getClass().getSimpleName(), "Error " + e.getMessage());
			}
		} else if (localName.equals("image")) {
			artistImagesList.add(artistImage);
		} else if (localName.equals("images")) {
			artist.imagesList = artistImagesList;
		}
	}

	/**
	 * Returns null if no <artists> element was seen.
	 */
	public ArrayList<Artist> retrieveArtistList() {
		return artistList;
	}
}
