/*
 * Searches events for a key, without regard to case, over name, location, description and URL.
 * Unlike the artist and dealer seekers, it parses its input as CSV through the inherited
 * csvParser. Missing data or a null parse result gives null, and the three-argument find passes
 * the matches to retrieveFirstResults.
 */
package jake.r.EFConbookApp.services;

import jake.r.EFConbookApp.model.Event;
import jake.r.EFConbookApp.util.Utils;

import java.util.ArrayList;

public class EventSeeker extends GenericSeeker<Event>  {

	public ArrayList<Event> find(String data, String stringToFind) {
		ArrayList<Event> eventList;
		if(Utils.isMissing(data)) {
			eventList = null;
		}else{
			ArrayList<Event> parserResponse = csvParser.parseEventsResponse(data);
			ArrayList<Event> foundEvents = filterEvents(parserResponse, stringToFind);
			eventList = foundEvents;
		}
		return eventList;
	}

	public ArrayList<Event> find(String data, String stringToFind, int maxResults) {
		ArrayList<Event> foundEvents = find(data,stringToFind);
		return retrieveFirstResults(foundEvents, maxResults);
	}

	private ArrayList<Event> filterEvents(ArrayList<Event> eventList,
			String stringToFind) {
		if(eventList != null) {			
			// Fields that are null are skipped. Because the parser sets the description and
			// location only when re-decoding succeeds, an event can match on name or URL alone.
			String lowercaseKey = stringToFind.toLowerCase();
			ArrayList<Event> matchingEvents = new ArrayList<Event>();
			for(Event event: eventList) {	
				if((event.name != null  && event.name.toLowerCase().contains(lowercaseKey))
						|| (event.location != null && event.location.toLowerCase().contains(lowercaseKey))
						|| (event.description != null && event.description.toLowerCase().contains(lowercaseKey))
						|| (event.url != null && event.url.toLowerCase().contains(lowercaseKey))) {
					matchingEvents.add(event);			
				}
			}
			return matchingEvents;
		}
		return null;
	}

}
