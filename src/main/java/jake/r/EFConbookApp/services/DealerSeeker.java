/*
 * Searches the dealers parsed from XML by the inherited xmlParser for a key, without regard to
 * case. find parses and filters, and returns null when the data is missing or parsing fails. The
 * three-argument overload then passes the matches to retrieveFirstResults with maxResults.
 */
package jake.r.EFConbookApp.services;

import jake.r.EFConbookApp.model.Dealer;
import jake.r.EFConbookApp.util.Utils;

import java.util.ArrayList;

public class DealerSeeker extends GenericSeeker<Dealer> {

	public ArrayList<Dealer> find(String xmlData, String stringToFind) {
		ArrayList<Dealer> dealerList;
		if(Utils.isMissing(xmlData)) {
			dealerList = null;
		}else{
			ArrayList<Dealer> parserResponse = xmlParser.parseDealersResponse(xmlData);
			ArrayList<Dealer> foundDealers = filterDealers(parserResponse, stringToFind);
			dealerList = foundDealers;
		}
		return dealerList;
	}

	public ArrayList<Dealer> find(String xmlData, String stringToFind, int maxResults) {
		ArrayList<Dealer> foundDealers = find(xmlData,stringToFind);
		return retrieveFirstResults(foundDealers, maxResults);
	}

	private ArrayList<Dealer> filterDealers(ArrayList<Dealer> dealerList,
			String stringToFind) {
		if(dealerList != null) {			
			// Each of name, location, description and URL gets a lowercase substring test. A
			// dealer with all four null is never kept, and an empty key keeps every other dealer.
			String lowercaseKey = stringToFind.toLowerCase();
			ArrayList<Dealer> matchingDealers = new ArrayList<Dealer>();
			for(Dealer dealer: dealerList) {	
				if((dealer.name != null  && dealer.name.toLowerCase().contains(lowercaseKey))
						|| (dealer.location != null && dealer.location.toLowerCase().contains(lowercaseKey))
						|| (dealer.description != null && dealer.description.toLowerCase().contains(lowercaseKey))
						|| (dealer.url != null && dealer.url.toLowerCase().contains(lowercaseKey))) {
					matchingDealers.add(dealer);			
				}
			}
			return matchingDealers;
		}
		return null;
	}

}
