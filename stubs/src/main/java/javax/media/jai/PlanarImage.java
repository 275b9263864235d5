/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A rendered image held in memory as a BufferedImage, with named properties.
 */
public class PlanarImage implements RenderedImage {

    private final BufferedImage image;
    private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

    PlanarImage(BufferedImage image) {
        this.image = image;
    }

    /** Returns the image as a PlanarImage. */
    public static PlanarImage wrapRenderedImage(RenderedImage src) {
        if (src instanceof PlanarImage) {
            return (PlanarImage)src;
        }
        if (src instanceof BufferedImage) {
            return new PlanarImage((BufferedImage)src);
        }
        ColorModel cm = src.getColorModel();
        // A source that is neither a PlanarImage nor a BufferedImage is copied here and moved to
        // origin 0,0, so later changes to it are not seen and a non-zero minX or minY is lost,
        // unlike JAI, which wraps such a source in place and keeps its bounds.
        WritableRaster r = src.copyData(null).createWritableTranslatedChild(0, 0);
        return new PlanarImage(new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null));
    }

    /**
     * Returns the held image itself, not a copy as JAI does.
     */
    public BufferedImage getAsBufferedImage() {
        return image;
    }

    /** Returns a copy of the area with the pixels read through cm (the own model if null). */
    public BufferedImage getAsBufferedImage(Rectangle rect, ColorModel cm) {
        WritableRaster r = image.getRaster().createCompatibleWritableRaster(rect.width, rect.height);
        r.setRect(-rect.x, -rect.y, image.getRaster());
        cm = cm == null ? image.getColorModel() : cm;
        return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null);
    }

    public Rectangle getBounds() {
        return new Rectangle(0, 0, image.getWidth(), image.getHeight());
    }

    void setProperty(String name, Object value) {
        properties.put(name.toLowerCase(), value);
    }

    public Object getProperty(String name) {
        Object o = properties.get(name.toLowerCase());
        return o == null ? Image.UndefinedProperty : o;
    }

    public String[] getPropertyNames() {
        return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
    }

    public Vector<RenderedImage> getSources() {
        return null;
    }

    public ColorModel getColorModel() {
        return image.getColorModel();
    }

    public SampleModel getSampleModel() {
        return image.getSampleModel();
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getMinX() {
        return 0;
    }

    public int getMinY() {
        return 0;
    }

    public int getNumXTiles() {
        return 1;
    }

    public int getNumYTiles() {
        return 1;
    }

    public int getMinTileX() {
        return 0;
    }

    public int getMinTileY() {
        return 0;
    }

    public int getTileWidth() {
        return image.getWidth();
    }

    public int getTileHeight() {
        return image.getHeight();
    }

    public int getTileGridXOffset() {
        return 0;
    }

    public int getTileGridYOffset() {
        return 0;
    }

    public Raster getTile(int x, int y) {
        return image.getTile(x, y);
    }

    public Raster getData() {
        return image.getData();
    }

    public Raster getData(Rectangle rect) {
        return image.getData(rect);
    }

    public WritableRaster copyData(WritableRaster raster) {
        return image.copyData(raster);
    }
}
