/*
 * Wraps the mMixer native library as a lazily created singleton. It lists audio input and output
 * devices and their channels, reports default and current selections, and reads or sets
 * per-channel gain. getDebugInfo builds an indented text report of every device and channel: *
 * marks the current one, [default] the default, and gain appears in parentheses. toString returns
 * that report. diag, run from main, steps each channel's gain through 255, 0 and 127 and then
 * restores it.
 */
package prineto.nativeinterface;

public final class MixerControlNative {

	static {
		// No try/catch here, so if the library fails to load, class initialization fails and every
		// later use of the class throws.
		System.loadLibrary("mMixer");
	}
	
	/**
	 * Private, so instances come only from getMixer.
	 */
	private MixerControlNative() {
	}

	private static MixerControlNative mixerControl = null;

	/**
	 * Synchronized, so concurrent first calls create a single instance. The instance holds no
	 * fields; all data comes from native calls.
	 */
	public final static synchronized MixerControlNative getMixer() {
		if (mixerControl == null)
			mixerControl = new MixerControlNative();
		return mixerControl;
	}

	/**
	 * @return the number of input devices
	 */
	public native final int getNrOfInputDevices();

	/**
	 * @return the number of input channels for the given input device
	 */
	public native final int getNrOfInputChannels(int deviceIndex);

	/**
	 * @return the number of output devices
	 */
	public native final int getNrOfOutputDevices();

	/**
	 * @return the number of output channels for the given output device
	 */
	public native final int getNrOfOutputChannels(int deviceIndex);

	/**
	 * @return the name of the called input device
	 */
	public native final String getInputDeviceName(int deviceId);

	/**
	 * @return the name of the called input channel
	 */
	public native final String getInputChannelName(int deviceId, int channelId);

	/**
	 * @return the name of the called output device
	 */
	public native final String getOutputDeviceName(int deviceId);

	/**
	 * @return the name of the called output channel
	 */
	public native final String getOutputChannelName(int deviceId, int channelId);

	/**
	 * These return device or channel ids; the name, gain and channel methods take those ids, not
	 * positions in the arrays.
	 */
	public native final int[] getInputDevices();

	public native final int[] getInputChannels(int id);

	public native final int[] getOutputDevices();

	public native final int[] getOutputChannels(int id);

	public native final void setInputDevice(int device);

	public native final void setInputChannel(int recorderId);

	public native final void setOutputDevice(int device);

	public native final void setOutputChannel(int playerId);

	public native final int getDefaultInputDevice();

	public native final int getDefaultInputChannel(int deviceId);

	public native final int getDefaultOutputDevice();

	public native final int getDefaultOutputChannel(int deviceId);

	public native final int getCurrentInputDevice();

	public native final int getCurrentInputChannel();

	public native final int getCurrentOutputDevice();

	public native final int getCurrentOutputChannel();

	public native final void setInputGain(int line,int channel, int value);

	public native final int getInputGain(int line,int channel);

	public native final void setOutputGain(int line, int channel, int value);

	public native final int getOutputGain(int line, int channel);

	/**
	 * Writes nothing when sb is null. indend prefixes every line so the report can nest inside a
	 * larger one.
	 */
	public final void getDebugInfo(StringBuffer sb, String indend) {
		if (sb == null)
			return;
		sb.append('\n');
		sb.append(indend);
		sb.append("INPUT DEVICES\n");
		int[] iDev = getInputDevices();
		// Devices are numbered by position. For ids [3, 7] with current 7 and default 3, this
		// prints "   0. <name> [default]" and "   1. <name> * ".
		for (int i = 0; i < iDev.length; i++) {
			sb.append(indend);
			sb.append("   ");
			sb.append(i);
			sb.append(". ");
			sb.append(getInputDeviceName(iDev[i]));
			// The current and default input device are read again for each device; the output
			// section reads its default once before the loop.
			if (getCurrentInputDevice() == iDev[i])
				sb.append(" * ");
			if (getDefaultInputDevice() == iDev[i])
				sb.append(" [default]");
			sb.append('\n');
			final int[] inC = getInputChannels(iDev[i]);
			final int defC = getDefaultInputChannel(iDev[i]);
			// The current channel is one value, not per device, so a channel id shared by two
			// devices gets * under both.
			final int curC = getCurrentInputChannel();
			for (int j = 0; j < inC.length; j++) {
				sb.append(indend);
				sb.append("      ");
				sb.append(j);
				sb.append(". ");
				sb.append(getInputChannelName(iDev[i], inC[j]));
				if (curC == inC[j])
					sb.append(" * ");
				sb.append(" (");
				sb.append(getInputGain(iDev[i], inC[j]));
				sb.append(')');
				if (defC == inC[j])
					sb.append(" [default]");
				sb.append('\n');
			}
		}
		sb.append('\n');
		sb.append(indend);
		sb.append("OUTPUT DEVICES\n");
		iDev = getOutputDevices();
		final int defD = getDefaultOutputDevice();
		for (int i = 0; i < iDev.length; i++) {
			sb.append(indend);
			sb.append("   ");
			sb.append(i);
			sb.append(". ");
			sb.append(getOutputDeviceName(iDev[i]));
			if (getCurrentOutputDevice() == iDev[i])
				sb.append(" * ");
			if (defD == iDev[i])
				sb.append(" [default]");
			sb.append('\n');
			final int[] outC = getOutputChannels(iDev[i]);
			final int defC = getDefaultOutputChannel(iDev[i]);
			final int curC = getCurrentOutputChannel();
			for (int j = 0; j < outC.length; j++) {
				sb.append(indend);
				sb.append("      ");
				// Output channels print their id where input channels print their position j.
				sb.append(outC[j]);
				sb.append(". ");
				sb.append(getOutputChannelName(iDev[i], outC[j]));
				if (curC == outC[j])
					sb.append(" * ");
				sb.append(" (");
				sb.append(getOutputGain(iDev[i], outC[j]));
				sb.append(')');
				if (defC == outC[j])
					sb.append(" [default]");
				sb.append('\n');
			}
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		getDebugInfo(sb, "");
		return sb.toString();
	}

	/**
	 * Each channel takes about 2 s: four 500 ms waits around three test gains and the restore.
	 */
	public void diag() {
		final int wait = 500;
		try {
			final int[] outputDevices = getOutputDevices();
			for (int i = 0; i < outputDevices.length; i++) {
				System.err.println(" OUT: " + getOutputDeviceName(outputDevices[i]));
				final int[] outC = getOutputChannels(outputDevices[i]);
				for (int j = 0; j < outC.length; j++) {
					System.err.println("\t" + getOutputChannelName(outputDevices[i], outC[j]));
					// The original gain is saved first so it can be put back. Any exception,
					// including InterruptedException from sleep, ends the whole run and leaves
					// that channel at the last gain set.
					final int gain = getOutputGain(outputDevices[i], outC[j]);
					Thread.sleep(wait);
					setOutputGain(outputDevices[i], outC[j], 255);
					Thread.sleep(wait);
					setOutputGain(outputDevices[i], outC[j], 0);
					Thread.sleep(wait);
					setOutputGain(outputDevices[i], outC[j], 127);
					Thread.sleep(wait);
					setOutputGain(outputDevices[i], outC[j], gain);
				}
			}
			final int[] inputDevices = getInputDevices();
			for (int i = 0; i < inputDevices.length; i++) {
				System.err.println(" IN: " + getInputDeviceName(inputDevices[i]));
				final int[] inC = getInputChannels(inputDevices[i]);
				for (int j = 0; j < inC.length; j++) {
					System.err.println("\t" + getInputChannelName(inputDevices[i], inC[j]));
					final int gain = getInputGain(inputDevices[i], inC[j]);
					Thread.sleep(wait);
					setInputGain(inputDevices[i], inC[j], 255);
					Thread.sleep(wait);
					setInputGain(inputDevices[i], inC[j], 0);
					Thread.sleep(wait);
					setInputGain(inputDevices[i], inC[j], 127);
					Thread.sleep(wait);
					setInputGain(inputDevices[i], inC[j], gain);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {
			getMixer().diag();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
