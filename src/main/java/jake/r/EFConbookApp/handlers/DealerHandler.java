/*
 * Builds a list of Dealer objects from a SAX stream of XML. startElement clears the text buffer,
 * creates the dealer list or a new dealer, and ignores any other tag outside a dealer. characters
 * accumulates text, and endElement stores it into the matching dealer field. Closing a dealer
 * appends it to the list and clears the current dealer. The <dealers> tag must open before any
 * </dealer> closes, or the append has no list to add to.
 */
package jake.r.EFConbookApp.handlers;

import android.util.Log;

import jake.r.EFConbookApp.model.Dealer;
import jake.r.EFConbookApp.model.Image;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DealerHandler extends DefaultHandler {

	private ArrayList<Dealer> dealerList;
	private Dealer dealer;
	private ArrayList<Image> dealerImagesList;
	private Image dealerImage;
	
	// Used to parse the dealer fields.
	private StringBuffer buffer = new StringBuffer();

	SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Reset on every start tag so each leaf's text is read fresh at its end tag.
		buffer.setLength(0);
		if (localName.equals("dealers")) {
			dealerList = new ArrayList<Dealer>();
		} else if (localName.equals("dealer")) {
			dealer = new Dealer();
		} else if (dealer == null) {
			// The following elements are ignored outside of a <dealer>
			// element.
			return;
		} else if (localName.equals("images")) {
			dealerImagesList = new ArrayList<Image>();
		} else if (localName.equals("image")) {
			dealerImage = new Image();
			dealerImage.type = atts.getValue("type");
			dealerImage.url = atts.getValue("url");
			dealerImage.size = atts.getValue("size");
			// Non-numeric or absent width/height throws NumberFormatException out of the parse.
			dealerImage.width = Integer.parseInt(atts.getValue("width"));
			dealerImage.height = Integer.parseInt(atts.getValue("height"));
		} else if (localName.equals("location")) {
            try {
                // Coordinates and map name are set together or not at all; any parse failure of x
                // or y leaves both null.
                dealer.locationCoords = new int[] {Integer.parseInt(atts.getValue("x")), Integer.parseInt(atts.getValue("y"))};
                dealer.mapName = atts.getValue("mapname");
            } catch (Exception e) {
                dealer.locationCoords = null;
                dealer.mapName = null;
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
		// Checked before the null guard so the closing dealer is always stored, then cleared so
		// stray tags after it are dropped.
		if (localName.equals("dealer")) {
			dealerList.add(dealer);
			dealer = null;
		} else if (dealer == null) {
			return;
		} else if (localName.equals("name")) {
			dealer.name = buffer.toString();
		} else if (localName.equals("id")) {
			dealer.id = buffer.toString();
		} else if (localName.equals("description")) {
			dealer.description = buffer.toString();
		} else if (localName.equals("location")) {
			// The location text is kept next to the coordinates taken from the same tag's
			// attributes.
			dealer.location = buffer.toString();
		} else if (localName.equals("url")) {
			dealer.url = buffer.toString();
		} else if (localName.equals("last_modified_at")) {
			try {
			// Expects a timestamp with its offset attached, such as +0200; a bad value is logged
			// and leaves lastModifiedAt null.
			dealer.lastModifiedAt = dateParser.parse(buffer.toString());
			} catch (ParseException e) {
				Log.w(getClass().getSimpleName(), "Error " + e.getMessage());
			}
		} else if (localName.equals("image")) {
			dealerImagesList.add(dealerImage);
		} else if (localName.equals("images")) {
			// Images are attached only when </images> closes, so a dealer without that tag keeps a
			// null imagesList.
			dealer.imagesList = dealerImagesList;
		}
	}

	/**
	 * Null until a <dealers> start tag has been parsed.
	 */
	public ArrayList<Dealer> retrieveDealerList() {
		return dealerList;
	}
}
