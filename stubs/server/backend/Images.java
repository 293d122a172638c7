/*
 * Stands in for the app backend's image store: uploads, the hash-to-path lookup, and the image
 * URLs that serve a stored picture as it is or scaled and cropped (javax.imageio, headless AWT).
 */
package backend;

import static backend.StubServer.error;
import static backend.StubServer.route;
import static backend.StubServer.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import backend.StubServer.Call;

/**
 * Images by hash; each has a path "segment/hash" under /img/.
 */
class Images {

    private static final int MAX_SIZE = 4096;

    /** Picture bytes by image hash. The metadata (hash, path) is in state "images". */
    private static final Map<String, byte[]> BYTES = new HashMap<String, byte[]>();

    static void register() {
        route("POST", "/api/image/upload", (c, m) -> upload(c));
        route("GET", "/api/image/([^/]+)", (c, m) -> path(c, m.group(1)));
        route("GET", "/img/(.+)/(original\\.jpg|trim/(\\d+)x(\\d+)\\.jpg|width/(\\d+)\\.jpg"
                + "|height/(\\d+)\\.jpg)", (c, m) -> serve(c, m));
    }

    /**
     * Makes the seed's pictures: one solid-colour JPEG of the given size each.
     */
    static void seed() {
        BYTES.clear();
        for (Map.Entry<String, JsonElement> e : images().entrySet()) {
            JsonObject image = e.getValue().getAsJsonObject();
            BufferedImage img = new BufferedImage(image.get("width").getAsInt(),
                    image.get("height").getAsInt(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(string(image, "color")));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            BYTES.put(e.getKey(), jpeg(img));
            image.addProperty("hash", e.getKey());
            image.addProperty("path", string(image, "segment") + "/" + e.getKey());
        }
    }

    private static JsonObject images() {
        return StubServer.state.getAsJsonObject("images");
    }

    /** The URL of the whole picture, or null for an unknown hash. */
    static String url(String hash) {
        JsonElement image = images().get(hash);
        return image == null ? null
                : StubServer.BASE + "/img/" + string(image.getAsJsonObject(), "path") + "/original.jpg";
    }

    private static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BufferedImage read(byte[] data) {
        try {
            return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Multipart "image" (the picture) and "segment" (e.g. profile, topic): stores the bytes and
     * answers {"hash": ...}.
     */
    private static void upload(Call c) throws IOException {
        JsonObject user = AppApi.user(c);
        Map<String, byte[]> parts = multipart(c);
        byte[] data = parts.get("image");
        if (data == null || data.length == 0) {
            c.json(400, error("invalid_request", "image is missing"));
            return;
        }
        String segment = parts.containsKey("segment")
                ? new String(parts.get("segment"), StandardCharsets.UTF_8) : "image";
        String hash = StubServer.newId(32);
        BYTES.put(hash, data);
        JsonObject image = new JsonObject();
        image.addProperty("hash", hash);
        image.addProperty("path", segment.replaceAll("[^A-Za-z0-9_]", "") + "/" + hash);
        image.addProperty("owner", AppApi.hashOf(user));
        images().add(hash, image);
        JsonObject reply = new JsonObject();
        reply.addProperty("hash", hash);
        c.json(200, reply);
    }

    /** {"hash", "path"} of a stored picture. */
    private static void path(Call c, String hash) throws IOException {
        JsonElement image = images().get(hash);
        if (image == null) {
            c.json(404, error("not_found", "No image " + hash));
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("hash", hash);
        reply.add("path", image.getAsJsonObject().get("path"));
        c.json(200, reply);
    }

    /**
     * original.jpg as stored; trim/WxH.jpg scaled to cover WxH and cropped at the centre;
     * width/W.jpg and height/H.jpg scaled to that side, keeping the proportions.
     */
    private static void serve(Call c, Matcher m) throws IOException {
        String hash = null;
        for (Map.Entry<String, JsonElement> e : images().entrySet()) {
            if (m.group(1).equals(string(e.getValue().getAsJsonObject(), "path"))) {
                hash = e.getKey();
            }
        }
        if (hash == null) {
            c.json(404, error("not_found", "No image " + m.group(1)));
            return;
        }
        BufferedImage img = read(BYTES.get(hash));
        if (img == null) {
            // Bytes ImageIO cannot read (e.g. from a test double of Bitmap) are served as stored.
            c.send(200, "image/jpeg", BYTES.get(hash));
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        BufferedImage out;
        if (m.group(3) != null) {
            int tw = size(m.group(3));
            int th = size(m.group(4));
            double scale = Math.max((double) tw / w, (double) th / h);
            int sw = (int) Math.ceil(w * scale);
            int sh = (int) Math.ceil(h * scale);
            out = rgb(img, tw, th, (sw - tw) / 2, (sh - th) / 2, sw, sh);
        } else if (m.group(5) != null) {
            int tw = size(m.group(5));
            int th = Math.max(1, (int) Math.round((double) h * tw / w));
            out = rgb(img, tw, th, 0, 0);
        } else if (m.group(6) != null) {
            int th = size(m.group(6));
            int tw = Math.max(1, (int) Math.round((double) w * th / h));
            out = rgb(img, tw, th, 0, 0);
        } else {
            c.send(200, "image/jpeg", BYTES.get(hash));
            return;
        }
        c.send(200, "image/jpeg", jpeg(out));
    }

    private static int size(String digits) {
        int n = Integer.parseInt(digits.length() > 5 ? "0" : digits);
        if (n < 1 || n > MAX_SIZE) {
            throw new StubServer.Failure(404, error("not_found", "size must be 1.." + MAX_SIZE));
        }
        return n;
    }

    /** The picture drawn at w x h on an RGB canvas of w x h. */
    private static BufferedImage rgb(BufferedImage src, int w, int h, int dx, int dy) {
        return rgb(src, w, h, dx, dy, w, h);
    }

    /** The picture drawn at sw x sh, shifted left and up by dx, dy, on an RGB canvas of w x h. */
    private static BufferedImage rgb(BufferedImage src, int w, int h, int dx, int dy, int sw,
            int sh) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, -dx, -dy, sw, sh, null);
        g.dispose();
        return out;
    }

    // ---------------------------------------------------------------- multipart/form-data

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Call c) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?")
                .matcher(String.valueOf(c.header("Content-Type")));
        if (!b.find()) {
            return parts;
        }
        byte[] body = c.body;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, blank, headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart,
                    StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                // The content ends with the CRLF that precedes the next delimiter.
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
