/*
 * Drives the card game's front-end menus as a state machine keyed by an int. setState clears the
 * previous state's widgets with releaseResources, looks up the new state's child layer and
 * widgets, places the layer under the header panel when the state has a hint string, and shows it.
 * handleKey and handleCommand read the current state to move selections, change game data or call
 * setState. update moves a falling particle field, a scrolling strip, the bouncing cursor in state
 * 11 and the timers of states 13 and 14. paint draws that backdrop and header for every state
 * except 0, 13 and 14, then the children, then the state 11 card overlay. start must run before
 * the first setState, because setState, paint and update read the images and arrays it creates.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class CardGameScreen extends Component {
    /**
     * Context for game data, navigation and drawing helpers; destroy sets it to null.
     */
    private GameBase gameContext;

    /**
     * Strip image that paint draws three times along the bottom edge, shifted by sweepPos.
     */
    private Image tabIcon;
    /**
     * Header strip drawn behind hintText; its height is part of the panel height used to place
     * layers.
     */
    private Image titleBar;
    /**
     * Image drawn centred near the top; its height also adds to the panel height.
     */
    private Image footerImage;

    /**
     * Has two uses: the time of the previous particle step, and in states 13 and 14 the deadline
     * that setState puts 2000 ms ahead.
     */
    private int lastFrameTime;
    /**
     * Current state. It is -1 after start until the first setState call.
     */
    private int state;

    /**
     * Layer of the current state. releaseResources passes it to toggleChild again and disposes it.
     */
    private Component currentLayer;

    /**
     * Sprite drawn in state 11. Its stats array holds the selected card index and the timers that
     * updateSwing flips.
     */
    private CardSprite cardSprite;

    /**
     * These widget references are set only by the states that use them and nulled by
     * releaseResources, so code must check the state before using them.
     */
    private GridMenu gridMenu;
    private MenuList menuItems;
    private ListMenu listMenu;
    private Label topLabel;
    private Label bottomLabel;
    private RankMenu rankMenu;

    /**
     * High-score page shown in state 7, either 0 or 1; it is the first index into topIds and
     * topScores.
     */
    private int selectedPage;

    /**
     * First card held during a two-pick selection in state 11, or -1 when no card is held.
     */
    private int pendingSlot;

    /**
     * Five parallel arrays of 176 fixed-point entries, one slot per particle. Entry i of each
     * array describes particle i.
     */
    private int[] particleX;
    private int[] particleY;
    private int[] particleVelX;
    private int[] particleVelY;
    private int[] particleColors;

    /**
     * Fixed-point horizontal offset of the bottom strip, kept in the range 0 up to the screen
     * width.
     */
    private int sweepPos;

    /**
     * Text drawn in the header; null when the state's hint id is -1.
     */
    private String hintText;

    /**
     * Set while the dialog opened by 4194304 in state 1 is up, so that the next command either
     * quits or closes the dialog.
     */
    private boolean confirmPending;
    /**
     * Set in state 1 when entry 0 opens its first dialog because saved is true; a cancel then
     * opens the second dialog.
     */
    private boolean backPending;
    /**
     * Set while that second dialog is open; command 7000 then clears saved and moves to state 2.
     */
    private boolean dialogOpen;

    /**
     * Reused on each paint, first for the card-area clip and then for the cursor square.
     */
    private Rect cursorRect = new Rect();

    /**
     * Hint string id for each state 0..15, or -1 for none. Because setState indexes this table, a
     * new state must lie in 0..15. When the id is -1, the layer keeps its own size and position.
     */
    private static final int[] stateHints = {
        -1, 18, 19, -1, -1, -1, -1, 22, 21, 23, 24, 29, 25, -1, -1, 12
    };

    /**
     * State 11 takes its hint from here instead of stateHints. The index is
     * gameContext.getGameType(), which must therefore be 0, 1 or 2.
     */
    private static final int[] gameTypeHints = {
        26, 27, 28
    };

    /**
     * Region that the state 11 cursor bounces inside; its size limits offsetX and offsetY.
     */
    private Component cardArea;

    /**
     * Fixed-point cursor offset inside cardArea, and its velocity. lastTime is the time of the
     * previous updateSwing call.
     */
    private int offsetX;
    private int offsetY;
    private int velocityX;
    private int velocityY;
    private int lastTime;

    /**
     * Passes id 0 to the base and sets frameDelay to 1000; nothing is loaded until start.
     */
    public CardGameScreen(GameBase gameBase) {
        super(gameBase, 0);
        frameDelay = 1000;
        gameContext = gameBase;
    }

    /**
     * Releases the state widgets before dropping the images and context, then lets the base class
     * clean up.
     */
    public final void destroy() throws IOException {
        releaseResources();
        tabIcon = null;
        titleBar = null;
        footerImage = null;
        gameContext = null;
        super.destroy();
    }

    /**
     * Loads the three header images, seeds the particles, sets the background and starts sound 0.
     * The screen is left with no layer until the first setState.
     */
    public final void start() throws IOException {
        super.start();
        tabIcon = GameScreen.getImage(97, 2);
        titleBar = GameScreen.getImage(97, 3);
        footerImage = GameScreen.getImage(97, 1);
        particleY = new int[176];
        particleX = new int[176];
        particleVelX = new int[176];
        particleVelY = new int[176];
        particleColors = new int[176];
        for (int i = 0; i < 176; i++) {
            particleX[i] = 0;
            // Each particle starts at a random row. Its vertical speed is 524288 plus a random
            // amount, so every particle moves down at its own rate.
            particleY[i] = GameScreen.intToFixed(host.nextBelow(getHeight()));
            particleVelX[i] = host.nextBelow(524288);
            particleVelY[i] = 524288 + host.nextBelow(524288);
            // Grey level that counts down from 255 and is the same in all three channels.
            int brightness = 255 - host.nextBelow(96);
            particleColors[i] = GameScreen.packRgbUnclamped(brightness, brightness, brightness);
        }
        // -1 matches no case in handleKey or update's state switch, so keys do nothing until
        // setState runs.
        state = -1;
        gameContext.setBackground(1106160, 16576, true);
        SoundManager.playSound(0, -1);
    }

    /**
     * Handles the commands that dialogs send. 7000 acts on the open dialog, and 7001 or 7002 close
     * it. In state 1 the flags tell which dialog is open, and confirmPending is checked first.
     * Always returns true.
     */
    public final boolean handleCommand(int commandId) throws IOException {
        switch (commandId) {
            case 7000:
                switch (state) {
                    case 1:
                        if (!confirmPending) {
                            backPending = false;
                            // The second dialog clears the saved flag and moves on to the
                            // game-type list.
                            if (dialogOpen) {
                                gameContext.saved = false;
                                setState(2);
                            } else {
                                // The first dialog stops audio and switches to screen 1001.
                                AudioHolder.audio.stop();
                                gameContext.goTo(1001, true);
                            }
                        } else {
                            confirmPending = false;
                            gameContext.quit();
                        }
                        break;

                    case 15:
                        AudioHolder.audio.stop();
                        gameContext.goTo(1001, true);
                        break;
                }
                break;

            case 7001:
            case 7002:
                switch (state) {
                    case 1:
                        if (!confirmPending) {
                            if (dialogOpen) {
                                dialogOpen = false;
                            } else if (backPending) {
                                backPending = false;
                                dialogOpen = true;
                                Navigator.openDialog(this, 58, 59, -1, -1);
                            }
                        } else {
                            confirmPending = false;
                        }
                        break;

                    case 15:
                        // In state 15 a cancel drops the saved flag and goes on to the main list.
                        gameContext.saved = false;
                        setState(1);
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Dispatches on state, then on keyAction; keyCode is only passed on to rankMenu. Always
     * returns true.
     */
    public final boolean handleKey(int keyCode, int keyAction) throws IOException {
        int highlight;
        switch (state) {
            case 0:
                // States 0, 13 and 14 form a chain: 4194304 quits the host, and 2097152 moves on
                // without waiting for the timer.
                if (keyAction == 4194304) {
                    host.quit();
                } else if (keyAction == 2097152) {
                    setState(15);
                }
                break;

            case 1:
                switch (keyAction) {
                    case 16384:
                        listMenu.moveUp();
                        break;

                    case 32768:
                        listMenu.moveDown();
                        break;

                    case 65536:
                    case 2097152:
                        // Entry 0 goes to state 2, through a dialog when saved is true; entries 1
                        // to 4 go to states 8, 7, 9 and 10. Any other index does nothing.
                        switch (highlight = listMenu.getSelected()) {
                            case 0:
                                if (gameContext.saved) {
                                    backPending = true;
                                    Navigator.openDialog(this, 57, -1, -1, -1);
                                } else {
                                    setState(2);
                                }
                                break;

                            case 1:
                                setState(8);
                                break;

                            case 2:
                                setState(7);
                                break;

                            case 3:
                                setState(9);
                                break;

                            case 4:
                                setState(10);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 4194304:
                        confirmPending = true;
                        Navigator.openDialog(this, 55, -1, -1, -1);
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (keyAction) {
                    case 16384:
                        listMenu.moveUp();
                        break;

                    case 32768:
                        listMenu.moveDown();
                        break;

                    case 65536:
                    case 2097152:
                        highlight = listMenu.getSelected();
                        // The list index becomes the game type, and state 11 uses it to index
                        // gameTypeHints, so this list must have at most three entries.
                        gameContext.selectGameType(highlight);
                        // Cleared before entering state 11 so that the pick starts with no card
                        // held.
                        pendingSlot = -1;
                        setState(11);
                        break;

                    case 4194304:
                        setState(1);
                        break;

                    default:
                        break;
                }
                break;

            case 7:
                switch (keyAction) {
                    case 4096:
                        // The two pages wrap around: going left from 0 gives 1, and going right
                        // from 1 gives 0.
                        selectedPage--;
                        if (selectedPage < 0) {
                            selectedPage = 1;
                        }
                        refreshPageLabels();
                        break;

                    case 8192:
                        selectedPage++;
                        if (selectedPage >= 2) {
                            selectedPage = 0;
                        }
                        refreshPageLabels();
                        break;

                    case 4194304:
                        setState(1);
                        break;

                    case 16384:
                        // Both labels scroll together so that each id stays level with its score.
                        topLabel.scrollUp();
                        bottomLabel.scrollUp();
                        break;

                    case 32768:
                        topLabel.scrollDown();
                        bottomLabel.scrollDown();
                        break;

                    default:
                        break;
                }
                break;

            case 8:
                switch (keyAction) {
                    case 65536:
                    case 2097152:
                        // Toggles sound and rewrites row 0: string 44 when sound is on, 45 when
                        // off. Turning sound on also replays sound 0.
                        gameContext.soundOn = !gameContext.soundOn;
                        gameContext.setSoundEnabled(gameContext.soundOn);
                        if (gameContext.soundOn) {
                            listMenu.setItem(GameScreen.getString(44), 0);
                            SoundManager.playSound(0, -1);
                        } else {
                            listMenu.setItem(GameScreen.getString(45), 0);
                        }
                        listMenu.repaint();
                        break;

                    case 4194304:
                        setState(1);
                        break;

                    default:
                        break;
                }
                break;

            case 9:
            case 10:
                switch (keyAction) {
                    case 4096:
                    case 8192:
                        // Left or right in states 9 and 10 calls unlock for indices 0 to 7.
                        for (int i = 0; i < 8; i++) {
                            gameContext.unlock(i);
                        }
                        break;

                    case 4194304:
                        setState(1);
                        break;

                    case 16384:
                        topLabel.scrollUp();
                        break;

                    case 32768:
                        topLabel.scrollDown();
                        break;

                    default:
                        break;
                }
                break;

            case 11:
                switch (keyAction) {
                    case 16384:
                        if (topLabel != null) {
                            topLabel.scrollUp();
                        }
                        break;

                    case 32768:
                        if (topLabel != null) {
                            topLabel.scrollDown();
                        }
                        break;

                    case 4096:
                        // Left and right move the grid, then refresh the stat labels and the
                        // loaded characters for the new cell.
                        gridMenu.moveUp();
                        refreshCardLabels();
                        break;

                    case 8192:
                        gridMenu.moveDown();
                        refreshCardLabels();
                        break;

                    case 4194304:
                        // Back first drops a held card and rebuilds state 11; only a second back
                        // returns to state 2.
                        if (pendingSlot != -1) {
                            pendingSlot = -1;
                            setState(11);
                        } else {
                            setState(2);
                        }
                        break;

                    case 65536:
                    case 2097152:
                        highlight = gridMenu.getSelected();
                        // Unowned cells ignore the select key.
                        if (gameContext.isOwned(highlight)) {
                            if (gameContext.getGameType() == 1) {
                                // Game type 1 takes two picks. The first card is held in
                                // pendingSlot and the screen is rebuilt. On the second pick, the
                                // held card gets owner 1 and the second card gets owner 0.
                                // Example: picking 2 then 5 gives addCar(2, 1) and addCar(5,
                                // 0).
                                if (pendingSlot != -1) {
                                    gameContext.clearCars();
                                    gameContext.addCar(pendingSlot, 1);
                                    gameContext.addCar(highlight, 0);
                                    AudioHolder.audio.stop();
                                    gameContext.goTo(1001, true);
                                } else {
                                    pendingSlot = highlight;
                                    setState(11);
                                }
                            } else if (gameContext.getGameType() == 0) {
                                // Fills opponent slots 0..3 with a shuffle of 0..3. Each draw
                                // repeats until it hits a value not yet used, and that value is
                                // then marked -1. Example: draws 2, 2, 0, 3, 1 give slots 2, 0, 3,
                                // 1. Slots 4..7 then get 6, 4, 5 and 7 in that order.
                                int[] arr = {0, 1, 2, 3};
                                for (int i = 0; i < 4; i++) {
                                    int idx;
                                    do {
                                        idx = gameContext.nextRandomBelow(4);
                                    } while (arr[idx] == -1);
                                    gameContext.setOpponent(i, arr[idx]);
                                    arr[idx] = -1;
                                }
                                gameContext.setOpponent(4, 6);
                                gameContext.setOpponent(5, 4);
                                gameContext.setOpponent(6, 5);
                                gameContext.setOpponent(7, 7);
                                gameContext.setStep(0);
                                gameContext.clearCars();
                                // The player's card gets owner 1, and the card in opponent slot 0
                                // gets owner 0.
                                gameContext.addCar(highlight, 1);
                                gameContext.addCar(gameContext.getOpponent(0), 0);
                                AudioHolder.audio.stop();
                                gameContext.goTo(1001, true);
                            } else {
                                // Any other game type starts with the picked card only.
                                gameContext.clearCars();
                                gameContext.addCar(highlight, 1);
                                AudioHolder.audio.stop();
                                gameContext.goTo(1001, true);
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 12:
                // True only when rankMenu took the key; the soft keys are then reset to match its
                // count.
                boolean handled = false;
                switch (keyAction) {
                    case 4194304:
                        // With a count of 0, back leaves to state 1; otherwise back is passed on
                        // to rankMenu.
                        if (rankMenu.getCount() == 0) {
                            SoundManager.playSound(0, -1);
                            setState(1);
                        } else {
                            rankMenu.handleKey(keyCode, keyAction);
                            handled = true;
                        }
                        break;

                    case 2097152:
                        if (rankMenu.getCount() > 0) {
                            int score = gameContext.getScore();
                            int pageId;
                            // Table 0 takes scores for game type 0 and for two cars, and every
                            // other case goes to table 1.
                            if (gameContext.getGameType() == 0) {
                                pageId = 0;
                            } else if (gameContext.getCarCount() == 2) {
                                pageId = 0;
                            } else {
                                pageId = 1;
                            }

                            // insert the score into the sorted top-5 table, shifting lower entries down
                            for (int i = 0; i < 5; i++) {
                                // A score ties below an equal entry, because of <=, and a score
                                // lower than all five is not stored. Example: scores 90, 70, 50,
                                // 30, 10 with 60 stop at i = 2, shift 50 and 30 down and drop 10,
                                // giving 90, 70, 60, 50, 30.
                                if (score <= gameContext.topScores[pageId][i]) {
                                    continue;
                                }
                                for (int j = 4; j > i; j--) {
                                    gameContext.topIds[pageId][j] = gameContext.topIds[pageId][j - 1];
                                    gameContext.topScores[pageId][j] = gameContext.topScores[pageId][j - 1];
                                }
                                gameContext.topIds[pageId][i] = rankMenu.getEntryId();
                                gameContext.topScores[pageId][i] = score;
                                break;
                            }
                            setState(7);
                            // setState(7) resets selectedPage to 0 and refreshes the labels, so
                            // the page is set afterwards and the labels are refreshed again to
                            // show the table just written.
                            selectedPage = pageId;
                            refreshPageLabels();
                            SoundManager.playSound(0, -1);
                        }
                        break;

                    default:
                        rankMenu.handleKey(keyCode, keyAction);
                        handled = true;
                        break;
                }

                if (handled) {
                    if (rankMenu.getCount() > 0) {
                        // Soft key ids follow rankMenu's count: 4 when it has entries, 3 when it
                        // is empty.
                        host.setSoftKeyIds(0, 4);
                    } else {
                        host.setSoftKeyIds(0, 3);
                    }
                }
                break;

            case 13:
                if (keyAction == 4194304) {
                    host.quit();
                } else if (keyAction == 2097152) {
                    setState(14);
                }
                break;

            case 14:
                if (keyAction == 4194304) {
                    host.quit();
                } else if (keyAction == 2097152) {
                    setState(0);
                }
                break;

            case 15:
                switch (keyAction) {
                    case 16384:
                        listMenu.moveUp();
                        break;

                    case 32768:
                        listMenu.moveDown();
                        break;

                    case 65536:
                    case 2097152:
                        // String id 102 plus the selected row names the pack data, so the rows map
                        // to consecutive string ids.
                        GameScreen.loadPackData(GameScreen.getString(102 + listMenu.getSelected()));
                        if (gameContext.saved) {
                            // With saved data a dialog opens, and its commands reach
                            // handleCommand's state 15 cases.
                            Navigator.openDialog(this, 57, -1, -1, -1);
                        } else {
                            setState(1);
                        }
                        break;

                    case 4194304:
                        host.quit();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Draws the backdrop and header, then the children, then in state 11 the card sprite and the
     * cursor overlay.
     */
    public final void paint(GameGraphics g) {
        // States 0, 13 and 14 show only the children, with no backdrop or header.
        if (state != 0 && state != 13 && state != 14) {
            // Drawing here is relative to this component's origin; the translate is undone after
            // the footer image.
            g.translate(getOriginX(), getOriginY());
            gameContext.drawBackground(g, true);

            int width = getWidth();
            int height = getHeight();
            for (int i = 0; i < 176; i++) {
                // The x of particle i is i plus its drift, so the particles spread across the
                // first 176 columns, each shifted by its own drift.
                int x = i + GameScreen.fixedCeil(particleX[i]);
                int y = GameScreen.fixedCeil(particleY[i]);
                // Each particle is drawn as a vertical line two pixels long.
                g.drawLine(x, y, x, y + 1, particleColors[i]);
            }

            // sweepPos stays below the width, so the copies one width to the left and right cover
            // the gap as the middle copy scrolls.
            int scanX = GameScreen.fixedCeil(sweepPos);
            int scanY = height - tabIcon.getHeight();
            g.drawImage(tabIcon, scanX - width, scanY);
            g.drawImage(tabIcon, scanX, scanY);
            g.drawImage(tabIcon, scanX + width, scanY);

            if (hintText != null) {
                Font font = host.getFont(0);
                int hintY = 14 + footerImage.getHeight();
                g.drawImage(titleBar, 0, hintY);
                g.drawStyledString(font, hintText, 2, GameScreen.colorWhite, 0, 16, 60);
            }

            // The shift applies to width minus the image width, which centres the image. Example:
            // width 176 and an image 100 wide give x 38.
            g.drawImage(footerImage, width - footerImage.getWidth() >> 1, 2);
            g.translate(-getOriginX(), -getOriginY());
        }

        super.paint(g);

        // State 11 draws the card sprite over the children. For an unowned card it also draws a
        // pulsing cursor square.
        if (state == 11) {
            int selected = gridMenu.getSelected();
            boolean owned = gameContext.isOwned(selected);
            if (!owned) {
                cursorRect.x = cardArea.getOriginX();
                cursorRect.y = cardArea.getOriginY();
                cursorRect.width = cardArea.getWidth();
                cursorRect.height = cardArea.getHeight();
                // For an unowned card the graphics state is saved and the clip is narrowed to the
                // 12 by 12 square at the bounce offset, so the sprite drawn next is limited to
                // that square.
                g.pushClip(cursorRect, 0);
                cursorRect.x += GameScreen.fixedCeil(offsetX);
                cursorRect.y += GameScreen.fixedCeil(offsetY);
                cursorRect.width = 12;
                cursorRect.height = 12;
                g.save();
                g.setClip(cursorRect);
                g.pushClip(cursorRect, cardArea.getIndex());
            }

            g.translate(getOriginX(), getOriginY());
            cardSprite.draw(g);
            g.translate(-getOriginX(), -getOriginY());

            if (!owned) {
                // The square is filled with a colour that GameBase.pulseColor derives from the
                // elapsed time, and restore then undoes the clip.
                int cycle = GameScreen.elapsedMs();
                int color = GameBase.pulseColor(cycle);
                g.fillRect(cursorRect, color);
                g.restore();
            }
        }
    }

    /**
     * Advances the animations, runs the per-state timers and ticks the active menu.
     */
    public final void update(int time) throws IOException {
        // States 0, 13 and 14 skip this block, which leaves lastFrameTime free to hold their
        // deadlines.
        if (state != 0 && state != 13 && state != 14) {
            // Time since the last frame in fixed point, scaled by 66; this step drives all
            // particle and strip motion.
            int dt = GameScreen.fixedMul(GameScreen.intToFixed(time - lastFrameTime), 66);
            lastFrameTime = time;
            int width = getWidth();
            int height = getHeight();
            int w = GameScreen.intToFixed(width);
            int h = GameScreen.intToFixed(height);
            // particles fall and wrap to the top; horizontal drift bounces at the edge
            for (int i = 0; i < 176; i++) {
                particleX[i] += GameScreen.fixedMul(particleVelX[i], dt);
                particleY[i] += GameScreen.fixedMul(particleVelY[i], dt);
                if (particleY[i] > h) {
                    // A particle that passes the bottom moves up by the height plus a random
                    // number of rows below 16, so particles do not re-enter in step.
                    particleY[i] -= h + GameScreen.intToFixed(host.nextBelow(16));
                }
                // Drift reverses once the absolute x passes 1048576. x is not clamped, so a step
                // can go past that bound before turning back.
                if (Math.abs(particleX[i]) > 1048576) {
                    particleVelX[i] = -particleVelX[i];
                }
            }
            // The strip moves 524288 per unit of step and wraps by one width; this holds it in
            // range only while a single step stays below the width.
            sweepPos += GameScreen.fixedMul(524288, dt);
            if (sweepPos >= w) {
                sweepPos -= w;
            }
            repaint();
        }

        switch (state) {
            case 11:
                updateSwing(time);
                break;

            case 12:
                rankMenu.update(time);
                break;

            case 13:
                // lastFrameTime is the deadline from setState, so state 13 lasts about 2000 ms
                // before 14, and 14 about 2000 ms before 0.
                if (time > lastFrameTime) {
                    setState(14);
                }
                break;

            case 14:
                if (time > lastFrameTime) {
                    setState(0);
                }
                break;

            default:
                break;
        }

        if (host.getCurrent() != this) {
            // When another screen is current, the menu tick gets time 0.
            time = 0;
        }

        // listMenu takes priority when it is set; otherwise state 7 ticks menuItems and state 11
        // ticks the grid.
        if (listMenu != null) {
            gameContext.tick(listMenu, time);
        } else {
            GridMenu activeMenu = null;
            switch (state) {
                case 7:
                    gameContext.tick(menuItems, time);
                    break;

                case 11:
                    activeMenu = gridMenu;
                    break;

                default:
                    break;
            }
            if (activeMenu != null) {
                gameContext.tick(activeMenu, time);
            }
        }
    }

    /**
     * Drops every per-state widget. Each one is disposed and nulled only if it is set, so this can
     * run again safely; setState calls it on each change and destroy calls it once more.
     */
    private void releaseResources() throws IOException {
        if (cardArea != null) {
            cardArea.dispose();
            cardArea = null;
        }
        if (cardSprite != null) {
            cardSprite = null;
            // The static release runs after the reference is dropped, and only when a sprite was
            // created.
            CardSprite.release();
        }
        if (gridMenu != null) {
            gridMenu.dispose();
            gridMenu = null;
        }
        if (menuItems != null) {
            menuItems.dispose();
            menuItems = null;
        }
        if (listMenu != null) {
            listMenu.dispose();
            listMenu = null;
        }
        if (topLabel != null) {
            topLabel.dispose();
            topLabel = null;
        }
        if (bottomLabel != null) {
            bottomLabel.dispose();
            bottomLabel = null;
        }
        if (rankMenu != null) {
            rankMenu.dispose();
            rankMenu = null;
        }
        if (currentLayer != null) {
            // toggleChild is called before dispose, as the reverse of the toggleChild call that
            // ends setState.
            toggleChild(currentLayer);
            currentLayer.dispose();
            currentLayer = null;
        }
    }

    /**
     * Rebuilds the screen for newState. It releases the old widgets and clears the image cache,
     * sets the soft keys, looks up the layer and widgets for that state, places the layer and
     * hint, shows it, and then sets the state. Only states with a case below get a layer, so
     * newState must be one of them.
     */
    public final void setState(int newState) throws IOException {
        repaint();
        releaseResources();
        GameScreen.clearImageCache();
        // Read before the switch so that state 11 can replace it with the game-type hint.
        int hint = stateHints[newState];
        if (newState == 13 || newState == 14 || newState == 0 || newState == 1 || newState == 15) {
            // States 0, 1, 13, 14 and 15 use soft keys 0 and 3, and all others use 0 and 1; cases
            // 7, 8, 9, 10 and 12 override this below.
            host.setSoftKeyIds(0, 3);
        } else {
            host.setSoftKeyIds(0, 1);
        }
        switch (newState) {
            case 0:
                currentLayer = getChild(-1062836490);
                break;

            case 1:
                currentLayer = getChild(1824786460);
                // Every list layer keeps its ListMenu under the same child id.
                listMenu = (ListMenu) currentLayer.getChild(948629543);
                break;

            case 2:
                currentLayer = getChild(-1591402189);
                listMenu = (ListMenu) currentLayer.getChild(948629543);
                break;

            case 7:
                host.setSoftKeyIds(-1, 1);
                currentLayer = getChild(348659300);
                topLabel = (Label) currentLayer.getChild(-1221420922);
                bottomLabel = (Label) currentLayer.getChild(-1972971088);
                menuItems = (MenuList) currentLayer.getChild(-1275935133);
                selectedPage = 0;
                break;

            case 8:
                host.setSoftKeyIds(9, 1);
                currentLayer = getChild(-1982482259);
                listMenu = (ListMenu) currentLayer.getChild(948629543);
                break;

            case 9:
                host.setSoftKeyIds(-1, 1);
                currentLayer = getChild(-1853889323);
                topLabel = (Label) getChild(-1387054053);
                // Same panel height as paint's header. The label is sized to fill the rest of the
                // view, less 16 on each axis.
                int panelHeight = 14 + titleBar.getHeight() + footerImage.getHeight();
                topLabel.setSize(gameContext.getScreenWidth() - 16, gameContext.getViewHeight() - panelHeight - 16);
                break;

            case 10:
                host.setSoftKeyIds(-1, 1);
                currentLayer = getChild(1320614990);
                topLabel = (Label) getChild(-348154876);
                int boxHeight = 14 + titleBar.getHeight() + footerImage.getHeight();
                topLabel.setSize(gameContext.getScreenWidth() - 16, gameContext.getViewHeight() - boxHeight - 16);
                break;

            case 11:
                currentLayer = getChild(-1040481403);
                gridMenu = (GridMenu) currentLayer.getChild(316926287);
                cardArea = currentLayer.getChild(-537673006);
                MenuList hintList = (MenuList) currentLayer.getChild(860290091);
                // Text 29 and one area colour before the first pick, text 30 and the other colour
                // while a card is held.
                hintList.setTextId(pendingSlot == -1 ? 29 : 30, true);
                if (pendingSlot == -1) {
                    cardArea.setColor(8442096);
                } else {
                    cardArea.setColor(16544);
                }
                hint = gameTypeHints[gameContext.getGameType()];
                // Each unowned slot shows string 39 in place of its item.
                for (int slot = 0; slot < 8; slot++) {
                    if (!gameContext.isOwned(slot)) {
                        gridMenu.setItem(GameScreen.getString(39), slot);
                    }
                }
                CardSprite.setup(gameContext, null);
                cardSprite = CardSprite.create(0, -1, -1);
                cardSprite.phase = 1;
                // cardArea must already be set here, because updateSwing reads its size.
                updateSwing(0);
                refreshCardLabels();
                break;

            case 12:
                host.setSoftKeyIds(0, 3);
                currentLayer = getChild(2021988933);
                rankMenu = (RankMenu) currentLayer.getChild(-2146921549);
                SoundManager.playSound(1, -1);
                break;

            case 13:
                currentLayer = getChild(-119581864);
                // Deadline 2000 ms ahead, which update compares against time through
                // lastFrameTime.
                lastFrameTime = GameScreen.elapsedMs() + 2000;
                break;

            case 14:
                currentLayer = getChild(318985640);
                lastFrameTime = GameScreen.elapsedMs() + 2000;
                break;

            case 15:
                currentLayer = getChild(-1645326376);
                listMenu = (ListMenu) currentLayer.getChild(948629543);
                break;

            default:
                break;
        }
        // The layer sits below a panel of 14 plus the title bar and footer heights, matching the
        // panel drawn in paint, and fills the rest of the screen.
        if (hint != -1) {
            int h = 14 + titleBar.getHeight() + footerImage.getHeight();
            currentLayer.setSize(getWidth(), getHeight() - h);
            currentLayer.setPosition(0, h);
            hintText = GameScreen.getString(hint);
        } else {
            hintText = null;
        }
        // state is set only after the layer is shown, and the cases below then finish set-up with
        // the new widgets in place.
        currentLayer.show();
        state = newState;
        switch (newState) {
            case 7:
                refreshPageLabels();
                break;

            case 8:
                if (gameContext.soundOn) {
                    listMenu.setItem(GameScreen.getString(44), 0);
                } else {
                    listMenu.setItem(GameScreen.getString(45), 0);
                }
                break;

            case 11:
                // Centres the sprite in cardArea and gives the cursor speeds of 16 plus a random
                // amount on each axis, converted to fixed point.
                cardSprite.x = cardArea.getOriginX() + (cardArea.getWidth() >> 1);
                cardSprite.y = cardArea.getOriginY() + (cardArea.getHeight() >> 1);
                // Sets lastTime to now so that the first updateSwing step is measured from this
                // moment.
                lastTime = GameScreen.elapsedMs();
                velocityX = GameScreen.intToFixed(16 + host.nextBelow(48));
                velocityY = GameScreen.intToFixed(16 + host.nextBelow(48));
                break;

            default:
                break;
        }
        toggleChild(currentLayer);
    }

    /**
     * Puts the selected grid index in the sprite, writes three labels as strings 49 to 51 followed
     * by that card's attributes, and loads the characters for that index.
     */
    private void refreshCardLabels() throws IOException {
        int idx = gridMenu.getSelected();
        // The grid index also indexes CardSprite.attributes, so the grid must not have more cells
        // than that table has rows.
        cardSprite.stats[0] = idx;
        MenuList label0 = (MenuList) currentLayer.getChild(-1397310501);
        MenuList label1 = (MenuList) currentLayer.getChild(2046017614);
        MenuList label2 = (MenuList) currentLayer.getChild(2028753173);
        label0.setText(GameScreen.getString(49) + CardSprite.attributes[idx][0], true);
        label1.setText(GameScreen.getString(50) + CardSprite.attributes[idx][1], true);
        label2.setText(GameScreen.getString(51) + CardSprite.attributes[idx][2], true);
        label0.repaint();
        label1.repaint();
        label2.repaint();
        gameContext.loadCharacters(idx, -1);
    }

    /**
     * Moves the cursor square inside cardArea. At an edge the offset is clamped and that axis's
     * velocity flips. The limit of size minus 12 matches the 12-pixel square in paint; for
     * example, a 40-wide area lets x run from 0 to 28.
     */
    private void updateSwing(int time) {
        int dt = GameScreen.fixedMul(66, GameScreen.intToFixed(time - lastTime));
        lastTime = time;
        offsetX += GameScreen.fixedMul(velocityX, dt);
        offsetY += GameScreen.fixedMul(velocityY, dt);
        int maxX = GameScreen.intToFixed(cardArea.getWidth() - 12);
        int maxY = GameScreen.intToFixed(cardArea.getHeight() - 12);
        if (offsetX < 0) {
            offsetX = 0;
            velocityX = -velocityX;
        } else if (offsetX > maxX) {
            offsetX = maxX;
            velocityX = -velocityX;
        }
        if (offsetY < 0) {
            offsetY = 0;
            velocityY = -velocityY;
        } else if (offsetY > maxY) {
            offsetY = maxY;
            velocityY = -velocityY;
        }
        // stats[28] holds the next switch time, renewed every 200 ms. stats[27] alternates
        // between 0 and 1, and stats[34] follows it with 0 or 2, then is set to 1 in the last 100
        // ms before each switch. Example: with stats[28] at 1000, time 950 sets stats[34] to 1,
        // and time 1010 flips both values and moves the deadline to 1210.
        if (time > cardSprite.stats[28]) {
            cardSprite.stats[28] = time + 200;
            if (cardSprite.stats[27] != 0) {
                cardSprite.stats[27] = 0;
                cardSprite.stats[34] = 0;
            } else {
                cardSprite.stats[27] = 1;
                cardSprite.stats[34] = 2;
            }
        } else if (time > cardSprite.stats[28] - 100) {
            cardSprite.stats[34] = 1;
        }
    }

    /**
     * Rebuilds the state 7 page. It resizes three child components to the screen, sets title text
     * 26 for page 0 or 28 for page 1, and fills the two labels from the page's tables.
     */
    private void refreshPageLabels() throws IOException {
        Component labelLeft = currentLayer.getChild(2084453953);
        Component labelMid = currentLayer.getChild(1391319502);
        Component labelRight = currentLayer.getChild(-1332502632);
        labelLeft.setSize(getWidth(), getHeight());
        labelMid.setSize(getWidth(), getHeight());
        labelRight.setSize(getWidth(), getHeight());
        switch (selectedPage) {
            case 0:
                menuItems.setTextId(26, true);
                break;

            case 1:
                menuItems.setTextId(28, true);
                break;

            default:
                break;
        }
        String ids = "";
        String scores = "";
        int idx = selectedPage;
        // Rows are joined with '$'. Example: id 7 with score 120 in first place gives "1) 7$" in
        // ids and "120$" in scores.
        for (int i = 0; i < 5; i++) {
            ids = ids + (i + 1) + ") " + gameContext.topIds[idx][i] + "$";
            scores = scores + gameContext.topScores[idx][i] + "$";
        }
        // Each label is disposed, resized to 80 pixels high, given its new text and shown again.
        topLabel.dispose();
        topLabel.setSize(getWidth(), 80);
        topLabel.setText(ids);
        topLabel.show();
        bottomLabel.dispose();
        bottomLabel.setSize(getWidth(), 80);
        bottomLabel.setText(scores);
        bottomLabel.show();
        labelRight.refresh();
        labelMid.refresh();
        labelLeft.refresh();
        repaint();
    }
}
