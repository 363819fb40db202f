/*
 * Runs the game session: it loads a shared archive and one world archive at a time, maps a global
 * level number to a world and level, and steps a per-frame state machine. States are 0 for scene
 * play, 1 for a code-reveal mini-game, 2 for a digit-matching mini-game, and 3 for an overlay run
 * by MenuController. setState prepares a state and only sets nextState, and update applies that
 * request at the start of the next frame before running the current state. update also moves
 * fadeAlpha toward fadeTarget, and render draws the current state plus a striped wipe sized by
 * fadeAlpha. All of this state is held in static fields shared by every method, and init must run
 * before any other call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameFlow
{

    /**
     * Global level index across all worlds. loadLevel splits it into worldIndex and levelInWorld
     * using GameScreen.levelCounts.
     */
    public static int currentLevel = 0;
    /**
     * World whose archive is held in worldArchive. A value of -1 means none is held, so the next
     * loadLevel opens one; unload resets it to -1.
     */
    public static int loadedWorld = -1;
    public static int levelInWorld = 0;
    public static int worldIndex = 0;
    /**
     * Set after the last level is completed. While it stays set, update calls
     * GameScreen.setState(3, true) on every frame.
     */
    public static boolean finished;
    public static boolean gameEnded;
    /**
     * state is what update and render run this frame. nextState is a pending request that update
     * applies on its next call. previousState is where state 3 returns when the overlay closes.
     */
    public static int state;
    public static int nextState;
    public static int previousState;
    /**
     * worldArchive belongs to the loaded world and gameArchive is shared. gameArchive must exist
     * before loadLevel runs, because Scene.loadHud reads both archives.
     */
    private static GameStorage worldArchive;
    private static GameStorage gameArchive;
    /**
     * Mini-game that setState last prepared (1 or 2), or -1 after setState(0). renderStage
     * switches on this rather than on state, so the panel can still be drawn under the state-3
     * overlay.
     */
    private static int sceneStage;
    /**
     * Opening animation shared by both mini-games. transitionPhase climbs from 0 to 256 in steps
     * of 16, panelWidth widens first, then panelBarHeight grows toward panelHeight.
     */
    private static int transitionPhase;
    private static int panelWidth;
    private static int panelBarHeight;
    /**
     * Set once in init. panelHeight is 184/256 of the screen height and panelTop centres it; a
     * 320-pixel screen gives a height of 230 and a top of 45.
     */
    private static int panelTop;
    private static int panelHeight;
    /**
     * Gradient colours the panel settles on. updateStage blends them up from white while the panel
     * opens.
     */
    private static int topColor;
    private static int bottomColor;
    /**
     * Stored by enterSubState. setMiniGameActive opens menu screen 1 when returnWorld is not -1,
     * and screen 2 otherwise.
     */
    public static int returnLevel;
    public static int returnWorld;
    /**
     * Node read by the code mini-game: attribute 4 gives the digit count, attribute 5 the step
     * speed and attribute 7 a seed offset. It is activated on success and must be set before
     * setState(1).
     */
    public static SceneNode sceneNode;
    /**
     * Cover level of the screen: 0 is fully shown and 256 fully covered. render skips the scene at
     * 256, and update moves fadeAlpha 18 per frame toward fadeTarget.
     */
    public static int fadeTarget;
    public static int fadeAlpha;
    /**
     * Row index into the four difficulty tables for state 2. setState(2) reads it and then
     * increments it, clamped at 3, so each later round uses the next row.
     */
    public static int difficulty;
    private static int[] messageText;
    private static int[] messageLayout;
    /**
     * Each int supplies 4-bit digits for the code list in renderStage. Entry i uses word i>>2
     * shifted right by 4*(i&3), masked to four digits of 0..7. hiddenDigits is rerolled every
     * frame so unsolved entries flicker, while revealedDigits is fixed when state 2 starts.
     */
    private static int[] hiddenDigits = new int[4];
    private static int[] revealedDigits = new int[4];
    /**
     * Size and position of frame 1 of the picker sprite, and its fade-in level from 0 to 256.
     */
    private static int pickerWidth;
    private static int pickerHeight;
    private static SpriteSet picker;
    private static int pickerAlpha;
    private static int stepTimer;
    private static int roundTicks;
    /**
     * Slots 0 and 1 hold where the target digit sits, slots 2 and 3 the anchor point on the picker
     * it points at, and slot 4 the line's draw progress from 0 to 256.
     */
    private static int[] cursorRect = new int[5];
    /**
     * Frames left in state 2's play phase. When it runs out, the timeout message is shown.
     */
    private static int timeLeft;
    private static int lastPickIndex;
    private static int pickerX;
    private static int pickerY;
    /**
     * Digit from 0 to 9 the player must press in state 2, and the screen position where it is
     * drawn.
     */
    private static int expectedDigit;
    private static int digitX;
    private static int digitY;
    private static int[] digitGlyphs;
    /**
     * Last key code handled in state 2, so a held key counts only once. It is reset to -1 with
     * each new target.
     */
    private static int lastKey;
    private static int correctCount;
    /**
     * Hits needed in this round. progress eases toward correctCount*256/requiredCount and sets how
     * much of the sprite is filled.
     */
    private static int requiredCount;
    private static int progress;
    /**
     * Phase of state 2: 0 intro message, 1 play, 2 success message, 3 success exit, 4 timeout
     * message, 5 follow-up message, 6 failure exit.
     */
    private static int subPhase;
    /**
     * Highlight after a correct key. flashRect shrinks from the full panel onto the anchor over 15
     * frames.
     */
    private static int flashTimer;
    private static int[] flashRect = new int[4];
    private static int[] flashTarget = new int[4];
    /**
     * Multiplied by 20 to give the frame budget per difficulty row; 30 gives 600 frames.
     */
    private static int[] timeFactors = {
        30, 20, 20, 15
    };
    /**
     * Hits needed per row. 16 is also the most entries the four words of each digit array can
     * supply.
     */
    private static int[] requiredCounts = {
        8, 8, 16, 16
    };
    /**
     * Frames between new targets per row.
     */
    private static int[] roundLengths = {
        40, 30, 25, 20
    };
    /**
     * Frames allowed for typing the code in state 1, starting at 100.
     */
    private static int countdown;
    /**
     * hackingValue is the target number below 10^hackingDigits. hackingDisplay holds the same
     * number packed by KeypadText.packDigits and is compared with typedValue, which keeps one
     * digit per 4 bits. hackingDigits is clamped to 3..6.
     */
    private static int hackingValue;
    private static int hackingDisplay;
    private static int hackingDigits;
    private static int[] labelText;
    private static int labelWidth;
    private static int[] promptText;
    private static int[] promptLayout;
    private static int[] inputText;
    private static int[] inputLayout;
    /**
     * Number of instruction glyphs shown in state 1. It grows by one per drawn frame up to 256.
     */
    private static int inputScroll;
    /**
     * typedCount is capped at 6. typedValue shifts left 4 bits and places each new digit in the
     * low 4 bits.
     */
    private static int typedCount;
    private static int typedValue;
    /**
     * Phase of state 1: 0 intro prompt, 1 reveal then entry, 2 correct message, 3 activation, 4
     * wrong message, 5 exit, 6 idle. Phases 0, 2 and 4 last until phaseTimer drops below 0 from
     * 30.
     */
    private static int miniPhase;
    private static int phaseTimer;
    /**
     * The low 4 bits index the digit being revealed, counting from the left. Bit 0x80 marks that
     * digit as locked and shown.
     */
    private static int digitStatus;
    /**
     * Frames left in the current reveal step. A locked step lasts 2*stepLength.
     */
    private static int stepCounter;
    private static int stepLength;
    /**
     * enteredValue holds the digits shown during the reveal. digitMask has 7 in each digit's 4
     * bits, so noise digits run 0..7; 4 digits give 0x7777.
     */
    private static int enteredValue;
    private static int digitMask;
    /**
     * The digit row's position. boxWidth is 5 pixels per digit minus 2 (4 digits give 18) and is
     * centred horizontally, while boxRect eases toward boxTarget.
     */
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int[] boxRect = new int[4];
    private static int[] boxTarget = new int[4];
    /**
     * Reveal step lengths in frames, chosen by sceneNode attribute 5 & 3.
     */
    private static int[] tickDelays = {
        20, 15, 10, 8
    };
    /**
     * Indexed by worldIndex. The three entries match the three-world loop in loadLevel.
     */
    private static final String worldFiles[] = {
        "world1.pak", "world2.pak", "world3.pak"
    };
    /**
     * Digit sequences checked in state 3 with KeypadText.matchDigits. unlockKeys completes the
     * current level, and toggleKeys flips Scene.started, which makes the code mini-game print its
     * answer.
     */
    private static final int unlockKeys[] = {
        9, 1, 1
    };
    private static final int toggleKeys[] = {
        6, 6, 6, 4
    };

    /**
     * Resets the flow flags, loads the shared archive and players, then loads the current level.
     * The order matters because loadLevel's Scene.loadHud reads gameArchive. The screen starts
     * covered at 256 and fades in toward 0.
     */
    public static final void init()
        throws Exception
    {
        finished = false;
        gameEnded = false;
        returnWorld = -1;
        state = 0;
        nextState = 0;
        previousState = 0;
        Scene.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight - 0);
        // Progress tracking opened here is left open for loadLevel, which closes it with
        // endProgress after writing the save.
        GameStorage.beginProgress(3, true, true, true);
        DataInputStream stream = GameStorage.openResource("gameGeneric.pak");
        gameArchive = new GameStorage(stream, false);
        GameStorage.closeResource(stream);
        GameScreen.loadPlayers(gameArchive);
        loadLevel(currentLevel);
        fadeAlpha = 256;
        fadeTarget = 0;
        sceneStage = -1;
        panelHeight = (GameScreen.screenHeight * 184) >> 8;
        panelTop = GameScreen.screenHeight - panelHeight >> 1;
        KeypadText.multiTapEnabled = false;
    }

    /**
     * Finds the world by subtracting each world's level count in turn. With counts 5,5,5, level 7
     * fails 7<5, becomes 2, then passes 2<5, giving world 1, level 2. If level is not below the
     * total, worldIndex and levelInWorld keep their previous values.
     */
    public static final void loadLevel(int level)
    {
        currentLevel = level;
        for(int world = 0; world < 3; world++)
        {
            if(level < GameScreen.levelCounts[world])
            {
                levelInWorld = level;
                worldIndex = world;
                break;
            }
            level -= GameScreen.levelCounts[world];
        }

        DataInputStream stream = null;
        // Only on a world change: the old scene and archive are freed before the new archive
        // opens, and the HUD is rebuilt from both archives.
        if(loadedWorld != worldIndex)
        {
            Scene.release();
            if(worldArchive != null)
            {
                worldArchive.releaseEntries();
                worldArchive = null;
            }
            loadedWorld = worldIndex;
            // Tracking is opened here only when the caller has not already opened it, as init
            // does.
            if(!GameStorage.trackingProgress)
                GameStorage.beginProgress(2, true, true, true);
            stream = GameStorage.openResource(worldFiles[worldIndex]);
            worldArchive = new GameStorage(stream, false);
            GameStorage.closeResource(stream);
            Scene.loadHud(gameArchive, worldArchive);
        }
        // The map is loaded on every call, even within the same world; for example the resource
        // name is "level1-2".
        stream = GameStorage.openResource("level" + worldIndex + "-" + levelInWorld);
        Scene.loadMap(stream);
        GameStorage.closeResource(stream);
        // The save is written after every level load, then progress tracking is closed.
        GameStorage.writeSaveGame();
        GameStorage.endProgress();
    }

    /**
     * Restarts the current map and keeps both archives. State 0 calls it after Scene.visible is
     * set and the screen is fully covered.
     */
    public static final void reloadLevel()
    {
        Scene.releaseTiles();
        DataInputStream stream = GameStorage.openResource("level" + worldIndex + "-" + levelInWorld);
        Scene.loadMap(stream);
        GameStorage.closeResource(stream);
    }

    /**
     * Drops the scene, text caches, players and both archives. loadedWorld goes back to -1 so the
     * next loadLevel reopens a world. picker is cleared along with gameArchive because it was
     * taken from that archive.
     */
    public static final void unload()
    {
        Scene.release();
        if(Scene.textImages != null)
        {
            for(int i = 0; i < Scene.textImages.length; i++)
                Scene.textImages[i] = null;

            Scene.textImages = null;
        }
        if(Scene.textClips != null)
        {
            for(int i = 0; i < Scene.textClips.length; i++)
                Scene.textClips[i] = null;

            Scene.textClips = null;
        }
        Scene.textWidths = null;
        GameScreen.unloadPlayers();
        if(worldArchive != null)
        {
            worldArchive.releaseEntries();
            worldArchive = null;
        }
        if(gameArchive != null)
        {
            picker = null;
            gameArchive.releaseEntries();
            gameArchive = null;
        }
        labelText = null;
        promptText = null;
        inputText = null;
        inputLayout = null;
        loadedWorld = -1;
        Scene.buffer = null;
    }

    public static final void update()
    {
        // A pending request uses up the whole frame. Returning to 0 from 3 waits until
        // MenuController.fadeLevel reaches 0.
        if(nextState != state)
        {
            if(nextState == 0)
            {
                if(MenuController.fadeLevel == 0 || state != 3)
                    state = nextState;
            } else
            {
                state = nextState;
            }
        } else
        {
            switch(state)
            {
            case 0:
                // Key mask 64 opens the overlay in states 0, 1 and 2.
                if(KeypadText.isJustPressed(64))
                    setMiniGameActive(true);
                // The scene runs only while neither Scene.visible nor Scene.finished is set.
                // Otherwise the fade handles the restart or the advance.
                if(!Scene.visible && !Scene.finished)
                {
                    Scene.update();
                    Scene.updateHud(false);
                } else
                if(Scene.visible)
                {
                    // Restart path: fade to full cover, then reload the map and fade back in.
                    if(fadeAlpha == 256)
                    {
                        reloadLevel();
                        fadeTarget = 0;
                    } else
                    {
                        returnWorld = -1;
                        fadeTarget = 256;
                    }
                } else
                if(fadeAlpha == 256)
                {
                    // Advance path: load the next level if there is one. After the last level, the
                    // save is reset and rewritten and the session is flagged as ended.
                    if(currentLevel + 1 < GameScreen.totalLevels)
                    {
                        loadLevel(currentLevel + 1);
                        fadeTarget = 0;
                    } else
                    {
                        GameStorage.beginProgress(1, true, false, false);
                        GameStorage.endProgressStep();
                        GameStorage.resetSaveGame();
                        GameStorage.writeSaveGame();
                        GameStorage.endProgress();
                        gameEnded = true;
                        finished = true;
                    }
                } else
                {
                    returnWorld = -1;
                    fadeTarget = 256;
                }
                break;

            case 1:
                if(KeypadText.isJustPressed(64))
                    setMiniGameActive(true);
                updateStage();
                break;

            case 2:
                if(KeypadText.isJustPressed(64))
                    setMiniGameActive(true);
                updateStage();
                break;

            case 3:
                Scene.updateHud(true);
                // Saves the scene and marks it finished, so state 0 fades out and advances the
                // level, then closes the overlay.
                if(KeypadText.matchDigits(unlockKeys))
                {
                    KeypadText.digitCount = 0;
                    Scene.saveState();
                    Scene.finished = true;
                    setMiniGameActive(false);
                    MenuController.setScreen(32768, false);
                }
                if(KeypadText.matchDigits(toggleKeys))
                {
                    KeypadText.digitCount = 0;
                    // Toggling Scene.started makes renderStage show or hide the code mini-game's
                    // answer.
                    Scene.started = !Scene.started;
                    setMiniGameActive(false);
                    MenuController.setScreen(32768, false);
                }
                break;
            }
        }
        if(finished)
        {
            GameScreen.fadeFromColor = 0;
            GameScreen.fadeToColor = 0x641818;
            GameScreen.setState(3, true);
        }
        // Stepping 18 per frame, 256 reaches 4 after 14 steps and is clamped to 0 on the 15th. No
        // stepping happens while Scene.firstUpdate is set.
        if(!Scene.firstUpdate && fadeAlpha != fadeTarget)
            if(fadeTarget == 0)
            {
                fadeAlpha -= 18;
                if(fadeAlpha < 0)
                {
                    fadeAlpha = 0;
                    return;
                }
            } else
            {
                fadeAlpha += 18;
                if(fadeAlpha > 256)
                {
                    fadeAlpha = 256;
                    return;
                }
            }
    }

    /**
     * Prepares the given state's data and then only records the request. update switches to it on
     * the next frame.
     */
    public static final void setState(int newState)
    {
        switch(newState)
        {
        case 0:
            // Clearing sceneStage means renderStage draws no mini-game content.
            sceneStage = -1;
            break;

        case 1:
            transitionPhase = 0;
            panelBarHeight = 0;
            panelWidth = 0;
            topColor = 0x641818;
            bottomColor = 0x762020;
            KeypadText.allocateRows(panelHeight);
            sceneStage = newState;
            typedValue = 0;
            typedCount = 0;
            miniPhase = 0;
            phaseTimer = 30;
            inputScroll = 0;
            // The font mode is set before each conversion because wrapping measures with the
            // current font: 129 for the instruction text, 128 for the prompt.
            KeypadText.setFontMode(129);
            inputText = KeypadText.toGlyphCodes(LanguageTable.getString(59));
            inputLayout = KeypadText.wrapText(LanguageTable.getString(59), GameScreen.screenWidth);
            KeypadText.setFontMode(128);
            promptText = KeypadText.toGlyphCodes(LanguageTable.getString(55));
            promptLayout = KeypadText.wrapTextWidths(promptText, LanguageTable.getString(55), GameScreen.screenWidth);
            labelText = KeypadText.toGlyphCodes("/:");
            labelWidth = KeypadText.totalWidth(labelText);
            System.out.println("KGame.setState(): sceneNodeTerminal.variables[SceneNode.V_PROP1]=" + sceneNode.attributes[4]);
            System.out.println("KGame.setState(): sceneNodeTerminal.variables[SceneNode.V_PROP2]=" + sceneNode.attributes[5]);
            hackingDigits = sceneNode.attributes[4];
            System.out.println("KGame.setState(): hackingValueNumDecimals=" + hackingDigits);
            if(hackingDigits < 3)
                hackingDigits = 3;
            if(hackingDigits > 6)
                hackingDigits = 6;
            System.out.println("KGame.setState(): hackingValueNumDecimals=" + hackingDigits);
            int range = 1;
            digitMask = 0;
            // For 4 digits, digitMask becomes 0x7777 and range goes 10, 100, 1000, 10000.
            for(int digit = 0; digit < hackingDigits; digit++)
            {
                digitMask = digitMask << 4 | 7;
                range = digit != 0 ? range * 10 : 10;
            }

            System.out.println("KGame.setState(): value=" + range);
            // Seeding with mapSeed plus attribute 7 makes the same terminal on the same map give
            // the same value. savedSeed is drawn from the shared generator first and restored
            // afterwards, so later draws do not follow the terminal's seed.
            int savedSeed = Main.random.nextInt();
            Main.random.setSeed(Scene.mapSeed + sceneNode.attributes[7]);
            // Masking clears the sign bit so the remainder is never negative.
            hackingValue = (Main.random.nextInt() & 0x7ffffff) % range;
            Main.random.setSeed(savedSeed);
            hackingDisplay = KeypadText.packDigits(hackingValue);
            countdown = 100;
            digitStatus = 0;
            stepLength = tickDelays[sceneNode.attributes[5] & 3];
            stepCounter = stepLength;
            // The box is centred on screen and placed one line above the panel middle.
            boxWidth = (5 * hackingDigits) - 2;
            boxX = GameScreen.screenWidth - boxWidth >> 1;
            boxY = (panelTop + (panelHeight >> 1)) - KeypadText.getLineHeight();
            System.out.println("KGame.setState(): hackingValue   =" + hackingValue);
            System.out.println("KGame.setState(): hackingValueDec=" + hackingDisplay);
            break;

        case 2:
            transitionPhase = 0;
            panelBarHeight = 0;
            panelWidth = 0;
            topColor = 0x641818;
            bottomColor = 0x762020;
            KeypadText.allocateRows(panelHeight);
            // Picker geometry comes from frame 1 of sprite M0 in the shared archive. pickerX is
            // 1.5 sprite widths from the right edge, so a width of 40 gives screenWidth - 60.
            picker = (SpriteSet)gameArchive.getEntry("M0");
            if(picker != null)
            {
                pickerWidth = picker.getFrameWidth(1);
                pickerHeight = picker.getFrameHeight(1);
                pickerY = panelTop + (panelHeight - pickerHeight >> 1);
                pickerX = GameScreen.screenWidth - ((pickerWidth * 384) >> 8);
            }
            pickerAlpha = 0;
            correctCount = 0;
            requiredCount = requiredCounts[difficulty];
            roundTicks = roundLengths[difficulty];
            // Difficulty row 0 gives 30*20 = 600 frames.
            timeLeft = timeFactors[difficulty] * 20;
            progress = 0;
            subPhase = 0;
            // With stepTimer at 0, the first play frame's decrement drops it below 0 and picks a
            // target at once.
            stepTimer = 0;
            lastPickIndex = -1;
            KeypadText.setFontMode(128);
            messageText = KeypadText.toGlyphCodes(LanguageTable.getString(50));
            messageLayout = KeypadText.wrapTextWidths(messageText, LanguageTable.getString(50), GameScreen.screenWidth);
            for(int i = 0; i < revealedDigits.length; i++)
                revealedDigits[i] = Main.random.nextInt();

            sceneStage = newState;
            // The tables were already read, so the increment only affects the next round.
            difficulty++;
            if(difficulty >= roundLengths.length)
                difficulty = roundLengths.length - 1;
            break;
        }
        // Assigned last for every value; update applies it on the next frame.
        nextState = newState;
    }

    public static final void render(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // At full cover the scene is not drawn, only the wipe.
        if(fadeAlpha != 256)
        {
            switch(state)
            {
            case 0:
                Scene.paint(g);
                break;

            case 1:
            case 2:
                renderStage(g);
                break;

            // The overlay state draws the scene, plus the mini-game panel when it was opened from
            // state 1 or 2.
            case 3:
                Scene.paint(g);
                if(previousState == 1 || previousState == 2)
                    renderStage(g);
                break;
            }
        }
        // The wipe draws 4-pixel rows alternately from the left and right edges, each
        // easeCurve(fadeAlpha)*screenWidth/256 wide.
        if(fadeAlpha != 0)
        {
            int barWidth = (KeypadText.easeCurve(fadeAlpha) * GameScreen.screenWidth) >> 8;
            int y = 0;
            int row = 0;
            for(g.setColor(0); y < GameScreen.screenHeight; y += 4)
            {
                if((row & 1) == 0)
                    g.fillRect(0, y, barWidth, 4);
                else
                    g.fillRect(GameScreen.screenWidth - barWidth, y, barWidth, 4);
                row++;
            }

        }
    }

    public static final void setMiniGameActive(boolean active)
    {
        if(active)
        {
            KeypadText.multiTapEnabled = true;
            // On entry, previousState is recorded, state and nextState are both set to 3 at once,
            // the menu screen is chosen and the keys are reset.
            if(state != 3)
            {
                previousState = state;
                state = 3;
                nextState = 3;
                if(returnWorld != -1)
                    MenuController.setScreen(1, false);
                else
                    MenuController.setScreen(2, false);
                KeypadText.resetKeys();
                return;
            }
            // Already in state 3: the menu is reopened only when it is not on screen 1.
            if(MenuController.getCurrentScreen() != 1)
            {
                if(returnWorld != -1)
                    MenuController.setScreen(1, false);
                else
                    MenuController.setScreen(2, false);
                KeypadText.resetKeys();
            }
        } else
        {
            KeypadText.multiTapEnabled = false;
            // On leaving, previousState is requested. update applies it, waiting for the menu fade
            // when returning to 0.
            if(state == 3)
                nextState = previousState;
        }
    }

    /**
     * Like opening the overlay, but it records the return level and world and shows screen 7. It
     * is ignored while already in state 3.
     */
    public static final void enterSubState(int level, int world)
    {
        if(state != 3)
        {
            previousState = state;
            state = 3;
            nextState = 3;
            returnLevel = level;
            returnWorld = world;
            MenuController.setScreen(7, false);
            KeypadText.resetKeys();
        }
    }

    private static void updateStage()
    {
        // The panel opens over 16 frames while its colours blend from white to the panel gradient.
        transitionPhase += 16;
        if(transitionPhase >= 256)
        {
            transitionPhase = 256;
            KeypadText.gradientStart = topColor;
            KeypadText.gradientEnd = bottomColor;
        } else
        {
            KeypadText.gradientStart = KeypadText.blendColor(0xffffff, topColor, transitionPhase);
            KeypadText.gradientEnd = KeypadText.blendColor(0xffffff, bottomColor, transitionPhase);
        }
        // For the first 4 frames the width closes 160/256 of its gap; on a 240-pixel screen that
        // is 150, 206, 227, 235. After that the height closes 96/256 of its gap, so a 230-pixel
        // panel first grows by 86.
        if(transitionPhase > 64)
        {
            panelBarHeight += ((panelHeight - panelBarHeight) * 96) >> 8;
            panelWidth = GameScreen.screenWidth;
        } else
        {
            panelWidth += ((GameScreen.screenWidth - panelWidth) * 160) >> 8;
        }
        KeypadText.updateParticles();
        switch(state)
        {
        case 1:
            // Keys are discarded until the panel is fully open.
            if(transitionPhase != 256)
            {
                KeypadText.lastKey = -1;
                return;
            }
            switch(miniPhase)
            {
            case 0:
            case 2:
            case 4:
                // Phases 0, 2 and 4 advance when phaseTimer drops below 0. Entering phase 1 swaps
                // the prompt to string 58.
                phaseTimer--;
                if(phaseTimer < 0)
                {
                    miniPhase++;
                    if(miniPhase == 1)
                    {
                        KeypadText.setFontMode(129);
                        promptText = KeypadText.toGlyphCodes(LanguageTable.getString(58));
                        promptLayout = KeypadText.wrapTextWidths(promptText, LanguageTable.getString(58), GameScreen.screenWidth);
                    }
                }
                break;

            case 6:
                break;

            case 1:
                if((digitStatus & 0xf) < hackingDigits)
                {
                    KeypadText.lastKey = -1;
                    // Noise is redrawn every frame for all digits.
                    enteredValue = Main.random.nextInt() & digitMask;
                    stepCounter--;
                    // When a step ends, a locked digit unlocks and the index moves on; an unlocked
                    // digit becomes locked.
                    if(stepCounter < 0)
                        if((digitStatus & 0x80) != 0)
                        {
                            // Adding 1 to digitStatus & 0x7f clears the lock bit and advances the
                            // index together.
                            digitStatus = (digitStatus & 0x7f) + 1;
                            stepCounter = stepLength;
                        } else
                        {
                            // A locked step lasts twice as long. The box starts as the whole panel
                            // and targets a 3-by-5 rectangle at boxX + 5*index + 2.
                            stepCounter = stepLength << 1;
                            digitStatus |= 0x80;
                            boxRect[0] = 0;
                            boxRect[1] = panelTop;
                            boxRect[2] = GameScreen.screenWidth;
                            boxRect[3] = panelTop + panelHeight;
                            int boxLeft = (boxX + ((digitStatus & 0xf) * 5)) + 2;
                            boxTarget[0] = boxLeft - 1;
                            boxTarget[1] = boxY + 3;
                            boxTarget[2] = boxLeft + 2;
                            boxTarget[3] = boxY + 8;
                        }
                    if((digitStatus & 0x80) != 0)
                    {
                        // Only the locked digit shows its true value, and earlier digits go back
                        // to noise. With 4 digits at index 1, the mask is 15<<8, which is 0x0F00.
                        int digitBits = 15 << ((hackingDigits - 1) - (digitStatus & 0xf) << 2);
                        enteredValue &= ~digitBits;
                        enteredValue |= hackingDisplay & digitBits;
                        // Each box edge closes 80/256 of its remaining gap per frame.
                        boxRect[0] += ((boxTarget[0] - boxRect[0]) * 80) >> 8;
                        boxRect[1] += ((boxTarget[1] - boxRect[1]) * 80) >> 8;
                        boxRect[2] += ((boxTarget[2] - boxRect[2]) * 80) >> 8;
                        boxRect[3] += ((boxTarget[3] - boxRect[3]) * 80) >> 8;
                    }
                } else
                {
                    // When the countdown runs out, the flow returns straight to the scene with no
                    // message.
                    countdown--;
                    if(countdown < 0)
                    {
                        System.out.println("KGame.updateMiniGame(): Time out!");
                        nextState = 0;
                        break;
                    }
                    System.out.println("KGame.updateMiniGame(): hackingValueNumDecimals=" + hackingDigits);
                    System.out.println("KGame.updateMiniGame(): inputLastKeyCode=" + KeypadText.lastKey);
                    // Only key codes whose high 4 bits are 0x30 are taken, and the digit comes
                    // from the low 4 bits.
                    if((KeypadText.lastKey & 0xf0) != 48)
                        break;
                    // At most 6 digits are stored, and each consumed key is cleared.
                    if(typedCount < 6)
                    {
                        typedValue <<= 4;
                        typedValue |= KeypadText.lastKey & 0xf;
                        typedCount++;
                        KeypadText.lastKey = -1;
                    }
                    // The check runs once typedCount equals hackingDigits. A match leads to phase
                    // 2 then 3; a mismatch leads to phase 4 then 5.
                    if(typedCount == hackingDigits)
                    {
                        if(typedValue == hackingDisplay)
                        {
                            System.out.println("KGame.updateMiniGame(): Correct!");
                            miniPhase = 2;
                            phaseTimer = 30;
                            KeypadText.setFontMode(128);
                            promptText = KeypadText.toGlyphCodes(LanguageTable.getString(56));
                            promptLayout = KeypadText.wrapTextWidths(promptText, LanguageTable.getString(56), GameScreen.screenWidth);
                        } else
                        {
                            System.out.println("KGame.updateMiniGame(): Wrong!");
                            miniPhase = 4;
                            phaseTimer = 30;
                            KeypadText.setFontMode(128);
                            promptText = KeypadText.toGlyphCodes(LanguageTable.getString(57));
                            promptLayout = KeypadText.wrapTextWidths(promptText, LanguageTable.getString(57), GameScreen.screenWidth);
                            break;
                        }
                    }
                }
                break;
            }
            break;

        case 2:
            // Rerolled every frame so unsolved codes flicker.
            for(int i = 0; i < hiddenDigits.length; i++)
                hiddenDigits[i] = Main.random.nextInt();

            // The picker fades in over 16 frames.
            pickerAlpha += 16;
            if(pickerAlpha > 256)
                pickerAlpha = 256;
            switch(subPhase)
            {
            case 0:
            case 2:
            case 4:
            case 5:
                stepTimer++;
                // Message phases advance after 64 frames or on key mask 4100. Phase 2 leads to 3,
                // and 4 leads to 5 (which loads string 54) and then 6.
                if(stepTimer > 64 || KeypadText.isJustPressed(4100))
                {
                    stepTimer = 0;
                    subPhase++;
                    if(subPhase == 5)
                    {
                        messageText = KeypadText.toGlyphCodes(LanguageTable.getString(54));
                        messageLayout = KeypadText.wrapTextWidths(messageText, LanguageTable.getString(54), GameScreen.screenWidth);
                    }
                }
                break;

            case 6:
                // Failure exit: setting Scene.visible makes state 0 fade out and reload the level.
                nextState = 0;
                digitGlyphs = null;
                messageText = null;
                messageLayout = null;
                Scene.visible = true;
                break;

            case 3:
                // Success exit: the player's attribute 18 is set to 256 before the scene resumes.
                nextState = 0;
                Scene.player.attributes[18] = 256;
                digitGlyphs = null;
                messageText = null;
                messageLayout = null;
                break;

            case 1:
                // stepTimer counts down only while hits are still needed.
                if(correctCount < requiredCount)
                    stepTimer--;
                if(stepTimer < 0)
                {
                    // A repeated anchor moves to the next one, wrapping to 0; with 4 anchors and
                    // last 3, a pick of 3 becomes 0.
                    int pick = (Main.random.nextInt() & 0x7fff) % picker.anchors.length;
                    if(pick == lastPickIndex)
                    {
                        pick++;
                        if(pick >= picker.anchors.length)
                            pick = 0;
                    }
                    KeypadText.lastKey = -1;
                    lastKey = -1;
                    lastPickIndex = pick;
                    digitGlyphs = null;
                    // The digit is placed within pickerX-32 to pickerX-1 and pickerY to
                    // pickerY+31. It is raised by one line plus 2 when it lies above its anchor.
                    expectedDigit = (Main.random.nextInt() & 0x7fff) % 10;
                    KeypadText.setFontMode(128);
                    digitGlyphs = KeypadText.toGlyphCodes("" + expectedDigit);
                    digitX = ((Main.random.nextInt() & 0x1f) + pickerX) - 32;
                    digitY = (Main.random.nextInt() & 0x1f) + pickerY;
                    cursorRect[0] = digitX;
                    cursorRect[1] = digitY;
                    cursorRect[2] = pickerX + picker.anchors[lastPickIndex][0];
                    cursorRect[3] = pickerY + picker.anchors[lastPickIndex][1];
                    if(cursorRect[1] < cursorRect[3])
                        digitY -= KeypadText.getLineHeight() + 2;
                    cursorRect[4] = 0;
                    stepTimer = roundTicks;
                } else
                if(correctCount < requiredCount)
                {
                    // The line grows 32 per frame and exceeds 256 on the 9th frame. Keys are read
                    // only after that and are discarded before it.
                    cursorRect[4] += 32;
                    if(cursorRect[4] > 256)
                    {
                        cursorRect[4] = 256;
                        // Any new digit key ends the target, because stepTimer 0 makes the next
                        // frame pick a fresh one. Only the expected digit counts and starts the
                        // flash.
                        if((KeypadText.lastKey & 0xf0) == 48 && lastKey != KeypadText.lastKey)
                        {
                            stepTimer = 0;
                            if((KeypadText.lastKey & 0xf) == expectedDigit)
                            {
                                correctCount++;
                                flashTimer = 15;
                                flashTarget[0] = cursorRect[2] - 1;
                                flashTarget[1] = cursorRect[3] - 1;
                                flashTarget[2] = cursorRect[2] + 3;
                                flashTarget[3] = cursorRect[3] + 3;
                                flashRect[0] = 0;
                                flashRect[1] = panelTop;
                                flashRect[2] = GameScreen.screenWidth;
                                flashRect[3] = panelTop + panelHeight;
                            }
                        }
                        lastKey = KeypadText.lastKey;
                    } else
                    {
                        KeypadText.lastKey = -1;
                    }
                    // The budget drops on each play frame except a frame that picks a target.
                    timeLeft--;
                    if(timeLeft <= 0)
                    {
                        subPhase = 4;
                        messageText = KeypadText.toGlyphCodes(LanguageTable.getString(53));
                        messageLayout = KeypadText.wrapTextWidths(messageText, LanguageTable.getString(53), GameScreen.screenWidth);
                    }
                }
                break;
            }
            // Progress moves a quarter of the gap plus 1, so it lands exactly on its target
            // instead of stalling; gaps go 3, 2, 1, 0. Reaching 256 while in play moves to the
            // success message.
            progress += (((correctCount << 8) / requiredCount - progress) * 64 >> 8) + 1;
            if(progress == 256 && subPhase == 1)
            {
                subPhase++;
                stepTimer = 0;
                KeypadText.setFontMode(128);
                messageText = KeypadText.toGlyphCodes(LanguageTable.getString(52));
                messageLayout = KeypadText.wrapTextWidths(messageText, LanguageTable.getString(52), GameScreen.screenWidth);
            }
            if(flashTimer > 0)
            {
                flashTimer--;
                // The flash rectangle closes 80/256 of its gap each frame while flashTimer runs.
                flashRect[0] += ((flashTarget[0] - flashRect[0]) * 80) >> 8;
                flashRect[1] += ((flashTarget[1] - flashRect[1]) * 80) >> 8;
                flashRect[2] += ((flashTarget[2] - flashRect[2]) * 80) >> 8;
                flashRect[3] += ((flashTarget[3] - flashRect[3]) * 80) >> 8;
            }
            break;
        }
    }

    private static void renderStage(Graphics g)
    {
        // The bar height is at least 1 so the clip is never empty. The band is centred vertically,
        // with one extra pixel above and below for the white border lines.
        int barHeight = panelBarHeight != 0 ? panelBarHeight : 1;
        int clipX = GameScreen.screenWidth - panelWidth >> 1;
        int clipY = GameScreen.screenHeight - barHeight >> 1;
        g.setClip(clipX, clipY - 1, panelWidth, barHeight + 2);
        KeypadText.drawRowGradient(g, panelTop, panelHeight);
        g.setColor(0xffffff);
        g.drawLine(0, clipY - 1, GameScreen.screenWidth, clipY - 1);
        g.drawLine(0, clipY + barHeight, GameScreen.screenWidth, clipY + barHeight);
        switch(sceneStage)
        {
        case 1:
            switch(miniPhase)
            {
            case 0:
            case 2:
            case 4:
                // The prompt is steady while phaseTimer is above 20, then blinks.
                if(phaseTimer > 20 || (GameScreen.frameCount & 2) == 0)
                {
                    KeypadText.setFontMode(128);
                    int promptY = panelTop + (panelHeight >> 1) - KeypadText.getLineHeight() + 5;
                    KeypadText.drawWrappedLines(g, promptText, promptLayout, 0, promptY, GameScreen.screenWidth, GameScreen.screenHeight, 0, 1, true, promptText.length);
                }
                // After the intro, the typed digits are drawn after the label and blink.
                if(miniPhase != 0)
                {
                    KeypadText.setFontMode(128);
                    int lineY = (panelTop + panelHeight) - (KeypadText.getLineHeight() << 1);
                    int inputX = 0;
                    KeypadText.drawGlyphArray(g, 10, lineY, labelText);
                    inputX = 10 + (labelWidth + 5);
                    if(typedCount > 0 && (GameScreen.frameCount & 4) != 0)
                    {
                        KeypadText.layoutText(typedValue, typedCount, false);
                        KeypadText.drawLayout(g, inputX, lineY);
                    }
                }
                break;

            case 3:
                // Activation runs during drawing: the node is triggered, flag bit 4 of Scene.flags
                // and bit 0x04000000 of the player's flags are cleared, and the scene is
                // requested.
                sceneNode.tryActivate();
                Scene.flags &= -5;
                Scene.player.flags &= 0xfbffffff;
                nextState = 0;
                break;

            case 5:
                nextState = 0;
                break;

            case 1:
                // When Scene.started is set, the answer is printed in the panel.
                if(Scene.started)
                {
                    KeypadText.setFontMode(129);
                    KeypadText.layoutText(hackingDisplay, hackingDigits, false);
                    KeypadText.drawLayout(g, 10, panelTop + 30);
                }
                if((digitStatus & 0xf) < hackingDigits)
                {
                    KeypadText.setFontMode(129);
                    if((GameScreen.frameCount & 4) != 0)
                        KeypadText.drawWrappedLines(g, promptText, promptLayout, 0, boxY - KeypadText.measureHeight(promptLayout, 1), GameScreen.screenWidth, GameScreen.screenHeight, 0, 1, true, promptText.length);
                    KeypadText.setFontMode(128);
                    KeypadText.layoutText(enteredValue, hackingDigits, false);
                    KeypadText.drawNumberGlyphsFixed(g, boxX, boxY);
                    // The box is drawn while a digit is locked and blinks during the last 10
                    // frames of the step.
                    if((digitStatus & 0x80) != 0 && (stepCounter > 10 || (GameScreen.frameCount & 2) == 0))
                        g.drawRect(boxRect[0], boxRect[1], boxRect[2] - boxRect[0], boxRect[3] - boxRect[1]);
                } else
                {
                    KeypadText.setFontMode(128);
                    int lineY = (panelTop + panelHeight) - (KeypadText.getLineHeight() << 1);
                    int inputX = 0;
                    KeypadText.drawGlyphArray(g, 10, lineY, labelText);
                    inputX = 10 + (labelWidth + 5);
                    if(typedCount > 0)
                    {
                        KeypadText.layoutText(typedValue, typedCount, false);
                        KeypadText.drawLayout(g, inputX, lineY);
                        inputX += KeypadText.getGlyphPrefixWidth(KeypadText.glyphBuffer, typedCount);
                    }
                    // The block cursor blinks only while state 1 runs.
                    if((GameScreen.frameCount & 2) == 0 && state == 1)
                    {
                        g.setColor(0xffffff);
                        g.fillRect(inputX, lineY + 2, 4, 5);
                    }
                    KeypadText.setFontMode(129);
                    // The instruction text sits above the input line and shows inputScroll glyphs.
                    int inputY = lineY - KeypadText.measureHeight(inputLayout, 1);
                    KeypadText.drawWrappedLines(g, inputText, inputLayout, 10, inputY, GameScreen.screenWidth, panelHeight, 0, 1, false, inputScroll);
                    if(inputScroll < 256)
                        inputScroll++;
                    // The remaining countdown is shown near the panel's top-left.
                    int time = KeypadText.formatTime(countdown);
                    KeypadText.setFontMode(128);
                    KeypadText.layoutText(time, 3, true);
                    KeypadText.drawLayout(g, 20, panelTop + 10);
                }
                break;
            }
            break;

        case 2:
            switch(subPhase)
            {
            case 0:
            case 2:
            case 4:
            case 5:
                KeypadText.setFontMode(128);
                // The message reveals stepTimer glyphs and starts blinking once stepTimer reaches
                // 32.
                if((GameScreen.frameCount & 2) == 0 || stepTimer < 32)
                {
                    int messageY = panelTop + (panelHeight - KeypadText.measureHeight(messageLayout, 1) >> 1) - 5;
                    KeypadText.drawWrappedLines(g, messageText, messageLayout, 0, messageY, GameScreen.screenWidth, GameScreen.screenHeight, 0, 1, true, stepTimer);
                }
                break;

            case 1:
                KeypadText.setFontMode(129);
                int column = 0;
                int row = 0;
                int rowHeight = KeypadText.getLineHeight() - 2;
                int listBottom = panelTop + panelHeight - (rowHeight * 3);
                // Entries stack 8 per column from the bottom, with columns 25 pixels apart; index
                // 10 lands in column 1, row 2.
                for(int index = 0; index < requiredCount; index++)
                {
                    int digits;
                    if(index < correctCount)
                        digits = revealedDigits[index >> 2] >> ((index & 3) << 2);
                    else
                        digits = hiddenDigits[index >> 2] >> ((index & 3) << 2);
                    KeypadText.layoutText(digits & 0x7777, 4, false);
                    KeypadText.drawLayout(g, 10 + (25 * (index >> 3)), listBottom - (rowHeight * (index & 7)));
                }

                // Past an alpha of 128 the sprite opens vertically from its centre; an alpha of
                // 192 shows half its height.
                if(picker != null && pickerAlpha > 128)
                {
                    int visibleHeight = (pickerHeight * (pickerAlpha - 128 << 1)) >> 8;
                    int visibleTop = pickerY + (pickerHeight - visibleHeight >> 1);
                    g.setClip(pickerX, visibleTop, pickerWidth, visibleHeight);
                    picker.paint(g, pickerX, pickerY, 1, false);
                    // Frame 2 is clipped to the bottom progress/256 of the open area, filling the
                    // sprite upward.
                    int fillHeight = (pickerHeight * progress) >> 8;
                    g.clipRect(pickerX, (pickerY + pickerHeight) - fillHeight, pickerWidth, fillHeight);
                    picker.paint(g, pickerX, pickerY, 2, false);
                    if(pickerAlpha < 256)
                    {
                        g.setColor(0xffffff);
                        g.drawLine(pickerX, visibleTop + 1, pickerX + pickerWidth, visibleTop + 1);
                        g.drawLine(pickerX, (visibleTop + visibleHeight) - 1, pickerX + pickerWidth, (visibleTop + visibleHeight) - 1);
                    }
                }
                // Restores the panel clip after the sprite's clipping.
                g.setClip(clipX, clipY - 1, panelWidth, barHeight + 2);
                // The target line and digit are drawn only while hits are still needed.
                if(digitGlyphs != null && correctCount < requiredCount)
                {
                    KeypadText.drawAnimatedLine(g, cursorRect, false);
                    KeypadText.setFontMode(128);
                    KeypadText.drawGlyphArray(g, digitX, digitY, digitGlyphs);
                }
                int time = KeypadText.formatTime(timeLeft);
                KeypadText.setFontMode(128);
                KeypadText.layoutText(time, 3, true);
                KeypadText.drawLayout(g, 20, panelTop + 10);
                break;
            }
            if(flashTimer > 0)
            {
                g.setColor(0xffffff);
                // The flash is steady at first and blinks during its last 10 frames.
                if(flashTimer > 10 || (GameScreen.frameCount & 2) == 0)
                    g.drawRect(flashRect[0], flashRect[1], flashRect[2] - flashRect[0], flashRect[3] - flashRect[1]);
            }
            break;
        }
    }
}
