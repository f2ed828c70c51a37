import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    public static GameCanvas instance = null;
    public static boolean loopRunning = false;
    public static int screenHeight = 0;
    public static int[] totals;
    public static Font[] fonts;
    public static Image backBuffer = null;
    public static long frameStart = -1L;
    public static int gameState = -1;
    public static byte[] byteBuffer = new byte[20];
    public static int fadeActive;
    public static int fadeStart;
    public static int fadeEnd;
    public static int fadeValue;
    public static int tickDelay;
    private boolean initialized = false;
    public static short messageIndex;
    public static int persistentActorCount;
    public static int unlockedStage;
    public static int difficulty;
    public int hudOffset = 0;
    public short animFrame = 0;
    public int animTimer = 0;
    public short animId = 0;
    public boolean scrollEnabled = true;
    public boolean inputEnabled = true;
    public boolean hudVisible = true;
    public boolean soundEnabled = true;
    public boolean timerEnabled = true;
    public int nextMode = 0;
    public boolean eventFlag = false;
    public static int scrollDeltaY;
    /**
     * Indexed by state[1]; packed return addresses limit that index to 0..255.
     */
    public byte[][] scripts = null;
    /**
     * The opcode a wait in 48 to 56 is blocked on; 0 when none.
     */
    public int waitOpcode = 0;
    public static int saveRecordId;
    public boolean slotSaved = false;
    /**
     * Parallel arrays indexed by particle slot; particleType 0 marks a free slot.
     */
    public static short[][] particleAnims;
    public static short[] particleX;
    public static short[] particleY;
    public static byte[] particleType;
    public static byte[] particleVelX;
    public static byte[] particleVelY;
    public static short[] particleLife;
    public static int nextParticle;
    public static int screenShake;
    public int timerMillis = 0;
    public int bonusTimerMillis = 0;
    public int collectedCoins = 0;
    public int collectedKeys = 0;
    public int collectedItems = 0;
    public int level = 0;
    public int checkpointLevel = 0;
    public int score = 0;
    /**
     * Levels of save slots 4 to 8, indexed by slot minus 4.
     */
    public byte[] slotLevels = new byte[5];
    public static int frameCount;

    /**
     * Runs a script until it ends or yields.
     * state[0] active flag, [1] script index, [2] program counter, [3] current opcode,
     * [4..8] operands, [10] saved return address, [11] stack pointer; the stack starts at index 12.
     */
    public final void runScript(int[] state)
    {
        if (state == null)
        {
            return;
        }
        if (state[0] == 0)
        {
            return;
        }
        byte[] script = scripts[state[1]];
        int pc = state[2];
        int op = state[3];
        int arg0 = state[4];
        int arg1 = state[5];
        int arg2 = state[6];
        int arg3 = state[7];
        int arg4 = state[8];
        int sp = state[11];
        int finished = 0;
        int yielded = 0;
        // Opcodes run back to back in one call until one yields or the script ends. An opcode that
        // yields with consumeOp cleared stays in op and is saved to state[3]. The next call then
        // skips decoding and runs it again with the saved operands.
        do
        {
            // decode the operands of a new opcode
            if (op == 0)
            {
                if (pc >= script.length)
                {
                    finished = 1;
                    break;
                }
                switch (op = script[pc++])
                {
                    case 2:
                        // Two bytes big-endian, cast to short so the value is signed: 0xFF 0x38
                        // gives -200.
                        arg0 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 4:
                    case 5:
                        arg0 = script[pc++] & 0xff;
                        break;
                    case 18:
                        arg0 = script[pc++] & 0xff;
                        break;
                    case 19:
                        arg0 = script[pc++];
                        arg1 = script[pc++];
                        break;
                    case 21:
                        arg0 = script[pc++];
                        arg1 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg2 = script[pc++];
                        break;
                    case 22:
                        arg0 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = script[pc++];
                        break;
                    case 24:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg2 = script[pc++];
                        break;
                    case 25:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        // The stored byte is one above the mode value, so 0 gives -1 and 5 gives
                        // 4.
                        arg1 = script[pc++] - 1;
                        break;
                    case 26:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = script[pc++];
                        arg2 = script[pc++] - 1;
                        break;
                    case 27:
                    case 28:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg2 = script[pc++] - 1;
                        break;
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        arg0 = script[pc++];
                        break;
                    case 34:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg2 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg3 = script[pc++] - 1;
                        break;
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 86:
                    case 87:
                    case 88:
                        // Jump targets are unsigned 16-bit offsets into the current script,
                        // 0..65535.
                        arg0 = (script[pc++] & 0xff) << 8 | script[pc++] & 0xff;
                        break;
                    case 90:
                        // Four bytes big-endian into a full 32-bit int.
                        arg0 = ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff) << 16 | ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 97:
                        arg0 = script[pc++] & 0xff;
                        break;
                    case 98:
                        // Opcode 98 takes its value from the stack while decoding: arg1 is the
                        // popped value and arg0 the variable id byte.
                        sp--;
                        arg1 = state[sp];
                        arg0 = script[pc++] & 0xff;
                        break;
                    case 99:
                        arg0 = script[pc++] & 0xff;
                        arg1 = ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff) << 16 | ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 100:
                        arg0 = ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff) << 16 | ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 113:
                        arg0 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 127:
                        // Opcode 127 carries one operand byte that is skipped; executing it does
                        // nothing.
                        pc++;
                        break;
                    default:
                        break;
                }
            }
            int consumeOp = 1;
            switch (op)
            {
                case 0:
                case 21:
                case 22:
                case 127:
                    break;
                case 1:
                    finished = 1;
                    break;
                case 2:
                    // wait: counts down in steps of 80 and yields each frame
                    if (arg0 >= 0)
                    {
                        // A wait of 200 yields four times. Three calls take it to 120, 40 and -40,
                        // and the fourth sees a negative value, consumes the opcode and still
                        // yields. A negative operand from the start costs exactly one frame.
                        consumeOp = 0;
                        arg0 -= 80;
                    }
                    yielded = 1;
                    break;
                case 3:
                    yielded = 1;
                    break;
                case 4:
                    // After startScript the script is fetched again through state[1], with pc 0
                    // and an empty stack starting at index 12.
                    startScript(state, arg0);
                    op = 0;
                    pc = 0;
                    sp = 12;
                    script = scripts[state[1]];
                    break;
                case 5:
                    // call: remember return address and script index
                    if (state[10] == -1)
                    {
                        // The return address packs the script index from bit 16 up and the program
                        // counter in the low 16 bits, so pc 300 in script 2 gives 131372. Only one
                        // call level exists: a call while state[10] already holds an address ends
                        // the script.
                        state[10] = pc + (state[1] << 16);
                        state[1] = arg0;
                        script = scripts[state[1]];
                        pc = 0;
                        break;
                    }
                    finished = 1;
                    break;
                case 6:
                    // return from call
                    if (state[10] != -1)
                    {
                        // Unpacking masks the index to 0..255 and the pc to 0..65535, so a call
                        // and its return only round-trip inside those ranges.
                        state[1] = state[10] >> 16 & 0xff;
                        script = scripts[state[1]];
                        pc = state[10] & 0xffff;
                        state[10] = -1;
                        break;
                    }
                    finished = 1;
                    break;
                case 18:
                    fadeActive = 1;
                    // The operand is scaled by 12 before interpolation, so an operand of 10 passes
                    // 120.
                    fadeValue = interpolate(arg0 * 12, fadeStart, fadeEnd);
                    break;
                case 19:
                    // Groups run from arg0 to arg1 inclusive, and matching entries in column 9
                    // lose bit 0x1000. If arg0 is greater than arg1, nothing changes.
                    for (int group = arg0; group <= arg1; group++)
                    {
                        for (int n = 0; n < Actor.spawnTable.length; n++)
                        {
                            if (Actor.spawnTable[n][9] == group)
                            {
                                Actor.spawnTable[n][0] &= ~0x1000;
                            }
                        }
                    }
                    refreshHud(-hudOffset);
                    break;
                case 20:
                    // Opcode 20 has no entry in the decode switch, so it reads its two signed
                    // group bytes here.
                    arg0 = script[pc++];
                    arg1 = script[pc++];
                    for (int group = arg0; group <= arg1; group++)
                    {
                        for (int n = 0; n < Actor.spawnTable.length; n++)
                        {
                            if (Actor.spawnTable[n][9] == group)
                            {
                                Actor.spawnTable[n][0] |= 0x1000;
                            }
                        }
                    }
                    refreshHud(-hudOffset);
                    break;
                case 24:
                    startTransition(arg0, arg1, arg2);
                    break;
                case 25:
                    showMessage(arg0);
                    setMode(4);
                    nextMode = arg1;
                    break;
                case 26:
                    showMessageWithIcon(arg0, arg1);
                    setMode(4);
                    nextMode = arg2;
                    break;
                case 27:
                    showDialog(arg0, arg1);
                    setMode(4);
                    nextMode = arg2;
                    break;
                case 28:
                    if (HG.isOptionEnabled(6))
                    {
                        showTip(HG.randomRange(arg0, arg1, false));
                        setMode(4);
                        nextMode = arg2;
                        break;
                    }
                    setMode(arg2);
                    waitOpcode = 0;
                    // With option 6 off, no tip is shown and the byte after the operands is read
                    // as the next opcode. Opcode 55 is consumed here. Any other value stays in op
                    // and runs on the next call without its operands being decoded, because
                    // decoding only happens when op is 0.
                    if ((op = script[pc++]) != 55)
                    {
                        consumeOp = 0;
                        yielded = 1;
                    }
                    break;
                case 29:
                    inputEnabled = arg0 == 1;
                    break;
                case 30:
                    hudVisible = arg0 == 1;
                    break;
                case 31:
                    scrollEnabled = arg0 == 1;
                    break;
                case 32:
                    timerEnabled = arg0 == 1;
                    break;
                case 33:
                    soundEnabled = arg0 == 1;
                    break;
                case 34:
                    showQuestion(arg0, arg1, arg2);
                    setMode(4);
                    nextMode = arg3;
                    break;
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                    // wait until the matching opcode is signalled
                    if (waitOpcode == op)
                    {
                        consumeOp = 0;
                        yielded = 1;
                        break;
                    }
                    // Setting arg0 to Integer.MAX_VALUE marks this wait as registered. Later calls
                    // keep yielding while waitOpcode still equals op. Once it no longer does, the
                    // marker lets the opcode complete and arg0 is reset to 0.
                    if (arg0 != Integer.MAX_VALUE)
                    {
                        waitOpcode = op;
                        consumeOp = 0;
                        yielded = 1;
                        arg0 = Integer.MAX_VALUE;
                        break;
                    }
                    arg0 = 0;
                    break;
                case 81:
                    pc = arg0;
                    break;
                case 82:
                    sp--;
                    // Opcodes 82 and 88 share one test, as do 83 and 87. Each pops its condition
                    // whether or not it jumps.
                    if (state[sp] != 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 83:
                    sp--;
                    if (state[sp] == 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 84:
                    sp--;
                    if (state[sp] < 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 86:
                    sp--;
                    if (state[sp] > 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 87:
                    sp--;
                    if (state[sp] == 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 88:
                    sp--;
                    if (state[sp] != 0)
                    {
                        pc = arg0;
                    }
                    break;
                // Opcode 89 compares against a popped value instead of a decoded constant. With a,
                // b on the stack and b on top, it pushes the sign of a minus b, so 7, 3 pushes 1.
                case 89:
                    sp--;
                    arg0 = state[sp];
                    // falls through to compare with the popped value
                case 90:
                    sp--;
                    arg1 = state[sp];
                    // Only 1, -1 or 0 is pushed, so the comparison never overflows the way a
                    // subtraction could.
                    arg2 = 0;
                    if (arg1 > arg0)
                    {
                        arg2 = 1;
                    }
                    else if (arg1 < arg0)
                    {
                        arg2 = -1;
                    }
                    state[sp++] = arg2;
                    break;
                case 97:
                    arg1 = getVariable(arg0);
                    state[sp++] = arg1;
                    break;
                case 98:
                    setVariable(arg0, arg1);
                    break;
                case 99:
                    addVariable(arg0, arg1);
                    break;
                case 100:
                    state[sp++] = arg0;
                    break;
                case 101:
                    sp--;
                    break;
                case 102:
                    sp--;
                    arg0 = state[sp];
                    sp--;
                    arg1 = state[sp];
                    state[sp++] = arg1;
                    state[sp++] = arg0;
                    break;
                case 103:
                    sp--;
                    arg0 = state[sp];
                    state[sp++] = arg0;
                    state[sp++] = arg0;
                    break;
                case 104:
                    sp--;
                    arg0 = state[sp];
                    sp--;
                    arg1 = state[sp];
                    // Copies the second item to the top: a, b becomes a, b, a.
                    state[sp++] = arg1;
                    state[sp++] = arg0;
                    state[sp++] = arg1;
                    break;
                case 113:
                    if (arg0 >= 0)
                    {
                        state[sp++] = HG.random(arg0, false);
                        break;
                    }
                    // A negative operand picks from the symmetric range arg0 to -arg0, so -3 asks
                    // for -3 to 3.
                    state[sp++] = HG.randomRange(arg0, -arg0, false);
                    break;
                case 114:
                    sp--;
                    arg1 = state[sp];
                    sp--;
                    arg0 = state[sp];
                    state[sp++] = arg0 + arg1;
                    break;
                case 115:
                    sp--;
                    arg1 = state[sp];
                    sp--;
                    arg0 = state[sp];
                    // The deeper item is the left operand: 10, 3 gives 7.
                    state[sp++] = arg0 - arg1;
                    break;
                case 116:
                    sp--;
                    arg1 = state[sp];
                    sp--;
                    arg0 = state[sp];
                    state[sp++] = arg0 * arg1;
                    break;
                case 117:
                    sp--;
                    arg1 = state[sp];
                    sp--;
                    arg0 = state[sp];
                    // Integer division truncates toward zero. A zero divisor throws
                    // ArithmeticException, which this method does not catch.
                    state[sp++] = arg0 / arg1;
                    break;
                default:
                    finished = 1;
                    break;
            }
            // stack underflow ends the script
            if (sp < 12)
            {
                finished = 1;
            }
            if (consumeOp != 0)
            {
                op = 0;
            }
        }
        while (yielded == 0 && finished == 0);
        // A finished script only clears the active flag. Pc, stack pointer and operands are stored
        // only when the loop stopped on a yield, so the next call resumes where it left off.
        if (finished != 0)
        {
            state[0] = 0;
            return;
        }
        state[2] = pc;
        state[3] = op;
        state[11] = sp;
        state[4] = arg0;
        state[5] = arg1;
        state[6] = arg2;
        state[7] = arg3;
        state[8] = arg4;
    }

    /**
     * Reads a script variable by id. Ids without a case, including 1, read as 0.
     */
    public final int getVariable(int id)
    {
        switch (id)
        {
            case 0:
                // whole seconds, rounded up
                return timerMillis / 1000 + (timerMillis % 1000 > 0 ? 1 : 0);
            case 2:
                // 1001 ms reads as 2 seconds, 1000 ms as 1.
                return bonusTimerMillis / 1000 + (bonusTimerMillis % 1000 > 0 ? 1 : 0);
            case 3:
                return score;
            case 4:
                return Actor.health;
            case 5:
                return Actor.ammo;
            case 6:
                if (eventFlag)
                {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Ids 0 to 2 and unknown ids are ignored.
     */
    private final void setVariable(int id, int value)
    {
        switch (id)
        {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                this.collectedItems = value;
                return;
            case 4:
                collectedKeys = value;
                return;
            case 5:
                collectedCoins = value;
                break;
            default:
                break;
        }
    }

    /**
     * Only id 1 changes the score, and it refreshes the HUD; unknown ids are ignored.
     */
    private final void addVariable(int id, int delta)
    {
        switch (id)
        {
            case 1:
                score += delta;
                refreshHud(-hudOffset);
                return;
            case 3:
                collectedItems += delta;
                return;
            case 4:
                collectedKeys += delta;
                return;
            case 5:
                collectedCoins += delta;
                break;
            default:
                break;
        }
    }

    /**
     * Record layout: unlockedStage, difficulty, level; the actor count; per actor either -1 or id,
     * x, y; then health and ammo as shorts, score and timerMillis. loadProgress reads in this same
     * order, so both must change together. Any exception ends the save without a report.
     */
    public final void saveProgress()
    {
        try
        {
            HG.openStore(saveRecordId);
            HG.beginWrite();
            HG.dataOut.writeInt(unlockedStage);
            HG.dataOut.writeInt(difficulty);
            HG.dataOut.writeInt(level);
            int size = Actor.actors.size();
            // The count includes persistent actors, each written as a single -1, so the reader
            // still finds count entries.
            HG.dataOut.writeInt(size);
            for (int i = 0; i < size; i++)
            {
                Actor actor = (Actor) Actor.actors.elementAt(i);
                int persistent = 0;
                for (int n = 0; n < persistentActorCount; n++)
                {
                    if (actor.id == Actor.persistentIds[n])
                    {
                        persistent = 1;
                    }
                }
                if (persistent != 0)
                {
                    HG.dataOut.writeInt(-1);
                }
                else
                {
                    HG.dataOut.writeInt(actor.id);
                    HG.dataOut.writeInt(actor.x);
                    HG.dataOut.writeInt(actor.y);
                }
            }
            HG.dataOut.writeShort(Actor.health);
            HG.dataOut.writeShort(Actor.ammo);
            HG.dataOut.writeInt(score);
            HG.dataOut.writeInt(timerMillis);
            HG.commitWrite(saveRecordId);
            HG.byteOut = null;
            HG.dataOut = null;
            HG.byteIn = null;
            HG.dataIn = null;
            // Marks this save as not yet copied to a slot; saveToSlot sets the flag.
            slotSaved = false;
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Returns without changing anything when the slot has no record.
     */
    public final void loadProgress(int slot)
    {
        if (!HG.recordExists(slot))
        {
            return;
        }
        try
        {
            HG.beginRead(slot);
            unlockedStage = HG.dataIn.readInt();
            difficulty = HG.dataIn.readInt();
            level = HG.dataIn.readInt();
            checkpointLevel = level;
            // The level loads first and its non-persistent actors are then removed. Only the saved
            // entries respawn those.
            loadLevel(level, true);
            // drop every actor that is not persistent; the saved ones are recreated below
            for (int i = 0; i < Actor.actors.size(); i++)
            {
                Actor actor = (Actor) Actor.actors.elementAt(i);
                int persistent = 0;
                for (int n = 0; n < persistentActorCount; n++)
                {
                    if (actor.id == Actor.persistentIds[n])
                    {
                        persistent = 1;
                    }
                }
                if (persistent == 0)
                {
                    actor.detach();
                    actor.destroy();
                    // Steps back so the actor that shifts into slot i after the removal is checked
                    // too.
                    i--;
                }
            }
            int count = HG.dataIn.readInt();
            for (int i = 0; i < count; i++)
            {
                int id;
                // -1 marks a persistent actor that was kept through the reload, so nothing more is
                // read or spawned for it.
                if ((id = HG.dataIn.readInt()) != -1)
                {
                    int x = HG.dataIn.readInt();
                    int y = HG.dataIn.readInt();
                    Actor actor;
                    (actor = new Actor(id, x, y, false)).spawn();
                }
            }
            Actor.health = HG.dataIn.readShort();
            Actor.ammo = HG.dataIn.readShort();
            score = HG.dataIn.readInt();
            timerMillis = HG.dataIn.readInt();
            Actor.spawned = false;
            // Blocks here until stepLoading reports true.
            while (!getInstance().stepLoading()) {}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The stream fields are cleared whether or not reading failed.
        HG.byteOut = null;
        HG.dataOut = null;
        HG.byteIn = null;
        HG.dataIn = null;
    }

    /**
     * Slots 4 to 8 map to slotLevels 0 to 4, so slot 6 stores its level in slotLevels[2]. The slot
     * receives a byte copy of the main save record, so it only holds current progress if
     * saveProgress ran first.
     */
    public final void saveToSlot(int slot)
    {
        HG.openStore(slot);
        slotLevels[slot - 4] = (byte) level;
        saveSlotTable();
        HG.writeRecord(slot, HG.readRecord(saveRecordId));
        slotSaved = true;
    }

    /**
     * Particles live in a ring of slots. nextParticle wraps at the array length, so the oldest
     * slot is overwritten even while still live. Type 0 marks a free slot and is rejected.
     * particleType is also the lock shared with updateParticles and drawParticles.
     */
    public static final void spawnEffect(int type, int x, int y)
    {
        if (type == 0)
        {
            return;
        }
        synchronized (particleType)
        {
            particleType[nextParticle] = (byte) type;
            particleX[nextParticle] = (short) x;
            particleY[nextParticle] = (short) y;
            // A slot keeps its animation object once created, and later spawns reuse it.
            if (particleAnims[nextParticle] == null)
            {
                particleAnims[nextParticle] = HG.createAnim(-1);
            }
            switch (type)
            {
                case 6:
                    HG.setAnim(particleAnims[nextParticle], 76);
                    // Life drops by 80 per update, so 500 lasts seven updates: 20 remains after
                    // six, and the seventh goes negative.
                    particleLife[nextParticle] = 500;
                    break;
                case 7:
                    HG.setAnim(particleAnims[nextParticle], 79);
                    particleLife[nextParticle] = 500;
                    break;
                case 11:
                    HG.setAnim(particleAnims[nextParticle], 77);
                    particleLife[nextParticle] = 500;
                    break;
                case 12:
                    HG.setAnim(particleAnims[nextParticle], 78);
                    particleLife[nextParticle] = 500;
                    break;
                case 13:
                    HG.setAnim(particleAnims[nextParticle], 80);
                    particleLife[nextParticle] = 500;
                    break;
                case 14:
                    // No sound is played while gameState is 102.
                    if (gameState != 102)
                    {
                        HG.playSound(20);
                    }
                    HG.setAnim(particleAnims[nextParticle], 77);
                    particleLife[nextParticle] = 500;
                    break;
                default:
                    break;
            }
            nextParticle = (nextParticle + 1) % particleType.length;
        }
    }

    /**
     * An animation already in the slot is kept; only its sprite fields [2] and [3] are replaced.
     */
    public static final void spawnDebris(int type, int x, int y, short spriteId, short spriteFrame, int velX)
    {
        if (type == 0)
        {
            return;
        }
        synchronized (particleType)
        {
            particleType[nextParticle] = (byte) type;
            particleX[nextParticle] = (short) x;
            particleY[nextParticle] = (short) y;
            if (particleAnims[nextParticle] == null)
            {
                particleAnims[nextParticle] = HG.createAnim(spriteId);
            }
            switch (type)
            {
                case 8:
                    // Type 8 is stored as 9, and updateParticles moves both the same way.
                    particleType[nextParticle] = 9;
                    HG.setAnim(particleAnims[nextParticle], 75);
                    particleAnims[nextParticle][2] = spriteId;
                    particleAnims[nextParticle][3] = spriteFrame;
                    // 32767 is the largest short, so these particles last until they land or drop
                    // below screenHeight, at most about 409 updates.
                    particleLife[nextParticle] = 32767;
                    particleVelX[nextParticle] = (byte) HG.randomRange(-5, 5, true);
                    particleVelY[nextParticle] = (byte) -HG.random(10, true);
                    break;
                case 10:
                case 15:
                    particleAnims[nextParticle][2] = spriteId;
                    particleAnims[nextParticle][3] = spriteFrame;
                    HG.setAnim(particleAnims[nextParticle], -1);
                    particleLife[nextParticle] = 32767;
                    particleVelX[nextParticle] = (byte) velX;
                    particleVelY[nextParticle] = (byte) HG.randomRange(-2, 0, true);
                    // Raises the shake to at least 2 without lowering a stronger one.
                    screenShake = Math.max(screenShake, 2);
                    break;
                default:
                    break;
            }
            nextParticle = (nextParticle + 1) % particleType.length;
        }
    }

    public static final void updateParticles()
    {
        synchronized (particleType)
        {
            for (int i = 0; i < particleType.length; i++)
            {
                if (particleType[i] != 0)
                {
                    particleLife[i] -= 80;
                    if (particleLife[i] < 0)
                    {
                        particleLife[i] = 0;
                        particleType[i] = 0;
                    }
                    else
                    {
                        if (scrollDeltaY != 0)
                        {
                            particleY[i] += scrollDeltaY;
                        }
                        HG.updateAnim(particleAnims[i]);
                        switch (particleType[i])
                        {
                            case 8:
                            case 9:
                                particleX[i] += particleVelX[i];
                                particleY[i] += particleVelY[i];
                                if (frameCount % 1 == 0 || particleVelY[i] < 0)
                                {
                                    particleVelY[i]++;
                                }
                                // The particle is cleared once it falls below screenHeight or its
                                // probe point at x + 6 is solid.
                                if (particleY[i] <= screenHeight && !Actor.isSolid(particleX[i] + 6, particleY[i], false))
                                {
                                    break;
                                }
                                particleType[i] = 0;
                                break;
                            case 10:
                                particleX[i] += particleVelX[i];
                                particleY[i] += particleVelY[i];
                                if (frameCount % 1 == 0 || particleVelY[i] < 0)
                                {
                                    particleVelY[i]++;
                                }
                                if (particleY[i] <= screenHeight && !Actor.isSolid(particleX[i] + HG.spriteInfo[954] / 2, particleY[i], true))
                                {
                                    break;
                                }
                                particleType[i] = 0;
                                break;
                            case 15:
                                particleY[i] += particleVelY[i];
                                if (frameCount % 1 == 0 || particleVelY[i] < 0)
                                {
                                    particleVelY[i]++;
                                }
                                // drifts sideways only every fourth tick
                                if ((32767 - particleLife[i]) % 320 == 0)
                                {
                                    // Elapsed life is always a multiple of 80, so 320 is reached
                                    // every four updates; at life 32447 the difference is 320.
                                    particleX[i] += particleVelX[i];
                                }
                                if (particleY[i] <= screenHeight && !Actor.isSolid(particleX[i] + HG.spriteInfo[954] / 2, particleY[i], true))
                                {
                                    break;
                                }
                                particleType[i] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The first pass draws every live type except 10, 14 and 15, and the other pass draws only
     * those three. Across both passes, each live particle is drawn exactly once.
     */
    public final void drawParticles(Graphics graphics, boolean firstPass)
    {
        synchronized (particleType)
        {
            for (int i = 0; i < particleType.length; i++)
            {
                if (firstPass)
                {
                    switch (particleType[i])
                    {
                        case 0:
                        case 10:
                        case 14:
                        case 15:
                            break;
                        default:
                            HG.drawAnim(graphics, particleAnims[i], particleX[i], particleY[i]);
                            break;
                    }
                }
                else
                {
                    switch (particleType[i])
                    {
                        case 10:
                        case 14:
                        case 15:
                            HG.drawAnim(graphics, particleAnims[i], particleX[i], particleY[i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
