package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import prineto.util.OS;

/**
 * Implements controls that allows user to flip through pages.
 */
public class PageSelector
    extends JPanel
    implements ActionListener, ItemListener, PageListener
{
    // tool tip for previous button
    private static final String     prevTooltip;

    // accelerator for previous
    private static final String     prevAccelerator;

    // tool tip for next button
    private static final String     nextTooltip;

    // accelerator for next
    private static final String     nextAccelerator;
    
    // tool tip for page box
    private static final String 	pageBoxTooltip;
    
    /**
     * Shown in the page box tooltip when a page has no title.
     */
    private static final String	    untitledTitle;
    
    private static Image leftArrowImage;
    private static Image rightArrowImage;
    
    // action listener list
    public ActionListener      actionListener;

    /**
     * Each bundle key must exist; getString throws on a missing key and class initialization
     * fails.
     */
    static
    {
        ResourceBundle tooltips = Messages.getTooltipBundle();
        ResourceBundle accels = Messages.getAcceleratorBundle();
        
        prevTooltip = tooltips.getString("prevButtonTooltip");
        prevAccelerator = accels.getString("pageUpAccelerator");
        
        nextTooltip = tooltips.getString("nextButtonTooltip");
        nextAccelerator = accels.getString("pageDownAccelerator");
        
        pageBoxTooltip = tooltips.getString("pageBoxTooltip");
        
        untitledTitle = tooltips.getString("untitledTitle");
        
        // A failed image load is only logged. The image then stays null and is passed to the
        // buttons as it is.
        try
        {
            leftArrowImage  = ImageLoader.getClassPathImage("prineto/img/arrow_left.jbm");
            rightArrowImage = ImageLoader.getClassPathImage("prineto/img/arrow_right.jbm");
        }
        catch (Exception ex)
        {
            System.err.println("PageSelector: error loading image " + ex);
        }
    }
    
    // Maps pages (PageKey) to combo box items (PageItems) and vice versa
    private BiMap keyMap;
    
    private JComboBox pageBox;
    private ButtonBase prevButton;
    private ButtonBase nextButton;
    
    // holds data model
    private WhiteboardFrame pageSource;
    
    // Synchronize access to shared resources
    private Object lock = new Object();
    
    // Toolbar holding next and prev buttons
    private JToolBar toolBar;
        
    /**
     * Creates a new <code>PageSelector<code> instance.
     *
     * @param      pageSource       Data model
     */
    public PageSelector(WhiteboardFrame pageSource)
    {        
        setOpaque(false);
        
        toolBar = ColorUtil.createToolBar();
        toolBar.setFloatable(false);

        pageBox = ColorUtil.createComboBox();
        
        if (OS.isBrushedMetal())
        {
            pageBox.setRenderer(new BrushedMetalRenderer(pageBox.getRenderer()));
        }
        
        this.pageSource = pageSource;
        
        pageBox.addItemListener(this);

        // The map must exist before the placeholder is added, because adding it fires
        // itemStateChanged. That handler looks the item up here, finds no key and fires nothing.
        keyMap = new BiMap();

        // The combo box must always be populated with PageItems
        pageBox.addItem(PageItem.EMPTY_ITEM);
        pageBox.setEnabled(false);
        
        // Set min (preferred) size
        if (OS.isMacintosh())
        {
            // The maximum is set equal to the preferred size so the box keeps this fixed width.
            pageBox.setPreferredSize(new Dimension(228, pageBox.getPreferredSize().height));
        }
        else
        {
            pageBox.setPreferredSize(new Dimension(310, pageBox.getPreferredSize().height));
        }
        pageBox.setMaximumSize(pageBox.getPreferredSize());

        if (OS.isMacintosh())
        {
            prevButton = new AquaNavigationButton(false);
            nextButton = new AquaNavigationButton(false);
        }
        else
        {
            prevButton = new XPButton(false);
            nextButton = new XPButton(false);
        }
        
        prevButton.setImage(leftArrowImage);
        nextButton.setImage(rightArrowImage);
    
        prevButton.addButtonListener(this);
        nextButton.addButtonListener(this);
        
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        
        // Format tool tips for prev & next buttons 
        KeyStroke prevKeyStroke = KeyStroke.getKeyStroke(NetUtil3.translateControlKey(prevAccelerator));
        prevButton.setToolTipText(prevTooltip + ", " + ColorUtil.getKeyStrokeText(prevKeyStroke));
        KeyStroke nextKeyStroke = KeyStroke.getKeyStroke(NetUtil3.translateControlKey(nextAccelerator));
        nextButton.setToolTipText(nextTooltip + ", " + ColorUtil.getKeyStrokeText(nextKeyStroke));
        
        pageBox.setFocusable(false);
        prevButton.setFocusable(false);
        nextButton.setFocusable(false);
        
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        add(pageBox);
        toolBar.add(prevButton);
        toolBar.add(nextButton);
        add(toolBar);
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    /**
     * Removes an item from the combo box. Does nothing if the combo box doesn't contain an item
     * matching the supplied key.
     *
     * @param doomed Removes a page from the list of available pages.
     **/

    public void removePage(Key doomed)
    {
        // The item listener is detached while the model is edited, so these changes fire no
        // PageChanged event. It is always re-attached before leaving the lock.
        synchronized (lock)
        {
            pageBox.removeItemListener(this);
        
            if (doomed != null)
            {
                PageItem dyingPageItem = (PageItem) keyMap.get(doomed);
                if (dyingPageItem != null)
                {
                    pageBox.removeItem(dyingPageItem);
                    keyMap.remove(doomed);
                    if (dyingPageItem.page != null) 
                        dyingPageItem.page.removeListener(this);
                }

                // With no pages left the box is empty, so setSelectedPage(null) puts the
                // placeholder back and disables the box.
                if (keyMap.isEmpty())
                {
                    // No cur page key
                    setSelectedPage(null);
                }
            }
            
            pageBox.addItemListener(this);
            
            updateButtons();
        }
    }

    public Insets getInsets() {
return (new Insets(0,0,0,0));
    }

    /**
     * Updates the sort order of a combo box item that has changed.
     *
     * @param refreshedKey The key of the item to be sorted into the list.
     */

    public void refreshPage(Key refreshedKey)
    {
        synchronized (lock)
        {
            pageBox.removeItemListener(this);
        
            // Removing and re-inserting an item can move the selection, so the selection is
            // captured first and restored afterwards.
            PageItem curPageItem  = (PageItem) pageBox.getSelectedItem();
        
            if (refreshedKey != null)
            {
                PageItem refreshedItem  = (PageItem) keyMap.get(refreshedKey);
            
                // If there is no item then nothing to do
                if (refreshedItem != null)
                {
                    // Move item in list
                    int count = pageBox.getItemCount();
                    // With a single item there is nothing to reorder.
                    if (count > 1)
                    {
                        boolean replaced = false;
                        pageBox.removeItem(refreshedItem);
                        count--;
                        for (int i = 0; i < count; i++)
                        {
                            // Inserts before the first item that sorts after this one. Items that
                            // compare equal keep it after them.
                            if (refreshedItem.compareTo((PageItem) pageBox.getItemAt(i)) < 0)
                            {
                                pageBox.insertItemAt(refreshedItem, i);
                                replaced = true;
                                break;
                            }
                        }
                        if (replaced == false) pageBox.addItem(refreshedItem);
                    }
            
                    // Set the current page to what it was before refreshing
                    if (curPageItem != null)
                    {
                        pageBox.setSelectedItem(curPageItem);
            
                        // Update tooltip
                        String title = curPageItem.page.getTitle();
                        Vector args = new Vector();
                        args.add(title != null ? title : untitledTitle);
                        args.add(IdMapper.getInstance().lookup(curPageItem.page.session.first));
                        String tooltipText = Messages.format(pageBoxTooltip, args);
                        pageBox.setToolTipText(tooltipText);
                    }
            
                    repaint();
                }
            }
            
            pageBox.addItemListener(this);
        }
    }

    /**
     * Adds a page item to the combo box. The newly added item is inserted according to the
     * sort order as defined in the PageItem class. Does nothing if the page or its key is null.
     *
     * @param page    The page to add.
     */
    public void addPage(Page page)
    {
        synchronized (lock)
        {
            // Check arguments
            if (page == null || page.session == null) return;
            
            pageBox.removeItemListener(this);
                    
            // Remove empty item when first item is added to combo box
            // Always exist one empty item when there are zero items
            if (keyMap.isEmpty()) 
            {
                pageBox.removeItemAt(0);
            }
            
            PageItem toAddPageItem = (PageItem) keyMap.get(page.session);
            
            // A key that is already present keeps its existing item and position. The box is still
            // enabled.
            if (toAddPageItem == null)
            {
                toAddPageItem = new PageItem(page);
                keyMap.put(page.session, toAddPageItem);

                // Insert the item into the ordered list
                boolean replaced = false;
                int count = pageBox.getItemCount();
                for (int i = 0; i < count; i++)
                {
                    if (toAddPageItem.compareTo((PageItem) pageBox.getItemAt(i)) < 0)
                    {
                        pageBox.insertItemAt(toAddPageItem, i);
                        replaced = true;
                        break;
                    }
                }
                if (replaced == false) pageBox.addItem(toAddPageItem);
                
                // Remember to add ourselves as state change listener 
                if (toAddPageItem.page != null) toAddPageItem.page.addListener(this);
            }

            // Activate combo box
            pageBox.setEnabled(true);
            
            pageBox.addItemListener(this);
            
            updateButtons();
        }
    }

    /**
     * Sets the current page accoring to the supplied PageKey. If the supplied
     * key is null, the PageSelector will be cleared.
     *
     * @param toSetKey  A valid key or null.
     */
    public void setSelectedPage(Key toSetKey)
    {
        synchronized (lock)
        {
            if (toSetKey == null)
            {
                // Force combo box to be emtpy (no selected item) if there are no pages
                // to display
                if (pageBox.getItemCount() == 0)
                {
                    keyMap.clear();
                    pageBox.addItem(PageItem.EMPTY_ITEM);
                    if (OS.isBrushedMetal())
                    {
                    	// On the brushed metal look, the box is repainted at once instead of
                    	// waiting for a later repaint.
                    	pageBox.paintImmediately(new Rectangle(pageBox.getSize()));
                    }
                    
                    pageBox.setEnabled(false);
                }
                pageBox.setToolTipText(null);
            }
            else
            {    
                PageItem updateItem = (PageItem) keyMap.get(toSetKey);
    
                if (updateItem != null)
                {
                    // The item listener stays attached here, so selecting a page from code also
                    // fires PageChanged.
                    pageBox.setSelectedItem(updateItem);

                    // Update tooltip
                    String title = updateItem.page.getTitle();
                    Vector args = new Vector();
                    args.add(title != null ? title : untitledTitle);
                    args.add(IdMapper.getInstance().lookup(toSetKey.first));
                    String tooltipText = Messages.format(pageBoxTooltip, args);
                    
                    // Avoid thrashing if possible
                    if (tooltipText.equals(pageBox.getToolTipText()) == false)
                    {
                        pageBox.setToolTipText(tooltipText);
                        pageBox.repaint();
                    }                    
                }
                else
                {
                    // An unknown key is logged and leaves the selection unchanged.
                    System.err.println("PageSelector.setSelectedPageKey: PageItem not found for key: " + toSetKey);
                }
            }
        }
    }

    /**
     * Returns the key for the page that is being displayed or null if no
     * page is selected.
     *
     * @return The key of the selected page or null if no page is selected.
     **/
    public Key getSelectedPage()
    {
        synchronized (lock)
        {
            if (pageBox.getSelectedItem() == null) return null;
            // The lookup goes from item to key. The placeholder has no key, so it gives null.
            return (Key) keyMap.get(pageBox.getSelectedItem());
        }
    }    

    public void selectPreviousPage()
    {
        synchronized (lock)
        {
            Key prevKey = null;
            int count = pageBox.getItemCount();
            // Steps back one with wrap-around: with 5 items and index 0 the start is 4. The box
            // always holds at least the placeholder, so count is never zero.
            int cursor = (count + pageBox.getSelectedIndex() - 1) % count;
            // Walks backward past unavailable items. The current item is tried last, and if
            // nothing is available the selection is unchanged.
            for (int i = 0; i < count; i++)
            {
                PageItem tryItem = (PageItem) pageBox.getItemAt((count+cursor-i)%count);
                if (tryItem.isAvailable())
                {
                    prevKey = tryItem.page.session;
                    break;
                }
            }
            if (prevKey != null) setSelectedPage(prevKey);
        }
    }

    public void selectNextPage()
    {
        synchronized (lock)
        {
            Key nextKey = null;
            int count = pageBox.getItemCount();
            // Starts just after the current item with wrap-around. With no selection (index -1) it
            // starts at 0.
            int cursor = (pageBox.getSelectedIndex() + 1) % count;
            for (int i = 0; i < count; i++)
            {
                PageItem tryItem = (PageItem) pageBox.getItemAt((cursor+i) % count);
                if (tryItem.isAvailable())
                {
                    nextKey = tryItem.page.session;
                    break;
                }
                
            }
            if (nextKey != null) setSelectedPage(nextKey);
        }
    }

    // ------------------------------------------------------------

    /**
     * Adds the specified action listener to receive page flip action from this PageSelector.
     * If <code>listener</code> is <code>null</code> then no exception is thrown
     * and no action is performed.
     *
     * @param listener  Listener called when page is flipped.
     */
    public void addActionListener(ActionListener listener)
    {
        actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    /**
     * Removes the specified action listener so that it no longer receives action events
     * from this PageSelector.  If <code>listener</code> is <code>null</code> then
     * no exception is thrown and no action is performed.
     *
     * @param listener  Listener no longer called when page is flipped.
     */
    public void removeActionListener(ActionListener listener)
    {
        actionListener = AWTEventMulticaster.remove(actionListener, listener);
    }

    /**
     * Calls actionPerformed for all action listeners in the PageSelector's
     * list of action listeners.
     *
     * @param event  Action event causing page flip.
     */
    public void fireAction(ActionEvent event)
    {
        if(actionListener != null)
        {
            actionListener.actionPerformed(event);
        }
    }

    // ------------------------------------------------------------
    // ActionListener implementation
    // ------------------------------------------------------------

    /**
     * Implements <code>ActionListener</code>
     *
     * @param event     Action events.
     */
    public void actionPerformed(ActionEvent event)
    {
        ActionEvent toFire;
        
        // The buttons only fire requests to the listeners. Any change of page comes from them.
        if (event.getSource() == prevButton)
        {
            toFire = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "PreviousPage");
            fireAction(toFire);
        }
        else if (event.getSource() == nextButton)
        {
            toFire = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "NextPage");
            fireAction(toFire);
        }
    }

    public void itemStateChanged(ItemEvent e)
    {
        ActionEvent toFire = null;

        // Each selection change fires both deselect and select events. Ignoring the deselect fires
        // one PageChanged per change.
        if (e.getStateChange() == ItemEvent.DESELECTED) return;
        
        Object selected = pageBox.getSelectedItem();
        if (selected instanceof PageItem)
        {
            PageItem pageItem = (PageItem) pageBox.getSelectedItem();
            
            if (pageItem == null && pageItem != PageItem.EMPTY_ITEM) return;
            
            Key key = (Key) keyMap.get(pageItem);
            
            // Only items that have a key fire PageChanged, so selecting the placeholder is silent.
            if (key != null)
            {
                toFire = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "PageChanged");
                if (toFire != null) fireAction(toFire);
            }
        }
        else if (selected instanceof String)
        {
        }
    }
    
    /**
     * Calls hidePopup on the page drop down control if it is valid.
     */
    public void hidePopup() 
    {
        if (pageBox != null) pageBox.hidePopup();
    }
    
    public void onPageUpdated(Page page)
    {
        if (page.getState() == 2)
        {
            pageBox.repaint();
        }
        // Availability may have changed, so the buttons are recomputed on every update.
        updateButtons();
    }
    
    private void updateButtons()
    {
        synchronized (lock)
        {
            int count = pageBox.getItemCount();
            int available = 0;
            for (int i = 0; i < count; i++)
            {
                if (((PageItem) pageBox.getItemAt(i)).isAvailable()) available++;
            }
            // With fewer than two available pages there is nothing to flip to, so both buttons are
            // disabled.
            if (available >= 2)
            {
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
            }
            else
            {
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
            }            
        }
    }

    // ------------------------------------------------------------
    /**
     * For testing only.
     */
    public static void main(String [] args)
    {
        JFrame f = new JFrame("pageBar test");
        f.getContentPane().add(new PageSelector(null));
        f.pack();
        f.setVisible(true);
    }
}
