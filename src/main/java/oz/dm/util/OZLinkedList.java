package oz.dm.util;

import java.util.LinkedList;

/**
 * The list type of the data module's parameter lists.
 */
public class OZLinkedList extends LinkedList {
}
