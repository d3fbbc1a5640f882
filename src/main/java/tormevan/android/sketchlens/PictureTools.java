/*
 * Flattens uneven lighting in a picture with OpenCV and builds a notification image from the
 * result. processBitmap, reached through loadBitmap, divides the picture by a heavily blurred
 * copy, forces light pixels to white and darkens the rest by squaring, rewriting the given Bitmap
 * in place. loadNotifications runs that step on a background thread for one notif_ file and saves
 * the card built by MultiplyView as notification.png. The other helpers offer convolution
 * smoothing and Xfermode thresholding drawn onto a Canvas.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PictureTools {

    static final String TAG = "PictureTool";

    static int differenceX = 0;
    static int differenceY = 0;

    public static void setDifference(int _differenceX, int _differenceY) {
        differenceX = _differenceX;
        differenceY = _differenceY;
    }

    /**
     * PNG is lossless, so quality 90 has no effect; failures are only printed.
     */
    private static void saveBitmap(Bitmap bmp, String name) {
        try {
            FileOutputStream out = new FileOutputStream("/sdcard/" + name);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * c and nb are not read; the bitmap is processed in place and the same object is returned.
     */
    @SuppressLint("NewApi")
	public static Bitmap loadBitmap(Activity c, Bitmap bitmap, int nb) {

        processBitmap(bitmap);

        Log.v("PICTURE", "SAVED");
        return bitmap;
    }

    /**
     * Kernel of ones with value at the centre: the weights sum to 8 + value, which equals Factor,
     * e.g. value 4 gives a sum and factor of 12, with the centre counting four times a neighbour.
     */
    public static Bitmap smooth(Bitmap src, double value) {
        // create convolution matrix instance
        ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);

        // Apply SetAll
        convMatrix.setAll(1.0);
        // Change some values
        convMatrix.Matrix[1][1] = value;
        convMatrix.Factor = 8 + value;
        convMatrix.Offset = 1;


        return ConvolutionMatrix.computeConvolution3x3(src, convMatrix);
    }

    /**
     * Each AvoidXfermode in TARGET mode draws only over pixels within the tolerance of its colour,
     * pushing near-black areas to black and near-white ones to white. alpha is cut before use, so
     * the loop's white tolerance runs 153, 91, 54 as the int compound assignment truncates each
     * product.
     */
    private static void prepareBitmap(Canvas c, int nb, int width, int height) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setXfermode(new AvoidXfermode(Color.BLACK, 100, AvoidXfermode.Mode.TARGET));
        c.drawRect(0, 0, width, height, p);
        p.setXfermode(new AvoidXfermode(Color.BLACK, 100, AvoidXfermode.Mode.TARGET));
        c.drawRect(0, 0, width, height, p);
        p.setXfermode(new AvoidXfermode(Color.BLACK, 100, AvoidXfermode.Mode.TARGET));
        c.drawRect(0, 0, width, height, p);
        p.setColor(Color.WHITE);

        p.setXfermode(new AvoidXfermode(Color.WHITE, 255, AvoidXfermode.Mode.TARGET));

        c.drawRect(0, 0, width, height, p);

        p.setColor(Color.BLACK);

        p.setXfermode(new AvoidXfermode(Color.BLACK, 100, AvoidXfermode.Mode.TARGET));

        c.drawRect(0, 0, width, height, p);

        int alpha = 255;

        for (int i = 0; i < nb; ++i) {

            alpha *= 0.6;
            p.setColor(Color.WHITE);
            p.setXfermode(new AvoidXfermode(Color.WHITE, alpha, AvoidXfermode.Mode.TARGET));
            c.drawRect(0, 0, width, height, p);
            p.setColor(Color.BLACK);
            p.setXfermode(new AvoidXfermode(Color.BLACK, 100, AvoidXfermode.Mode.TARGET));
            c.drawRect(0, 0, width, height, p);
        }
    }

    public static void processBitmap(Bitmap bmp)
    {
        Mat matSource = new Mat();
        Mat matBackground = new Mat();
        Mat matResult = new Mat();

        Utils.bitmapToMat(bmp,matSource);

        matSource.copyTo(matBackground);
        matSource.copyTo(matResult);

        int fct = 256;
        // A 256x256 box blur approximates the background light at each pixel.
        Imgproc.blur(matSource, matResult, new Size(fct,fct));

        // Each pixel is divided by its local background and scaled by 245, e.g. 200 over a
        // background of 220 gives about 223, so paper evens out while strokes stay darker.
        Core.divide(matSource, matResult, matBackground, 245.0);

        // HLS puts lightness in the second channel, which the inRange bounds below test.
        Imgproc.cvtColor(matBackground ,matSource,Imgproc.COLOR_RGB2HLS,3);



        // The mask keeps pixels with lightness up to 225, the other bounds admitting all 8-bit
        // values; brighter pixels are left out of the copy and keep matDest's white fill.
        Core.inRange(matSource,new Scalar(0,0,0) , new Scalar(255,225,255),matResult);
        Mat matDest = new Mat(matSource.rows(), matSource.cols(), matSource.type(),new Scalar(255,255,255,255));
        matSource.copyTo(matDest,matResult);

        Imgproc.cvtColor(matDest,matSource,Imgproc.COLOR_HLS2RGB,3);

        // Scaling by about 1/255 squares each channel on a 0..1 scale, e.g. 128 becomes about 64
        // while 255 stays 255, darkening midtones.
        Core.multiply(matSource,matSource,matDest,0.003921);

       Utils.matToBitmap(matDest, bmp);
    }
    /**
     * Same background division as processBitmap without the white masking or squaring, written
     * back into bmp.
     */
    public static void prepareBitmap2(Bitmap bmp)
    {

        Mat matSource = new Mat();
        Mat matBackground = new Mat();
        Mat matResult = new Mat();

        Utils.bitmapToMat(bmp,matSource);


        matSource.copyTo(matBackground);
        matSource.copyTo(matResult);

        int fct = 256;
        Imgproc.blur(matSource, matResult, new Size(fct,fct));




        Core.divide(matSource, matResult, matBackground, 245.0);

        Utils.matToBitmap(matBackground, bmp);

        Canvas c = new Canvas(bmp);

        Paint p = new Paint();
    }

    /**
     * Runs on a new thread so file reading and image work stay off the caller's thread; context
     * must be an Activity because of the cast in the loadBitmap call.
     */
    public static void loadNotifications(final Context context)
    {
        Thread t  = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File storage = new File(Environment.getExternalStorageDirectory(), "SketchLens/.notifications");

                    if (storage.exists()) {
                        File[] files = storage.listFiles();

                        // Walks listFiles from its end and stops after the first name containing
                        // notif_; the output notification.png lacks that substring, so it is never
                        // taken as input.
                        for (int i = files.length-1; i >= 0; --i) {
                            File f = files[i];

                            if (!f.isDirectory()) {

                                if (f.getName().contains("notif_")) {
                                    Log.v("NEW PICTURE", "=> " + f.getAbsolutePath());
                                    String path = f.getAbsolutePath();
                                    Bitmap b = BitmapFactory.decodeFile(path);
                                    PictureTools.loadBitmap((Activity) context, b, 1);

                                    MultiplyView mv = new MultiplyView(context, b);
                                    mv.draw(null);

                                    Bitmap card = mv.generatePicture();

                                    File file2 = new File(storage.getAbsolutePath(), "notification.png");

                                    OutputStream fOut = new FileOutputStream(file2);
                                    card.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                                    fOut.flush();
                                    fOut.close();
                                    break;
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });t.start();



    }


}
