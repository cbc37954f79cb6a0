/*
 * Gives each seeker instance its own XmlParser and CsvParser for its find implementation, and
 * trims find results to a maximum count.
 */
package jake.r.EFConbookApp.services;

import java.util.ArrayList;

/**
 * Base of the seekers: the parsers they read their data with, and the cut to the first results.
 */
public abstract class GenericSeeker<T> {

	protected XmlParser xmlParser = new XmlParser();
	protected CsvParser csvParser = new CsvParser();

	public abstract ArrayList<T> find(String data, String stringToFind);

	/**
	 * The first maxResults items, all of them when there are fewer, and null for null.
	 */
	protected ArrayList<T> retrieveFirstResults(ArrayList<T> results, int maxResults) {
		if (results == null || results.size() <= maxResults) {
			return results;
		}
		// Copies the sublist so the result is not a view tied to the full list; 50 results with
		// maxResults 10 give a new list of the first 10.
		return new ArrayList<T>(results.subList(0, maxResults));
	}
}
