package com.solsatra.android.ANMP.game;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;

class GameGLSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback {
    private GameRenderer renderer;
    public static volatile boolean suspended = false, pendingPause = false;

    public GameGLSurfaceView( Context context ) {
        super( context );
        setFocusable( true );
        setFocusableInTouchMode( true );
        renderer = new GameRenderer( context, this );
        getHolder().setFormat( PixelFormat.TRANSLUCENT );
        // set the rendering context
        setEGLContextFactory( new GameGLSurfaceView$ContextFactory() );
        // Colour must be exactly 8 bits per channel to match the translucent holder format. Depth
        // must be at least 24 bits.
        setEGLConfigChooser( new GameGLSurfaceView$ConfigChooser( 8, 8, 8, 8, 24, 0 ) );
        setRenderer( renderer );

    }

    static void checkEglError( String s, EGL10 egl ) {
        int error;
        // Loops until EGL reports success, so every queued error is logged and cleared.
        while( ( error = egl.eglGetError() ) != EGL10.EGL_SUCCESS ) {
            Log.e( "Studio", String.format( "%s: EGL error: 0x%x", s, error ) );
        }
    }

    public final KeyboardInput getKeyboard() {
        return renderer.getKeyboard();
    }

    public final void release()    {
        renderer.destroy();
        renderer = null;
    }

    public native void nativeResume();

    public native void nativePause();


    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        if( hasFocus ) {
            // While an overlay activity is active, regaining focus relaunches that overlay instead
            // of resuming the game.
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
            pendingPause = true;
            nativePause();
            GLMediaPlayer.suspend();
        }
    }
}
