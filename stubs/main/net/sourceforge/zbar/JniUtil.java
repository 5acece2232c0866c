/*
 * Stand-in for the native barcode library behind net.sourceforge.zbar.JniUtil, which can't be
 * had: reads QR and 1D codes from 8-bit luminance images with ZXing core, and resizes and turns
 * such images.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.Map;

public class JniUtil {

    private static final Map<DecodeHintType, Object> TRY_HARDER =
            Collections.<DecodeHintType, Object>singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    /**
     * Returns the text of a QR code in the image, or null. {@code finderPatterns} gets the count
     * of the code's finder points in slot 0 and point i at 2i+1 (x) and 2i+2 (y); 0 points if none.
     */
    public String MTQRcodeReader(int width, int height, byte[] data, int[] finderPatterns) {
        finderPatterns[0] = 0;
        try {
            Result result = new QRCodeReader().decode(bitmap(width, height, data), TRY_HARDER);
            ResultPoint[] points = result.getResultPoints();
            int count = Math.min(points.length, (finderPatterns.length - 1) / 2);
            for (int i = 0; i < count; i++) {
                finderPatterns[2 * i + 1] = Math.round(points[i].getX());
                finderPatterns[2 * i + 2] = Math.round(points[i].getY());
            }
            finderPatterns[0] = count;
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * Returns the text of a 1D code (any format ZXing reads) in the image, or null. The native
     * library's last argument, a setting of its own, has no use here.
     */
    public String MTOnedReader(int width, int height, byte[] data, int setting) {
        try {
            return new MultiFormatOneDReader(TRY_HARDER).decode(bitmap(width, height, data), TRY_HARDER).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * Scales a width x height image to dstWidth x dstHeight (nearest pixel) into dst.
     */
    public void resize(int width, int height, byte[] src, int dstWidth, int dstHeight, byte[] dst) {
        for (int y = 0; y < dstHeight; y++) {
            int row = (int) ((long) y * height / dstHeight) * width;
            for (int x = 0; x < dstWidth; x++) {
                dst[y * dstWidth + x] = src[row + (int) ((long) x * width / dstWidth)];
            }
        }
    }

    /**
     * Turns a width x height image a quarter clockwise into dst, dstWidth (= height) by
     * dstHeight (= width).
     */
    public void rot90(int width, int height, byte[] src, int dstWidth, int dstHeight, byte[] dst) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst[x * dstWidth + (dstWidth - 1 - y)] = src[y * width + x];
            }
        }
    }

    private static BinaryBitmap bitmap(int width, int height, byte[] data) {
        return new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)));
    }
}
