/*
 * Stand-in, for tests only: a Robolectric shadow of android.util.Xml. The phone's native expat
 * parser behind Xml.parse is not in Robolectric, so parse(String, ContentHandler) hands the text on
 * to the JDK's namespace-aware SAX parser, which sets localName as the phone's parser does.
 */
package stubs;

import android.util.Xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws Exception {
		// Android's Xml.parse declares only SAXException; here a failure to set up the JDK parser
		// also escapes to the caller.
		SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		reader.parse(new InputSource(new StringReader(xml)));
	}
}
