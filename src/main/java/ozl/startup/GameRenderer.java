/*
 * Implements the LoadingScene canvas with immediate-mode OpenGL. draw saves the caller's GL state,
 * sets up a 2D pixel-space pass over the display and uploads the logo images on first use. It then
 * passes itself to LoadingScene.draw, which calls back into the primitive methods, and restores
 * the state in a finally block. Text is rasterised with Graphics2D into white textures cached by
 * size and string, and the colour is applied through the current GL colour when drawn. An
 * AnimationClock fed by the injected nanosecond clock supplies the scene time.
 */
package ozl.startup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.LongSupplier;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/** Renders the loading scene with fixed-function OpenGL and Graphics2D-backed text textures. */
public final class GameRenderer implements LoadingScene.Canvas {
    /**
     * GL texture name plus the pixel size of the uploaded image, used to size text quads.
     */
    private record Texture(int id, int width, int height) {}

    /** Access-ordered so the least recently used text textures are evicted first. */
    private final LinkedHashMap<String, Texture> words = new LinkedHashMap<>(96, .75f, true);
    /**
     * A null logo makes draw load and upload all three images; body and leaf are the two parts
     * that growingLogo draws separately.
     */
    private Texture logo;
    private Texture body;
    private Texture leaf;
    private final Font font = new Font("Microsoft YaHei", Font.PLAIN, 16);
    /**
     * One-pixel image whose Graphics2D exists only to obtain FontMetrics for measure and text.
     */
    private final BufferedImage measureImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private final Graphics2D measure = measureImage.createGraphics();
    private final AnimationClock animation = new AnimationClock();
    private final LongSupplier clock;

    public GameRenderer() {
        this(System::nanoTime);
    }

    /** Uses the given nanosecond clock for animation timing. */
    public GameRenderer(LongSupplier monotonicClock) {
        // A null clock fails here with a NullPointerException rather than during the first draw.
        clock = Objects.requireNonNull(monotonicClock);
        // Gives the measuring context the same text-antialiasing hint that text() sets on each
        // rendered image.
        measure.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Draws the loading scene with no content band. */
    public void draw(LoadingModel.Snapshot snapshot, Session session, long heapUsedBytes, long heapMaxBytes) throws Exception {
        draw(snapshot, session, heapUsedBytes, heapMaxBytes, 0, 0);
    }

    /** Draws the loading scene over the current frame, restoring the GL state it changes. */
    public void draw(LoadingModel.Snapshot snapshot, Session session, long heapUsedBytes, long heapMaxBytes,
            double contentTopFraction, double contentBottomFraction) throws Exception {
        // Nothing to draw on until the display exists and has a GL context.
        if (!GameDisplay.created() || GL.getCapabilities() == null) return;
        int width = GameDisplay.width();
        int height = GameDisplay.height();
        // Skip very small windows.
        if (width < 320 || height < 240) return;
        // Save the state that the attribute stacks do not cover.
        int lastRequestedProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int lastRequestedActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int lastRequestedFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int lastRequestedMatrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        int lastRequestedUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // The attribute stacks cover the enables, blend, viewport, colour mask, polygon mode and
        // texture settings changed below; the client stack saves only pixel-store state, which
        // upload changes.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        // These flags record which matrix stacks were pushed, so the finally block pops exactly
        // those; popping one that was never pushed would unbalance the caller's stack.
        boolean projection = false;
        boolean modelView = false;
        boolean texture = false;
        try {
        // Draw to the default framebuffer with no shader program and no unpack buffer, so
        // fixed-function output reaches the window and glTexImage2D reads pixels from client
        // memory.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL20.glUseProgram(0);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        // Turn off every texture target on up to 32 units, so enables left by the game cannot
        // texture the untextured primitives.
        int activeUnits = Math.min(32, GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS));
        for (int unit = 0; unit < activeUnits; unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glDisable(GL11.GL_TEXTURE_1D);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL12.GL_TEXTURE_3D);
            GL11.glDisable(GL13.GL_TEXTURE_CUBE_MAP);
        }
        // Unit 0 stays active for the rest of the pass, so the texture environment, the texture
        // matrix and every bind below apply to it.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Textures are modulated by the current colour.
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
        // An identity texture matrix maps coordinates 0 to 1 straight across each image.
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glPushMatrix();
        texture = true;
        GL11.glLoadIdentity();
        GL11.glViewport(0, 0, width, height);
        // Plain 2D drawing: no depth, stencil, scissor, culling, lighting or alpha test.
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        GL11.glColorMask(true, true, true, true);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        projection = true;
        GL11.glLoadIdentity();
        // Top-left origin with y pointing down: (0, 0) is the top-left pixel and (width, height)
        // the bottom-right, matching LoadingScene's coordinates.
        GL11.glOrtho(0, width, height, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        modelView = true;
        GL11.glLoadIdentity();
        // Loading happens inside the pass because upload needs the GL context; a missing resource
        // throws IOException out of draw after the finally block restores state.
        if (logo == null) {
            try (InputStream stream = GameRenderer.class.getResourceAsStream("/ozl/startup/orange.png")) {
                if (stream == null) throw new IOException("Missing OZL mark");
                BufferedImage image = ImageIO.read(stream);
                logo = upload(image);
                LogoGrowth.Parts parts = LogoGrowth.split(image);
                body = upload(parts.body());
                leaf = upload(parts.leaf());
            }
        }
        // The animation restarts when the epoch, context or route changes.
        LoadingScene.draw(this, width, height, snapshot,
                animation.seconds(snapshot.epoch, snapshot.context + ":" + snapshot.route, clock.getAsLong()),
                "light".equals(session.theme), session.reducedMotion, heapUsedBytes, heapMaxBytes,
                contentTopFraction, contentBottomFraction);
        }
        finally {
            // Pop only the matrices that were pushed.
            if (modelView) {
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glPopMatrix();
            }
            if (projection) {
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glPopMatrix();
            }
            // The texture matrix was pushed on unit 0, so that unit must be active to pop the same
            // stack.
            if (texture) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                GL11.glPopMatrix();
            }
            GL11.glMatrixMode(lastRequestedMatrixMode);
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
            // Restore the state saved before drawing.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, lastRequestedFramebuffer);
            GL20.glUseProgram(lastRequestedProgram);
            GL13.glActiveTexture(lastRequestedActiveTexture);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, lastRequestedUnpackBuffer);
        }
    }

    /**
     * Unpacks 0xAARRGGBB; for example 0x80FF0000 gives red 1, green 0, blue 0 and alpha 128/255,
     * about 0.5. The unsigned shift keeps the alpha byte positive.
     */
    private static void color(int argb) {
        GL11.glColor4f((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f,
                (argb >>> 24) / 255f);
    }

    /**
     * The top colour goes on the two upper vertices and the bottom colour on the lower two, so the
     * quad blends vertically when shading is smooth.
     */
    @Override public void gradient(double x, double y, double width, double height, int top, int bottom) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBegin(GL11.GL_QUADS);
        color(top); GL11.glVertex2d(x, y); GL11.glVertex2d(x + width, y);
        color(bottom); GL11.glVertex2d(x + width, y + height); GL11.glVertex2d(x, y + height);
        GL11.glEnd();
    }

    /**
     * Fan from the centre in the inner colour to 65 rim vertices in the outer colour; the last rim
     * vertex, at 2π, repeats the first and closes the circle with 64 segments.
     */
    @Override public void glow(double cx, double cy, double radius, int inner, int outer) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        color(inner); GL11.glVertex2d(cx, cy); color(outer);
        for (int index = 0; index <= 64; index++) {
            double angle = index * Math.PI * 2 / 64;
            GL11.glVertex2d(cx + Math.cos(angle) * radius, cy + Math.sin(angle) * radius);
        }
        GL11.glEnd();
    }

    @Override public void arc(double cx, double cy, double radius, double width,
            double start, double sweep, int colour) {
        GL11.glDisable(GL11.GL_TEXTURE_2D); color(colour);
        // About 32 segments per radian and never fewer than 8; a quarter turn, with sweep about
        // 1.571, gives 50 steps.
        int steps = Math.max(8, (int) (sweep * 32));
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        for (int index = 0; index <= steps; index++) {
            double angle = start + sweep * index / steps;
            double cosine = Math.cos(angle); double sine = Math.sin(angle);
            // The inner and outer edges lie half the width on either side of the radius.
            GL11.glVertex2d(cx + cosine * (radius - width / 2), cy + sine * (radius - width / 2));
            GL11.glVertex2d(cx + cosine * (radius + width / 2), cy + sine * (radius + width / 2));
        }
        GL11.glEnd();
    }

    @Override public void line(double x1, double y1, double x2, double y2, double width, int colour) {
        // A zero-length segment has no direction, so nothing is drawn and the division below is
        // avoided.
        double length = Math.hypot(x2 - x1, y2 - y1); if (length == 0) return;
        // (nx, ny) is the unit normal scaled to half the width; for example, width 4 from (0,0) to
        // (10,0) gives (0,2), a quad spanning y = 2 to y = −2.
        double nx = -(y2 - y1) / length * width / 2; double ny = (x2 - x1) / length * width / 2;
        GL11.glDisable(GL11.GL_TEXTURE_2D); color(colour);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2d(x1 + nx, y1 + ny); GL11.glVertex2d(x2 + nx, y2 + ny);
        GL11.glVertex2d(x2 - nx, y2 - ny); GL11.glVertex2d(x1 - nx, y1 - ny);
        GL11.glEnd();
    }

    /**
     * Draws nothing until draw has uploaded the logo.
     */
    @Override public void logo(double cx, double cy, double size, double opacity, double rotation) {
        if (logo == null) return;
        // Rotate about the given centre.
        GL11.glPushMatrix();
        try {
            GL11.glTranslated(cx, cy, 0);
            // rotation is in radians, while glRotated takes degrees about the z axis.
            GL11.glRotated(Math.toDegrees(rotation), 0, 0, 1);
            // The quad is centred on the translated origin, so the rotation pivots about (cx, cy).
            quad(logo, -size / 2, -size / 2, size, size, opacity);
        } finally {
            GL11.glPopMatrix();
        }
    }

    @Override public void growingLogo(double centerX, double centerY, double height, double opacity,
            double angle, double leafScale, double leafAngle) {
        // Stretch factors of 1 are the defaults.
        growingLogo(centerX, centerY, height, opacity, angle, leafScale, leafAngle, 1, 1);
    }

    @Override public void growingLogo(double centerX, double centerY, double height, double opacity,
            double angle, double leafScale, double leafAngle, double stretchX, double stretchY) {
        // Draws nothing until draw has uploaded the logo parts.
        if (body == null) return;
        // The body is drawn first and the leaf tip second, so the leaf lands on top.
        for (boolean tip : new boolean[] {false, true}) {
            var transform = LogoGrowth.transform(centerX, centerY, height, angle, leafScale, leafAngle,
                    tip, stretchX, stretchY);
            // Map the unit square through the part's transform.
            double[] point = {0, 0, 1, 0, 1, 1, 0, 1};
            // The four corners are mapped in place, overwriting the unit coordinates with screen
            // positions.
            transform.transform(point, 0, point, 0, 4);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tip ? leaf.id : body.id);
            // A white colour keeps the texture's own colours under modulation, while opacity
            // scales alpha.
            GL11.glColor4d(1, 1, 1, opacity); GL11.glBegin(GL11.GL_QUADS);
            for (int index = 0; index < 4; index++) {
                // Texture coordinates follow the corners: index 0 gets (0,0), 1 gets (1,0), 2 gets
                // (1,1) and 3 gets (0,1).
                GL11.glTexCoord2d(index == 1 || index == 2 ? 1 : 0, index >= 2 ? 1 : 0);
                GL11.glVertex2d(point[index * 2], point[index * 2 + 1]);
            }
            GL11.glEnd();
            // Leave texturing off for the untextured primitives.
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        }
    }

    /**
     * -1 is 0xFFFFFFFF, opaque white, so the texture keeps its colours and only opacity scales
     * alpha.
     */
    private static void quad(Texture texture, double x, double y, double width, double height, double opacity) {
        quad(texture, x, y, width, height, opacity, -1);
    }
    private static void quad(Texture texture, double x, double y, double width, double height,
            double opacity, int tint) {
        GL11.glEnable(GL11.GL_TEXTURE_2D); GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.id);
        // The tint's alpha multiplies opacity; text passes opacity 1, so its colour's alpha alone
        // sets transparency.
        GL11.glColor4d((tint >> 16 & 255) / 255d, (tint >> 8 & 255) / 255d, (tint & 255) / 255d,
                opacity * ((tint >>> 24) / 255d));
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2d(0, 0); GL11.glVertex2d(x, y);
        GL11.glTexCoord2d(1, 0); GL11.glVertex2d(x + width, y);
        GL11.glTexCoord2d(1, 1); GL11.glVertex2d(x + width, y + height);
        GL11.glTexCoord2d(0, 1); GL11.glVertex2d(x, y + height);
        GL11.glEnd(); GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /**
     * Every size passes through LoadingScene.font, so measure and text derive the same font for
     * the same requested size.
     */
    private Font sized(double points) {
        return font.deriveFont((float) LoadingScene.font(points));
    }

    @Override public double measure(String text, double size) {
        // Returns a whole-pixel width that excludes the 4 pixels of padding text() adds to its
        // images.
        return measure.getFontMetrics(sized(size)).stringWidth(text);
    }

    @Override public void text(String string, double x, double y, double size, int colour, boolean trailing) {
        if (string.isEmpty()) return;
        // The key holds the size to one decimal place plus the string, so size 14.25 with "OK"
        // gives "143:OK". Colour is left out because the texture is tinted only when drawn.
        String key = Math.round(size * 10) + ":" + string;
        // get on the access-ordered map also marks the entry most recently used.
        Texture texture = words.get(key); Font current = sized(size);
        FontMetrics metrics = measure.getFontMetrics(current);
        if (texture == null) {
            // Render the string once in white, at most 2048 pixels wide; the colour is applied when drawn.
            int width = Math.min(2048, Math.max(1, metrics.stringWidth(string) + 4));
            int height = Math.max(1, metrics.getHeight() + 4);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                graphics.setFont(current); graphics.setColor(Color.WHITE);
                // The baseline sits at the ascent plus the 2-pixel top margin.
                graphics.drawString(string, 2, metrics.getAscent() + 2);
            } finally {
                graphics.dispose();
            }
            texture = upload(image); words.put(key, texture);
            // Evict the least recently used textures beyond 96 entries.
            while (words.size() > 96) {
                // The first entry of an access-ordered map is the least recently used; its GL
                // texture is deleted along with the entry.
                var oldest = words.entrySet().iterator();
                Texture stale = oldest.next().getValue();
                oldest.remove();
                GL11.glDeleteTextures(stale.id);
            }
        }
        // Shifting by the 2-pixel margin puts the glyphs at x on the baseline y. When trailing, x
        // becomes the right edge: text 100 pixels wide gives a 104-pixel texture placed at x −
        // 102, so the glyphs span x − 100 to x.
        quad(texture, (trailing ? x - texture.width + 4 : x) - 2,
                y - metrics.getAscent() - 2, texture.width, texture.height, 1, colour);
    }

    /**
     * Copies ARGB pixels into RGBA bytes row by row from the top, so image row 0 becomes texture
     * row t = 0, which the top-left projection draws at the top.
     */
    private static Texture upload(BufferedImage image) {
        int width = image.getWidth(); int height = image.getHeight();
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int argb = image.getRGB(x, y); pixels.put((byte) (argb >> 16)); pixels.put((byte) (argb >> 8));
            pixels.put((byte) argb); pixels.put((byte) (argb >>> 24));
        }
        // flip sets the limit to the bytes written and rewinds to 0, so GL reads the whole image.
        pixels.flip();
        // Unpack settings the game may have changed are reset so rows are read tightly packed;
        // draw's glPopClientAttrib undoes these changes.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        int id = GL11.glGenTextures(); GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        // The default minification filter uses mipmaps, which this single-level texture lacks;
        // LINEAR keeps the texture usable.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Clamping to the edge keeps linear filtering from blending in pixels from the opposite
        // edge.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height,
                0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        return new Texture(id, width, height);
    }
}
