package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the loaded photo with OpenGL ES 2 as a textured quad. With a scrolling size the wallpaper
 * is a square of the screen's long side, and the launcher's x offset (0 first page, 1 last page)
 * picks the part shown; with a fixed size the wallpaper is the screen. setResource, release and
 * the Renderer methods run on the GL thread; setPreview, setOffset and invalidate on any thread.
 */
public class ParallaxHelper implements GLSurfaceView.Renderer {

    public interface RendererListener {
        /** Asks for a new frame. */
        void onLoadStart();
    }

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    vTexCoord = aTexCoord;\n" +
            "    gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uBrightness;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = vec4(texture2D(uTexture, vTexCoord).rgb * uBrightness, 1.0);\n" +
            "}\n";

    private final RendererListener listener;
    private volatile boolean preview;
    private volatile float xOffset = 0.5f;

    private LoadedResource resource;
    private LoadedResource pendingResource;
    private boolean uploaded;
    private int program, positionHandle, texCoordHandle, textureHandle, brightnessHandle;
    private int texture, backgroundTexture;
    private int surfaceWidth, surfaceHeight;
    // Four vertices of x, y, s, t.
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public ParallaxHelper(Context context, RendererListener listener) {
        this.listener = listener;
    }

    /**
     * A preview always shows the middle of the wallpaper.
     */
    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setOffset(float xOffset) {
        this.xOffset = xOffset;
        invalidate();
    }

    /**
     * Redraws the current photo.
     */
    public void invalidate() {
        try {
            listener.onLoadStart();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes ownership of the resource. It is uploaded at the next frame, and the one shown before
     * is released then.
     */
    public void setResource(LoadedResource resource) {
        if (pendingResource != null && pendingResource != resource) pendingResource.release();
        pendingResource = resource;
    }

    public void release() {
        try {
            if (texture != 0 || backgroundTexture != 0) {
                GLES20.glDeleteTextures(2, new int[]{texture, backgroundTexture}, 0);
            }
            if (program != 0) GLES20.glDeleteProgram(program);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        texture = backgroundTexture = program = 0;
        if (resource != null) resource.release();
        if (pendingResource != null) pendingResource.release();
        resource = pendingResource = null;
    }

    /**
     * A new context has no textures or program, so both are made again.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        texture = backgroundTexture = 0;
        uploaded = false;
        program = createProgram();
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        brightnessHandle = GLES20.glGetUniformLocation(program, "uBrightness");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (pendingResource != null) {
            if (resource != null) resource.release();
            resource = pendingResource;
            pendingResource = null;
            uploaded = false;
        }
        if (resource != null && !uploaded) {
            texture = upload(texture, resource.bitmap);
            backgroundTexture = upload(backgroundTexture, resource.background);
            uploaded = true;
        }

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (resource == null || texture == 0 || program == 0 || surfaceWidth <= 0 || surfaceHeight <= 0) return;

        float w = surfaceWidth, h = surfaceHeight;
        // Example: a 1080 x 2340 screen scrolls over 2340 x 2340; at offset 0.5 the window starts at
        // x = 630.
        float wallpaperWidth = resource.sizeFixed ? w : Math.max(w, h);
        float scroll = (wallpaperWidth - w) * (preview ? 0.5f : Math.max(0f, Math.min(1f, xOffset)));
        float brightness = 1f - Math.max(0, Math.min(100, resource.dimAmount)) / 100f;

        GLES20.glUseProgram(program);
        GLES20.glUniform1f(brightnessHandle, brightness);
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (backgroundTexture != 0 && resource.background != null) {
            drawPhoto(backgroundTexture, resource.background, false, wallpaperWidth, h, scroll);
        }
        drawPhoto(texture, resource.bitmap, resource.fit, wallpaperWidth, h, scroll);
    }

    /**
     * Centers the bitmap in the wallpaper, scaled to fit inside it or to cover it, and draws the
     * part under the screen window that starts at x = scroll.
     */
    private void drawPhoto(int textureId, Bitmap bitmap, boolean fit, float wallpaperWidth, float wallpaperHeight, float scroll) {
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        if (bw <= 0 || bh <= 0) return;
        float scale = fit ? Math.min(wallpaperWidth / bw, wallpaperHeight / bh) : Math.max(wallpaperWidth / bw, wallpaperHeight / bh);
        float left = (wallpaperWidth - bw * scale) / 2f - scroll;
        float top = (wallpaperHeight - bh * scale) / 2f;
        float right = left + bw * scale;
        float bottom = top + bh * scale;
        // Pixels to clip space: x from -1 (left) to 1, y from 1 (top) to -1.
        float l = left / surfaceWidth * 2f - 1f, r = right / surfaceWidth * 2f - 1f;
        float t = 1f - top / surfaceHeight * 2f, b = 1f - bottom / surfaceHeight * 2f;
        vertices.clear();
        vertices.put(new float[]{l, t, 0f, 0f, l, b, 0f, 1f, r, t, 1f, 0f, r, b, 1f, 1f});

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Loads the bitmap into the texture (made when id is 0) and returns its id; 0 for no bitmap.
     * A bitmap larger than GL allows is scaled down for the upload.
     */
    private int upload(int id, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return id;
        if (id == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            id = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        Bitmap source = bitmap;
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize[0] > 0 && longSide > maxSize[0]) {
            float scale = (float) maxSize[0] / longSide;
            source = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, source, 0);
        if (source != bitmap) source.recycle();
        return id;
    }

    private static int createProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it was linked with.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Program link failed: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Shader compile failed: " + log);
        }
        return shader;
    }
}
