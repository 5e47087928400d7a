package com.fennotro.voicehealing;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fennotro.voicehealing.util.IabBroadcastReceiver;
import com.fennotro.voicehealing.util.IabHelper;
import com.fennotro.voicehealing.util.IabResult;
import com.fennotro.voicehealing.util.Inventory;
import com.fennotro.voicehealing.util.Purchase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the checked-change listener for the five switches and as the click listener for the
 * five slider pages; each callback tells its sources apart by view id or by screen orientation.
 */
public class MainActivity extends AppCompatActivity  implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Volume for MusicService; any progress change, whether dragged or set by a fade step, is
     * forwarded to the service as CMD_SETVOLUME and stored in GlobalVars.volumeLevel. The fades
     * check only this bar to decide when to stop.
     */
    private SeekBar volBar;
    /**
     * Volume for AtmosphereSoundService, forwarded the same way and stored in
     * GlobalVars.volumeLevelAtm; fades move it by the same step as volBar but never test it.
     */
    private SeekBar volBarAtm;
    /**
     * Sleep timer hours, 0 to MAXHOURS, starting at 1; TimerThread reads it on its own thread when
     * it starts.
     */
    NumberPicker pickerHour;
    NumberPicker pickerMin;
    /**
     * Shows the chosen wake time while the alarm is pending; the first FADEIN step on handlerWake
     * hides it.
     */
    private TextView textWake;
    /**
     * Its checked state starts or cancels the sleep timer, and TimerThread reads it again at
     * expiry to decide whether a fade out comes before the pause.
     */
    Switch switchSleep;
    Switch switchWake;
    /**
     * Reflects the persisted "autosleeptimer" preference; when it is on, initView starts the sleep
     * timer without the user touching switchSleep.
     */
    Switch switchSleepAutoTimer;
    Switch switchSound;
    Switch switchMusic;
    /**
     * Background slideshow image; tapping it slides the panel up.
     */
    ImageView slidingimage;
    RelativeLayout atmosphereLayout;
    RelativeLayout soundLayout;
    /**
     * Play/pause toggle; its click chooses play or pause from MusicService.isPaused(), and the
     * fade-out and download paths uncheck it.
     */
    ToggleButton btnPlay;
    /**
     * Hosts the inflated panel held in `view`; slideUp and slideDown open and close it.
     */
    private BottomSlideLayout bottomSlideLayout;
    /**
     * Inflated panel layout; the page layouts, pickers, switches, bars and lists are looked up
     * inside it, while the countdown, clock and wake texts are looked up in the activity layout.
     */
    private View view;
    RelativeLayout settingLayout;
    RelativeLayout wakeLayout;
    RelativeLayout sleepLayout;
    /**
     * Wake page text showing sTime: the current clock time, or the remaining h:mm:ss while a wake
     * timer runs.
     */
    private TextView txtTime;
    private TextView txtHours;
    private TextView txtMinutes;
    /**
     * Sleep countdown text, written only by the UPDATETIME case of `handler`.
     */
    private TextView txtCountDown;
    /**
     * layoutCountDownTimer and layoutCountDownTxt are shown alternately: the first while no sleep
     * timer runs, the second during a countdown.
     */
    private RelativeLayout layoutCountDownTimer;
    private RelativeLayout layoutCountDownTxt;
    /**
     * Static, so it survives activity recreation and is shared with TimerThreadWake, which writes
     * it before posting UPDATETIME to handlerWake; it holds either a clock time such as "7:05 PM"
     * or a countdown such as "1:02:05".
     */
    private static String sTime = null;
    /**
     * Last remaining time received from TimerThread, unpacked from the message bundle.
     */
    private static int hours;
    private static int minutes;
    private static int seconds;
    /**
     * Bundle keys for UPDATETIME messages; their values match the literal keys the handler reads
     * back ("hours", "minutes", "seconds").
     */
    private final static String sHOURS = "hours";
    private final static String sMINUTES = "minutes";
    private final static String sSECONDS = "seconds";
    /**
     * Message codes shared by `handler` and handlerWake; handlerWake acts only on UPDATETIME and
     * FADEIN.
     */
    private final static int TIMEREXPIRED = 0;
    private final static int UPDATETIME = 1;
    private final static int FADEOUT = 2;
    private final static int FADEIN = 3;
    /**
     * Inclusive upper bound of the hour picker, so the longest sleep timer is 12:59:00, or 46,740
     * seconds.
     */
    private final static int MAXHOURS = 12;
    /**
     * Minutes per hour; the minute picker runs from 0 to MAXMINS-1.
     */
    private final static int MAXMINS = 60;
    /**
     * Static so that a recreated activity shows whichever of the two countdown layouts was
     * current; every path that toggles a layout updates these first and then applies them.
     */
    private static int layoutCountDownTimerVisibility = View.VISIBLE;
    private static int layoutCountDownTxtVisibility = View.GONE;
    private static MediaPlayer mediaPlayer;
    /**
     * Holds at most one sleep timer; onCheckedChanged stops any previous thread before storing a
     * new one.
     */
    private static TimerThread timerThread;
    /**
     * Created in onCreate on the main thread, so handleMessage runs where views may be touched;
     * TimerThread and fadeout post to it. Each onCreate replaces it.
     */
    private static Handler handler;
    private static Handler handlerWake;
    /**
     * Alarm thread; it stays non-null while a wake countdown is pending, which btnClicked checks
     * so it does not overwrite the countdown text with the clock.
     */
    private static TimerThreadWake timerThreadWake;
    /**
     * Volume steps per second for the fade out and fade in; the handlers truncate them with (int)
     * before use.
     */
    public static float delta;
    public static float deltaWake;

    // The helper object
    IabHelper mHelper;
    /**
     * Purchase button; hidden once the inventory shows the premium item.
     */
    Button btnFullVersion;

    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // SKU for the full version purchase
    static final String SKU_PREMIUM = "com.fennotro.voicehealing.purchase";

    // Does the user have the premium upgrade?
    boolean mIsPremium = false;
    /**
     * Banner loaded in onCreate; destroyed and hidden once premium is found.
     */
    AdView mAdView;


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when the helper's inventory query completes, either after setup or after a
        // purchase.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                // A failed query leaves the ads, the purchase button and the wait screen as they
                // are.
                return;
            }

            // Looks up the premium SKU; a null result means it is not owned.
            Purchase gasPurchase = inventory.getPurchase(SKU_PREMIUM);
            if ((gasPurchase != null) && verifyDeveloperPayload(gasPurchase)) {
                mAdView.destroy();
                mAdView.setVisibility(View.GONE);
                btnFullVersion.setVisibility(View.GONE);
                // Unlocks the non-first entries of both track lists, which check this flag on
                // every click.
                GlobalVars.isPurchased = true;
                setWaitScreen(false);

                // Premium is owned but onCreate found no expansion file, so the extra tracks
                // cannot play yet and the user is offered the download.
                if(GlobalVars.expansionFile==null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("Audio");
                    alertDialog.setMessage("Download remaining audio now!");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Pauses both services with CMD_PAUSE before opening
                                    // SampleDownloaderActivity.
                                    Intent intent = new Intent(MainActivity.this, MusicService.class);
                                    intent.putExtra("command", MusicService.CMD_PAUSE);
                                    startService(intent);
                                    Intent intentAtm = new Intent(MainActivity.this, AtmosphereSoundService.class);
                                    intentAtm.putExtra("command", AtmosphereSoundService.CMD_PAUSE);
                                    startService(intentAtm);
                                    Intent myIntent = new Intent(getApplicationContext(), SampleDownloaderActivity.class);
                                    startActivity(myIntent);
                                }
                            });

                    alertDialog.show();
                }
            }else{
                setWaitScreen(false);
            }
        }
    };


    //another listener to handle finishing purchase
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Called when the purchase flow launched by purchaseNow returns.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) return;
            // A failed or cancelled purchase only hides the wait screen that purchaseNow showed.
            if (result.isFailure()) {
                setWaitScreen(false);
                return;
            }
            // On success the inventory is queried again instead of using `purchase` directly, so
            // unlocking always goes through mGotInventoryListener, which also hides the wait
            // screen.
            mHelper.queryInventoryAsync(false, mGotInventoryListener);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnFullVersion = (Button) findViewById(R.id.button);
        mAdView = (AdView) findViewById(R.id.adView);
        // An ad is requested even for owned copies; the inventory listener removes it once
        // ownership is confirmed.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //OBB checking
        try {
            // Looks for the main expansion zip for GlobalVars.versionCode with patch version 0; on
            // IOException the field keeps its previous value, and the track lists treat null as
            // not downloaded.
            GlobalVars.expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getBaseContext(), GlobalVars.versionCode, 0);

        } catch (IOException e) {
            e.printStackTrace();
        }

        //In-app payment checking
        purchaseProcess();
        //Set a sliding banner. We can add more images as required
        slidingimage=(ImageView)findViewById(R.id.imgBGmine);
        // Starts the endless slideshow at the first image of GlobalVars.IMAGE_IDS.
        animate(slidingimage, GlobalVars.IMAGE_IDS, 0, true);
        //Init all UI elements and event handlers
        initView();
        // clearBG and hideAll need the page layouts that initView finds, so they must come after
        // it; the settings page and its tab are then shown as the starting state.
        clearBG();
        hideAll();
        settingLayout.setVisibility(View.VISIBLE);
        ImageButton btn= (ImageButton) findViewById(R.id.imageButton3);
        btn.setBackgroundResource(R.drawable.settingsselected);

        //Select the first track in both background audio services
        Intent intentAtm = new Intent(MainActivity.this, AtmosphereSoundService.class);
        // CMD_CHANGESONG with songid 0 selects the first track in each service; index 0 is the free
        // track, so this works without a purchase or an expansion file.
        intentAtm.putExtra("command",AtmosphereSoundService.CMD_CHANGESONG);
        intentAtm.putExtra("songid",0);
        startService(intentAtm);

        Intent intentNature = new Intent(MainActivity.this, MusicService.class);
        intentNature.putExtra("command",MusicService.CMD_CHANGESONG);
        intentNature.putExtra("songid",0);
        startService(intentNature);

        //Timer Handler
        handler = new Handler() {
            // The no-argument Handler binds to the calling thread's looper, here the main thread.
            // initView may already have queued setDefaultSleepTimer, whose thread posts here; that
            // runnable runs only after onCreate returns, so this field is set by then.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Forgets the timer and switches back from the countdown layout to the picker
                    // layout.
                    case TIMEREXPIRED:
                        Log.d("VOICE HEALING","TIMEREXPIRED message received");
                        timerThread = null;
                        layoutCountDownTimerVisibility = View.VISIBLE;
                        layoutCountDownTimer.setVisibility(layoutCountDownTimerVisibility);
                        layoutCountDownTxtVisibility = View.GONE;
                        layoutCountDownTxt.setVisibility(layoutCountDownTxtVisibility);
                        break;
                    case UPDATETIME:
                        // Remaining time from TimerThread; for example, 3725 seconds arrives as 1,
                        // 2 and 5 and is shown as "1:02:05".
                        Bundle b = msg.getData();
                        hours = b.getInt("hours");
                        minutes = b.getInt("minutes");
                        seconds = b.getInt("seconds");
                        Log.d("VOICE HEALING","Settings: UPDATETIME message received. h="+hours+" m="+minutes);
                        txtCountDown.setText(String.format("%d:%02d:%02d", hours, minutes,seconds));
                        break;
                    case FADEOUT:
                        Log.d("VOICE HEALING","Settings: FADEOUT");
                        // Each step lowers both bars by the truncated delta, and their listeners
                        // forward the new volumes to the services. With volBar at 90, delta is 3,
                        // and 30 one-second steps reach 0.
                        volBar.setProgress(volBar.getProgress()-(int)delta);
                        volBarAtm.setProgress(volBarAtm.getProgress()-(int)delta);

                        // Only volBar decides whether the fade continues; volBarAtm is stepped by
                        // the same amount and the SeekBar clamps it at 0.
                        if(volBar.getProgress()>0) {
                            handler.sendEmptyMessageDelayed(FADEOUT, 1000);
                        }else{
                            // Once silent, it unchecks the play toggle, forgets the timer,
                            // restores the picker layout and clears the GlobalVars.fadingOut flag
                            // that fadeout set.
                            btnPlay.setChecked(false);
                            timerThread=null;
                            layoutCountDownTimerVisibility = View.VISIBLE;
                            layoutCountDownTimer.setVisibility(layoutCountDownTimerVisibility);
                            layoutCountDownTxtVisibility = View.GONE;
                            layoutCountDownTxt.setVisibility(layoutCountDownTxtVisibility);
                            GlobalVars.fadingOut=false;
                        }
                        break;
                    case FADEIN:
                        Log.d("VOICE HEALING","Settings: FADEIN");
                        // Mirrors FADEOUT upward, stepping by the delta from the last fadeout and
                        // stopping when volBar reaches 100.
                        volBar.setProgress(volBar.getProgress()+(int)delta);
                        volBarAtm.setProgress(volBarAtm.getProgress()+(int)delta);

                        if(volBar.getProgress()<100) {
                            handler.sendEmptyMessageDelayed(FADEIN, 1000);
                        }else{
                            GlobalVars.fadingIn=false;
                        }
                        break;

                }
            }
        };

        //Wake Timer Handler
        handlerWake = new Handler() {
            // Main-thread handler for TimerThreadWake and fadein; UPDATETIME only copies sTime,
            // which the thread writes before posting.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATETIME:
                        Log.d("VOICE HEALING","Wakeup: UPDATETIME");
                        txtTime.setText(sTime);
                        break;

                    case FADEIN:
                        Log.d("VOICE HEALING","Wakeup: FADEIN");
                        // The first fade-in step hides the pending wake time, because the alarm
                        // has fired.
                        if(textWake.getVisibility()==View.VISIBLE)
                            textWake.setVisibility(View.GONE);
                        // deltaWake is 100/30, about 3.33, truncated to 3. From 0 the bars reach
                        // 99 after 33 steps and 100 (clamped from 102) on the 34th; the first step
                        // is immediate, so this takes about 33 seconds.
                        volBar.setProgress(volBar.getProgress()+(int)deltaWake);
                        volBarAtm.setProgress(volBarAtm.getProgress()+(int)deltaWake);

                        if(volBar.getProgress()<100) {
                            handlerWake.sendEmptyMessageDelayed(FADEIN, 1000);
                        }else{
                            // Clearing the reference lets the wake tab show the live clock again.
                            timerThreadWake = null;
                            GlobalVars.fadingIn=false;
                        }
                        break;

                }
            }
        };

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both audio services whenever the activity is destroyed, so playback does not
        // outlive this screen.
        Intent stopIntent = new Intent();
        stopIntent.setClass(getApplicationContext(), MusicService.class);
        stopService(stopIntent);
        Intent stopIntentAtm = new Intent();
        stopIntentAtm.setClass(getApplicationContext(), AtmosphereSoundService.class);
        stopService(stopIntentAtm);
    }

    //Middle part of the Google Play public key
    private String GetMiddleBit(){
        return  "YOUR_BASE64_PUBLIC_KEY_MIDDLE";
    }

    private void purchaseProcess()
    {
        String bFirst = "MIIBIjA";
        String bLast = "wIDAQAB";

        // The verification key given to the helper is the concatenation of these three pieces.
        String base64EncodedPublicKey = bFirst+GetMiddleBit()+bLast;

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Called once the asynchronous setup completes; on failure no inventory query is made,
            // so nothing here unlocks premium.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                // The owned items are delivered to mGotInventoryListener.
                mHelper.queryInventoryAsync(false, mGotInventoryListener);
            }
        });
    }

    //Button to initiate purchase click
    public void purchaseNow(View v)
    {
        // The overlay stays up until a purchase or inventory listener hides it, or
        // onActivityResult hides it on a non-OK result.
        setWaitScreen(true);
        // The list dialogs call this method with a null view.
        String payload = "";
        //Launch purchase module
        mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Healing", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // With RESULT_OK the wait screen stays up until the helper's purchase listener
            // finishes; any other result hides it here.
            if (resultCode == RESULT_OK) {
                //Admob and Full Version button are removed by the inventory listener
                //once the helper has verified the purchase signature
            }else{
                setWaitScreen(false);
            }


        }
    }

    void setWaitScreen(boolean set) {
        // screen_wait is the overlay shown during purchase and inventory work.
        findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // mGotInventoryListener requires this to return true, along with a non-null purchase,
        // before it unlocks anything.
        String payload = p.getDeveloperPayload();

        /*
         * The payload is not checked; every purchase is accepted.
         */

        return true;
    }

    private void initView() {

        // The slide layout wraps the separately inflated silde_layout view, so page layouts must
        // be looked up in `view`, not in the activity.
        bottomSlideLayout = (BottomSlideLayout) findViewById(R.id.slide_layout);
        view = View.inflate(this, R.layout.silde_layout, null);

        settingLayout=(RelativeLayout)view.findViewById(R.id.settinglayout);
        wakeLayout=(RelativeLayout)view.findViewById(R.id.wakelayout);
        sleepLayout=(RelativeLayout)view.findViewById(R.id.sleeplayout);
        atmosphereLayout=(RelativeLayout)view.findViewById(R.id.atmospherelayout);
        soundLayout=(RelativeLayout)view.findViewById(R.id.soundlayout);

        bottomSlideLayout.setSlideLayout(view);
        bottomSlideLayout.setAutoSlideDown(true);

        pickerHour=(NumberPicker)view.findViewById(R.id.numberPicker);
        // Hours run from 0 to 12 and start at 1, so an untouched sleep timer counts down from
        // 1:00:00.
        pickerHour.setMaxValue(MAXHOURS);
        pickerHour.setMinValue(0);
        pickerHour.setValue(1);
        pickerMin=(NumberPicker)view.findViewById(R.id.numberPicker2);
        pickerMin.setMaxValue(MAXMINS-1);
        pickerMin.setMinValue(0);

        txtCountDown=(TextView)findViewById(R.id.txtCountDown);
        // Initial text shown before the first UPDATETIME arrives.
        txtCountDown.setText("0:00:00");
        switchSleep=(Switch)view.findViewById(R.id.switchSleep);
        // Each switch gets this activity as its listener; onCheckedChanged dispatches by id.
        if (switchSleep != null) {
            switchSleep.setOnCheckedChangeListener(this);
        }
        switchWake=(Switch)view.findViewById(R.id.switchWake);
        if (switchWake != null) {
            switchWake.setOnCheckedChangeListener(this);
        }
        switchSound=(Switch)view.findViewById(R.id.switchSound);
        if (switchSound != null) {
            switchSound.setOnCheckedChangeListener(this);
        }
        switchMusic=(Switch)view.findViewById(R.id.switchMusic);
        if (switchMusic != null) {
            switchMusic.setOnCheckedChangeListener(this);
        }
        switchSleepAutoTimer = (Switch) view.findViewById(R.id.switchAutoSleep);
        if (switchSleepAutoTimer != null) {
            // The "autosleeptimer" flag defaults to true when it was never saved, so a fresh
            // install starts the sleep timer on launch.
            SharedPreferences settings = getSharedPreferences("preference", MODE_PRIVATE);
            boolean onOff = settings.getBoolean("autosleeptimer", true);
            if(onOff) {
                // setChecked runs before the listener is attached, so restoring the state does not
                // write the preference back.
                switchSleepAutoTimer.setChecked(true);
                // Uses the picker default of one hour and starts one second from now, whatever the
                // state of switchSleep.
                setDefaultSleepTimer(); //start the sleep timer automatically
            }
            else
                switchSleepAutoTimer.setChecked(false);

            switchSleepAutoTimer.setOnCheckedChangeListener(this);
        }

        // sTime is static, so a countdown string from a running wake timer survives recreation and
        // is not replaced here.
        if(sTime==null) {
            Date dt = new Date(System.currentTimeMillis());
            // Builds the clock text from the 12-hour hour (0 shown as 12); integer division by 12
            // gives 1 for hours 12 to 23, which selects PM.
            sTime = String.format("%d:%02d %s",(dt.getHours()+11)%12+1,dt.getMinutes(),dt.getHours()/12==1?"PM":"AM");
        }
        txtTime=(TextView)findViewById(R.id.txtTime);
        txtTime.setText(sTime);

        textWake=(TextView)findViewById(R.id.textWake);
        textWake.setVisibility(View.GONE);

        layoutCountDownTimer=(RelativeLayout)findViewById(R.id.layoutCountDownTimer);
        // Applies the static visibilities, so a recreated activity shows the same countdown state.
        layoutCountDownTimer.setVisibility(layoutCountDownTimerVisibility);

        layoutCountDownTxt=(RelativeLayout)findViewById(R.id.layoutCountDownTxt);
        layoutCountDownTxt.setVisibility(layoutCountDownTxtVisibility);

        slidingimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the background opens the panel.
                bottomSlideLayout.slideUp();
            }
        });

        volBar=(SeekBar)view.findViewById(R.id.seekBar2);
        // Tints the thumb white.
        volBar.getThumb().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Fires for drags and for setProgress calls alike, so fade steps reach the service
            // through here.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //Nature sound
                Intent intent = new Intent(MainActivity.this, MusicService.class);
                intent.putExtra("command", MusicService.CMD_SETVOLUME);
                intent.putExtra("volume", seekBar.getProgress());
                startService(intent);
                GlobalVars.volumeLevel = seekBar.getProgress();
            }
        });
        // Restores the stored level; if it differs from the bar's current value, the listener
        // sends it to the service.
        volBar.setProgress(GlobalVars.volumeLevel);

        volBarAtm=(SeekBar)view.findViewById(R.id.seekBar);
        volBarAtm.getThumb().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        volBarAtm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //Atmosphere sound
                    Intent intentAtm = new Intent(MainActivity.this, AtmosphereSoundService.class);
                    intentAtm.putExtra("command", AtmosphereSoundService.CMD_SETVOLUME);
                    intentAtm.putExtra("volume", seekBar.getProgress());
                    startService(intentAtm);
                    GlobalVars.volumeLevelAtm = seekBar.getProgress();
            }
        });
        // Restores the atmosphere level the same way, after its listener is attached.
        volBarAtm.setProgress(GlobalVars.volumeLevelAtm);


        // The toggle's own checked state is never consulted.
        btnPlay=(ToggleButton)view.findViewById(R.id.toggleButton);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, MusicService.class);
                Intent intentAtm = new Intent(MainActivity.this, AtmosphereSoundService.class);

                // Plays both services (CMD_PLAY) if the nature service reports paused, otherwise
                // pauses both (CMD_PAUSE); the atmosphere service follows MusicService's state.
                if(MusicService.isPaused()) {
                    intent.putExtra("command", MusicService.CMD_PLAY);
                    startService(intent);
                    intentAtm.putExtra("command",AtmosphereSoundService.CMD_PLAY);
                    startService(intentAtm); //play

                }else{
                    intent.putExtra("command",MusicService.CMD_PAUSE);
                    startService(intent);
                    intentAtm.putExtra("command", AtmosphereSoundService.CMD_PAUSE);
                    startService(intentAtm); //pause

                }

            }
        });

        //SOUND LIST BOX SETTING
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.songlistrow, GlobalVars.soundfilesnamelist );

        // Rows come from GlobalVars.soundfilesnamelist, and the clicked position is sent as
        // songid.
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Index 0 is free. Any other track first needs the purchase and then the expansion
                // file, and only when both are present is it sent to MusicService.
                if(position!=0 && !GlobalVars.isPurchased) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Do you want to purchase pro version pack?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Starts the purchase flow; the choice is checked again on the next
                            // click after unlocking.
                            purchaseNow(null);
                        }
                    }).setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }else if(position!=0 && GlobalVars.expansionFile==null){
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("Audio");
                    alertDialog.setMessage("Download remaining audio now!");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, MusicService.class);
                                    intent.putExtra("command", MusicService.CMD_PAUSE);
                                    startService(intent);
                                    Intent intentAtm = new Intent(MainActivity.this, AtmosphereSoundService.class);
                                    intentAtm.putExtra("command", AtmosphereSoundService.CMD_PAUSE);
                                    startService(intentAtm);
                                    Intent myIntent = new Intent(getApplicationContext(), SampleDownloaderActivity.class);
                                    startActivity(myIntent);
                                    btnPlay.setChecked(false);
                                }
                            });

                    alertDialog.show();
                }
                else {
                    // CMD_CHANGESONG selects the track by its list position.
                    Intent intent = new Intent(MainActivity.this, MusicService.class);
                    intent.putExtra("command", MusicService.CMD_CHANGESONG);
                    intent.putExtra("songid", position);
                    startService(intent);
                    parent.setSelected(true);
                }
            }
        });

        //ATMOSPHERE LISTBOX SETTING
        ArrayAdapter adapterAtm = new ArrayAdapter<String>(this, R.layout.songlistrow, GlobalVars.soundfilesnameAtmlist );
        // The same rules as the sound list, applied to the atmosphere list and
        // AtmosphereSoundService.
        ListView listViewAtm = (ListView) view.findViewById(R.id.listView2);
        listViewAtm.setAdapter(adapterAtm);

        listViewAtm.setTextFilterEnabled(true);

        listViewAtm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(position!=0 && !GlobalVars.isPurchased) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Do you want to purchase pro version pack?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            purchaseNow(null);
                        }
                    }).setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }else if(position!=0 && GlobalVars.expansionFile==null){
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("Audio");
                    alertDialog.setMessage("Download remaining audio now!");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, MusicService.class);
                                    intent.putExtra("command", MusicService.CMD_PAUSE);
                                    startService(intent);
                                    Intent intentAtm = new Intent(MainActivity.this, AtmosphereSoundService.class);
                                    intentAtm.putExtra("command", AtmosphereSoundService.CMD_PAUSE);
                                    startService(intentAtm);
                                    Intent myIntent = new Intent(getApplicationContext(), SampleDownloaderActivity.class);
                                    startActivity(myIntent);
                                    btnPlay.setChecked(false);
                                }
                            });

                    alertDialog.show();
                }
                else {
                    // Atmosphere selections go to AtmosphereSoundService with the same
                    // CMD_CHANGESONG.
                    Intent intent = new Intent(MainActivity.this, AtmosphereSoundService.class);
                    intent.putExtra("command", AtmosphereSoundService.CMD_CHANGESONG);
                    intent.putExtra("songid", position);
                    startService(intent);
                    parent.setSelected(true);
                }
            }
        });

        // Both need `view` and the page layouts, so they run last.
        initialOrientationSetUp();
        setLandscapeCloseOfSlider();
    }

    /*
    Starts the sleep timer automatically after a short delay,
    using the values of the hour and minute pickers.
    */
    private void setDefaultSleepTimer(){
        // A local Handler on the main thread, separate from the static `handler`; the runnable
        // switches to the countdown layout and starts TimerThread, which posts to the static
        // `handler`.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                layoutCountDownTimerVisibility = View.GONE;
                layoutCountDownTimer.setVisibility(layoutCountDownTimerVisibility);
                layoutCountDownTxtVisibility = View.VISIBLE;
                layoutCountDownTxt.setVisibility(layoutCountDownTxtVisibility);
                // The thread reads the pickers when it runs, so a change made within this one
                // second is still used. A timer of an earlier launch that still runs is stopped.
                if (timerThread != null)
                    timerThread.stopThread();
                timerThread = new TimerThread();
                timerThread.start();
            }
        }, 1000);
    }






    private void setLandscapeCloseOfSlider()
    {
        // Each page forwards its clicks to onClick, which closes the panel in landscape.
        settingLayout.setOnClickListener(this);
        wakeLayout.setOnClickListener(this);
        sleepLayout.setOnClickListener(this);
        atmosphereLayout.setOnClickListener(this);
        soundLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {
        // Only landscape closes the slider; portrait ignores taps on the pages.
        int orientation = getResources().getConfiguration().orientation;


        switch (orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                bottomSlideLayout.slideDown();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }

    }

    private void initialOrientationSetUp()
    {
        // Applied once at startup; onConfigurationChanged handles later rotations.
        int orientation = getResources().getConfiguration().orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // For phones in landscape, the panel is sized to the full display and the switch
                // block's bottom margin is set to 15.
                if(!isTablet()) {
                    LinearLayout layout = (LinearLayout) view.findViewById(R.id.sliderLayout);
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    int width = displaymetrics.widthPixels;
                    RelativeLayout layoutSwitch = (RelativeLayout) view.findViewById(R.id.relativeLayout2);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutSwitch.getLayoutParams();
                    params.setMargins(0, 0, 0, 15);
                    layoutSwitch.setLayoutParams(params);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));

                }
                break;

        }
    }

    private void animate(final ImageView imageView, final int[] images, final int imageIndex, final boolean forever) {


        // Each image fades in over 4 s, stays until the fade out starts at 8 s, and is gone at 12
        // s.
        int fadeInDuration = 4000; // Configure time values here
        int fadeOutDuration = 4000;


        // images must be non-empty, because index 0 is read first.
        imageView.setImageResource(images[imageIndex]);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(fadeInDuration);


        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(8000);
        fadeOut.setDuration(fadeOutDuration);

        // false means each child keeps its own interpolator.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setRepeatCount(1);
        imageView.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            // Advances to the next image when the set ends; the call comes from the animation
            // callback, so the chain does not grow the stack.
            public void onAnimationEnd(Animation animation) {
                if (images.length - 1 > imageIndex) {
                    animate(imageView, images, imageIndex + 1,forever); //Calls itself until it gets to the end of the array
                }
                else {
                    // With forever set, the index wraps to 0 for an endless slideshow; otherwise
                    // the last image's animation is the end.
                    if (forever == true){
                        animate(imageView, images, 0,forever);  //Calls itself to start the animation all over again in a loop if forever = true
                    }
                }
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    public void btnClicked(View view)
    {
        // Resets all five tabs and hides every page before highlighting the pressed one.
        hideAll();
        // The view must be one of the five tab ImageButtons; any other id highlights nothing and
        // leaves every page hidden.
        ImageButton btn = (ImageButton) view;
        switch (view.getId()) {
            case R.id.imageButton4:
                btn.setBackgroundResource(R.drawable.sleepselected);
                sleepLayout.setVisibility(View.VISIBLE);

                break;
            case R.id.imageButton:
                btn.setBackgroundResource(R.drawable.musicselected);
                atmosphereLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imageButton2:
                btn.setBackgroundResource(R.drawable.effectsselected);
                soundLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imageButton3:
                btn.setBackgroundResource(R.drawable.settingsselected);
                settingLayout.setVisibility(View.VISIBLE);

                break;
            case R.id.imageButton5:
                btn.setBackgroundResource(R.drawable.wakeselected);
                wakeLayout.setVisibility(View.VISIBLE);
                // While a wake timer runs, sTime holds its countdown, so the clock is refreshed
                // only when no timer is pending.
                if(timerThreadWake==null) {
                    Date dt = new Date(System.currentTimeMillis());
                    // Same clock format as in initView: the 12-hour hour, with PM for 12 and later.
                    sTime = String.format("%d:%02d %s",(dt.getHours()+11)%12+1,dt.getMinutes(),dt.getHours()/12==1?"PM":"AM");
                    txtTime=(TextView)findViewById(R.id.txtTime);
                    txtTime.setText(sTime);
                }
                break;

        }
    }

    public void hideAll()
    {
        // Every tab icon goes back to its unselected drawable.
        ImageButton btn=(ImageButton)findViewById(R.id.imageButton);
        btn.setBackgroundResource(R.drawable.music);

        btn=(ImageButton)findViewById(R.id.imageButton2);
        btn.setBackgroundResource(R.drawable.effects);

        btn=(ImageButton)findViewById(R.id.imageButton3);
        btn.setBackgroundResource(R.drawable.settings);

        btn=(ImageButton)findViewById(R.id.imageButton4);
        btn.setBackgroundResource(R.drawable.sleep);

        btn=(ImageButton)findViewById(R.id.imageButton5);
        btn.setBackgroundResource(R.drawable.wake);
        settingLayout.setVisibility(View.GONE);
        wakeLayout.setVisibility(View.GONE);
        sleepLayout.setVisibility(View.GONE);
        atmosphereLayout.setVisibility(View.GONE);
        soundLayout.setVisibility(View.GONE);
    }

    public void clearBG()
    {
        // Makes all five page backgrounds transparent; onCreate calls it once.
        settingLayout.setBackgroundColor(Color.TRANSPARENT);
        wakeLayout.setBackgroundColor(Color.TRANSPARENT);
        sleepLayout.setBackgroundColor(Color.TRANSPARENT);
        atmosphereLayout.setBackgroundColor(Color.TRANSPARENT);
        soundLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Sleep switch: any running timer is stopped first, so toggling restarts the countdown
        // rather than adding a second one.
        if(buttonView.getId()==R.id.switchSleep) {
            if (timerThread != null) {
                // stopThread only sets a flag; the old thread notices it after its current
                // one-second wait and returns without pausing playback.
                timerThread.stopThread();
                timerThread = null;
            }

            if (isChecked) {
                layoutCountDownTimerVisibility = View.GONE;
                layoutCountDownTimer.setVisibility(layoutCountDownTimerVisibility);
                layoutCountDownTxtVisibility = View.VISIBLE;
                layoutCountDownTxt.setVisibility(layoutCountDownTxtVisibility);
                // A new thread reads the current picker values, so new values take effect only
                // when the switch is turned off and on again.
                timerThread = new TimerThread();
                timerThread.start();


            } else {
                layoutCountDownTimerVisibility = View.VISIBLE;
                layoutCountDownTimer.setVisibility(layoutCountDownTimerVisibility);
                layoutCountDownTxtVisibility = View.GONE;
                layoutCountDownTxt.setVisibility(layoutCountDownTxtVisibility);
            }
        }else if(buttonView.getId()==R.id.switchWake)
        {
            // Wake switch: the same stop-then-restart rule as the sleep timer.
            if(timerThreadWake!=null){
                timerThreadWake.stopThread();
                timerThreadWake=null;
            }
            if(isChecked) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;

                // The 12-hour dialog starts at the current time.
                mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Converts to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM and 19 becomes
                        // 7 PM, so 19:05 gives "7:05 PM".
                        int h=selectedHour%12;
                        if(h==0) h=12;
                        textWake.setText(String.format("%d:%02d %s",h,selectedMinute,selectedHour>=12?"PM":"AM"));
                        textWake.setVisibility(View.VISIBLE);

                        timerThreadWake = new TimerThreadWake();
                        // The thread parses this same text back with "hh:mm a", so the two formats
                        // must stay aligned.
                        timerThreadWake.setWakeupTime(String.format("%d:%02d %s",h,selectedMinute,selectedHour>=12?"PM":"AM"));
                        timerThreadWake.start();

                    }
                }, hour, minute, false);//No 24 hour time
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();

            }else{
                // When switched off, the clock text and wake time are reset one second later. A
                // stopped wake thread can still post one countdown update within about a second,
                // and this delay lets the reset come after it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Date dt = new Date(System.currentTimeMillis());
                        sTime = String.format("%d:%02d %s",(dt.getHours()+11)%12+1,dt.getMinutes(),dt.getHours()/12==1?"PM":"AM");
                        txtTime=(TextView)findViewById(R.id.txtTime);
                        txtTime.setText(sTime);
                        textWake.setVisibility(View.GONE);

                    }
                }, 1000);

            }
        }else if(buttonView.getId()==R.id.switchMusic)
        {
            // Both branches send CMD_SETLOOPING to MusicService, with looping equal to isChecked.
            if(isChecked) {
                //Nature sound
                Intent intent = new Intent(this, MusicService.class);
                intent.putExtra("command",MusicService.CMD_SETLOOPING);
                intent.putExtra("looping",true);
                this.startService(intent);
            }else{
                //Nature sound
                Intent intent = new Intent(this, MusicService.class);
                intent.putExtra("command",MusicService.CMD_SETLOOPING);
                intent.putExtra("looping",false);
                this.startService(intent);
            }
        }else if(buttonView.getId()==R.id.switchSound)
        {
            // The sound switch does the same for AtmosphereSoundService.
            if(isChecked) {
                //Atmosphere sound
                Intent intent = new Intent(this, AtmosphereSoundService.class);
                intent.putExtra("command",AtmosphereSoundService.CMD_SETLOOPING);
                intent.putExtra("looping",true);
                this.startService(intent);
            }else{
                //Atmosphere sound
                Intent intent = new Intent(this, AtmosphereSoundService.class);
                intent.putExtra("command",AtmosphereSoundService.CMD_SETLOOPING);
                intent.putExtra("looping",false);
                this.startService(intent);
            }
        }else if(buttonView.getId()==R.id.switchAutoSleep)
        {
            // Saves the flag that initView reads on the next launch; commit writes it
            // synchronously.
            if(isChecked){
                SharedPreferences settings = getSharedPreferences("preference", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("autosleeptimer", true);
                editor.commit();
            }else{
                SharedPreferences settings = getSharedPreferences("preference", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("autosleeptimer", false);
                editor.commit();
            }

        }
    }

    /**
     * Sleep countdown: one loop iteration per second posts the remaining time to `handler`, then
     * both services are paused.
     */
    private class TimerThread extends Thread {
        private boolean keepRunning = true;

        public void run() {
            // Read on this worker thread at start; h=1 and m=30 give s=5400 seconds.
            int h= pickerHour.getValue();
            int m= pickerMin.getValue();

            int s= h*60*60 + m*60;

            Log.d("VOICE HEALING","Minutes till timer expires: "+m);
            try {

                // Holds its own monitor so that wait(1000) can serve as a one-second pause.
                synchronized (this) {
                    int i=s;
                    // Posts i before waiting, so the display starts at the full time: 5400 shows
                    // 1:30:00 first and 0:00:01 last.
                    while (i > 0 && keepRunning) {
                        Message msg = Message.obtain();
                        msg.what = UPDATETIME;
                        Bundle bundle = new Bundle();
                        bundle.putInt(sHOURS, i/3600);
                        bundle.putInt(sMINUTES, (i%3600)/60);
                        bundle.putInt(sSECONDS, (i%3600)%60);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        wait(1000);
                        i=i-1;
                    }
                    // A stopped timer returns here and skips the final 0:00:00 and the pause.
                    if (!keepRunning) return;

                    // Final 0:00:00 display; with both pickers at 0 this is the only update, and
                    // the pause follows immediately.
                    Message msg = Message.obtain();
                    msg.what = UPDATETIME;
                    Bundle bundle = new Bundle();
                    bundle.putInt(sHOURS, 0);
                    bundle.putInt(sMINUTES, 0);
                    bundle.putInt(sSECONDS, 0);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                return;
            }

            //Pause the nature music / audio at background
            Intent intent = new Intent(MainActivity.this, MusicService.class);
            intent.putExtra("command",MusicService.CMD_PAUSE);
            Intent intentAtm = new Intent(MainActivity.this, AtmosphereSoundService.class);
            intentAtm.putExtra("command",AtmosphereSoundService.CMD_PAUSE);

            // switchSleep's state is read from this worker thread at expiry; when it is checked,
            // the fadeout extra is added and fadeout(true) starts the volume ramp on `handler`.
            // When it is off (a timer started by the auto sleep timer), TIMEREXPIRED puts the
            // pickers back.
            if(switchSleep.isChecked()){
                intent.putExtra("fadeout", true);
                intentAtm.putExtra("fadeout", true);
                fadeout(true);
            }
            else
                handler.sendEmptyMessage(TIMEREXPIRED);
            // Both services get CMD_PAUSE, so playback pauses whether or not a fade was started.
            startService(intent);
            startService(intentAtm);
        }

        /**
         * Sets the flag that the loop checks once per second; the thread is not interrupted.
         */
        public void stopThread() {
            keepRunning = false;
        }
    }

    /**
     * Counts down to a time of day and then starts playback with a fade in; setWakeupTime must be
     * called before start().
     */
    private class TimerThreadWake extends Thread {
        private boolean keepRunningWake = true;
        private Date wakeupTime;

        public void run() {
            try {
                Date now = new Date(System.currentTimeMillis());
                // Parsing "hh:mm a" yields only a time of day, so today's date is copied in before
                // comparing it with now.
                wakeupTime.setDate(now.getDate());
                wakeupTime.setMonth(now.getMonth());
                wakeupTime.setYear(now.getYear());


                Log.d("VOICE HEALING","Now: "+now+" "+now.getTime());
                Log.d("VOICE HEALING","WakeUp Time:"+wakeupTime.toString()+" "+wakeupTime.getTime());

                long millisecsTillWakeup = wakeupTime.getTime() - System.currentTimeMillis();
                // A time that has already passed today moves to tomorrow: at 23:00, a 6:30 AM wake
                // time is −16.5 h away, and adding 24 h gives 7.5 h.
                if(millisecsTillWakeup<0) millisecsTillWakeup=millisecsTillWakeup + 24*60*60*1000;
                Log.d("VOICE HEALING","Millisecs till wakeup: "+millisecsTillWakeup);

                synchronized (this) {
                    long i=millisecsTillWakeup;
                    while (keepRunningWake) {
                        // With more than a second left, it subtracts a second, waits that second,
                        // then shows the rest as h:mm:ss through sTime; 3,725,400 ms leaves 3724 s
                        // after the first tick, shown as 1:02:04.
                        if(i>1000) {
                            i -= 1000;
                            long sec=i/1000;

                            wait(1000);

                            sTime = String.format("%d:%02d:%02d",sec/3600,(sec%3600)/60,(sec%3600)%60);
                            handlerWake.sendEmptyMessage(UPDATETIME);
                        }else{
                            // The last partial second is waited exactly, then sTime switches back
                            // to the 12-hour clock for the wake tab.
                            wait(i);
                            Date dt = new Date(System.currentTimeMillis());
                            int hh=dt.getHours()%12;
                            if(hh==0) hh=12;
                            sTime = String.format("%d:%02d %s",hh,dt.getMinutes(),dt.getHours()/12==1?"PM":"AM");
                            handlerWake.sendEmptyMessage(UPDATETIME);
                            break;
                        }
                    }
                    // A stopped alarm returns without starting playback.
                    if (!keepRunningWake) return;
                    Log.d("VOICE HEALING","wait over");


                    Intent intent = new Intent(MainActivity.this, MusicService.class);
                    intent.putExtra("fadein", true);
                    Intent intentAtm = new Intent(MainActivity.this, AtmosphereSoundService.class);
                    intentAtm.putExtra("fadein", true);

                    // CMD_PLAY with the fadein extra starts playback in both services.
                    intent.putExtra("command",MusicService.CMD_PLAY);
                    intentAtm.putExtra("command",AtmosphereSoundService.CMD_PLAY);

                    // fadein(true) first zeroes both bars, which sends volume 0 through their
                    // listeners before the play commands, then queues the first FADEIN step on
                    // handlerWake.
                    fadein(true);
                    startService(intent);
                    startService(intentAtm);
                }
            } catch (InterruptedException e) {
            }
        }

        public void stopThread() {
            keepRunningWake = false;
        }

        /**
         * Expects the text built in onTimeSet, such as "7:05 PM"; when parsing, "hh" also accepts
         * a one-digit hour. On ParseException, wakeupTime keeps its prior value.
         */
        public void setWakeupTime(String st)
        {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.US);
            try {
                wakeupTime=formatter.parse(st);
            } catch (ParseException e) {
            }


        }

    }

    public void fadeout(boolean start)
    {
        // With start set, delta becomes a thirtieth of the current nature volume (90 gives 3),
        // at least 1 so that a volume under 30 still falls; without it, the previous delta is
        // reused.
        if(start)
            delta = Math.max(1, (float)(1.0*volBar.getProgress())/30);
        GlobalVars.fadingOut=true;
        // The first step runs at once, and the handler re-posts every second until volBar reaches
        // 0.
        handler.sendEmptyMessage(FADEOUT); //30second fade out
    }

    private void fadein(boolean start)
    {
        GlobalVars.fadingIn=true;
        // A fixed step of 100/30, whatever the starting volume.
        deltaWake = (float)100/30;
        if(start) {
            // With start set, both bars drop to 0 so the ramp begins from silence.
            volBar.setProgress(0);
            volBarAtm.setProgress(0);
        }
        handlerWake.sendEmptyMessage(FADEIN); //30second fade in
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the panel size on every configuration change that Android delivers here
        // instead of recreating the activity.
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.sliderLayout);
        DisplayMetrics displaymetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        int pixels = (int) (400 * scale + 0.5f);
        RelativeLayout layoutSwitch = (RelativeLayout) view.findViewById(R.id.relativeLayout2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutSwitch.getLayoutParams();
        // A phone in landscape gets a full-display panel and a 15 px margin; everything else gets
        // a panel 400 dp tall (800 px at density 2.0) and a 60 px margin.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet()) {
            params.setMargins(0, 0, 0, 15);
            layoutSwitch.setLayoutParams(params);
            layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }else
        {
            params.setMargins(0, 0, 0, 60);
            layoutSwitch.setLayoutParams(params);
            layout.setLayoutParams(new LinearLayout.LayoutParams(width, pixels));
        }
    }

    /**
     * Returns true if the device has a screen diagonal of at least 6.5 inches.
     */
    public boolean isTablet() {

        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Height and width in inches: pixels divided by the physical dots per inch on each axis.
        double x = Math.pow(dm.heightPixels/dm.ydpi,2);

        double y = Math.pow(dm.widthPixels/dm.xdpi,2);

        // Diagonal by Pythagoras; a 1080×1920 panel at 420 dpi gives about 2.57 and 4.57 inches, a
        // 5.2-inch diagonal, so it is not a tablet.
        double screenInches = Math.sqrt(x+y);

        return screenInches>=6.5;

    }
}
