/*
 * Turns CSV text into Event objects and keeps only the rows whose second column is "Y".
 * parseEventsResponse wraps parseEvents and returns null for missing data or for an exception that
 * gets out. parseEvents logs its own errors and returns the events it collected up to that point.
 * Fields are split on the quote-comma-quote sequence, so the code expects every value to be
 * quoted.
 */
package jake.r.EFConbookApp.services;

import android.util.Log;

import jake.r.EFConbookApp.model.Event;
import jake.r.EFConbookApp.util.Utils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CsvParser {

	/**
	 * The pattern's Z takes a numeric offset, and each time is parsed with "+" and timeZoneString
	 * appended, so a time value v is read as v+0200, two hours ahead of UTC.
	 */
	SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	String timeZoneString = "0200";

	public ArrayList<Event> parseEventsResponse(String data) {
		ArrayList<Event> eventList;
		if (Utils.isMissing(data)) {
			eventList = null;
		} else {
			try {
				eventList = parseEvents(data);
			} catch (Exception e) {
				e.printStackTrace();
				eventList = null;
			}
		}
		return eventList;
	}

	public ArrayList<Event> parseEvents(String eventsData) {
		ArrayList<Event> eventList = new ArrayList<Event>();
		try {
			BufferedReader br = new BufferedReader(new StringReader(eventsData));
			String line;
			boolean firstLine = true;
			while ((line = br.readLine()) != null) {
				// The first line is a header row and is skipped.
				if(firstLine) {
					firstLine = false;
					continue;
				}
				// The split leaves the opening quote on column 0 and the closing quote on the last
				// column. Every index read below lies between them, so those values carry no
				// quotes.
				String[] rowArray = line.split("\",\"");
				int numberOfColumns = rowArray.length;

				// Sometimes Event descriptions contain newlines, so lines are joined until there are 34 columns or more
				while(numberOfColumns < 34){
					String anotherLine = br.readLine();
					//add fields from the next csv row
					int numberOfColumnsFromAnotherLine = anotherLine.split("\",\"").length;
					// A continuation line that splits into k pieces adds k-1 columns, because its
					// first piece continues the last field of the line before it. For example, a
					// row split into 20 and then 15 pieces reaches 34.
					if(numberOfColumnsFromAnotherLine > 1 )
						numberOfColumns += numberOfColumnsFromAnotherLine-1;
					line += "\n" + anotherLine;
					rowArray = line.split("\",\"");
				}

				if(rowArray[1].equals("Y")) {
					Event event = new Event();
					event.name = rowArray[2];

					try{
						// A time that cannot be parsed is logged and left unset, and the event is
						// still added.
						event.startingTime = dateParser.parse(rowArray[3]+"+"+timeZoneString);
					}catch (ParseException pe) {
						Log.w(this.getClass().getSimpleName(), "Error " + pe.getMessage());
					}

					try{
						event.endingTime = dateParser.parse(rowArray[4]+"+"+timeZoneString);
					}catch (ParseException pe) {
						Log.w(this.getClass().getSimpleName(), "Error " + pe.getMessage());
					}

					// Re-decode the text, read as ISO 8859-1, as UTF-8
					try {
						event.description = new String(rowArray[7].getBytes("8859_1"), "utf-8");
					}catch(Exception ignore){}
					//We also need a location
					try {
						event.location = new String(rowArray[15].getBytes("8859_1"), "utf-8");
					}catch(Exception ignore){}
					event.id = rowArray[27];


					eventList.add(event);
				}
			}
		} catch (Exception e) {
			// An exception stops reading the rest of the lines, but the events gathered before it
			// are still returned.
			Log.w(this.getClass().getSimpleName(), "Error " + e.getMessage());
		}
		return eventList;
	}
}
