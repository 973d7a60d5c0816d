import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas hosting a bytecode interpreter for sixteen cooperative script threads, with flag and
 * variable listeners and sound playback.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // Run ready script threads until each one yields or ends.
    private static void runThreads(int onlyThread, int forceRun) {
        // Thread ids are 0..15; a non-negative onlyThread narrows the pass to that single thread.
        int firstThread = 0;
        int lastThread = 15;
        if (onlyThread >= 0) {
            lastThread = onlyThread;
            firstThread = onlyThread;
        }
        // startThread can call runThreads while this loop runs, so the depth is counted across
        // nested passes.
        nestingDepth++;
        for (int i = firstThread; i <= lastThread; i++) {
            currentIndex = i;
            short flags;
            // Bit 0 marks a live thread and bit 1 a runnable one. A live thread without bit 1 runs
            // only once its wait ends.
            if (((flags = objectFlags[i]) & 1) != 0) {
                if ((flags & 2) == 0) {
                    // Bits 2..4 hold the wait mode: 0 idle, 1 timed wait, others wait elsewhere.
                    boolean ready;
                    switch ((flags & 0x1C) >> 2) {
                        case 0:
                            continue;
                        case 1:
                            // forceRun is subtracted from the remaining ticks, so a pass with 0
                            // only ends a wait that has already reached zero.
                            objectSprites[i] -= forceRun;
                            ready = objectSprites[i] <= 0;
                            break;
                        default:
                            ready = false;
                            break;
                    }
                    if (!ready) {
                        continue;
                    }
                    // Waking clears the wait mode and sets the run bit, the same change
                    // releaseWaiting and restoreThread make.
                    objectFlags[i] &= ~0x1C;
                    objectFlags[i] |= 0x2;
                }
                // The loop stops when muted is set or the pc leaves 0..scriptLength-1.
                muted = false;
                while (!muted && channelPitch[i] < scriptLength && channelPitch[i] >= 0) {
                    // Pops go through currentIndex and writes go through i; both name the same
                    // thread while currentIndex is i.
                    int op = scriptBytes[channelPitch[currentIndex]++] & 0xFF;
                    int wide = 0;
                    switch (op) {
                        case 0: {
                            // Binary ops pop the right operand first and then update the new top
                            // in place, so the stack shrinks by one.
                            short r = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] += r;
                            continue;
                        }
                        case 1: {
                            short r = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] -= r;
                            continue;
                        }
                        case 2: {
                            short r = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] &= r;
                            continue;
                        }
                        case 3: {
                            short r = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] |= r;
                            continue;
                        }
                        case 4: {
                            short r = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] ^= r;
                            continue;
                        }
                        case 5:
                            channelBuffers[i][bestCost[i]] = (short) (~channelBuffers[i][bestCost[i]]);
                            continue;
                        case 6: {
                            short r = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] =
                                    (short) (channelBuffers[i][bestCost[i]] == r ? 65535 : 0);
                            continue;
                        }
                        case 7: {
                            short r = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] =
                                    (short) (channelBuffers[i][bestCost[i]] >= r ? 65535 : 0);
                            continue;
                        }
                        case 8: {
                            short r = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] =
                                    (short) (channelBuffers[i][bestCost[i]] > r ? 65535 : 0);
                            continue;
                        }
                        case 9: {
                            short r2 = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] =
                                    (short) (channelBuffers[i][bestCost[i]] <= r2 ? 65535 : 0);
                            continue;
                        }
                        case 10: {
                            short r = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] =
                                    (short) (channelBuffers[i][bestCost[i]] < r ? 65535 : 0);
                            continue;
                        }
                        case 11:
                            // Relative jump, handled after the switch.
                            break;
                        case 12:
                            wide = 1;
                            break;
                        case 14:
                            wide = 1;
                            // fall through
                        case 13: {
                            // Call: save the current frame, then jump.
                            int generalValue = wide != 0 ? (readScriptByte() & 255) + ((readScriptByte() & 255) << 8) + ((readScriptByte() & 255) << 16) + ((readScriptByte() & 255) << 24) : scriptBytes[channelPitch[currentIndex]++];
                            pushState(false);
                            setScriptPos(generalValue + channelPitch[i]);
                            continue;
                        }
                        case 15:
                        case 39: {
                            // Return: pops an optional result, the frame pointer and the return address.
                            boolean var = bestIndex[i] - 1 < bestCost[i];
                            short r4 = 0;
                            if (var) {
                                r4 = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            }
                            byte n = 0;
                            if (op == 39) {
                                n = scriptBytes[channelPitch[currentIndex]++];
                            }
                            bestIndex[i] = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            // Java evaluates the left operand first, so the first popped short is
                            // the low half of the return address and the second the high half. The
                            // frame must hold the high half below the low half, with the frame
                            // pointer on top.
                            setScriptPos((channelBuffers[currentIndex][bestCost[currentIndex]--] & 65535) + ((channelBuffers[currentIndex][bestCost[currentIndex]--] & 65535) << 16));
                            // Op 39 also drops n slots below the frame, such as arguments the
                            // caller pushed.
                            bestCost[i] -= n;
                            if (var) {
                                pushShort(r4);
                            }
                            continue;
                        }
                        case 31:
                            wide = 1;
                            // fall through
                        case 16: {
                            int r3 = wide != 0 ? (readScriptByte() & 255) + ((readScriptByte() & 255) << 8) + ((readScriptByte() & 255) << 16) + ((readScriptByte() & 255) << 24) : scriptBytes[channelPitch[currentIndex]++];
                            if (channelBuffers[currentIndex][bestCost[currentIndex]--] != 0) {
                                setScriptPos(channelPitch[i] + r3);
                            }
                            continue;
                        }
                        case 32:
                            wide = 1;
                            // fall through
                        case 17: {
                            int jmp = wide != 0 ? (readScriptByte() & 255) + ((readScriptByte() & 255) << 8) + ((readScriptByte() & 255) << 16) + ((readScriptByte() & 255) << 24) : scriptBytes[channelPitch[currentIndex]++];
                            if (channelBuffers[currentIndex][bestCost[currentIndex]--] == 0) {
                                setScriptPos(channelPitch[i] + jmp);
                            }
                            continue;
                        }
                        case 19:
                            pushShort((short) ((readScriptByte() & 255) + ((readScriptByte() & 255) << 8)));
                            continue;
                        case 20:
                            pushBool(isFlagSet((short) ((readScriptByte() & 255) + ((readScriptByte() & 255) << 8))));
                            continue;
                        case 21:
                            pushShort(readVariable(scriptBytes[channelPitch[currentIndex]++] & 0xFF));
                            continue;
                        case 22:
                            setFlag((short) ((readScriptByte() & 255) + ((readScriptByte() & 255) << 8)), popBool(), true);
                            continue;
                        case 23:
                            writeVariable(scriptBytes[channelPitch[currentIndex]++] & 0xFF, channelBuffers[currentIndex][bestCost[currentIndex]--], true);
                            continue;
                        case 24:
                            executeCommand(scriptBytes[channelPitch[currentIndex]++]);
                            continue;
                        case 25: {
                            // offs is fixed before the operand is read and points at the end of
                            // this four-byte operand. The first two bytes are skipped, and the
                            // last two give a signed 16-bit offset from there.
                            int offs = channelPitch[i] + 4;
                            channelPitch[currentIndex]++;
                            channelPitch[currentIndex]++;
                            setScriptPos(offs + (short) ((readScriptByte() & 255) + ((readScriptByte() & 255) << 8)));
                            continue;
                        }
                        case 27: {
                            boolean b1 = popBool();
                            boolean b2 = popBool();
                            pushBool(b2 && b1);
                            continue;
                        }
                        case 28: {
                            boolean b3 = popBool();
                            boolean b4 = popBool();
                            pushBool(b4 || b3);
                            continue;
                        }
                        case 29: {
                            boolean b5 = popBool();
                            boolean b6 = popBool();
                            pushBool((b6 && !b5) || (!b6 && b5));
                            continue;
                        }
                        case 30:
                            // Logical not: any non-zero value becomes 0 and zero becomes -1,
                            // unlike op 5, which flips each bit.
                            channelBuffers[i][bestCost[i]] = (short) (channelBuffers[i][bestCost[i]] != 0 ? 0 : 65535);
                            continue;
                        case 33: {
                            short r5 = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            channelBuffers[i][bestCost[i]] *= r5;
                            continue;
                        }
                        case 34: {
                            short r6 = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            // The divisor must be non-zero; zero throws ArithmeticException out of
                            // this method.
                            channelBuffers[i][bestCost[i]] /= r6;
                            continue;
                        }
                        case 35:
                            pushShort(scriptBytes[channelPitch[currentIndex]++]);
                            continue;
                        case 36:
                            // The signed byte is added to the frame pointer, so negative offsets
                            // reach slots below the frame and positive ones reach locals.
                            pushShort(channelBuffers[i][bestIndex[i] + scriptBytes[channelPitch[currentIndex]++]]);
                            continue;
                        case 37:
                            channelBuffers[i][bestIndex[i] + scriptBytes[channelPitch[currentIndex]++]] = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            continue;
                        case 38:
                            // A positive byte reserves stack slots and a negative one drops them.
                            bestCost[i] += scriptBytes[channelPitch[currentIndex]++];
                            continue;
                        case 40:
                            routeFlags[i][channelNotes[i] / 3] = (byte) eventCount2[i];
                            // channelPitch[i] is read before the four offset bytes, so the added 4
                            // makes the target relative to the end of the operand. With one frame
                            // on the stack channelNotes is 2: the handler count goes to
                            // routeFlags[0], and the new frame fills 3..5.
                            pathNodes[i][++channelNotes[i]] = channelPitch[i]
                                    + ((readScriptByte() & 255)
                                    + ((readScriptByte() & 255) << 8)
                                    + ((readScriptByte() & 255) << 16)
                                    + ((readScriptByte() & 255) << 24))
                                    + 4;
                            pathNodes[i][++channelNotes[i]] = bestCost[i];
                            pathNodes[i][++channelNotes[i]] = bestIndex[i];
                            continue;
                        case 41:
                            // Drops the frame pushed by op 40 without jumping to it; routeFlags is
                            // not read back.
                            channelNotes[i] -= 3;
                            continue;
                        case 42:
                            pushShort(0);
                            continue;
                        case 43:
                            pushShort(channelBuffers[i][bestCost[i]]);
                            continue;
                        case 45:
                            // fall through
                        case 47:
                            // fall through
                        case 49:
                            // fall through
                        case 51:
                            // fall through
                        case 53:
                            // fall through
                        case 55:
                            wide = 1;
                            // fall through
                        case 44:
                            // fall through
                        case 46:
                            // fall through
                        case 48:
                            // fall through
                        case 50:
                            // fall through
                        case 52:
                            // fall through
                        case 54: {
                            // Compare the two top values and jump when the test holds.
                            int r7 = wide != 0 ? (readScriptByte() & 255) + ((readScriptByte() & 255) << 8) + ((readScriptByte() & 255) << 16) + ((readScriptByte() & 255) << 24) : scriptBytes[channelPitch[currentIndex]++];
                            // s is popped first, so the test is "second-from-top OP top". With
                            // stack 3,5 and op 48 it tests 3 < 5 and jumps.
                            int s = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            int s2 = channelBuffers[currentIndex][bestCost[currentIndex]--];
                            boolean cmp = false;
                            switch (op) {
                                case 44:
                                    // fall through
                                case 45:
                                    cmp = s2 == s;
                                    break;
                                case 46:
                                    // fall through
                                case 47:
                                    cmp = s2 != s;
                                    break;
                                case 48:
                                    // fall through
                                case 49:
                                    cmp = s2 < s;
                                    break;
                                case 50:
                                    // fall through
                                case 51:
                                    cmp = s2 <= s;
                                    break;
                                case 52:
                                    // fall through
                                case 53:
                                    cmp = s2 > s;
                                    break;
                                case 54:
                                    // fall through
                                case 55:
                                    cmp = s2 >= s;
                                    break;
                                default:
                                    break;
                            }
                            if (cmp) {
                                setScriptPos(channelPitch[i] + r7);
                            }
                            continue;
                        }
                        case 56:
                            pushShort(1);
                            continue;
                        case 57:
                            pushShort(65535);
                            continue;
                        case 58:
                            channelBuffers[i][bestCost[i]]++;
                            continue;
                        case 59:
                            channelBuffers[i][bestCost[i]]--;
                            continue;
                        case 60: {
                            int num2 = scriptBytes[channelPitch[currentIndex]++] & 255;
                            writeVariable(num2, globalVars[num2] + 1, true);
                            continue;
                        }
                        case 61: {
                            int num3 = scriptBytes[channelPitch[currentIndex]++] & 255;
                            writeVariable(num3, globalVars[num3] - 1, true);
                            continue;
                        }
                        case 62:
                            channelBuffers[i][bestIndex[i] + scriptBytes[channelPitch[currentIndex]++]]++;
                            continue;
                        case 63:
                            channelBuffers[i][bestIndex[i] + scriptBytes[channelPitch[currentIndex]++]]--;
                            continue;
                        case 64:
                            // fall through
                        case 65: {
                            short r8 = op == 64 ? (short) scriptBytes[channelPitch[currentIndex]++] : (short) ((readScriptByte() & 255) + ((readScriptByte() & 255) << 8));
                            channelBuffers[i][bestCost[i]] = (short) (channelBuffers[i][bestCost[i]] == r8 ? 65535 : 0);
                            continue;
                        }
                        case 98:
                            try {
                                // eventArgs keeps the stack top as a byte, so tops above 127 wrap.
                                // When the count is past the end of the table, the catch drops the
                                // entry.
                                eventTable[i][eventCount2[i]] = (short) channelPitch[i];
                                eventArgs[i][eventCount2[i]++] = (byte) bestCost[i];
                                continue;
                            } catch (Exception e) {
                                continue;
                            }
                        case 99: {
                            int count = scriptBytes[channelPitch[currentIndex]++] & 255;
                            if (count != 0) {
                                // Only the count moves. Entries above it stay in the table until
                                // the next op 98 overwrites them.
                                eventCount2[i] -= count;
                            }
                            continue;
                        }
                        default:
                            // Opcodes 100 and up run command op - 100 with no operand byte.
                            // Opcodes 66 to 97 push op - 64, so 66 pushes 2 and 97 pushes 33.
                            // Unlisted opcodes below 66 do nothing.
                            if (op >= 100) {
                                executeCommand(op - 100);
                                continue;
                            }
                            if (op >= 66) {
                                pushShort(op - 66 + 2);
                            }
                            continue;
                    }
                    // The offset is read before channelPitch[i] is added, so jumps are relative to
                    // the end of the instruction. With a one-byte offset, -2 lands back on the
                    // jump opcode itself.
                    int offset = wide != 0 ? (readScriptByte() & 255) + ((readScriptByte() & 255) << 8) + ((readScriptByte() & 255) << 16) + ((readScriptByte() & 255) << 24) : scriptBytes[channelPitch[currentIndex]++];
                    setScriptPos(offset + channelPitch[i]);
                }
                // Returning through the bottom frame that startThread pushes (pc -1, stack top -1)
                // leaves both at -1, which ends the thread.
                if (channelPitch[i] == -1 && bestCost[i] == -1 && objectFlags[i] != 0) {
                    objectFlags[i] = 0; // remove thread
                    activeThreads--;
                    releaseWaiting(i);
                } else if (!muted && channelPitch[i] != -1) {
                    objectFlags[i] = 0; // remove thread
                    activeThreads--;
                    releaseWaiting(i);
                }
                // muted is shared by every thread, so it is cleared before the next thread runs.
                muted = false;
            }
        }
        nestingDepth--;
    }

    // Wake the threads that wait for the given thread to end.
    private static void releaseWaiting(int threadIndex) {
        for (int i = 0; i < 16; i++) {
            short flags;
            // Wait mode 2 keeps the awaited thread id in objectSprites.
            if (((flags = objectFlags[i]) & 1) != 0 && (flags & 2) == 0 && (flags & 0x1C) >> 2 == 2 && objectSprites[i] == threadIndex) {
                objectFlags[i] &= ~0x1C;
                objectFlags[i] |= 0x2;
            }
        }
    }

    // Pop a thread's top call frame and mark the thread runnable again.
    private static void restoreThread(int threadIndex, int endLocalPc) {
        // Pops the three-entry frame in reverse push order (frame pointer, stack top, pc), then
        // reads the handler count saved for that depth.
        bestIndex[threadIndex] = pathNodes[threadIndex][channelNotes[threadIndex]--];
        bestCost[threadIndex] = pathNodes[threadIndex][channelNotes[threadIndex]--];
        channelPitch[threadIndex] = pathNodes[threadIndex][channelNotes[threadIndex]--];
        eventCount2[threadIndex] = routeFlags[threadIndex][channelNotes[threadIndex] / 3];
        if (objectFlags[threadIndex] != 0) {
            objectFlags[threadIndex] &= ~0x1C;
            objectFlags[threadIndex] |= 0x2;
            // Local 15 receives the value whose write to local 15 led here through writeVariable.
            linkTable[threadIndex][15] = (short) endLocalPc;
            // Popping the bottom frame leaves channelNotes at -1 and ends the thread. In Java -1 /
            // 3 is 0, so routeFlags[0] was read above.
            if (channelNotes[threadIndex] == -1) {
                activeThreads--;
                objectFlags[threadIndex] = 0; // remove thread
                releaseWaiting(threadIndex);
            }
        }
    }

    // Clear the RUN bit of the executing thread and return it with its id.
    private static int saveThreadState() {
        int oldIndex = currentIndex;
        short r = objectFlags[oldIndex];
        objectFlags[oldIndex] &= ~2;
        // The thread id goes in the high 16 bits and the flags in the low 16: thread 5 with flags
        // 3 packs to 0x50003.
        return (oldIndex << 16) + r;
    }

    // Restore the thread saved by saveThreadState if it is still alive.
    private static void restoreThreadState(int saved) {
        int thread = saved >> 16;
        // A thread removed in the meantime stays removed; its flags are not written back.
        if (objectFlags[thread] != 0) {
            currentIndex = thread;
            objectFlags[thread] = (short) saved;
        }
    }

    // Return the lowest inactive thread id.
    private static int findFreeThread() {
        // The search starts at 1, so thread 0 is never handed out here. -1 means threads 1..15 are
        // all in use.
        for (int i = 1; i < 16; i++) {
            if (objectFlags[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    // Launch a script as a thread.
    private static int startThread(int dataPrefFunction, boolean preempt, int requestedThread, boolean runAll) {
        // Returns the thread id. Returns -1 for a negative function, for no thread, or on any
        // exception, and -2 when the script is queued.
        if (dataPrefFunction < 0) {
            return -1;
        }
        int threadIndex = requestedThread;
        if (threadIndex < 0) {
            threadIndex = findFreeThread();
        }
        if (!preempt && threadIndex == -1) {
            // No free thread: queue the script in a ring of five entries.
            callTargets[callDepth++] = (short) dataPrefFunction;
            while (callDepth >= 5) {
                callDepth -= 5;
            }
            return -2;
        }
        // Function n starts executing at byte n * 5, so function 4 starts at byte 20.
        int tableOff = dataPrefFunction * 5;
        short res;
        try {
            int newThread = threadIndex;
            int oldIndex = currentIndex;
            parse: {
                if (newThread < 0) {
                    newThread = findFreeThread();
                    if (newThread < 0) {
                        res = -1;
                        break parse;
                    }
                    currentIndex = newThread;
                } else {
                    currentIndex = newThread;
                }
                short oldFlags = objectFlags[newThread];
                int oldFunc = closedFlags[newThread];
                closedFlags[newThread] = tableOff / 5;
                // 3 means live and runnable, with wait mode 0.
                objectFlags[newThread] = 3;
                // An empty stack marks an idle thread; otherwise the new script runs on top of the
                // existing one.
                boolean fresh = bestCost[newThread] == -1;
                if (fresh) {
                    activeThreads++;
                    channelNotes[newThread] = -1;
                    // The sentinel frame (pc -1, stack top -1, frame pointer 0) produces the -1/-1
                    // state that runThreads treats as finished.
                    pathNodes[newThread][++channelNotes[currentIndex]] = -1;
                    pathNodes[newThread][++channelNotes[currentIndex]] = -1;
                    pathNodes[newThread][++channelNotes[currentIndex]] = 0;
                    routeFlags[newThread][0] = 0;
                    eventCount2[newThread] = 0;
                } else {
                    // A busy thread gets a frame with pc -1 over its current stack top and frame
                    // pointer, after its handler count is saved.
                    routeFlags[newThread][channelNotes[newThread] / 3] = eventCount2[newThread];
                    pathNodes[newThread][++channelNotes[newThread]] = -1;
                    pathNodes[newThread][++channelNotes[newThread]] = bestCost[newThread];
                    pathNodes[newThread][++channelNotes[newThread]] = bestIndex[newThread];
                }
                pushState(fresh || preempt);
                int oldPc = channelPitch[newThread];
                setScriptPos(tableOff);
                if (preempt) {
                    // Run the new thread at once, then restore the interrupted state.
                    short lastInst = objectFlags[oldIndex];
                    // The caller's run bit is cleared so a runAll pass does not resume it
                    // mid-call. Thread 0 and the new thread itself keep their run bits.
                    if (oldIndex != 0 && oldIndex != currentIndex) {
                        objectFlags[oldIndex] &= ~2;
                    }
                    runThreads(runAll ? -1 : newThread, 0);
                    // Flags are put back only if the caller survived the nested run.
                    if (objectFlags[oldIndex] != 0) {
                        objectFlags[oldIndex] = lastInst;
                    }
                    // On a busy thread the new script runs only until it yields or ends. Then its
                    // frame is dropped and the earlier pc, flags and function are restored.
                    if (!fresh) {
                        if (channelPitch[newThread] != -1) {
                            // A yielded script still has its frame, which restoreThread pops along
                            // with the stack top and frame pointer. One that returned to pc -1
                            // only needs the three entries dropped.
                            restoreThread(newThread, scriptLength);
                        } else {
                            channelNotes[newThread] -= 3;
                        }
                        channelPitch[newThread] = oldPc;
                        objectFlags[newThread] = oldFlags;
                        closedFlags[newThread] = oldFunc;
                    }
                }
                currentIndex = oldIndex;
                res = (short) newThread;
            }
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }

    // Read a flag value.
    private static boolean isFlagSet(int flag) {
        if (flagBits == null) {
            return false;
        }
        try {
            // Eight flags share each byte: flag 13 is bit 5 of byte 1 (mask 0x20). An index past
            // the array reads as false.
            int index = flag >> 3;
            short mask = (short) (1 << (flag & 0x7));
            if ((flagBits[index] & mask) == mask) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    // Set a flag and launch matching change scripts.
    private static void setFlag(int flag, boolean value, boolean fireScript) {
        if (flagBits == null) {
            return;
        }
        try {
            int index = flag >> 3;
            short mask = (short) (1 << (flag & 0x7));
            short old = flagBits[index];
            if (value) {
                flagBits[index] |= mask;
            } else {
                flagBits[index] &= ~mask;
            }
            // Listeners fire only when the bit actually changes and listenersEnabled is set.
            if (flagBits[index] != old && listenersEnabled) {
                int threadIndex;
                int scriptIndex;
                short[] variableTable = itemTables[1];
                // itemTables[1] holds (flag, function) pairs scanned from the end, so only the
                // last matching pair starts a script.
                for (scriptIndex = variableTable.length - 2; scriptIndex >= 0; scriptIndex -= 2) {
                    if (variableTable[scriptIndex] == flag) {
                        // With no free thread this is -1, and the next line throws. The catch then
                        // ends the call without starting the script.
                        threadIndex = findFreeThread();
                        // The new thread gets the flag id in its local 3.
                        linkTable[threadIndex][3] = (short) flag;
                        startThread(variableTable[scriptIndex + 1], false, threadIndex, false);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Read a local or global variable.
    private static short readVariable(int index) {
        try {
            // Indexes 0..15 are locals of the current thread and higher ones are globals. An index
            // past either array reads as 0.
            if (index < 16) {
                return linkTable[currentIndex][index];
            }
            return globalVars[index];
        } catch (Exception e) {
        }
        return 0;
    }

    // Write a local or global variable.
    private static void writeVariable(int index, int value, boolean callChangeEvent) {
        try {
            short old;
            if (index < 16) {
                old = linkTable[currentIndex][index];
                linkTable[currentIndex][index] = (short) value;
                // Writing local 15 unwinds the thread to its last op 40 frame.
                if (index == 15) {
                    restoreThread(currentIndex, value);
                }
            } else {
                old = globalVars[index];
                globalVars[index] = (short) value;
            }
            // value is compared before truncation, so writing 65536 over 0 stores 0 yet still
            // counts as a change.
            if (old != value && listenersEnabled) {
                int i;
                int threadIndex;
                short[] table = itemTables[0];
                // Same scheme as setFlag over itemTables[0], keyed by variable index; locals 0..15
                // and globals share that key space.
                for (i = table.length - 2; i >= 0; i -= 2) {
                    if (table[i] == index) {
                        threadIndex = findFreeThread();
                        linkTable[threadIndex][3] = (short) index;
                        startThread(table[i + 1], false, threadIndex, false);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Bit 12 of kind must be set and bits 8..23 select the format. Bit 31 chooses the music player
     * and musicVolume over the effect player and musicVolume2. The player is realized and
     * prefetched but not started. Example: 0x80001100 prepares MIDI as music.
     */
    private static void playSound(int kind, byte[] data) {
        if (kind == -1 || data == null) {
            return;
        }
        try {
            int type = kind & 0xFFFF00;
            if ((type & 0x00001000) == 0) {
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            String mime = null;
            // An unlisted type passes null as the content type.
            switch (type) {
                case 0x00001100:
                    mime = "audio/midi";
                    break;
                case 0x00001200:
                    mime = "audio/x-wav";
                    break;
                case 0x00001300:
                    mime = "audio/amr";
                    break;
                case 0x00001400:
                    mime = "audio/x-smaf";
                    break;
            }
            Player player = Manager.createPlayer(stream, mime);
            if (player.getState() == Player.UNREALIZED) {
                try {
                    player.realize();
                } catch (Exception e) {
                }
            }
            if (player.getState() == Player.REALIZED) {
                try {
                    player.prefetch();
                } catch (Exception e) {
                }
            }
            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel((kind & 0x80000000) != 0 ? musicVolume : musicVolume2);
            }
            if ((kind & 0x80000000) == 0) {
                sfxPlayer = player;
            } else {
                musicPlayer = player;
            }
        } catch (Exception e) {
        }
    }

    // Stop and release both players.
    private static void stopAllSounds() {
        stopPlayer(true);
        stopPlayer(false);
    }

    private static void stopPlayer(boolean music) {
        Player player = null;
        // The field is cleared before the player is stopped, so a later call finds null and
        // returns.
        if (music) {
            player = musicPlayer;
            musicPlayer = null;
        } else {
            player = sfxPlayer;
            sfxPlayer = null;
        }
        if (player == null) {
            return;
        }
        // Stop, deallocate and close each have their own catch, so a failure in one does not skip
        // the rest.
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
        try {
            player.deallocate();
        } catch (Exception e) {
        }
        try {
            player.close();
        } catch (Exception e) {
        }
    }

    private static int[] tileMap;
    private static byte[] tileData;
    private static int activeScene = -1;
    private static int[] entryTo;
    private static int[] cellFlags;
    private static int[] cellCounts;
    private static int[] baseOffsets;
    private static int[] entryTotals;
    private static int pendingCommand;
    private static boolean autoMove;
    private static int scrollX;
    private static int scrollY;
    private static int hoverC;
    private static int dragX;
    private static int keyPressed;
    private static long lastTickTime;
    private static String[] appPropertyKeys = { "MIDlet-Version", "GET_MORE_GAMES_URL" };
    private static byte[][][] levelData;
    private static int currentIndex;
    private static boolean muted;
    /**
     * Per-thread status bits: 1 live, 2 runnable, 0x1C wait mode. 0 means the slot is free.
     */
    private static short[] objectFlags;
    /**
     * Wait argument: remaining ticks in mode 1, or the awaited thread id in mode 2.
     */
    private static short[] objectSprites;
    /**
     * Per-thread frame stack of (pc, stack top, frame pointer) triples; channelNotes is the index
     * of its top entry.
     */
    private static int[][] pathNodes;
    private static int[] channelNotes;
    /**
     * Sixteen locals per thread. Local 3 receives the id that started a listener, and writing
     * local 15 unwinds the thread.
     */
    private static short[][] linkTable;
    /**
     * Handler entries (pc and stack top), counted by eventCount2; routeFlags saves that count per
     * frame depth.
     */
    private static short[][] eventTable;
    private static byte[][] eventArgs;
    private static byte[] eventCount2;
    private static byte[][] routeFlags;
    /**
     * Program counter per thread as an index into scriptBytes; it is -1 after returning through
     * the bottom frame.
     */
    private static int[] channelPitch;
    private static byte[] scriptBytes;
    private static int scriptLength;
    /**
     * Operand stacks; bestCost is the top index (-1 when empty) and bestIndex the frame pointer.
     */
    private static short[][] channelBuffers;
    private static int[] bestCost;
    private static int[] bestIndex;
    private static int activeThreads;
    private static int nestingDepth;
    private static int[] closedFlags;
    private static short[] globalVars;
    private static byte[] flagBits;
    private static short[][] itemTables;
    /**
     * Ring of five scripts waiting for a free thread; callDepth is the next write slot.
     */
    private static short[] callTargets;
    private static int callDepth;
    private static boolean listenersEnabled;
    private static int musicVolume;
    private static int musicVolume2;
    private static Player musicPlayer;
    private static Player sfxPlayer;
}
