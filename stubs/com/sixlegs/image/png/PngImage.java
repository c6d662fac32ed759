/*
 * Stand-in for com.sixlegs.image.png.PngImage, the 1.x PNG decoder API (an ImageProducer built
 * from an InputStream), which no package registry serves. This replacement decodes with
 * javax.imageio.
 */
package com.sixlegs.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * An ImageProducer for the PNG image read from a stream.
 */
public class PngImage implements ImageProducer {
    private final ImageProducer source;

    /**
     * Reads the whole PNG from the stream.
     *
     * @throws UncheckedIOException when the stream cannot be read or holds no image
     */
    public PngImage(InputStream in) {
        try {
            BufferedImage image = (in == null) ? null : ImageIO.read(in);
            if (image == null) throw new IOException("not a readable PNG image");
            source = image.getSource();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void addConsumer(ImageConsumer ic) {
        source.addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return source.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        source.removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        source.startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        source.requestTopDownLeftRightResend(ic);
    }
}
