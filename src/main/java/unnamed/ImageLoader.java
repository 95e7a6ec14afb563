/*
 * Turns image bytes into AWT Image objects, reading them from plain file paths, from the
 * directories and jar or zip archives listed in java.class.path, or from class loader resources.
 * Each public static entry point first creates the single private instance if needed, whose
 * constructor stores the component toolkit in a static field, and then delegates to an instance
 * reader. The readers pass their bytes to decodeImage, which either unpacks a raw
 * header-plus-pixels format itself or hands the data to the toolkit and blocks on a MediaTracker
 * until loading finishes. Bytes that cannot be decoded come back as null entries rather than as
 * exceptions.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extends Canvas so that the loader itself can serve as the component a MediaTracker needs.
 */
public class ImageLoader extends Canvas {

    /**
     * Private, so instances are made only by the static entry points; the toolkit it captures is
     * static and is what decodeImage and decodeRasterImage later use.
     */
    private ImageLoader() {
        toolkit = getToolkit();
    }

    /**
     * Reads each name as a filesystem path, in order, and decodes it into the matching slot of the
     * result. An IOException on any file, such as a missing one, aborts the whole batch, while a
     * file that decodes badly leaves null in its slot.
     */
    private Image[] readFiles(String names[]) throws IOException {
        Image[] allImages = new Image[names.length];
        for (int imageNr = 0; imageNr < names.length; imageNr++) {
            String fileName = names[imageNr];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));
            byte data[];
            try {
                // Sizes the buffer from available() and fills it with a single read call.
                data = new byte[bis.available()];
                bis.read(data);
            } finally {
                bis.close();
            }
            Image im = decodeImage(data);
            allImages[imageNr] = im;
        }
        return allImages;
    }

    private Image[] loadImages(String imageDir, String images[]) throws IOException {
        if (imageDir == null)
            return loadImagesFromClassPath(images);
        if (imageDir.startsWith("/"))
            imageDir = imageDir.substring(1);
        String javaClassPath = System.getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(javaClassPath, File.pathSeparator);
        Vector jarOrZipFiles = new Vector();
        File imageDirFile = null;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            File tmpFile = new File(token);
            if (tmpFile.isDirectory()) {
                File temp = new File(tmpFile, imageDir);
                if (temp.isDirectory()) {
                    imageDirFile = temp;
                    break;
                }
            }
            if (tmpFile.isFile() && (token.endsWith(".jar") || token.endsWith(".zip")))
                jarOrZipFiles.addElement(token);
        }
        Image allImages[] = new Image[images.length];
        if (imageDirFile != null) {
            for (int i = 0; i < images.length; i++) {
                File file = new File(imageDirFile, images[i]);
                if (file.isFile()) {
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    byte data[] = new byte[bis.available()];
                    bis.read(data);
                    bis.close();
                    Image im = decodeImage(data);
                    allImages[i] = im;
                }
            }
        } else {
            for (int i = 0; i < jarOrZipFiles.size(); i++) {
                String fileName = (String) jarOrZipFiles.elementAt(i);
                ZipFile zip = new ZipFile(fileName);
                if (zip != null) {
                    ZipEntry e = zip.getEntry(imageDir + '/' + images[0]);
                    if (e != null) {
                        for (int imageNr = 0; imageNr < images.length; imageNr++) {
                            e = zip.getEntry(imageDir + '/' + images[imageNr]);
                            if (e != null) {
                                BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(e));
                                byte data[] = new byte[bis.available()];
                                bis.read(data);
                                bis.close();
                                Image im = decodeImage(data);
                                allImages[imageNr] = im;
                            }
                        }

                        zip.close();
                        return allImages;
                    }
                    zip.close();
                }
            }

        }
        return allImages;
    }

    /**
     * Resolves each name in three stages, first match winning: as a file under a class path
     * directory, then as an entry in a class path jar or zip, then through readResource. Because
     * readResource throws when nothing is found, a name missing everywhere makes the whole call
     * fail with IOException.
     */
    private Image[] loadImagesFromClassPath(String images[]) throws IOException {
        // Splits the class path on the platform separator, keeping directories and existing files
        // ending in .jar or .zip; every other entry is ignored.
        String javaClassPath = System.getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(javaClassPath, File.pathSeparator);
        Vector dirs = new Vector();
        Vector jarOrZipFiles = new Vector();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            File tmpFile = new File(token);
            if (tmpFile.isDirectory())
                dirs.addElement(token);
            if (tmpFile.isFile() && (token.endsWith(".jar") || token.endsWith(".zip")))
                jarOrZipFiles.addElement(token);
        }
        Image allImages[] = new Image[images.length];
        for (int i = 0; i < images.length; i++) {
            boolean found = false;
            int j;
            // The found flag stops both this loop and the archive loop after the first hit.
            for (j = 0; !found && j < dirs.size(); j++) {
                String fileName = (String) dirs.elementAt(j) + File.separator + images[i];
                File file = new File(fileName);
                if (file != null && file.exists()) {
                    found = true;
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));
                    byte data[] = new byte[bis.available()];
                    bis.read(data);
                    Image im = decodeImage(data);
                    allImages[i] = im;
                    bis.close();
                }
            }

            // Each archive is opened and closed again for every image name, and the finally block
            // closes it even when reading or decoding throws.
            for (j = 0; !found && j < jarOrZipFiles.size(); j++) {
                String fileName = (String) jarOrZipFiles.elementAt(j);
                ZipFile zip = new ZipFile(fileName);
                try {
                    String name = images[i];
                    // Archive entry names carry no leading slash, so one leading "/" is removed:
                    // "/icons/a.gif" is looked up as "icons/a.gif".
                    if (name.startsWith("/"))
                        name = name.substring(1, name.length());
                    ZipEntry e = zip.getEntry(name);
                    if (e != null) {
                        found = true;
                        BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(e));
                        byte data[] = new byte[bis.available()];
                        bis.read(data);
                        Image im = decodeImage(data);
                        allImages[i] = im;
                        bis.close();
                    }
                } finally {
                    if (zip != null)
                        zip.close();
                }
            }

            // Last resort is the class loaders, which throw IOException if the name is not found
            // there either.
            if (!found)
                allImages[i] = loadImage(images[i]);
        }

        return allImages;
    }

    /**
     * Loads a class loader resource and decodes it; the result is null for undecodable data.
     */
    private Image loadImage(String fileName) throws IOException {
        byte data[] = readResource(fileName);
        Image im = decodeImage(data);
        return im;
    }

    /**
     * Reads one file path through readFiles and returns its single entry.
     */
    public static Image getImage(String fileName) throws IOException {
        if (instance == null)
            instance = new ImageLoader();
        String filenames[] = new String[1];
        filenames[0] = fileName;
        return instance.readFiles(filenames)[0];
    }

    public static Image[] getImages(String fileNames[]) throws IOException {
        if (instance == null)
            instance = new ImageLoader();
        return instance.readFiles(fileNames);
    }

    /**
     * Single-name form of the class path search; the result is null when the bytes don't decode.
     */
    public static Image getClassPathImage(String fileName) throws IOException {
        if (instance == null)
            instance = new ImageLoader();
        String filenames[] = new String[1];
        filenames[0] = fileName;
        return instance.loadImagesFromClassPath(filenames)[0];
    }

    public static Image[] getClassPathImages(String fileNames[]) throws IOException {
        if (instance == null)
            instance = new ImageLoader();
        return instance.loadImagesFromClassPath(fileNames);
    }

    /**
     * Prefixes each name with the directory and a slash before the class path search, so "icons"
     * with "a.gif" becomes "icons/a.gif".
     */
    public static Image[] getImagesInDir(String imageDir, String fileNames[]) throws IOException {
        if (instance == null)
            instance = new ImageLoader();
        String resourceNames[] = new String[fileNames.length];
        for (int i = 0; i < fileNames.length; i++)
            resourceNames[i] = imageDir + '/' + fileNames[i];

        return instance.loadImagesFromClassPath(resourceNames);
    }

    /**
     * Decodes bytes already in memory, without any lookup; null if the toolkit reports an error.
     */
    public static Image imageFromBytes(byte bytes[]) {
        if (instance == null)
            instance = new ImageLoader();
        return instance.decodeImage(bytes);
    }

    private Image decodeImage(byte data[]) {
        // "MJBM" marks the raw pixel format
        if (data.length >= 8 && data[0] == 77 && data[1] == 74 && data[2] == 66 && data[3] == 77)
            return decodeRasterImage(data);
        // Data of at least 8 bytes starting with the four marker bytes went to decodeRasterImage
        // above; everything else goes to the toolkit, which loads asynchronously, so the tracker
        // wait below is what makes the returned Image fully loaded.
        Image im = toolkit.createImage(data);
        MediaTracker media = new MediaTracker(this);
        try {
            media.addImage(im, 0);
            media.waitForID(0);
        } catch (Exception e) {
            System.err.println(" " + e);
            // Sets the interrupt flag again before returning null, so callers higher up still see
            // the interrupt.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            return null;
        }
        // A load error reported by the tracker also yields null.
        if (media.isErrorID(0))
            return null;
        return im;
    }

    // 8-byte header (magic, 16-bit width, 16-bit height) followed by 32-bit pixels
    private Image decodeRasterImage(byte data[]) {
        int offset = 8;
        // Width and height are big-endian unsigned 16-bit values: bytes 0x01 and 0x40 at offsets 4
        // and 5 give 256 + 64 = 320.
        int width = (data[4] & 0xff) << 8;
        width += data[5] & 0xff;
        int height = (data[6] & 0xff) << 8;
        height += data[7] & 0xff;
        // One int per complete 4-byte group after the header; trailing bytes that don't fill a
        // group are ignored. A 2 by 2 image needs 8 + 16 = 24 bytes.
        int pixels[] = new int[(data.length - offset) / 4];
        int byteno = offset;
        for (int pixelno = 0; pixelno < pixels.length; pixelno++) {
            // Each group is packed big-endian, so its first byte lands in the top 8 bits;
            // MemoryImageSource without a color model reads these ints as ARGB.
            pixels[pixelno] = (data[byteno + 0] & 0xff) << 24;
            pixels[pixelno] |= (data[byteno + 1] & 0xff) << 16;
            pixels[pixelno] |= (data[byteno + 2] & 0xff) << 8;
            pixels[pixelno] |= data[byteno + 3] & 0xff;
            byteno += 4;
        }

        // Scan length equals the width, so row y starts at pixels[y * width].
        MemoryImageSource mis = new MemoryImageSource(width, height, pixels, 0, width);
        Image im = toolkit.createImage(mis);
        return im;
    }

    /**
     * Strips every leading slash because class loader resource names are relative, so
     * "//img/a.gif" becomes "img/a.gif". Tries the loader of ImageLoader first and the system
     * class loader second, throws IOException naming the file if neither has it, and otherwise
     * reads the stream to its end in 4 KB chunks.
     */
    public static byte[] readResource(String fileName) throws IOException {
        for (; fileName.startsWith("/"); fileName = fileName.substring(1));
        // Stores ImageLoader.class in the public static field on first use and reuses it on later
        // calls.
        ClassLoader cl = (imageLoaderClass != null ? imageLoaderClass : (imageLoaderClass = ImageLoader.class)).getClassLoader();
        ClassLoader scl = ClassLoader.getSystemClassLoader();
        InputStream is = cl.getResourceAsStream(fileName);
        if (is == null) {
            is = scl.getResourceAsStream(fileName);
            if (is == null)
                throw new IOException("Couldn't find file '" + fileName + "'");
        }
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte buf[] = new byte[4096];
        int n;
        while ((n = bis.read(buf)) != -1)
            bos.write(buf, 0, n);
        bis.close();
        byte data[] = bos.toByteArray();
        return data;
    }

    /**
     * Created on first use by any public static method and shared by all of them.
     */
    private static ImageLoader instance = null;

    /**
     * Set by the constructor; null until the first instance exists.
     */
    private static Toolkit toolkit = null;

    public static Class imageLoaderClass;

    /**
     * Converts a ClassNotFoundException into an unchecked NoClassDefFoundError, keeping the
     * original exception as its cause.
     */
    public static Class classForName(String fileName) {
        try {
            return Class.forName(fileName);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }


}
