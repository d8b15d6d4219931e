/*
 * Creates and destroys the EGL context for a GLSurfaceView, asking for the client API version set
 * in the constructor. createContext reads the public clientVersion field on each call.
 */
package viet.dev.apps.wpchangerpro;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ClientVersionContextFactory implements GLSurfaceView.EGLContextFactory {
    public int clientVersion;

    public ClientVersionContextFactory(int clientVersion) {
        this.clientVersion = clientVersion;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
        // With clientVersion 0 no attribute list is passed and EGL picks its default; any other
        // value, e.g. 2, is requested through the list, which EGL_NONE ends. No context is shared
        // with the new one.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, clientVersion != 0 ? attrib_list : null);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
