package unnamed;

/**
 * What the whiteboard's classes share: the name it goes by, the opcodes the whiteboard acts on
 * itself (beyond what each item does with an operation), the keys of the page every whiteboard
 * starts with, the size of an empty page and the extension of whiteboard files.
 */
public interface WhiteboardConstants {

    String PRODUCT_NAME = Messages.getBundle().getString("wbProductName");

    /** Makes an item from its type byte and data (see Container2). */
    byte CREATE = Operation.OP_CREATE;
    /** Takes an item, and all it holds, off its container. */
    byte DELETE = Operation.OP_DELETE;
    /** A text's caret moved: shown here, sent to no one. */
    byte CARET = Operation.OP_CARET;
    /** RGBA colour of an item. */
    byte COLOR = Operation.OP_COLOR;
    /** Font of a text: size and style as shorts, a length byte and the name. */
    byte FONT = Operation.OP_FONT;
    /** Title of a page: a length byte and UTF-8 bytes. */
    byte TITLE = Operation.OP_TITLE;
    /** An item asks for a cursor (a java.awt.Cursor type, as int data): shown here, sent to no one. */
    byte CURSOR = Operation.OP_CURSOR;

    /** The page that every whiteboard starts with, and its layer: made by no one (stamp 0). */
    int FIRST_PAGE = 1;
    int FIRST_LAYER = 2;

    /** Smallest extent of a page as shown. */
    int PAGE_WIDTH = 800;
    int PAGE_HEIGHT = 600;

    String FILE_EXTENSION = ".mwb";
}
