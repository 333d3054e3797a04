package com.zalvito.memegram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pelderix.android.graphics.Size;
import com.pelderix.android.service.ImageRequestService;
import com.pelderix.android.service.RequestSource;
import com.sun.net.httpserver.HttpServer;
import com.zalvito.memegram.domain.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** ImageRequestService on BaseRequestService: one download per key, a decode per bounds, the caches, failures. */
public class ImageRequestTest extends AppTestBase {

    /** An ImageRequestListener as LoaderImageView is one: bounds of its view, results collected. */
    private static class Listener implements ImageRequestService.ImageRequestListener {
        final Size bounds;
        final List<Object> results = new ArrayList<>();

        Listener(int size) {
            bounds = new Size(size, size);
        }

        public boolean isRequestAccepted(RequestSource source) {
            return true;
        }

        public synchronized void onRequestSuccess(RequestSource source, Bitmap bitmap) {
            results.add(bitmap);
        }

        public synchronized void onRequestError(RequestSource source, Exception e) {
            results.add(e);
        }

        public Size getImageViewBounds() {
            return bounds;
        }

        synchronized Object result() {
            return results.isEmpty() ? null : results.get(0);
        }
    }

    @Test
    public void downloadsOnceDecodesPerBoundsAndReportsFailures() throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        AtomicInteger downloads = new AtomicInteger();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", ex -> {
            boolean isImage = ex.getRequestURI().getPath().equals("/a.png");
            byte[] body = isImage ? png.toByteArray() : "not an image".getBytes();
            if (isImage) {
                downloads.incrementAndGet();
            }
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/gone.png") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        images.start();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // the host decodes like a device: no image, no bitmap
        String base = "http://127.0.0.1:" + images.getAddress().getPort() + "/";
        try {
            ImageRequestService service = ImageRequestService.getInstance(RuntimeEnvironment.getApplication());
            User avatar = new User("a", null, "A", false, false, base + "a.png");
            Listener full = new Listener(0), small = new Listener(16), late = new Listener(32);
            service.request(avatar, full);
            service.request(avatar, small);
            waitFor("images", () -> full.result() != null && small.result() != null);

            Bitmap bitmap = (Bitmap) full.result();
            assertEquals(64, bitmap.getWidth());
            assertEquals(16, ((Bitmap) small.result()).getWidth());
            assertSame(small.result(), service.getImageCache().get("User:a", 4));
            assertSame(bitmap, service.getImage(avatar, 64, 64, true));
            File cached = service.getFromFileCache(avatar);
            assertArrayEquals(png.toByteArray(), Files.readAllBytes(cached.toPath()));

            // A later request is served from the disk cache
            service.request(avatar, late);
            waitFor("late image", () -> late.result() != null);
            assertEquals(32, ((Bitmap) late.result()).getWidth());
            assertEquals(1, downloads.get());

            User missing = new User("m", null, "M", false, false, base + "gone.png");
            User text = new User("t", null, "T", false, false, base + "text");
            Listener onMissing = new Listener(0), onText = new Listener(0);
            service.request(missing, onMissing);
            service.request(text, onText);
            waitFor("failures", () -> onMissing.result() != null && onText.result() != null);
            assertTrue(onMissing.result() instanceof java.io.IOException);
            assertNull(service.getFromFileCache(missing));
            assertTrue(onText.result() instanceof java.io.FileNotFoundException);
        } finally {
            images.stop(0);
        }
    }
}
