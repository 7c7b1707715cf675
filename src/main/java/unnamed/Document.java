package unnamed;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * A stored local page: its name and its bytes in the saved-page layout that Element reads.
 */
public final class Document
{
    public String name;
    public byte[] data;

    public Document(String name, byte[] data)
    {
        this.name = name;
        this.data = data;
    }

    /** Reads a whole stream (a jar resource or a file) into a document; null for a null stream. */
    public static Document read(InputStream in)
    {
        if (in == null) {
            return null;
        }
        try {
            return new Document(null, StringUtils.readStream(in));
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads this document into the element and lays it out. */
    public final void load(Element element)
    {
        if (data != null) {
            try {
                element.read(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (Exception e) {
            }
            element.finish();
        }
    }

    /**
     * The documents of entries named name (entries holds Documents); doc, when given and named
     * name, comes first.
     */
    public static Vector find(Vector entries, String name, Document doc, Object owner)
    {
        Vector found = new Vector();
        if (doc != null && name != null && name.equals(doc.name)) {
            found.addElement(doc);
        }
        for (int i = 0; entries != null && i < entries.size(); i++) {
            Object o = entries.elementAt(i);
            if (o instanceof Document && name != null && name.equals(((Document) o).name) && o != doc) {
                found.addElement(o);
            }
        }
        return found;
    }
}
