/*
 * Drives the game's menus: each screen is a row of screenData, load picks the first screen,
 * processInput runs every frame to move between screens and react to keys, and draw and drawPanel
 * paint the result. setScreen and goBack only set nextScreen. processInput then fades fadeLevel
 * down to 0, swaps currentScreen, rebuilds the text through layoutScreen and fades back up to 256,
 * and it handles menu navigation keys only at full fade. Labels with bit 0x8000 set have no table
 * row and stand for leaving the menu or changing game state. All state is static and shared, so
 * load must run before update or draw, and unload releases what load built.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * MenuController - Simple menu system with slide animations
 */
public final class MenuController {
    
    /**
     * Digit sequence that, when matched on the main menu, opens the level select screen (6) with
     * screen 0 kept as its back target.
     */
    private static final int[] levelSelectCode = new int[3];
    /**
     * Digit sequence that, when matched on the main menu, resets and rewrites both the settings
     * and the save game.
     */
    private static final int[] resetCode = {7, 7, 8};
    
    /**
     * Archive parsed from menu.pak in load; its entries are released in unload.
     */
    private static GameStorage menuArchive;
    private static SpriteSet menuSprite;
    /**
     * Sprite for the corner hints and scroll arrows. drawPanel skips every hint while it is null,
     * and it is assigned outside this class.
     */
    public static SpriteSet cursor;
    
    /**
     * A label below 0x8000 indexes screenData. A label with 0x8000 set has no panel. load and
     * unload both set 32768 here so that the next setScreen always counts as a change.
     */
    private static int currentScreen;
    private static int nextScreen;
    /**
     * Transition level from 0 to 256, stepped by 32 per frame, so a full fade in or out takes 8
     * frames. drawPanel uses it to scale the panel height and to blend its colours.
     */
    public static int fadeLevel;
    /**
     * Pixel geometry derived in layoutScreen from the screen's 1/256 fractions of the display
     * size.
     */
    private static int panelX, panelY;
    private static int panelWidth, panelHeight;
    private static int screenFlags;
    private static int itemCount;
    /**
     * Total pixel height of the title and items. It can exceed panelHeight, and then scrolling and
     * the arrows are enabled.
     */
    private static int contentHeight;
    /**
     * Pixels of content scrolled past the top of the panel. Auto-scroll screens start it negative
     * so the text enters from below.
     */
    private static int scrollOffset;
    /**
     * Frames since the last screen switch, capped at 0x4000. It paces the text reveal, with each
     * item one tick later than the one above.
     */
    private static int animTick;
    private static int selectedItem;
    /**
     * Set by setScreen and cleared by goBack. When set, the next screen starts with item 0
     * selected instead of the saved selection.
     */
    private static boolean dirty;
    /**
     * Bit 1 enables the left hint and bit 2 enables the right (back) hint. Both are recomputed on
     * every screen switch.
     */
    private static int hintFlags;
    /**
     * Low nibble: bit 1 blinks the left hint and bit 2 blinks the back hint after a confirm or
     * back press; it is cleared on each switch. Bits 0x10 and 0x20 blink the up and down scroll
     * arrows while the text is being scrolled.
     */
    private static int buttonFlags;
    
    /**
     * Glyph codes of the current screen's title, or null when the screen has none.
     */
    private static int[] titleLines;
    /**
     * Static screens hold one glyph-code array per item. Scrolling-text screens hold two arrays:
     * index 0 is the glyph codes and index 1 is the wrap data.
     */
    private static int[][] itemLines;
    
    /**
     * The stream is closed right after the archive is parsed, so every menu resource must come
     * from menuArchive afterwards. Screen 10 is chosen when GameScreen.ready is set, screen 12
     * after the game has ended, and the main menu otherwise.
     */
    public static final void load() throws Exception {
        DataInputStream stream = GameStorage.openResource("menu.pak");
        menuArchive = new GameStorage(stream, false);
        GameStorage.closeResource(stream);
        
        if (menuArchive != null) {
            menuSprite = (SpriteSet) menuArchive.getEntry("M0");
        }
        
        // Player loading uses the same archive, so it must run before anything that releases
        // archive entries.
        GameScreen.loadPlayers(menuArchive);
        
        // Starting both labels at 32768 with fadeLevel 0 makes the chosen first screen differ from
        // currentScreen. The first processInput call then switches to it at once, without a
        // fade-out.
        currentScreen = 32768;
        nextScreen = 32768;
        fadeLevel = 0;
        
        if (GameScreen.ready) {
            setScreen(10, false);
        } else if (!GameFlow.gameEnded) {
            setScreen(0, false);
        } else {
            setScreen(12, false);
        }
        
        // Initialize KeypadText rows for glyph drawing
        KeypadText.allocateRows(GameScreen.screenHeight);
        KeypadText.gradientStart = 0x641818;
        KeypadText.gradientEnd = 0x762020;
        KeypadText.multiTapEnabled = true;
        
        // Set background colors for fade transitions
        GameScreen.fadeFromColor = 0x641818;
        GameScreen.fadeToColor = 0;
    }
    
    /**
     * Reverses load: it stops music and players, drops the glyph arrays and resets both labels to
     * 32768 so that a later load starts cleanly.
     */
    public static final void unload() {
        GameScreen.stopMusic();
        GameScreen.unloadPlayers();
        
        menuSprite = null;
        currentScreen = 32768;
        nextScreen = 32768;
        titleLines = null;
        
        menuArchive.releaseEntries();
        
        if (itemLines != null) {
            for (int i = 0; i < itemLines.length; i++) {
                itemLines[i] = null;
            }
            itemLines = null;
        }
        
        KeypadText.freeRowShade();
    }
    
    /**
     * Handles input and transitions every frame. It also animates the KeypadText particles while
     * the game is in state 3, the state in which draw paints the gradient background.
     */
    public static final void update() throws Exception {
        processInput();
        if (GameScreen.state == 3) {
            KeypadText.updateParticles();
        }
    }
    
    /**
     * Does nothing when label is already the current screen. For a table screen it saves the back
     * target in column 6 (the current screen when keepCurrent is true, else -1) and the caller's
     * selectedItem in column 7. For example, picking main-menu item index 2 (id 4) stores 0 and 2
     * in row 9.
     */
    public static final void setScreen(int label, boolean keepCurrent) {
        if (currentScreen != label) {
            nextScreen = label;
            dirty = true;
            
            if ((label & 0x8000) == 0) {
                // Column 6 is the back target that goBack consumes. -1 means Back either does
                // nothing or, on screens with flag 0x20, leaves the menu.
                screenData[label][6] = keepCurrent ? currentScreen : -1;
                // Column 7 of this row is read when this screen is later left through goBack,
                // which restores the parent screen's selection.
                screenData[label][7] = selectedItem;
            }
        }
    }
    
    public static final int getCurrentScreen() {
        return currentScreen;
    }
    
    /**
     * Clearing dirty makes the coming switch restore the selection saved in column 7 of the screen
     * being left. For example, returning from screen 9 to the main menu reselects the item that
     * opened it. The back target is reset to -1 once it has been used.
     */
    public static final void goBack() {
        if ((currentScreen & 0x8000) == 0) {
            dirty = false;
            
            if (screenData[currentScreen][6] != -1) {
                nextScreen = screenData[currentScreen][6];
                screenData[currentScreen][6] = -1;
                // Marks the back hint so that it blinks until the switch clears the low nibble of
                // buttonFlags.
                buttonFlags |= 2;
            } else if ((screenData[currentScreen][4] & 0x20) != 0) {
                GameFlow.setMiniGameActive(false);
                setScreen(32768, false);
                buttonFlags |= 2;
            }
        }
    }
    
    /**
     * Rebuilds everything the current screen draws: glyph arrays, panel geometry, contentHeight
     * and the starting scrollOffset. Some labels also trigger game-state changes before any table
     * lookup.
     */
    public static final void layoutScreen(int label) {
        if (itemLines != null) {
            for (int i = 0; i < itemLines.length; i++) {
                itemLines[i] = null;
            }
            itemLines = null;
        }
        
        titleLines = null;
        
        // Special state transitions
        switch (label) {
            case 12:
                // Screen 12 is the post-game screen. The flag is cleared so that a later load
                // starts on the main menu.
                GameFlow.gameEnded = false;
                break;
            case 32769:
                GameScreen.setState(3, true);
                break;
            case 32770:
                GameScreen.setState(4, true);
                break;
            case 32771:
                GameScreen.setState(6, true);
                break;
        }
        
        // Skip dynamic labels
        if ((label & 0x8000) == 0) {
            // The first 8 columns of a row are fixed fields and the rest are item ids, so row 0
            // with 13 entries has 5 items.
            itemCount = screenData[label].length - 8;
            
            // Calculate panel dimensions
            panelWidth = (GameScreen.screenWidth * screenData[label][0]) >> 8;
            panelHeight = (GameScreen.screenHeight * screenData[label][1]) >> 8;
            panelX = (GameScreen.screenWidth * screenData[label][2]) >> 8;
            panelY = (GameScreen.screenHeight * screenData[label][3]) >> 8;
            screenFlags = screenData[label][4];
            
            // Flag 0x10 starts track 0 when nothing is playing.
            if ((screenFlags & 0x10) != 0 && !GameScreen.isPlaying()) {
                GameScreen.scheduleTrack(0, true, false);
            }
            
            if (itemCount > 0) {
                // Generate text lines
                contentHeight = 0;
                scrollOffset = 0;
                
                // Title
                if (screenData[label][5] != -1 && LanguageTable.isLoaded()) {
                    KeypadText.setFontMode(128);
                    titleLines = KeypadText.toGlyphCodes(
                        resolveText(screenData[label][5]));
                    // A title drawn at the fixed top-left spot (flag 8 in state 3) sits outside
                    // the panel, so it adds no height. Otherwise it takes one line plus a 6-pixel
                    // gap.
                    if (GameScreen.state != 3 || 
                        (screenFlags & 8) == 0) {
                        contentHeight += KeypadText.getLineHeight() + 6;
                    }
                } else {
                    titleLines = null;
                }
                
                // Flag 1 selects scrolling text, where all items are joined into one wrapped
                // block. Otherwise each item is a selectable line.
                if ((screenFlags & 1) == 0) {
                    // Static menu items
                    itemLines = new int[itemCount][];
                    KeypadText.setFontMode(128);
                    
                    for (int i = 0; i < itemCount; i++) {
                        int[] text = KeypadText.toGlyphCodes(
                            resolveText(screenData[label][i + 8]));
                        itemLines[i] = text;
                        contentHeight += KeypadText.getLineHeight();
                    }
                    // With a line height of 12, for example, three items give 3*12+5 = 41 pixels
                    // after the title.
                    contentHeight += 5;
                } else {
                    // Scrolling text
                    itemLines = new int[2][];
                    KeypadText.setFontMode(129);
                    
                    String text = "";
                    for (int i = 0; i < itemCount; i++) {
                        // Items are concatenated in order. The dynamic id 32772 resolves to a
                        // newline, so rows can insert line breaks between text pieces.
                        text += resolveText(screenData[label][i + 8]);
                    }
                    
                    itemLines[0] = KeypadText.toGlyphCodes(text);
                    // Wraps to panelWidth - 4, which matches the 2-pixel text indent used by
                    // drawPanel.
                    itemLines[1] = KeypadText.wrapTextWidths(
                        itemLines[0], text, panelWidth - 4);
                    contentHeight += KeypadText.measureHeight(itemLines[1], 0) + 5;
                }
            }
            
            // The panel shrinks to fit short content, so scrolling and arrows appear only when
            // contentHeight exceeds the table height.
            if (contentHeight < panelHeight) {
                panelHeight = contentHeight;
            }
            
            if ((screenFlags & 0x100) != 0) {
                // Flag 0x100 is auto-scroll. Starting at -panelHeight puts the text just below the
                // panel. With contentHeight 200 and panelHeight 120, scrolling one pixel every
                // other frame reaches past 200 after 320 pixels, which is 640 frames.
                scrollOffset = -panelHeight;
            }
        }
    }
    
    // Rebuilds the glyph codes of items whose text depends on current settings
    private static void refreshDynamicItems() {
        // Only items whose id has bit 0x8000 set are rebuilt. Their text comes from resolveText
        // and changes with GameStorage.flags.
        for (int i = 0; i < itemCount; i++) {
            if ((screenData[currentScreen][i + 8] & 0x8000) != 0) {
                itemLines[i] = KeypadText.toGlyphCodes(
                    resolveText(screenData[currentScreen][i + 8]));
            }
        }
    }
    
    /**
     * Acts on the highlighted item of the current screen. Ids with bit 0x4000 set flip an option
     * in place. Every other item is handled by a per-screen switch on the item's text id, and most
     * branches set bit 1 of buttonFlags to blink the left hint.
     */
    private static void activateSelectedItem() {
        if ((currentScreen & 0x8000) == 0) {
            int menuItem = screenData[currentScreen][selectedItem + 8];
            
            if ((menuItem & 0x4000) != 0) {
                toggleOption(menuItem);
                return;
            }
            
            switch (currentScreen) {
                case 0:  // Main menu
                    switch (menuItem) {
                        case 3:
                            // A nonzero first save value offers the continue screen (8). Otherwise
                            // new game goes straight to screen 11.
                            if (GameStorage.saveGame[0] != 0) {
                                setScreen(8, true);
                            } else {
                                setScreen(11, true);
                            }
                            break;
                        case 4:
                            setScreen(9, true);
                            break;
                        case 5:
                            setScreen(3, true);
                            break;
                        case 6:
                            setScreen(4, true);
                            break;
                        case 14:
                            setScreen(5, true);
                            break;
                    }
                    buttonFlags |= 1;
                    break;
                    
                case 1:
                case 2:
                    switch (menuItem) {
                        case 5:
                            setScreen(3, true);
                            break;
                        case 6:
                            GameFlow.setMiniGameActive(false);
                            // 32769 switches the game to state 3 in layoutScreen, and 32768 simply
                            // closes the menu.
                            setScreen(32769, false);
                            break;
                        case 7:
                            GameFlow.setMiniGameActive(false);
                            setScreen(32768, false);
                            break;
                        case 21:
                            setScreen(7, true);
                            break;
                    }
                    buttonFlags |= 1;
                    break;
                    
                case 4:
                    switch (menuItem) {
                        case 9:
                            GameScreen.setState(6, true);
                            break;
                        case 10:
                            goBack();
                            break;
                    }
                    buttonFlags |= 1;
                    break;
                    
                case 6:
                    switch (menuItem) {
                        case 45:
                            GameFlow.currentLevel = 0;
                            GameScreen.setState(4, true);
                            break;
                        case 46:
                            // Each choice starts at the first level of its group. With levelCounts
                            // {10, 12, ...}, option 46 starts at level 10 and option 47 at level
                            // 22.
                            GameFlow.currentLevel = GameScreen.levelCounts[0];
                            GameScreen.setState(4, true);
                            break;
                        case 47:
                            GameFlow.currentLevel = 
                                GameScreen.levelCounts[0] + GameScreen.levelCounts[1];
                            GameScreen.setState(4, true);
                            break;
                    }
                    buttonFlags |= 1;
                    break;
                    
                case 7:
                    // Clearing dirty here keeps the saved selection if goBack runs. Without a back
                    // target the menu closes instead.
                    dirty = false;
                    if (screenData[currentScreen][6] != -1) {
                        goBack();
                    } else {
                        GameFlow.setMiniGameActive(false);
                        setScreen(32768, false);
                    }
                    buttonFlags |= 1;
                    break;
                    
                case 8:
                    switch (menuItem) {
                        case 17:
                            // Continue resumes at the level stored in the second save value.
                            GameFlow.currentLevel = GameStorage.saveGame[1];
                            GameScreen.setState(4, true);
                            break;
                        case 18:
                            setScreen(11, true);
                            break;
                    }
                    buttonFlags |= 1;
                    break;
                    
                case 10:
                    switch (menuItem) {
                        case 9:
                            // GameStorage.flags[0] is the flag that toggleOption uses to start or
                            // stop music. This screen sets it once, then clears GameScreen.ready
                            // so that later loads open on the main menu.
                            GameStorage.flags[0] = true;
                            break;
                        case 10:
                            GameStorage.flags[0] = false;
                            break;
                    }
                    GameScreen.ready = false;
                    setScreen(0, false);
                    buttonFlags |= 1;
                    break;
                    
                case 11:
                    // New game: the save is reset before play starts from level 0.
                    GameFlow.currentLevel = 0;
                    GameStorage.resetSaveGame();
                    GameScreen.setState(4, true);
                    break;
                    
                case 12:
                    setScreen(0, false);
                    break;
            }
        }
    }
    
    /**
     * Order matters within each frame. The main-menu secret codes run first, then any pending
     * switch fades out and swaps screens, then the current screen fades in and handles keys.
     * animTick advances last.
     */
    public static final void processInput() {
        if (currentScreen == 0) {
            if (KeypadText.isJustPressed(393216)) {
                KeypadText.resetKeys();
            }
            
            if (KeypadText.matchDigits(levelSelectCode)) {
                setScreen(6, true);
                return;
            }
            
            if (KeypadText.matchDigits(resetCode)) {
                GameStorage.resetSettings();
                GameStorage.resetSaveGame();
                // Two progress steps are announced, one for each write that follows.
                GameStorage.beginProgress(2, true, false, false);
                GameStorage.nextProgressStep(1);
                GameStorage.writeSettings();
                GameStorage.nextProgressStep(1);
                GameStorage.writeSaveGame();
                GameStorage.endProgress();
                return;
            }
        }
        
        if (currentScreen != nextScreen) {
            if (fadeLevel <= 0) {
                animTick = 0;
                
                // Entering a screen through setScreen, or leaving a dynamic label, starts at item
                // 0. A switch made by goBack restores column 7 of the screen being left, before
                // currentScreen changes.
                if (dirty || (currentScreen & 0x8000) != 0) {
                    selectedItem = 0;
                } else {
                    selectedItem = screenData[currentScreen][7];
                }
                
                // Screens with flag 0x02 or 0x80 write settings when left, and only when
                // GameStorage reports a change, so count is either 0 or 1.
                if ((currentScreen & 0x8000) == 0 && 
                    (screenData[currentScreen][4] & 0x82) != 0) {
                    int count = 0;
                    
                    if ((screenData[currentScreen][4] & 0x82) != 0 && 
                        GameStorage.settingsChanged()) {
                        count++;
                    }
                    
                    if (count > 0) {
                        GameStorage.beginProgress(count, true, false, false);
                        
                        if ((screenData[currentScreen][4] & 0x82) != 0 && 
                            GameStorage.settingsChanged()) {
                            GameStorage.nextProgressStep(1);
                            GameStorage.writeSettings();
                        }
                        
                        GameStorage.endProgress();
                    }
                }
                
                currentScreen = nextScreen;
                // Clearing key state keeps a press that caused the switch from also acting on the
                // new screen.
                KeypadText.resetKeys();
                layoutScreen(currentScreen);
                
                hintFlags = 1;
                buttonFlags &= ~0xF;
                
                if ((currentScreen & 0x8000) == 0) {
                    // The back hint is offered when Back does something: the screen has a back
                    // target or flag 0x20 to close the menu.
                    if ((screenFlags & 0x20) != 0 || 
                        screenData[currentScreen][6] != -1) {
                        hintFlags |= 2;
                    }
                }
            } else {
                fadeLevel -= 32;
                if (fadeLevel < 0) {
                    fadeLevel = 0;
                }
            }
        } else if ((currentScreen & 0x8000) == 0) {
            if (fadeLevel != 256) {
                fadeLevel += 32;
                if (fadeLevel > 256) {
                    fadeLevel = 256;
                }
            } else {
                // Selection is clamped rather than wrapped, so pressing past the last item keeps
                // it on the last one.
                if ((screenFlags & 1) == 0) {
                    // Static menu navigation
                    if (KeypadText.isJustPressed(32776)) {
                        selectedItem++;
                        if (selectedItem >= itemCount) {
                            selectedItem = itemCount - 1;
                        }
                    }
                    
                    if (KeypadText.isJustPressed(516)) {
                        selectedItem--;
                        if (selectedItem < 0) {
                            selectedItem = 0;
                        }
                    }
                    
                    // The fadeLevel test repeats the branch's own condition, since this block runs
                    // only at full fade.
                    if (KeypadText.isJustPressed(4144) && fadeLevel == 256) {
                        activateSelectedItem();
                    }
                } else {
                    // Arrow blink bits are cleared each frame and set again only while a scroll
                    // key actually moves the text.
                    buttonFlags &= ~0xF0;
                    
                    if ((screenFlags & 0x100) == 0) {
                        // Manual scrolling
                        if (KeypadText.isKeyHeld(32776)) {
                            scrollOffset += 4;
                            // For example, contentHeight 200 in a 120-pixel panel stops scrolling
                            // at offset 80. The blink bit is set only while the offset is still
                            // moving.
                            if (scrollOffset > contentHeight - panelHeight) {
                                scrollOffset = contentHeight - panelHeight;
                            } else {
                                buttonFlags |= 0x20;
                            }
                        } else if (KeypadText.isKeyHeld(516)) {
                            scrollOffset -= 4;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            } else {
                                buttonFlags |= 0x10;
                            }
                        }
                    } else {
                        // Auto-scroll advances one pixel on even frames. Passing the end activates
                        // the item, which leaves screens 11 and 12 automatically.
                        if ((GameScreen.frameCount & 1) == 0) {
                            scrollOffset++;
                        }
                        
                        if (scrollOffset > contentHeight && fadeLevel == 256) {
                            activateSelectedItem();
                        }
                    }
                    
                    if (KeypadText.isJustPressed(4144) && fadeLevel == 256) {
                        activateSelectedItem();
                    }
                }
                
                if (KeypadText.isJustPressed(64)) {
                    goBack();
                }
            }
        }
        
        if (animTick < 0x4000) {
            animTick++;
        }
    }
    
    /**
     * Paints the current panel. The open height scales with easeCurve(fadeLevel) and stays
     * centred: with panelHeight 100 and an eased value of 128, h = 50 and py = panelY + 25. The
     * hints and scroll arrows are painted on top at the end.
     */
    public static final void drawPanel(Graphics g) {
        if ((currentScreen & 0x8000) == 0 && itemCount > 0 && fadeLevel > 0) {
            int tempX = panelX;
            int tempY = panelY;
            int scaleFade = KeypadText.easeCurve(fadeLevel);
            
            int h = (panelHeight * scaleFade) >> 8;
            int py = panelY + ((panelHeight - h) >> 1);
            int pw = GameScreen.screenWidth;
            int ph = h;
            
            // In state 3 the gradient from draw is the backdrop, so the blended bar and its white
            // border lines are drawn only in other states.
            if (GameScreen.state != 3) {
                py = panelY + ((panelHeight - h) >> 1);
                pw = GameScreen.screenWidth;
                ph = h;
                
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(KeypadText.blendColor(0, 0x641818, fadeLevel));
                g.fillRect(0, py, GameScreen.screenWidth, ph);
                
                g.setColor(KeypadText.blendColor(0, 0xFFFFFF, fadeLevel));
                g.drawLine(0, py - 1, GameScreen.screenWidth, py - 1);
                g.drawLine(0, py + ph, GameScreen.screenWidth, py + ph);
            }
            
            // The clip keeps the text inside the bar, one pixel in from each border line.
            g.setClip(0, py + 1, pw, ph - 2);
            
            if (titleLines != null) {
                KeypadText.setFontMode(128);
                
                if ((screenFlags & 8) != 0 && GameScreen.state == 3) {
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    KeypadText.drawGlyphPrefix(g, 10, 10, titleLines, animTick);
                } else {
                    KeypadText.drawGlyphPrefix(g, tempX, tempY + 1, titleLines, animTick);
                    tempY += KeypadText.getLineHeight() + 6;
                }
                
                // The clip is moved down to start below the title, so the fill and item text that
                // follow cannot cover it.
                if (py > tempY) {
                    g.setClip(0, py, pw, ph - (py - tempY));
                } else {
                    g.setClip(0, tempY, pw, ph - (tempY - py));
                }
            }
            
            // The fill covers the whole screen, but the clip restricts it to the panel area.
            g.setColor(0x480C0C);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            
            KeypadText.setFontMode(128);
            
            if ((screenFlags & 1) == 0) {
                int ty = tempY - scrollOffset;
                
                for (int i = 0; i < itemCount; i++) {
                    // The selected item is skipped on odd frames once fully faded in, which makes
                    // it blink. Other items and all fade frames are always drawn.
                    if ((itemLines[i] != null && i != selectedItem) || 
                        (GameScreen.frameCount & 1) == 0 || 
                        fadeLevel != 256) {
                        // Reveal is staggered by one tick per item: item 0 starts at animTick 2
                        // and item 1 at tick 3.
                        int delay = animTick - i - 2;
                        if (delay < 0) {
                            delay = 0;
                        }
                        KeypadText.drawGlyphPrefix(g, tempX, ty + 1, itemLines[i], delay);
                    }
                    ty += KeypadText.getLineHeight();
                }
            } else {
                int clipY0 = g.getClipY();
                int clipH = g.getClipHeight();
                
                g.setClip(0, clipY0 + 1, GameScreen.screenWidth, clipH - 2);
                KeypadText.setFontMode(129);
                // A negative scrollOffset moves the text down, which is how auto-scroll text
                // enters from the panel's bottom.
                KeypadText.drawWrappedLines(g, itemLines[0], itemLines[1], 
                    tempX + 2, tempY + 1, panelWidth, panelHeight, -scrollOffset, 0, false, 
                    animTick < 0 ? 0 : animTick);
            }
            
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            
            if (cursor != null) {
                int cw = cursor.getFrameWidth(1);
                int ch = cursor.getFrameHeight(1);
                
                int p;
                // The back hint (frame 2) shows when no press or only a back press is pending, and
                // it blinks on odd frames after a back press. The left hint (frame 1) below
                // follows the same rule for bit 1 and also needs flag 0x40.
                if (((p = (buttonFlags & 0xF)) == 0 || p == 2) && 
                    (hintFlags & 2) != 0 && 
                    ((p & 2) == 0 || (GameScreen.frameCount & 1) != 0)) {
                    cursor.paint(g, GameScreen.screenWidth - cw - 4, 
                        GameScreen.screenHeight - ch - 4, 2, false);
                }
                
                if ((screenFlags & 0x40) != 0 && (p == 0 || p == 1) && 
                    (hintFlags & 1) != 0 && 
                    ((p & 1) == 0 || (GameScreen.frameCount & 1) != 0)) {
                    cursor.paint(g, 4, GameScreen.screenHeight - ch - 4, 1, false);
                }
                
                // Arrows appear only for manually scrolled content taller than the panel. Each
                // arrow is hidden on odd frames while scrolling in its direction.
                if (contentHeight > panelHeight && (screenFlags & 0x100) == 0) {
                    p = buttonFlags & 0xF0;
                    
                    if (scrollOffset > 0 && 
                        ((GameScreen.frameCount & 1) == 0 || (p & 0x10) == 0)) {
                        short[] r = cursor.getSubFrames(3)[0];
                        // The first sub-frame's offsets align the arrow sprite with the right
                        // edge, 4 pixels in, and with the panel's top border.
                        cursor.paint(g, GameScreen.screenWidth - 4 - r[0], py - r[1], 3, false);
                    }
                    
                    if (scrollOffset < contentHeight - panelHeight && 
                        ((GameScreen.frameCount & 1) == 0 || (p & 0x20) == 0)) {
                        short[] r = cursor.getSubFrames(4)[0];
                        cursor.paint(g, GameScreen.screenWidth - 4 - r[0], 
                            py + ph - r[1] + 2, 4, false);
                    }
                }
            }
        }
    }
    
    /**
     * Ids without bit 0x8000 are language-table strings. Dynamic ids give a newline, the app
     * version, the level or world name, or the on/off label for an option flag. Any other dynamic
     * id returns a fixed error text.
     */
    public static final String resolveText(int id) {
        if ((id & 0x8000) != 0) {
            switch (id) {
                case 32772:
                    return "\n";
                case 32771:
                    return Main.appVersion;
                case 32773:
                    return LanguageTable.getString(GameFlow.returnLevel);
                case 32774:
                    return LanguageTable.getString(GameFlow.returnWorld);
                case 49153:
                    return LanguageTable.getString(
                        (GameStorage.flags[0] ? 12 : 13));
                case 49154:
                    return LanguageTable.getString(
                        (GameStorage.flags[1] ? 15 : 16));
                default:
                    return "dynastring error";
            }
        } else {
            return LanguageTable.getString(id);
        }
    }
    
    /**
     * Only the two option ids are handled. Any other id changes nothing. After a flip, the dynamic
     * items are rebuilt so that the label shows the new state at once.
     */
    public static final void toggleOption(int optionId) {
        switch (optionId) {
            case 49153:
                GameStorage.flags[0] = !GameStorage.flags[0];
                if (GameStorage.flags[0]) {
                    // The music restarts with its second argument true only when the game is in
                    // state 3.
                    GameScreen.scheduleTrack(0, 
                        GameScreen.state == 3, false);
                } else {
                    GameScreen.stopMusic();
                }
                refreshDynamicItems();
                break;
                
            case 49154:
                GameStorage.flags[1] = !GameStorage.flags[1];
                if (GameStorage.flags[1]) {
                    // A 250 ms vibration gives immediate feedback that vibration is now on.
                    GameScreen.vibrate(250);
                } else {
                    GameScreen.stopVibrate();
                }
                refreshDynamicItems();
                break;
        }
    }
    
    /**
     * In state 3 the full screen is first cleared with the row gradient. On screens with flag 4,
     * frame 1 of the menu sprite is centred horizontally at y 15 using its frame width.
     */
    public static final void draw(Graphics g) {
        if (GameScreen.state == 3) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            KeypadText.drawRowGradient(g, 0, GameScreen.screenHeight);
            
            if (menuSprite != null && (screenFlags & 4) != 0) {
                short[] bounds = menuSprite.getFrame(1);
                menuSprite.paint(g, (GameScreen.screenWidth - bounds[2]) >> 1, 15, 1, false);
            }
        }
        drawPanel(g);
    }
    
    /**
     * Menu data arrays
     * Format: {width, height, x, y, flags, titleText, backScreen, selectedItem, ...items}
     */
    private static int[][] screenData = {
        { 128, 128, 64, 80, 84, -1, -1, 0, 3, 5, 4, 14, 6 },                     // 0: Main menu
        { 128, 128, 64, 80, 96, 8, -1, 0, 7, 21, 5, 6 },
        { 128, 128, 64, 80, 96, 8, -1, 0, 7, 5, 6 },
        { 240, 128, 16, 48, 74, 5, -1, 0, 49153, 49154 },                        // 3: Options screen
        { 128, 128, 64, 48, 64, 11, -1, 0, 10, 9 },
        { 256, 128, 0, 48, 9, 14, -1, 0, 0, 32772, 32771, 32772, 32772, 2 },
        { 128, 128, 64, 80, 72, 18, -1, 0, 45, 46, 47 },                         // 6: Level select
        { 224, 96, 16, 80, 73, 32773, -1, 0, 32774 },
        { 128, 128, 64, 80, 72, 3, -1, 0, 17, 18 },
        { 256, 128, 0, 48, 9, 4, -1, 0, 44 },
        { 128, 128, 64, 48, 576, 20, -1, 0, 9, 10 },
        { 256, 128, 0, 48, 841, -1, -1, 0, 48 },
        { 256, 128, 0, 48, 857, -1, -1, 0, 49 }
    };

}
