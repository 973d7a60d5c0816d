import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Keeps all game state in static fields, so every instance shares it.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	private static int 		gameTime;
	private static int 		patternSize;
	private static int 		patternPeriod;
	private static int 		menuTimer;
	private static int 		hudTicks;
	private static int[] 	tileMap;
	private static byte[] 	animBankBytes;
	private static byte[] 	tileData;
	private static int[] 	entryTotals;
	private static int[] 	cellFlags;
	private static int[] 	cellCounts;
	private static int[] 	cellLevels;
	private static int[] 	entryFrom;
	private static Image 	backBuffer2;
	private static int 		keyLeftState;
	private static int 		frameCounter2;
	private static int 		currentSlot = 0;
	private static int 		lastIndex = -1;
	private static int 		clipOffsetY;
	private static long 	frameStartMs;
	private static String 	currentPath;
	private static Random 	random = new Random(System.currentTimeMillis());
	private static volatile boolean running = true;
	private static short[][] animData;
	private static byte[][][] levelData;
	private static byte[][] textData;
	private static short[][][] animFrames2;
	private static short[][] cachedFrames;
	private static Image[] cachedImages;
	private static int cacheCount;
	private static short[][] objectData;
	private static int viewX;
	private static int viewY;
	private static int[] frameTable;
	private static DataInputStream dataStream;
	private static int dataPos;
	private static String currentLevelName;
	private static GameMidlet midlet;
	private static int screenWidth;
	private static int screenHeight;

	private static short[] getKeyTable() {
		// 每三个值为一组，以 0, 0, -1 结尾。
		return new short[]{87, 47, 5, 83, 52, -1, 83, 60, -1, 87, 65, 7, 167, 65, 4, 171, 60, -1, 171, 52, -1, 167, 47,
				6, 127, 56, -1, 0, 0, -1};
	}
	
	private static void setMode(int mode, int duration, int velocity) {
		running = false;
		gameTime = mode;
		menuTimer = duration;
		patternSize = 0;
		hudTicks = 0;

		switch (gameTime) {
			case 1:
			case 2:
				// 用牛顿迭代求屏幕对角线长度的整数平方根
				int square = screenWidth * screenWidth + screenHeight * screenHeight;
				int root;
				if (square <= 1) {
					root = 1;
				} else {
					// Starts from a power of two not below the root, so Newton steps only
					// decrease; the loop stops at the first step that does not.
					int shift = 1;
					int rest = square - 1;
					if (rest > 65535) {
						shift = 9;
						rest >>= 16;
					}
					if (rest > 255) {
						shift += 4;
						rest >>= 8;
					}
					if (rest > 15) {
						shift += 2;
						rest >>= 4;
					}
					if (rest > 3) {
						shift++;
					}
					int guess = 1 << shift;
					// + binds tighter than >>, so this is (guess + square / 2^shift) / 2. Example
					// for 240×320: square 160000, shift 9, guesses 512, 412, 400, root 400.
					int next = guess + (square >> shift) >> 1;
					while (next < guess) {
						guess = next;
						next = next + square / guess >> 1;
					}
					root = guess;
				}
				patternPeriod = root;
				startTween(7, 0, patternPeriod, 1000, -1,0,false);
				break;
			case 3:
			case 4:
				patternPeriod = 32;
				// Mode 3 shrinks 32 to 0 and mode 4 grows 0 to 32, both over 500.
				startTween(7, (gameTime==3 ? patternPeriod : 0), (gameTime==3 ? 0 : patternPeriod), 500, -1, 0,false);
				break;
		}
	}
	
	private static int loadAnim(DataInputStream dataIn, int index, int id) {
		int i = id;
		
		if(animData[i] == null && i >= 0) {
			try {
				// Read order: keyframe count, speed, loop count, order bytes, frame count, frame
				// table, flag bytes, subframe counts, records. An already loaded slot is returned
				// unchanged. Any read failure, including a null stream or a negative count, clears
				// the slot and returns -1.
				byte keyframeCount = dataIn.readByte();
				short nameLength = dataIn.readShort();
				byte soundCount = dataIn.readByte();
				
				// The first half holds order bytes; the second half gets the flag bytes read after
				// the frame table.
				byte[] buffer = textData[i] = new byte[keyframeCount << 1];
				for(int i2 = 0; i2 < keyframeCount; i2++) {
					buffer[i2] = dataIn.readByte();
				}
				byte frameCount = dataIn.readByte();
				
				//初始化动画数据
				animData[i] = new short[4]; 
				animData[i][2] = keyframeCount;
				animData[i][1] = soundCount;
				animData[i][0] = nameLength;
				animData[i][3] = (short)index;
				
				
				levelData[i] = new byte[frameCount][];
				for(int f = 0; f < frameCount; f++) {
					levelData[i][f] = new byte[keyframeCount];
					for(int j2 = 0; j2 < keyframeCount; j2++) {
						levelData[i][f][j2] = dataIn.readByte();
					}
				}
				
				//加载区域数据
				for(int k = 0; k < keyframeCount; k++) {
					buffer[k + keyframeCount] = dataIn.readByte();
				}
				
				byte[] subData = new byte[keyframeCount];
				for(int k = 0; k < keyframeCount; k++) {
					subData[k] = dataIn.readByte();
				}
				animFrames2[i] = new short[keyframeCount][];
				
				for(int k = 0; k < keyframeCount; k++) {
					// Each subframe is 4 shorts when bits 1-2 equal 1, else 5. Bit 7 adds two
					// movement shorts. Example: 5 + 2 = 7 shorts × 3 subframes = 21 reads.
					int areaType = (buffer[keyframeCount+k]>>1 & 3);
					boolean isRotate = areaType == 1;
					int numVertexElem = isRotate ? 4 : 5;
					boolean hasSub = (buffer[keyframeCount+k] & 128) != 0;
					
					if(hasSub) {
						numVertexElem += 2;
					}
					
					numVertexElem *= subData[k];
					animFrames2[i][k] = new short[numVertexElem];
					
					for(int j2 = 0; j2 < numVertexElem; j2++) {
						animFrames2[i][k][j2] = dataIn.readShort();
					}
				}

			} catch (Exception exception) {
				clearAnim(i);
				i = -1;
			}
		}
		return i;
	}

	private static void clearAnim(int slot) {
		animData[slot] = null;
		levelData[slot] = null;
		textData[slot] = null;
		animFrames2[slot] = null;
	}

	private static int loadPalette(int slot, Image image, DataInputStream in) {
		int i = slot;
		if(slot < 0) {
			// With a negative slot the first free one is used. If none is free, the negative slot
			// is returned and nothing is read.
			for(int j = 0; j < cachedFrames.length; j++) {
				if(cachedFrames[j] == null) {
					i = j;
					break;
				}
			}
		}

		if(i >= 0) {
			try {
				// The count is unsigned. Each region is four shorts, x, y, width and height, as
				// drawState reads them.
				int palCount = in.readByte() & 255;
				int len = palCount<<2;
				cachedFrames[i] = new short[len];

				for(int j = 0; j < len; j++) {
					cachedFrames[i][j] = in.readShort();
				}

				cachedImages[i] = image;
				cacheCount++;
			} catch(Exception exception) {
				cachedImages[i] = null;
				cachedFrames[i] = null;
				i = -1;
			}
		}

		return i;
	}

	private static int getStateValue(int obj, int index) {
		short state[] = objectData[obj];
		// Indices are relative to the base stored in state[0].
		int stateIndex = (int)state[0];

		return state[stateIndex+(index)];
	}

	private static void setStateValue(int obj, int index, int value) {
		short[] state = objectData[obj];
		int stateIndex = (int)state[0];

		state[stateIndex + index] = (short)value;
	}
	
	private static void initState(int obj, int anim) {
		if(animData[anim] == null) {
			DataInputStream in = openStream("/anims.bin", anim);
			int textOffset = animBankBytes[anim];
			loadAnim(in, textOffset, anim);
			adjustAnimRefs(anim, true);
		}
		
		short state[] = objectData[obj];
		short stateI = 1;
		short x=0, y=0;

		if(state != null) {
			stateI = (short)state[0];
			x = state[stateI+4];
			y = state[stateI+5];
		}
		
		short[] anim2 = null;
		byte[] levels = null;
		short numKeyframes = 0;

		if(anim >= 0) {
			anim2 = animData[anim];
			levels = textData[anim];
			numKeyframes = anim2[2];
		}
		
		short[] oldState = state;
		// Layout from base b = state[0]. b is the anim id. b+1 is speed. b+2 is the loop count: -1
		// loops forever, above 0 counts down, -2 means done. b+3 holds flags, b+4..5 the position
		// and b+6..9 the box. After that come n order bytes, n (frame, timer) pairs and n
		// four-short boxes. Example: n = 3 gives b+10+21 shorts.
		state = objectData[obj] = new short[stateI+10+(numKeyframes*7)];
		System.arraycopy(oldState, 0, state, 0, stateI);
		state[(int)stateI] = (short)anim;

		if(anim < 0) {
			return;
		}
		
		state[stateI+1] = anim2[0];
		state[stateI+2] = anim2[1];
		state[stateI+3] |= 4;
		state[stateI+4] = (short)x;
		state[stateI+5] = (short)y;
		
		state[stateI+3] = (short)(1 | (levelData[anim].length>0 ? 2 : 0));
		int i = stateI + 10;
		int j;
		
		for(int k = 0; k < numKeyframes; k++) {
			state[i++] = (short)levels[k];
		}
		
		for(j = 0; j < numKeyframes; j++, i++) {
			boolean isLooping = (levels[numKeyframes+j]&1) == 1;
			// Frame 32767 marks a keyframe that has not started; the first advance wraps it to
			// frame 0. Bit 15 must be set for drawState to draw the keyframe. The timer slot is
			// skipped and stays 0.
			state[i++] = (short)(32767 | (isLooping ? 32768 : 0));
		}

		for(j = 0; j < numKeyframes; j++, i++) {
			state[i++] = (short)32767;
			state[i++] = (short)32767;
			state[i++] = (short)-32768;
			state[i] = (short)-32768;
		}
		state[stateI+3] |= 8;
		// A zero step still expires the zero timers, so every keyframe moves to frame 0 and gets
		// its box.
		advanceState(obj, 0);
	}
	
	// 将某个精灵直接跳到指定帧
	private static void setFrame(int obj, int frame) {
		short state[] = objectData[obj];
		short si = state[0];
		short anim = state[si];
		byte[] level = null;
		byte[][] frameLevels = levelData[anim];
		short[] anim2 = animData[anim];
		short[][] frames = animFrames2[anim];
		short numKeyframes = anim2[2];
		
		// Frame above 0 takes each keyframe's subframe from levelData[anim][frame-1]. Frame -1
		// sets the not-started marker with timer 0, so the next advance restarts at 0. Bit 15 of
		// each frame word is kept.
		if(frame > 0) {
			level = frameLevels[frame-1];
		}
		
		int i = si + 10 + numKeyframes;
		byte[] levels = textData[anim];
		
		state[si+3] |= 8;
		for(int k = 0; k < numKeyframes; k++) {
			short frame2 = 0;
			int frameSize = 0;
			short[] frame3 = frames[k];
			
			if(frame > 0) {
				frame2 = level[k];
				
				boolean resetFrame = (levels[numKeyframes+k]>>1 & 3) == 1;
				int numElem = resetFrame ? 4 : 5;
				boolean isFlipped = (levels[numKeyframes+k] & 128) != 0;
				
				if(isFlipped) {
					numElem += 2;
				}
				
				boolean isPlayingForward = state[si+1] >= 0;
				//该帧的长度
				frameSize = (short)(state[si+1] * frame3[frame2*numElem]);
				
				if(isPlayingForward && frameSize < 0) {
					frameSize = 32767;
				}
			} else if(frame == -1) {
				frame2 = (short)32767;
				frameSize = 0;
			} else {
				boolean isPlayingForward = (state[si+1] >= 0) ? true : false;
				frameSize = (short)(frame3[0] * state[si+1]);
				
				if(isPlayingForward && frameSize < 0) {
					frameSize = 32767;
				}
			}
			
			state[i] = (short)((state[i] & 32768) + frame2);
			state[i+1] = (short)frameSize;
			
			i = i + 2;
		}
	}
	
	private static void pauseState(int obj) {
		short state[] = objectData[obj];
		
		if(state == null || state.length == 0) {
			return;
		}

		state[state[0]+3] |= 16;
	}
	
	private static void resumeState(int obj) {
		short state[] = objectData[obj];
		
		if(state == null || state.length == 0) {
			return;
		}
		
		state[state[0]+3] &= ~16;
	}

	// 将单个精灵的动画时间向前推进（speed 为虚拟时间增量）；必要时触发帧事件。
	private static void advanceState(int obj, int speed) {
		short[] state = objectData[obj];
		
		if(state == null || state.length == 0) {
			return;
		}
		
		int stateI = state[0];
		int s = state[stateI+1]; //speed progress(delta)
		
		//限制虚拟时间步长
		if(speed > s) {
			speed = s;
		}

		short anim;
		
		if((anim = state[stateI]) < 0) {
			return;
		}
		
		short[] info = animData[anim];
		short[][] animFrames = animFrames2[anim];
		short numKeyframes = info[2];
		int i = stateI + 10 + numKeyframes;
		boolean moved = false;
		int numFramesElem;
		
		short level;
		
		// Paused states (flag 16) keep their timers untouched.
		if(((level = state[stateI+3]) & 16) != 0) {
			return;
		}
		
		// Flag 8 is cleared here, so if it is set again later a handler re-initialised or jumped
		// the state.
		state[stateI+3] &= ~8;
		byte levels[] = textData[anim];
		
		for(int j = 0; j < numKeyframes; j++) {
			state[i+1] -= speed;
			
			if(state[i+1] > 0) {
				i += 2;
				continue;
			}
			
			boolean resetFrame = ((levels[numKeyframes+j]>>1 & 3) == 1 ? true : false);
			boolean isFlipped = ((levels[numKeyframes+j] & 128) != 0 ? true : false);
			
			numFramesElem = resetFrame ? 4 : 5;
			if(isFlipped) {
				numFramesElem += 2;
			}
			
			moved = true;

			int frame = state[i];
			int reverse = (frame & 32768) != 0 ? 1 : 0;
			int absoluteFrame = (frame & 32767) + 1;
			
			// 32767 + 1 = 32768 is the not-started marker, so the keyframe starts at 0 instead of
			// indexing past the end.
			if(absoluteFrame == 32768) {
				absoluteFrame = 0;
			} else if (absoluteFrame >= animFrames[j].length/numFramesElem) {
				if(state[stateI+2] != -2 && (level & 1) != 0) {
					dispatchEvent(obj, anim, -1); //调用该状态的when-finished事件
					// The handler may have replaced this object's array or jumped it (flag 8).
					// Stop, so nothing is written into a state that is no longer current.
					if(state != objectData[obj] || (state[stateI+3]&8)!=0) {
						return;
					}
				}
				
				// A loop count of -1 repeats forever. A positive count drops only on the last
				// keyframe, so once per full cycle. At 0 the state becomes -2 and is paused with
				// flag 16.
				if(state[stateI+2] > 0 || state[stateI+2] == -1) {
					absoluteFrame = 0;
					if(j == numKeyframes-1 && state[stateI+2] > 0) {
						state[stateI+2] = (short)(state[stateI+2] - 1); //剩余播放次数减一
					}
				} else {
					state[stateI+2] = -2;
					state[stateI+3] |= 16;
					return;
				}
			}
			
			if(j == 0) {
				if(absoluteFrame == 0 && ((level & 1)!=0)) {
					dispatchEvent(obj, anim, 0);
					if(state != objectData[obj] || (state[stateI+3]&8)!=0) {
						return;
					}
				}
				
				if (absoluteFrame > 0 && ((level & 2)!=0)) { //状态帧变为
					// The scan runs from the last entry, so when several entries name this frame
					// the highest one fires, as event 1+j2.
					for(int j2 = levelData[anim].length-1; j2 >= 0; j2--) {
						if(absoluteFrame == levelData[anim][j2][0]) {
							dispatchEvent(obj, anim, 1+j2);
							if(state != objectData[obj] || (state[stateI+3]&8) != 0) {
								return;
							}
							break;
						}
					}
				}
			}
			
			short[] frameData = animFrames[j];
			int frameOffset = absoluteFrame * numFramesElem;
			int areaNo = stateI + 10 + numKeyframes * 3 + (j << 2);
			int noFrame2 = 1;
			
			// 计算新子帧的包围盒（x, y, 宽, 高）。
			if(reverse != 0 && !resetFrame) {
				int regionId = (int)frameData[frameOffset+4];
				int frameLength = frameData[frameOffset+1];
				if(frameLength >= 0) {
					noFrame2 = 0;
					// info[3] is the base slot given to loadAnim; bits 4-6 pick one of eight slots
					// above it.
					int regionIdx = info[3]+((regionId&112) >> 4);
					short[] region;
					if((region = cachedFrames[regionIdx])==null) {
						region = getCachedFrames(regionIdx);
					}

					// The box is the subframe offset plus the region's width and height, relative
					// to the object position.
					state[areaNo++] = frameData[frameOffset+2];
					state[areaNo++] = frameData[frameOffset+3];
					state[areaNo++] = region[(frameLength<<2)+2];
					state[areaNo++] = region[(frameLength<<2)+3];
				}
			}
			
			// The empty-box values are written when the subframe has no drawable region.
			if(noFrame2 == 1) {
				state[areaNo++] = 32767;
				state[areaNo++] = 32767;
				state[areaNo++] = -32768;
				state[areaNo] = -32768;
			}

			//移动坐标
			if(isFlipped) {
				int mdx = (int)frameData[frameOffset+5];
				int mdy = (int)frameData[frameOffset+6];

				if(mdx != 0 || mdy != 0) {
					state[stateI+4] += mdx;
					state[stateI+5] += mdy;

					if(state != objectData[obj] || (state[stateI+3]&8) != 0) {
						return;
					}
				}
			}

			state[i] = (short)((reverse != 0 ? 32768 : 0) + absoluteFrame);
			boolean isPlayingForward = state[i+1] >= 0;
			// Timer = speed × frame duration. A short overflow under non-negative speed is
			// clamped: 200 × 200 = 40000 wraps to -25536, so it becomes 32767.
			state[i+1] += (short)(state[stateI+1] * frameData[frameOffset]);
			
			if(isPlayingForward && state[i+1] < 0) {
				state[i+1] = 32767;
			}
			
			i += 2;
		} //当前状态所有子帧遍历
		
		//精灵状态遍历完成后，刷新所有状态帧位置
		if(moved) {
			// Flag 4 marks that the box changed in this step; it is cleared when nothing advanced.
			state[stateI+3] |= 4;
			int left, top, right, bottom;
			right = bottom = -32768;
			left = top = 32767;
			int i2 = stateI + 10 + numKeyframes * 3;
			
			for(int l = 0; l<numKeyframes; l++) {
				int x2 = state[i2++];
				int y2 = state[i2++];
				int width = state[i2++];
				int height = state[i2++];
				
				if(left > x2) {
					left = x2;
				}
				
				if(top > y2) {
					top = y2;
				}
				
				if(right < x2+width) {
					right = x2 + width;
				}
				
				if(bottom < y2+height) {
					bottom = y2 + height;
				}
			}

			//状态帧位置和精灵位置相加
			state[stateI+6] = (short)(state[stateI+4] + left);
			state[stateI+7] = (short)(state[stateI+5] + top);
			state[stateI+8] = (short)(right - left);
			state[stateI+9] = (short)(bottom - top);
			return;
		}
		state[stateI+3] &= ~4;
	}
	
	// 将某个精灵的坐标移动到指定位置；同时偏移整体包围盒坐标。
	private static void setPosition2(int something, int x, int y) {
		short[] state = objectData[something];
		short stateI = state[0];
		int dx = x - state[stateI+4];
		int dy = y - state[stateI+5];

		state[stateI+4] = (short)x;
		state[stateI+5] = (short)y;
		// The box moves by the same delta, so it needs no recompute.
		state[stateI+6] += dx;
		state[stateI+7] += dy;
	}
	
	private static void drawState(Graphics graphics,int something, boolean onLoadList) {	
		if(objectData == null) {
			return;
		}

		short state[] = objectData[something];
		short stateIndex = state[0];
		short anim;
		
		if ((anim = state[stateIndex]) < 0) {
			return;
		}

		short[] info = animData[anim];
		short[][] animFrames = animFrames2[anim];
		short numKeyframes = info[2];
		int x = state[stateIndex+4] - viewX; // 相对视图的坐标 x
		int y = state[stateIndex+5] - viewY; // and y
		byte[] levels = textData[anim];
		short keyframeId;

		for(int j = 0; j < numKeyframes; j++) {
			keyframeId = state[stateIndex+10+j];
			
			short areaId;
			
			if(((areaId = state[stateIndex+10+numKeyframes+(keyframeId << 1)])&32768) == 0) {
				continue;
			}
			
			areaId = (short)(areaId&32767);
			// The not-started marker ends drawing for the remaining keyframes.
			if(areaId == 32767) {
				return;
			}
			
			boolean resetFrame = (levels[numKeyframes+(int)keyframeId]>>1 & 3) == 1;
			boolean isFlipped = (levels[numKeyframes+(int)keyframeId]&128) != 0;
			
			
			int areaFrameTamp = 5;
			if(resetFrame) {
				areaFrameTamp = 4;
			}
			
			if(isFlipped) {
				areaFrameTamp += 2;
			}
			
			short[] frameData = animFrames[keyframeId];
			short areaId2;
			
			int areaNo = areaId * areaFrameTamp;
			// Four-short records are never drawn; a positive second value marks a point. Anim 68
			// moves the object in variable 83 there. Other anims publish the anim id and y in
			// variables 50 and 51 and start thread 1. clipOffsetY is removed from the published
			// value.
			if(resetFrame) {
				if(frameData[areaNo+1] > 0) {
					short areaX = frameData[areaNo+2];
					short areaY = frameData[areaNo+3];
					int x2 = x + areaX;
					int y2 = y + areaY + clipOffsetY;

					switch(anim) {
						case 68:
							setPosition2(readVariable(83), x2+viewX, y2+viewY-clipOffsetY);
							break;
						default:
							writeVariable(50, anim, true);
							writeVariable(51, y2-clipOffsetY, true);
							startThread(1, true, -1, true);
							break;
					}
				}
				continue;
			}
			
			int state2 = frameData[areaNo+4];
			if(frameData[areaNo+1] < 0) { // 图块编号为负时不绘制
				continue;
			}
			
			//区域编号
			areaId2 = (short)((state2&112) >> 4);
			int areaId3 = areaId2 + info[3];
			// The low two bits flip. The next two pick a rotation, which takes precedence over the
			// flips.
			int colourId = state2&15; //翻转
			short[] dat = cachedFrames[areaId3];
			short dx = frameData[areaNo+2];
			short dy = frameData[areaNo+3];
			short sx = dat[(int)frameData[areaNo+1]<<2];
			short sy = dat[((int)frameData[areaNo+1]<<2)+1];
			short width = dat[((int)frameData[areaNo+1]<<2)+2];
			short height = dat[((int)frameData[areaNo+1]<<2)+3];
			Image sprites = cachedImages[areaId3];
			int trans = 0;
			boolean flipH = (colourId&1) != 0;
			boolean flipV = (colourId&2) != 0;
			
			switch(colourId >> 2) {
				case 1:
					trans = Sprite.TRANS_ROT90;
					width = height;
					height = dat[(int)(frameData[areaNo+1]<<2)+2];
					break;
				case 2:
					trans = Sprite.TRANS_ROT180;
					break;
				case 3:
					trans = Sprite.TRANS_ROT270;
					width = height;
					height = dat[(int)(frameData[areaNo+1]<<2)+2];
					break;
				default:
					if(flipH && !flipV) {
						trans = Sprite.TRANS_MIRROR;
						break;
					}
					
					if(!flipH && flipV) {
						trans = Sprite.TRANS_MIRROR_ROT180;
						break;
					}
					
					if(flipH && flipV) {
						trans = Sprite.TRANS_ROT180;
						break;
					}
					break;
			}
			
			// A failed draw of one region is ignored, so the rest still draw.
			try {
				graphics.drawRegion(sprites, sx, sy, width, height, trans, x+dx, y+dy+clipOffsetY, Graphics.TOP|Graphics.LEFT);
			} catch (Exception exception) {
				
			}
		}
	}

	private static byte[] loadBytes(String resource, int index) {
		if (index >= 0) {
			return readChunk(resource, index);
		}

		return readResource(resource);
	}
	
	private static final byte[] readResource(String filename) {
		setBufferImage(0);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			InputStream input = midlet.getClass().getResourceAsStream(filename);
			int buf;
			
			// Errors are swallowed, and whatever bytes were read are returned, possibly none.
			while ((buf = input.read()) != -1) {
				buffer.write(buf);
			}
			
			input.close();
		} catch (Exception exception) {
			
		}

		setBufferImage(-1);
		return buffer.toByteArray();
	}
	
	private static DataInputStream openStream(String filename, int index) {
		DataInputStream in = null;

		setBufferImage(0);
		setBufferImage(-1);
		
		// openResource replaces the shared stream fields. They are saved here and restored on both
		// paths, so a read already in progress keeps its place.
		if (index >= 0) {
			DataInputStream backupStream;
			String backupLevelName;
			int backupPos;
			int[] backupTable;

			backupStream = dataStream;
			backupLevelName = currentLevelName;
			backupPos = dataPos;
			backupTable = frameTable;
			dataStream = null;
			currentLevelName = null;
			frameTable = null;
			int startPos;
			openResource(filename);
			// Equal consecutive offsets mean an empty entry, and null is returned; loadAnim turns
			// that into a cleared slot.
			if((startPos = (int)frameTable[index]) == frameTable[index+1]) {
				dataStream = backupStream;
				currentLevelName = backupLevelName;
				dataPos = backupPos;
				frameTable = backupTable;
				return null;
			}
			try {
				// The skip counts from dataPos, the cursor openResource left.
				dataStream.skip(startPos-dataPos);
			} catch (Exception exception2) {
				
			}
			in = dataStream;
			dataStream = backupStream;
			currentLevelName = backupLevelName;
			dataPos = backupPos;
			frameTable = backupTable;
			return in;
		}

		return in = new DataInputStream(midlet.getClass().getResourceAsStream(filename));
	}

	private static Image loadImage(String resource, int index, int extra1, int extra2) {
		byte[] loaded = loadBytes(resource, index);
		Image result = null;

		// Missing or empty data yields null instead of an exception.
		if (loaded != null && loaded.length != 0) {
			result = Image.createImage(loaded, 0, loaded.length);
		}

		return result;
	}

	private static int readUnsigned(DataInputStream stream, int numBytes) throws IOException {
		switch (numBytes) {
			case 1:
				return stream.readByte() & 255;
			case 2:
				return stream.readShort() & '\uffff';
			case 4:
				// Four-byte values come back as a signed int; unsupported widths return 0.
				return stream.readInt();
			default:
				return 0;
		}
	}
}
