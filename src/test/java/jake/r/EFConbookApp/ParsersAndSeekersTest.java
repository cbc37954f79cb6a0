/*
 * Checks the app's two parsers and three seekers against TestSupport's fixtures. The CSV schedule
 * gets an extra-column row and a mis-decoded place name spliced in, and a single XML document
 * holds artists, dealers and events. Dates are compared as instants built by at, so each assertion
 * pins the UTC offset a parser applied.
 */
package jake.r.EFConbookApp;

import static jake.r.EFConbookApp.TestSupport.CSV;
import static jake.r.EFConbookApp.TestSupport.DATA_XML;
import static jake.r.EFConbookApp.TestSupport.event;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jake.r.EFConbookApp.model.Artist;
import jake.r.EFConbookApp.model.Dealer;
import jake.r.EFConbookApp.model.Event;
import jake.r.EFConbookApp.services.ArtistSeeker;
import jake.r.EFConbookApp.services.CsvParser;
import jake.r.EFConbookApp.services.DealerSeeker;
import jake.r.EFConbookApp.services.EventSeeker;
import jake.r.EFConbookApp.services.XmlParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersAndSeekersTest {

	private static Date at(String instant) {
		return Date.from(Instant.parse(instant));
	}

	@Test
	public void csvKeepsActiveRowsAcrossLineBreaksAtPlus2WithTextRedecoded() {
		// UTF-8 text as HttpRetriever hands it over when the server names no charset.
		String asRead = new String("Café corner".getBytes(StandardCharsets.UTF_8),
				StandardCharsets.ISO_8859_1);
		// A field that holds the separator gives its row a 35th column.
		String extraColumn = event("Y", "Quiz", "", "", "Say \",\" twice", "Stage", "e0");
		// The header holds no newline, so replaceFirst puts the extra row first among the data
		// rows; Gallery occurs only in the Art show row.
		ArrayList<Event> events = new CsvParser().parseEventsResponse(
				CSV.replace("Gallery", asRead).replaceFirst("\n", "\n" + extraColumn + "\n"));

		assertEquals(3, events.size());
		Event artShow = events.get(2);
		assertEquals("Art show", artShow.name);
		assertEquals("e2", artShow.id);
		// The newline sits inside the quotes, so the row runs over two lines and must still come
		// back as one event.
		assertEquals("Paintings\nand prints", artShow.description);
		// The ISO-8859-1 reading of the UTF-8 bytes must be turned back into the accented text.
		assertEquals("Café corner", artShow.location);
		// CSV wall times are read at UTC+2: 10:00 gives 08:00Z and 18:00 gives 16:00Z.
		assertEquals(at("2011-08-19T08:00:00Z"), artShow.startingTime);
		assertEquals(at("2011-08-19T16:00:00Z"), artShow.endingTime);
	}

	@Test
	public void xmlParserReadsEachKindApartWithFieldsImagesAndCoordinates() {
		XmlParser parser = new XmlParser();

		ArrayList<Artist> artists = parser.parseArtistsResponse(DATA_XML);
		assertEquals(2, artists.size());
		Artist foxy = artists.get(0);
		assertEquals("a1 A12 Foxy Anna Smith Paints foxes. http://art.example/foxy", foxy.id + " "
				+ foxy.table + " " + foxy.nickName + " " + foxy.fullName() + " " + foxy.bio + " " + foxy.url);
		assertArrayEquals(new int[] { 120, 80 }, foxy.tableCoords);
		assertEquals("ground_floor50p.png", foxy.mapName);
		// The explicit +0200 is honoured: 14:00 at +2 is 12:00Z.
		assertEquals(at("2011-08-18T12:00:00Z"), foxy.lastModifiedAt);
		assertEquals("http://img.example/a1_thumb.png", foxy.retrieveThumbnail());
		assertEquals("http://img.example/a1_big.png", foxy.retrieveBigImage());
		// imagesList keeps document order: index 1 is the second image, with width 8.
		assertEquals(8, foxy.imagesList.get(1).width);
		// Absent elements give null, not an empty array or list.
		assertNull(artists.get(1).tableCoords);
		assertNull(artists.get(1).imagesList);

		ArrayList<Dealer> dealers = parser.parseDealersResponse(DATA_XML);
		assertEquals(3, dealers.size());
		Dealer pawPrints = dealers.get(0);
		assertEquals("d1 Paw Prints Posters and prints. Hall A",
				pawPrints.id + " " + pawPrints.name + " " + pawPrints.description + " " + pawPrints.location);
		assertArrayEquals(new int[] { 300, 200 }, pawPrints.locationCoords);
		assertEquals("ground_floor50p.png", pawPrints.mapName);
		assertEquals("http://img.example/d1_thumb.png", pawPrints.retrieveThumbnail());
		assertNull(dealers.get(2).locationCoords);

		ArrayList<Event> events = parser.parseEventsResponse(DATA_XML);
		assertEquals(1, events.size());
		Event dance = events.get(0);
		assertEquals("e1 Dance Main hall upper_floor50p.png",
				dance.id + " " + dance.name + " " + dance.location + " " + dance.mapName);
		assertArrayEquals(new int[] { 5, 6 }, dance.locationCoords);
		// This 14:00 has no offset and comes back as 13:00Z, so it is read at UTC+1, unlike the
		// CSV rows.
		assertEquals(at("2011-08-18T13:00:00Z"), dance.startingTime);
	}

	@Test
	public void malformedImageWidthGivesNull() {
		// The replacement hits both width="2" thumbs, a1's and d1's; one bad number makes the
		// whole dealer parse give null rather than a shorter list.
		assertNull(new XmlParser().parseDealersResponse(DATA_XML.replace("width=\"2\"", "width=\"two\"")));
	}

	@Test
	public void seekersGiveNullForMissingDataEmptyForNoMatchAndAtMostMaxResults() {
		// Null or empty data gives null, while a search that finds nothing gives an empty list.
		assertNull(new ArtistSeeker().find(null, "fox"));
		assertNull(new DealerSeeker().find("", "paw"));
		assertNull(new EventSeeker().find(null, "open"));

		assertTrue(new DealerSeeker().find(DATA_XML, "nobody").isEmpty());
		// Matching ignores case: WOLF finds Bea Wolf, whose bio also mentions wolves, and not
		// Foxy.
		ArrayList<Artist> wolves = new ArtistSeeker().find(DATA_XML, "WOLF");
		assertEquals(1, wolves.size());
		assertEquals("Bea", wolves.get(0).firstName);

		assertEquals(2, new DealerSeeker().find(DATA_XML, "", 2).size());
		// An empty query matches everything; the cap of 5 is not reached, so the 2 means one of
		// the three CSV rows is dropped before capping.
		assertEquals(2, new EventSeeker().find(CSV, "", 5).size());
	}
}
