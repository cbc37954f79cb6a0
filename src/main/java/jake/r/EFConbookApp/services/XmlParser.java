/*
 * Parses XML into lists of artists, dealers or events. Each method runs Android's SAX-based
 * Xml.parse over the string with a new handler and then reads the list that the handler built. An
 * exception during parsing or retrieval is printed and becomes a null result.
 */
package jake.r.EFConbookApp.services;

import android.util.Xml;

import jake.r.EFConbookApp.handlers.ArtistHandler;
import jake.r.EFConbookApp.handlers.DealerHandler;
import jake.r.EFConbookApp.handlers.EventHandler;
import jake.r.EFConbookApp.model.Artist;
import jake.r.EFConbookApp.model.Dealer;
import jake.r.EFConbookApp.model.Event;
import jake.r.EFConbookApp.util.Utils;

import java.util.ArrayList;

public class XmlParser {

	public ArrayList<Artist> parseArtistsResponse(String xmlData) {
		ArrayList<Artist> artistList;
		try{
			// A new handler is made on each call, so lists from separate parses never mix.
			ArtistHandler artistHandler = new ArtistHandler();
			Xml.parse(xmlData, artistHandler);
			artistList = artistHandler.retrieveArtistList();
		}catch (Exception e) {
			e.printStackTrace();
			artistList = null;
		}
		return artistList;
	}

	public ArrayList<Dealer> parseDealersResponse(String xmlData) {
		ArrayList<Dealer> dealerList;
		// For dealers and events, missing data returns null here before any parse is tried.
		if(Utils.isMissing(xmlData)) {
			dealerList = null;
		}else{
			try{
				DealerHandler dealerHandler = new DealerHandler();
				Xml.parse(xmlData, dealerHandler);
				dealerList = dealerHandler.retrieveDealerList();
			}catch (Exception e) {
				e.printStackTrace();
				dealerList = null;
			}
		}
		return dealerList;
	}

	public ArrayList<Event> parseEventsResponse(String xmlData) {
		ArrayList<Event> eventList;
		if(Utils.isMissing(xmlData)) {
			eventList = null;
		}else{
			try{
				EventHandler eventHandler = new EventHandler();
				Xml.parse(xmlData, eventHandler);
				eventList = eventHandler.retrieveEventList();
			}catch (Exception e) {
				e.printStackTrace();
				eventList = null;
			}
		}
		return eventList;
	}
}
