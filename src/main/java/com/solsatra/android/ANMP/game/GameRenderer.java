/*
 * Drives the game's native rendering on the GLSurfaceView thread and keeps static state: screen
 * size, the keyboard helper and the host context. onSurfaceCreated either hands off to an intro
 * video activity or initialises the native, resource and audio systems and starts the game.
 * onSurfaceChanged sets a landscape viewport. onDrawFrame renders at most one frame per 33 ms, or
 * clears to black while suspended. Static helpers show or hide the soft keyboard, read its text
 * and swap EGL buffers.
 */
package com.solsatra.android.ANMP.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Read from the display in the constructor and swapped to landscape in onSurfaceChanged;
     * because the fields are static, the swap persists across surface changes.
     */
    private static int               screenWidth, screenHeight;
    private static KeyboardInput keyboard;

    public static Context     context = null; // 宿主(GameGLSurfaceView, Game)

    /**
     * Priority -15 applies to the thread running this constructor, set first through the
     * calling-thread form and then by explicit tid. The context must be an Activity, since it is
     * cast to one to read the display size.
     */
    public GameRenderer( Context context, GameGLSurfaceView sv ) {
        // raise the priority of the current thread
        android.os.Process.setThreadPriority( -15 );
        android.os.Process.setThreadPriority(
                android.os.Process.myTid(),
                -15 );

        // Assigns the static field, so a newer renderer replaces the context for every user.
        this.context = context;
        keyboard = new KeyboardInput(context, sv);

        Display display = ( (Activity)( this.context ) ).getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    private native void nativeInit();

    private static native void nativeStart( int abantId, int w, int h, int language );

    private static native void nativeResize( int w, int h );

    private native void nativeDestroy();

    private static native void nativeRender();

    public static native void onKeyboardFinish();

    public static void destroy() {
        context = null;
    }

    public static KeyboardInput getKeyboard() {
        return keyboard;
    }

    public static byte[] getKeyboardText() {
        // Trims surrounding whitespace and encodes with the platform default charset.
        return keyboard.text.trim().getBytes();
    }

    public static int isKeyboardRequired() {
        return keyboard.required ? 1 : 0;
    }

    /**
     * A nonzero showCtrl opens input, and zero hides it. Text and maxLength are taken only when no
     * request is pending, so repeated calls keep the current text, and null text starts empty. The
     * soft keyboard is then asked to show twice, once implicitly and once with no flags.
     */
    public static void setKeyboard( int showCtrl, String text, int maxLength ) {
        if( showCtrl != 0 ) {
            if( !keyboard.required     ) {
                keyboard.required = true;
                if( text == null ) {
                    keyboard.text = "";
                } else {
                    keyboard.text = text;
                }
                keyboard.maxLength = maxLength;
            }
            ( (InputMethodManager)( keyboard.context.getSystemService( Context.INPUT_METHOD_SERVICE ) ) )
                    .showSoftInput( keyboard.view, InputMethodManager.SHOW_IMPLICIT );
            ( (InputMethodManager)( keyboard.context.getSystemService( Context.INPUT_METHOD_SERVICE ) ) )
                    .showSoftInput( keyboard.view, 0 );
        } else {
            keyboard.hide();
        }
    }

    /**
     * Must run on the thread where the EGL context is current, since both the display and the read
     * surface come from eglGetCurrent calls.
     */
    public static void swapEGLBuffers() {
        // EGL: 适配器(图形API(OpenGL|OpenGL ES ...) - > 底层硬件)

        EGL10  egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetCurrentDisplay();
        EGLSurface surface = egl.eglGetCurrentSurface( EGL10.EGL_READ );
        egl.eglSwapBuffers( display, surface );
    }

// public void onDrawFrame(GL10 gl): 绘制当前帧
// public void onSurfaceChanged(GL10 gl, int width, int height): 相机尺寸或屏幕尺寸发生变化时调
// 用, 可以重新设置画布的大小
// public void onSurfaceCreated(GL10 gl, EGLConfig config): 生命周期方法, 创建GLSurfaceView向
// EGL声请surface被调用, 可执行一些初始化操作

    @Override
    public void onDrawFrame( GL10 gl ) {
        // While suspended, each frame is cleared to black instead of rendered. The first such
        // frame also repeats nativePause on this GL thread and clears the flag, so it runs once
        // per pause.
        if( GameGLSurfaceView.suspended ) {
            gl.glClearColor( 0, 0, 0, 1 );
            gl.glClear( GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT );
            if( GameGLSurfaceView.pendingPause ) {
                Game.glView.nativePause();
                GameGLSurfaceView.pendingPause = false;
            }
        } else {
            long start = System.currentTimeMillis();
            nativeRender();
            // Paces frames to 33 ms each: a 10 ms render leaves 23 ms of sleep, and a 40 ms render
            // leaves -7, so no sleep. The clamp to 33 acts only if the clock moves backwards.
            long leftTime = 33 - ( System.currentTimeMillis() - start );
            if( leftTime > 33 ) {
                leftTime = 33;
            }
            if( leftTime > 0 ) {
                try {
                    Thread.sleep( leftTime );
                } catch( Exception ex ) {
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged( GL10 gl, int width, int height ) {
        System.out.println( "_______________set view port" );
        // Portrait sizes are swapped so the viewport is landscape, e.g. 480 by 800 becomes 800 by
        // 480. nativeResize still gets the surface's own width and height.
        if( screenWidth < screenHeight ) {
            System.out.println( "_______________Resize" );
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }

        gl.glViewport( 0, 0, screenWidth, screenHeight );
        nativeResize( width, height );
    }

    @Override
    public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
        // Until the intro video is recorded as complete, this launches the video activity and
        // finishes the game activity without any native init. If launching throws, the error is
        // dropped and init goes on.
        if( MyVideoView.isVideoCompleted() == 0 ) {
            try {
                Intent intent = new Intent();
                String gamePackageName = Game.instance.getPackageName();
                intent.setClassName( gamePackageName, gamePackageName + ".MyVideoView" );
                intent.putExtra(
                        "video_name", "/sdcard/solsatra/games/GloftR6HP/data/video/LOGO_Studio_320x480.mp4" );
                Game.instance.startActivity( intent );
                Game.instance.finish();
                return;
            } catch( Exception ex ) {
            }
        }

        // Init order is: renderer native side, resource loader, media player, game native side,
        // then start. nativeStart gets the screen size stored so far, which onSurfaceChanged swaps
        // only afterwards.
        nativeInit();
        GLResLoader.init();
        GLMediaPlayer.init();

        Game.nativeInit();

        nativeStart( 1, screenWidth, screenHeight, Game.languageId );
    }
}
