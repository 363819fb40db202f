/*
 * Runs a fixed-rate frame loop on a full-screen canvas: each pass reads keys, advances the current
 * state, starts any queued music track, then draws and flushes before sleeping out a 40 ms frame.
 * A state change is only recorded by setState; a later updateState fades a centred colour band,
 * unloads what the old state loaded, loads the new state and then runs its per-frame logic.
 * Startup moves from INIT to LOADING_APP_INIT (settings, save game, language, splash pak), then
 * LOADING_APP_SPLASH (splash frames, then generic pak and fonts), then MENU_GC. Music requests are
 * queued by scheduleTrack and played on the loop thread, and hideNotify and showNotify pause and
 * re-queue the looping track. Nearly all state is static and read or written by other classes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The main game canvas running the engine loop.
 * <p>
 * Handles initialization (including the splash screen), switches between
 * the game states (loading, menu, gameplay) with fade transitions, forwards
 * key input and manages music playback and vibration.
 */
public final class GameScreen extends GameCanvas
{
    // visibility flag
    public static boolean wasHidden = false;

    /**
     * When true, the MENU_GC state draws nothing from MenuController; the constructor resets it.
     */
    public static boolean hideOverlay = false;

    // game data
    public static GameScreen instance;
    private static Graphics graphics;
    private static Display display;

    // data
    public static int screenWidth, screenHeight;

    // time vars
    public static int frameCount;
    public static long lastTimeMillis, frameDeltaMillis, elapsedMillis;
    /**
     * 1000 / 25 gives 40 ms per frame; the loop sleeps for whatever part of it the frame's work
     * did not use.
     */
    private static int targetFrameMillis = 1000 / 25;

    // splash screen
    private static GameStorage splashPak;
    private static SpriteSet splashSprite;
    /**
     * splashFrame counts splash frames from zero, but they are painted as sprite frame splashFrame
     * + 1; splashDelay counts updates down from 60 for each frame.
     */
    private static int splashFrame, splashDelay;

    // state
    public static boolean ready;
    public static int state;
    /**
     * Written only by setState and init; updateState copies it into state once any fade has
     * finished, so the switch always happens on a later update.
     */
    private static int pendingState;

    // generic resources
    public static GameStorage genericPak;

    // transitions
    public static boolean transitioning;
    /**
     * Rises from 0 by 0x20 per update, so an animated change reaches 0x100 after 8 updates and
     * switches on the update after that.
     */
    public static int fadeLevel;
    public static int fadeFromColor, fadeToColor;

    // audio types
    public static final String MEDIA_TYPES[] =
    {
        "audio/midi",
        "audio/x-wav",
        "audio/amr"
    };

    // sound
    private static Player players[] = null;
    /**
     * The player that playTrack last started; stopMusic stops it and sets it back to null.
     */
    private static Player currentPlayer = null;
    public static int currentTrack;
    public static boolean looping;
    /**
     * A value of -1 means no request. scheduleTrack sets it, runLoop consumes it after
     * updateState, and every state switch resets it, so a track requested before a switch in the
     * same frame is dropped.
     */
    private static int pendingTrack;
    private static boolean pendingLoop, pendingStopFirst;

    // level list
    public static int totalLevels;
    /**
     * Filled by loadLevelCounts with how many consecutive level resources exist in each of the 3
     * groups.
     */
    public static int levelCounts[];

    public GameScreen()
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which feed
        // KeypadText.
        super(false);

        // fullscreen
        setFullScreenMode(true);
        instance = this;

        hideOverlay = false;
        wasHidden = false;
        pendingTrack = -1;
        ready = true;
    }

    /**
     * Must run before runLoop, because setState, vibrate and stopVibrate use the Display fetched
     * here; any exception is reported and turned into a false result.
     */
    public final boolean init()
    {
        try
        {
            state = pendingState = INIT;
            display = Display.getDisplay(Main.app);

            loadLevelCounts();
        }
        catch (Exception e)
        {
            Main.showError(e.toString(), e);
            return false;
        }
        return true;
    }
    /**
     * Runs once the loop sees EXIT; unloads both controllers and drops the static canvas and
     * graphics references so flush becomes a no-op.
     */
    public final void release()
    {
        MenuController.cursor = null;
        MenuController.unload();
        GameFlow.unload();
        instance = null;
        GameScreen.graphics = null;
    }

    /**
     * Blocks the calling thread until state becomes EXIT; exceptions thrown by state logic end the
     * loop and are reported through Main.showError.
     */
    public final void runLoop()
        throws Exception
    {
        {
            boolean firstFrame = true;

            try
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception ex)
                {
                }

                // get screen dimensions
                graphics = getGraphics();
                // The screen size is read once here, and every layout computation uses these
                // values.
                screenWidth = getWidth();
                screenHeight = getHeight();
                state = pendingState = LOADING_APP_INIT;
                boolean resourcesReady = false;
                boolean focusLost = false;

            	//--------------------------------------------------------
                // main loop
                //--------------------------------------------------------
                do
                {
                    // reset timer at startup
                    frameDeltaMillis = -lastTimeMillis;
                    // frameDeltaMillis becomes the time since the previous frame started. The
                    // first frame forces it to 0, because lastTimeMillis is still 0 and the
                    // difference would be the whole clock value.
                    lastTimeMillis = System.currentTimeMillis();

                    if (firstFrame)
                    {
                        frameDeltaMillis = 0;
                        firstFrame = false;
                    }
                    else 
                    frameDeltaMillis += lastTimeMillis;

                    // Once latched, focusLost stays true for the rest of the loop, so after the
                    // first hide the branch below no longer calls pause and hideNotify handles it
                    // instead.
                    if (wasHidden)
                    {
                        wasHidden = false;
                        focusLost = true;
                    }

                    // resourcesReady gates both updating and drawing, so the state is frozen while
                    // the canvas is not shown.
                    if (!focusLost && !isShown() && resourcesReady)
                    {
                        resourcesReady = false;
                        pause();
                    }
                    else if (isShown() && !resourcesReady)
                    {
                        resourcesReady = true;
                    }
                    
                    long start = System.currentTimeMillis();

                    // update keyboard status
                    KeypadText.updateKeys();

                    System.currentTimeMillis();

                    // update game
                    if (resourcesReady)
                        updateState();

                    // Played after updateState, so a track scheduled during this frame's update
                    // starts in the same frame.
                    if (pendingTrack != -1)
                    {
                        playTrack(pendingTrack, pendingLoop, pendingStopFirst);
                        pendingTrack = -1;
                    }

                    // draw game
                    System.currentTimeMillis();

                    if (resourcesReady)
                        flush();

                    long end = System.currentTimeMillis();
                    // Covers key reading, state update, music start and drawing.
                    elapsedMillis = end - start;

                    // wait for the next frame
                    try
                    {
                        // Example: 12 ms of work sleeps 28 ms to fill the 40 ms frame, while 36 ms
                        // or more (not under 35) sleeps only the 5 ms minimum.
                        Thread.sleep((elapsedMillis < targetFrameMillis - 5) ? targetFrameMillis - elapsedMillis : 5);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                while (state != EXIT);

                release();
            }
            catch (Exception ex)
            {
                Main.showError("destroy: " + ex, ex);
                ex.printStackTrace();
            }
        }
    }
    /**
     * Only records the target; updateState applies it. For EXIT the fade target becomes the device
     * background colour, while fadeFromColor is left as it was.
     */
    public static final void setState(int newState, boolean animated)
    {
        transitioning = animated;
        fadeLevel = 0;

        if (newState == EXIT)
            fadeToColor = display.getColor(Display.COLOR_BACKGROUND);

        pendingState = newState;
    }
    public static final void updateState()
        throws Exception
    {
        frameCount++;
        if (state != pendingState)
        {            
            // The fade counts up first, and the old state is left and the new one entered only
            // after fadeLevel has reached 0x100.
            if (transitioning && fadeLevel < 0x100)
            {
                fadeLevel += 0x20;
                if (fadeLevel > 0x100)
                    fadeLevel = 0x100;
            }
            else
            {
                transitioning = false;
                // Of the states, only MENU_GC and MENU_GP have resources to unload on leaving.
                switch (state)
                {
                    case MENU_GC:
                        MenuController.unload();
                        break;

                    case MENU_GP:
                        GameFlow.unload();
                        break;
                }

                state = pendingState;
                pendingTrack = -1;
                switch (state)
                {
                    case LOADING_APP_INIT:
                    case LOADING:
                        looping = false;
                        break;

                    case MENU_GC:
                        looping = false;
                        MenuController.load();
                        break;

                    case MENU_GP:
                        looping = false;
                        GameFlow.init();
                        break;
                }
            }
        }

        // While a fade runs, no state logic runs; only drawState paints the band.
        if (!transitioning)
        {
            switch (state)
            {
                case INIT:
                case LOADING:
                    // In LOADING, this update does nothing, and drawState alone shows the
                    // progress.
                    return;

                case LOADING_APP_INIT:
                    // Flushing first puts the black LOADING_APP_INIT screen on the display before
                    // the blocking loads below.
                    flush();

					//--------------------------------------------------------
                    // initialize the application
					//--------------------------------------------------------
                    GameStorage.beginProgress(1, true, true, false);
					GameStorage.nextProgressStep(5);

					// read settings
					GameStorage.readSettings();
					GameStorage.readSaveGame();

					// read the selected language
					LanguageTable.loadLanguage();

					// load the splash screen
                    {
                        DataInputStream dis = null;

                        // The splash is optional: without splash.pak, splashSprite stays null and
                        // the splash state moves straight on to loading.
                        if ((dis = GameStorage.openResource("splash.pak")) != null)
                        {
                            splashPak = new GameStorage(dis, false);
                            splashSprite = (SpriteSet)splashPak.getEntry("S0");
                            GameStorage.closeResource(dis);
                        }

                        splashDelay = 60;
                    }

                    GameStorage.endProgress();
                    // Not animated, so the next update switches to the splash state without a
                    // fade.
                    setState(LOADING_APP_SPLASH, false);
                    break;

                case MENU_GC:
                    MenuController.update();
                    break;

                case MENU_GP:
                    GameFlow.update();
                    MenuController.update();
                    break;

                case LOADING_APP_SPLASH:
                    // show each splash frame for a while, until skipped
                    if (splashSprite != null && splashFrame < splashSprite.frameCount && !KeypadText.isJustPressed(4112))
                    {
                        splashDelay -= 1;

                        if (splashDelay < 0)
                        {
                            splashFrame++;
                            splashDelay = 60;
                        }
                        break;
                    }

                    // The splash entries are released before generic.pak is read.
                    splashSprite = null;
                    if (splashPak != null)
                        splashPak.releaseEntries();
                    splashPak = null;

                    GameStorage.beginProgress(1, true, true, true);

                    // load the generic resources
                    {
                        DataInputStream dis = GameStorage.openResource("generic.pak");
                        genericPak = new GameStorage(dis, false);
                        GameStorage.closeResource(dis);

                        GameStorage.endProgress();

                        // load text fonts
                        KeypadText.fonts = new SpriteSet[3];
                        // Slots 0 and 1 hold the same font entry.
                        KeypadText.fonts[0] = (SpriteSet)genericPak.getEntry("fontBig.s2");
                        KeypadText.fonts[1] = (SpriteSet)genericPak.getEntry("fontBig.s2");
                        KeypadText.fonts[2] = (SpriteSet)genericPak.getEntry("fontBigRedNumbers.s2");

                        MenuController.cursor = (SpriteSet)genericPak.getEntry("icons.s2");

                        setState(MENU_GC, false);
                    }
                    break;
            }
        }
    }
    public static final void flush()
    {
        if (instance != null && graphics != null && (graphics = instance.graphics) != null)
        {
            instance.drawState(graphics);
            instance.flushGraphics();
        }
    }
    public final void paint(Graphics g)
    {
        super.paint(g);
    }
    public final void drawState(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (transitioning)
        {
            // The band height is screenHeight scaled by easeCurve(fadeLevel) / 256 and centred.
            // For example, if easeCurve returns 128, a 320-pixel screen gets a 160-pixel band
            // starting at y = 80.
            int rectLen = screenHeight * KeypadText.easeCurve(fadeLevel) >> 0x8;

            g.setColor(KeypadText.blendColor(fadeFromColor, fadeToColor, fadeLevel));
            g.fillRect(0, (screenHeight - rectLen) >> 1, screenWidth, rectLen);
            return;
        }

        switch (state)
        {
            case INIT:
                break;

            case LOADING_APP_INIT:
				g.setColor(0x0);
				g.fillRect(0, 0, screenWidth, screenHeight);                
				break;

            case LOADING_APP_SPLASH:
				// clear the screen to black
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				// display the splash logo
				if (splashSprite != null && splashFrame < splashSprite.frameCount)
				{
					// frame[2] and frame[3] are used as the frame's width and height to centre it.
					short[] frame = splashSprite.getFrame(splashFrame + 1);
                    splashSprite.paint(g, (screenWidth - frame[2]) >> 1, (screenHeight - frame[3]) >> 1, splashFrame + 1, false);
				}
                break;

            case LOADING:
                // progressText asks for a single clear of the screen, and the flag is reset so
                // later frames paint over it.
                if (GameStorage.progressText)
                {
                    GameStorage.progressText = false;
                    g.setColor(0x0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                String loadingText;
                if (GameStorage.progressLog && (loadingText = LanguageTable.getString(1)) != null && KeypadText.fonts != null)
                {
                    GameStorage.progressLog = false;
                    KeypadText.setFontMode(129);

                    int tempX = KeypadText.getTextWidth(loadingText);
                    // Text is placed at 144/256 of the height, raised by 1.5 line heights.
                    // Example: height 320 and a line height of 16 give 180 - 24 = 156.
                    int tempY = (144 * screenHeight >> 0x8) - (384 * KeypadText.getLineHeight() >> 0x8);

                    KeypadText.drawString(g, screenWidth - tempX >> 1, tempY, loadingText);
                }

                if (!GameStorage.progressEnabled)
                    return;

                // progress bar
                int tempX2 = screenWidth - 100 >> 1;
                // When savedState is 3, the bar moves down to 240/256 of the height.
                int tempY2 = (GameStorage.savedState == 3 ? 240 * screenHeight >> 0x8 : 144 * screenHeight >> 0x8);
                // progressValue is shifted down by 8 and capped at 256, then scaled to a 100-pixel
                // bar; 0x8000 gives 128, which is 50 pixels.
                int tempData = GameStorage.progressValue >> 0x8;

                tempData = tempData > 256 ? 256 : tempData;
                g.setColor(0x650D0D);
                g.fillRect(tempX2, tempY2, 100, 6);
                g.setColor(0xED1E1E);
                g.fillRect(tempX2, tempY2, 100 * tempData >> 0x8, 6);
                g.setColor(0x180505);
                g.drawRect(tempX2, tempY2, 100, 6);
                break;

            case MENU_GC:
                if (!hideOverlay)
                    MenuController.draw(g);
                break;

            case MENU_GP:
                GameFlow.render(g);
                MenuController.draw(g);
                break;
        }
    }
    /**
     * Sets wasHidden for runLoop and stops music; in any state but MENU_GC it also calls
     * GameFlow.setMiniGameActive(true).
     */
    public static final void pause()
    {
        wasHidden = true;
        stopMusic();

        if (state != MENU_GC)
            GameFlow.setMiniGameActive(true);

    }
    public final void keyPressed(int keyCode)
    {
        KeypadText.keyPressed(keyCode);
    }
    public final void keyReleased(int keyCode)
    {
        KeypadText.keyReleased(keyCode);
    }

    public final void hideNotify()
    {
        pause();
    }
    public final void showNotify()
    {
        resumeMusic();
    }
    // sound
    private void resumeMusic()
    {
        // Only a looping track is resumed, and it is queued with stop-first so it restarts from
        // the beginning on the next frame.
        if (looping && currentTrack >= 0)
        {
            // resume - use current file
            scheduleTrack(currentTrack, true, true);
        }
    }

    /**
     * Counts entries S0, S1 and so on up to the first missing name, then fetches them again into a
     * new array. If S0 is missing, players is left unchanged.
     */
    public static final void loadPlayers(GameStorage rs)
    {
		// count entries
		int count = 0;
		Player p = null;
		while((p = (Player)rs.getEntry("S" + count)) != null)
			count++;

		// load entries
		if (count > 0)
		{
			players = new Player[count];
			for (int i = 0; i < count; i++)
				players[i] = (Player)rs.getEntry("S" + i);
		}
    }
    /**
     * Stops the current music first, then frees every loaded player and drops the array, so
     * playTrack does nothing until loadPlayers runs again.
     */
    public static final void unloadPlayers()
    {
        if (players != null)
        {
            stopMusic();

			for (int i = 0; i < players.length; i++)
			{
                if (players[i] != null)
				{
					players[i].deallocate();
					players[i].close();
					players[i] = null;
				}
			}
			players = null;
	    }
    }

    /**
     * musicType indexes MEDIA_TYPES: 0 is MIDI, 1 is WAV and 2 is AMR; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final Player createPlayer(DataInputStream dis, int musicType)
        throws Exception
    {
        Player p = Manager.createPlayer(dis, MEDIA_TYPES[musicType]);

        return p;
    }
    /**
     * Frees every slot holding p, after stopping it and yielding while its state is 400
     * (Player.STARTED). Errors are ignored, and a player not in the array is left alone.
     */
    public static final void releasePlayer(Player p)
    {
        try
        {
            if (players != null)
            {
                // unload it
                for (int i = 0; i < players.length; i++)
                    if (players[i] == p)
                    {
                        players[i].stop();
                        while (players[i].getState() == 400) Thread.yield();

                        players[i].deallocate();
                        players[i].close();
                        players[i] = null;
                    }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The flag named parallel is stored as pendingStopFirst: true means any current sound is
     * stopped before the new one starts.
     */
    public static final void scheduleTrack(int trackNum, boolean loop, boolean parallel)
    {
        pendingTrack = trackNum;
        pendingLoop = loop;
        pendingStopFirst = parallel;
    }
    private static void playTrack(int trackNum, boolean loop, boolean parallel)
    {
        try
        {
            // Nothing plays unless GameStorage.flags[0] is set and players are loaded.
            if (GameStorage.flags[0] && players != null)
            {
                // stop current sound first?
                if (currentPlayer != null)
                {
                    // With stop-first, the current sound is stopped and waited on. Otherwise it is
                    // replaced only if it is no longer STARTED, and a sound still playing is kept
                    // while the request is dropped.
                    if (parallel)
                    {
                        // stop the current sound and wait until it has stopped
                        currentPlayer.stop();
                        while (currentPlayer.getState() == 400) Thread.yield();

                        currentPlayer.deallocate();
                    }
                    else if (currentPlayer.getState() != 400)
                    {
                        currentPlayer.stop();
                        currentPlayer.deallocate();
                    }
                    // do not interrupt a sound that is still playing
                    else
                        return;
                }

                // start a new player
                looping = loop;
                currentTrack = trackNum;
                // A trackNum outside the array, or a freed slot, throws here, and the catch below
                // ignores it so no track plays.
                currentPlayer = players[trackNum];
                currentPlayer.prefetch();
                currentPlayer.realize();
                // A loop count of -1 repeats indefinitely, and 1 plays once.
                currentPlayer.setLoopCount(loop ? -1 : 1);
                currentPlayer.start();
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static final void stopMusic()
    {
        // pause any sounds
        try
        {
            if (currentPlayer != null)
            {
				currentPlayer.stop();
				while (currentPlayer.getState() == 400) Thread.yield();

				currentPlayer.deallocate();
            }
        }
        catch (Exception ex)
        {
        }

        currentPlayer = null;
    }
    public static final boolean isPlaying()
    {
        // Returns true only while a current player exists and is in the STARTED state.
        return (currentPlayer != null && currentPlayer.getState() == Player.STARTED);
    }

    public static final void vibrate(int milliseconds)
    {
        // Vibration happens only when GameStorage.flags[1] is set; stopVibrate sends a zero
        // duration under the same check.
        if (GameStorage.flags[1])
            display.vibrate(milliseconds);
    }
    public static final void stopVibrate()
    {
        if (GameStorage.flags[1])
            display.vibrate(0);
    }

    // level names
    public static final void loadLevelCounts()
    {
        totalLevels = 0;
        levelCounts = new int[3];
        for (int i = 0; i < 3; i++)
        {
            int j = 0;
            // Counting stops at the first gap: if level0-0 and level0-1 exist but level0-2 does
            // not, levelCounts[0] is 2 even if level0-3 exists.
            while (GameStorage.resourceExists("level" + i + "-" + j)) 
            {
                levelCounts[i]++;
                totalLevels++;
                j++;
            }
        }
    }

    // -------------------------------------------------------------------------
    // constants
    // -------------------------------------------------------------------------
    public static final int INIT = 0;
    public static final int LOADING_APP_INIT = 1;
    public static final int LOADING = 2;
    public static final int MENU_GC = 3;
    public static final int MENU_GP = 4;
    public static final int LOADING_APP_SPLASH = 5;
    public static final int EXIT = 6;
}
