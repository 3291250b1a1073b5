package com.solsatra.android.ANMP.game;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class GameGLSurfaceView$ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int contextClientVersion = 12440;

        public javax.microedition.khronos.egl.EGLContext createContext(javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display, javax.microedition.khronos.egl.EGLConfig config)
        {
          Log.w("Studio", "creating OpenGL ES 2.0 context");
          GameGLSurfaceView.checkEglError("Before eglCreateContext", egl);
          // The attributes are a key/value pair followed by the entry that ends the list, as
          // eglCreateContext requires.
          int[] attributes = new int[3];
          attributes[0] = contextClientVersion;

          attributes[1] = 2;
          attributes[2] = 12344;
          // Passing EGL_NO_CONTEXT means the new context shares no objects with any other context.
          EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
          GameGLSurfaceView.checkEglError("After eglCreateContext", egl);
          return context;
        }
        public void destroyContext(javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display, javax.microedition.khronos.egl.EGLContext context)
        {
          // The context must be one created by this factory on the same display.
          egl.eglDestroyContext(display, context);
        }
      }
