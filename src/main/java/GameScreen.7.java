import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 游戏画面类。
 */
public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] intData;
	private static byte[] byteData;
	private static int[] intBuffer;
	private static int[] intValues;
	private static int[] intParams;
	private static boolean[] switches;
	private static int[] slots;
	private static int[] indices;
	private static int[] sharedCounter = new int[1];
	private static int stateValue;
	private static int phase;
	private static int mode = 0;
	private static int width;
	private static int height;
	private static int offsetX;
	private static int offsetY;
	private static int step;
	private static int selection = -1;
	private static long timestamp;
	private static short[] thresholds = {26, 33, 31, 26, 48, 57, 65, 68, 71, 75, 78, 83, 90, 100, 101, 104, 110};
	private static Random random = new Random(System.currentTimeMillis());
	private static boolean stateFlag;
	private static Image[] images;
	private static boolean active;
	private static boolean visible;
	/** 确认对话框第一个选项的文本编号 */
	private static int firstOptionTextId = -1;
	/** 确认对话框第二个选项的文本编号 */
	private static int secondOptionTextId = -1;
	private static int[] textLayout;
	private static int textPosition;
	/** 上次调整数值的时间 */
	private static long lastAdjustTime;
	private static int[][] intGrid = null;
	private static short[][] shortTables;
	private static String[] appPropertyKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
	private static byte[][][] frameData;
	private static byte[][] byteTables;
	/** 资源包中各条目的偏移量 */
	private static int[] resourceOffsets;
	/** 当前打开的资源包流 */
	private static DataInputStream resourceStream;
	/** 资源包流当前的读取位置 */
	private static int resourcePosition;
	/** 当前打开的资源包名称 */
	private static String resourceName;
	private static int dialogState;
	private static char[] messageText;
	/** 菜单项文本 */
	private static char[][] menuLabels;
	/** 菜单项编号 */
	private static short[] menuIds;
	/** 菜单项是否禁用 */
	private static boolean[] menuDisabled;
	/** 菜单项类型（0：普通，1：开关，2、3：数值范围，4：其他） */
	private static byte[] menuTypes;
	/** 菜单项当前值 */
	private static short[] menuValues;
	/** 数值范围（高16位为最大值，低16位为最小值） */
	private static int[] menuRanges;
	/** 菜单项关联的变量或标志编号（-1为无） */
	private static int[] menuTargets;
	private static int menuTitleId;
	/** 当前光标所在的菜单项 */
	private static int menuCursor;
	/** 菜单项数量 */
	private static int menuCount;
	private static int menuItemTotal;
	/** 可显示的菜单行数 */
	private static int menuVisibleRows;
	/** 第一个显示的菜单项 */
	private static int menuScroll;
	/** 菜单样式（3为分页文本的确认对话框） */
	private static int menuStyle;
	private static boolean menuDone;
	/** 菜单的选择结果 */
	private static int menuResult;
	/** 是否选择了默认项 */
	private static boolean defaultChosen;
	private static int dialogTextPos;
	private static long dialogStartTime;
	private static int heldAction;
	private static int savedState;
	/** 菜单结束后是否清除菜单数据 */
	private static boolean clearMenuOnExit;
	private static ByteArrayOutputStream saveBuffer;
	private static RecordStore recordStore;
	/** 脚本栈的最大深度 */
	private static int maxStackDepth;
	/** 当前执行的脚本 */
	private static int scriptIndex;
	private static int[] scriptStates;
	private static short[][] scriptLocals;
	private static byte[][] scriptBytes;
	private static byte[] scriptFlags;
	private static byte[][] scriptArgs;
	/** 各脚本的程序计数器 */
	private static int[] scriptPc;
	/** 脚本字节码 */
	private static byte[] scriptCode;
	private static int scriptLimit;
	/** 各脚本的栈 */
	private static short[][] scriptStacks;
	/** 各脚本的栈指针 */
	private static int[] stackPointers;
	/** 各脚本的帧指针 */
	private static int[] framePointers;
	private static int[] scriptTimers;
	private static short[] variables;
	private static byte[] variableFlags;
	private static short[][] variableLists;
	private static short[] variableSlots;
	private static int variableSlotCount;
	private static GameMidlet midlet;
	/** 当前帧的开始时间 */
	private static long frameStartTime;
	/** 帧间隔的累计误差 */
	private static int frameDebt;
	private static volatile int lastAction;
	private static volatile int currentAction;
	private static volatile boolean keyRepeat;

	/**
	 * 从流中读取带两字节长度的字节数组。
	 * @return 读取的数据，出错时为null
	 */
	private static Object readByteArray(DataInputStream stream, int kind, int index) {
		try {
			int length = readNumber(stream, 2);
			// A 2-byte length gives at most 65535 bytes. The data is read one byte at a time, and
			// a short read returns null.
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = (byte) readNumber(stream, 1);
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 打开资源包并读取偏移表。名称为null时关闭资源包。
	 */
	private static void openResource(String name) {
		if (name == null) {
			closeResource();
			return;
		}
		if (name.equals(resourceName)) {
			return;
		}
		try {
			if (resourceStream != null) {
				resourceStream.close();
			}
			resourceName = name;
			resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
			// Skip the 3-byte header. The first offset is read next, and it also equals the size
			// of the offset table in bytes. So the offsets count from the end of the header, and a
			// first value of 40 gives 10 offsets.
			resourceStream.skip(3L);
			resourcePosition = resourceStream.readInt();
			// After the whole table is read, the stream sits exactly at resourceOffsets[0], so
			// resourcePosition matches the stream. Entry i spans offsets i to i+1, so the last
			// offset only marks an end.
			resourceOffsets = new int[resourcePosition >> 2];
			resourceOffsets[0] = resourcePosition;
			for (int i = 1; i < resourceOffsets.length; i++) {
				resourceOffsets[i] = resourceStream.readInt();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 关闭资源包。
	 */
	private static void closeResource() {
		try {
			if (resourceStream != null) {
				resourceStream.close();
			}
			resourceStream = null;
			resourceOffsets = null;
			resourceName = null;
			resourcePosition = -1;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 读取资源包中的一个条目，之后恢复原先打开的资源包。
	 */
	private static byte[] loadResource(String name, int index) {
		setBusyState(0);
		byte[] data = null;
		try {
			boolean reopened = false;
			String previousName = resourceName;
			// A different pack is opened only for this read. It is closed afterwards, and the pack
			// that was open before is reopened.
			if (resourceStream == null || resourcePosition == -1 || !name.equals(previousName)) {
				openResource(name);
				reopened = true;
			}
			// index+1 must be a valid offset, so the last offset can never be loaded as an entry.
			int start = resourceOffsets[index];
			int end = resourceOffsets[index + 1];
			// 流只能向前读，需要时重新打开
			if (start < resourcePosition) {
				// Clearing the name stops openResource from returning early on a matching name.
				// This forces a fresh stream that starts again at the table end.
				resourceName = null;
				openResource(name);
			}
			// The skip distance is relative to the tracked position, so resourcePosition must
			// always match the real stream position.
			resourceStream.skip(start - resourcePosition);
			data = new byte[end - start];
			resourceStream.readFully(data);
			resourcePosition = end;
			if (reopened) {
				closeResource();
				if (previousName != null) {
					openResource(previousName);
				}
			}
		} catch (Exception e) {}
		// Errors are swallowed, but the busy state is still reset here.
		System.gc();
		setBusyState(-1);
		return data;
	}

	/**
	 * 初始化菜单数据。
	 * @param style 菜单样式
	 */
	private static void initMenu(int style) {
		setBusyState(3);
		setBusyState(-1);
		// The menu holds at most 26 items, and adding more would overrun the arrays.
		menuLabels = new char[26][];
		menuIds = new short[26];
		menuTypes = new byte[26];
		menuValues = new short[26];
		menuRanges = new int[26];
		menuTargets = new int[26];
		menuTitleId = -1;
		menuDisabled = new boolean[26];
		menuCursor = -1;
		menuCount = 0;
		menuStyle = style;
		// Style 1 behaves the same as style 0.
		if (style == 1) {
			menuStyle = 0;
		}
		clearMenuOnExit = true;
	}

	/**
	 * 添加一个菜单项。
	 * @param id 菜单项编号
	 * @param label 菜单项文本
	 * @param current 是否设为当前项
	 */
	private static void addMenuItem(int id, char[] label, boolean current) {
		menuIds[menuCount] = (short) id;
		menuTargets[menuCount] = -1;
		menuLabels[menuCount] = label;
		if (current) {
			menuCursor = menuCount;
		}
		menuCount++;
	}

	/**
	 * 运行菜单直到选择结束。
	 * @param defaultId 默认项的编号
	 * @return 所选菜单项的编号，没有菜单项时为-1
	 */
	private static int runMenu(int defaultId) {
		defaultChosen = false;
		resetDisplay();
		int defaultIndex = -1;
		// The loop runs downward, so when several items share defaultId, the lowest index wins.
		for (int i = menuCount - 1; i >= 0; i--) {
			if (menuIds[i] == defaultId) {
				defaultIndex = i;
			}
		}
		if (menuCount <= 0) {
			return -1;
		}
		menuItemTotal = menuCount;
		// Without a preset cursor, the first enabled item is used. If every item is disabled, item
		// 0 is used.
		if (menuCursor < 0) {
			for (int i = 0; i < menuCount; i++) {
				if (!menuDisabled[i]) {
					menuCursor = i;
					break;
				}
			}
			if (menuCursor < 0) {
				menuCursor = 0;
			}
		}
		onMenuSelect(menuTitleId, menuIds[menuCursor]);
		menuScroll = 0;
		menuDone = false;
		menuResult = -1;
		clearKeys();
		savedState = swapState(2, 0);
		int frameTime = 30;
		while (!menuDone) {
			pollInput();
			int previousCursor = menuCursor;
			boolean consumeKeys = true;
			int savedLastAction = lastAction;
			int savedCurrentAction = currentAction;
			if (currentAction != 0 || lastAction != 0) {
				// In style 3 the arrows page through the text instead of moving the cursor.
				if (menuStyle == 3) {
					// 上下键翻页
					if (currentAction == 1 || currentAction == 3) {
						textPosition = 0;
						boolean forward = true;
						if (currentAction == 1) {
							forward = false;
						}
						clearKeys();
						if (forward) {
							if (!isLastPage(textLayout)) {
								nextPage(messageText, textLayout);
							}
						} else {
							previousPage(messageText, textLayout);
						}
					}
				} else {
					// Scrolling is adjusted before the cursor moves in the next switch. So
					// menuCursor here is still the old position.
					switch (currentAction) {
						case 1:
							if (menuCursor == menuScroll) {
								if (menuCursor == 0) {
									// Moving up from item 0 wraps the cursor to the last item, so
									// the window jumps to show the last rows.
									menuScroll = menuCount - menuVisibleRows;
									break;
								}
								menuScroll--;
							}
							break;
						case 3:
							if (menuCursor + 2 > menuScroll + menuVisibleRows) {
								if (menuCursor + 2 > menuCount) {
									menuScroll = 0;
									break;
								}
								menuScroll++;
							}
							break;
						default:
							break;
					}
				}
			}
			switch (currentAction) {
				case 1:
					if (menuStyle != 3 && --menuCursor < 0) {
						menuCursor = menuCount - 1;
					}
					break;
				case 2:
				case 4:
					// Only value items (types 2 and 3) react to left and right. Other items ignore
					// these keys.
					if (menuStyle != 3 && (menuTypes[menuCursor] == 2 || menuTypes[menuCursor] == 3) && !menuDisabled[menuCursor]) {
						consumeKeys = false;
						// The first frame of a press consumes the key. After that, the key state
						// is kept so a held key keeps adjusting.
						if (lastAction != currentAction) {
							consumeKeys = true;
						}
						int value = menuValues[menuCursor];
						// The high 16 bits hold the maximum and the low 16 bits the signed
						// minimum. For example, (100 << 16) | 0 gives a range of 0 to 100.
						int maxValue = menuRanges[menuCursor] >> 16;
						short minValue = (short) menuRanges[menuCursor];
						if (!consumeKeys || keyRepeat) {
							keyRepeat = false;
							int delta = 0;
							// A step of 10 is applied at most once every 50 ms. Otherwise delta
							// stays 0 and the value does not change.
							if (System.currentTimeMillis() - lastAdjustTime > 50 && (menuTypes[menuCursor] == 2 || menuTypes[menuCursor] == 3)) {
								lastAdjustTime = System.currentTimeMillis();
								delta = 10;
							}
							// The value is clamped only when a step crosses a bound. A value
							// already outside the range is left alone.
							if (currentAction == 4 && value > minValue && (value -= delta) < minValue) {
								value = minValue;
							}
							if (currentAction == 2 && value < maxValue && (value += delta) > maxValue) {
								value = maxValue;
							}
							menuValues[menuCursor] = (short) value;
						}
						if (menuTargets[menuCursor] >= 0) {
							setVariable(menuTargets[menuCursor], value, true);
						}
					}
					break;
				case 3:
					if (menuStyle != 3 && ++menuCursor >= menuCount) {
						menuCursor = 0;
					}
					break;
				case 9:
				case 10:
					{
						byte type = menuTypes[menuCursor];
						if (type != 2 && type != 3) {
							if (menuStyle == 3) {
								// A style-3 dialog can only confirm item 0. Item 1 is reached
								// through the back keys via defaultIndex.
								if (!menuDisabled[0]) {
									menuResult = menuIds[0];
									menuDone = true;
								}
							} else {
								switch (menuTypes[menuCursor]) {
									case 0:
									case 2:
									case 3:
									case 4:
										if (!menuDisabled[menuCursor]) {
											menuResult = menuIds[menuCursor];
											menuDone = true;
										}
										break;
									case 1:
										if (!menuDisabled[menuCursor]) {
											// A switch item flips between 0 and 1.
											menuValues[menuCursor] = (short) (1 - menuValues[menuCursor]);
											playClick();
											if (menuTargets[menuCursor] >= 0) {
												setFlag(menuTargets[menuCursor], menuValues[menuCursor] == 1, true);
											}
										}
										break;
									default:
										break;
								}
							}
							if (menuDone) {
								playClick();
							}
						}
						break;
					}
				case 11:
				case 14:
					if (defaultIndex >= 0) {
						menuResult = menuIds[defaultIndex];
						menuDone = true;
						menuCursor = defaultIndex;
						playClick();
						menuDone = true;
					}
					break;
				default:
					break;
			}
			if (consumeKeys) {
				clearKeys();
			} else {
				// Restoring the key state lets a held left or right key repeat on the next frame.
				lastAction = savedLastAction;
				currentAction = savedCurrentAction;
			}
			updateLogic();
			if (previousCursor != menuCursor) {
				onMenuSelect(menuTitleId, menuIds[menuCursor]);
			}
			// 同步菜单项与关联的标志或变量
			for (int i = 0; i < menuCount; i++) {
				if (menuTargets[i] >= 0) {
					if (menuTypes[i] == 1) {
						menuValues[i] = (short) (isFlagSet(menuTargets[i]) ? 1 : 0);
					} else {
						menuValues[i] = readVariable(menuTargets[i]);
					}
				}
			}
			animate(frameTime);
			if (!menuDone && messageText != null) {
				advanceText(frameTime, 0);
			}
			repaintScreen();
			frameTime = waitFrame();
		}
		swapState(savedState, -1);
		menuLabels = null;
		menuTypes = null;
		menuRanges = null;
		menuTargets = null;
		setMessage((char[]) null, -1, -1);
		menuDisabled = null;
		if (defaultIndex >= 0) {
			defaultChosen = menuResult == menuIds[defaultIndex];
		}
		// menuIds and menuValues stay after the menu ends only when clearMenuOnExit is false.
		if (clearMenuOnExit) {
			menuIds = null;
			menuValues = null;
			menuCount = 0;
		}
		pollInput();
		return menuResult;
	}

	/**
	 * 显示带两个选项的确认对话框。
	 * @return 所选项的编号
	 */
	private static int showConfirm(char[] text, char[][] options) {
		initMenu(3);
		setMessage(text, 1, 3);
		addMenuItem(0, getText(firstOptionTextId), true);
		addMenuItem(1, getText(secondOptionTextId), false);
		// Passing 1 makes the back keys pick the second option.
		return runMenu(1);
	}

	/**
	 * 显示消息文本直到结束。
	 */
	private static void showMessage(int textId, int kind, int style) {
		char[] text = getText(textId);
		int messageStyle = style;
		int textStart = -2;
		setMessage(text, 2, messageStyle);
		dialogTextPos = textStart;
		if (textStart == -1) {
			dialogTextPos = textPosition;
		}
		// A key held on entry survives clearKeys, so it keeps acting while the message shows.
		boolean keepHeld = currentAction == heldAction;
		clearKeys();
		if (keepHeld) {
			currentAction = heldAction;
		}
		savedState = swapState(2, 1);
		dialogState = 1;
		dialogStartTime = System.currentTimeMillis();
		menuDone = false;
		defaultChosen = false;
		int frameTime = 30;
		while (!menuDone) {
			pollInput();
			advanceText(textStart, 2);
			animate(frameTime);
			updateLogic();
			repaintScreen();
			frameTime = waitFrame();
		}
		updateLogic();
		swapState(savedState, -1);
		savedState = -1;
		setMessage((char[]) null, -1, -1);
		pollInput();
		boolean stillHeld = currentAction == heldAction;
		clearKeys();
		if (stillHeld) {
			currentAction = heldAction;
		}
	}

	/**
	 * 等待到下一帧。
	 * @return 本帧经过的时间
	 */
	private static int waitFrame() {
		long start = System.currentTimeMillis();
		int delay;
		// Each frame aims at 30 ms, corrected by frameDebt from the previous frame. If the time is
		// already used up, the thread still sleeps 1 ms.
		if ((delay = (int) (30L - start + frameStartTime + frameDebt)) > 0) {
			sleep(delay);
		} else {
			sleep(1);
		}
		long now;
		int elapsed = (int) ((now = System.currentTimeMillis()) - frameStartTime);
		// frameDebt is the planned delay minus the real wait. For example, a planned 20 ms that
		// actually took 25 ms leaves -5, which shortens the next frame by 5 ms. Only the upper
		// side is capped, at 1000.
		if ((frameDebt = (int) (delay - (now - start))) > 1000) {
			frameDebt = 1000;
		}
		return clampFrameTime(elapsed);
	}

	/**
	 * 关闭记录存储，直到它不再打开。
	 */
	private static void closeRecordStore(RecordStore store) {
		if (store == null) {
			return;
		}
		boolean closed = false;
		// Every open of a record store must be matched by a close, so this keeps closing until the
		// store reports it is not open. Any other exception is retried.
		while (!closed) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				closed = true;
			} catch (Exception e) {}
		}
	}

	/**
	 * 读取记录存储中的最后一条记录。
	 */
	private static byte[] readRecord(String name) {
		try {
			// Reads the record with the highest ID ever assigned. The store is left open in
			// recordStore, and any failure returns null.
			return (recordStore = RecordStore.openRecordStore(name, false)).getRecord(recordStore.getNextRecordID() - 1);
		} catch (Exception e) {
			return null;
		}
	}

	private static DataInputStream openRecordInput(String name) {
		byte[] data;
		if ((data = readRecord(name)) == null) {
			return null;
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * 清空记录存储并返回写入用的流，写完后调用 commitRecord。
	 */
	private static DataOutputStream openRecordOutput(String name, boolean overwrite) {
		try {
			// An existing store is deleted and recreated, so after commit it holds exactly one
			// record.
			if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
				closeRecordStore(recordStore);
				RecordStore.deleteRecordStore(name);
				recordStore = RecordStore.openRecordStore(name, true);
			}
			saveBuffer = new ByteArrayOutputStream();
			return new DataOutputStream(saveBuffer);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 把写入的数据保存为一条记录并关闭记录存储。
	 */
	private static void commitRecord() {
		// An empty buffer adds no record, but the store is still closed.
		if (saveBuffer.size() > 0) {
			byte[] data = saveBuffer.toByteArray();
			try {
				recordStore.addRecord(data, 0, data.length);
				saveBuffer.reset();
			} catch (Exception e) {}
		}
		saveBuffer = null;
		closeRecordStore(recordStore);
	}

	/**
	 * Returns true only when the last-assigned record can actually be read.
	 */
	private static boolean hasRecord(String name) {
		boolean found = false;
		RecordStore store = null;
		try {
			(store = RecordStore.openRecordStore(name, false)).getRecord(store.getNextRecordID() - 1);
			closeRecordStore(store);
			found = true;
		} catch (Exception e) {
			closeRecordStore(store);
		}
		return found;
	}

	/**
	 * 压入当前脚本的栈。
	 */
	private static void push(int value) {
		// The stack pointer starts at -1, so it points at the top element. Each stack holds 64
		// entries, and maxStackDepth keeps the highest index reached.
		scriptStacks[scriptIndex][++stackPointers[scriptIndex]] = (short) value;
		if (stackPointers[scriptIndex] > maxStackDepth) {
			maxStackDepth = stackPointers[scriptIndex];
		}
	}

	private static boolean popBoolean() {
		int value;
		// Any nonzero 16-bit value counts as true.
		if ((value = scriptStacks[scriptIndex][stackPointers[scriptIndex]--] & 0xffff) != 0) {
			return true;
		}
		return false;
	}

	private static void pushBoolean(boolean value) {
		// True is stored with all 16 bits set.
		push(value ? 65535 : 0);
	}

	/**
	 * 压入返回地址和帧指针，开始新的栈帧。
	 * @param noReturn 为true时返回地址为-1
	 */
	private static void pushFrame(boolean noReturn) {
		int returnAddress;
		// The 32-bit return address is pushed as its high half, then its low half. With noReturn,
		// both halves are 0xFFFF.
		push((returnAddress = noReturn ? -1 : scriptPc[scriptIndex]) >> 16);
		push(returnAddress & 0xffff);
		push(framePointers[scriptIndex]);
		// The new frame begins just above the saved frame pointer. For example, with the stack
		// pointer at -1, the three pushes fill slots 0 to 2 and the frame pointer becomes 3.
		framePointers[scriptIndex] = stackPointers[scriptIndex] + 1;
	}

	private static byte nextCodeByte() {
		return scriptCode[scriptPc[scriptIndex]++];
	}

	private static void jump(int address) {
		scriptPc[scriptIndex] = address;
	}

	/**
	 * 重置所有脚本的状态。
	 * @param resetVariables 是否同时重置变量
	 */
	private static void resetScripts(boolean resetVariables, boolean keepState) {
		scriptCode = new byte[0];
		scriptLimit = Integer.MAX_VALUE;
		// There are 16 script slots. A PC and stack pointer of -1 mean the slot is idle with an
		// empty stack.
		for (int i = 0; i < 16; i++) {
			scriptStacks[i] = new short[64];
			scriptPc[i] = stackPointers[i] = -1;
			scriptStates[i] = -1;
			framePointers[i] = 0;
		}
		scriptBytes = new byte[16][30];
		scriptLocals = new short[16][30];
		scriptFlags = new byte[16];
		scriptTimers = new int[16];
		scriptArgs = new byte[16][5];
		scriptIndex = 0;
		// Variables, flags, lists and slots survive a reset unless they are requested to reset or
		// were never created.
		if (resetVariables || variables == null || variableFlags == null) {
			variables = new short[256];
			variableFlags = new byte[256];
			variableLists = new short[3][];
			for (int i = 0; i < 3; i++) {
				variableLists[i] = new short[0];
			}
			variableSlots = new short[5];
			// Every variable slot starts empty at -1.
			for (int i = 4; i >= 0; i--) {
				variableSlots[i] = -1;
			}
			variableSlotCount = 0;
		}
	}
}
