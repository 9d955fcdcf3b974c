/* Stand-in for the QR image encoder the app uses (QRGen's QRCode, class c): encodes the text with
 * zxing's QRCodeWriter and draws the matrix black on white into a Bitmap. */
package e.a.a.a;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class c_2 {

    private final String text;
    private int width = 125;
    private int height = 125;

    private c_2(String text) {
        this.text = text;
    }

    public static c_2 c(String text) {
        return new c_2(text);
    }

    public c_2 d(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Bitmap b() {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            throw new RuntimeException(e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
