package com.solsatra.android.ANMP.game;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class GameGLSurfaceView$ConfigChooser implements GLSurfaceView.EGLConfigChooser
  {
    private static int es2Bit = 4;
    // at least 4 bits for red, green and blue, renderable with OpenGL ES 2.0
    private static int[] configSpec = { 12324, 4, 12323, 4, 12322, 4, 12352, es2Bit, 12344 };
    private int[] attribValue = new int[1];
    private int alphaBits;
    private int blueBits;
    private int depthBits;
    private int greenBits;
    private int redBits;
    private int stencilBits;

    public GameGLSurfaceView$ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
    {
      this.redBits = r;
      this.greenBits = g;
      this.blueBits = b;
      this.alphaBits = a;
      this.depthBits = depth;
      this.stencilBits = stencil;
    }

    /**
     * Depth and stencil are minimums, while colour and alpha must match exactly. The first match
     * in driver order wins, and null is returned when none matches.
     */
    private EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
    {
      for(EGLConfig config : configs)
      {
        int depth = getAttrib(egl, display, config, 12325, 0);
        int stencil = getAttrib(egl, display, config, 12326, 0);
        if ((depth >= this.depthBits) && (stencil >= this.stencilBits))
        {
          int red = getAttrib(egl, display, config, 12324, 0);
          int green = getAttrib(egl, display, config, 12323, 0);
          int blue = getAttrib(egl, display, config, 12322, 0);
          int alpha = getAttrib(egl, display, config, 12321, 0);
          if ((red != this.redBits) || (green != this.greenBits) || (blue != this.blueBits) || (alpha != this.alphaBits))
            continue;
          return config;
        }
      }
      return null;
    }
    private int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defVal)
    {
      if (egl.eglGetConfigAttrib(display, config, attribute, this.attribValue))
        return this.attribValue[0];
      // A failed query yields 0, which fails the depth test whenever depthBits is above 0.
      return 0;
    }
    public javax.microedition.khronos.egl.EGLConfig chooseConfig(javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display)
    {
      int[] numConfig = new int[1];
      // The first call only counts the matching configs. The second call fills an array of that
      // size.
      egl.eglChooseConfig(display, configSpec, null, 0, numConfig);
      int numConfigs = numConfig[0];
      if (0 >= numConfigs)
        throw new IllegalArgumentException("No configs match configSpec");
      EGLConfig[] configs = new EGLConfig[numConfigs];
      egl.eglChooseConfig(display, configSpec, configs, numConfigs, numConfig);
      return findMatchingConfig(egl, display, configs);
    }
  }
