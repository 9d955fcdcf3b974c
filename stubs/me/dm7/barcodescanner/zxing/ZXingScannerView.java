// Stand-in for dm7's ZXingScannerView: the camera preview view of the scanner. There is no camera
// here, so startCamera() and stopCamera() only mark it running. A host hands it what the
// camera sees with scanFrame(Bitmap): while running, the frame is decoded with zxing core in the
// formats given to setFormats and the Result goes to the ResultHandler; a frame with no readable
// code is ignored, as a live preview ignores it.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ZXingScannerView extends FrameLayout {

    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private List<BarcodeFormat> formats = ALL_FORMATS;
    private ResultHandler resultHandler;
    private boolean cameraRunning;

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZXingScannerView(Context context) {
        super(context);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraRunning = true;
    }

    public void stopCamera() {
        cameraRunning = false;
    }

    /** The camera shows this frame: decoded only while running, in the set formats. */
    public void scanFrame(Bitmap frame) {
        if (!cameraRunning || resultHandler == null) return;
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            return;
        }
        // The handler stays set and the camera stays marked running, so every later readable frame
        // is reported again. dm7's view clears its handler and stops the preview after a result,
        // until resumeCameraPreview is called.
        resultHandler.handleResult(result);
    }
}
