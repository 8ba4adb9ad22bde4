/*
 * Parses the app's description.xml and a CreateObject SOAP envelope with DoaXMLParser and checks
 * names, prefixed elements, parent links and unescaped values. It then prints the tree and checks
 * that text and attribute values come out escaped. Both printers, toString and toStringCamera,
 * must give back the same values when parsed a second time.
 */
package com.samsung.android.allshare.stack.upnp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.samsung.android.allshare.stack.upnp.xml.parser.DoaXMLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The XML job: descriptions and SOAP envelopes parse into Nodes, and Nodes print back as XML. */
@RunWith(RobolectricTestRunner.class)
public class DoaXMLParserTest {
    /**
     * The Elements value is escaped DIDL, and inside it the title has its own escaped ampersand,
     * so a single unescaping still leaves a literal &amp; in the title.
     */
    private static final String SOAP = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
            + "<u:CreateObject xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
            + "<ContainerID>DLNA.ORG_AnyContainer</ContainerID>"
            + "<Elements>&lt;DIDL-Lite&gt;&lt;item&gt;&lt;dc:title&gt;Tom &amp;amp; &quot;Jerry&quot;"
            + "&lt;/dc:title&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</Elements>"
            + "</u:CreateObject></s:Body></s:Envelope>";

    @Test
    public void parsesDescriptionAndEnvelopeAndPrintsEscapedXml() throws Exception {
        DoaXMLParser parser = new DoaXMLParser();

        Node root = parser.parse(new File("src/main/res/raw/description.xml"));
        assertEquals("root", root.getName());
        assertEquals("urn:schemas-dlna-org:device-1-0", root.getAttributeValue("xmlns:dlna"));
        Node device = root.getNode("device");
        // Child nodes point back to their parent.
        assertSame(root, device.getParentNode());
        assertEquals("Nearby Media Server", device.getNode("friendlyName").getValue());
        assertEquals("DMS-1.50", device.getNode("dlna:X_DLNADOC").getValue());
        // Prefixed names stay whole: the element is found only as dlna:X_DLNADOC, not by its local
        // name.
        assertNull(device.getNode("X_DLNADOC"));
        Node services = device.getNode("serviceList");
        assertEquals("urn:schemas-upnp-org:service:ContentDirectory:1",
                services.getNode(0).getNode("serviceType").getValue());

        Node env = parser.parse(SOAP);
        Node action = env.getNode("s:Body").getNode("u:CreateObject");
        String elements = "<DIDL-Lite><item><dc:title>Tom &amp; \"Jerry\"</dc:title></item></DIDL-Lite>";
        // getValue unescapes once: &lt; becomes < but the inner &amp;amp; becomes only &amp;.
        assertEquals(elements, action.getNode("Elements").getValue());

        // Printed back, the values and attributes come out escaped and parse to the same tree.
        action.setAttribute("note", "a \"b\" & 'c' <d>");
        String printed = env.toString();
        assertTrue(printed, printed.contains("&lt;DIDL-Lite&gt;&lt;item&gt;&lt;dc:title&gt;Tom &amp;amp; "
                + "&quot;Jerry&quot;"));
        // Attribute values escape both kinds of quote.
        assertTrue(printed, printed.contains("note=\"a &quot;b&quot; &amp; &apos;c&apos; &lt;d&gt;\""));
        for (String text : new String[] {printed, env.toStringCamera()}) {
            Node again = parser.parse(text).getNode("s:Body").getNode("u:CreateObject");
            assertEquals(elements, again.getNode("Elements").getValue());
            assertEquals("a \"b\" & 'c' <d>", again.getAttributeValue("note"));
            // The namespace declaration survives the round trip as an ordinary attribute.
            assertEquals("urn:schemas-upnp-org:service:ContentDirectory:1", again.getAttributeValue("xmlns:u"));
        }
    }
}
