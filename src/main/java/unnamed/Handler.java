package unnamed;

/**
 * The model behind a page built by the program (download manager, favourites, menu layer): it
 * fills the element it is attached to and handles the records of its links.
 */
public interface Handler
{
    /** Fills element with this handler's content. */
    void attach(Element element);

    /**
     * Handles the record of an activated item (see Element: a kind byte then its payload) for the
     * target page; returns false when the browser should handle it itself.
     */
    boolean handle(Page target, byte[] record);
}
