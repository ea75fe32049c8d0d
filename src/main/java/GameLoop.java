/*
 * Runs a MIDP application's frame loop on its own thread. Each frame of about 110 ms first
 * dispatches the pending key through handleKey, then advances the timers of the current screen,
 * then repaints the canvas synchronously. Nearly all state is static and shared with the canvas
 * and the key callbacks: state selects the screen, returnState is where shared pages go back to,
 * and cursor, selected, tick, tickLimit, phase, level and blink take a different meaning in each
 * state. Key presses arrive through setKey and releaseKey, and handlers consume them by clearing
 * keyReady. State 23 loads the sounds and then init, which reads texts, saved settings and a
 * schedule, while saveRecord, encodeSchedule and decodeSchedule persist a schedule and turn it
 * into a compact byte form for messages and back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Runnable driven by the single thread that startThread creates; the instance itself only holds
 * the midlet and canvas, while the game state lives in static fields that other classes read and
 * write directly.
 */
public class GameLoop implements Runnable {

    /**
     * Frame period the loop aims for: when a frame finishes early, run sleeps for the rest of
     * these 110 ms. Example: if 30 ms passed since the previous frame started, it sleeps 80 ms.
     */
    private static final long TARGET_FRAME_MS = 110;
    /**
     * Threshold below which run sleeps at all; a frame that already took 95 ms or more starts the
     * next one at once, so any sleep lasts at least 15 ms.
     */
    private static final int MIN_SLEEP_MS = 95;
    /**
     * Frames a key must stay held in states 0, 3, 6 and 17 before it acts again. keyRepeat must
     * exceed it, so the first repeat comes on the eleventh held frame, about 1.2 s after the
     * press, and after that the key acts on every frame.
     */
    private static final int IDLE_DELAY = 10;

    // Device key codes of the navigation, fire, soft and clear keys
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int KEY_SOFT1 = -6;
    private static final int KEY_SOFT2 = -7;
    private static final int KEY_CLEAR = -8;

    /**
     * Owner of this loop, used only by state 28 to end the application.
     */
    private FartBox midlet;
    /**
     * Canvas that state 21 asks for loading steps, that every frame repaints, and that init hands
     * to the SMS messenger.
     */
    private GameCanvas canvas;

    private Thread thread;
    /**
     * Set by stop and cleared when run starts; run checks it once per frame, so the loop ends
     * after the frame in progress.
     */
    private static boolean stopped;
    /**
     * True when a non-zero keyCode may act. Handlers clear it to consume a press; it is set again
     * when keyCode returns to 0 or when the repeat count in run passes IDLE_DELAY.
     */
    private static boolean keyReady;
    /**
     * Code of the key last pressed, or 0 once releaseKey sees that same key go up.
     */
    public static int keyCode;
    /**
     * Counter whose step depends on the state: once per 10 frames in state 1, once per frame in
     * states 4, 5, 11, 18, 19, 22 and 24, and in state 3 it is the edit position on the schedule
     * time line instead.
     */
    public static int tick;
    /**
     * Value of tick at which the current state's next event fires; it is set and compared together
     * with tick.
     */
    public static int tickLimit;
    /**
     * Counts frames in state 1 so that tick advances only on every tenth frame, about 1.1 s.
     */
    public static int frameCounter;
    public static Random random;

    public static String[] menuItems;
    public static String[] altMenuItems;
    public static String[] dataStrings;
    /**
     * Highlighted menu entry in the menu states, the last digit pressed in state 2 (-1 when none),
     * and a two-way choice (0 or 1) in states 15, 20 and 25.
     */
    public static int selected;
    /**
     * State restored when a shared page state such as 9, 11 or 16 is left; leaving state 9 with a
     * value of 6 lands on 0.
     */
    public static int returnState;
    /**
     * Frames the current key has been held since setKey; only the repeating states 0, 3, 6 and 17
     * count it up.
     */
    private static int keyRepeat;
    /**
     * Set by init when the saved record could not be read, so that leaving state 24 shows page 9
     * before the menu.
     */
    private static boolean loadFailed;
    /**
     * Time the last frame's work began, taken right after the sleep.
     */
    private static long lastFrameTime;

    /**
     * Lower and upper bound for state 1's random wait. The state 1 key handlers keep 0 ≤
     * timeRange[0] < timeRange[1] ≤ 60, which keeps the modulus (timeRange[1] - timeRange[0]) * 60
     * above zero.
     */
    public static int[] timeRange = new int[2];

    public static SoundPlayer soundPlayer;
    /**
     * Byte length of sounds 0..10, indexed by sound number.
     */
    private static final int[] soundLengths = { 8128, 5936, 6016, 5276, 4532, 7008,
            9862, 6912, 4118, 7180, 8764 };

    /**
     * One animation counter per digit key in state 2: pressing a digit resets its slot to 0, and
     * from there the frame update counts it up once per frame until it reaches 8.
     */
    public static int[] slotTimers = new int[10];

    /**
     * Sequence edited in state 3 and saved by saveRecord. Each Point holds a sound number in x (10
     * for star entries), its start in y and its length in tag. The state 3 edits keep the entries
     * in time order with each y equal to the previous y plus the previous tag, since every insert,
     * length change and removal shifts all later entries by the same amount.
     */
    public static PointList schedule;
    private static byte[] cachedSchedule;
    /**
     * Position pointer whose meaning depends on the state: the insert position in schedule for
     * state 3, the playing entry for states 11 and 4, the sound slot or 10 for the whole schedule
     * in state 17, and the sound being loaded in state 23.
     */
    public static int cursor;
    /**
     * In state 4, false until the first block is added; the loop's tick does not advance before
     * that.
     */
    public static boolean playing;

    /**
     * Blocks of the 40-tick loop in state 4: x is the sound number and y the tick it plays at. The
     * Point with x = 11 placed at tick 39 on entry marks the loop end, and reaching it restarts
     * tick at 0.
     */
    public static PointList trackBlocks;
    /**
     * Sound number 0..9 chosen with up and down in state 4; fire adds a block of this type and
     * clear removes every block of it.
     */
    public static int selectedType;

    /**
     * Longest hold measured in state 5 so far, in ms. It starts at 0 and is not saved, so the
     * first hold of any length beats it.
     */
    public static long bestTime;
    /**
     * Length in ms a hold in state 5 may last before state 18 ends it; drawn at random on entry.
     */
    public static long timeLimit;
    /**
     * Holds the press time while a hold in state 5 runs; releaseKey overwrites it with the held
     * duration.
     */
    public static long startTime;
    /**
     * True while a key is held in state 5; the frame update only runs the animation and the time
     * limit check while it is set.
     */
    public static boolean recording;
    /**
     * Animation step of states 5, 18, 19 and 22; each state steps it when tick reaches tickLimit.
     */
    public static int phase;
    /**
     * Level that state 5 raises and lowers at tick thresholds and that states 18 and 19 set on
     * entry; each change forces a redraw.
     */
    public static int level;
    /**
     * Small cyclic counter reused by several states: a 0/1 toggle in state 0, 0..5 then parked at
     * -1 in state 2, 0..2 in 18, 0..19 in 19, and a frame count before exit in 28.
     */
    public static int blink;

    private static SmsMessenger messenger;
    /**
     * Text typed in state 6 (digits and Lang.strings[41], at most 15 characters) and saved with
     * the settings; it is the first argument to the messenger's countSegments and sendSms.
     */
    public static String playerName;
    public static boolean smsSupported;
    /**
     * While set, state 11 plays sampleBlocks instead of schedule and afterwards goes to state 20
     * instead of the editor.
     */
    public static boolean usingSample;
    /**
     * List that state 11 plays while usingSample is set and that state 20 can make the current
     * schedule.
     */
    public static PointList sampleBlocks;
    /**
     * Bytes of Lang.strings[36] with its last char replaced by a carriage return; every outgoing
     * message starts with them.
     */
    public static byte[] headerBytes;
    /**
     * Bytes of Lang.strings[37] with its first char replaced by a carriage return; every outgoing
     * message ends with them.
     */
    public static byte[] footerBytes;

    /**
     * Current screen; run's switch updates it per frame and handleKey's switch decides which keys
     * it accepts.
     */
    public static int state = 0;

    public GameLoop(FartBox fartBox, GameCanvas gameCanvas) {
        midlet = fartBox;
        canvas = gameCanvas;
        random = new Random();
        // The first frames run state 21, which calls loadStep on every frame until the state
        // changes.
        state = 21;
        selected = 0;
        cursor = 0;
        GameCanvas.dirty = true;
        GameCanvas.redraw = true;

        // Seeds the frame timer so the first frame of run measures from construction.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Called from state 23 once all sounds are loaded. It ends by setting state 24, or state 16
     * when even the default settings could not be saved, so the loop shows the first screen on the
     * next frame. selected and the redraw flags are reset for that screen.
     */
    public void init() {
        Lang.load("/t.dat");
        // Char values are cut to their low 8 bits when copied into headerBytes; the same is done
        // to footerBytes below, after its first char is replaced by a carriage return.
        char[] headerChars = Lang.strings[36].toCharArray();
        headerChars[headerChars.length - 1] = '\r';
        headerBytes = new byte[headerChars.length];
        int headerIndex = headerChars.length;
        while (--headerIndex >= 0) {
            headerBytes[headerIndex] = (byte) headerChars[headerIndex];
        }

        char[] footerChars = Lang.strings[37].toCharArray();
        footerChars[0] = '\r';
        footerBytes = new byte[footerChars.length];
        int footerIndex = footerChars.length;
        while (--footerIndex >= 0) {
            footerBytes[footerIndex] = (byte) footerChars[footerIndex];
        }

        // The menus with and without SMS differ only by the Lang.strings[15] entry: the main menu
        // has 7 or 6 entries and the play menu 5 or 4. The handlers of states 0 and 10 map indices
        // of the shorter menus back onto the longer layout.
        String[] smsMenu = { Lang.strings[1], Lang.strings[2],
                Lang.strings[6], Lang.strings[28],
                Lang.strings[24], Lang.strings[15],
                Lang.strings[3] };
        String[] defaultMenu = { Lang.strings[1], Lang.strings[2],
                Lang.strings[6], Lang.strings[28],
                Lang.strings[24], Lang.strings[3] };
        String[] smsPlayMenu = { Lang.strings[11], Lang.strings[18],
                Lang.strings[5], Lang.strings[15],
                Lang.strings[25] };
        String[] defaultPlayMenu = { Lang.strings[11], Lang.strings[18],
                Lang.strings[5], Lang.strings[25] };
        // Reads a count and then that many UTF strings into dataStrings; a read failure is
        // ignored, and dataStrings then holds whatever was read before it.
        try {
            InputStream is = new Object().getClass()
                    .getResourceAsStream("/h.dat");
            DataInputStream dis = new DataInputStream(is);
            dataStrings = new String[dis.readInt()];
            for (int i = 0; i < dataStrings.length; i++)
                dataStrings[i] = dis.readUTF();
            dis.close();
        } catch (Exception ex) {
        }

        // Empty schedule in place before loading, so later code has a list when the record store
        // cannot be opened.
        schedule = new PointList(0);

        RecordStore store = null;
        try {
            // Record 1 holds two ints for timeRange, the UTF name, an entry count, then per entry
            // a byte x, an int y and a byte tag; saveRecord writes exactly this order. Opening
            // with false throws when the store does not exist, which sends control to the defaults
            // below.
            store = RecordStore.openRecordStore("fartbox_data", false);
            byte[] data = new byte[store.getRecordSize(1)];
            // The stream wraps data before it is filled; getRecord writes into the same array, so
            // the reads below see the record.
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            store.getRecord(1, data, 0);

            timeRange[0] = dis.readInt();
            timeRange[1] = dis.readInt();
            playerName = dis.readUTF();

            int count = dis.readInt();
            schedule = new PointList(count);
            for (int i = 0; i < count; i++) {
                Point point = new Point(dis.readByte(), dis.readInt());
                point.tag = dis.readByte();
                schedule.add(point);
            }

            loadFailed = false;

            dis.close();
            bais.close();
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
            // Any failure, such as a missing store or a short record, lands here. The settings
            // fall back to a 10..20 range and an empty name, and saving them creates the store; if
            // that save fails, page 16 is shown first and returnState 24 leads to the start screen
            // afterwards.
            loadFailed = true;
            timeRange[0] = 10;
            timeRange[1] = 20;
            playerName = "";
            // Save defaults to create the record store
            if (!saveRecord()) {
                returnState = 24;
                state = 16;
            }
        }
        // Unless the failure page was chosen, the start screen 24 follows.
        if (state != 16) {
            state = 24;
        }
        selected = 0;
        GameCanvas.dirty = true;
        GameCanvas.redraw = true;

        smsSupported = false;

        try {
            // Probes for the wireless messaging API by class name. When the class is absent or
            // SmsMessenger cannot be built, the exception leaves smsSupported false and the
            // shorter menus are used.
            Class.forName("javax.wireless.messaging.MessageListener");
            messenger = new SmsMessenger(canvas);
            smsSupported = true;
        } catch (Exception ex) {
        }

        if (smsSupported) {
            menuItems = smsMenu;
            altMenuItems = smsPlayMenu;
        } else {
            menuItems = defaultMenu;
            altMenuItems = defaultPlayMenu;
        }
    }

    /**
     * Writes timeRange, playerName and schedule as record 1 in the layout init reads, creating the
     * store if needed. It returns false when the store reports less than 1910 bytes free, though
     * the write is still attempted, or when any step throws. The store is closed in every case.
     */
    public static boolean saveRecord() {
        boolean success = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("fartbox_data", true);

            if (store.getSizeAvailable() < 1910) {
                success = false;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(timeRange[0]);
            dos.writeInt(timeRange[1]);
            dos.writeUTF(playerName);
            dos.writeInt(schedule.size);
            for (int i = 0; i < schedule.size; i++) {
                dos.writeByte(schedule.get(i).x);
                dos.writeInt(schedule.get(i).y);
                dos.writeByte(schedule.get(i).tag);
            }
            byte[] data = baos.toByteArray();

            // A fresh store has no records, so addRecord creates the first one, which RMS numbers
            // 1; later saves replace record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            dos.close();
            baos.close();

        } catch (Exception ex) {
            success = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return success;
    }

    /**
     * Creates and starts the loop thread only if this object has not created one before.
     */
    public void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        // The loop repeats until stop() sets stopped.
        stopped = false;
        while (!stopped) {
            // An exception thrown anywhere in a frame is dropped by the catch below, and the loop
            // goes on with the next frame.
            try {
                long now = System.currentTimeMillis();
                long elapsed = now - lastFrameTime;
                // Sleeps only for the remainder of the 110 ms period. lastFrameTime is taken after
                // the sleep, so the next elapsed value covers this frame's key handling, update
                // and repaint.
                if (elapsed < MIN_SLEEP_MS) {
                    Thread.sleep(TARGET_FRAME_MS - elapsed);
                }
                lastFrameTime = System.currentTimeMillis();
                handleKey();
                // Auto-repeat for the menu, the editor and the name screens: while a key stays
                // held and has been consumed, keyRepeat counts frames, and past IDLE_DELAY
                // keyReady is set again so handleKey acts on the next frame. Other states need all
                // keys released before the next press acts.
                if ((state == 6 || state == 17 || state == 3 || state == 0) && !keyReady) {
                    keyRepeat++;
                    if (keyRepeat > IDLE_DELAY) {
                        keyReady = true;
                    }
                }
                // Per-frame update of the current state. handleKey has already run, so a state a
                // key just switched to gets its first update in the same frame.
                switch (state) {
                // Plays a random sound 0..9 after a random wait. tick advances every 10 frames;
                // when it passes tickLimit, a new limit is timeRange[0] * 60 plus 0..(timeRange[1]
                // - timeRange[0]) * 60 - 1. Example: with the defaults 10 and 20 the limit falls
                // in 600..1199 ticks, about 11 to 22 minutes at 1.1 s per tick.
                case 1:
                    frameCounter++;
                    if (frameCounter >= 10) {
                        frameCounter = 0;
                        tick++;
                        if (tick > tickLimit) {
                            tick = 0;
                            tickLimit = Math
                                    .abs(timeRange[0]
                                            * 60
                                            + Math
                                                    .abs(random.nextInt()
                                                            % ((timeRange[1] - timeRange[0]) * 60)));
                            soundPlayer.playSound(Math.abs(random.nextInt() % 10));
                        }
                    }
                    break;
                case 0:
                    blink = 1 - blink;
                    break;
                case 5:
                    // During a hold, tick advances every frame, and each time it reaches tickLimit
                    // the phase steps and the limit grows by 5. Phases 2 and 3 alternate until the
                    // limit passes 90, then 4 and 5 until it passes 190, then 6 and 7 for the rest
                    // of the hold. level rises in phases 2 and 6 and falls in phase 4 when the
                    // limit crosses a bound that depends on level.
                    if (recording) {
                        tick++;
                        if (tick >= tickLimit) {
                            switch (phase) {
                            case 1:
                                phase++;
                                tickLimit += 5;
                                soundPlayer.playSound(10);
                                break;
                            case 2:
                                // Example from level 0: phase 2 is reached at limits 10, 20, 30
                                // and 40, and the first one above (0 + 1) * 30, which is 40,
                                // raises level to 1.
                                if (tickLimit > (level + 1) * 30) {
                                    GameCanvas.dirty = true;
                                    GameCanvas.redraw = true;
                                    level++;
                                }
                                phase++;
                                tickLimit += 5;
                                break;
                            case 3:
                                if (tickLimit > 90) {
                                    phase++;
                                } else {
                                    phase--;
                                }
                                tickLimit += 5;
                                break;
                            case 4:
                                if (tickLimit > ((2 - level) + 4) * 30 + 10) {
                                    GameCanvas.dirty = true;
                                    GameCanvas.redraw = true;
                                    level--;
                                }
                                phase++;
                                tickLimit += 5;
                                break;
                            case 5:
                                if (tickLimit > 190) {
                                    phase++;
                                } else {
                                    phase--;
                                }
                                tickLimit += 5;
                                break;
                            case 6:
                                if (tickLimit > (level + 7) * 30) {
                                    GameCanvas.dirty = true;
                                    GameCanvas.redraw = true;
                                    level++;
                                }
                                phase++;
                                tickLimit += 5;
                                break;
                            case 7:
                                phase--;
                                tickLimit += 5;
                                break;
                            }
                        }
                        // Holding for timeLimit ms or longer ends the round: sound 6 plays, state
                        // 18 starts its animation 3 frames on with phase 8 and level 2. Once the
                        // state is no longer 5, releaseKey ignores the later key release.
                        if (System.currentTimeMillis() - startTime >= timeLimit) {
                            soundPlayer.playSound(6);
                            state = 18;
                            phase = 8;
                            level = 2;
                            tickLimit = tick + 3;
                            GameCanvas.dirty = true;
                            GameCanvas.redraw = true;
                        }
                    }
                    break;
                case 2:
                    // blink counts 0..5 after a digit press and then parks at -1 until the next
                    // press resets it to 0.
                    if (blink >= 0) {
                        blink++;
                    }
                    if (blink > 5) {
                        blink = -1;
                    }
                    // A slot starts counting when it is the selected one with a timer of 0, and
                    // any slot between 1 and 7 keeps counting, so each press runs an 8-frame count
                    // that stops at 8.
                    int i = slotTimers.length;
                    while (--i >= 0) {
                        if ((slotTimers[i] == 0 && selected == i)
                                || (slotTimers[i] > 0 && slotTimers[i] < 8)) {
                            slotTimers[i]++;
                        }
                    }
                    break;
                case 3:
                    // While editing the schedule, selected cycles through 0, 1 and 2 once per
                    // frame.
                    selected++;
                    if (selected >= 3) {
                        selected = 0;
                    }
                    break;
                case 4:
                    // Loop playback, running once the first block is added. When tick passes
                    // tickLimit, one backwards scan finds the earliest block (ties go to the
                    // higher x) and the next block strictly after tickLimit (same tie rule).
                    // Because the next block must be strictly later, of several blocks sharing a
                    // tick only the one with the largest x is ever reached.
                    if (playing) {
                        tick++;
                        if (tick > tickLimit) {
                            int nextTime = 9999;
                            int nextIndex = -1;
                            int nextType = 0;
                            int minTime = 9999;
                            int minIndex = -1;
                            int minType = 0;
                            i = trackBlocks.size;
                            while (--i >= 0) {
                                Point track = trackBlocks.get(i);
                                if (track.y < minTime
                                        || (track.y == minTime && track.x > minType)) {
                                    minTime = track.y;
                                    minType = track.x;
                                    minIndex = i;
                                }
                                if (track.y > tickLimit
                                        && (track.y < nextTime || (track.y == nextTime && track.x > nextType))) {
                                    nextTime = track.y;
                                    nextType = track.x;
                                    nextIndex = i;
                                }
                            }
                            // If the block just reached is the end marker, tick restarts at 0 and
                            // the earliest block becomes next; otherwise its sound plays. Example:
                            // marker at 39 and block (3, 10): tick 40 passes 39 at the marker, so
                            // tick becomes 0 and the limit 10; tick 11 passes 10, sound 3 plays,
                            // and the marker at 39 is next.
                            Point current = trackBlocks.get(cursor);
                            if (current.x == 11) {
                                tick = 0;
                                nextIndex = minIndex;
                                GameCanvas.dirty = true;
                                GameCanvas.redraw = true;
                            } else {
                                if (nextIndex >= 0) {
                                    soundPlayer.playSound(current.x);
                                }
                            }
                            if (nextIndex >= 0) {
                                Point next = trackBlocks.get(nextIndex);
                                cursor = nextIndex;
                                tickLimit = next.y;
                            }
                        }
                    }
                    break;
                case 18:
                    // blink cycles 0..2. phase alternates between 8 and 9 every 5 frames, since 17
                    // - 8 = 9 and 17 - 9 = 8; a phase of 1 is first mapped to 8.
                    blink++;
                    if (blink > 2) {
                        blink = 0;
                    }
                    if (++tick >= tickLimit) {
                        if (phase == 1) {
                            phase = 8;
                        }
                        phase = 17 - phase;
                        tickLimit += 5;
                    }
                    break;
                case 22:
                    // Same alternation for 10 and 11: the phase 1 set by releaseKey becomes 11 at
                    // the first limit, 3 frames on, and flips between 10 and 11 every 5 frames
                    // after that.
                    if (++tick >= tickLimit) {
                        if (phase == 1) {
                            phase = 10;
                        }
                        phase = 21 - phase;
                        tickLimit += 5;
                    }
                    break;
                case 19:
                    // blink cycles 0..19; phase stays 1 until the limit set by releaseKey, 3
                    // frames on, and then becomes 12 for good.
                    blink++;
                    if (blink >= 20) {
                        blink = 0;
                    }
                    if (phase == 1) {
                        if (++tick >= tickLimit) {
                            phase = 12;
                        }
                    }
                    break;
                case 24:
                    // Sets the redraw flags every eighth frame.
                    tick++;
                    if (tick >= 8) {
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                        tick = 0;
                    }
                    break;
                case 21:
                    // loadStep runs on every frame while this state lasts; the state only changes
                    // when loadStep or a key changes it.
                    canvas.loadStep(this);
                    break;
                case 28:
                    // Counts 4 frames after sound 7 started in state 25; the application is
                    // destroyed on the frame where blink reaches 4.
                    blink++;
                    if (blink > 3) {
                        midlet.destroyApp(true);
                    }
                    break;
                case 23:
                    // Loads one sound per frame, so the canvas repaints between loads. cursor 0
                    // first creates the 11-slot player; each cursor 0..10 loads sound n from the
                    // resource named by the number n, with its length from soundLengths; cursor 11
                    // calls init, which picks the next state.
                    if (cursor == 0) {
                        soundPlayer = new SoundPlayer(11);
                    }
                    if (cursor < 11) {
                        soundPlayer.loadSound(cursor, cursor + "", soundLengths[cursor]);
                    }
                    if (cursor >= 11) {
                        init();
                    }
                    cursor++;
                    break;
                case 11:
                    // Plays the schedule, one step per frame. When tick passes tickLimit the entry
                    // at cursor sounds (99 is passed for entries with x of 10 or more), and the
                    // limit moves to the next entry's start, or after the last entry to its end.
                    // Example: entries at 0 and 4, each 4 long, tick starting at -1: the first
                    // plays at tick 1, the second at 5, and at tick 9 playback ends.
                    tick++;
                    if (tick > tickLimit) {
                        PointList current = schedule;
                        if (usingSample) {
                            current = sampleBlocks;
                        }
                        if (cursor < current.size) {
                            Point track = current.get(cursor);
                            if (track.x < 10) {
                                soundPlayer.playSound(track.x);
                            } else {
                                soundPlayer.playSound(99);
                            }
                        }
                        if (cursor < current.size - 1) {
                            cursor++;
                            tickLimit = current.get(cursor).y;
                        } else if (cursor == current.size - 1) {
                            Point last = current.get(cursor);
                            tickLimit = last.y + last.tag;
                            cursor++;
                        } else {
                            // Past the last entry: tick-- undoes this frame's step, so tick ends
                            // on the schedule's end time (8 in the example), which is where state
                            // 3 expects it with cursor equal to size.
                            soundPlayer.playSound(99);
                            tick--;
                            if (usingSample) {
                                usingSample = false;
                                state = 20;
                                selected = 0;
                                GameCanvas.dirty = true;
                            } else {
                                state = 3;
                                GameCanvas.dirty = true;
                            }
                        }
                    }
                    GameCanvas.redraw = true;
                    break;
                case 27:
                    // Sets up sample playback. tick starts at -3 instead of the editor's -1,
                    // delaying the first sound by 2 more frames.
                    cursor = 0;
                    tick = -3;
                    tickLimit = 0;
                    selected = 0;
                    state = 11;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    usingSample = true;
                    break;
                }
                // serviceRepaints blocks until the queued repaint is painted, so each frame is on
                // screen before the next sleep starts.
                canvas.repaint();
                canvas.serviceRepaints();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Dispatches the pending key for the current state. keyCode 0 re-arms keyReady; any other key
     * acts only while keyReady is set, and most branches clear it so a held key does not act again
     * next frame. Branches that leave it set, such as moving in states 1, 3 and 4, act on every
     * frame while the key is held.
     */
    private void handleKey() {
        int i;
        if (keyCode == 0) {
            keyReady = true;
            // In state 2, releasing all keys moves the last digit into cursor and clears selected
            // to -1.
            if (state == 2) {
                cursor = selected;
                selected = -1;
            }
        } else if (keyReady) {
            switch (state) {
            case 2:
                switch (keyCode) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    // A digit plays its sound and restarts its slot's count; the digit pressed
                    // before it moves to cursor.
                    cursor = selected;
                    selected = keyCode - Canvas.KEY_NUM0;
                    slotTimers[selected] = 0;
                    blink = 0;
                    keyReady = false;
                    soundPlayer.playSound(selected);
                    break;
                case Canvas.KEY_STAR:
                    soundPlayer.playSound(10);
                    blink = 0;
                    keyReady = false;
                    break;
                case KEY_SOFT2:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    state = 0;
                    blink = 0;
                    selected = 1;
                    break;
                case KEY_SOFT1:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    returnState = 2;
                    state = 9;
                    keyReady = false;
                    break;
                }
                break;
            case 5:
                // The first digit or fire key starts a hold: the press time is stored and the
                // animation starts at phase 1, with tick -1 and a limit of 5 frames. The hold ends
                // in releaseKey when that key is let go, or in run when timeLimit passes.
                if (!recording) {
                    if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
                            || keyCode == KEY_FIRE) {
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                        keyReady = false;
                        recording = true;
                        phase = 1;
                        tick = -1;
                        tickLimit = 5;
                        startTime = System.currentTimeMillis();
                    }
                }
                switch (keyCode) {
                case KEY_SOFT2:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    state = 0;
                    blink = 0;
                    selected = 4;
                    break;
                case KEY_SOFT1:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    returnState = 5;
                    state = 9;
                    break;
                }
                break;
            case 4:
                Point block;
                int minTime;
                switch (keyCode) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    playing = true;
                    // A digit adds a block of that sound at the current loop tick and sets
                    // playing, so the loop starts running from the first block added.
                    block = new Point(keyCode - Canvas.KEY_NUM0, tick);
                    soundPlayer.playSound(keyCode - Canvas.KEY_NUM0);
                    trackBlocks.add(block);
                    break;
                case KEY_SOFT2:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    state = 0;
                    blink = 0;
                    selected = 3;
                    break;
                // Removes every block whose type equals selectedType. The scan runs backwards so
                // removals do not shift entries still to be visited, and cursor moves down for
                // each removal before it to stay on the same block. The end marker has x = 11 and
                // is never removed. If the block at cursor was removed, the next block at or after
                // tickLimit is chosen again.
                case KEY_CLEAR:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    minTime = 9999;
                    block = trackBlocks.get(cursor);
                    boolean removed = false;
                    i = trackBlocks.size;
                    while (--i >= 0) {
                        Point entry = trackBlocks.get(i);
                        if (entry.x == selectedType) {
                            if (entry.x == block.x && entry.y == block.y) {
                                removed = true;
                            }
                            trackBlocks.remove(i);
                            if (i < cursor) {
                                cursor--;
                            }
                        }
                    }
                    if (removed) {
                        selectNextBlock(minTime);
                    }
                    break;
                case KEY_UP:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    // selectedType stays within 0..9, the range of digit sounds.
                    if (selectedType > 0) {
                        selectedType--;
                    }
                    break;
                case KEY_DOWN:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    if (selectedType < 9) {
                        selectedType++;
                    }
                    break;
                case KEY_SOFT1:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    returnState = 4;
                    state = 9;
                    break;
                case KEY_FIRE:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    playing = true;
                    block = new Point(selectedType, tick);
                    soundPlayer.playSound(selectedType);
                    trackBlocks.add(block);
                    break;
                case KEY_LEFT:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    // Left and right move the time of block 0, the first one in the list, within
                    // 0..39, then choose the next block to play again. Left passes the time before
                    // the move as the search bound, right the time after it.
                    block = trackBlocks.get(0);
                    int old = block.y;
                    if (block.y > 0) {
                        block.y--;
                    }
                    selectNextBlock(old);
                    break;
                case KEY_RIGHT:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    block = trackBlocks.get(0);
                    if (block.y < 39) {
                        block.y++;
                    }
                    selectNextBlock(block.y);
                    break;
                }
                break;
            case 6:
                switch (keyCode) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    // Names are capped at 15 characters; the star key appends Lang.strings[41].
                    if (playerName.length() < 15) {
                        playerName = playerName
                                + (keyCode - Canvas.KEY_NUM0);
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                    }
                    keyReady = false;
                    break;
                case Canvas.KEY_STAR:
                    if (playerName.length() < 15) {
                        playerName = playerName + Lang.strings[41];
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                    }
                    keyReady = false;
                    break;
                case KEY_SOFT2:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    state = 0;
                    blink = 0;
                    break;
                case KEY_CLEAR:
                    GameCanvas.redraw = true;
                    GameCanvas.dirty = true;
                    keyReady = false;
                    // Clear deletes the last character; on an empty name it changes nothing.
                    if (playerName.length() > 0) {
                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                    break;
                case KEY_SOFT1:
                // Both confirm keys go to state 17, where cursor picks what to send: 1 when
                // entered from the menu, 10 when entered from the play menu.
                case KEY_FIRE:
                    keyReady = false;
                    GameCanvas.redraw = true;
                    GameCanvas.dirty = true;
                    state = 17;
                    break;
                }
                break;
            case 1:
                switch (keyCode) {
                case KEY_UP:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    // Up and down toggle selected between the lower bound 0 and the upper bound 1.
                    selected = 1 - selected;
                    break;
                case KEY_DOWN:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    selected = 1 - selected;
                    break;
                case KEY_RIGHT:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    // Right raises the lower bound only while it stays below upper - 1 and the
                    // upper bound only up to 60; left keeps the lower bound at least 0 and the
                    // upper bound at least lower + 1. Each press draws a fresh wait starting from
                    // tick 0.
                    if (selected == 0 && timeRange[0] < timeRange[1] - 1) {
                        timeRange[selected]++;
                    } else if (selected == 1 && timeRange[1] < 60) {
                        timeRange[selected]++;
                    }
                    tick = 0;
                    tickLimit = Math.abs(timeRange[0]
                            * 60
                            + Math.abs(random.nextInt()
                                    % ((timeRange[1] - timeRange[0]) * 60)));
                    break;
                case KEY_LEFT:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    if (selected == 0 && timeRange[0] > 0) {
                        timeRange[selected]--;
                    } else if (selected == 1 && timeRange[1] > timeRange[0] + 1) {
                        timeRange[selected]--;
                    }
                    tick = 0;
                    tickLimit = Math.abs(timeRange[0]
                            * 60
                            + Math.abs(random.nextInt()
                                    % ((timeRange[1] - timeRange[0]) * 60)));
                    break;
                case KEY_SOFT1:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    returnState = 1;
                    state = 9;
                    break;
                case KEY_SOFT2:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    selected = 0;
                    state = 0;
                    blink = 0;
                    break;
                }
                break;
            case 3:
                Point current;
                Point lastBlock;
                switch (keyCode) {
                // Down shortens the entry before cursor by one, down to a length of 1, and moves
                // every later entry and the edit position back by one to keep the entries end to
                // end.
                case KEY_DOWN:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    if (cursor > 0) {
                        current = schedule.get(cursor - 1);
                        if (current.tag > 1) {
                            current.tag--;
                            for (i = cursor; i < schedule.size; i++) {
                                schedule.get(i).y--;
                            }
                            tick--;
                        }
                    }
                    break;
                case KEY_UP:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    // Up lengthens the entry before cursor by one, up to 43, while the schedule's
                    // end stays below 307, and moves every later entry and the edit position
                    // forward by one.
                    if (cursor > 0
                            && schedule.get(schedule.size - 1).y
                                    + schedule.get(schedule.size - 1).tag < 307) {
                        current = schedule.get(cursor - 1);
                        if (current.tag < 43) {
                            current.tag++;
                            for (i = cursor; i < schedule.size; i++) {
                                schedule.get(i).y++;
                            }
                            tick++;
                        }
                    }
                    break;
                case KEY_RIGHT:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    // Right steps cursor up to size; tick becomes the start of the entry at
                    // cursor, or the schedule's end when cursor is past the last entry.
                    if (cursor < schedule.size) {
                        cursor++;
                    }
                    if (cursor < schedule.size) {
                        tick = schedule.get(cursor).y;
                    } else if (cursor > 0) {
                        tick = schedule.get(cursor - 1).y
                                + schedule.get(cursor - 1).tag;
                    }
                    keyReady = false;
                    break;
                case KEY_LEFT:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    if (cursor > 0) {
                        cursor--;
                    }
                    if (cursor < schedule.size) {
                        tick = schedule.get(cursor).y;
                    }
                    keyReady = false;
                    break;
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    keyReady = false;
                    // A digit inserts a 4-long entry of that sound at the edit position, provided
                    // the schedule ends at 304 or earlier, so the new end is at most 308. Later
                    // entries move 4 forward, and cursor and tick step past the new entry.
                    // Example: inserting at tick 8 into an entry that started there moves it to
                    // 12.
                    if (schedule.size == 0
                            || schedule.get(schedule.size - 1).y
                                    + schedule.get(schedule.size - 1).tag <= 304) {
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                        for (i = cursor; i < schedule.size; i++) {
                            schedule.get(i).y += 4;
                        }
                        Point newBlock = new Point(keyCode
                                - Canvas.KEY_NUM0, tick);
                        newBlock.tag = 4;
                        schedule.insert(newBlock, cursor);
                        cursor++;
                        tick += 4;
                        soundPlayer.playSound(keyCode - Canvas.KEY_NUM0);
                    }
                    break;
                case Canvas.KEY_STAR:
                    keyReady = false;
                    // Star inserts a 4-long entry of type 10 the same way as a digit, under the
                    // same end limit, without playing a sound.
                    if (schedule.size != 0) {
                        lastBlock = schedule.get(schedule.size - 1);
                        if (lastBlock.y + lastBlock.tag > 304) {
                            break;
                        }
                    }
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    for (i = cursor; i < schedule.size; i++) {
                        schedule.get(i).y += 4;
                    }
                    Point newNote = new Point(10, tick);
                    newNote.tag = 4;
                    schedule.insert(newNote, cursor);
                    cursor++;
                    tick += 4;
                    break;
                case KEY_CLEAR:
                    // Clear removes the entry before cursor and moves every later entry and the
                    // edit position back by its length, keeping the entries end to end.
                    if (cursor > 0) {
                        for (i = cursor; i < schedule.size; i++) {
                            schedule.get(i).y -= schedule.get(cursor - 1).tag;
                        }
                        tick -= schedule.get(cursor - 1).tag;
                        schedule.remove(cursor - 1);
                        cursor--;
                    }
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    break;
                case KEY_SOFT1:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    returnState = 3;
                    state = 9;
                    break;
                case KEY_SOFT2: {
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    state = 10;
                    selected = 0;
                    // Soft key 2 opens the play menu, with its second entry highlighted when a
                    // schedule exists.
                    if (schedule.size > 0) {
                        selected = 1;
                    }
                    break;
                }
                case KEY_FIRE:
                    keyReady = false;
                    GameCanvas.redraw = true;
                    // Fire plays the whole schedule from the start and comes back to this editor;
                    // on an empty schedule it does nothing.
                    if (schedule.size == 0) {
                        break;
                    }
                    cursor = 0;
                    tick = -1;
                    tickLimit = 0;
                    returnState = 3;
                    state = 11;
                    break;
                }
                break;
            case 0:
                switch (keyCode) {
                case KEY_UP:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    // The menu is laid out in rows of 3. Up moves one row up and wraps from the
                    // top row to the bottom. Example with 7 entries: 0 gives -3, then 3, and since
                    // 3 is taken as a top-row value with SMS, 6; 2 gives -1, then 5. With 6
                    // entries: 0 gives -3, then 2, then 5.
                    selected -= 3;
                    if (selected < 0) {
                        selected += menuItems.length - 1;
                        if ((smsSupported && selected == 3) || selected < 3) {
                            selected += 3;
                        }
                    }
                    break;
                case KEY_DOWN:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    // Down moves one row down and wraps to the top row. Example with 7 entries: 4
                    // gives 7, then 1; 6 gives 9, then 3, then 0. With 6 entries: 5 gives 8, then
                    // 3, then 0.
                    selected += 3;
                    if (selected > menuItems.length - 1) {
                        selected -= menuItems.length - 1;
                        if (selected >= 3) {
                            selected -= 3;
                        }
                    }
                    break;
                case KEY_LEFT:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    selected = (selected + menuItems.length - 1)
                            % menuItems.length;
                    break;
                case KEY_RIGHT:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    selected = (selected + 1) % menuItems.length;
                    break;
                case KEY_SOFT2:
                case KEY_FIRE:
                // The 5 key is accepted here as fire.
                case Canvas.KEY_NUM5:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    returnState = 0;
                    // Menu index i opens state i + 1. Without SMS the Lang.strings[15] entry is
                    // absent, so indices 5 and up skip state 6. Example without SMS: index 5 gives
                    // 6, bumped to 7, which then becomes state 25, whose second choice ends the
                    // application.
                    state = 1 + selected;
                    if (!smsSupported && state >= 6) {
                        state++;
                    }
                    switch (state) {
                    case 1:
                        // Entering state 1 draws its first random wait with the same formula run
                        // uses.
                        tick = 0;
                        tickLimit = Math.abs(timeRange[0]
                                * 60
                                + Math.abs(random.nextInt()
                                        % ((timeRange[1] - timeRange[0]) * 60)));
                        break;
                    case 6:
                        cursor = 1;
                        break;
                    case 3:
                        // The editor opens at the end of the schedule, with tick on its end time.
                        cursor = schedule.size;
                        if (schedule.size > 0) {
                            tick = schedule.get(schedule.size - 1).y
                                    + schedule.get(schedule.size - 1).tag;
                        } else {
                            tick = 0;
                        }
                        break;
                    case 2:
                        for (i = slotTimers.length; --i >= 0;) {
                            slotTimers[i] = 0;
                        }
                        // State 2 starts with every slot count at 0, and with cursor, selected and
                        // blink at -1, meaning no digit is shown yet.
                        cursor = -1;
                        selected = -1;
                        blink = -1;
                        break;
                    case 4:
                        // Starts a new loop holding only the end marker at tick 39; tick stays at
                        // 0 until the first block is added, since playing is false.
                        trackBlocks = new PointList(1);
                        Point loopMarker = new Point(11, 39);
                        trackBlocks.add(loopMarker);
                        cursor = 0;
                        tick = 0;
                        tickLimit = loopMarker.y;
                        playing = false;
                        break;
                    case 5:
                        startTime = 0;
                        // nextInt() % 7500 lies in -7499..7499, so timeLimit lies in 15001..29999
                        // ms.
                        timeLimit = (random.nextInt() % 7500) + 7500 + 15000;
                        recording = false;
                        break;
                    case 7:
                        state = 25;
                        selected = 0;
                        break;
                    }
                    break;
                case KEY_SOFT1:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    if (smsSupported) {
                        returnState = 6;
                    } else {
                        returnState = 0;
                    }
                    state = 9;
                    break;
                }
                break;
            case 10:
                switch (keyCode) {
                case KEY_UP:
                // The 2 and 8 keys are accepted as up and down.
                case Canvas.KEY_NUM2:
                    keyReady = false;
                    // Up and down wrap around the play menu; adding length - 1 before the modulo
                    // keeps the index from going negative.
                    selected = (selected + altMenuItems.length - 1)
                            % altMenuItems.length;
                    break;
                case KEY_DOWN:
                case Canvas.KEY_NUM8:
                    keyReady = false;
                    selected = (selected + 1) % altMenuItems.length;
                    break;
                case KEY_SOFT2:
                case KEY_SOFT1:
                case KEY_FIRE:
                case Canvas.KEY_NUM5:
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    keyReady = false;
                    // Without SMS the play menu lacks the Lang.strings[15] entry at index 3, so
                    // index 3 there is the back entry and is mapped to 4.
                    if (!smsSupported && selected == 3) {
                        selected++;
                    }
                    switch (selected) {
                    // Entry 1 continues editing at the end of the current schedule.
                    case 1:
                        if (schedule.size > 0) {
                            cursor = schedule.size;
                            tick = schedule.get(cursor - 1).y
                                    + schedule.get(cursor - 1).tag;
                        } else {
                            tick = 0;
                            cursor = 0;
                        }
                        state = 3;
                        break;
                    case 3:
                        state = 6;
                        cursor = 10;
                        GameCanvas.redraw = true;
                        break;
                    case 4:
                        selected = 2;
                        state = 0;
                        blink = 0;
                        break;
                    case 2:
                        if (schedule.size == 0) {
                            break;
                        }
                        cursor = 0;
                        tick = -1;
                        tickLimit = 0;
                        returnState = 3;
                        state = 11;
                        break;
                    case 0:
                        // Entry 0 with a schedule asks in state 15 before discarding it; with an
                        // empty schedule it opens the editor at once.
                        if (schedule.size > 0) {
                            selected = 0;
                            state = 15;
                            break;
                        }
                        tick = 0;
                        cursor = 0;
                        state = 3;
                        break;
                    }
                    break;
                }
                break;
            case 9:
            case 11:
            case 13:
            case 14:
            case 16:
            case 24:
                // Pages that are only read: confirm keys leave them, while up and down page
                // through GameCanvas.pager.
                switch (keyCode) {
                case KEY_SOFT2:
                case KEY_FIRE:
                case Canvas.KEY_NUM5:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    switch (state) {
                    case 9:
                        state = returnState;
                        blink = 0;
                        // A returnState of 6 comes from the menu's soft key with SMS, and it is
                        // turned into the menu state 0.
                        if (state == 6) {
                            state = 0;
                        }
                        break;
                    case 11:
                        // Leaving playback early. The sample goes back to its state 20 prompt;
                        // otherwise tick is set to the start of the entry at cursor, or to the
                        // schedule end once every entry played, so the editor's position matches
                        // cursor.
                        if (usingSample) {
                            usingSample = false;
                            returnState = 20;
                            selected = 0;
                        } else {
                            if (cursor < schedule.size) {
                                tick = schedule.get(cursor).y;
                            } else {
                                lastBlock = schedule.get(schedule.size - 1);
                                tick = lastBlock.y
                                        + lastBlock.tag;
                            }
                        }
                        state = returnState;
                        blink = 0;
                        break;
                    case 24:
                        selected = 0;
                        // After start-up, a failed load shows page 9 before the menu; both
                        // returnState values end on the menu, as 6 is mapped to 0 when leaving 9.
                        if (loadFailed) {
                            GameCanvas.redraw = true;
                            if (smsSupported) {
                                returnState = 6;
                            } else {
                                returnState = 0;
                            }
                            state = 9;
                        } else {
                            state = 0;
                            returnState = 0;
                        }
                        soundPlayer.playSound(9);
                        break;
                    default:
                        state = returnState;
                        blink = 0;
                        break;
                    }
                    break;
                case KEY_UP:
                    keyReady = false;
                    GameCanvas.redraw = true;
                    // The page index stays between 0 and pageCount.
                    if (GameCanvas.pager.currentPage > 0) {
                        GameCanvas.pager.currentPage--;
                    }
                    break;
                case KEY_DOWN:
                    keyReady = false;
                    GameCanvas.redraw = true;
                    if (GameCanvas.pager.currentPage < GameCanvas.pager.pageCount) {
                        GameCanvas.pager.currentPage++;
                    }
                    break;
                }
                break;
            case 15:
                switch (keyCode) {
                case KEY_UP:
                case Canvas.KEY_NUM2:
                case KEY_DOWN:
                case Canvas.KEY_NUM8:
                    keyReady = false;
                    // Both directions toggle between the two choices.
                    selected = 1 - selected;
                    break;
                case KEY_SOFT2:
                case KEY_FIRE:
                case Canvas.KEY_NUM5:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    switch (selected) {
                    case 1:
                        // Choice 1 discards the schedule and opens an empty editor.
                        schedule = new PointList(0);
                        cursor = 0;
                        tick = 0;
                        state = 3;
                        break;
                    case 0:
                        // Choice 0 keeps the schedule: one frame of state 3 is painted
                        // synchronously, and then the play menu returns with its second entry
                        // highlighted.
                        state = 3;
                        canvas.repaint();
                        canvas.serviceRepaints();
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                        selected = 1;
                        state = 10;
                        break;
                    }
                    break;
                }
                break;
            case 17:
                switch (keyCode) {
                case KEY_RIGHT:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    // Right walks the choices in the order 1, 2, ..., 9, 0, 10 and back to 1; left
                    // walks the same cycle backwards.
                    if (cursor == 0) {
                        cursor = 10;
                    } else if (cursor == 9) {
                        cursor = 0;
                    } else if (cursor < 9) {
                        cursor++;
                    } else {
                        cursor = 1;
                    }
                    break;
                case KEY_LEFT:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    if (cursor == 0) {
                        cursor = 9;
                    } else if (cursor == 10) {
                        cursor = 0;
                    } else if (cursor > 1) {
                        cursor--;
                    } else {
                        cursor = 10;
                    }
                    break;
                case KEY_SOFT2:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    state = 6;
                    break;
                case KEY_SOFT1:
                case KEY_FIRE:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    byte[] songData;
                    // A cursor below 10 sends a single sound: header, three bytes, footer. The
                    // three bytes match what encodeSchedule writes for one entry of type cursor at
                    // time 0 with length 4: cursor + 49 or cursor + 56 is its symbol for the value
                    // cursor, 49 its symbol for 0 and 53 its symbol for 4.
                    if (cursor < 10) {
                        songData = new byte[headerBytes.length + 3
                                + footerBytes.length];
                        System.arraycopy(headerBytes, 0, songData, 0, headerBytes.length);
                        if (cursor <= 8) {
                            songData[headerBytes.length] = (byte) (cursor + 49);
                        } else {
                            songData[headerBytes.length] = (byte) (cursor + 56);
                        }
                        songData[headerBytes.length + 1] = 49;
                        songData[headerBytes.length + 2] = 53;
                        System.arraycopy(footerBytes, 0, songData, headerBytes.length + 3,
                                footerBytes.length);
                    } else {
                        byte[] playData = encodeSchedule();
                        songData = new byte[headerBytes.length + playData.length
                                + footerBytes.length];
                        System.arraycopy(headerBytes, 0, songData, 0, headerBytes.length);
                        System.arraycopy(playData, 0, songData, headerBytes.length, playData.length);
                        System.arraycopy(footerBytes, 0, songData, headerBytes.length
                                + playData.length, footerBytes.length);
                        // countSegments reports how many messages the schedule needs. If it needs
                        // more than one, nothing is sent; state 26 asks instead, with cursor set
                        // to how many entries would fit into a single message.
                        selected = messenger.countSegments(playerName, songData);
                        if (selected > 1) {
                            cursor = -1;
                            int limit = 160;
                            // Find the longest payload that still fits into a single message
                            for (int size = limit; --size >= (1 + headerBytes.length + footerBytes.length) >> 1;) {
                                byte[] padded = new byte[size];
                                i = size;
                                while (--i >= 2) {
                                    padded[i] = 32;
                                }
                                padded[0] = 13;
                                padded[1] = 13;
                                if (messenger.countSegments(playerName, padded) == 1) {
                                    // The search tries payload sizes from 159 downward, and the
                                    // first one that fits a single message gives the count. Each
                                    // entry takes 2 bytes and the trailing length 1 byte. Example:
                                    // header 20, footer 10 and size 100 give (100 - 1 - 30) >> 1 =
                                    // 34 entries. cursor stays -1 when no size fits.
                                    cursor = (size - 1 - headerBytes.length - footerBytes.length) >> 1;
                                    break;
                                }
                            }
                            state = 26;
                            break;
                        }
                    }
                    // A message that fits into one segment is sent at once, and returnState and
                    // selected lead back to the menu's send entry.
                    returnState = 0;
                    selected = 5;
                    messenger.sendSms(playerName, songData);
                    break;
                default:
                    // A digit picks that sound slot directly and star picks the whole schedule,
                    // without sending.
                    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                        cursor = keyCode - Canvas.KEY_NUM0;
                        keyReady = false;
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                    } else if (keyCode == Canvas.KEY_STAR) {
                        cursor = 10;
                        keyReady = false;
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                    }
                    break;
                }
                break;
            case 18:
            case 19:
            case 22:
                switch (keyCode) {
                case KEY_SOFT2:
                case KEY_FIRE:
                case Canvas.KEY_NUM5:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    // Restarts the hold game. Coming from 18 or 19, a new timeLimit is drawn in
                    // 5001..29999 ms (nextInt() % 12500 + 17500); coming from 22, after a new
                    // best, the previous limit is kept.
                    if (state != 22) {
                        startTime = 0;
                        timeLimit = (random.nextInt() % 12500) + 12500 + 5000;
                    }
                    recording = false;
                    level = 0;
                    phase = 0;
                    tick = -1;
                    tickLimit = 5;
                    state = 5;
                    break;
                }
                break;
            case 20:
                switch (keyCode) {
                case KEY_UP:
                case Canvas.KEY_NUM2:
                case KEY_DOWN:
                case Canvas.KEY_NUM8:
                    keyReady = false;
                    selected = 1 - selected;
                    break;
                case KEY_SOFT2:
                case KEY_FIRE:
                case Canvas.KEY_NUM5:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    switch (selected) {
                    case 1:
                        // Choice 1 makes the sample the current schedule and opens the editor at
                        // its start.
                        schedule = sampleBlocks;
                        cachedSchedule = encodeSchedule();
                        cursor = 0;
                        tick = 0;
                        state = 3;
                        break;
                    case 0:
                        state = 0;
                        blink = 0;
                        selected = 0;
                        break;
                    }
                    break;
                }
                break;
            case 25:
                switch (keyCode) {
                case KEY_UP:
                case Canvas.KEY_NUM2:
                case KEY_DOWN:
                case Canvas.KEY_NUM8:
                    keyReady = false;
                    selected = 1 - selected;
                    break;
                case KEY_SOFT2:
                case KEY_FIRE:
                case Canvas.KEY_NUM5:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    switch (selected) {
                    case 0:
                        state = 0;
                        // Choice 0 goes back to the menu with its last entry highlighted: index 6
                        // with SMS, 5 without.
                        selected = 6;
                        if (!smsSupported) {
                            selected--;
                        }
                        break;
                    case 1:
                        // Choice 1 plays sound 7 and lets state 28 end the application a few
                        // frames later.
                        state = 28;
                        blink = 0;
                        soundPlayer.playSound(7);
                        break;
                    }
                    break;
                }
                break;
            case 26:
                switch (keyCode) {
                case KEY_SOFT2:
                case KEY_FIRE:
                    keyReady = false;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    // Sends the whole schedule even though it needs several messages.
                    byte[] encoded = encodeSchedule();
                    byte[] songData = new byte[headerBytes.length + encoded.length
                            + footerBytes.length];
                    System.arraycopy(headerBytes, 0, songData, 0, headerBytes.length);
                    System.arraycopy(encoded, 0, songData, headerBytes.length, encoded.length);
                    System.arraycopy(footerBytes, 0, songData, headerBytes.length
                            + encoded.length, footerBytes.length);
                    keyReady = false;
                    state = 12;
                    returnState = 0;
                    selected = 5;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    // The state 12 screen is painted before sendSms runs on this thread, so it
                    // stays visible while the send is in progress.
                    canvas.repaint();
                    canvas.serviceRepaints();
                    messenger.sendSms(playerName, songData);
                    break;
                case KEY_SOFT1:
                    keyReady = false;
                    state = 0;
                    // Soft key 1 cancels and goes back to the menu with its send entry
                    // highlighted.
                    selected = 5;
                    blink = 0;
                    GameCanvas.dirty = true;
                    GameCanvas.redraw = true;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Sets each entry's length to the gap up to the next entry's start, and gives the last entry a
     * length of 10. Example: starts 0, 4 and 9 give lengths 4, 5 and 10. The loop starts one
     * before the last entry and walks backwards, carrying the later start in prevY. The list must
     * hold at least one entry.
     */
    public static void computeLengths(PointList list) {
        Point last = list.get(list.size - 1);
        last.tag = 10;
        int prevY = last.y;
        for (int i = list.size - 1; --i >= 0;) {
            Point block = list.get(i);
            block.tag = prevY - block.y;
            prevY = block.y;
        }
    }

    /**
     * Encodes the schedule as one symbol pair per entry plus one trailing symbol for the last
     * entry's length. Each value 0..58 maps to a byte: 0..8 to 49..57, 9..22 to 65..78, 23..33 to
     * 80..90, 34..47 to 97..110 and 48..58 to 112..122; decodeSchedule reverses these ranges. Only
     * the last length is stored, because the others follow from the gaps between starts.
     */
    private static byte[] encodeSchedule() {
        byte[] data = new byte[1 + (schedule.size << 1)];
        for (int i = 0; i < schedule.size; i++) {
            Point block = schedule.get(i);
            // The start and the type are packed as y * 11 + x, which fits x in 0..10, and then
            // split into a low digit (combined % 59) and a high digit (combined / 59). The high
            // digit stays within 0..58 only while combined is below 3481. Example: entry (3, 10)
            // gives 113, low 54 to byte 118 and high 1 to byte 50.
            long combined = block.y * 11 + block.x;
            int first = (int) (combined % 59);
            if (first <= 8) {
                first = 49 + first;
            } else if (first <= 22) {
                first = 56 + first;
            } else if (first <= 33) {
                first = 57 + first;
            } else if (first <= 47) {
                first = 63 + first;
            } else {
                first = 64 + first;
            }
            int second = (int) (combined / 59);
            if (second <= 8) {
                second = 49 + second;
            } else if (second <= 22) {
                second = 56 + second;
            } else if (second <= 33) {
                second = 57 + second;
            } else if (second <= 47) {
                second = 63 + second;
            } else {
                second = 64 + second;
            }
            data[i << 1] = (byte) first;
            data[(i << 1) + 1] = (byte) second;
        }
        // The trailing symbol is the last entry's length. Example: schedule (3, 10, length 4) and
        // (5, 14, length 6) encodes as 118, 50, 104, 51, 55.
        int duration = schedule.get(schedule.size - 1).tag;
        if (duration <= 8) {
            duration = 49 + duration;
        } else if (duration <= 22) {
            duration = 56 + duration;
        } else if (duration <= 33) {
            duration = 57 + duration;
        } else if (duration <= 47) {
            duration = 63 + duration;
        } else {
            duration = 64 + duration;
        }
        data[data.length - 1] = (byte) duration;
        return data;
    }

    /**
     * Reverses encodeSchedule: each pair gives value = low + 59 * high, split into type value % 11
     * and start value / 11. Lengths are rebuilt with computeLengths, and the trailing symbol then
     * replaces the last length. Example: 118, 50, 104, 51, 55 decodes to (3, 10) and (5, 14), with
     * lengths 4 and 6.
     */
    public static PointList decodeSchedule(char[] chars) {
        PointList result = new PointList((chars.length - 1) >> 1);
        for (int i = 0; i < chars.length - 1; i += 2) {
            int firstChar = chars[i];
            if (firstChar >= 112) {
                firstChar -= 64;
            } else if (firstChar >= 97) {
                firstChar -= 63;
            } else if (firstChar >= 80) {
                firstChar -= 57;
            } else if (firstChar >= 65) {
                firstChar -= 56;
            } else {
                firstChar -= 49;
            }
            int secondChar = chars[i + 1];
            if (secondChar >= 112) {
                secondChar -= 64;
            } else if (secondChar >= 97) {
                secondChar -= 63;
            } else if (secondChar >= 80) {
                secondChar -= 57;
            } else if (secondChar >= 65) {
                secondChar -= 56;
            } else {
                secondChar -= 49;
            }
            int value = firstChar + 59 * secondChar;
            int type = value % 11;
            int time = value / 11;
            boolean duplicate = false;
            // An entry whose start equals that of an entry already decoded is dropped, so the
            // first one at each start wins and computeLengths never sees a zero gap from
            // duplicates.
            for (int j = result.size; --j >= 0;) {
                if (result.get(j).y == time) {
                    duplicate = true;
                }
            }
            if (!duplicate) {
                result.add(new Point(type, time));
            }
        }
        computeLengths(result);
        int lastChar = chars[chars.length - 1];
        if (lastChar >= 112) {
            lastChar -= 64;
        } else if (lastChar >= 97) {
            lastChar -= 63;
        } else if (lastChar >= 80) {
            lastChar -= 57;
        } else if (lastChar >= 65) {
            lastChar -= 56;
        } else {
            lastChar -= 49;
        }
        result.get(result.size - 1).tag = lastChar;
        return result;
    }

    /**
     * Moves cursor to the block that plays next, at or after tickLimit. nearest starts at minTime,
     * so only blocks earlier than that bound qualify, with ties going to the higher x. If none
     * qualifies, index 0 is chosen. tickLimit becomes the chosen block's time.
     */
    private void selectNextBlock(int minTime) {
        int nearest = minTime;
        int candidateType = 0;
        int candidateIndex = 0;
        for (int i = trackBlocks.size; --i >= 0;) {
            Point track = trackBlocks.get(i);
            if (track.y >= tickLimit
                    && (track.y < nearest || (track.y == nearest && track.x > candidateType))) {
                nearest = track.y;
                candidateType = track.x;
                candidateIndex = i;
            }
        }
        Point next = trackBlocks.get(candidateIndex);
        cursor = candidateIndex;
        tickLimit = next.y;
    }

    /**
     * Ends the loop after its current frame, and also closes the messenger when SMS is available.
     */
    public void pause() {
        stop();
        if (smsSupported) {
            messenger.close();
        }
    }

    /**
     * Only sets the flag; run leaves its loop when it next checks it, at the top of a frame.
     */
    public static void stop() {
        stopped = true;
    }

    /**
     * Records the pressed key and restarts the repeat count. Whether the key acts depends on
     * keyReady, which is set again only when keyCode returns to 0 or, in the repeating states,
     * after the delay.
     */
    public static void setKey(int key) {
        keyCode = key;
        keyRepeat = 0;
    }

    /**
     * Clears the key only when the released key is the one last pressed, so letting go of an older
     * key while a newer one is held changes nothing. In state 5 it ends a running hold: startTime
     * becomes the held duration in ms. A hold not longer than bestTime goes to state 19 with sound
     * 0, and a longer one becomes the new bestTime and goes to state 22 with sound 5; both start
     * their animation 3 frames on.
     */
    public static void releaseKey(int key) {
        if (keyCode == key) {
            keyCode = 0;
            switch (state) {
            case 5:
                if (recording) {
                    recording = false;
                    startTime = System.currentTimeMillis() - startTime;
                    if (startTime <= bestTime) {
                        soundPlayer.playSound(0);
                        state = 19;
                        phase = 1;
                        level = 1;
                        tickLimit = tick + 3;
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                    } else {
                        soundPlayer.playSound(5);
                        state = 22;
                        bestTime = startTime;
                        phase = 1;
                        level = 0;
                        tickLimit = tick + 3;
                        GameCanvas.dirty = true;
                        GameCanvas.redraw = true;
                    }
                }
                break;
            }
        }
    }
}
