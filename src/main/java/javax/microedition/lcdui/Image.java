package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDP image backed by an ARGB BufferedImage. Mutable images start white and can be drawn on
 * through getGraphics; images made from data or resources are immutable.
 */
public class Image
{
    final BufferedImage image;
    private final boolean mutable;

    private Image(BufferedImage image, boolean mutable)
    {
        this.image = image;
        this.mutable = mutable;
    }

    /** A mutable image of the given size, filled white. */
    public static Image createImage(int width, int height)
    {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("Image: width and height must be positive");
        BufferedImage buf = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = buf.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return new Image(buf, true);
    }

    /**
     * An immutable image from a resource of the MIDlet's JAR, found through the MIDlet class (as
     * Class.getResourceAsStream names it) or, without a loaded MIDlet, the context class loader.
     */
    public static Image createImage(String name) throws IOException
    {
        Class midletClass = MIDlet._delegate == null ? null : MIDlet._delegate.getMIDletClass();
        InputStream in = midletClass != null ? midletClass.getResourceAsStream(name)
                : Thread.currentThread().getContextClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
        if (in == null)
            throw new IOException("Image: resource not found: " + name);
        try {
            return decode(in);
        } finally {
            in.close();
        }
    }

    /** An immutable image decoded from PNG (or other ImageIO) data. */
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength)
    {
        try {
            return decode(new ByteArrayInputStream(imageData, imageOffset, imageLength));
        } catch (IOException e) {
            throw new IllegalArgumentException("Image: cannot decode data: " + e.getMessage());
        }
    }

    private static Image decode(InputStream in) throws IOException
    {
        BufferedImage read = ImageIO.read(in);
        if (read == null)
            throw new IOException("Image: unknown image format");
        BufferedImage buf = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = buf.createGraphics();
        g.drawImage(read, 0, 0, null);
        g.dispose();
        return new Image(buf, false);
    }

    /**
     * An immutable image from ARGB pixels (width per row); without processAlpha every pixel is
     * opaque.
     */
    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha)
    {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("Image: width and height must be positive");
        if (rgb.length < width * height)
            throw new ArrayIndexOutOfBoundsException("Image: rgb array too short");
        return new Image(Graphics.toBufferedImage(rgb, 0, width, width, height, processAlpha), false);
    }

    /** A Graphics drawing on this image; only mutable images have one. */
    public Graphics getGraphics()
    {
        if (!mutable)
            throw new IllegalStateException("Image: not mutable");
        return new Graphics(image, 1.0);
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    public boolean isMutable()
    {
        return mutable;
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
    {
        image.getRGB(x, y, width, height, rgbData, offset, scanlength);
    }

    public java.awt.Image _getAWTImage()
    {
        return image;
    }
}
