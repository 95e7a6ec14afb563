package unnamed;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import prineto.util.OS;

/**
 * Utility functions to display copyright notices
 *
 */
public class CopyrightNotice {

    /**
     * Starts with a newline so the application name that getCopyrightText puts in front of every
     * notice sits on its own line above the vendor lines.
     */
    public final static String vendorHeader = "\n"
	+ "Copyright (c)1998-2007 Vendorco AB,\n"
	+ "www.vendorco.example\n"
	+ "All rights reserved.\n\n";

    public final static String regentsCopyright = "Copyright (c) 1991-1995 Regents of the University of California.\n";

    public final static String tuBerlinCopyright = "Copyright 1992, 1993, 1994 by Pat Moe and Chris Loe, Technische Universitaet Berlin\n";

    public final static String berkeleyCredits = "\nThis product includes software developed by the University of California, Berkeley and the\nNetwork Research Group at LawrenceBerkeley Laboratory.\n\nThis software is based in part on the work of the Independent JPEG Group.\n\n";

    public final static String xeroxCopyright = "Copyright (c) 1992 Xerox Corporation\n";

    // Licensed text from GIPS
    public final static String gipsNotice = "GIPS, the GIPS Logo, SoundWare, iLBC, iPCM, VoiceEngine, and all GIPS-based trademarks and logos are\n"
	+ "trademarks of Global IP Sound AB, and may be registered in the United States and other countries.\n"
	+ "Patents and Patents Pending, Global IP Sound AB.\n"
	+ "Portions Copyright \u00a9 1999-2006, Global IP Sound AB.\n\n";

    public final static String avcLicense = "This product is licensed under the AVC patent portfolio license for the personal and\n"
	+ "non-commercial use of a consumer to (i) encode video in compliance with the AVC standard\n"
	+ "(AVC VIDEO) and/or (ii) decode AVC video that was encoded by a consumer engaged in a personal\n"
	+ "and non-commercial activity and/or was obtained from a video provider licensed to provide AVC\n"
	+ "video. No license is granted or shall be implied for any other use. Additional information may\n"
	+ "be obtained from MPEG LA, L.L.C. See http://www.mpegla.com\n\n"; 

    public final static String dtsThanks = "Vendorco wishes to thank DTS at Apple for their contribution.\n\n";

    public final static String copyright1996 = "Copyright (c) 1996 Sam Doe\n"
	+ "Copyright (c) 1996 Lee Roe (University College London)\n";

    public final static String copyright1997 = "Copyright (c) 1997 Regents of Kim Poe, kim@university.example\n";

    public final static String osxvncCredits = "This product includes: OSXvnc - VNC server for Mac OS X\n"
	+ "Copyright (c) 2002-2003 Redstone Software\n"
	+ "Copyright (c) 2002 Jo Hoe\n"
	+ "Copyright (c) 2001 Dana Voe\n"
	+ "See also http://www.redstonesoftware.com/osxvnc\n\n";

    public final static String vncWin32Credits = "This product includes: VNC 4 - VNC Server for Win32\n"
	+ "Copyright (c) 2002-2004 RealVNC Ltd.\n\n";

    public final static String x11vncCredits = "This product includes: x11vnc - VNC server for real X displays\n"
	+ "See also http://www.author.example/x11vnc/index.html\n\n";

    public final static String installDirNotice = "More detailed copyright and license information can be found in the installation directory.\n";

    /**
     * Each block ends in one or more newlines, so the blocks can be chained in any order without
     * running together; changing a block changes every notice that includes it.
     */
    public final static String linuxNotice = vendorHeader
	+ gipsNotice
	+ avcLicense
	+ copyright1997
	+ regentsCopyright
	+ tuBerlinCopyright
	+ xeroxCopyright
	+ berkeleyCredits
	+ x11vncCredits
	+ installDirNotice
	;

    public final static String solarisNotice = vendorHeader
	+ gipsNotice
	+ avcLicense
	+ regentsCopyright
	+ tuBerlinCopyright
	+ xeroxCopyright
	+ berkeleyCredits
	+ installDirNotice
	;

    public final static String windowsNotice = vendorHeader
	+ gipsNotice
	+ avcLicense
	+ copyright1996
	+ regentsCopyright
	+ tuBerlinCopyright
	+ xeroxCopyright
	+ berkeleyCredits
	+ vncWin32Credits
	+ installDirNotice
	;

    public final static String macNotice = vendorHeader
	+ gipsNotice
	+ avcLicense
	+ regentsCopyright
	+ tuBerlinCopyright
	+ xeroxCopyright
	+ berkeleyCredits
	+ dtsThanks
	+ osxvncCredits
	+ installDirNotice
	;

    /**
     * Fallback notice: it carries both the 1996 and the 1997 blocks, which the Windows and Linux
     * notices each include only one of.
     */
    public final static String unknownOsNotice = vendorHeader
	+ gipsNotice
	+ avcLicense
	+ copyright1996
	+ copyright1997
	+ regentsCopyright
	+ tuBerlinCopyright
	+ xeroxCopyright
	+ berkeleyCredits
	+ installDirNotice
	;

    /**
     * Not part of any per-OS notice; its two leading newlines separate it from whatever text is
     * placed before it.
     */
    public final static String bsdLicense = "\n\n" 
	+ "Redistribution and use in source and binary forms, with or without\n"
	+ "modification, are permitted provided that the following conditions\n"
	+ "are met:\n"
	+ "1. Redistributions of source code must retain the above copyright\n"
	+ "   notice, this list of conditions and the following disclaimer.\n"
	+ "2. Redistributions in binary form must reproduce the above copyright\n"
	+ "   notice, this list of conditions and the following disclaimer in the\n"
	+ "   documentation and/or other materials provided with the distribution.\n"
	+ "3. The name of the author may not be used to endorse or promote products\n"
	+ "   derived from this software without specific prior written permission.\n\n"
	+ "THIS SOFTWARE IS PROVIDED BY THE AUTHOR `AS IS'' AND ANY EXPRESS OR\n"
	+ "IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED\n"
	+ "WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE\n"
	+ "DISCLAIMED.  IN NO EVENT SHALL THE AUTHOR BE LIABLE FOR ANY DIRECT,\n"
	+ "INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES\n"
	+ "(INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR\n"
	+ "SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION)\n"
	+ "HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT,\n"
	+ "STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN\n"
	+ "ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE\n"
	+ "POSSIBILITY OF SUCH DAMAGE.\n";

    /// Implementation

    private static final boolean enabled = false;
    /**
     * May stay null. JOptionPane then draws its standard icon for INFORMATION_MESSAGE.
     */
    private ImageIcon icon = null;
    /**
     * Both constructors overwrite this default, even when the caller passes null.
     */
    private String appName = "application";

    public CopyrightNotice(String appName) {
	// Delegates with a null icon, so the dialog falls back to the standard information icon.
	this(appName, null);
    }

    public CopyrightNotice(String appName, ImageIcon icon) {

	this.appName = appName;
	this.icon = icon;
    }

    /**
     * Builds the text anew on each call and caches nothing. For example, appName "Viewer" on Linux
     * gives "Viewer" followed by a newline and then the Linux notice.
     */
    public String getCopyrightText() {

	String text;

	// The checks run in a fixed order and the first match wins, so a platform matched by more than
	// one OS test gets the earlier notice.
	if (OS.isLinux()) {
	    text = appName + linuxNotice;
	} else if (OS.isSolaris()) {
	    text = appName + solarisNotice;
	} else if (OS.isWindows()) {
	    text = appName + windowsNotice;
	} else if (OS.isMacintosh()) {
	    text = appName + macNotice;
	} else {
	    // An unrecognized platform is reported on standard error and still gets the generic
	    // notice, so this method always returns text.
	    System.err.println("Copyright, unknown OS: " + OS.getOS());
	    text = appName + unknownOsNotice;
	}

	return text;
    }

   /** 
    * Shows a dialog box displaying the copyright notices for
    * this application and any other relevant third party notices,
    * whichever configuration that is in effect.
    */  
    public void showCopyright() {

	// showMessageDialog is modal, so this call blocks the calling thread until the user dismisses
	// the dialog. A new BaseFrame is created as the parent on each call.
	JOptionPane.showMessageDialog(
	    new BaseFrame(),
	    getCopyrightText(),
	    "Copyright notice",
	    JOptionPane.INFORMATION_MESSAGE,
	    icon);
    }

    /**
     * Takes any object and returns without using it, so calling it has no effect.
     */
    static private void touch(Object value) { }

}
