/* XML writing and reading for the VCD API stand-in (VcdApi): a small element builder and DOM look-ups by local name. */
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds elements as text, nesting children through child and closing tags only in toString, and
 * matches names by local name in any namespace when reading. doc inserts the vCloud and
 * XMLSchema-instance namespace attributes on each call, so a builder takes it at most once.
 */
final class VcdXml {
   static final String NS = "http://www.vmware.com/vcloud/v1.5";

   private final String name;
   private final StringBuilder attrs = new StringBuilder();
   private final StringBuilder body = new StringBuilder();

   private VcdXml(String name) {
      this.name = name;
   }

   static VcdXml el(String name) {
      return new VcdXml(name);
   }

   /** Adds the attribute unless the value is null. */
   VcdXml attr(String key, Object value) {
      if (value != null) {
         attrs.append(' ').append(key).append("=\"").append(escape(String.valueOf(value))).append('"');
      }
      return this;
   }

   VcdXml child(VcdXml child) {
      if (child != null) {
         body.append(child);
      }
      return this;
   }

   /** Adds {@code <name>text</name>} unless the text is null. */
   VcdXml text(String childName, Object text) {
      if (text != null) {
         body.append('<').append(childName).append('>').append(escape(String.valueOf(text)))
               .append("</").append(childName).append('>');
      }
      return this;
   }

   VcdXml content(String text) {
      if (text != null) {
         body.append(escape(text));
      }
      return this;
   }

   VcdXml link(String rel, String href, String type) {
      return child(el("Link").attr("rel", rel).attr("href", href).attr("type", type));
   }

   /** The document with its XML declaration, the vCloud namespace on the root. */
   String doc() {
      attrs.insert(0, " xmlns=\"" + NS + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
      return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + this;
   }

   @Override
   public String toString() {
      if (body.length() == 0) {
         return "<" + name + attrs + "/>";
      }
      return "<" + name + attrs + ">" + body + "</" + name + ">";
   }

   static String escape(String s) {
      StringBuilder out = new StringBuilder(s.length());
      for (char c : s.toCharArray()) {
         switch (c) {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }

   // ---- reading ----

   /** The root element of a request body, or null when the body is empty or not XML. */
   static Element parse(String xml) {
      if (xml == null || xml.isBlank()) {
         return null;
      }
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         // A body that has a DOCTYPE fails to parse and so gives null, as empty or malformed
         // bodies do.
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
         return doc.getDocumentElement();
      } catch (Exception e) {
         return null;
      }
   }

   static List<Element> children(Element parent, String localName) {
      List<Element> result = new ArrayList<>();
      if (parent == null) {
         return result;
      }
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node n = nodes.item(i);
         if (n instanceof Element && localName.equals(local(n))) {
            result.add((Element) n);
         }
      }
      return result;
   }

   static Element child(Element parent, String localName) {
      List<Element> list = children(parent, localName);
      return list.isEmpty() ? null : list.get(0);
   }

   /** Every descendant with this local name, in document order. */
   static List<Element> descendants(Element root, String localName) {
      List<Element> result = new ArrayList<>();
      if (root == null) {
         return result;
      }
      NodeList nodes = root.getElementsByTagNameNS("*", localName);
      for (int i = 0; i < nodes.getLength(); i++) {
         result.add((Element) nodes.item(i));
      }
      return result;
   }

   static String childText(Element parent, String localName) {
      Element c = child(parent, localName);
      return c == null ? null : c.getTextContent();
   }

   /** The attribute by local name whatever its namespace, or null. */
   static String attr(Element e, String localName) {
      if (e == null) {
         return null;
      }
      if (e.hasAttribute(localName)) {
         return e.getAttribute(localName);
      }
      for (int i = 0; i < e.getAttributes().getLength(); i++) {
         Node a = e.getAttributes().item(i);
         if (localName.equals(local(a))) {
            return a.getNodeValue();
         }
      }
      return null;
   }

   private static String local(Node n) {
      String l = n.getLocalName();
      if (l == null) {
         l = n.getNodeName();
         int colon = l.indexOf(':');
         if (colon >= 0) {
            l = l.substring(colon + 1);
         }
      }
      return l;
   }
}
