/*
 * Runs the game's main activity: it hosts the GL surface view and passes Android lifecycle, key,
 * touch and configuration events into a native library loaded when the class initializes. onCreate
 * first hands control to the installer activity until GameInstaller.sbStarted is set. After that
 * it builds the view and keyboard, reads Wi-Fi, language and device info, initializes the resource
 * loader and registers a call-state listener. onResume recreates the GPU checker, the
 * accelerometer registration and the orientation listener, and onPause and onStop take them down
 * again. The static methods share state through static fields, such as slide and camera values,
 * language, spinner and Wi-Fi, and depend on instance or gameActivity having been set in onCreate.
 */
package com.solsatra.android.ANMP.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.feiwotwo.coverscreen.aml;
import com.solsatra.android.ANMP.game.DRM.Gloft.GloftDRM;
import com.solsatra.android.ANMP.game.GLUtils.Device;
import com.solsatra.android.ANMP.game.GLUtils.SUtils;
import com.solsatra.android.ANMP.game.installer.GameInstaller;
import com.solsatra.android.ANMP.game.installer.utils.DeviceChecker;
import com.solsatra.android.ANMP.game.installer.utils.Tracking;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Game extends Activity implements SensorEventListener, SurfaceHolder.Callback,
      ViewTreeObserver.OnGlobalLayoutListener {
   /**
    * Difference between the latest mapped touchpad position and the last reported one, recomputed
    * for each pointer on ACTION_MOVE.
    */
   private static int touchDeltaX;
   private static int touchDeltaY;
   private static WifiManager wifiManager;
   private static Device device;
   public static GameGLSurfaceView glView;
   public static Game gameActivity;
   public static Game instance;
   public static int languageId;
   private static DeviceChecker gpuDetector;
   private static OrientationEventListener reorientationListener;
   private static int orientation;
   /**
    * Keyboard state taken from the GL view in onCreate; while its required flag is set, onKeyDown
    * edits its text instead of forwarding keys.
    */
   private static KeyboardInput s_KeyboardInput;
   private static GloftDRM ANDRM;
   /**
    * Last mapped touchpad position sent to native; moves of less than 2 units away from it are
    * reported as this position again.
    */
   private static int s_touchLastX;
   private static int s_touchLastY;
   private static String manufacturer = "";
   private static String model = "";
   /**
    * The row index is the language id returned by getLanguage. Column 0 holds an ISO3 language
    * code and column 1 an alternate code; for rows 6 and 7, column 1 is the country that must also
    * match.
    */
   private static String[][] countryStr = {{"eng", ""}, {"deu", "ger"}, {"fra", "fre"}, {"ita", ""}, {"esl", "spa"},
         {"jpn", ""}, {"por", "BRA"}, {"por", "PRT"}};
   private static TelephonyManager telephonyManager;
   /**
    * Compared in onResume against CALL_STATE_OFFHOOK to decide whether the game resumes at all.
    */
   static int callState;
   static boolean isActive;
   static boolean hasFocus;
   /**
    * Set only on models matched by isXperiaPlayPhone, when MotionEvent.getSource links; it gates
    * the whole touchpad branch of onTouchEvent.
    */
   private static boolean motionEventHasSource;
   private static int reservedValue;
   /**
    * Raw position where the current right-pad touch began; the base for the flexible camera
    * offsets.
    */
   private static int cameraStartX;
   private static int cameraStartY;
   private static int slideEnabled;
   /**
    * Set to 1 by onConfigurationChanged and cleared by the first isSlideChange call that reads it.
    */
   private static int slideChanged;
   public static int igpLanguage;
   /**
    * Last raw left-pad touch (x below 380); both are reset to -1 on ACTION_UP.
    */
   private static int mcTouchX;
   private static int mcTouchY;
   /**
    * Offset of the right-pad touch from the fixed centre (770, 190), with y negated so that up is
    * positive; -1 until the first right-pad move.
    */
   private static int moveCameraX;
   private static int moveCameraY;
   /**
    * Offset of the right-pad touch from cameraStartX/Y; reset to 0 on each new right-pad press.
    */
   private static int moveCameraFlexibleX;
   private static int moveCameraFlexibleY;
   static Dialog spinnerDialog;
   private static String spinnerText;
   /**
    * Updated right away by ShowSpinner and DismissSpinner, before their posted tasks actually run.
    */
   private static boolean spinnerShowing;
   public static int glLiveLanguage;
   private SensorManager sensorManager;
   private Sensor accelerometer;
   private PhoneStateListener phoneStateListener = new CallStateListener(this);
   /**
    * Makes onUserInteraction call processTouchpadAsPointer only once per activity instance.
    */
   private boolean touchpadProcessed = false;
   private float[][] orientationMatrix;
   /**
    * Created in the constructor, so it posts to the looper of the thread that built the activity.
    */
   private Handler handler;
   private Runnable showSpinnerTask;
   private Runnable dismissSpinnerTask;
   private int stepNone;
   private int stepOne;
   private int stepTwo;
   private int stepThree;

   static {
      // Loads the native library when the class initializes, before any native method can be
      // called; a missing library makes that initialization fail.
      System.loadLibrary("rainbowsix");
      telephonyManager = null;
      callState = TelephonyManager.CALL_STATE_IDLE;
      isActive = true;
      hasFocus = false;
      motionEventHasSource = false;
      reservedValue = -1;
      cameraStartX = -1;
      cameraStartY = -1;
      slideEnabled = 0;
      slideChanged = 0;
      igpLanguage = 0;
      mcTouchX = -1;
      mcTouchY = -1;
      moveCameraX = -1;
      moveCameraY = -1;
      moveCameraFlexibleX = -1;
      moveCameraFlexibleY = -1;
      spinnerDialog = null;
      spinnerText = "";
      spinnerShowing = false;
      glLiveLanguage = 0;
   }

   public Game() {
      this.orientationMatrix = new float[3][3];
      this.handler = new Handler();
      this.showSpinnerTask = new ShowWaitDialogTask(this);
      this.dismissSpinnerTask = new DismissWaitDialogTask(this);
      this.stepNone = 0;
      this.stepOne = 1;
      this.stepTwo = 2;
      this.stepThree = 3;
   }

   /**
    * Queues the dismiss task on the activity's handler; needs instance, which onCreate sets.
    */
   public static void DismissSpinner() {
      instance.handler.post(instance.dismissSpinnerTask);
      spinnerShowing = false;
   }

   /**
    * Releases the loader, media player and GL view, clears statics, then ends the VM process;
    * System.exit returns only if it fails, so the activity's later lifecycle callbacks do not run.
    */
   public static void Exit() {
      GLResLoader.destroy();
      GLMediaPlayer.destroy();
      glView.release();
      glView = null;
      gameActivity = null;
      wifiManager = null;
      reorientationListener = null;
      System.exit(0);
   }

   public static String GetManufacturer() {
      return manufacturer;
   }

   public static String GetModel() {
      return model;
   }

   /**
    * Uses its own numbering, separate from getLanguage's table index; 6 and 7 are never returned.
    * Chinese is matched on the full locale string because both regions share one ISO3 code: for
    * zh_CN no language code matches, so toString "zh_CN" gives 10.
    */
   public static int GetPhoneLanguage() {
      Locale locale = Locale.getDefault();
      String language = locale.getISO3Language();
      if (!language.equals("eng")) {
         if (language.equals("fra")) {
            return 1;
         }
         if (language.equals("deu")) {
            return 2;
         }
         if (language.equals("ita")) {
            return 3;
         }
         if (language.equals("spa")) {
            return 4;
         }
         if (language.equals("jpn")) {
            return 5;
         }
         if (language.equals("bra") || language.equals("por")) {
            return 8;
         }
         if (language.equals("rus")) {
            return 9;
         }
         if (locale.toString().equals("zh_CN")) {
            return 10;
         }
         if (locale.toString().equals("zh_TW")) {
            return 11;
         }
      }
      return 0;
   }

   /**
    * Returns 1 only if a connection to a fixed HTTP URL completes; any exception, including a
    * timeout after 3000 ms, leaves 0. The call blocks its thread for up to that time.
    */
   public static int IsInternetAvaliable() {
      int available = 0;
      try {
         HttpURLConnection connection = (HttpURLConnection) new URL("http://www.google.com").openConnection();
         connection.setConnectTimeout(3000);
         connection.connect();
         available = 1;
      } catch (Exception e) {
      }
      return available;
   }

   /**
    * Needs wifiManager to be set; onStop clears it and onCreate or onResume sets it again.
    */
   public static int IsWifiEnabled() {
      return wifiManager.isWifiEnabled() ? 1 : 0;
   }

   /**
    * An option of 1 mutes the music stream and any other value unmutes it; before onCreate sets
    * gameActivity the call does nothing.
    */
   public static void SetDeviceMute(int option) {
      System.out.println("Set device mute");
      if (gameActivity != null) {
         ((AudioManager) gameActivity.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, option == 1);
      }
   }

   /**
    * Always stores the value, but enables or disables the listener only while it exists; between
    * onPause and onResume only the stored value changes.
    */
   public static void SetReorientation(int ori) {
      System.out.println("----------Set Orientation: " + ori + "-------------");
      orientation = ori;
      if (reorientationListener != null) {
         if (ori != 0) {
            reorientationListener.enable();
         } else {
            reorientationListener.disable();
         }
      }
   }

   /**
    * Stores the text, then queues showSpinnerTask on the handler; spinnerShowing becomes true
    * before the dialog actually appears.
    */
   public static void ShowSpinner(String text) {
      spinnerText = text;
      instance.handler.post(instance.showSpinnerTask);
      spinnerShowing = true;
   }

   /**
    * Needs gameActivity, which is set late in onCreate.
    */
   public static void initTracking() {
      Tracking.init((TelephonyManager) gameActivity.getSystemService(Context.TELEPHONY_SERVICE));
      Tracking.onLaunchGame();
   }

   public static Activity da() {
      return gameActivity;
   }

   /**
    * Prefers the raw igli resource from the loader and falls back to the default device id when
    * the loader returns null.
    */
   public static byte[] db() {
      byte[] fallback = Device.getDefaultId();
      byte[] resource = GLResLoader.getResourceFull(R.raw.igli);
      return resource != null ? resource : fallback;
   }

   /**
    * Creates the DRM object once and reuses it; any exception while reading the license, such as a
    * null license, returns the default device id instead.
    */
   public static byte[] dc() {
      if (ANDRM == null) {
         ANDRM = new GloftDRM(gameActivity);
      }
      byte[] result = Device.getDefaultId();
      try {
         result = ANDRM.getLicense().getBytes();
      } catch (Exception e) {
      }
      return result;
   }

   /**
    * A nonzero state turns Wi-Fi on and zero turns it off; without a manager it does nothing, and
    * any exception is swallowed.
    */
   public static void enableWifi(int state) {
      try {
         if (wifiManager != null) {
            if (state != 0) {
               wifiManager.setWifiEnabled(true);
            } else {
               wifiManager.setWifiEnabled(false);
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Tiers are checked from highest to lowest, so a device listed in several tiers reports the
    * highest one, and 0 if none match. gpuDetector is created in onResume, so calling this before
    * the first resume fails.
    */
   public static int getGPUInfo() {
      if (gpuDetector.isGpuTier3(Build.MANUFACTURER, Build.MODEL)) {
         return 3;
      } else if (gpuDetector.isGpuTier2(Build.MANUFACTURER, Build.MODEL)) {
         return 2;
      } else {
         return gpuDetector.isGpuTier1(Build.MANUFACTURER, Build.MODEL) ? 1 : 0;
      }
   }

   /**
    * The first row whose column 0 or 1 matches wins, and its index is returned; a "por" row wins
    * only when the country matches its column 1. With no match it returns 0 (English).
    */
   private static int getLanguage(String language, String country) {
      // Example: ("ger", "DEU") matches row 1 column 1 and returns 1. ("por", "PRT") matches row 6
      // column 0 but fails its country "BRA", then row 7 matches column 0 with country "PRT" and
      // returns 7.
      for (int index = 0; index < 8; index++) {
         for (int column = 0; column < 2; column++) {
            if (language.compareToIgnoreCase(countryStr[index][column]) == 0) {
               // Rows other than 6 and 7 accept a code match alone; the two Portuguese rows also
               // need the country to match, compared without case.
               if (index != 6 && index != 7 || country.compareToIgnoreCase(countryStr[index][1]) == 0) {
                  return index;
               }
            }
         }
      }
      return 0;
   }

   /**
    * The camera getters return values written by the touchpad branch of onTouchEvent; they stay -1
    * until the first right-pad move.
    */
   public static int getMoveCamera_Flexible_X() {
      return moveCameraFlexibleX;
   }

   public static int getMoveCamera_Flexible_Y() {
      return moveCameraFlexibleY;
   }

   public static int getMoveCamera_X() {
      return moveCameraX;
   }

   public static int getMoveCamera_Y() {
      return moveCameraY;
   }

   /**
    * Reads the last three characters of Build.ID as a number; for 181, 182 or 183 it reports
    * hardKeyboardHidden, and otherwise navigationHidden. Example: an id ending in "182" gives
    * hardKeyboardHidden. A suffix that is not numeric falls back to navigationHidden. Both fields
    * use 1 for "no" (not hidden) and 2 for "yes", which is why the callers treat 1 as slide
    * enabled.
    */
   protected static int getNavigationHidden(Configuration config) {
      String buildId = Build.ID;
      System.out.println("firmwareeeeeeeeeeeeee : " + buildId.substring(buildId.length() - 3, buildId.length()));
      int hidden;
      try {
         int firmware = Integer.parseInt(buildId.substring(buildId.length() - 3, buildId.length()));
         hidden = firmware != 181 && firmware != 182 && firmware != 183 ? config.navigationHidden
               : config.hardKeyboardHidden;
      } catch (Exception e) {
         System.out.println(e.toString());
         hidden = config.navigationHidden;
      }
      return hidden;
   }

   public static boolean isDemo() {
      return false;
   }

   /**
    * Returns 1 while a left-pad touch is held, and -1 once ACTION_UP has reset the coordinates.
    */
   public static int isMoveMC() {
      return mcTouchX != -1 && mcTouchY != -1 && mcTouchX < 380 ? 1 : -1;
   }

   /**
    * Reads and clears: after a configuration change the first call returns 1 and later calls
    * return 0 until the next change.
    */
   public static int isSlideChange() {
      int changed;
      if (slideChanged > 0) {
         slideChanged = 0;
         changed = 1;
      } else {
         changed = 0;
      }
      return changed;
   }

   public static int isSlideEnable() {
      return slideEnabled;
   }

   /**
    * model is lowercased in onCreate; before that it is empty and this returns false.
    */
   public static boolean isXperiaPlayPhone() {
      return model.startsWith("r800");
   }

   /**
    * Negative languages are clamped to 0; startActivity only queues the launch, so launched is set
    * before GLiveMain actually starts.
    */
   public static void launchGLLive(int lang) {
      if (lang < 0) {
         lang = 0;
      }
      glLiveLanguage = lang;
      Intent intent = new Intent(GameRenderer.context, GLiveMain.class);
      intent.putExtra("language", lang);
      intent.putExtra("gginame", "25489");
      GameRenderer.context.startActivity(intent);
      GLiveMain.launched = true;
   }

   /**
    * Opens a view intent for a custom-scheme URI through gameActivity.
    */
   public static void launchGetGames() {
      Intent getgames = new Intent(Intent.ACTION_VIEW, Uri.parse("vzw://s/COMBATHD"));
      gameActivity.startActivity(getgames);
   }

   /**
    * Like launchGLLive, it clamps negative languages to 0 and records the value in igpLanguage
    * before launching.
    */
   public static void launchIGP(int lang) {
      if (lang < 0) {
         lang = 0;
      }
      igpLanguage = lang;
      Intent igpmain = new Intent(GameRenderer.context, IGPActivity.class);
      igpmain.putExtra("language", lang);
      GameRenderer.context.startActivity(igpmain);
   }

   private native void nativeAccelerometer(float x, float y, float z);

   private native int nativeCanInterrupt();

   private native void nativeEnd();

   private native void nativeGyro(float x, float y, float z);

   public static native void nativeInit();

   private static native int nativeIsLeftTouchPad(int value);

   private static native int nativeIsRightTouchPad(int value);

   private static native int nativeIsSlideChange(int value);

   private static native int nativeIsSlideEnable(int value);

   private static native int nativeIsTouchPad(int value);

   private static native void nativeOnTouchGame(int type, int x, int y, int pointerId);

   private native void nativeOrientation(float x, float y, float z);

   private static native void nativeSetOnKeyDown(int keyCode);

   private static native void nativeSetOnKeyUp(int keyCode);

   private native void nativeTouchMoved(int x, int y, int pointerId);

   private native void nativeTouchPadMoved(int x, int y, int pointerId);

   private native void nativeTouchPadPressed(int x, int y, int pointerId);

   private native void nativeTouchPadReleased(int x, int y, int pointerId);

   private native void nativeTouchPressed(int x, int y, int pointerId);

   private native void nativeTouchReleased(int x, int y, int pointerId);

   /**
    * Only indices inside the trophy list are accepted; others return at once without touching the
    * file.
    */
   public static void notifyTrophy(int trophy) {
      int length = GLiveMain.trophyList.length;
      if (trophy >= 0 && trophy < length) {
         try {
            int[] states = new int[length];
            for (int index = 0; index < states.length; index++) {
               // Any trophy not read from the file keeps 127.
               states[index] = 127;
            }
            File file = new File("/sdcard/solsatra/games/GloftR6HP/androidTrophy.dat");
            if (file.exists()) {
               try (BufferedReader reader = new BufferedReader(new FileReader("/sdcard/solsatra/games/GloftR6HP/androidTrophy.dat"))) {
                  int index = 0;
                  // The saved file holds one number per line, in trophy order, and each line
                  // overwrites the state at the same index.
                  while (reader.ready()) {
                     states[index] = Integer.parseInt(reader.readLine());
                     index++;
                  }
               }
            } else {
               file.createNewFile();
            }
            // The whole file is then rewritten. Example: with 3 trophies, no file, and trophy 1,
            // it writes 127, 1 and 127 on three lines. Any exception is only logged.
            states[trophy] = 1;
            try (FileWriter writer = new FileWriter(file, false)) {
               for (int index = 0; index < states.length; index++) {
                  writer.append(String.valueOf(states[index]));
                  writer.append('\n');
               }
               writer.flush();
            }
         } catch (Exception e) {
            Log.e("Game", "Notify Trophy Error ........................." + e.getMessage());
         }
      }
   }

   /**
    * A null or empty URL is ignored, and a failed start is only printed.
    */
   public static void openBrowser(String url) {
      if (url != null && url.length() > 0) {
         try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            GameRenderer.context.startActivity(intent);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Implemented natively; onUserInteraction calls it once with the root view's parent.
    */
   public static native boolean processTouchpadAsPointer(int mode, ViewParent parent, boolean enable);

   public static void sendAppToBackground() {
      gameActivity.moveTaskToBack(true);
   }

   // Maps a raw touchpad x coordinate (left pad below 380, right pad above) to game coordinates.
   private static int tx(int x) {
      // x values from 380 upward use the right-pad formula centred on 770. Example: x=250 gives
      // (60/2)+124 = 154; x=700 gives 120 - (int)(70/2.3) = 120 - 30 = 90.
      return x < 380 ? (x > 190 ? (int) ((x - 190) / 2.0) + 124 : 124 - (int) ((190 - x) / 2.0))
            : (x > 770 ? (int) ((x - 770) / 2.3) + 120 : 120 - (int) ((770 - x) / 2.3));
   }

   // Maps a raw touchpad y coordinate to game coordinates, depending on which pad was touched.
   private static int ty(int x, int y) {
      // The pad is chosen by x and y is inverted around 190. Example: ty(250, 100) gives
      // (90/2)+350 = 395; ty(700, 280) gives 170 - 30 = 140.
      return x < 380 ? (y > 190 ? 350 - (int) ((y - 190) / 2.0) : (int) ((190 - y) / 2.0) + 350)
            : (y > 190 ? 170 - (int) ((y - 190) / 3.0) : (int) ((190 - y) / 3.0) + 170);
   }

   /**
    * Called first in onCreate, so it also runs on the launch that only redirects to the installer.
    */
   public void initAds() {
      aml.AnzInt(this, "YOUR_APP_KEY");
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   /**
    * Every configuration change flags a slide change both here and in native code. Slide state
    * changes only when the reported value is 1 or 2; any other value keeps the previous state.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      slideChanged = 1;
      nativeIsSlideChange(1);
      System.out.println("@@@@getNavigationHidden(newConfig) = " + newConfig.navigationHidden);
      if (getNavigationHidden(newConfig) == 1) {
         nativeIsSlideEnable(1);
         slideEnabled = 1;
         System.out.println("s_IsSlideEnabled true");
      } else if (getNavigationHidden(newConfig) == 2) {
         nativeIsSlideEnable(0);
         slideEnabled = 0;
         System.out.println("s_IsSlideEnabled false");
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      initAds();
      // Set before the installer check, so ShowSpinner and DismissSpinner have a handler even if
      // this launch goes no further.
      instance = this;
      // Until the installer has started, this launch starts the installer activity by class name
      // and finishes. If starting it throws, creation simply continues.
      if (!GameInstaller.sbStarted) {
         Log.i("Game", "------- Game::onCreate(), start installer ------");
         try {
            Intent intent = new Intent();
            intent.setClassName(this.getPackageName(), this.getPackageName() + ".installer.GameInstaller");
            this.startActivity(intent);
            this.finish();
            return;
         } catch (Exception e) {
         }
      }
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Window features must be requested before setContentView adds content, which follows below.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      glView = new GameGLSurfaceView(this);
      this.setContentView(glView);
      // The keyboard belongs to the GL view, so it can only be fetched after the view is created.
      s_KeyboardInput = glView.getKeyboard();
      s_KeyboardInput.reset();
      wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
      enableWifi(1);
      Locale locale = Locale.getDefault();
      // Language and country are read as ISO3 codes to match the countryStr table.
      languageId = getLanguage(locale.getISO3Language(), locale.getISO3Country());
      manufacturer = Build.MANUFACTURER.toLowerCase();
      model = Build.MODEL.toLowerCase();
      // Touchpad and slide handling is set up only for models whose name starts with "r800".
      if (isXperiaPlayPhone()) {
         glView.getHolder().addCallback(this);
         glView.requestFocus();
         glView.getViewTreeObserver().addOnGlobalLayoutListener(this);
         try {
            System.out.println("motionEventHasSource try-----:");
            // MotionEvent.getSource does not exist on older platforms, where calling it throws a
            // LinkageError; the probe sets the flag to match.
            MotionEvent.obtain(1L, 1L, MotionEvent.ACTION_DOWN, 0.0F, 0.0F, 0).getSource();
            motionEventHasSource = true;
         } catch (LinkageError e) {
            System.out.println("motionEventHasSource catch-----:");
            motionEventHasSource = false;
         }
         // Sets the initial slide state from the current configuration, the same way
         // onConfigurationChanged does later.
         if (getNavigationHidden(this.getResources().getConfiguration()) == 1) {
            nativeIsSlideEnable(1);
            slideEnabled = 1;
            System.out.println("s_IsSlideEnabled true");
         } else if (getNavigationHidden(this.getResources().getConfiguration()) == 2) {
            nativeIsSlideEnable(0);
            slideEnabled = 0;
            System.out.println("s_IsSlideEnabled false");
         }
      }
      // Set only here, late in onCreate, so static helpers that use gameActivity see null until
      // creation gets this far.
      gameActivity = this;
      SUtils.setContext(this);
      device = new Device();
      Device.init();
      new GLResLoader();
      GLResLoader.init();
      telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      // The listener is removed again in onDestroy.
      telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
   }

   @Override
   protected void onDestroy() {
      try {
         if (telephonyManager != null) {
            // It must run while the listener reference is still set, before it is nulled below.
            telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
         }
      } catch (Exception e) {
      }
      telephonyManager = null;
      this.phoneStateListener = null;
      super.onDestroy();
   }

   @Override
   public void onGlobalLayout() {
      System.out.println("--------------------------------onGlobalLayout:");
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled;
      // While the on-screen keyboard is active, every key is consumed. Enter and Back finish input,
      // Delete removes the last character, and other keys append up to maxLength.
      if (s_KeyboardInput.required) {
         int unicodeChar = event.getUnicodeChar();
         if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
               if (s_KeyboardInput.text.length() > 0) {
                  s_KeyboardInput.text = s_KeyboardInput.text.substring(0, s_KeyboardInput.text.length() - 1);
               }
            } else if (s_KeyboardInput.text.length() < s_KeyboardInput.maxLength) {
               // The matching index picks the character at the same position in the literal below,
               // so allowedChars and that literal must stay aligned; for example, a match at index
               // 26 appends 'a'. A character not in the list is dropped.
               for (int index = 0; index < KeyboardInput.allowedChars.length; index++) {
                  if (KeyboardInput.allowedChars[index] == unicodeChar) {
                     s_KeyboardInput.text = s_KeyboardInput.text
                           + String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 1234567890.#$&*_-+/\\|".charAt(index));
                     break;
                  }
               }
            }
         } else {
            // Enter or Back finishes input and resets the keyboard.
            GameRenderer.onKeyboardFinish();
            s_KeyboardInput.reset();
         }
         handled = true;
      } else if (keyCode != KeyEvent.KEYCODE_CAMERA && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
            && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
         // A Back key with scan code 305 is forwarded as key code 225; every other key goes
         // through unchanged.
         if (keyCode == KeyEvent.KEYCODE_BACK && event.getScanCode() == 305) {
            nativeSetOnKeyDown(225);
            handled = true;
         } else {
            nativeSetOnKeyDown(keyCode);
            handled = true;
         }
      } else {
         handled = false;
      }
      return handled;
   }

   @Override
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      System.out.println("Game.onKeyLongPress :" + keyCode);
      // Only a long press of Search is consumed.
      return keyCode == KeyEvent.KEYCODE_SEARCH;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      boolean handled;
      if (keyCode != KeyEvent.KEYCODE_CAMERA && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
            && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
         if (keyCode == KeyEvent.KEYCODE_BACK && event.getScanCode() == 305) {
            nativeSetOnKeyUp(225);
            handled = true;
         } else {
            nativeSetOnKeyUp(keyCode);
            handled = true;
         }
      } else {
         handled = false;
      }
      return handled;
   }

   @Override
   protected void onPause() {
      // The orientation listener holds this activity and the sensor; onResume makes and sets it anew.
      if (reorientationListener != null) {
         reorientationListener.disable();
         reorientationListener = null;
      }
      // Blocks the calling thread, polling every 20 ms and logging each time, until native code
      // reports it can be interrupted; only then is the GL view paused.
      while (this.nativeCanInterrupt() == 0) {
         try {
            Thread.sleep(20L);
         } catch (Exception e) {
         }
         GLDebug.error("VIEW", "cannot interrupt native");
      }
      glView.onPause();
      super.onPause();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // During a call (off hook) the activity returns to the background and skips all resume setup.
      if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
         this.moveTaskToBack(true);
      } else {
         glView.onResume();
         // A new GPU checker is created on every resume.
         gpuDetector = new DeviceChecker();
         gpuDetector.init(this);
         this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
         this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
         if (wifiManager == null) {
            wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
         }
         if (reorientationListener == null) {
            System.out.println("Create listener");
            reorientationListener = new GameOrientationListener(this, this, SensorManager.SENSOR_DELAY_UI);
         }
         // Registers for accelerometer events; onStop unregisters and clears the manager, so each
         // resume must look both up again.
         this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
         System.out.println("__ Current auto-reorientation setting "
               + Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
         // The orientation listener is enabled only when the system auto-rotation setting is 1.
         if (Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            SetReorientation(1);
         } else {
            SetReorientation(0);
         }
      }
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      try {
         synchronized (this) {
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      if (this.sensorManager != null) {
         this.sensorManager.unregisterListener(this);
         this.sensorManager = null;
      }
      // Cleared here, so IsWifiEnabled and enableWifi depend on onResume setting it again.
      wifiManager = null;
      super.onStop();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      int action = event.getAction();
      int actionMasked = action & MotionEvent.ACTION_MASK;
      int pointerCount = event.getPointerCount();
      try {
         // The pointer index sits in bits 8–15 of the action; ACTION_MASK above gives the action
         // without it.
         int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
         // Any event that is not from the touchpad clears both pad flags and the touchpad flag in
         // native code.
         if (InputDevice.SOURCE_TOUCHPAD != event.getSource()) {
            nativeIsRightTouchPad(-1);
            nativeIsLeftTouchPad(-1);
            nativeIsTouchPad(0);
         }
         // The touchpad branch maps coordinates through tx/ty and splits the pad into three bands:
         // x below 380 (left), 400 to 530 (middle), and above 530 (right).
         if (motionEventHasSource) {
            if (InputDevice.SOURCE_TOUCHPAD == event.getSource()) {
               nativeIsTouchPad(1);
               nativeIsRightTouchPad(-1);
               nativeIsLeftTouchPad(-1);
               if ((int) event.getX() < 380) {
                  mcTouchX = (int) event.getX();
                  mcTouchY = (int) event.getY();
               }
               // A touch in the middle band releases every pointer in the event.
               if ((int) event.getX() > 400 && (int) event.getX() < 530) {
                  for (int index = 0; index < pointerCount; index++) {
                     int pointerId = event.getPointerId(index);
                     nativeTouchReleased(tx((int) event.getX(index)),
                           ty((int) event.getX(index), (int) event.getY(index)), pointerId);
                  }
               }
               for (int index = 0; index < pointerCount; index++) {
                  if (event.getX(index) > 530.0F) {
                     nativeIsRightTouchPad(1);
                  } else if (event.getX(index) < 380.0F) {
                     nativeIsLeftTouchPad(1);
                  }
               }
               // This switch compares the full action, so pointer-down and pointer-up, which carry
               // index bits, fall through to the masked switch below; DOWN, UP and MOVE carry no
               // index bits, so they are not handled twice.
               switch (action) {
               case MotionEvent.ACTION_DOWN:
                  // The first touchpad press always uses pointer id 1, not the event's id.
                  nativeTouchPressed(tx((int) event.getX()), ty((int) event.getX(), (int) event.getY()), 1);
                  s_touchLastX = tx((int) event.getX());
                  s_touchLastY = ty((int) event.getX(), (int) event.getY());
                  // A press on the right pad starts a camera drag from this point.
                  if (event.getX() > 530.0F) {
                     cameraStartX = (int) event.getX();
                     cameraStartY = (int) event.getY();
                     moveCameraFlexibleX = 0;
                     moveCameraFlexibleY = 0;
                  }
                  break;
               case MotionEvent.ACTION_UP:
                  mcTouchX = -1;
                  mcTouchY = -1;
                  for (int index = 0; index < pointerCount; index++) {
                     int pointerId = event.getPointerId(index);
                     nativeTouchReleased(tx((int) event.getX(index)),
                           ty((int) event.getX(index), (int) event.getY(index)), pointerId);
                     if (event.getX(index) > 530.0F) {
                        nativeIsRightTouchPad(-1);
                     }
                  }
                  break;
               case MotionEvent.ACTION_MOVE:
                  // For each right-pad pointer, both camera offset pairs are updated before the
                  // move is reported.
                  for (int index = 0; index < pointerCount; index++) {
                     int pointerId = event.getPointerId(index);
                     if (event.getX(index) > 530.0F) {
                        moveCameraFlexibleX = (int) event.getX(index) - cameraStartX;
                        moveCameraFlexibleY = -((int) event.getY(index) - cameraStartY);
                        moveCameraX = (int) event.getX(index) - 770;
                        moveCameraY = -((int) event.getY(index) - 190);
                     }
                     int rawX = (int) event.getX(index);
                     int rawY = (int) event.getY(index);
                     touchDeltaX = tx(rawX) - s_touchLastX;
                     touchDeltaY = ty(rawX, rawY) - s_touchLastY;
                     // Pointers left of 400 are always reported. Elsewhere, a change of less than
                     // 2 on both mapped axes resends the last position: with last (90, 140) and
                     // new (91, 141), (90, 140) is sent and the stored point stays.
                     if ((int) event.getX(index) < 400) {
                        nativeTouchMoved(tx(rawX), ty(rawX, rawY), pointerId);
                     } else if (Math.abs(touchDeltaX) < 2 && Math.abs(touchDeltaY) < 2) {
                        nativeTouchMoved(s_touchLastX, s_touchLastY, pointerId);
                     } else {
                        nativeTouchMoved(tx(rawX), ty(rawX, rawY), pointerId);
                        s_touchLastX = tx(rawX);
                        s_touchLastY = ty(rawX, rawY);
                     }
                  }
                  break;
               default:
                  break;
               }
               switch (actionMasked) {
               case MotionEvent.ACTION_POINTER_DOWN:
                  nativeTouchPressed(tx((int) event.getX(pointerIndex)),
                        ty((int) event.getX(pointerIndex), (int) event.getY(pointerIndex)),
                        event.getPointerId(pointerIndex));
                  if (event.getX(pointerIndex) > 530.0F) {
                     cameraStartX = (int) event.getX(pointerIndex);
                     cameraStartY = (int) event.getY(pointerIndex);
                     moveCameraFlexibleX = 0;
                     moveCameraFlexibleY = 0;
                  }
                  break;
               case MotionEvent.ACTION_POINTER_UP:
                  nativeTouchReleased(tx((int) event.getX(pointerIndex)),
                        ty((int) event.getX(pointerIndex), (int) event.getY(pointerIndex)),
                        event.getPointerId(pointerIndex));
                  if (event.getX(pointerIndex) > 530.0F) {
                     nativeIsRightTouchPad(-1);
                  }
                  break;
               default:
                  break;
               }
            } else {
               nativeIsRightTouchPad(-1);
               nativeIsLeftTouchPad(-1);
               switch (action) {
               case MotionEvent.ACTION_DOWN:
                  this.nativeTouchPressed((int) event.getX(0), (int) event.getY(0), 0);
                  break;
               case MotionEvent.ACTION_UP:
                  for (int index = 0; index < pointerCount; index++) {
                     int pointerId = event.getPointerId(index);
                     this.nativeTouchReleased((int) event.getX(index), (int) event.getY(index), pointerId);
                  }
                  break;
               case MotionEvent.ACTION_MOVE:
                  for (int index = 0; index < pointerCount; index++) {
                     this.nativeTouchMoved((int) event.getX(index), (int) event.getY(index), event.getPointerId(index));
                  }
                  break;
               default:
                  break;
               }
               switch (actionMasked) {
               case MotionEvent.ACTION_POINTER_DOWN:
                  this.nativeTouchPressed((int) event.getX(pointerIndex), (int) event.getY(pointerIndex),
                        event.getPointerId(pointerIndex));
                  break;
               case MotionEvent.ACTION_POINTER_UP:
                  this.nativeTouchReleased((int) event.getX(pointerIndex), (int) event.getY(pointerIndex),
                        event.getPointerId(pointerIndex));
                  break;
               default:
                  break;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Every touch event is consumed, even when handling throws.
      return true;
   }

   @Override
   public void onUserInteraction() {
      if (!this.touchpadProcessed) {
         try {
            View rootView = this.getWindow().getDecorView().getRootView();
            if (rootView != null) {
               ViewParent parent = rootView.getParent();
               if (parent != null) {
                  if (processTouchpadAsPointer(0, parent, true)) {
                     System.out.println("success processTouchpadAsPointer");
                  } else {
                     System.out.println("failure processTouchpadAsPointer");
                  }
               }
            }
         } catch (Exception e) {
            System.out.println("Unable to set processTouchpadAsPointer: " + e.toString());
         }
         this.touchpadProcessed = true;
      }
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      // The parameter hides the static field, which is why the class name is needed here.
      Game.hasFocus = hasFocus;
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      System.out.println("--------------------------------surfaceChanged: width:" + width + "  height" + height);
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      System.out.println("--------------------------------surfaceCreated:");
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      System.out.println("--------------------------------surfaceDestroyed:");
   }
}
