/*
 * Hosts the game's OpenGL ES 2.0 surface by building a GameRenderer, installing a context factory
 * and config chooser, and handing drawing to the renderer's thread. Window focus changes drive
 * pause and resume through native calls. They also set two static volatile flags that the renderer
 * reads on its own thread each frame. ConfigChooser picks an EGL config with exact color sizes and
 * at least the requested depth and stencil, and ContextFactory creates a context with client
 * version 2.
 */
package com.solsatra.android.ANMP.game;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class GameGLSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback {
    private GameRenderer renderer;
    /**
     * Written on the UI thread in onWindowFocusChanged and read on the GL thread in onDrawFrame,
     * hence volatile. suspended makes frames draw black, and pendingPause asks the next suspended
     * frame to repeat nativePause once on the GL thread.
     */
    public static volatile boolean suspended = false, pendingPause = false;

    public GameGLSurfaceView( Context context ) {
        super( context );
        setFocusable( true );
        setFocusableInTouchMode( true );
        renderer = new GameRenderer( context, this );
        getHolder().setFormat( PixelFormat.TRANSLUCENT );
        // set the rendering context
        setEGLContextFactory( new ContextFactory() );
        // GLSurfaceView accepts a context factory and config chooser only before setRenderer,
        // which starts the render thread, so both calls must stay above it. The arguments ask for
        // 8-bit RGBA, at least 24 depth bits and any stencil.
        setEGLConfigChooser( new ConfigChooser( 8, 8, 8, 8, 24, 0 ) );
        setRenderer( renderer );

    }

    /**
     * Drains the EGL error queue, logging each code in hex until eglGetError reports success, so
     * one call clears every pending error.
     */
    static void checkEglError( String s, EGL10 egl ) {
        int error;
        while( ( error = egl.eglGetError() ) != EGL10.EGL_SUCCESS ) {
            Log.e( "Studio", String.format( "%s: EGL error: 0x%x", s, error ) );
        }
    }

    public final KeyboardInput getKeyboard() {
        return renderer.getKeyboard();
    }

    public final void release()    {
        // destroy only clears the renderer's static context.
        renderer.destroy();
        renderer = null;
    }

    public native void nativeResume();

    public native void nativePause();


    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        // On regaining focus, a GLLive or IGP screen still flagged active is launched again, and
        // the game stays suspended. Play resumes only when neither is active.
        if( hasFocus ) {
            if( GLiveMain.active ) {
                Game.launchGLLive( Game.glLiveLanguage );
            } else if( IGPActivity.active ) {
                Game.launchIGP( Game.igpLanguage );
            } else {
                suspended = false;
                nativeResume();
            }
        } else {
            // pause the game
            suspended = true;
            // The pause runs here on the UI thread and again on the next frame on the GL thread
            // through pendingPause, and game audio is suspended with it.
            pendingPause = true;
            nativePause();
            GLMediaPlayer.suspend();
        }
    }

    static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        private static int es2Bit = 4;
        // at least 4 bits for red, green and blue, renderable with OpenGL ES 2.0
        private static int[] configSpec = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_RENDERABLE_TYPE, es2Bit, EGL10.EGL_NONE };
        /**
         * Shared out-buffer for every attribute query.
         */
        private int[] attribValue = new int[1];
        private int alphaBits;
        private int blueBits;
        private int depthBits;
        private int greenBits;
        private int redBits;
        private int stencilBits;

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
        {
            this.redBits = r;
            this.greenBits = g;
            this.blueBits = b;
            this.alphaBits = a;
            this.depthBits = depth;
            this.stencilBits = stencil;
        }

        /**
         * Returns the first config in EGL's order whose depth and stencil reach the minimums and
         * whose RGBA sizes equal the requested ones exactly, or null if none does. With the view's
         * arguments, a 5/6/5 config or one with 16 depth bits is skipped, while 8/8/8/8 with 24 or
         * more depth bits is taken.
         */
        private EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
        {
            for(EGLConfig config : configs)
            {
                int depth = getAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int stencil = getAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                if ((depth >= this.depthBits) && (stencil >= this.stencilBits))
                {
                    int red = getAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int green = getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int blue = getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int alpha = getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    if ((red != this.redBits) || (green != this.greenBits) || (blue != this.blueBits) || (alpha != this.alphaBits))
                        continue;
                    return config;
                }
            }
            return null;
        }
        /**
         * Returns the queried value, or 0 when the query fails.
         */
        private int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defVal)
        {
            if (egl.eglGetConfigAttrib(display, config, attribute, this.attribValue))
                return this.attribValue[0];
            return 0;
        }
        /**
         * Calls eglChooseConfig twice: first with no array, to count the configs that meet
         * configSpec, then with an array of that size to fetch them. Zero matches throws.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
            int[] numConfig = new int[1];
            egl.eglChooseConfig(display, configSpec, null, 0, numConfig);
            int numConfigs = numConfig[0];
            if (0 >= numConfigs)
                throw new IllegalArgumentException("No configs match configSpec");
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, configSpec, configs, numConfigs, numConfig);
            return findMatchingConfig(egl, display, configs);
        }
    }

    static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        /**
         * Used as the key that is paired with the value 2 in the context attribute list.
         */
        private static int contextClientVersion = 12440;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
            Log.w("Studio", "creating OpenGL ES 2.0 context");
            GameGLSurfaceView.checkEglError("Before eglCreateContext", egl);
            // The list holds the key, its value and the EGL_NONE terminator that EGL needs to end
            // it.
            int[] attributes = new int[3];
            attributes[0] = contextClientVersion;

            attributes[1] = 2;
            attributes[2] = EGL10.EGL_NONE;
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
            GameGLSurfaceView.checkEglError("After eglCreateContext", egl);
            return context;
        }
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
        {
            egl.eglDestroyContext(display, context);
        }
    }
}
