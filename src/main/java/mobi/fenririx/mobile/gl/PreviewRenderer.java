/*
 * Renders the editor preview on the GL thread. Each onDrawFrame rebuilds the Program when
 * programsOutdated is set and uploads the provider's BGR frame as an RGB texture when it is a new
 * object. It then sets orientation, texel size, sharpness, bounding and three colour matrices as
 * uniforms, and draws one quad over the viewport. Settings arrive from other threads through
 * volatile fields, while GL objects are touched only in the renderer callbacks. The static capture
 * flag and frameBitmap are shared by all instances, and while capturing each drawn frame is read
 * back into a Bitmap.
 */
package mobi.fenririx.mobile.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.model.card.BgrBitmap;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.ui.edit.PictureRendererFrameProvider;

/**
 * Draws the editor's preview on the GL thread: the frame of the frame provider, turned as its orientation
 * says, through the shader of {@link Program} with the colour matrices of the chosen effect, beautifier
 * and circle. While capturing, each drawn frame is also read back into {@link #frameBitmap}.
 */
public class PreviewRenderer implements GLSurfaceView.Renderer {

    public interface FrameDrawnListener {
        /** Called on the GL thread after each frame. */
        void onFrameDrawn();
    }

    /** The last captured picture of the card, set while capturing is enabled. */
    public static volatile Bitmap frameBitmap;
    /**
     * Static, so it is read by whichever renderer is drawing.
     */
    private static volatile boolean capturing;

    /**
     * A 4x5 colour matrix in row order, with the offset in the fifth column, that leaves colours
     * unchanged.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
    // x, y, s, t of the four corners
    private static final float[] QUAD = {-1, 1, 0, 0, -1, -1, 0, 1, 1, 1, 1, 0, 1, -1, 1, 1};

    private final PictureRendererFrameProvider frameProvider;
    /**
     * Replaced whole by createPrograms, so the GL thread sees either the old map or the new one.
     */
    private volatile Map<Integer, float[]> colorMatrices;
    private volatile int effect;
    private volatile int beautifier;
    private volatile int circle;
    private volatile int sharpness;
    /**
     * Starts true so the first onDrawFrame builds the program.
     */
    private volatile boolean programsOutdated = true;
    private FrameDrawnListener frameDrawnListener;

    private Program program;
    private int texture;
    private BgrBitmap uploadedFrame;
    private int width;
    private int height;
    /**
     * Direct and in native order, as glVertexAttribPointer needs; the four vertices are
     * interleaved at 16 bytes each.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUAD);

    public PreviewRenderer(Context context, PictureRendererFrameProvider frameProvider, Decorations decorations) {
        this.frameProvider = frameProvider;
        // Loaded here so isShaderValid and drawing work before any createPrograms call.
        this.colorMatrices = getEffects(decorations);
    }

    public static void enableCapturing() {
        // Drops the old picture first, so a later non-null frameBitmap comes from a draw that ran
        // with capturing set.
        frameBitmap = null;
        capturing = true;
    }

    /** Ends capturing and keeps the captured picture. */
    public static void stopCapturing() {
        capturing = false;
    }

    /** Ends capturing and drops the captured picture. */
    public static void disableCapturing() {
        capturing = false;
        frameBitmap = null;
    }

    public static boolean isCapturing() {
        return capturing;
    }

    public void setFrameDrawnListener(FrameDrawnListener listener) {
        this.frameDrawnListener = listener;
    }

    /** The colour matrices of every decoration that has one, by decoration id. */
    public Map<Integer, float[]> getEffects(Decorations decorations) {
        // Decorations whose colorMatrix is null are left out, so their ids fall back to the
        // identity in setColorMatrix.
        Map<Integer, float[]> result = new HashMap<Integer, float[]>();
        for (CardDecoration decoration : decorations.getAll()) {
            float[] matrix = decoration.colorMatrix();
            if (matrix != null) {
                result.put(decoration.id, matrix);
            }
        }
        return result;
    }

    public void createPrograms(Decorations decorations) {
        colorMatrices = getEffects(decorations);
    }

    /** The program is built again before the next frame. */
    public void requestProgramUpdates() {
        // Only marks the program; the GL thread deletes and rebuilds it at the next onDrawFrame,
        // where GL calls are valid.
        programsOutdated = true;
    }

    public void unloadPrograms() {
        // Nothing is freed here; the next onDrawFrame deletes the program and builds a new one.
        programsOutdated = true;
    }

    public boolean isShaderValid(int effectId) {
        // 0 means no decoration and is always valid; any other id is valid only with a colour
        // matrix.
        return effectId == 0 || colorMatrices.get(effectId) != null;
    }

    public void useEffect(int effect) {
        this.effect = effect;
    }

    public void useBeautifier(int beautifier) {
        this.beautifier = beautifier;
    }

    public void useCircle(int circle) {
        this.circle = circle;
    }

    public void useSharpness(int sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface comes with a new EGL context, where the old program and texture ids no
        // longer exist; they are forgotten rather than deleted, and clearing uploadedFrame makes
        // the next frame upload again.
        program = null;
        texture = 0;
        uploadedFrame = null;
        programsOutdated = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Kept for readPixels.
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (programsOutdated) {
            programsOutdated = false;
            // The old program is deleted before the new one is built; if building fails, the error
            // is logged, program stays null and frames are only cleared to black until the next
            // request.
            if (program != null) {
                program.delete();
                program = null;
            }
            try {
                program = new Program();
            } catch (RuntimeException e) {
                Log.e(e);
            }
        }
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        BgrBitmap frame = frameProvider.getFrame();
        // Without a program or a frame, the screen stays cleared to black.
        if (program == null || frame == null) {
            return;
        }
        // Compared by identity: new pixels must come in a new BgrBitmap, since changes within the
        // same object are not uploaded.
        if (frame != uploadedFrame) {
            upload(frame);
        }
        GLES20.glUseProgram(program.id);
        // mapping holds a 2x2 matrix row by row (m0 m1 / m2 m3); e.g. {0, 1, -1, 0} gives
        // translation (0, 1) and sends the corner p=(0,0) to s=(0,1).
        float[] mapping = CardsUtils.sourceMapping(frameProvider.getOrientation());
        // s = M (p - 0.5) + 0.5, as a column-major 3x3 matrix
        GLES20.glUniformMatrix3fv(program.uniform("uOrientation"), 1, false, new float[]{mapping[0], mapping[2], 0,
                mapping[1], mapping[3], 0, 0.5f - 0.5f * (mapping[0] + mapping[1]), 0.5f - 0.5f * (mapping[2] + mapping[3]), 1}, 0);
        // The size of one frame pixel in texture coordinates, e.g. 1/640 for a frame 640 pixels
        // wide.
        GLES20.glUniform2f(program.uniform("uTexel"), 1f / frame.width, 1f / frame.height);
        GLES20.glUniform1f(program.uniform("uSharpness"), sharpness);
        setColorMatrix("uBeautifier", beautifier);
        setColorMatrix("uEffect", effect);
        setColorMatrix("uCircle", circle);
        float[] bounding = frameProvider.getBounding();
        // The third bounding value is passed only when a circle is chosen, and is 0 otherwise.
        GLES20.glUniform4f(program.uniform("uBounding"), bounding[0], bounding[1], circle != 0 ? bounding[2] : 0, bounding[3]);
        int position = program.attribute("aPosition");
        int texCoord = program.attribute("aTexCoord");
        // Positions start at float 0 and texture coordinates at float 2 of each 4-float vertex, so
        // both attributes read the same buffer with stride 16.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Read back right after drawing, so the picture is the frame just drawn.
        if (capturing) {
            frameBitmap = readPixels();
        }
        if (frameDrawnListener != null) {
            frameDrawnListener.onFrameDrawn();
        }
    }

    private void setColorMatrix(String name, int decorationId) {
        // Id 0, or an id without a matrix, uses IDENTITY and so draws colours unchanged.
        float[] m = decorationId != 0 ? colorMatrices.get(decorationId) : null;
        if (m == null) {
            m = IDENTITY;
        }
        float[] columns = new float[16];
        // Transposes the 4x4 part of the row-major 4x5 matrix into GL's column order; e.g. row 1,
        // column 0 at m[5] goes to columns[1].
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                columns[column * 4 + row] = m[row * 5 + column];
            }
        }
        GLES20.glUniformMatrix4fv(program.uniform(name), 1, false, columns, 0);
        // The fifth column holds offsets in 0..255 units; dividing by 255 brings them to the
        // shader's 0..1 range, e.g. 51 becomes 0.2.
        GLES20.glUniform4f(program.uniform(name + "Offset"), m[4] / 255, m[9] / 255, m[14] / 255, m[19] / 255);
    }

    private void upload(BgrBitmap frame) {
        // One texture per GL context, made on the first upload and reused after that.
        if (texture == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
        }
        // Swaps each B,G,R triple to R,G,B; data holds width*height*3 bytes.
        ByteBuffer rgb = ByteBuffer.allocateDirect(frame.data.length);
        for (int i = 0; i < frame.data.length; i += 3) {
            rgb.put(frame.data[i + 2]).put(frame.data[i + 1]).put(frame.data[i]);
        }
        rgb.position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Rows of 3-byte pixels need not be 4-byte aligned (width 5 gives 15-byte rows), so
        // alignment 1 stops GL from expecting padding.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Linear filtering without mipmaps and clamp-to-edge wrapping are what ES 2 requires for
        // textures whose sizes are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Specifies the whole texture again on each upload, so a frame of another size also works.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, frame.width, frame.height, 0, GLES20.GL_RGB,
                GLES20.GL_UNSIGNED_BYTE, rgb);
        uploadedFrame = frame;
    }

    private Bitmap readPixels() {
        // With RGBA and UNSIGNED_BYTE, GL writes the bytes R, G, B, A for each pixel.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // GL rows start at the bottom, so bitmap row y reads GL row height-1-y; with
                // height 100, bitmap row 0 reads GL row 99.
                int offset = ((height - 1 - y) * width + x) * 4;
                // Packs R, G, B into an opaque ARGB int and ignores the alpha that was read.
                pixels[y * width + x] = 0xFF000000 | ((buffer.get(offset) & 0xFF) << 16)
                        | ((buffer.get(offset + 1) & 0xFF) << 8) | (buffer.get(offset + 2) & 0xFF);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
