package stubserver;

import static stubserver.StubServer.API;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the STAND-IN SERVER: the editor's decorations sync (DecorationsSyncService).
 * GET /api/v4/decorations?version=V answers {"version": N, "decorations": [...]}: N the catalogue's
 * newest version, the decorations that came after version V (all of them for V 0, a restore), each
 * {"id", "type" (1 effect, 2 glow, 3 frame, 4 beautifier, 5 circle), "name", "image" (URL), "params"}.
 * GET /api/v4/decorations/images/{id}.png: a decoration's picture (a frame's is a see-through border).
 */
final class DecorationsRoutes implements Routes {

    /** The catalogue: id, type, name, the version that brought it, the colour of its picture, params. */
    private static final Object[][] CATALOGUE = {
            {4, 1, "Vivid", 1, 0xE040FB, "1.3 -0.15 -0.15 0 0  -0.15 1.3 -0.15 0 0  -0.15 -0.15 1.3 0 0  0 0 0 1 0"},
            {107, 3, "Blue", 1, 0x1E88E5, "#FFFFFF"},
    };

    @Override
    public void addTo(Router router) {
        router.on("GET", API + "/decorations", call -> {
            int since = call.intParam("version", 0);
            int newest = 0;
            List<Map<String, Object>> decorations = new ArrayList<>();
            for (Object[] entry : CATALOGUE) {
                int version = (Integer) entry[3];
                newest = Math.max(newest, version);
                if (version > since) {
                    decorations.add(Reply.obj("id", entry[0], "type", entry[1], "name", entry[2],
                            "image", "http://" + call.host + "/api/v4/decorations/images/" + entry[0] + ".png",
                            "params", entry[5], "sort_order", 10));
                }
            }
            return Reply.json(200, Reply.obj("version", newest, "decorations", decorations));
        });
        router.on("GET", API + "/decorations/images/(\\d+)\\.png", call -> {
            for (Object[] entry : CATALOGUE) {
                if (entry[0].toString().equals(call.group(1))) {
                    return Reply.bytes("image/png", picture((Integer) entry[4], (Integer) entry[1] == 3));
                }
            }
            throw new Reply.Failure(404, "no decoration " + call.group(1));
        });
    }

    private static byte[] picture(int rgb, boolean frame) throws java.io.IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, 64, 64);
        if (frame) {
            graphics.setComposite(java.awt.AlphaComposite.Clear);
            graphics.fillRect(8, 8, 48, 48);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
