/*
 * Converts a base64 image to a grayscale PNG, returned as base64, and keeps each pixel's alpha.
 * Bad base64 and bytes that no ImageIO reader recognises both end as an IOException.
 */
package com.dassault_systemes.i3dx.appsservices.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * The same image in grey, transparency kept.
     * @param base64Png image as base64
     * @return PNG image as base64
     * @throws IOException when the text is not a base64 image
     */
    public static String grayscale(String base64Png) throws IOException {
        BufferedImage image;
        try {
            // trim drops surrounding spaces or newlines, which the basic decoder would otherwise
            // reject with IllegalArgumentException.
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64Png.trim())));
        } catch (IllegalArgumentException e) {
            throw new IOException("Not base64: " + e.getMessage());
        }
        // ImageIO.read returns null rather than throwing when no reader recognises the bytes.
        if (image == null) {
            throw new IOException("Not an image");
        }
        // TYPE_INT_ARGB gives the copy an alpha channel whatever the source type is.
        BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // Weighted luminance in integer thousandths (0.299, 0.587, 0.114); the weights sum
                // to 1000, so the result stays within 0 to 255, e.g. pure red (255, 0, 0) gives
                // 255*299/1000 = 76.
                int luminance = (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587 + (argb & 0xff) * 114)
                        / 1000;
                // The alpha byte is copied unchanged, and the luminance is written into red, green
                // and blue.
                grey.setRGB(x, y, (argb & 0xff000000) | luminance << 16 | luminance << 8 | luminance);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(grey, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
