/*
 * Shows a full-screen promotion screen drawn by IGPView and can open store product pages in
 * another installed app. onCreate copies the language and game name from the launching intent into
 * static fields, then shows the view. openPromotion maps pages 0 to 2 to promotion ids from string
 * resources and launches the intent built by requestCollaboration. The back key returns to Game
 * and closes this activity.
 */
package com.solsatra.android.ANMP.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class IGP extends Activity {
    private static boolean linkPending = false;
    private Display  display;
    static int screenWidth = 0, screenHeight = 0, language = 0;
    static IGPView view;
    static String gameName;

    /**
     * App Collaboration
     */
    protected static Intent requestCollaboration( Context context, String aid ) {
        // Returns null when the store package has no launch intent, which is the case when it is
        // not installed. Otherwise the intent is retargeted to that package's main class with a
        // custom action and a requester extra. The URI is a byte array of the form type/aid/param,
        // e.g. aid ABC gives PRODUCT_VIEW/ABC/0.
        Intent intent = null;
        PackageManager pm = context.getPackageManager();

        if( pm != null ) {
            Log.d( "IGP", "pm is not null" );
            intent = pm.getLaunchIntentForPackage( "com.skt.skaf.A000Z00040" );
        }
        if( intent != null ) {
            Log.d( "IGP", "intent is not null" );
            String type = "PRODUCT_VIEW";
            String uriPrm = "0";
            intent.addFlags( Intent. FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClassName( "com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040" );
            intent.setAction( "COLLAB_ACTION" );
            intent.putExtra( "com.skt.skaf.COL.URI", ( type + "/" + aid + "/" + uriPrm ).getBytes() );
            intent.putExtra( "com.skt.skaf.COL.REQUESTER", "A000Z00040" );

        }
        return intent;
    }

    protected final void openPromotion( int page ) {
        Log.d( "IGP", "openLink m_page::: " + page );
        // Only pages 0 to 2 open a promotion. Any other page is ignored, and so is a tap when the
        // store app is not installed.
        Intent intent = null;
        switch( page ) {
            case 0:
                intent = requestCollaboration( this, getString( R.string.promotion1_AID ) );
                break;
            case 1:
                intent = requestCollaboration( this, getString( R.string.promotion2_AID ) );
                break;
            case 2:
                intent = requestCollaboration( this, getString( R.string.promotion3_AID ) );
                break;

            default:
                break;

        }
        if( intent != null ) {
            startActivity( intent );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Full screen and keep-screen-on are set, and the title feature is requested before
        // setContentView, as the platform requires.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        display = ( (WindowManager)( getSystemService( Context.WINDOW_SERVICE ) ) ).getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();

        // The launching intent must carry extras named language and game_name; their values go to
        // static fields that the view's package can read.
        Intent it = getIntent();
        language = it.getExtras().getInt( "language" );
        gameName = it.getExtras().getString( "game_name" );
        view = new IGPView( this );
        setContentView( view );
    }

    @Override
    protected void onDestroy() {
        System.out.println( "onDestroy" );
        super.onDestroy();
        // Dropping the static reference stops it from holding the view, which was built with this
        // activity as its context.
        if( view != null ) {
            view = null;
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Tracking the menu press lets the platform deliver onKeyLongPress for it; other keys fall
        // through unhandled.
        if( keyCode == KeyEvent.KEYCODE_MENU ) {
            event.startTracking();
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyLongPress( int keyCode, KeyEvent event ) {
        // A long menu press is reported unhandled, and any other long press is consumed.
        if( keyCode == KeyEvent.KEYCODE_MENU )
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        boolean handled = false;

        // Back reopens the game and finishes this screen, returning false; every other key release
        // is reported handled.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            startActivity( new Intent( this, Game.class ) );
            finish();
        } else {
            handled = true;
        }

        return handled;
    }

    /**
     * This and the remaining lifecycle callbacks only print their name and defer to Activity.
     */
    @Override
    protected void onPause() {
        System.out.println( "onPause" );
        super.onPause();
    }

    @Override
    protected void onRestart() {
        System.out.println( "onRestart" );
        super.onRestart();
    }

    @Override
    protected void onResume() {
        System.out.println( "onResume" );
        super.onResume();
    }

    @Override
    protected void onStart() {
        System.out.println( "onStart" );
        super.onStart();
    }

    @Override
    protected void onStop() {
        System.out.println( "onStop" );
        super.onStop();
    }
}
