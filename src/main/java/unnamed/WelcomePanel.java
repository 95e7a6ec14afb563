/*
 * Shows a fixed welcome screen: a wrapped, read-only text area with a heading and body, a column
 * of five item labels, and a footer label with the continue text. All strings are loaded once from
 * the message bundle when the class loads. The constructor calls layoutComponents, which creates
 * the three sub-panels, fills each one, and stacks them in a single column. The ComponentSource
 * methods report the panel as always available and enabled, and they ignore activation, enabling
 * and listener calls.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Presents brief information about the tool.
 */
public class WelcomePanel extends JPanel implements ComponentSource
{

   //~ Static fields ...........................................................

   private static final String HEAD_TEXT;
   private static final String BODY_TEXT;
   private static final String CONTINUE_TEXT;
   /**
    * The static block fills the five entries in order, and layoutItemsPanel makes one label per
    * entry, so this length sets how many labels appear.
    */
   private static final String[] itemTexts = new String[5];

   //~ Instance fields .........................................................

   private JPanel headPanel;
   private JPanel itemsPanel;
   private JPanel footerPanel;

   //~ Static initializers .....................................................

   static
   {
      // Runs once at class load; a missing key makes getString throw, which fails class
      // initialization, so no panel can be built.
      ResourceBundle bundle = Messages.getBundle();

      HEAD_TEXT = bundle.getString("welcomeTextHead");
      BODY_TEXT = bundle.getString("welcomeTextBody");
      CONTINUE_TEXT = bundle.getString("welcomeTextContinue");

      itemTexts[0] = bundle.getString("welcomeItemIdentity");
      itemTexts[1] = bundle.getString("welcomeItemNetwork");
      itemTexts[2] = bundle.getString("welcomeItemVideo");
      itemTexts[3] = bundle.getString("welcomeItemAudio");
      itemTexts[4] = bundle.getString("welcomeItemOther");
   }

   //~ Constructors ............................................................

   /**
    * Create a new panel.
    */
   public WelcomePanel()
   {
      super();

      layoutComponents();
   }

   //~ Methods .................................................................

   /**
    * Lays out the head, items and footer panels.
    */
   public void layoutComponents()
   {
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();

      // These must exist before the layoutHeadPanel, layoutItemsPanel and layoutFooterPanel calls
      // below, which set layouts on these fields and add children to them.
      headPanel = new JPanel();
      itemsPanel = new JPanel();
      footerPanel = new JPanel();

      setLayout(layout);

      layoutHeadPanel();
      layoutItemsPanel();
      layoutFooterPanel();

      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.insets = new Insets(5, 5, 0, 5);
      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      layout.setConstraints(headPanel, constraints);
      add(headPanel);

      // RELATIVE puts the items panel and then the footer each in the row after the previous
      // component. setConstraints stores a copy, so reusing and changing one constraints object
      // here does not alter the head panel's settings.
      constraints.gridy = GridBagConstraints.RELATIVE;
      constraints.insets = new Insets(0, 0, 0, 0);
      layout.setConstraints(itemsPanel, constraints);
      add(itemsPanel);

      constraints.anchor = GridBagConstraints.SOUTHWEST;
      // Only the footer has weighty 1.0, so it takes all spare height and keeps the head and items
      // rows at their natural height. With weightx 1.0 and BOTH fill, it also spans the full
      // width.
      constraints.weighty = 1.0;
      constraints.weightx = 1.0;
      constraints.insets = new Insets(0, 5, 5, 5);
      constraints.fill = GridBagConstraints.BOTH;
      layout.setConstraints(footerPanel, constraints);
      add(footerPanel);
   }

   private void layoutHeadPanel()
   {
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      JTextArea textArea;

      headPanel.setLayout(layout);

      textArea = TextAreaFactory.createTextArea();
      textArea.setFont(StartupWizard.plainFont);
      // Matching the panel background makes the text area look like plain wrapped text rather than
      // an input field.
      textArea.setBackground(getBackground());
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setEditable(false);
      textArea.append(HEAD_TEXT);
      // The heading and body are appended with no separator, so any break between them has to come
      // from the bundle strings.
      textArea.append(BODY_TEXT);

      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      layout.setConstraints(textArea, constraints);
      headPanel.add(textArea);
   }

   private void layoutItemsPanel()
   {
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      JLabel[] labels = new JLabel[itemTexts.length];

      itemsPanel.setLayout(layout);

      for (int i = 0; i < itemTexts.length; i++)
      {
         labels[i] = new JLabel();
         labels[i].setFont(StartupWizard.plainFont);
         labels[i].setForeground(Color.black);
         labels[i].setText(itemTexts[i]);
      }

      // All labels share these settings and differ only in the weighty set in the loop below.
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.gridx = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.gridy = GridBagConstraints.RELATIVE;

      for (int i = 0; i < itemTexts.length; i++)
      {
         // Only the last row gets weighty 1.0, so any spare height in the items panel goes to that
         // row and the earlier labels stay packed together.
         if (i == itemTexts.length - 1)
         {
            constraints.weighty = 1.0;
         }

         layout.setConstraints(labels[i], constraints);
         itemsPanel.add(labels[i]);
      }
   }

   private void layoutFooterPanel()
   {
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      JLabel label = new JLabel();

      footerPanel.setLayout(layout);

      label.setFont(StartupWizard.plainFont);
      label.setForeground(Color.black);
      label.setText(CONTINUE_TEXT);

      // With both weights at 1.0, the label's cell fills the footer panel, and SOUTHWEST pins the
      // text to the lower-left corner.
      constraints.anchor = GridBagConstraints.SOUTHWEST;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      layout.setConstraints(label, constraints);
      footerPanel.add(label);
   }

   // -------------------- Component source --------------------
   // -- Methods --

   public Component getComponent()
   {
      // The wizard receives the panel itself as its component.
      return this;
   }

   public boolean isAvailable()
   {
      return true;
   }

   /**
    * This method and the enabling and listener methods below are empty, so calling them has no
    * effect on the panel.
    */
   public void setActive(boolean active)
   {
   }

   public void setEnabled(boolean enable)
   {
   }

   public boolean isEnabled()
   {
      return true;
   }

   public void addListener(EditListener listener)
   {
   }

   public void removeListener(EditListener listener)
   {
   }

   //~ Main ....................................................................

   /**
    *   Test method.
    */
   public static void main(String[] args)
   {
      JFrame frame = new JFrame("Test of WelcomePanel");
      WelcomePanel panel = new WelcomePanel();

      frame.getContentPane().add(panel);
      // pack sizes the frame to the panel's preferred size, which comes from the three stacked
      // sub-panels.
      frame.pack();
      frame.setVisible(true);
   }
}
