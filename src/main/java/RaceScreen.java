/*
 * Runs the race scene: it loads HUD sprites in numbered phases, builds a 7x7 tile board with
 * pickups and up to two cars, then drives each round through a state value where -1 means racing
 * and 0 to 3 are screens shown between rounds. update feeds a clamped race clock into tick, which
 * steps every CardSprite, follows the player car with the camera, moves the track streaks and, in
 * mode 2, ends the round after 120 seconds of race time. Key presses become car commands during a
 * round and advance or leave the banner screens otherwise. readState and writeState save and
 * restore the same field sequence plus the 30x30 cell grid. paint splits the screen into a gauge
 * strip at the bottom and the play field above it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// =============================================================================
//  RaceScreen
// =============================================================================
//
//  The core scene of the game.  This screen owns the 30x30 cell grid, the
//  camera, the cars, the HUD gauges and the animated track background.
//
//  While a round is running the display is split into a HUD panel at the
//  bottom and the play field above it.  Between rounds the screen shows the
//  two drivers and a message label instead.
// =============================================================================

public final class RaceScreen extends Component {

    // -------------------------------------------------------------------------
    //  Layout constants
    // -------------------------------------------------------------------------

    public static final int    colMargin   = GameScreen.intToFixed(16);
    /**
     * Fixed-point scale for rows in layoutRect: y grows by this per unit of column plus row, while
     * colMargin scales x per unit of column minus row.
     */
    public static final int    rowMargin   = GameScreen.intToFixed(8);
    public static final int    panelWidth  = GameScreen.intToFixed(30);
    public static final int    panelHeight = GameScreen.intToFixed(30);

    // -------------------------------------------------------------------------
    //  Mutable runtime fields
    // -------------------------------------------------------------------------

    private GameBase          host;
    /**
     * tick returns early when the new race time equals this, so a zero step never advances the
     * sprites.
     */
    private int               timeMark;     // race time at the last tick
    /**
     * Both clockDelta and paintBetweenRounds measure from this reading of GameScreen.elapsedMs;
     * resumeGame and setState(-1) move it to the current time.
     */
    private int               frameClock;   // system time of the last update
    /**
     * Milliseconds of race time. Only clockDelta grows it, by at most 100 per call, and mode 2
     * compares it with a 120000 limit.
     */
    private int               elapsed;      // accumulated race time
    /**
     * While set, sendCommand drops every command and update neither ticks nor repaints the field.
     */
    private boolean           paused;
    private boolean           walkHeld;     // a walk command is active and not yet released
    private Image             panelImage;
    private FrameImage        signSprite;
    private FrameImage        speedSprite;
    private FrameImage        positionSprite;
    private FrameImage        lapCounterSprite;
    private FrameImage        gearSprite;
    private FrameImage        rankSprite;
    private FrameImage        boostSprite;
    private FrameImage        nitroSprite;
    /**
     * One rectangle reused by paintGaugePanel, paintGauge and the board drawing, so its contents
     * only hold within a single call.
     */
    private Rect              scratchRect = new Rect();
    private Rect              gaugePanel  = new Rect();
    private Rect              fieldPanel  = new Rect();
    /**
     * Set when a gauge has not reached its target or a round starts; update clears it and repaints
     * gaugePanel in the same step.
     */
    private boolean           needsRedraw = false;
    /**
     * Camera offset, not only the shake: placeCamera sets these to the player's position minus
     * half the field plus jitter, and paintScene translates by their negation.
     */
    private int               shakeX, shakeY;
    /**
     * readState, writeState and buildBoard index this as [y][x].
     */
    private CardSprite[][]    cells = new CardSprite[30][30];
    /**
     * In mode 2 this is 1 plus RandomSource.nextBelow(7), picked at round start; the banner screen
     * uses it as the speedSprite frame when there is no opponent.
     */
    private int               rounds;
    private int               shakeUntil;
    /**
     * Grows through addDistance; setState(-1) sets it back to 0, and the mode-2 result compares it
     * with goalDistance.
     */
    private int               distance;
    private int               goalDistance;
    /**
     * -1 selects the diamond board. Any other value indexes the eight rows of loadTrackParams and
     * turns on the streak background and the track name.
     */
    private int               trackIndex;
    /**
     * -1 while racing. onCarOut sets 0 when the player's car is out or the distance goal was
     * missed, and 1 when the opponent is out or the goal was reached. 2 and 3 are the opening
     * banners, with 3 used in mode 2.
     */
    private int               state;
    private int               health;
    private int               power;
    /**
     * Guards the mode-2 time-up block in tick so the bonus and the stop command happen only once
     * per round.
     */
    private boolean           finished;
    /**
     * Displayed fixed-point value of each gauge. paintGaugePanel moves it toward gaugeTargets, and
     * paintGauge turns it into a bar width.
     */
    private int[]             animOffsets = new int[4];
    /**
     * Race time up to which gauge steps have been counted. Each 32 ms that elapsed gets ahead of
     * it adds one step, and Integer.MAX_VALUE parks the animation.
     */
    private int               scrollOffset;
    /**
     * Gauges 0 and 1 belong to the player and grow right from x 32. Gauges 2 and 3 belong to the
     * opponent and have negative widths, so they grow left from x 208.
     */
    private Rect[]            gauges      = new Rect[4];
    private int[]             gaugeColors = new int[4];
    /**
     * Values each gauge moves toward, copied from car stats on every gauge paint; -1 hides the
     * gauge.
     */
    private int[]             gaugeTargets= new int[4];
    private CardSprite        playerCar;    // local player's car
    private CardSprite        opponentCar;  // the other car, if any

    // Track background streaks
    private int[]             stripX;
    /**
     * Fixed-point speed of each streak, scaled by the frame delta in updateStrips.
     */
    private int[]             stripSpeedX;
    private int[]             stripColors;
    /**
     * Streak length in pixels; updateStrips also uses it to wrap a streak fully off-screen.
     */
    private int[]             stripLengths;
    private boolean           verticalStrips; // true = streaks run vertically

    // Message label shown between rounds
    private Label             hud;
    /**
     * True while the open dialog is the pause dialog from onEvent or a key press during a round.
     */
    private boolean           pauseDialog;

    /**
     * Only stores the host. Panels, gauges, strip arrays and hud are set in start, and the sprites
     * in loadStage.
     */
    public RaceScreen(GameBase gameBase) {
        super(gameBase, 0);
        screenId = 1001;
        this.host = gameBase;
    }

    // =========================================================================
    //  Initialisation
    // =========================================================================

    public final void releaseImages() throws IOException {
        // scratchRect and the two panels are set anew, not cleared: start and paint use them.
        panelImage       = null;
        signSprite       = null;
        speedSprite      = null;
        positionSprite   = null;
        lapCounterSprite = null;
        gearSprite       = null;
        boostSprite      = null;
        nitroSprite      = null;
        rankSprite       = null;
        scratchRect      = new Rect();
        gaugePanel       = new Rect();
        fieldPanel       = new Rect();
    }

    /**
     * Clears host and the grid, so no other method of this screen may be called afterward.
     */
    public final void destroy() throws IOException {
        host  = null;
        cells = null;
        CardSprite.releaseAll();
        super.destroy();
    }

    /**
     * Must run before setState or paint: it sizes the panels, creates the gauge rectangles and
     * strip arrays, and looks up hud, which setState disposes first thing.
     */
    public final void start() throws IOException {
        super.start();
        // gaugePanel is the 35-pixel strip at the bottom holding the gauges, and fieldPanel is the
        // play field above it.
        gaugePanel.setBounds(0, getHeight() - 35, getWidth(), 35);
        fieldPanel.setBounds(0, 0, getWidth(), getHeight() - 35);

        // The gauge rectangles are created again on every start.
        gauges[0] = new Rect();
        gauges[1] = new Rect();
        gauges[2] = new Rect();
        gauges[3] = new Rect();
        // The player's bars start at x 32 and are 84 wide: the upper one is 16 tall, the lower one
        // 11.
        gauges[0].setBounds(32,  3,  84, 16);
        gauges[1].setBounds(32,  22, 84, 11);
        // paintGauge flips a negative width, so a full bar covers x 124 to 208 and a partial one
        // keeps its right edge at 208.
        gauges[2].setBounds(208, 3,  -84, 16);
        gauges[3].setBounds(208, 22, -84, 11);

        // Gauges 0 and 2 show stats[2] and share one colour; gauges 1 and 3 show stats[24] in
        // yellow.
        gaugeColors[0] = 5570304;
        gaugeColors[1] = GameScreen.colorYellow;
        gaugeColors[2] = 5570304;
        gaugeColors[3] = GameScreen.colorYellow;

        // loadTrackParams, updateStrips and paintStrips each loop a fixed 32, so this count has to
        // match them.
        int stripCount = 32;
        stripX        = new int[stripCount];
        stripSpeedX   = new int[stripCount];
        stripColors   = new int[stripCount];
        stripLengths  = new int[stripCount];

        // hud is the message label used between rounds; start must have set it before any setState
        // call.
        hud = (Label) getChild(-899348299);
    }

    // =========================================================================
    //  Asset loading
    // =========================================================================

    public final int loadStage(int phase) throws IOException {
        // Called with rising phases and returns a loading percentage; any phase past 7 returns
        // 100. Phase 7 runs CardSprite.setup after every sprite and the panel image exist.
        switch (phase) {
            case 0:
                // Loads the characters of cars 0 and 1 only if no session is running.
                if (!host.saved) {
                    host.loadCharacters(host.getCharacter(0), host.getCharacter(1));
                }
                return 16;
            case 1:
                signSprite  = RandomSource.createFrame(99, 11, -1, -1, 99, 12);
                speedSprite = RandomSource.createFrame(99, 13, -1, -1, 99, 14);
                return 32;
            case 2:
                return 50;
            case 3:
                positionSprite = RandomSource.createFrame(99, 15, -1, -1, 99, 16);
                return 70;
            case 4:
                gearSprite  = RandomSource.createFrame(99, 0, -1, -1, 99, 1);
                boostSprite = RandomSource.createFrame(99, 5, -1, -1, 99, 6);
                nitroSprite = RandomSource.createFrame(99, 7, -1, -1, 99, 8);
                return 80;
            case 5:
                panelImage = GameScreen.getImage(99, 4);
                return 83;
            case 6:
                rankSprite       = RandomSource.createFrame(99, 2, -1, -1, 99, 3);
                lapCounterSprite = RandomSource.createFrame(99, 9, -1, -1, 99, 10);
                return 95;
            case 7:
                // Requests garbage collection right before CardSprite.setup, the last loading
                // step.
                System.gc();
                CardSprite.setup(host, this);
                return 99;
            default:
                return 100;
        }
    }

    // =========================================================================
    //  Race start
    // =========================================================================

    public final void startRace() throws IOException {
        // saved marks a run in progress: loadStage phase 0 then skips reloading the characters,
        // and finishRound clears it again.
        host.saved = true;
        health    = 1000;
        power     = 0;
        // Rounds start with health 1000, power 0 and a goal of 3000.
        goalDistance = 3000;
        // buildBoard ends in state -1 and paused. The banner state set below then waits for a fire
        // key, whose setState(-1) unpauses the round.
        buildBoard();
        if (host.getMode() == 2) {
            rounds = 1 + RandomSource.nextBelow(7);
            setState(3);
        } else {
            setState(2);
        }
    }

    // =========================================================================
    //  State save / restore  (RMS checkpoint)
    // =========================================================================

    public final void readState(DataInputStream stream) throws IOException {
        // Reads in exactly the order writeState writes, so a change to one must be made in the
        // other.
        elapsed      = stream.readInt();
        rounds       = stream.readInt();
        goalDistance = stream.readInt();
        distance     = stream.readInt();
        trackIndex   = stream.readInt();
        state        = stream.readInt();
        health       = stream.readInt();
        power        = stream.readInt();
        finished     = stream.readBoolean();
        // The sprite records come between the scalar fields and the grid, as in writeState.
        CardSprite.readThings(stream);
        // Track colours and streaks are not stored. loadTrackParams rebuilds them from trackIndex
        // with fresh random speeds and lengths.
        if (trackIndex != -1) {
            loadTrackParams();
        }
        for (int y = 0; y < 30; ++y) {
            for (int x = 0; x < 30; ++x) {
                int id;
                // -1 marks an empty cell, the same value writeState writes for null.
                if ((id = stream.readInt()) != -1) {
                    cells[y][x] = CardSprite.fromId(id);
                } else {
                    cells[y][x] = null;
                }
            }
        }
        // The car references are not saved, so both are looked up again in the restored sprite
        // list.
        playerCar = opponentCar = null;
        // The player is the kind-0 car whose index stats[22] has owner 1; any other kind-0 car is
        // the opponent. The loop stops once both are found.
        for (CardSprite car = CardSprite.getFirst(0); car != null; car = car.getNext(0)) {
            if (car.kind == 0) {
                int slot = car.stats[22];
                if (host.getOwner(slot) == 1) {
                    playerCar = car;
                    if (opponentCar != null) break;
                } else {
                    opponentCar = car;
                    if (playerCar != null) break;
                }
            }
        }
        // setState(-1) starts a fresh round; the restored clock, distance, track and finish stay.
        int time = elapsed, covered = distance, track = trackIndex;
        boolean done = finished;
        // For states 0 to 3 this rebuilds the background, soft keys and result label from the
        // restored state.
        setState(state);
        elapsed = time; distance = covered; trackIndex = track; finished = done;
        // shakeUntil is compared with race time, so it is cleared. The pause and the held walk are
        // cleared so play resumes with no stale command.
        shakeUntil   = 0;
        needsRedraw  = true;
        paused       = false;
        walkHeld     = false;
        // The gauges restart from zero and animate up to the restored car stats.
        animOffsets[0] = 0;
        animOffsets[1] = 0;
        animOffsets[2] = 0;
        animOffsets[3] = 0;
        scrollOffset = 0;
        // frameClock is set to now, so the first clockDelta counts only the time since loading.
        // timeMark equal to elapsed makes the first tick measure from the restored race time.
        frameClock   = GameScreen.elapsedMs();
        timeMark     = elapsed;
    }

    /**
     * Writes 8 ints and a boolean, then the sprite records, then 900 cell entries row by row, with
     * -1 for an empty cell.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(elapsed);
        stream.writeInt(rounds);
        stream.writeInt(goalDistance);
        stream.writeInt(distance);
        stream.writeInt(trackIndex);
        stream.writeInt(state);
        stream.writeInt(health);
        stream.writeInt(power);
        stream.writeBoolean(finished);
        CardSprite.writeThings(stream);
        for (int y = 0; y < 30; ++y) {
            for (int x = 0; x < 30; ++x) {
                if (cells[y][x] != null) {
                    stream.writeInt(cells[y][x].id);
                } else {
                    stream.writeInt(-1);
                }
            }
        }
    }

    // =========================================================================
    //  Lifecycle callbacks
    // =========================================================================

    public final boolean onEvent(int event) throws IOException {
        // Returns true for every event. Event 0 resumes and 1 pauses. Event 3 pauses and opens the
        // pause dialog, but only when this screen is the current layer. Event 4 resumes only in
        // that case.
        switch (event) {
            case 0:
                resumeGame();
                break;
            case 1:
                pauseGame();
                break;
            case 3:
                pauseGame();
                if (RandomSource.getCurrentLayer() == this) {
                    pauseDialog = true;
                    Navigator.navigate(this, 8, -1, 6, 7);
                }
                break;
            case 4:
                if (this == RandomSource.getCurrentLayer()) {
                    resumeGame();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Which answer returns to screen 1 depends on pauseDialog, set by whichever navigation opened
     * the dialog.
     */
    public final boolean onNavigate(int answer) throws IOException {
        switch (answer) {
            case 7000:
                // Answer 7000 leaves only from the dialog opened in a banner state.
                if (pauseDialog) {
                    break;
                }
                host.goTo(1);
                break;
            case 7001:
                if (pauseDialog) {
                    host.goTo(1);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Button 4194304 leaves the screen. During a round (state -1) pauseDialog is set, so answer
     * 7001 later returns to screen 1. In the banner states pauseDialog is cleared and answer 7000
     * does so instead. In state 0 the button does nothing.
     */
    public final boolean onKeyPressed(int packedCommands, int singleButton) throws IOException {
        if (singleButton == 4194304) {
            if (state != 0) {
                if (state == -1) {
                    pauseDialog = true;
                    Navigator.navigate(this, 8, -1, 6, 7);
                } else {
                    pauseDialog = false;
                    Navigator.navigate(this, 56, -1, -1, -1);
                }
            }
        } else if (state != -1) {
            // Between rounds, 16384 and 32768 scroll the message label, and 65536 or 2097152 move
            // on from the current banner.
            switch (singleButton) {
                case 16384:
                    hud.scrollUp();
                    break;
                case 32768:
                    hud.scrollDown();
                    break;
                case 65536:
                case 2097152:
                    switch (state) {
                        // After a loss, mode 2 with more than one car still goes to the next
                        // round; otherwise the run ends through finishRound.
                        case 0:
                            if (host.getMode() == 2 && host.getCarCount() > 1) {
                                setState(-1);
                                nextRound();
                            } else {
                                finishRound();
                            }
                            break;
                        // After a win, modes 0 and 2 go on to nextRound and any other mode ends
                        // the run.
                        case 1:
                            if (host.getMode() == 0 || host.getMode() == 2) {
                                setState(-1);
                                nextRound();
                            } else {
                                finishRound();
                            }
                            break;
                        // The opening banners only start play: setState(-1) resets the round
                        // values and unpauses.
                        case 2:
                        case 3:
                            setState(-1);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // During a round, bit 2 of packedCommands wins and sends command 6. Otherwise 4096
            // maps to 4, 8192 to 2, 16384 to 1, 32768 to 3, and either fire key to 5.
            int command = -1;
            if ((packedCommands & 2) != 0) {
                command = 6;
            } else {
                switch (singleButton) {
                    case 4096:
                        command = 4;
                        break;
                    case 8192:
                        command = 2;
                        break;
                    case 16384:
                        command = 1;
                        break;
                    case 32768:
                        command = 3;
                        break;
                    case 65536:
                    case 2097152:
                        command = 5;
                        break;
                    default:
                        break;
                }
            }
            if (command != -1) {
                // sendCommand still drops the command while paused or when either car is out.
                sendCommand(getPlayerCar(), command, true);
            }
        }
        return true;
    }

    /**
     * Releasing any of the four direction buttons sends command 0 and clears walkHeld in every
     * state. sendCommand then drops the stop while paused or when the player's stats[5] is above
     * 1.
     */
    public final boolean onKeyReleased(int singleButton) throws IOException {
        switch (singleButton) {
            case 4096:
            case 8192:
            case 16384:
            case 32768:
                sendCommand(getPlayerCar(), 0, false);
                walkHeld = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Checks run in order: nothing while paused or for a negative index, and nothing when the
     * car's own stats[1] is zero or less. The other car is picked by comparing with the opponent,
     * and its stats[1] at zero or less also blocks the command.
     */
    private void sendCommand(CardSprite car, int commandIndex, boolean active) throws IOException {
        if (paused) {
            return;
        }
        if (commandIndex < 0) {
            return;
        }
        if (car.stats[1] <= 0) {
            return;
        }
        CardSprite target;
        if (car == getOpponentCar()) {
            target = getPlayerCar();
        } else {
            target = getOpponentCar();
        }
        // With no opponent the target is null, so only the car's own checks apply.
        if (target != null && target.stats[1] <= 0) {
            return;
        }
        // Commands sent with active false, such as the stop on release, are dropped while the
        // car's stats[5] is above 1.
        if (!active && car.stats[5] > 1) {
            return;
        }
        // Walk commands 1 to 4 from the player mark walkHeld, so a key release or a pause can
        // later send command 0 to stop the walk.
        if (car == getPlayerCar()) {
            switch (commandIndex) {
                case 1:
                case 2:
                case 3:
                case 4:
                    walkHeld = true;
                    break;
                default:
                    break;
            }
        }
        car.issueCommand(commandIndex);
    }

    /**
     * A score above topScores[mode][4] leads to screen 12, any other score to screen 1. Mode 0,
     * and mode 2 with two cars, use row 0; mode 2 with any other count uses row 1. Other modes
     * always go to screen 1.
     */
    private void finishRound() throws IOException {
        // With saved cleared, the next loadStage phase 0 loads the characters again.
        host.saved = false;
        int total = host.getScore();
        int mode = -1;
        if (host.getMode() == 0) {
            mode = 0;
        } else if (host.getMode() == 2) {
            if (host.getCarCount() == 2) {
                mode = 0;
            } else {
                mode = 1;
            }
        }
        // Index 4 is the fifth entry of the chosen row; a score equal to it does not lead to
        // screen 12.
        if (mode != -1 && total > host.topScores[mode][4]) {
            host.goTo(12);
            return;
        }
        host.goTo(1);
    }

    /**
     * Carries the player's stats[1] and stats[23] into the next round. In mode 2 the goal grows by
     * 500 per round, for example from 3000 to 3500. Otherwise the step goes through the opponents;
     * reaching step 8 ends the run, and each even step switches to mode 2.
     */
    private void nextRound() throws IOException {
        CardSprite car = getPlayerCar();
        // Read from the old car before buildBoard replaces it; buildBoard feeds them back through
        // changeHealth and changePower.
        health    = car.stats[1];
        power     = car.stats[23];
        if (host.getMode() == 2) {
            goalDistance += 500;
            // With more than one car, mode 2 hands over to mode 0 for the next round.
            if (host.getCarCount() > 1) {
                host.setMode(0);
            }
        } else {
            int step = host.getStep();
            int slot = host.getOpponent(step);
            if (!host.isOwned(slot)) {
                host.unlock(slot);
            }
            step++;
            // Step 8 ends the run through finishRound before any new board is built.
            if (step == 8) {
                finishRound();
                return;
            }
            slot = host.getOpponent(step);
            host.setCharacter(1, slot);
            host.setStep(step);
            // Steps 2, 4 and 6 switch to mode 2, so the round after them runs against the 120000
            // ms limit in tick.
            if ((step & 1) == 0) {
                host.setMode(2);
            }
        }
        // Characters 0 and 1 are reloaded for the new pairing before the board is rebuilt around
        // them.
        host.loadCharacters(host.getCharacter(0), host.getCharacter(1));
        buildBoard();
        tick(0);
        // As in startRace, the new round opens on banner 3 in mode 2, with a new rounds value, or
        // on banner 2 otherwise.
        if (host.getMode() == 2) {
            rounds = 1 + RandomSource.nextBelow(7);
            setState(3);
        } else {
            setState(2);
        }
    }

    /**
     * A null car comes from the mode-2 time-up: state 1 if distance reached goalDistance, else 0.
     * For a real car: the opponent going out while the player's stats[1] is not 0 gives state 1
     * and stops the player with command 0. Any other non-player car is ignored while the player
     * lives. The player going out, or any car once the player's stats[1] is 0, gives state 0.
     */
    public final void onCarOut(CardSprite car) throws IOException {
        CardSprite player   = getPlayerCar();
        CardSprite opponent = getOpponentCar();
        if (car == null) {
            if (distance >= goalDistance) {
                setState(1);
            } else {
                setState(0);
            }
            repaint();
            return;
        }
        if (car != player && player.stats[1] != 0) {
            if (car == opponent) {
                setState(1);
                repaint();
                player.issueCommand(0);
            }
            return;
        }
        setState(0);
        repaint();
    }

    // =========================================================================
    //  Frame, painting
    // =========================================================================

    public final void paint(GameGraphics gfx) {
        // The outer save/restore undoes the clip of the whole paint. The inner pair keeps
        // paintGaugePanel's clip from reaching paintScene.
        gfx.translate(getOriginX(), getOriginY());
        // Outside a round the whole area shows the screen between rounds, with no panel clipping.
        if (state != -1) {
            paintBetweenRounds(gfx);
        } else {
            gfx.save();
            gfx.save();
            // Each panel draws only when clipRect returns true, with the origin moved to the
            // panel's corner and moved back afterward.
            if (gfx.clipRect(gaugePanel)) {
                gfx.translate(gaugePanel.x, gaugePanel.y);
                paintGaugePanel(gfx);
                gfx.translate(-gaugePanel.x, -gaugePanel.y);
            }
            gfx.restore();
            if (gfx.clipRect(fieldPanel)) {
                gfx.translate(fieldPanel.x, fieldPanel.y);
                paintScene(gfx);
                gfx.translate(-fieldPanel.x, -fieldPanel.y);
            }
            gfx.restore();
        }
        gfx.translate(-getOriginX(), -getOriginY());
    }

    /**
     * The player's portrait goes at a quarter of the width and the opponent's at three quarters,
     * or a speedSprite icon when there is no opponent. Both sit at mid-height with their labels 32
     * pixels lower. Each car's x, y and scale are borrowed for drawPortrait and then restored, so
     * its board position is untouched.
     */
    private void paintBetweenRounds(GameGraphics gfx) {
        host.drawBackground(gfx, true);
        // Milliseconds since frameClock, used only for the blink: bit 9 flips every 512 ms, so the
        // state-2 banner shows for 512 ms and hides for 512 ms.
        int frameDelta = GameScreen.elapsedMs() - frameClock;
        CardSprite driver = getPlayerCar();
        int savedX     = driver.x;
        int savedY     = driver.y;
        int savedScale = driver.scale;
        int cx     = getWidth() >> 2;
        int labelY = getHeight() >> 1;
        driver.x     = cx;
        driver.y     = labelY;
        driver.scale = 1;
        driver.drawPortrait(gfx);
        driver.x     = savedX;
        driver.y     = savedY;
        driver.scale = savedScale;
        String name  = GameScreen.getString(31 + driver.stats[0]);
        Font label = RandomSource.getFont(1);
        int labelX = cx - (label.stringWidth(name) >> 1);
        labelY += 32;
        gfx.drawString(label, name, 16069164, labelX, labelY);

        CardSprite opponent = getOpponentCar();
        // For a width of 240, the player's centre is x 60 and this one is x 180.
        cx     = (getWidth() >> 1) + (getWidth() >> 2);
        labelY = getHeight() >> 1;
        if (opponent != null) {
            int otherX     = opponent.x;
            int otherY     = opponent.y;
            int otherScale = opponent.scale;
            opponent.x     = cx;
            opponent.y     = labelY;
            opponent.scale = 2;
            opponent.drawPortrait(gfx);
            opponent.x     = otherX;
            opponent.y     = otherY;
            opponent.scale = otherScale;
        } else {
            // Frame 0 in state 1, and frame rounds in every other state.
            if (state == 3) {
                speedSprite.setFrame(rounds);
            } else if (state == 1) {
                speedSprite.setFrame(0);
            } else {
                speedSprite.setFrame(rounds);
            }
            Rect icon = speedSprite.getFrameBounds();
            // The icon is centred on cx with its bottom 48 pixels below mid-height.
            speedSprite.draw(gfx, cx - (icon.width >> 1), labelY - (icon.height - 48));
        }
        label = RandomSource.getFont(1);
        if (opponent != null) {
            name = GameScreen.getString(31 + opponent.stats[0]);
        } else {
            name = GameScreen.getString(64);
        }
        labelX = cx - (label.stringWidth(name) >> 1);
        labelY += 32;
        gfx.drawString(label, name, 3678975, labelX, labelY);

        name = GameScreen.getString(27);
        label = RandomSource.getFont(1);
        int labelW = label.stringWidth(name);
        gfx.drawString(label, name, GameScreen.colorWhite, (getWidth() - labelW) >> 1, (getHeight() - label.getHeight()) >> 1);

        // States 2 and 3 draw banner string 60 plus state near the top. States 0 and 1 draw the
        // hud label holding the result message instead.
        if (state != 1 && state != 0) {
            boolean on = true;
            label = RandomSource.getFont(1);
            name = GameScreen.getString(60 + state);
            if (state == 2) {
                // blink the banner
                on = ((frameDelta >> 9) & 1) == 0;
            }
            labelW = label.stringWidth(name);
            cx = (getWidth() - labelW) >> 1;
            labelY = getHeight() - (label.getHeight() << 1);
            if (on) {
                gfx.drawString(label, name, GameScreen.colorWhite, cx, 10);
            }
            if (host.getMode() == 0) {
                // Mode 0 adds string 91 with the step counted from 1, so step 0 shows 1.
                String step = GameScreen.getString(91) + (host.getStep() + 1);
                labelW = label.stringWidth(step);
                gfx.drawString(label, step, GameScreen.colorWhite, (getWidth() - labelW) >> 1, labelY + label.getHeight());
            }
        } else {
            hud.paint(gfx);
        }
    }

    /**
     * Draws the panel image, the four gauges and the car icons. With no opponent it draws the
     * countdown and the remaining distance on a filled right half instead.
     */
    private void paintGaugePanel(GameGraphics gfx) {
        int scrollAmount = 0;
        int tick = this.elapsed;
        // Turns race time past scrollOffset into an animation amount of 1312 fixed-point units per
        // 32 ms. For example, 100 ms past it loops 4 times, gives 5248 and moves scrollOffset 128
        // ahead. A full gauge of 65536 takes about 50 steps, about 1.6 seconds.
        while (tick > scrollOffset) {
            scrollOffset += 32;
            scrollAmount += 1312;
        }
        CardSprite localCar = getPlayerCar();
        CardSprite otherCar;
        // Without an opponent the right half gets a solid fill, and the panel image is clipped to
        // the left half.
        if ((otherCar = getOpponentCar()) == null) {
            scratchRect.setBounds(gaugePanel.width >> 1, 0, gaugePanel.width >> 1, gaugePanel.height);
            gfx.fillRect(scratchRect, 3678975);
            scratchRect.x = 0;
            gfx.save();
            gfx.clipRect(scratchRect);
        }
        gfx.drawImage(panelImage, 0, 0);
        if (otherCar == null) {
            gfx.restore();
        }
        // The targets are the player's stats[2] and stats[24], and the same stats of the opponent
        // when one exists.
        gaugeTargets[0] = localCar.stats[2];
        gaugeTargets[1] = localCar.stats[24];
        if (otherCar != null) {
            gaugeTargets[2] = otherCar.stats[2];
            gaugeTargets[3] = otherCar.stats[24];
        } else {
            gaugeTargets[2] = -1;
            gaugeTargets[3] = -1;
        }
        for (int i = 0; i < 4; ++i) {
            int target;
            if ((target = gaugeTargets[i]) >= 0) {
                // Moves toward the target by scrollAmount without overshooting. When scrollAmount
                // is 0 this frame, the value holds but needsRedraw keeps the repaints coming.
                if (target != animOffsets[i]) {
                    if (scrollAmount > 0) {
                        if (animOffsets[i] < target) {
                            animOffsets[i] += scrollAmount;
                            if (animOffsets[i] > target) {
                                animOffsets[i] = target;
                            }
                        } else {
                            animOffsets[i] -= scrollAmount;
                            if (animOffsets[i] < target) {
                                animOffsets[i] = target;
                            }
                        }
                    }
                    // Set from inside paint; update() reads it on the next frame and repaints
                    // gaugePanel, so the gauges keep redrawing until they settle.
                    needsRedraw = true;
                }
                paintGauge(gfx, gauges[i], gaugeColors[i], animOffsets[i]);
            }
        }
        // Once every gauge has reached its target, scrollOffset is parked at Integer.MAX_VALUE and
        // the loop above stops running. Only animateGauges or a state reset restarts the gauge
        // animation.
        if (!needsRedraw) {
            scrollOffset = Integer.MAX_VALUE;
        }
        FrameImage icon;
        // The car's icon is frame 29 plus stats[36] of the frame set chosen by stats[22].
        icon = host.getCarFrame(localCar.stats[22]);
        icon.setFrame(29 + localCar.stats[36]);
        icon.draw(gfx, 0, 0);
        if (otherCar != null) {
            icon = host.getCarFrame(otherCar.stats[22]);
            icon.setFrame(29 + otherCar.stats[36]);
            // The opponent's icon aligns with the right edge. With an opponent, no timer or
            // distance is drawn.
            icon.draw(gfx, getWidth() - icon.getFrameBounds().width, 0);
            return;
        }
        // Countdown from 120 seconds, clamped at zero. For example, elapsed 75500 leaves 44500 ms,
        // shown after string 94 as 0:44.
        int remainingMs = Math.max(0, 120000 - elapsed);
        int minutes = remainingMs / 60000;
        int seconds = remainingMs % 60000 / 1000;
        String timeStr = GameScreen.getString(94) + minutes + ":";
        // Seconds below 10 get a leading zero, so 65 seconds left shows 1:05.
        if (seconds < 10) {
            timeStr += "0";
        }
        timeStr += seconds;
        Font timerFont = host.getFont(0);
        // The text centres at three quarters of the panel width, the middle of the filled right
        // half.
        int textX   = (gaugePanel.width >> 1) + (gaugePanel.width >> 2);
        int textY   = (gaugePanel.height >> 1) + 2;
        int baseY   = textY - timerFont.getHeight();
        gfx.drawString(timerFont, timeStr, 14869218, textX - (timerFont.stringWidth(timeStr) >> 1), baseY + 3);
        // Remaining distance to the goal, clamped at zero once the goal is passed.
        int distanceMeters = Math.max(0, goalDistance - distance);
        String distStr = GameScreen.getString(95) + distanceMeters;
        int distX = (gaugePanel.width >> 1) + (gaugePanel.width >> 2);
        gfx.drawString(timerFont, distStr, 14869218, distX - (timerFont.stringWidth(distStr) >> 1), baseY + timerFont.getHeight() - 3);
    }

    /**
     * animValue is a fixed-point fraction: 65536 or more fills the full width, 0 draws nothing,
     * and values between scale the width and round up. For example, 32768 on width 84 gives 42. On
     * width -84 it gives -42, which the flip below turns into x 166 and width 42 for gauge 2.
     */
    private void paintGauge(GameGraphics gfx, Rect gaugeRect, int color, int animValue) {
        int barHeight = gaugeRect.height;
        int barWidth;
        if (animValue < 65536) {
            if (animValue == 0) {
                return;
            }
            barWidth = GameScreen.fixedCeil(GameScreen.fixedMul(GameScreen.intToFixed(gaugeRect.width), animValue));
        } else {
            barWidth = gaugeRect.width;
        }
        scratchRect.setBounds(gaugeRect.x, gaugeRect.y, barWidth, barHeight);
        if (scratchRect.width < 0) {
            scratchRect.x += scratchRect.width;
            scratchRect.width = -scratchRect.width;
        }
        gfx.fillRect(scratchRect, color);
    }

    /**
     * Needs trackIndex in 0 to 7 and the strip arrays created by start. It sets the background
     * through the host and gives every streak new random values.
     */
    private void loadTrackParams() {
        // per track: vertical flag, two background colours, speed range, streak colour (twice), length range
        int[][] colorSets = new int[][]{
                {1, 4219008, 1110016, 262144, 67108864, 15790080, 15790080, 8, 64},
                {0, 15761408, 15790080, 262144, 33554432, 15790080, 15790080, 7, 64},
                {0, 15790080, 8392912, 262144, 16777216, 15790080, 15790080, 6, 64},
                {1, 0, 15757312, 262144, 8388608, 15790080, 15790080, 5, 64},
                {1, 5242880, 15728640, 262144, 8388608, 4194304, 4194304, 4, 64},
                {0, 6303760, 13680736, 262144, 16777216, 13614943, 13614943, 3, 64},
                {0, 0, 16777215, 262144, 33554432, 10855845, 10855845, 2, 64},
                {0, 8388848, 16777215, 262144, 67108864, 11583728, 11583728, 1, 64}};
        // Rows are indexed by trackIndex, so any value other than -1 must be 0 to 7.
        int[] trackParams = colorSets[trackIndex];
        verticalStrips = trackParams[0] == 1;
        host.setBackground(trackParams[1], trackParams[2], verticalStrips);
        int speedMin    = trackParams[3];
        // For track 0, speeds start at 262144 plus a random amount below 67108864 minus 262144,
        // and lengths are 8 plus a random amount below 56.
        int speedRange  = trackParams[4] - trackParams[3];
        int lengthMin   = trackParams[7];
        int lengthRange = trackParams[8] - trackParams[7];
        for (int j = 0; j < 32; ++j) {
            stripX[j]        = 0;
            // Every streak restarts at position 0 with the row's streak colour from column 5.
            stripSpeedX[j]   = speedMin + host.nextRandomBelow(speedRange);
            stripColors[j]   = trackParams[5];
            stripLengths[j]  = lengthMin + host.nextRandomBelow(lengthRange);
        }
    }

    /**
     * Each streak moves by its speed times the fixed-point frame delta. Past the edge (height when
     * vertical, width otherwise) it jumps back by the edge plus its length, so it comes back in
     * from just before 0, fully hidden.
     */
    private void updateStrips(int frameDeltaFixed) {
        int maxX;
        if (verticalStrips) {
            maxX = GameScreen.intToFixed(getHeight());
        } else {
            maxX = GameScreen.intToFixed(getWidth());
        }
        for (int j = 0; j < 32; ++j) {
            stripX[j] += GameScreen.fixedMul(stripSpeedX[j], frameDeltaFixed);
            if (stripX[j] > maxX) {
                stripX[j] -= maxX + GameScreen.intToFixed(stripLengths[j]);
            }
        }
    }

    /**
     * Vertical streaks take columns from x 24 in steps of 4 pixels, horizontal ones rows from y 40
     * in steps of 4. Each position is the fixed-point stripX rounded up.
     */
    private void paintStrips(GameGraphics gfx) {
        host.drawBackground(gfx, verticalStrips);
        if (verticalStrips) {
            int startX = 24;
            for (int j = 0; j < 32; ++j) {
                int stripStart = GameScreen.fixedCeil(stripX[j]);
                gfx.drawLine(startX, stripStart, startX, stripStart + stripLengths[j], stripColors[j]);
                startX += 4;
            }
        } else {
            int stripY = 40;
            for (int j = 0; j < 32; ++j) {
                int stripStart = GameScreen.fixedCeil(stripX[j]);
                gfx.drawLine(stripStart, stripY, stripStart + stripLengths[j], stripY, stripColors[j]);
                stripY += 4;
            }
        }
    }

    /**
     * Streaks, when a track is set, draw in field coordinates. Then the view shifts by the camera
     * offset for the diamond board, drawn only without a track, and for every sprite. It shifts
     * back for the fixed overlays: power-up icons at the top left, the centred track name and the
     * six-digit score at the top right.
     */
    private void paintScene(GameGraphics gfx) {
        if (trackIndex != -1) {
            paintStrips(gfx);
        }
        gfx.translate(-shakeX, -shakeY);
        if (trackIndex == -1) {
            // diamond-shaped board: rows grow by two tiles up to the middle row, then shrink
            int rowLength = 3;
            gfx.fillRect(null, GameScreen.colorWhite);
            // computeBounds(1, 1) gives x 240 and y 16, so the first row is centred on x 176 at y
            // 16.
            computeBounds(1, 1, scratchRect);
            int holeX = scratchRect.x - 64;
            int holeY = scratchRect.y;
            scratchRect.width  = 64;
            scratchRect.height = 32;
            // Seven rows of 3, 5, 7, 9, 7, 5 and 3 tiles, each 128 wide, centred on holeX and 64
            // pixels apart vertically.
            for (int row = 0; row < 7; ++row) {
                int tileX = holeX - 128 * (rowLength >> 1);
                int tileY = holeY;
                for (int col = 0; col < rowLength; ++col) {
                    // The first tile of each row except the middle one draws through a 64x32 clip
                    // over its right half, the lower quarter in the upper rows. Then frame 3
                    // (upper rows) or 2 (lower rows) draws twice, the second copy 32 pixels lower
                    // and 64 pixels to the side.
                    if (col == 0) {
                        if (row != 3) {
                            scratchRect.x = tileX + 64;
                            scratchRect.y = tileY;
                            if (row < 3) {
                                scratchRect.y += 32;
                            }
                            gfx.save();
                            if (gfx.clipRect(scratchRect)) {
                                signSprite.setFrame(4);
                                signSprite.draw(gfx, tileX, tileY);
                            }
                            gfx.restore();
                            if (row < 3) {
                                scratchRect.y -= 32;
                                signSprite.setFrame(3);
                            } else {
                                scratchRect.x -= 64;
                                --scratchRect.y;
                                signSprite.setFrame(2);
                            }
                            signSprite.draw(gfx, scratchRect.x, scratchRect.y);
                            scratchRect.y += 32;
                            if (row < 3) {
                                scratchRect.x -= 64;
                            } else {
                                scratchRect.x += 64;
                            }
                            signSprite.draw(gfx, scratchRect.x, scratchRect.y);
                        }
                    } else if (col == rowLength - 1) {
                        if (row != 3) {
                            scratchRect.x = tileX;
                            scratchRect.y = tileY;
                            if (row < 3) {
                                scratchRect.y += 32;
                            }
                            gfx.save();
                            if (gfx.clipRect(scratchRect)) {
                                signSprite.setFrame(4);
                                signSprite.draw(gfx, tileX, tileY);
                            }
                            gfx.restore();
                            if (row < 3) {
                                scratchRect.y -= 32;
                                signSprite.setFrame(0);
                            } else {
                                scratchRect.x += 64;
                                --scratchRect.y;
                                signSprite.setFrame(1);
                            }
                            signSprite.draw(gfx, scratchRect.x, scratchRect.y);
                            scratchRect.y += 32;
                            if (row < 3) {
                                scratchRect.x += 64;
                            } else {
                                scratchRect.x -= 64;
                            }
                            signSprite.draw(gfx, scratchRect.x, scratchRect.y);
                        }
                    } else {
                        // Inner tiles draw frame 4 unclipped. The two end tiles of the middle row
                        // draw nothing.
                        signSprite.setFrame(4);
                        signSprite.draw(gfx, tileX, tileY);
                    }
                    tileX += 128;
                }
                if (row < 3) {
                    rowLength += 2;
                } else {
                    rowLength -= 2;
                }
                holeY += 64;
            }
        }
        // Sprites draw in the order of CardSprite's list 1, in camera-shifted coordinates.
        for (CardSprite sprite = CardSprite.getFirstDrawn(1); sprite != null; sprite = sprite.getNextDrawn(1)) {
            sprite.drawOnBoard(gfx);
        }
        gfx.translate(shakeX, shakeY);
        CardSprite car = getPlayerCar();
        int iconX = 1;
        // stats[33] is a bit set: bits 1, 2 and 4 show gear frames 5, 6 and 7 left to right from x
        // 1. Bit 8 is skipped by continue and does not move iconX.
        int powerUps = car.stats[33];
        for (int i = 0; i < 4; ++i) {
            int bit = 1 << i;
            if ((powerUps & bit) != 0) {
                switch (bit) {
                    case 1:
                        gearSprite.setFrame(5);
                        break;
                    case 2:
                        gearSprite.setFrame(6);
                        break;
                    case 4:
                        gearSprite.setFrame(7);
                        break;
                    case 8:
                        continue;
                    default:
                        break;
                }
                Rect frame = gearSprite.getFrameBounds();
                // Subtracting the frame's own x and y places its visible box exactly at the icon
                // position.
                gearSprite.draw(gfx, iconX - frame.x, 1 - frame.y);
                iconX += frame.width + 2;
            }
        }
        if (trackIndex != -1) {
            String name = GameScreen.getString(83 + trackIndex);
            Font label = RandomSource.getFont(1);
            int labelH = label.getHeight();
            int labelW = label.stringWidth(name);
            gfx.drawStyledString(label, name, 2, GameScreen.colorWhite, 0, (fieldPanel.width - labelW) >> 1, (fieldPanel.height - labelH) >> 1);
        }
        // Six digits drawn right to left from the right edge, one frame per digit. For example,
        // 1234 shows 001234, and a score of a million or more shows only its last six digits.
        int score = host.getScore();
        int right = getWidth() - 1;
        for (int i = 0; i < 6; ++i) {
            int digit = score % 10;
            score /= 10;
            lapCounterSprite.setFrame(digit);
            right -= lapCounterSprite.getWidth();
            lapCounterSprite.draw(gfx, right, 1);
        }
    }

    // =========================================================================
    //  Layout utilities
    // =========================================================================

    private static void computeBounds(int col, int row, Rect outRect) {
        // Grid cell to screen position: x moves 16 per unit of column minus row around 240, and y
        // moves 8 per unit of column plus row. For example, (3, 1) gives x 272 and y 32.
        int diff = col - row;
        int sum  = col + row;
        outRect.x = diff * 16 + 240;
        outRect.y = sum * 8;
    }

    /**
     * Fixed-point form of computeBounds with height: x is 240 plus colMargin per unit of column
     * minus row, and y is rowMargin per unit of column plus row minus 7 per unit of height, each
     * rounded up.
     */
    public static void layoutRect(int col, int row, int height, Rect out) {
        int diff = col - row;
        int sum  = col + row;
        int h    = GameScreen.intToFixed(7);
        out.x = GameScreen.fixedCeil(GameScreen.fixedMul(diff, colMargin)) + 240;
        out.y = GameScreen.fixedCeil(GameScreen.fixedMul(sum, rowMargin) - GameScreen.fixedMul(height, h));
    }

    // =========================================================================
    //  Track setup
    // =========================================================================

    private void buildBoard() throws IOException {
        // Mode 2 places only car 0, so that round has no opponent.
        CardSprite.resetBoard();
        int total = host.getCarCount();
        if (host.getMode() == 2) {
            total = 1;
        }
        for (int j = 0; j < 30; ++j) {
            for (int i = 0; i < 30; ++i) {
                cells[j][i] = null;
            }
        }
        int gridCol = 0;
        int gridRow = 0;
        int i;
        // 49 tiles filled row by row across 7 columns; for example, i = 10 goes to column 3, row
        // 1. The flag passed is true outside mode 2.
        for (i = 0; i < 49; ++i) {
            CardSprite.placeTile(gridCol, gridRow, host.getMode() != 2);
            if (++gridCol >= 7) {
                gridCol = 0;
                gridRow++;
            }
        }
        // Twelve pickups are spawned after all tiles exist.
        for (i = 0; i < 12; ++i) {
            CardSprite.spawnPickup();
        }
        playerCar = opponentCar = null;
        for (i = 0; i < total; ++i) {
            int gcol;
            int grow;
            // Car 0 starts at grid position 4,4 and car 1 at 20,20.
            if (i == 0) {
                gcol = 4;
                grow = 4;
            } else {
                gcol = 20;
                grow = 20;
            }
            CardSprite car = CardSprite.createCar(i, gcol, grow);
            // The local car starts with stats[1] and stats[23] cleared, then takes the health and
            // power carried over from the previous round by nextRound.
            if (host.getOwner(i) == 1) {
                playerCar = car;
                car.stats[1]  = 0;
                car.stats[23] = 0;
                car.changeHealth(health, 0);
                car.changePower(power, 0);
            } else {
                opponentCar = car;
            }
        }
        // Leaves the board in state -1 but paused. Callers then set a banner state, and play
        // starts when setState(-1) unpauses.
        setState(-1);
        pauseGame();
    }

    /**
     * During an unpaused round, dt goes to clockDelta as the current clock value and is compared
     * with frameClock, which holds GameScreen.elapsedMs readings. Outside a round the whole screen
     * repaints on every update, which keeps the blinking banner moving.
     */
    public final void update(int dt) throws IOException {
        if (state == -1) {
            if (!paused) {
                tick(clockDelta(dt));
                repaint(fieldPanel);
                if (needsRedraw) {
                    needsRedraw = false;
                    repaint(gaugePanel);
                }
            }
        } else {
            repaint();
        }
    }

    private void tick(int currentTime) throws IOException {
        int elapsedTime;
        if ((elapsedTime = currentTime - timeMark) == 0) {
            return;
        }
        // Fixed-point frame delta of elapsed ms times 66/65536. For example, 100 ms gives 6600,
        // about 0.1, so the value is close to seconds.
        int frameDeltaFixed = GameScreen.fixedMul(GameScreen.intToFixed(elapsedTime), 66);
        timeMark = currentTime;
        // Sprites step before the camera, so placeCamera follows the car's new position.
        CardSprite.applyStep(currentTime, frameDeltaFixed);
        CardSprite.advanceAll(1);
        placeCamera(getPlayerCar(), currentTime);
        if (trackIndex != -1) {
            updateStrips(frameDeltaFixed);
        }
        if (host.getMode() == 2) {
            // Mode-2 rounds last 120000 ms of race time. The gauge panel repaints every tick so
            // the countdown stays current.
            int timeRemaining = 120000 - currentTime;
            needsRedraw = true;
            if (timeRemaining < 0) {
                if (!finished) {
                    finished = true;
                    // Reaching goalDistance by time-up spawns a sprite placed on the player car
                    // with stats[8] of 5000 and adds 5000 through host.addBonus.
                    if (distance >= goalDistance) {
                        CardSprite pt = CardSprite.spawn(null, -8, currentTime);
                        pt.placeOn(getPlayerCar());
                        pt.stats[8] = 5000;
                        host.addBonus(5000);
                    }
                    // The player's walk stops once, at time-up.
                    sendCommand(getPlayerCar(), 0, false);
                }
                // onCarOut(null) picks the result from distance. This repeats every tick until
                // the state leaves -1.
                if (timeRemaining <= -1500) {
                    onCarOut(null);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Effects
    // -------------------------------------------------------------------------

    public final void addDistance(int dist) {
        // Accumulates across the round; setState(-1) resets it to 0.
        distance += dist;
    }

    // -------------------------------------------------------------------------
    //  Accessors
    // -------------------------------------------------------------------------

    public final CardSprite getCell(int x, int y) {
        // The first argument selects the outer array; setCell uses the same order.
        return cells[x][y];
    }

    public final void setCell(int x, int y, CardSprite block) {
        cells[x][y] = block;
    }

    public final FrameImage getLapCounterSprite() {
        return lapCounterSprite;
    }

    public final FrameImage getSpeedSprite() {
        return speedSprite;
    }

    public final FrameImage getPositionSprite() {
        return positionSprite;
    }

    public final FrameImage getRankSprite() {
        return rankSprite;
    }

    public final FrameImage getBoostSprite() {
        return boostSprite;
    }

    public final FrameImage getNitroSprite() {
        return nitroSprite;
    }

    public final FrameImage getGearSprite() {
        return gearSprite;
    }

    /**
     * Set by buildBoard and readState to the car whose owner is 1.
     */
    public final CardSprite getPlayerCar() {
        return playerCar;
    }

    /**
     * Null when the round has one car, as in mode 2; the gauge panel, banner screen and result
     * messages change layout on this.
     */
    public final CardSprite getOpponentCar() {
        return opponentCar;
    }

    // -------------------------------------------------------------------------
    //  Camera
    // -------------------------------------------------------------------------

    public final void shake(int time, int duration) {
        // Never shortens a shake already running. For example, with shakeUntil at 5000,
        // shake(4000, 500) leaves it at 5000.
        if ((time += duration) > shakeUntil) {
            shakeUntil = time;
        }
    }

    private void placeCamera(CardSprite focus, int now) {
        int rx = 0;
        int ry = 0;
        // Jitter of a few pixels while shakeUntil is ahead of race time. shake pushes
        // that end time forward, so the shake lasts until the clock catches up.
        if (shakeUntil > now) {
            rx = -2 + RandomSource.nextBelow(4);
            ry = -2 + RandomSource.nextBelow(4);
        }
        // Puts the focus car at the centre of the field panel, offset by the jitter.
        shakeX  = focus.x - rx - (fieldPanel.width  >> 1);
        shakeY  = focus.y - ry - (fieldPanel.height >> 1);
    }

    // -------------------------------------------------------------------------
    //  Scroll
    // -------------------------------------------------------------------------

    public final void animateGauges(int now) {
        // Restarts the gauge animation from race time now, after paintGaugePanel parked
        // scrollOffset at Integer.MAX_VALUE.
        needsRedraw  = true;
        scrollOffset = now;
    }

    public final void setTrackIndex(int index) {
        // -1 switches back to the diamond board; any other value must index the 8 rows of
        // loadTrackParams.
        trackIndex = index;
        if (index != -1) {
            loadTrackParams();
        }
    }

    public final boolean hasTrack() {
        return trackIndex != -1;
    }

    // -------------------------------------------------------------------------
    //  Game state, pause / resume
    // -------------------------------------------------------------------------

    private int clockDelta(int currentTime) {
        // Returns the total race time. Each unpaused call adds the clock time since the previous
        // call, capped at 100, so a long stall moves the race by at most 100 ms. For example,
        // frameClock 1000 and a call with 1350 add 100. frameClock moves even while paused.
        if (!paused) {
            int inc;
            if ((inc = currentTime - frameClock) > 100) {
                inc = 100;
            }
            elapsed += inc;
        }
        frameClock = currentTime;
        return elapsed;
    }

    /**
     * Releases a held walk on pause. Otherwise the car would keep the last walk command when play
     * resumes.
     */
    private void pauseGame() throws IOException {
        if (!paused) {
            // The stop goes out before paused is set, since sendCommand drops commands while paused.
            if (walkHeld) {
                sendCommand(getPlayerCar(), 0, false);
                walkHeld = false;
            }
            paused = true;
        }
    }

    /**
     * frameClock moves to now, so the paused span is not added to elapsed by the next clockDelta.
     */
    private void resumeGame() {
        if (paused) {
            paused       = false;
            frameClock   = GameScreen.elapsedMs();
            repaint();
        }
    }

    /**
     * Every change disposes the hud label first. Entering -1 resets all per-round values and
     * unpauses. Other states set the banner background and soft keys, and 0 and 1 also build the
     * result message.
     */
    private void setState(int nextState) throws IOException {
        hud.dispose();
        if (nextState == -1) {
            finished     = false;
            distance     = 0;
            trackIndex   = -1;
            shakeUntil   = 0;
            needsRedraw  = true;
            paused       = false;
            animOffsets[0] = 0;
            animOffsets[1] = 0;
            animOffsets[2] = 0;
            animOffsets[3] = 0;
            scrollOffset = 0;
            elapsed      = 0;
            timeMark     = 0;
            frameClock   = GameScreen.elapsedMs();
            resumeGame();
            host.setSoftKeyIds(2, 5);
        } else {
            host.setBackground(1106160, 16576, true);
            if (nextState == 0) {
                host.setSoftKeyIds(0, -1);
            } else {
                host.setSoftKeyIds(0, 1);
            }
            if (nextState == 1 || nextState == 0) {
                CardSprite opponent = getOpponentCar();
                String msg;
                // Win messages are string 75 plus the opponent's stats[0], or string 74 alone.
                // Loss messages use 65 plus stats[0], or 73.
                if (nextState == 1) {
                    if (opponent != null) {
                        msg = GameScreen.getString(75 + opponent.stats[0]);
                    } else {
                        msg = GameScreen.getString(74);
                    }
                } else if (opponent != null) {
                    msg = GameScreen.getString(65 + opponent.stats[0]);
                } else {
                    msg = GameScreen.getString(73);
                }
                // The label is sized to the full width and 64 high, then placed centred against
                // the bottom edge after show.
                hud.setSize(getWidth(), 64);
                hud.setText(msg);
                hud.show();
                hud.setPosition((getWidth() - hud.getWidth()) >> 1, getHeight() - hud.getHeight());
            }
        }
        state = nextState;
    }
}
