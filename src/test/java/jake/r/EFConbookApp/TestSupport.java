/*
 * Supplies the inputs and helpers the tests share. DATA_XML and CSV are fixed inputs built once,
 * and csv and event assemble schedule rows so a test can splice in its own. write, png and read
 * put files on disk and take them back as UTF-8, and finishTasks drains background work. A test
 * that starts AsyncTasks must call finishTasks before it asserts on their results.
 */
package jake.r.EFConbookApp;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The app's data files, made by the tests in the formats that its parsers read, and the wait for
 * the app's background tasks.
 */
final class TestSupport {

	/**
	 * The second artist has an empty nickname and no table or images, d2 has no images and d3 no
	 * location, so the missing-element cases are covered; only the artist's time carries an
	 * offset.
	 */
	static final String DATA_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<conbook>\n<artists>\n"
			+ "<artist><id>a1</id><table x=\"120\" y=\"80\" mapname=\"ground_floor50p.png\">A12</table>"
			+ "<nickname>Foxy</nickname><firstname>Anna</firstname><lastname>Smith</lastname>"
			+ "<bio>Paints foxes.</bio><url>http://art.example/foxy</url>"
			+ "<last_modified_at>2011-08-18 14:00:00+0200</last_modified_at><images>"
			+ "<image type=\"type_thumb\" url=\"http://img.example/a1_thumb.png\" size=\"size_thumb\" width=\"2\" height=\"2\"/>"
			+ "<image type=\"type_big\" url=\"http://img.example/a1_big.png\" size=\"size_big\" width=\"8\" height=\"6\"/>"
			+ "</images></artist>\n"
			+ "<artist><id>a2</id><nickname></nickname><firstname>Bea</firstname><lastname>Wolf</lastname>"
			+ "<bio>Sculpts wolves.</bio></artist>\n</artists>\n<dealers>\n"
			+ "<dealer><id>d1</id><name>Paw Prints</name><description>Posters and prints.</description>"
			+ "<location x=\"300\" y=\"200\" mapname=\"ground_floor50p.png\">Hall A</location>"
			+ "<images><image type=\"type_thumb\" url=\"http://img.example/d1_thumb.png\" size=\"size_thumb\" width=\"2\" height=\"2\"/></images>"
			+ "</dealer>\n"
			+ "<dealer><id>d2</id><name>Tail Shop</name><description>Tails of all kinds.</description>"
			+ "<location x=\"40\" y=\"500\" mapname=\"upper_floor50p.png\">Room 2</location></dealer>\n"
			+ "<dealer><id>d3</id><name>Book Nook</name><description>Comics.</description></dealer>\n"
			+ "</dealers>\n<events>\n<event><id>e1</id><name>Dance</name><location x=\"5\" y=\"6\" mapname=\"upper_floor50p.png\">"
			+ "Main hall</location><startingtime>2011-08-18 14:00:00</startingtime></event>\n</events>\n</conbook>\n";

	/**
	 * The Art show description holds a newline, so that row spans two lines, and the third row is
	 * marked N in the active field.
	 */
	static final String CSV = csv(
			event("Y", "Opening", "2011-08-18 14:00:00", "2011-08-18 15:00:00", "Welcome to the con.", "Main hall", "e1"),
			event("Y", "Art show", "2011-08-19 10:00:00", "2011-08-19 18:00:00", "Paintings\nand prints", "Gallery", "e2"),
			event("N", "Cancelled panel", "2011-08-18 09:00:00", "2011-08-18 10:00:00", "Not held.", "Room 3", "e3"));

	/**
	 * A schedule: a header line, then the rows.
	 */
	static String csv(String... rows) {
		// csv("a", "b") gives "header" on the first line, then a and b, each ending in a newline;
		// the header holds no newline, so the first newline always ends it.
		return "\"header\"\n" + String.join("\n", rows) + "\n";
	}

	/**
	 * One row of 34 quoted fields, with those that the app reads at their places.
	 */
	static String event(String active, String name, String start, String end, String description,
			String location, String id) {
		// Values are joined unescaped, so a value holding a quote and comma, such as Say ","
		// twice, reads as two fields and makes the row 35 wide.
		String[] fields = new String[34];
		java.util.Arrays.fill(fields, "");
		fields[1] = active;
		fields[2] = name;
		fields[3] = start;
		fields[4] = end;
		fields[7] = description;
		fields[15] = location;
		fields[27] = id;
		return "\"" + String.join("\",\"", fields) + "\"";
	}

	static void write(File file, String content) throws IOException {
		write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	static void write(File file, byte[] content) throws IOException {
		// getParentFile is null for a bare file name, so the file needs a parent path.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/**
	 * Waits until every AsyncTask started so far has run, then runs what they posted to the main
	 * thread.
	 */
	static void finishTasks() throws Exception {
		// The serial executor runs one task at a time in order, so this empty marker finishes only
		// after every task queued before it; tasks given another executor are not waited for.
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(10, TimeUnit.SECONDS);
		// Idling the main looper only after the wait runs what the tasks posted, such as
		// onPostExecute; idling first would miss posts made later.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A plain PNG of the given size, made with the JDK.
	 */
	static void png(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		// A new TYPE_INT_RGB image has all pixels zero, so the file is a black picture.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
