/*
 * Searches the artists parsed from XML for a text key, without regard to case, across nickname,
 * first and last name, bio and URL. Data passes from find through the inherited xmlParser into
 * filterArtists. The three-argument find then hands those matches to retrieveFirstResults with
 * maxResults. Data that Utils.isMissing reports as missing, or a null parse result, gives null
 * instead of an empty list.
 */
package jake.r.EFConbookApp.services;

import jake.r.EFConbookApp.model.Artist;
import jake.r.EFConbookApp.util.Utils;

import java.util.ArrayList;

public class ArtistSeeker extends GenericSeeker<Artist> {

	public ArrayList<Artist> find(String xmlData, String stringToFind) {
		ArrayList<Artist> artistList;
		if(Utils.isMissing(xmlData)) {
			artistList = null;
		}else{
			ArrayList<Artist> parserResponse = xmlParser.parseArtistsResponse(xmlData);
			ArrayList<Artist> foundArtists = filterArtists(parserResponse, stringToFind);
			artistList = foundArtists;
		}
		return artistList;
	}

	public ArrayList<Artist> find(String xmlData, String stringToFind, int maxResults) {
		ArrayList<Artist> foundArtists = find(xmlData,stringToFind);
		return retrieveFirstResults(foundArtists, maxResults);
	}

	private ArrayList<Artist> filterArtists(ArrayList<Artist> artistList,
			String stringToFind) {
		if(artistList != null) {			
			// The key is lowercased once and each field is lowercased for each test, so "ANNA"
			// matches a nickname "anna_draws". An empty key keeps every artist with at least one
			// of the five fields non-null, because any string contains "".
			String lowercaseKey = stringToFind.toLowerCase();
			ArrayList<Artist> matchingArtists = new ArrayList<Artist>();
			for(Artist artist: artistList) {	
				if((artist.nickName != null  && artist.nickName.toLowerCase().contains(lowercaseKey))
						|| (artist.firstName != null && artist.firstName.toLowerCase().contains(lowercaseKey))
						|| (artist.lastName != null && artist.lastName.toLowerCase().contains(lowercaseKey))
						|| (artist.bio != null && artist.bio.toLowerCase().contains(lowercaseKey))
						|| (artist.url != null && artist.url.toLowerCase().contains(lowercaseKey))) {
					matchingArtists.add(artist);			
				}
			}
			return matchingArtists;
		}
		return null;
	}

}
