/*
 * Window that shows bandwidth figures for one named session. The constructor places a worst-case
 * receiver label at the top, a horizontal bar graph in the middle and a ten-row grid of label and
 * value pairs at the bottom. Most BandwidthListener setters write one value label as "N bps".
 * setScale keeps a running average of every fraction it receives, shows it as a percentage and
 * drives the bar with the latest sample. reset blanks the shown values but leaves the running
 * totals alone.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class BandwidthInfoFrame extends BaseFrame implements BandwidthListener {

   public JLabel averageRateLabel;
   public JLabel averageRateValue;
   public JLabel worstCaseLabel;
   public JLabel extraLabel;

   public JLabel sessionBwLimitLabel;
   public JLabel sessionBwLimitValue;
   public JLabel bwLeftLabel;
   public JLabel bwLeftValue;
   public JLabel shareBwLimitLabel;
   public JLabel shareBwLimitValue;
   public JLabel uplinkBwLimitLabel;
   public JLabel uplinkBwLimitValue;
   public JLabel desiredBwLabel;
   public JLabel desiredBwValue;
   public JLabel ccBwLimitLabel;
   public JLabel ccBwLimitValue;
   public JLabel srmBwUsedLabel;
   public JLabel srmBwUsedValue;
   public JLabel allowedBwLabel;
   public JLabel allowedBwValue;
   public JLabel myBwLabel;
   public JLabel myBwValue;

   public BarGraph bwBar;

   /**
    * Running sum and count of every value passed to setScale; zeroed only in the constructor and
    * not by reset, so the average covers the frame's whole lifetime.
    */
   public double totalRate;
   public double sampleCount;

   /**
    * Used in the window title and as the session argument to Formatter.lookupName.
    */
   public String sessionName;

   public BandwidthInfoFrame(String s) {
      System.out.println("new BWInfoGUI(" + s + ")");
      sessionName = s;
      setTitle(s + " bw management info");
      setResizable(false);
      setSize(new Dimension(400, 200));
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());
      JPanel jpanel = new JPanel();
      contentPane.add(jpanel, "South");
      // Ten rows by two columns hold the ten label and value pairs added below, label on the left,
      // in the order they are added.
      jpanel.setLayout(new GridLayout(10, 2));
      worstCaseLabel = new JLabel("No reports received");
      contentPane.add(worstCaseLabel, "North");
      // 50 cells of 5 by 10 pixels with a 1-pixel gap; orientation 0 is BarGraph.HORIZONTAL and
      // autoFit is off.
      bwBar = new BarGraph(50, 5, 10, 1, 0);
      // With no red cells and the default blue fraction of zero, every lit cell is green.
      bwBar.setRedFraction(0.0);
      contentPane.add(bwBar, "Center");
      averageRateLabel =
	 new JLabel("Average send rate for all packets: ");
      averageRateValue = new JLabel(" ");
      jpanel.add(averageRateLabel);
      jpanel.add(averageRateValue);
      sessionBwLimitLabel = new JLabel("Session BW Limit:");
      sessionBwLimitValue = new JLabel(" ");
      jpanel.add(sessionBwLimitLabel);
      jpanel.add(sessionBwLimitValue);
      bwLeftLabel = new JLabel("BW left for me:");
      bwLeftValue = new JLabel(" ");
      jpanel.add(bwLeftLabel);
      jpanel.add(bwLeftValue);
      shareBwLimitLabel = new JLabel("Share BW Limit:");
      shareBwLimitValue = new JLabel(" ");
      jpanel.add(shareBwLimitLabel);
      jpanel.add(shareBwLimitValue);
      uplinkBwLimitLabel = new JLabel("Uplink BW Limit:");
      uplinkBwLimitValue = new JLabel(" ");
      jpanel.add(uplinkBwLimitLabel);
      jpanel.add(uplinkBwLimitValue);
      desiredBwLabel = new JLabel("Desired BW:");
      desiredBwValue = new JLabel(" ");
      jpanel.add(desiredBwLabel);
      jpanel.add(desiredBwValue);
      ccBwLimitLabel = new JLabel("CC BW Limit:");
      ccBwLimitValue = new JLabel(" ");
      jpanel.add(ccBwLimitLabel);
      jpanel.add(ccBwLimitValue);
      srmBwUsedLabel = new JLabel("SRM BW used by me:");
      srmBwUsedValue = new JLabel(" ");
      jpanel.add(srmBwUsedLabel);
      jpanel.add(srmBwUsedValue);
      allowedBwLabel = new JLabel("Allowed BW:");
      allowedBwValue = new JLabel(" ");
      jpanel.add(allowedBwLabel);
      jpanel.add(allowedBwValue);
      myBwLabel = new JLabel("My BW:");
      myBwValue = new JLabel(" ");
      jpanel.add(myBwLabel);
      jpanel.add(myBwValue);
      totalRate = 0.0;
      sampleCount = 0.0;
      // pack replaces the 400 by 200 size set earlier with the layout's preferred size.
      pack();
   }

   /**
    * Clears the display only; totalRate and sampleCount keep accumulating, so the next average
    * still includes earlier samples.
    */
   public void reset() {
      worstCaseLabel.setText("No reports received");
      bwBar.setLevel(0);
      averageRateValue.setText(" ");
      sessionBwLimitValue.setText(" ");
      bwLeftValue.setText(" ");
      shareBwLimitValue.setText(" ");
      uplinkBwLimitValue.setText(" ");
      desiredBwValue.setText(" ");
      ccBwLimitValue.setText(" ");
      srmBwUsedValue.setText(" ");
      allowedBwValue.setText(" ");
      myBwValue.setText(" ");
   }

   public void setRate(int i) {
      String s = new String();
      Integer integer = new Integer(i);
      // The receiver id is boxed and resolved to a display name for this session.
      s = Formatter.lookupName(integer, sessionName, true);
      worstCaseLabel.setText("Worst-case receiver: " + s);
   }

   /**
    * d is a fraction. The average is truncated to two decimals of a percent: samples 0.5 and 0.25
    * average 0.375, times 10000 is 3750, the int cast keeps 3750, divided by 100 gives "37.5%".
    */
   public void setScale(double d) {
      totalRate += d;
      sampleCount++;
      double d1 = totalRate / sampleCount;
      d1 *= 10000D;
      Double double1 = new Double((int) d1);
      d1 = double1.doubleValue();
      d1 /= 100D;
      double1 = new Double(d1);
      averageRateValue.setText(double1.toString() + "%");
      // The bar shows the latest sample, not the average.
      updateBar(d);
   }

   private void updateBar(double d) {
      // Maps the fraction onto the bar's 0 to 255 scale: 0.5 gives 127, and values above 1 are
      // clipped to 255 inside setLevel.
      int i = (int) (d * 255D);

      bwBar.setLevel(i);
   }

   public void setDefaultBandwidth(int i) {
      sessionBwLimitValue.setText(i + " bps");
   }

   public void setOtherRate(int i) {
      bwLeftValue.setText(i + " bps");
   }

   public void setPerStreamShare(int i) {
      shareBwLimitValue.setText(i + " bps");
   }

   public void setMaxAllowed(int i) {
      uplinkBwLimitValue.setText(i + " bps");
   }

   public void setPriorityLimit(int i) {
      desiredBwValue.setText(i + " bps");
   }

   public void setCcRate(int i) {
      ccBwLimitValue.setText(i + " bps");
   }

   public void setOwnOutRate(int i) {
      srmBwUsedValue.setText(i + " bps");
   }

   public void setAllocated(int i) {
      allowedBwValue.setText(i + " bps");
   }

   public void setPrimaryRate(int i) {
      myBwValue.setText(i + " bps");
   }

   /**
    * Builds a frame titled "Test bw management info" and prints the construction line.
    */
   public static void main(String args[]) {
      BandwidthInfoFrame bandwidthinfoframe =
	 new BandwidthInfoFrame("Test");
   }
}
