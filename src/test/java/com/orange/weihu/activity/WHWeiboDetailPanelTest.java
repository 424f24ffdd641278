/*
 * Checks how WHWeiboDetailPanel shows a GIF picture. A GIF built in memory with javax.imageio is
 * written to the file ImageUtil.get maps the picture URL to. The panel is placed on a plain
 * activity, and tapping its picture opens the dialog holding a GifView. Native graphics mode lets
 * pixel() read what the view really draws. waitForColor alternates real sleeps, for the decoding
 * thread, with looper time, for frame changes.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.orange.component.gif.GifView;
import com.orange.weihu.R;
import com.orange.weihu.data.WHWeibo;
import com.orange.weihu.util.ImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Tapping the picture of a weibo whose picture is a GIF plays it in a dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WHWeiboDetailPanelTest {

    /**
     * Only the file that ImageUtil.get gives for this URL is used; the test writes the GIF bytes
     * there before the panel opens.
     */
    private static final String GIF_URL = "http://127.0.0.1:9090/img/test.gif";
    /**
     * Every frame is 8 x 8, and pixel() reads the centre at (4, 4).
     */
    private static final int SIZE = 8;

    @Test
    public void gifPlaysBothFramesWithTheirDelay() throws Exception {
        GifView gif = openGif(gif(0xFF0000, 0x0000FF));
        assertTrue(waitForColor(gif, Color.RED));
        // Red has just shown and its frame lasts 200 ms, so 100 ms more must still leave red on
        // screen.
        idle(100); // the first frame stays for its 200 ms
        assertEquals(Color.RED, pixel(gif));
        assertTrue(waitForColor(gif, Color.BLUE));
        assertTrue(waitForColor(gif, Color.RED)); // and the animation loops
    }

    @Test
    public void nonGifShowsNothing() throws Exception {
        // Bytes that are not a GIF, so decoding fails.
        GifView gif = openGif("not a gif at all".getBytes("UTF-8"));
        assertFalse(waitForColor(gif, Color.RED));
        // 0 is a fully transparent pixel, meaning nothing was drawn.
        assertEquals(0, pixel(gif));
        // No toast shows because the file exists; only its content is bad.
        assertNull(ShadowToast.getLatestToast()); // the file opened; decoding failed
    }

    private GifView openGif(byte[] file) throws Exception {
        // The file is written before the tap, since the panel opens the dialog only for a file
        // that is there.
        FileOutputStream out = new FileOutputStream(ImageUtil.get(GIF_URL));
        out.write(file);
        out.close();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WHWeiboDetailPanel panel = new WHWeiboDetailPanel(activity, null);
        WHWeibo weibo = new WHWeibo();
        weibo.id = 1;
        weibo.content = "gif";
        weibo.original_pic = GIF_URL;
        panel.setWeibo(weibo);
        panel.findViewById(R.id.detail_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (GifView) dialog.findViewById(R.id.gifView);
    }

    /** An SIZE x SIZE GIF with one solid frame per colour, 200 ms each. */
    private static byte[] gif(int... colors) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        // Starts a multi-frame sequence so each writeToSequence call below adds one frame.
        writer.prepareWriteSequence(null);
        for (int color : colors) {
            BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    image.setRGB(x, y, color);
                }
            }
            IIOMetadata meta = writer.getDefaultImageMetadata(
                    ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            // Disposal none keeps each frame until the next one replaces it, and with the
            // transparency flag off the colour index is ignored.
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            // GIF delay times count hundredths of a second, so 20 gives the 200 ms per frame the
            // tests expect.
            control.setAttribute("delayTime", "20");
            control.setAttribute("transparentColorIndex", "0");
            root.appendChild(control);
            // The graphic control extension is merged into the frame's native metadata tree, which
            // is how the delay reaches the file.
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, meta), null);
        }
        writer.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    /** Advances the main looper's clock by ms, running what falls due. */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets decoding (a real thread) and playing (the main looper) run until color shows, up to 2 s. */
    private static boolean waitForColor(GifView gif, int color) throws InterruptedException {
        // 200 rounds, each a 10 ms sleep plus 10 ms of looper time, so about 2 s before false.
        for (int i = 0; i < 200; i++) {
            if (pixel(gif) == color) {
                return true;
            }
            Thread.sleep(10);
            idle(10);
        }
        return false;
    }

    /** The centre pixel of what the view draws at the GIF's size. */
    private static int pixel(GifView gif) {
        // Measuring and laying out at exactly SIZE gives the view bounds, so draw renders at the
        // GIF's own size.
        gif.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        gif.layout(0, 0, SIZE, SIZE);
        Bitmap shot = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        gif.draw(new Canvas(shot));
        return shot.getPixel(SIZE / 2, SIZE / 2);
    }
}
