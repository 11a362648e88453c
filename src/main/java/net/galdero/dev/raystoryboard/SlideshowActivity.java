/*
 * Plays a project's frames as a timed slideshow with optional audio. Play preloads the first two
 * images through a looper thread into a shared LRU cache. After a one-second head start, a handler
 * tick every 40 ms advances a clock. Once the clock passes the planned switch time, the frame
 * index moves on, the image after it is prefetched and the new frame crossfades in. Frame start
 * times and lengths come from the data provider held by the main activity. Pause halts the tick
 * chain, resume shifts every time base by the pause length, and passing the last frame ends
 * playback.
 */
package net.galdero.dev.raystoryboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.galdero.dev.raystoryboard.data.AbstractExpandableDataProvider;
import net.galdero.dev.raystoryboard.data.RayDataProvider;
import net.galdero.dev.raystoryboard.data.RayDataProviderFragment;
import net.galdero.dev.raystoryboard.data.RayTime;
import net.galdero.dev.raystoryboard.utils.FileSystemUtils;
import net.galdero.dev.raystoryboard.utils.ImageLoader;
import net.galdero.dev.raystoryboard.utils.MessagesUtils;
import net.galdero.dev.raystoryboard.utils.MyDebugger;
import net.galdero.dev.raystoryboard.widget.AbstractThreeTwoImageView;

public class SlideshowActivity extends AppCompatActivity{
    final static String TAG = "SlideShowActivity";

    public static final int PICK_AUDIO_FILE = 1001;

    /**
     * Preferences file that keeps the chosen audio URI under the key "soundUri" between sessions;
     * an empty string stands for no audio.
     */
    private static final String SLIDESHOW_PREFS = "SLIDE_PREFS";

    private BackgroundThread mLoadingThread;
    Runnable initImage;

    /**
     * Taken from MainActivity's static field in onCreate; its fragment manager supplies the frame
     * data, and it serves as the context for resources, path lookup and the media player.
     */
    MainActivity host;

    private AbstractThreeTwoImageView mainViewTop;
    private AbstractThreeTwoImageView mainViewBottom;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton audioFileButton;
    private TextView audioFileName;

    private TextView frameLengthView;
    private TextView frameActionView;
    private TextView infoView;
    private TextView timerView;
    private ProgressBar progressBar;

    // synchronization is used around put and get commands
    private static LruCache<String, Bitmap> mHighResCache;

    /**
     * Cache keys of positions already posted to the loader thread but not yet cached, so a second
     * request for the same position is not posted again; it is guarded by locking on the list
     * itself.
     */
    private static ArrayList<String> currentWorkTasks;

    private MediaPlayer mediaPlayer;
    private Uri soundUri;

    /**
     * Static, so it is shared across instances; each tick sets it, advanceCurrGroupPosition clears
     * it once the index passes the last frame, and a cleared flag makes the tick end the show
     * instead of rescheduling.
     */
    private static boolean slideShowIsRunning;

    private Boolean isPaused = false;
    private long timeAtPause;

    // play time from start
    RayTime timerRayTime;
    /**
     * Milliseconds into the current second of the play clock; it steps by 40 and wraps at 1000, so
     * it takes the values 0 to 960.
     */
    long timerFractionMS;

    // step of tick in milliseconds
    long timerStepMS;
    final long refreshPerSecond = 25L;

    // current frames per second
    static long fps = 25L;

    // length of one frame in milliseconds
    static long oneFrameLengthMS = 1000L / fps;

    // handler for UI related tasks, timings
    final Handler workingUIHandler;

    /**
     * Uptime that corresponds to play time zero; frame start times in seconds are added to it to
     * get absolute switch times.
     */
    long setMillisBase;

    // next slide will be set on this time
    long nextSwitchTimeMillis;

    // duration of crossfade fade animation between the images
    long animationTime = 480;
    /**
     * 240 ms: each half of the crossfade lasts this long, and switches are planned this far ahead
     * of a frame's start time.
     */
    long animationHalfTime = animationTime/2;

    int currentGroupPosition = 0;
    static final long ONE_SEC_MS = 1000;
    /**
     * Absolute uptime at which the next tick is scheduled; it grows by exactly timerStepMS per
     * tick and by the pause length on resume.
     */
    long timerFullMS;

    /**
     * Gap between pressing play and play time zero, during which the first two images are already
     * being loaded.
     */
    static final long HEAD_START_TIME_MS = 1000;

    /**
     * The bitmap last put on the top view; on the next switch it is moved to the bottom view so
     * the old frame can fade out under the new one.
     */
    Bitmap currentTopImage;

    public SlideshowActivity() {
        this.timerStepMS = 40L;
        // initialization of time and user interface update planner
        this.workingUIHandler = new Handler();

        // Runs at play time zero. doPlay posts it before the first TimerIteration at the same
        // uptime, and the handler runs equal-time messages in posting order, so the first frame
        // and its switch time are in place before the first tick compares against
        // nextSwitchTimeMillis.
        this.initImage = new Runnable() {
            public void run() {
                setCurrentGroupPosition(0);
                // set next image
                setNewImageWithAnimation();

                setNextSwitchTimeMillis();

                // setNewImageWithAnimation copied the previous currentTopImage into the bottom
                // view, which after an earlier run is that run's last frame, so the bottom view is
                // reset to a transparent image and the first frame shows without a crossfade from
                // it.
                mainViewBottom.setImageBitmap(BitmapFactory.decodeResource(host.getResources(),
                                R.drawable.transparent_image));

                frameLengthView.setVisibility(View.VISIBLE);
                frameActionView.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.VISIBLE);

                mediaPlayer.start();

                // The audio can't be changed while a show plays; finishTimer enables the button
                // again and restores its blue-grey color.
                audioFileButton.setEnabled(false);

                if(soundUri!=null) {
                    audioFileButton.setBackgroundColor(getResources().getColor(R.color.deeOrange_400));
                }
            }
        };
    }

    /**
     * The running flag also drives the pause button: the button is visible only while the flag is
     * set.
     */
    synchronized void setRunningFlagOn(){
        slideShowIsRunning = true;
        pauseButton.setVisibility(View.VISIBLE);
    }

    synchronized void setRunningFlagOff(){
        slideShowIsRunning = false;
        pauseButton.setVisibility(View.INVISIBLE);
    }


    synchronized boolean getRunningFlag(){
        return slideShowIsRunning;
    }

    synchronized void setCurrentGroupPosition(int i){
        this.currentGroupPosition = i;
    }

    synchronized void incrementCurrentGroupPosition(){
        currentGroupPosition++;
    }


    synchronized int getCurrentGroupPosition(){
        return this.currentGroupPosition;
    }

    // initialisation on creation, all necessary members need to be prepared
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slideshow_activity_layout);

        host = MainActivity.main_activity;

        Intent intent = getIntent();
        String projectName = intent.getStringExtra("project_name");

        TextView headText = findViewById(R.id.slide_header);
        String text = "Project: ";
        text = text + projectName;
        headText.setText(text);

        pauseButton = findViewById(R.id.pause_button);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button toggles between pause and resume according to isPaused.
                if(isPaused){
                    resumePlay();
                }
                else{
                    pausePlay();
                }
            }
        });
        pauseButton.setVisibility(View.INVISIBLE);

        progressBar = findViewById(R.id.progress_bar);

        mainViewBottom = findViewById(R.id.slide_main_image_bottom);
        mainViewTop = findViewById(R.id.slide_main_image_top);

        frameLengthView = findViewById(R.id.slide_frame_length);
        frameActionView = findViewById(R.id.slide_frame_content);
        infoView = findViewById(R.id.slide_frame_info);
        timerView = findViewById(R.id.slide_timer);

        progressBar.setVisibility(View.INVISIBLE);

        mainViewTop.setVisibility(View.INVISIBLE);
        mainViewBottom.setVisibility(View.INVISIBLE);

        frameLengthView.setVisibility(View.INVISIBLE);
        frameActionView.setVisibility(View.INVISIBLE);
        infoView.setVisibility(View.INVISIBLE);

        mLoadingThread = new BackgroundThread();
        mLoadingThread.start();

        // use 1/8th of the available memory (in kilobytes) for the memory cache
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        currentWorkTasks = new ArrayList<String>();
        // Example: with a 256 MB heap limit, 262144 KB / 8 gives a 32768 KB cache, and sizeOf
        // reports each bitmap in KB, so a bitmap of 1382400 bytes counts as 1350. The cache is
        // rebuilt on every onCreate, so entries from an earlier instance are dropped.
        mHighResCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A project without frames does nothing; otherwise the images are hidden and the
                // progress bar shows until initImage reveals the first frame.
                if(getDataProvider().getGroupCount()==0) return;
                playButton.setVisibility(View.INVISIBLE);
                mainViewTop.setVisibility(View.INVISIBLE);
                mainViewBottom.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                doPlay();
            }
        });


        MyDebugger.log(TAG + " onCreate: " + "BackgroundThread . start ()" + getCurrentGroupPosition());

        audioFileButton = findViewById(R.id.audio_file_button);
        audioFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked URI arrives in onActivityResult under PICK_AUDIO_FILE.
                startActivityForResult(intent, PICK_AUDIO_FILE);
            }
        });

        audioFileName = findViewById(R.id.slideshow_audio_file);

        SharedPreferences prefs = getSharedPreferences(SLIDESHOW_PREFS, MODE_PRIVATE);
        String uriString = prefs.getString("soundUri", "");
        // Both the missing-key default and a stored empty string map to no audio.
        if(uriString.equals("")) {
            soundUri = null;
        }
        else{
            soundUri = Uri.parse(uriString);
        }

        updateAudioPathText();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_AUDIO_FILE) {
            // A cancelled pick returns no Intent and keeps the previous URI.
            if (null == data) return;
            soundUri = data.getData();
            updateAudioPathText();
        }
    }

    private void updateAudioPathText(){
        String path = null;
        try{
            // Any failure to resolve a file path leaves path null, and the label then shows the
            // URI's own path.
            path = FileSystemUtils.getRealPathFromURI(host, soundUri);
        }
        catch (Exception e){}
        String uriPathName;

        if(path!=null){
            audioFileName.setText(path);
            File file = new File(path);
            String authority = getApplicationContext().getPackageName() + ".fileprovider";
            // When a file path is known, soundUri is replaced by a FileProvider URI under the
            // "<package>.fileprovider" authority; doPlay hands that URI to the media player and
            // onStop saves it.
            soundUri = FileProvider.getUriForFile(host, authority, file);

        }
        else {

            try{
                // With no audio chosen, soundUri is null; the resulting exception is caught and
                // the label keeps its text.
                uriPathName = soundUri.getPath();
                audioFileName.setText(uriPathName);
            }
            catch(Exception e){
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ticks and animation steps still posted would run on the destroyed screen.
        workingUIHandler.removeCallbacksAndMessages(null);
        // Quitting the loader's looper drops any loads still queued on it.
        mLoadingThread.exit();
        try {
            // mediaPlayer is null until the first play, so that exception is caught and printed
            // here.
            mediaPlayer.release();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences prefs = getSharedPreferences(SLIDESHOW_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if(soundUri!=null) {
            editor.putString("soundUri", soundUri.toString());
        }
        else{
            editor.putString("soundUri", "");
        }
        // commit writes synchronously and returns whether it succeeded; the result is ignored.
        editor.commit();
    }


    // thread for loading images into the memory cache
    class BackgroundThread extends Thread {
        /**
         * Created inside run on the loader thread, so startWorkerThreadLoading and exit need run
         * to have reached that point before they use it.
         */
        private Handler mBackgroundHandler;

        public void run()
        {
            Looper.prepare();

            mBackgroundHandler = new Handler();

            Looper.loop();
        }

        /**
         * Queues one decode on the loader thread; w and h are the target view size that
         * ImageLoader uses to choose the decoding index.
         */
        public void startWorkerThreadLoading(final int groupPosition, final int w, final int h){
            mBackgroundHandler.post(new Runnable(){
                @Override
                public void run() {
                    Bitmap bitmapLoad;
                    Uri uri = getDataProvider().getGroupItem(groupPosition).getGroupImageUri();
                    // A missing or empty image URI decodes the bundled empty-image drawable
                    // instead, so the position still gets a cached bitmap.
                    if(uri==null || uri.toString().length()<1){
                        bitmapLoad = BitmapFactory.decodeResource(host.getResources(),
                                R.drawable.ray_empty_image);
                    }
                    else{
                        bitmapLoad = ImageLoader.decodeUri(uri, ImageLoader.getIndexForDecoding(uri, w, h));
                    }

                    // The pending key is removed only after a bitmap is cached; when decoding
                    // gives null, the key stays in currentWorkTasks and later loadIntoCache calls
                    // for that position post nothing.
                    if(bitmapLoad!=null) {
                        MyDebugger.log(TAG + " ********************");
                        MyDebugger.log(TAG + " ThreadLoading position = " + groupPosition);
                        addBitmapToMemoryCache(getImageKey(groupPosition), bitmapLoad);

                        synchronized (currentWorkTasks) {
                            currentWorkTasks.remove(getImageKey(groupPosition));
                        }
                    }
                }

            });
        }

        public void exit()
        {
            mBackgroundHandler.getLooper().quit();
        }
    }


    /**
     * Keeps the first bitmap stored for a key, and a later put for the same key is ignored; the
     * nested lock in getBitmapFromMemCache is on the same object, and Java locks are reentrant.
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        synchronized (mHighResCache) {
            if (getBitmapFromMemCache(key) == null) {
                mHighResCache.put(key, bitmap);
            }
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        synchronized (mHighResCache) {
            return mHighResCache.get(key);
        }
    }

    /**
     * Keys depend on position only, for example 3 gives "position=3", so a cached image is tied to
     * its index, not to the frame's content.
     */
    public static String getImageKey(int position){
        String complexKey = "position=" + position;

        return complexKey;
    }
    /**
     * Entry point of the play button: it prepares the audio, fixes time zero one head start ahead,
     * posts initImage and the first tick for that moment, and starts loading frames 0 and 1 in the
     * meantime.
     */
    public void doPlay() {

        mediaPlayer = new MediaPlayer();

        if(soundUri!=null) {
            try {
                mediaPlayer.setDataSource(host, soundUri);
                // On a read failure the user is told, and the show still runs without sound.
                mediaPlayer.prepare();
            } catch (IOException e) {
                MessagesUtils.messageToUser("Couldn't read the audio file");
            }
        }

        // storyslide-interval-timer initialization
        initTimeIteration();

        workingUIHandler.postAtTime(initImage,
                timerFullMS);

        MyDebugger.log(TAG + " doPlay calling loadIntoCache");

        // These can be 0 before layout; loadIntoCache then falls back to 720x480.
        int w = mainViewTop.getWidth();
        int h = mainViewTop.getHeight();

        // load first image
        loadIntoCache(0, w, h);
        // load second image
        loadIntoCache(1, w, h);

        // Keeps the pause button hidden until the first tick sets the flag again.
        setRunningFlagOff();

        workingUIHandler.postAtTime(new TimerIteration(),
                timerFullMS);
    }

    /**
     * Resets the displayed clock to zero and sets timerFullMS and setMillisBase to the same
     * moment, one head start from now.
     */
    private void initTimeIteration(){
        timerRayTime = new RayTime(0,0);
        // start on a new frame
        timerFractionMS = 0;

        timerDisplayUpdate();

        // Example: play pressed at uptime 50000 puts time zero and the first tick at 51000.
        timerFullMS = SystemClock.uptimeMillis() + HEAD_START_TIME_MS;
        setMillisBase = timerFullMS;
        timerView.setVisibility(View.VISIBLE);
    }

    private void finishTimer(){
        timerView.setVisibility(View.INVISIBLE);
        audioFileButton.setEnabled(true);
        audioFileButton.setBackgroundColor(getResources().getColor(R.color.blueGrey_300));

        try {
            // A new player is created on each play, so this one is stopped and released here; any
            // exception from its state is caught and printed.
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only flags the pause: the next tick sees isPaused and returns without scheduling another,
     * which stops the tick chain until resumePlay posts a new one.
     */
    private void pausePlay(){
        isPaused = true;
        timeAtPause = SystemClock.uptimeMillis();
        mediaPlayer.pause();
        pauseButton.setBackgroundColor(Color.RED);
    }

    /**
     * Both bases and the planned switch shift by the pause length, so the tick schedule and the
     * switch times continue from where they stopped.
     */
    private void resumePlay(){
        // Example: paused at uptime 20000 and resumed at 23000 adds 3000 to all three, so a switch
        // planned for 24000 now happens at 27000.
        long timeOfPause = SystemClock.uptimeMillis() - timeAtPause;
        // add pause part to timings
        setMillisBase += timeOfPause;
        timerFullMS += timeOfPause;
        nextSwitchTimeMillis += timeOfPause;

        pauseButton.setBackgroundColor(Color.TRANSPARENT);
        mediaPlayer.start();
        isPaused = false;
        TimerIteration iteration = new TimerIteration();
        this.workingUIHandler.postAtTime(
                iteration,
                timerFullMS);
    }

    /**
     * Plans the switch for the next frame's start time, or for the end of the current frame when
     * it is the last, minus half the crossfade so the fade-in ends around the planned second.
     * Example: base 51000 and a next frame starting at 5 s give 51000 + 5000 - 240 = 55760.
     */
    private void setNextSwitchTimeMillis(){
        if(getCurrentGroupPosition() + 1 >= getDataProvider().getGroupCount()){
            // last slide or after last slide
            // this image's start time
            RayTime startTime = getDataProvider().getGroupItem(getCurrentGroupPosition()).getStartTime();
            // this image's length
            RayTime length = getDataProvider().getChildItem(getCurrentGroupPosition(), RayDataProvider.TIME_TYPE_CHILD_POSITION).getLengthTime();
            // after total length of this photo
            nextSwitchTimeMillis = (startTime.getTotalSeconds() + length.getTotalSeconds())
                            * ONE_SEC_MS + setMillisBase - animationHalfTime;
        }
        else{
            // rest of group images
            nextSwitchTimeMillis =
                    getDataProvider().getGroupItem(getCurrentGroupPosition() + 1).getStartTime().getTotalSeconds()
                            * ONE_SEC_MS + setMillisBase - animationHalfTime;
        }
    }


    /**
     * Crossfade: the old frame moves to the bottom view and the new one goes on the hidden top
     * view. The top view fades in from 0.4 alpha while, 10 ms later, the bottom view fades out and
     * is hidden when done; each fade lasts animationHalfTime.
     */
    private void setNewImageWithAnimation(){

        mainViewTop.setVisibility(View.VISIBLE);
        mainViewBottom.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        // Null when the index is past the last frame or there is no data provider; the bottom view
        // then keeps its image.
        Bitmap bitmap = getCurrentFrame();

        if(bitmap != null) {
            // set image of the bottom view
            mainViewBottom.setImageBitmap(currentTopImage);
        }
        mainViewTop.setVisibility(View.INVISIBLE);
        mainViewTop.setImageBitmap(bitmap);
        currentTopImage = bitmap;

        imageInfoUpdate();

        workingUIHandler.post(new Runnable() {
            public void run() {
                // alpha animation set
                AnimationSet animationSet = new AnimationSet(host, null);
                Animation fadeIn = new AlphaAnimation(0.4f, 1.0f);
                animationSet.addAnimation(fadeIn);

                // duration of animation
                animationSet.setDuration(animationHalfTime);

                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The top view stays hidden until the fade starts, so the new image is not
                        // drawn at full opacity first.
                        mainViewTop.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mainViewTop.startAnimation(animationSet);
            }
        });
        workingUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationSet animationSet = new AnimationSet(host, null);
                Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                animationSet.addAnimation(fadeOut);

                // duration of animation
                animationSet.setDuration(animationHalfTime);

                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mainViewBottom.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mainViewBottom.startAnimation(animationSet);
            }
        }, 10);
    }

    /**
     * Moves to the next frame and clears the running flag once the index reaches the frame count,
     * for example index 4 with 4 frames, which makes the current tick finish the show.
     */
    private void advanceCurrGroupPosition(){
        incrementCurrentGroupPosition();
        MyDebugger.log(TAG + " advanceCurrGroupPosition = " + getCurrentGroupPosition());
        if(getDataProvider()==null) return;

        if(getCurrentGroupPosition() >= getDataProvider().getGroupCount()) {
            MyDebugger.log(TAG + " setRunningFlagOff");
            setRunningFlagOff();
        }
    }

    /**
     * Example: 25 ticks of 40 ms take timerFractionMS from 0 to 1000, which adds one second to the
     * clock and wraps the fraction back to 0.
     */
    private void advanceTimers() {
        timerFullMS += timerStepMS;
        timerFractionMS += timerStepMS;

        if (timerFractionMS >= ONE_SEC_MS) {
            timerRayTime.incrementSeconds();
            timerFractionMS -= ONE_SEC_MS;
        }
    }


    /**
     * Shows the clock with a frame number in place of milliseconds: a fraction of 520 ms divided
     * by the 40 ms frame length shows frame 13.
     */
    private void timerDisplayUpdate(){
        String timerText = timerRayTime.toStringNoHeader();
        timerText += RayTime.MINUTES_AND_SECONDS_SEPARATOR
                + RayTime.doubleDigit.format(timerFractionMS/oneFrameLengthMS);

        timerView.setText(timerText);
    }

    private long getNextSwitchTimeMillis(){
       return  nextSwitchTimeMillis;
    }

    /**
     * Returns to the idle screen and resets the index to 0, so a later play starts from the first
     * frame.
     */
    private void finishSlideShow(){
        setRunningFlagOff();
        frameLengthView.setVisibility(View.INVISIBLE);
        frameActionView.setVisibility(View.INVISIBLE);
        infoView.setVisibility(View.INVISIBLE);

        playButton.setVisibility(View.VISIBLE);
        mainViewTop.setVisibility(View.VISIBLE);
        mainViewTop.setVisibility(View.INVISIBLE);
        setCurrentGroupPosition(0);
    }

    private void imageInfoUpdate(){

        // Past the last frame, the labels keep the previous frame's texts.
        if(getCurrentGroupPosition() >= getDataProvider().getGroupCount()) return;

        String info = "Frame # " + (getCurrentGroupPosition() + 1);
        infoView.setText(info);

        String frameLength = getDataProvider().getChildItem(getCurrentGroupPosition(), RayDataProvider.TIME_TYPE_CHILD_POSITION).getText();
        frameLengthView.setText(frameLength);

        String action = getDataProvider().getChildItem(getCurrentGroupPosition(), RayDataProvider.ACTION_TYPE_CHILD_POSITION).getText();
        frameActionView.setText(action);

    }

    /**
     * Prefers the preloaded bitmap; if the loader has not cached it yet, it falls back to the
     * image held by the data item.
     */
    private Bitmap getCurrentFrame(){

        if(getDataProvider()==null) return null;

        MyDebugger.log(TAG + " getCurrentFrame() for " + getCurrentGroupPosition());

        if(getCurrentGroupPosition() >= getDataProvider().getGroupCount()) return null;

        Bitmap bitmap = getBitmapFromMemCache(getImageKey(getCurrentGroupPosition()));

        if(bitmap == null){
            MyDebugger.log(TAG + " ................ERROR............................");
            MyDebugger.log(TAG + " preloaded image NOT found = " + getCurrentGroupPosition());
            return getDataProvider().getGroupItem(getCurrentGroupPosition()).getGroupImage();
        }
        MyDebugger.log(TAG + " preloaded image found = " + getCurrentGroupPosition());

        return bitmap;
    }

    /**
     * Looks up the fragment tagged "data provider" in the host's fragment manager; any exception,
     * such as a missing host or fragment, is printed and yields null, which several callers check.
     */
    public AbstractExpandableDataProvider getDataProvider() {
        try {
            FragmentManager fm = host.getSupportFragmentManager();
            final RayDataProviderFragment dataProviderFragment = (RayDataProviderFragment) fm.findFragmentByTag("data provider");

            return dataProviderFragment.getDataProvider();
        }
        catch (Exception e){
            e.printStackTrace();

        }
        return null;
    }

    // screen is wide enough to accomodate frames details
    public boolean isMultiPane() {
        // True only in landscape orientation.
        final int screenOrientation = this.getResources().getConfiguration().orientation;

        return (screenOrientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    // load image into cache
    public void loadIntoCache(int position, int w, int h) {
        MyDebugger.log(TAG + " *******");
        MyDebugger.log(TAG + " loadIntoCache position = " + position);
        if(getDataProvider()==null) return;

        if(position >= getDataProvider().getGroupCount()) {
            return;
        }

        // Views that are not laid out yet report 0; decoding then targets 720x480.
        if(w<1 || h<1){
            w = 720;
            h =480;
            MyDebugger.log(TAG + " ...........................");
            MyDebugger.log(TAG + " loadIntoCache w|h = " + w + "  " + h);
        }

        Bitmap bitmap;
        boolean bitmapWasAlreadyLoaded;
        // take bitmap from cache, load, when needs be
        synchronized (mHighResCache) {

            String key = getImageKey(position);

            bitmap = getBitmapFromMemCache(key);

            // A position that is already cached needs no load.
            if (bitmap != null) {
                MyDebugger.log(TAG + " loadIntoCache FOUND file position = " + position);
                return;
            }
        }
        // image seems to be not in memory

        synchronized (currentWorkTasks) {
            // check if image was not already asked to load
            if(currentWorkTasks.contains(getImageKey(position))) {
                bitmapWasAlreadyLoaded = true;
                MyDebugger.log(TAG + " CURRENTLY DOWNLOADING position = " + position);
            }
            else{
                currentWorkTasks.add(getImageKey(position));
                bitmapWasAlreadyLoaded = false;
                MyDebugger.log(TAG + " START DOWNLOADING position = " + position);
            }
        }
        if(bitmapWasAlreadyLoaded){
            // image was already asked to load - nothing to do here
        }
        else {
            // The check and the add above happen under one lock, so of two requests for the same
            // position only the first posts a load.
            mLoadingThread.startWorkerThreadLoading(position, w, h);
        }
    }

    /**
     * One 40 ms tick of the play clock; each run schedules a fresh instance for the next tick.
     */
    class TimerIteration implements Runnable {

        public void run() {
            // Set on every tick, which also shows the pause button after doPlay hid it.
            setRunningFlagOn();

            // A paused tick returns before rescheduling, so no further ticks run until resumePlay.
            if(isPaused){
                return;
            }

            timerDisplayUpdate();

                // The switch happens on the first tick strictly after the planned time; for
                // example, with a switch at 55760 it is the tick at 55800.
                if (timerFullMS > getNextSwitchTimeMillis()) {
                    // same loading as in background
                    int w = mainViewTop.getWidth();
                    int h = mainViewTop.getHeight();

                    advanceCurrGroupPosition();
                    // Prefetches the frame after the one now shown, keeping one image ahead of the
                    // display.
                    loadIntoCache(getCurrentGroupPosition() + 1, w, h);

                    // False when the index has just passed the last frame; then no new image is
                    // set and the show ends below.
                    if (getRunningFlag()) {
                        // set next image
                        setNewImageWithAnimation();

                        // set time of next planned step
                        setNextSwitchTimeMillis();
                    }
                }
            advanceTimers();

            if (getRunningFlag()) {
                TimerIteration iteration = new TimerIteration();
                // Scheduled at an absolute uptime that grows by 40 ms per tick, so a late tick
                // does not push back later ones; a tick whose time has passed runs at once.
                workingUIHandler.postAtTime(iteration, timerFullMS);
            } else {
                finishSlideShow();
                finishTimer();
            }
        }
    }
}
