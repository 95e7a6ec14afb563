package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.net.ProtocolException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list of scopes from which the user selects one.
 *
 * It can also give a copy of the source session description with
 * random multicast groups for the selected scope, 
 * or null if none could be resolved.
 **/
public class ScopePanel
	extends JPanel
	implements ListSelectionListener, ComponentSource 
{

	private static final boolean ENABLE_BORDER = true;
	/**
	 * The bundle lookup runs once, when the class is initialized.
	 */
	private static final String BORDER_HEADER = Messages.getBundle().getString("scopeBorderHeader");
	
	// Scope list
	public JList list;
	
	public String items[];
	
	public MtpClient groupProvider;
	
	public SessionDescription sourceUrl;
	
	public SessionDescription resultScope;
	
	
	/**
	 * resolved holds the last result and computed marks it as current. The setters and selection
	 * changes clear computed so the next resolve() recomputes.
	 */
	private boolean resolved;
	
	private boolean computed;
	
	
	
	public ScopePanel(String[] items) {
		
		this.items = items;
		buildUi();
		// The listener is registered after buildUi() because that is where list is created.
		list.addListSelectionListener(this);
	}
	
	
	
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		list.setEnabled(enabled);
	}
	
	
	
	public void setItems(String[] items) {
		this.items = items;
		list.setListData(items);
	}
	
	
	
	public void setGroupProvider(MtpClient groupProvider) {
		this.groupProvider = groupProvider;
		computed = false;
	}
	
	
	
	public void setSourceUrl(SessionDescription sourceUrl) {
		this.sourceUrl = sourceUrl;
		computed = false;
	}
	
	
	
	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}
	
	
	
	public String getSelectedItem() {
		return (String) list.getSelectedValue();
	}
	
	
	
	/**
	 * Provides the scope selected by the user.
	 *
	 * @return  scope selected, or null if it could not be resolved
	 *
	 * 
	 **/
	public SessionDescription getResolvedScope() {
		if (resolve()) {
			return resultScope;
		} else {
			return null;
		}
	}
	
	
	
	/**
	 * Invalidates the resolved scope and notifies the listeners.
	 *
	 **/
	public void valueChanged(ListSelectionEvent e) {
		computed = false;
		// resolve() runs inside this selection callback, so listeners receive the new validity in
		// the event, and the group requests happen here.
		fireEvent(new EditEvent(this, 0, 
				null, resolve()));
	}
	
	
	
	public void setBusy(boolean busy) {
	}
	
	
	
	public Component asComponent() {
		return this;
	}
	
	
	
	/**
	 * 
	 * Resolves the selected scope into a copy of the source description
	 * whose media use random groups from the group provider.
	 *
	 **/
	public boolean resolve() {
		
		// The result is cached: repeated calls return the same resultScope and request no new
		// groups until computed is cleared.
		if (!computed) {
			
			String selected = getSelectedItem();

			// If any input is missing, the result is false. resultScope keeps its old value, but
			// getResolvedScope() returns null.
			if (selected == null || sourceUrl == null || (groupProvider == null)) {	
				
				resolved = false;
				
			} else {
				
				SessionDescription copy = null;
				try {
					// Copying by reparsing the source's string form means the edits below never
					// touch sourceUrl.
					copy = new SessionDescription(sourceUrl.toString());
				} catch (ProtocolException exc) {
					resolved = false;
				}
				
				if (copy != null) {
					resolved = true;
					
					// The "[R]" prefix is added only once; a description that already starts with
					// it is left unchanged.
					if (!copy.information.startsWith("[R]"))
						copy.information = "[R] " + copy.information;
					
					// resultScope is set before the media loop. A failed group request nulls it
					// and stops the loop, but media already changed stay changed on the copy.
					resultScope = copy;
					
					// set media descriptions
					MediaDescription2 scopeDefnMedia;
					MediaDescription2[] media = copy.media;
					String address;
					int pos1, pos2;
					for (int i = 0; i < media.length; i++) {
						scopeDefnMedia = media[i];

						// Each media description gets its own random group for the selected scope.
						address = groupProvider.getRandomGroup( false, selected);
						if ( address == null){
							resolved = false;
							resultScope = null;
							
							System.err.println("Error when requesting random group.");
							break; 
						}
						
						// address/port/count
						pos1 = address.indexOf('/');
						pos2 = address.lastIndexOf('/');
						
						scopeDefnMedia.setAddress(address.substring(0, pos1).trim());
						
							
						scopeDefnMedia.setPort(address.substring(pos1+1, pos2).trim());
						
						
						scopeDefnMedia.setAddressCount(address.substring(pos2+1).trim());
					}
				}
			}
			
			computed = true;
		}
		
		return resolved;
	}
	
	
	
	/**
	 * Activates the specified listener to receive
	 * <i>EditEvent</i> messages from the <i>ScopePanel</i>.
	 *
	 * @param l the listener to be added
	 */
	public void addListener(EditListener l) {
		
		// The list is created on the first registration. Registering the same listener again has
		// no effect.
		if (listeners == null)
			listeners = new Vector();
		
		if (!listeners.contains(l))
			listeners.addElement(l);
	}
	
	
	
	public void removeListener(EditListener l) {
		if (listeners != null)
			listeners.removeElement(l);
	}
	
	
	
	/**
	 * Relay change event to each registered listener.
	 *
	 */
	public void fireEvent(EditEvent event) {
		
		// Ensure
		if (listeners == null)
			return;
		
		// Relay
		for (int i = 0; i < listeners.size(); i++) {
			((EditListener) listeners.elementAt(i)).onEdit(event);
		}
	}
	
	
	
	/**
	 * Build the user interface.
	 */
	private void buildUi() {
		
		if (ENABLE_BORDER) {
			setBorder(BorderFactory.createTitledBorder(BORDER_HEADER));
		}
		
		list = new JList();
		if (items != null)
			list.setListData(items);
		// Single selection, so getSelectedItem() names exactly one scope.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane listScroller = new JScrollPane(list);
		
		this.setLayout(new BorderLayout());
		
		this.add(listScroller, BorderLayout.CENTER);
	}
	
	
	
	/**
	 * Stays null until the first addListener; fireEvent and removeListener check for that.
	 */
	public Vector listeners;
}
