package viet.dev.apps.wpchangerpro;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw with OpenGL ES: each BaseEngine runs a GL thread that
 * makes an EGL context on the wallpaper surface and drives a GLSurfaceView.Renderer on it.
 */
public abstract class BaseWallpaperService extends WallpaperService {

    /**
     * Call setEGLContextClientVersion and setEGLConfigChooser before setRenderer, which starts the
     * GL thread; setRenderMode, queueEvent and onLoadStart only after it.
     */
    public class BaseEngine extends Engine {
        private ClientVersionContextFactory contextFactory = new ClientVersionContextFactory(0);
        // Red, green, blue, alpha, depth and stencil sizes.
        private int[] configSizes = {8, 8, 8, 0, 16, 0};
        private GLThread glThread;

        public void setEGLContextClientVersion(int version) {
            contextFactory = new ClientVersionContextFactory(version);
        }

        public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
            configSizes = new int[]{red, green, blue, alpha, depth, stencil};
        }

        public void setRenderer(GLSurfaceView.Renderer renderer) {
            glThread = new GLThread(renderer, contextFactory, configSizes);
            glThread.start();
        }

        /**
         * GLSurfaceView.RENDERMODE_WHEN_DIRTY (0) draws only on request, RENDERMODE_CONTINUOUSLY
         * (1), the default, draws frame after frame.
         */
        public void setRenderMode(int renderMode) {
            glThread.setRenderMode(renderMode);
        }

        /**
         * Runs the task on the GL thread. Tasks run in order, even while there is no surface or
         * EGL could not be set up.
         */
        public void queueEvent(Runnable task) {
            glThread.queueEvent(task);
        }

        /**
         * Asks the GL thread for one frame.
         */
        public void onLoadStart() {
            glThread.requestRender();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            if (glThread != null) glThread.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            if (glThread != null) glThread.onWindowResize(width, height);
        }

        /**
         * Returns only after the GL thread has let go of the surface.
         */
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            if (glThread != null) glThread.surfaceDestroyed();
            super.onSurfaceDestroyed(holder);
        }

        /**
         * The GL thread runs the tasks already queued, then ends; this waits for it.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (glThread != null) glThread.requestExitAndWait();
        }
    }

    /**
     * Every field is guarded by the thread object itself, except the EGL ones, which only this
     * thread touches. When EGL can't be set up (no GL, as under Robolectric), the thread stops
     * drawing but keeps running queued tasks.
     */
    private static class GLThread extends Thread {
        private final GLSurfaceView.Renderer renderer;
        private final ClientVersionContextFactory contextFactory;
        private final int[] configSizes;
        private final ArrayList<Runnable> eventQueue = new ArrayList<>();
        private SurfaceHolder holder;
        private boolean hasSurface, newSurface, eglSurfaceActive, sizeChanged, eglFailed;
        private boolean renderRequested = true, exitRequested, exited;
        private int width, height;
        private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

        private EGL10 egl;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext eglContext;
        private EGLSurface eglSurface;
        private GL10 gl;

        GLThread(GLSurfaceView.Renderer renderer, ClientVersionContextFactory contextFactory, int[] configSizes) {
            super("GLThread");
            this.renderer = renderer;
            this.contextFactory = contextFactory;
            this.configSizes = configSizes;
        }

        @Override
        public void run() {
            try {
                guardedRun();
            } catch (InterruptedException e) {
                // Ends quietly.
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                synchronized (this) {
                    destroyEgl();
                    exited = true;
                    notifyAll();
                }
            }
        }

        private void guardedRun() throws InterruptedException {
            while (true) {
                Runnable event = null;
                boolean createSurface = false, resize = false;
                int w = 0, h = 0;
                synchronized (this) {
                    while (true) {
                        // A destroyed surface is let go first: surfaceDestroyed waits for it.
                        if (!hasSurface && eglSurfaceActive) {
                            destroySurface();
                            notifyAll();
                        }
                        // Tasks queued before an exit request still run.
                        if (!eventQueue.isEmpty()) {
                            event = eventQueue.remove(0);
                            break;
                        }
                        if (exitRequested) return;
                        if (hasSurface && !eglFailed && width > 0 && height > 0
                                && (renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                            renderRequested = false;
                            createSurface = newSurface || !eglSurfaceActive;
                            newSurface = false;
                            resize = sizeChanged || createSurface;
                            sizeChanged = false;
                            w = width;
                            h = height;
                            break;
                        }
                        wait();
                    }
                }

                if (event != null) {
                    try {
                        event.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                try {
                    if (createSurface && !createSurface()) continue;
                    if (resize) renderer.onSurfaceChanged(gl, w, h);
                    renderer.onDrawFrame(gl);
                    if (!egl.eglSwapBuffers(display, eglSurface) && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
                        // A lost context takes its textures with it: the next frame starts over.
                        synchronized (this) {
                            destroyEgl();
                            renderRequested = true;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sets up EGL on first use and makes a window surface on the holder current. Returns false
         * when no frame can be drawn now; a failure of EGL itself also stops all later drawing.
         */
        private boolean createSurface() {
            boolean newContext = false;
            try {
                if (eglContext == null) {
                    egl = (EGL10) EGLContext.getEGL();
                    display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                    if (display == null || display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
                        throw new RuntimeException("eglInitialize failed");
                    }
                    config = chooseConfig();
                    eglContext = contextFactory.createContext(egl, display, config);
                    if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
                        eglContext = null;
                        throw new RuntimeException("eglCreateContext failed");
                    }
                    newContext = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                synchronized (this) {
                    eglFailed = true;
                    destroyEgl();
                    notifyAll();
                }
                return false;
            }
            synchronized (this) {
                // The surface may have gone while EGL was being set up.
                if (!hasSurface) return false;
                destroySurface();
                try {
                    eglSurface = egl.eglCreateWindowSurface(display, config, holder, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                    eglSurface = null;
                }
                if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                    eglSurface = null;
                    return false;
                }
                eglSurfaceActive = true;
            }
            if (!egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) return false;
            gl = (GL10) eglContext.getGL();
            if (newContext) renderer.onSurfaceCreated(gl, config);
            return true;
        }

        /**
         * The first config with exactly the asked color sizes and at least the asked depth and
         * stencil sizes, else the first config EGL offers. Client version 2 asks for ES 2 configs.
         */
        private EGLConfig chooseConfig() {
            int[] spec = {
                    EGL10.EGL_RED_SIZE, configSizes[0],
                    EGL10.EGL_GREEN_SIZE, configSizes[1],
                    EGL10.EGL_BLUE_SIZE, configSizes[2],
                    EGL10.EGL_ALPHA_SIZE, configSizes[3],
                    EGL10.EGL_DEPTH_SIZE, configSizes[4],
                    EGL10.EGL_STENCIL_SIZE, configSizes[5],
                    EGL10.EGL_RENDERABLE_TYPE, contextFactory.clientVersion == 2 ? 4 /* EGL_OPENGL_ES2_BIT */ : 1,
                    EGL10.EGL_NONE};
            int[] count = new int[1];
            if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) {
                throw new RuntimeException("eglChooseConfig failed");
            }
            EGLConfig[] configs = new EGLConfig[count[0]];
            egl.eglChooseConfig(display, spec, configs, configs.length, count);
            for (EGLConfig c : configs) {
                if (attribute(c, EGL10.EGL_RED_SIZE) == configSizes[0]
                        && attribute(c, EGL10.EGL_GREEN_SIZE) == configSizes[1]
                        && attribute(c, EGL10.EGL_BLUE_SIZE) == configSizes[2]
                        && attribute(c, EGL10.EGL_ALPHA_SIZE) == configSizes[3]
                        && attribute(c, EGL10.EGL_DEPTH_SIZE) >= configSizes[4]
                        && attribute(c, EGL10.EGL_STENCIL_SIZE) >= configSizes[5]) {
                    return c;
                }
            }
            return configs[0];
        }

        private int attribute(EGLConfig c, int name) {
            int[] value = new int[1];
            return egl.eglGetConfigAttrib(display, c, name, value) ? value[0] : 0;
        }

        private void destroySurface() {
            try {
                if (eglSurface != null) {
                    egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    egl.eglDestroySurface(display, eglSurface);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            eglSurface = null;
            eglSurfaceActive = false;
        }

        private void destroyEgl() {
            destroySurface();
            try {
                if (eglContext != null) {
                    contextFactory.destroyContext(egl, display, eglContext);
                }
                if (display != null) {
                    egl.eglTerminate(display);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            eglContext = null;
            display = null;
            newSurface = true;
        }

        public synchronized void surfaceCreated(SurfaceHolder holder) {
            this.holder = holder;
            hasSurface = true;
            newSurface = true;
            renderRequested = true;
            notifyAll();
        }

        public synchronized void surfaceDestroyed() {
            hasSurface = false;
            notifyAll();
            while (eglSurfaceActive && !exited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        public synchronized void onWindowResize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            renderRequested = true;
            notifyAll();
        }

        public synchronized void setRenderMode(int renderMode) {
            this.renderMode = renderMode;
            notifyAll();
        }

        public synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        public synchronized void queueEvent(Runnable event) {
            eventQueue.add(event);
            notifyAll();
        }

        public synchronized void requestExitAndWait() {
            exitRequested = true;
            notifyAll();
            while (!exited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
