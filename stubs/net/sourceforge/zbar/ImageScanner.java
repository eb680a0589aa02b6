package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for zbar's ImageScanner, written from the app's callers. zbar's decoder is native code;
 * here the crop of the frame goes to ZXing (com.google.zxing:core) instead: along the rows when
 * X_DENSITY is on and, if that finds nothing, along the columns when Y_DENSITY is on, so a barcode
 * is read however the camera is turned.
 */
public final class ImageScanner {

    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    /**
     * Symbology 0 stands for all of them; ZXing reads every format it knows in any case.
     */
    public void setConfig(int symbology, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /**
     * Returns how many barcodes the image holds; getResults gives them.
     */
    public int scanImage(Image image) {
        int[] crop = image.getCrop();
        LuminanceSource rows = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                crop[0], crop[1], crop[2], crop[3], false);
        List<Symbol> symbols = new ArrayList<>();
        if (xDensity > 0) {
            symbols = decode(rows);
        }
        if (symbols.isEmpty() && yDensity > 0) {
            symbols = decode(transpose(rows));
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private static List<Symbol> decode(LuminanceSource source) {
        List<Symbol> symbols = new ArrayList<>();
        try {
            Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
            for (Result result : found) {
                symbols.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
        return symbols;
    }

    private static LuminanceSource transpose(LuminanceSource source) {
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] pixels = source.getMatrix();
        byte[] turned = new byte[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + y] = pixels[y * width + x];
            }
        }
        return new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false);
    }
}
