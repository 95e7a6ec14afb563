package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

public class SortedComboModel extends AbstractListModel
                              implements MutableComboBoxModel, Comparator
{

    // Vector holding this list's objects
    private Vector items;

    // Item that is always listed first
    private ComboItem nullItem;

    // Currently selected object
    private Object selectedItem;

    public SortedComboModel(ComboItem n) {
        nullItem = n;
        items = new Vector();
        items.addElement(n);
    }

    /** Sort the list.
     */
    public synchronized void sortItems() {
        Collections.sort(items, this);
        fireContentsChanged(this, 0, getSize()-1);
    }

    /** Add an object to the list. */
    public synchronized void addElement(Object a) {
        items.addElement(a);
        sortItems();
    }

    /** Add an object to the list. */
    public synchronized void insertElementAt(Object o, int i) {
        items.insertElementAt(o,i);
        sortItems();
    }

    /** Remove an object from the list. */
    public synchronized void removeElement(Object o) {
        items.removeElement(o);
        sortItems();
    }

    /** Remove an object from the list. */
    public synchronized void removeElementAt(int i) {
        items.removeElementAt(i);
        sortItems();
    }

    /** Get an object from the list. */
    public synchronized Object getElementAt(int a) {
        return items.elementAt(a);
    }

    /** Get the selected item from the list. */
    public Object getSelectedItem() {
        return selectedItem;
    }

    /** Set the selected object . */
    public void setSelectedItem(Object anItem) {
        selectedItem = anItem;
        fireContentsChanged(this, -1, -1);
    }

    /** Get the size of the list. */
    public int getSize() {
        return items.size();
    }

    /** Compare two objects for ordering.
      * The null item comes first, the rest is ordered alphabetically (case-insensitive).
      */
    public int compare(Object o1, Object o2) {
        if (o1 == o2) {
            return 0;
        } else if (o1 == nullItem) {
            return -1;
        } else if (o2 == nullItem) {
            return 1;
        } else {
            return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
        }
    }

    public boolean equals(Object obj) {
        return (this==obj);
    }
}
