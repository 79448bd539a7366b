// Replacement server for the app's tests: serves pictures (uploaded bytes, or a generated PNG).
package marketstub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class PictureApi {

    static void register(Router r, State s) {
        // picture URLs built by Views.picture: /pictures/{id}/{variance}.png
        r.get("/pictures/{id}/{variance}", req -> {
            ObjectNode pic = s.need("pictures", req.pathInt("id", Res.NO_PRODUCT_FOUND), Res.NO_PRODUCT_FOUND);
            if (pic.hasNonNull("data")) {
                return Res.bytes(200, pic.path("contentType").asText("image/png"), pic.get("data").binaryValue());
            }
            String v = req.pathParam("variance").replace(".png", "");
            int w = 236;
            for (String[] known : Views.VARIANCES) {
                if (known[0].equals(v)) {
                    w = Integer.parseInt(known[1]);
                }
            }
            double ratio = pic.path("ratio").asDouble(1.0);
            int h = v.equals("_236x236") ? w : (int) Math.round(w / ratio);
            return Res.bytes(200, "image/png", png(w, h, Color.decode(pic.path("color").asText("#cccccc"))));
        });
    }

    /** A w x h PNG: the colour with a lighter diagonal band, so pictures are told apart. */
    static byte[] png(int w, int h, Color c) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        g.fillPolygon(new int[]{0, w / 3, w, w, 2 * w / 3, 0}, new int[]{0, 0, 2 * h / 3, h, h, h / 3}, 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Stores an uploaded image as a new picture record; fails 400 IMAGE_UPLOAD_FAILED when it is not an image. */
    static ObjectNode store(State s, Req.Part part) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(part.data));
        } catch (Exception e) {
            img = null;
        }
        if (img == null) {
            throw Res.fail(400, Res.IMAGE_UPLOAD_FAILED, "not a readable image: " + part.filename);
        }
        Color avg = new Color(img.getRGB(img.getWidth() / 2, img.getHeight() / 2));
        ObjectNode pic = s.newObject();
        pic.put("ratio", img.getWidth() / (double) img.getHeight());
        pic.put("color", String.format("#%06x", avg.getRGB() & 0xffffff));
        pic.put("contentType", part.contentType == null ? "image/png" : part.contentType);
        pic.put("data", part.data);
        return s.insert("pictures", pic);
    }
}
