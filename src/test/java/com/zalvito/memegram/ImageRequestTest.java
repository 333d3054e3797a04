/*
 * Serves a 64 by 64 PNG from a local HTTP server and checks that the image request service
 * downloads it once, decodes it to each listener's bounds, caches the bitmaps and the downloaded
 * file, and reports failing URLs as errors. Listener plays the part of an image view: it gives
 * bounds and keeps whatever the service calls back with, and the test polls that value through
 * waitFor. After the ImageHelper decoding calls, openDescriptors checks that no descriptor is left
 * open on the cached file. A download counter on the server shows that a later request is answered
 * from the file cache and not fetched again.
 */
package com.zalvito.memegram;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.pelderix.android.graphics.Size;
import com.pelderix.android.service.ImageRequestService;
import com.pelderix.android.service.RequestSource;
import com.pelderix.android.util.ImageHelper;
import com.sun.net.httpserver.HttpServer;
import com.zalvito.memegram.domain.User;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

public class ImageRequestTest extends AppTestBase {

    /** A listener as LoaderImageView is one, for a view of size x size. */
    private static class Listener implements ImageRequestService.ImageRequestListener {
        /**
         * A size of 0 gives 0 by 0 bounds, which the test expects to decode at the full 64 pixel
         * width.
         */
        final Size bounds;
        /**
         * Holds either the Bitmap or the Exception from the callback; volatile so a value written
         * on the callback's thread is seen by the waitFor polling.
         */
        volatile Object result;

        Listener(int size) {
            bounds = new Size(size, size);
        }

        public boolean isRequestAccepted(RequestSource source) {
            return true;
        }

        public void onRequestSuccess(RequestSource source, Bitmap bitmap) {
            result = bitmap;
        }

        public void onRequestError(RequestSource source, Exception e) {
            result = e;
        }

        public Size getImageViewBounds() {
            return bounds;
        }

        /**
         * Casts result, so it throws ClassCastException if the request ended in an error.
         */
        int width() {
            return ((Bitmap) result).getWidth();
        }
    }

    /**
     * Counts the entries of /proc/self/fd whose link target is this file, so it only works where
     * Linux procfs exists; toRealPath resolves the file's own links so it compares equal to the
     * resolved descriptor targets.
     */
    private static long openDescriptors(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false; // closed meanwhile
                }
            }).count();
        }
    }

    @Test
    public void downloadsOnceDecodesPerBoundsAndReportsFailures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below to build base.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean image = path.equals("/a.png");
            byte[] body = image ? png.toByteArray() : "no image".getBytes();
            // Only requests for /a.png are counted, so the final count of 1 shows that later
            // requests for the same user never reached the server.
            downloads.addAndGet(image ? 1 : 0);
            // /gone.png answers 404, and every other non-image path answers 200 with a text body;
            // the declared length is the exact body size.
            ex.sendResponseHeaders(path.equals("/gone.png") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        host.start();
        String base = "http://127.0.0.1:" + host.getAddress().getPort() + "/";
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a device does: no image, no bitmap
        try {
            ImageRequestService images = ImageRequestService.getInstance(RuntimeEnvironment.getApplication());
            User avatar = new User("a", null, "A", false, false, base + "a.png");
            // Bounds of 0 keep the full 64 pixel width, 16 asks for a quarter of it and 32 for a
            // half.
            Listener full = new Listener(0), small = new Listener(16), later = new Listener(32);
            images.request(avatar, full);
            images.request(avatar, small);
            waitFor("images", () -> full.result != null && small.result != null);
            assertEquals(64, full.width());
            assertEquals(16, small.width());
            // The 16 pixel bitmap is cached under the user's key with sample size 4, because 64 /
            // 16 = 4.
            assertSame(small.result, images.getImageCache().get("User:a", 4));
            assertSame(full.result, images.getImage(avatar, 64, 64, true));
            File file = images.getFromFileCache(avatar);
            assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.toPath()));
            // The same sample sizes through ImageHelper's own calls
            assertEquals(4, ImageHelper.getOptimizedScale(file, 0, 16));
            // Bounds of 32 by 20 still give a bitmap 32 pixels wide from the 64 pixel file.
            assertEquals(32, ImageHelper.decodeBitmapFromFile(file.getPath(), 32, 20).getWidth());
            assertEquals(16, ((BitmapDrawable) ImageHelper.decodeImageFromFile(file, 16, 0)).getBitmap().getWidth());
            assertNull(ImageHelper.decodeImageFromFile(new File(file + ".gone"), 16, 16));
            assertEquals(16, ImageHelper.decodeScaledBitmapFromFile(file.getPath(), 4).getWidth());
            assertEquals(16, ImageHelper.decodeScaledBitmapFromFile(file, 4).getWidth());
            // Runs after every ImageHelper call above, so a stream left open by any of them shows
            // up here.
            assertEquals("descriptors left open on the file", 0, openDescriptors(file));
            images.request(avatar, later);
            waitFor("later image", () -> later.result != null);
            assertEquals(32, later.width());
            assertEquals(1, downloads.get());

            User missing = new User("m", null, "M", false, false, base + "gone.png");
            Listener onMissing = new Listener(0), onText = new Listener(0);
            images.request(missing, onMissing);
            images.request(new User("t", null, "T", false, false, base + "text"), onText);
            waitFor("failures", () -> onMissing.result != null && onText.result != null);
            // The 404 arrives as an IOException, and no file is cached for that user; the text
            // body is served with 200 but cannot be decoded, and it is reported as a
            // FileNotFoundException.
            assertTrue(onMissing.result instanceof IOException);
            assertNull(images.getFromFileCache(missing));
            assertTrue(onText.result instanceof FileNotFoundException);
        } finally {
            // A delay of 0 frees the port at once, and the finally block does this even after a
            // failed assertion.
            host.stop(0);
        }
    }
}
