/*
 * Runs a single-screen mobile game on a full-screen canvas: one background thread loops forever,
 * updating the current `state` and repainting, while key callbacks switch between screens (sound
 * prompt, intro, title, level select, play, menus, scoreboard). Static fields such as `state`,
 * `hero`, `sprites`, `scrollX` and the key flags are shared between the loop thread and the key
 * and paint callbacks. Each screen loads its images when it is entered and nulls them when it is
 * left, followed by `System.gc()`. Several screens advance their animations inside `paint`, which
 * the loop calls synchronously through `repaintNow`. Progress and the high-score table are kept in
 * two record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements `Runnable` so that the constructor can start `run` on its own thread; that thread
 * drives every per-tick update.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Activation screen that `onStart` may hand the display to; it reports back through
	 * `onFormEvent`.
	 */
	public SmsCanvas form;
	public Image[] barImages;
	public Image[] sceneImages;
	/**
	 * Counts `SPLASH` ticks; `advanceStage` moves `stage` on at every tenth tick.
	 */
	public int frameCounter = 0;
	/**
	 * Set to 1 by `loadSceneImages`; `drawIntroScene` picks its images from it, and a value above
	 * 10 ends the splash.
	 */
	public int stage = 0; // 开场动画所处阶段
	/**
	 * Index of the title image currently animating in `drawBars`; 4 means all four have landed and
	 * the main menu is shown.
	 */
	public int barIndex = 0;
	/**
	 * Bottom edge y of each title image; images are drawn at `barY - height`, so they start fully
	 * above the screen at 0.
	 */
	public int[] barY = new int[4];
	/**
	 * Per-image bounce phase in `drawBars`: 0 while falling, 1 to 3 during the bounce, 4 when
	 * finished.
	 */
	public int[] barPhase = new int[4];
	/**
	 * Both values are passed unchanged to `form.startSend` in `onStart`.
	 */
	public static final int LOADING_IMAGES = 1, DEFAULT_ACTIVE_ID = 3;

	// 基本参数
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	/**
	 * NPC ids 0 to 4 are each tried in `initLevel`; `spawnNpc` skips an id whose table X for the
	 * level is -1.
	 */
	public static final int NPC_COUNT = 5;
	/**
	 * Indexed by main-menu choice minus 4 (choices 4 and 5), or 0 from the system menu; each text
	 * is wrapped to `screenWidth - 16` before display.
	 */
	public static final String HELP_INFO[] = {
			"- 按键说明 -\n"
					+ "左软键:菜单\n"
					+ "右软键:暂停\n"
					+ "上方向键(2键):向上行走\n"
					+ "左方向键(4键):向左行走\n"
					+ "右方向键(6键):向右行走\n"
					+ "下方向键(8键):向下行走\n"
					+ "OK键(5键):投掷雪球\n",
					"- 客服电话 -\n"
							+ "000-00000000\n\n"
	};

	// 游戏状态
	public static final byte GAME_PLAYING = 11; // 进行中
	public static final byte GAME_WAIT = 12;
	public static final byte GAME_LOADING = 13;
	public static final byte GAME_MISSION = 15; // 选关画面
	public static final byte GAME_SYSTEM_MENU = 18;
	public static final byte GAME_PAUSE = 19;
	public static final byte GAME_SAVING = 20;
	public static final byte GAME_RECORD = 21;
	public static final byte GAME_VISIT = 30;
	public static final byte GAME_QUIT = 31;
	public static final byte GAME_MORE = 32;
	public static final byte GAME_WIN = 43;
	public static final byte GAME_OVER = 44;
	public static final byte GAME_GONGXIN = 45; // 过关动画
	public static final byte SPLASH = 66; // 开场动画
	public static final byte LOGO = 100;
	public static final byte GAME_INTRO = 101; // 标题字落下
	public static final byte GAME_MAIN_MENU = 102;
	public static final byte GAME_HELP_MENU = 103;
	public static final byte SETTINGS = 104; // 设置模式
	public static final byte SOUND_PROMPT = 105; // 是否开启声音

	/**
	 * Static and shared: written by key handlers, `paint` and `run`. The value -1, set on quit,
	 * stops `run` from repainting.
	 */
	public static byte state; // 当前游戏的状态
	/**
	 * Screen to return to from pause or help; `GAME_MAIN_MENU` here makes the scoreboard
	 * read-only, and `initLevel` sets it to `GAME_PLAYING`.
	 */
	public byte prevState;
	/**
	 * Direction flags set by `keyPressed` and polled by `updatePlayer` each tick; any key release
	 * clears all four.
	 */
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	public static boolean keyRight;
	/**
	 * While true, `keyPressed` ignores every key; set by `showLoading` and during the title intro.
	 */
	public static boolean busy;
	/**
	 * Blocks a new throw until the throw action finishes in `updatePlayer` or `onHeroHit` clears
	 * it.
	 */
	public static boolean throwLock;
	public final static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public final static Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);
	// 自动计时
	public byte minutes, seconds;
	/**
	 * Ticks counted toward one game second in `updateClock`; 20 ticks make one second.
	 */
	public byte tickCount;
	public String minuteText;
	public String secondText;
	/**
	 * Time of the previous `updateClock` call; reset in `initLevel` so the first delta is small.
	 */
	private long lastTickTime;
	// 游戏线程
	private Thread gameThread;

	/**
	 * Minimum length of one loop iteration in milliseconds; set to 30 in the constructor.
	 */
	public static int frameDelay;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Shared generator; `nextInt()` can be negative, so callers use `Math.abs` or compare signed
	 * remainders.
	 */
	public static Random random = new Random();

	// 开场动画
	public static Image logoImage;
	// 主菜单
	public static Image mainBg;
	public static Image[] textImages; // 文字提示
	public static Image[] pointImages; // 选中项前后两端指示标记
	public static Image soundIcon;
	// 边框
	public static Image[] frameImages;
	// 状态栏
	public static Image[] hudImages;
	public static Image lifeImage;
	// 计分榜
	public static Image scoreBg, scoreNumImage,
			scoreTextImage, winImage;
	// 关卡条
	public static Image missionBg, missionHead, levelBarImages[], timeImage,
			numImage, systemBg, systemFg;
	// 系统菜单
	public static Image[] systemTextImages, soundIcons;
	// 暂停
	public static Image pauseImage, helpImage;
	// 主菜单
	public int menuChoice;
	/**
	 * Horizontal swing (0 to 4 px) of the menu pointer images, advanced in `paint`.
	 */
	public int walkFrame;
	// 帮助菜单
	public ListMenu helpMenu;
	public ListMenu mainMenu;
	/**
	 * Sound preference chosen at the sound prompt or in settings; toggling it in the system menu
	 * changes only the flag and the icon.
	 */
	public static boolean soundOn = false;// 开启音效
	/**
	 * Highest level index the player may pick on the mission screen; capped at `levelCount` by
	 * `nextLevel`.
	 */
	public int unlockedLevel = 0; // 已解锁的关卡
	/**
	 * Level count chosen in settings (5, 7 or 8); clearing a level while `selectedLevel ==
	 * levelCount` shows the win screen.
	 */
	public int levelCount = 5; // 关卡数
	/**
	 * Indexes the `TileTables` tables and `missionX`/`missionY` for the current level.
	 */
	public int selectedLevel;

	/**
	 * Player sprite; once a level is loaded it is also element 0 of `sprites`.
	 */
	public static Snake hero; // 玩家
	public static Snake targetSprite;
	/**
	 * Element 0 is the hero and NPCs follow; cleared by `releaseLevel`.
	 */
	public static Vector sprites = new Vector();
	/**
	 * Live snowball effects; `run` updates them and removes finished ones, decrementing their
	 * shooter's `growth` so that it may throw again.
	 */
	public static Vector effects = new Vector();
	// 角色定位
	public static int scrollX, scrollY; // 卷动坐标
	public int mapCols, mapRows; // 瓦片横列数
	public int tileW, tileH; // 瓦片宽度高度
	public int viewCols;
	public int viewRows;
	public static byte defaultState = 9;
	public int globalTick;
	public int barAnim;
	public int winTimer;
	public int npcCounter;
	public int selIndex = 9;
	public ListMenu selectMenu;
	public BulletManager currentEffect;
	public long elapsedTime;
	// 基本资源
	public Image[] mapTiles;
	public Image[] snowballImages;
	public Image[] bedSnowballImages;
	public static Image[] footImages;
	/**
	 * `targetLocked` is true while the hero stands on a tile of value 7, 8 or 9; `targetIndex` is
	 * that tile's index, or -1 after it has advanced.
	 */
	public boolean targetLocked;
	public int targetIndex = -1;
	/**
	 * Ticks since the game-over letterbox began; each band grows 3 px per tick, and after 55 ticks
	 * the scoreboard opens.
	 */
	public int sequenceTimer;
	public long deltaTime;
	public boolean canAct;
	/**
	 * Cleared before every `onHeroHit` call in `canMoveTo`; when set, `onHeroHit` only plays the
	 * hit action and counts nothing.
	 */
	public boolean hitFlag;
	/**
	 * Frames of post-hit blinking; `paint` decrements it and restores `canAct` when it reaches 0.
	 */
	public int delayTimer;
	/**
	 * Frames left to show the saving message in `paint` before play resumes.
	 */
	public int saveTimer;
	public Image[] goodsImages;
	/**
	 * Parallel item arrays with a fixed capacity of 40, filled from index 0 up to `itemCount` by
	 * `addItem`.
	 */
	public int[] itemX, itemY, itemType;
	public boolean[] itemActive;
	public int itemCount = 0;
	/**
	 * Set once per game second by `updateClock` and consumed by `spawnGoods`, which limits spawns
	 * to at most one per second.
	 */
	public boolean spawnReady = true;
	/**
	 * The level is cleared when `collectedGoods` reaches `totalGoods`, the number of bonus items
	 * placed in `initLevel`.
	 */
	public int totalGoods, collectedGoods;
	/**
	 * `mapLayer` is a per-level copy that `advanceTile` rewrites; `overLayer` is drawn over the
	 * sprites and is not modified.
	 */
	public static short[][] mapLayer;
	public static short[][] overLayer;
	public SoundPlayer music;
	public boolean sequenceActive = false;
	public int score;
	/**
	 * Points shown floating above the hero while `scoreShowTimer` counts down from 10.
	 */
	public int scoreGain;
	public int scoreShowTimer;
	public Image scoreIcon;
	public Image barNumImage;
	public Image barGoodsImage;
	/**
	 * Horizontal progress of the level-clear banner slide in `paint`, in steps of 10 px.
	 */
	public int levelBarX;
	public int introTicks;
	public Image setupBg;
	public Image setupFg;
	public Image setupTitle;
	public Image[] setupKnobs;
	public Image setupSubTitle;
	public Image[] setupDigits;
	public Image rectImage, selectImage, buttonImage, loadingImage;
	/**
	 * Highlighted settings row, 0 for sound and 1 for level count; the highlight image moves 47 px
	 * per row.
	 */
	public int setupRow;
	/**
	 * 0 means sound on and 1 off; `levelChoice` runs from 0 to 2 and maps to `levelCount` 5, 7 or
	 * 8.
	 */
	public int soundChoice;
	public int levelChoice;
	public boolean setupActive;
	/**
	 * Offsets, relative to the settings panel, of the five `rectImage` boxes drawn beside the
	 * options.
	 */
	public static int[] knobX = {44, 121, 38, 86, 134};
	public static int[] knobY = {31, 31, 78, 78, 78};
	/**
	 * Five entries in descending order; these defaults remain when the record store cannot be
	 * read.
	 */
	public static int[] highScores = {5000, 4000, 3000, 2000, 1000};
	public static String[] highNames = {"FAN", "FAN", "FAN", "FAN", "FAN"};
	/**
	 * Name being entered for a new record; each letter cycles from A to Z.
	 */
	public static char[] nameChars = {'A', 'A', 'A'};
	public int nameCursor;
	/**
	 * Row of the new record in the table, or -1 when none.
	 */
	public int newRecordIndex;
	public boolean newRecord = false;
	/**
	 * Marker positions on the mission map, indexed by `selectedLevel` (nine entries, indices 0 to
	 * 8).
	 */
	public int missionX[] = {30, 60, 107, 138, 121, 95, 138, 65, 33};
	public int missionY[] = {170, 180, 172, 154, 147, 137, 117, 105, 89};

	static {
		// 未使用的菜单文字
		String[] nextLevelLabels = { "下一关", "退出游戏" };
	}

	/**
	 * When `form.startSend` returns true, the activation screen is shown and the game waits for
	 * `onFormEvent`. Otherwise choice 0 frees the menu images and opens level selection with the
	 * `selectedLevel`/`unlockedLevel` values reset by `beginGameplay`, and choice 1 restores them
	 * from the save record first.
	 */
	private void onStart() {

		if (form.startSend(
				LOADING_IMAGES, DEFAULT_ACTIVE_ID, 0, -1, null, true, false))
		{
			System.out.println(11111);
			// 设置动态图片
			String[] loadStrings = new String[] {
						"/title.png",
			};
			form.startLoadingAnim(loadStrings, 2);
			form.showProgress("资费提示\r\n" + "激活游戏需支付信息费6元，需发送3条短信，2元/条（不含通信费）。\r\n"
					+ "您是否还在为开心农场经常光顾不俗之客而烦心，您是否经常半夜偷菜身心疲惫？试试进入手机版开心农场，随时随地管理自己的菜地。\r\n");
			// Clears every direction flag so that no movement stays latched while another screen
			// has the display.
			keyReleased(0);
			form.showScreen((Displayable) form);
			return;
		}
		// Main-menu choice 0 is a new game; any other value reaching here continues from the save.
		if (menuChoice == 0)// 新游戏
		{
			releaseMenuImages();
			showMission();
		} else {
			// 继续游戏：读取存档
			releaseMenuImages();
			// `loadProgress` opens the mission screen itself, even when no save record exists.
			loadProgress();
		}
	}

	/**
	 * Only form state 4 is handled: it creates the music player if needed, starts it looping and
	 * goes to the main menu; other form states are ignored.
	 */
	public final void onFormEvent(SmsCanvas source) {
		switch (source.state) {
			case 4:
				if (music == null) {
					music = new SoundPlayer("/Image/sound/bgsound.mid",
							"audio/midi");
				}
				music.play(true);
				state = GAME_MAIN_MENU;
				break;
			default:
				break;
		}
	}

	/**
	 * Composes the splash from `stage`: the field and the first sprite up to stage 5, the first
	 * pot outside stages 3 to 5 and the second pot inside them, one stage image each for stages 4
	 * to 7, and `sceneImages[8]` from stage 8 on, held until `stage` passes 10.
	 */
	private void drawIntroScene(Graphics g) {
		// 初始玉米地
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(sceneImages[0], screenWidth >> 1, screenHeight >> 1,
				Graphics.VCENTER | Graphics.HCENTER);
		// 毛虫刚出现
		if (stage < 6) {
			// For example, at stage 4 this image, `sceneImages[3]` and `sceneImages[4]` are drawn,
			// but not `sceneImages[2]`.
			g.drawImage(sceneImages[1], 78, 144, Graphics.LEFT | Graphics.TOP);
		}

		// 虫卵
		if (stage > 2 && stage <= 5) {
			// 此阶段显示被踩的虫卵
		} else {
			// Drawn in stages 1, 2 and 6 onward.
			g.drawImage(sceneImages[2], 128, 82, Graphics.LEFT | Graphics.TOP);
		}
		// 虫卵被踩
		if (stage >= 3 && stage <= 5) {
			g.drawImage(sceneImages[3], 123, 79, Graphics.LEFT | Graphics.TOP);
		}

		// 一阶段
		if (stage == 4) {
			g.drawImage(sceneImages[stage], 79, 110, Graphics.LEFT | Graphics.TOP);
		}
		// 二阶段
		if (stage == 5) {
			g.drawImage(sceneImages[stage], 79, 105, Graphics.LEFT | Graphics.TOP);
		}
		// 三阶段
		if (stage == 6) {
			g.drawImage(sceneImages[stage], 76, 129, Graphics.LEFT | Graphics.TOP);
		}
		// 四阶段
		if (stage == 7) {
			g.drawImage(sceneImages[stage], 76, 116, Graphics.LEFT | Graphics.TOP);
		}
		// 五阶段
		if (stage >= 8) {
			// Stages 8 to 10 all reuse the last image, since the array has only nine entries.
			g.drawImage(sceneImages[8], 76, 116, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws all four title images at their current `barY`, then moves only the image at `barIndex`
	 * one step, so the letters land one after another at the rate `paint` is called. Each image
	 * falls 10 px per frame until its top edge reaches 50 (55 for images 2 and 3), waits one
	 * frame, rises 5 px, holds one frame, drops 5 px, and then hands over to the next image.
	 */
	private void drawBars(Graphics g) {
		g.drawImage(barImages[0], 10, barY[0] - barImages[0].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(barImages[3], 162, barY[3] - barImages[3].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(barImages[2], 118, barY[2] - barImages[2].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(barImages[1], 55, barY[1] - barImages[1].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		// The four branches differ only in the landing line; for example, an image 40 px tall
		// starting at `barY` 0 falls for 9 frames, until its top is at 50.
		if (barIndex == 0) {
			if (((barY[barIndex] - barImages[barIndex].getHeight()) < 50)
					&& (barPhase[barIndex] == 0)) {
				barY[barIndex] = barY[barIndex] + 10;
			} else {
				if (barPhase[barIndex] <= 0) {
					barPhase[barIndex] += 1;
					return;
				} else if (barPhase[barIndex] % 4 == 1) {
					barY[barIndex] = barY[barIndex] - 5;
					barPhase[barIndex] += 1;
				} else if (barPhase[barIndex] % 4 == 2) {
					barPhase[barIndex] += 1;
				} else if (barPhase[barIndex] % 4 == 3) {
					barY[barIndex] = barY[barIndex] + 5;
					barPhase[barIndex] += 1;
				}
				if (barPhase[barIndex] == 4) {
					barIndex += 1;
					return;
				}
			}
		} else if (barIndex == 1) {
			if (((barY[barIndex] - barImages[barIndex].getHeight()) < 50)
					&& (barPhase[barIndex] == 0)) {
				barY[barIndex] = barY[barIndex] + 10;
			} else {
				if (barPhase[barIndex] <= 0) {
					barPhase[barIndex] += 1;
					return;
				} else if (barPhase[barIndex] % 4 == 1) {
					barY[barIndex] = barY[barIndex] - 5;
					barPhase[barIndex] += 1;
				} else if (barPhase[barIndex] % 4 == 2) {
					barPhase[barIndex] += 1;
				} else if (barPhase[barIndex] % 4 == 3) {
					barY[barIndex] = barY[barIndex] + 5;
					barPhase[barIndex] += 1;
				}
				if (barPhase[barIndex] == 4) {
					barIndex += 1;
					return;
				}
			}
		} else if (barIndex == 2) {
			if (((barY[barIndex] - barImages[barIndex].getHeight()) < 55)
					&& (barPhase[barIndex] == 0)) {
				barY[barIndex] = barY[barIndex] + 10;
			} else {
				if (barPhase[barIndex] <= 0) {
					barPhase[barIndex] += 1;
					return;
				} else if (barPhase[barIndex] % 4 == 1) {
					barY[barIndex] = barY[barIndex] - 5;
					barPhase[barIndex] += 1;
				} else if (barPhase[barIndex] % 4 == 2) {
					barPhase[barIndex] += 1;
				} else if (barPhase[barIndex] % 4 == 3) {
					barY[barIndex] = barY[barIndex] + 5;
					barPhase[barIndex] += 1;
				}
				if (barPhase[barIndex] == 4) {
					barIndex += 1;
					return;
				}
			}
		} else if (barIndex == 3) {
			if (((barY[barIndex] - barImages[barIndex].getHeight()) < 55)
					&& (barPhase[barIndex] == 0)) {
				barY[barIndex] = barY[barIndex] + 10;
			} else {
				if (barPhase[barIndex] <= 0) {
					barPhase[barIndex] += 1;
					return;
				} else if (barPhase[barIndex] % 4 == 1) {
					barY[barIndex] = barY[barIndex] - 5;
					barPhase[barIndex] += 1;
				} else if (barPhase[barIndex] % 4 == 2) {
					barPhase[barIndex] += 1;
				} else if (barPhase[barIndex] % 4 == 3) {
					barY[barIndex] = barY[barIndex] + 5;
					barPhase[barIndex] += 1;
				}
				if (barPhase[barIndex] == 4) {
					barIndex += 1;
					return;
				}
			}
		} else {
			// Reached once all four images are done (`barIndex` 4); the title images stay loaded
			// and are redrawn at their final positions on the menu.
			showMainMenu();
			return;
		}
	}

	/**
	 * Array order matches the draw positions x = 10, 55, 118 and 162 used in `drawBars` and
	 * `paint`.
	 */
	private void loadBarImages() {
		barImages = new Image[4];
		barImages[0] = loadImage("/Image/main/kai.png");
		barImages[1] = loadImage("/Image/main/xin.png");
		barImages[2] = loadImage("/Image/main/nong.png");
		barImages[3] = loadImage("/Image/main/chang.png");
	}

	/**
	 * Loads all nine splash frames up front and starts at stage 1, the first scene.
	 */
	private void loadSceneImages() {
		sceneImages = new Image[9];
		sceneImages[0] = loadImage("/Image/main/piantou.png"); // 初始玉米地
		sceneImages[1] = loadImage("/Image/main/miao.png"); // 毛虫刚出现
		sceneImages[2] = loadImage("/Image/main/pot1.png"); // 虫卵
		sceneImages[3] = loadImage("/Image/main/pot2.png"); // 虫卵被踩
		sceneImages[4] = loadImage("/Image/main/water1.png"); // 一阶段
		sceneImages[5] = loadImage("/Image/main/water2.png"); // 二阶段
		sceneImages[6] = loadImage("/Image/main/miao2.png"); // 三阶段
		sceneImages[7] = loadImage("/Image/main/miao3.png"); // 四阶段
		sceneImages[8] = loadImage("/Image/main/miao4.png"); // 五阶段
		stage = 1;
	}

	private void advanceStage() {
		frameCounter++;
		// At the minimum 30 ms per tick, each stage lasts at least 300 ms; stage 1 passes 10 after
		// 100 ticks.
		if (frameCounter % 10 == 0) {
			++stage;
			// 播放所有开场动画
			if (stage > 10) {
				// The splash ends by loading the title screen.
				beginGameplay();
			}
		}
	}

	/**
	 * The order matters here: `ListMenu.host` is set before any menu exists, the activation form
	 * gets this canvas for its callbacks, and `state` is `SOUND_PROMPT` before the thread starts,
	 * so the first painted frame is the sound prompt.
	 */
	public GameCanvas() {
		// 屏幕宽度
		screenWidth = SCREEN_WIDTH;
		// 屏幕高度
		screenHeight = SCREEN_HEIGHT;
		// 加载开机图
		bgImage = loadImage("/Image/last.png");
		// Loaded here, but `paint` shows it only in the `LOGO` state and `beginGameplay` drops it.
		logoImage = loadImage("/Image/logo/logo.png");
		soundIcon = loadImage("/Image/main/isSound.png");
		buttonImage = loadImage("/Image/main/1.png");
		ListMenu.host = this;
		music = new SoundPlayer("/Image/sound/bgsound.mid", "audio/midi");
		// 短信激活界面
		form = new SmsCanvas(AppMidlet.midlet, this, "sms", screenWidth,
				screenHeight);
		// 加载所有开场动画图片
		loadSceneImages();
		// 先询问是否开启声音
		state = SOUND_PROMPT;
		// 每帧时长（毫秒）
		frameDelay = 30;
		// 启动一个线程
		gameThread = new Thread(this);
		// Started last, so `run` sees every field already initialised.
		gameThread.start();
	}

	/**
	 * Backdrop image for the three confirmation prompt screens.
	 */
	public Image bgImage;
	/**
	 * Builds the title screen, both after the splash and from `resetGame`. The loading screen is
	 * painted first, then splash images are freed, level progress is reset to 0, and a title hero
	 * is placed just off the left edge. The sequence ends in `GAME_INTRO` with `busy` set, so keys
	 * stay ignored until `showMainMenu` clears it.
	 */
	private void beginGameplay() {
		// Sets `busy` and paints the loading image at once, since the loads below block the loop
		// thread.
		showLoading();
		logoImage = null;
		sceneImages = null;
		System.gc();
		// 初始操作
		introTicks = 0;
		selectedLevel = 0;
		unlockedLevel = 0;
		// 加载背景图片
		mainBg = loadImage("/Image/main/mainbg.png");
		// 初始化地图卷动变量
		scrollX = 0;
		scrollY = 0;
		// 初始化游戏角色
		hero = new Snake("/Image/person/role.png",
				"/Image/person/role.bin");
		// Starts 20 px left of the screen at y 280.
		hero.posX = -20;
		hero.posY = 280;
		hero.heading = 2;
		hero.setAnimation(6);
		// 加载标题字图片
		loadBarImages();
		music.play(true);

		// 资源全部加载完成，释放加载画面
		hideLoading();

		// 标题动画期间不响应按键
		busy = true;
		// 设置游戏状态为标题动画
		state = GAME_INTRO;
	}

	/*
	 * 显示主菜单画面
	 */
	private void showMainMenu() {
		// 释放资源
		hero = null;
		// The title hero is dropped and the menu animation tick restarts.
		globalTick = 0;
		// 加载指针图片
		pointImages = loadTileSheet("/Image/main/point.png", 12,
				6);
		// 加载文字图片
		textImages = loadTileSheet("/Image/main/text.png",
				60, 18);

		// 初始化主菜单
		mainMenu = new ListMenu(
				new Image[7],
				4, 4,
				1,
				7);
		mainMenu.wrapTitle();
		// 激活菜单
		mainMenu.activate();
		// 主菜单选项
		menuChoice = 0;
		// 缓冲完毕
		busy = false;

		// 设置游戏状态为显示主菜单
		state = GAME_MAIN_MENU;
	}

	/**
	 * Frees images used only by the title and menu; returning to the title goes through
	 * `beginGameplay` and `showMainMenu`, which load them again.
	 */
	private void releaseMenuImages() {
		pointImages = null;
		textImages = null;
		mainMenu = null;
		mainBg = null;
		barImages = null;
		System.gc();
	}

	/**
	 * Starts the level-clear banner; the slide itself runs in `paint`, which then calls `showWin`
	 * or `nextLevel`. Changing `state` keeps `run` from calling this again on later ticks.
	 */
	private void loadLevelBar() {
		levelBarImages = new Image[2];
		levelBarImages[0] = loadImage("/Image/bar/guo.png");
		levelBarImages[1] = loadImage("/Image/bar/guan.png");
		barAnim = 0;
		levelBarX = 0;
		state = GAME_GONGXIN;
	}

	/**
	 * Frees the level, then unlocks and selects the next level. Example: after clearing level 2
	 * with 2 unlocked, `selectedLevel` becomes 3 and so does `unlockedLevel`. Replaying level 0
	 * with 3 unlocked gives 1, which is not above 3, so `selectedLevel` jumps to 3, the highest
	 * unlocked level.
	 */
	private void nextLevel() {
		levelBarImages = null;
		releaseLevel();
		// 通过当前关卡并且是新关卡的话就解锁下一关
		selectedLevel++;
		if (selectedLevel > unlockedLevel) {
			unlockedLevel = unlockedLevel + 1;
		}
		// Keeps the unlocked level within the chosen count; the mission marker arrays hold 9
		// entries, enough for index 8.
		if (unlockedLevel > levelCount) {
			unlockedLevel = levelCount;
		}
		selectedLevel = unlockedLevel;

		showMission(); // 进入任务画面
	}

	/**
	 * `paint` counts `winTimer` up and opens the scoreboard after 20 frames; any key sets it to 60
	 * to skip ahead.
	 */
	private void showWin() {
		winImage = loadImage("/Image/main/win.png");
		winTimer = 0;
		state = GAME_WIN;
	}

	/**
	 * Resets the hit count and the letterbox sequence. Unless the hero has fallen into a pit
	 * (`hideTail`), action 48 is played. `run` then waits for that action to finish before
	 * starting the letterbox.
	 */
	private void showGameOver() {
		hero.hits = 0;
		delayTimer = 0;
		sequenceActive = false;
		sequenceTimer = 0;
		if (!hero.hideTail) {
			hero.setAction((byte) 48);
		}
		state = GAME_OVER;
	}

	/**
	 * Frees the level, loads the scoreboard images and the stored table, and finds the first entry
	 * strictly below `score`; ties do not qualify. The name is entered later in `keyPressed`, and
	 * only that path saves the table.
	 */
	private void showScoreBoard() {
		releaseLevel();
		scoreBg = loadImage("/Image/score/scorebg.png");
		// Unlike `loadImage`, a failure here prints a stack trace and leaves the previous image
		// reference in place.
		try {
			scoreTextImage = Image.createImage("/Image/score/scoreText2.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		scoreNumImage = loadImage("/Image/score/scoreNum.png");
		newRecordIndex = -1;
		loadHighScores();
		for (int i = 0; i < highScores.length; i++) {
			if (score > highScores[i]) {
				// 新纪录
				newRecord = true;
				newRecordIndex = i;
				break;
			}
		}
		if (newRecord) {
			nameCursor = 0;
			// 移去最后纪录
			int scoreTmp;
			String nameTmp;
			// The swaps move the last entry up to the new slot, where it is overwritten, and shift
			// the rest down one. Example: [5000, 4000, 3000, 2000, 1000] with score 3500 gives
			// index 2; i = 4 gives [..., 3000, 1000, 2000], i = 3 gives [5000, 4000, 1000, 3000,
			// 2000], and then slot 2 becomes 3500.
			for (int i = highScores.length - 1; i > newRecordIndex; --i) {
				scoreTmp = highScores[i];
				highScores[i] = highScores[i - 1];
				highScores[i - 1] = scoreTmp;
				nameTmp = highNames[i];
				highNames[i] = highNames[i - 1];
				highNames[i - 1] = nameTmp;
			}
			highScores[newRecordIndex] = score;
		}
		state = GAME_RECORD;
	}

	/**
	 * Fixed-rate loop: each pass counts the tick, runs the per-state logic, repaints synchronously
	 * and then waits out the rest of `frameDelay`. Only play, game over, splash and logo have
	 * logic here; the other screens advance inside `paint` or in key handlers.
	 */
	public final void run() {
		while (true) {
			// 这是一帧开始时间
			long startTime = System.currentTimeMillis();
			globalTick++;
			elapsedTime += 1L;
			switch (state) {
				case GAME_PLAYING:
					if (state == -1) {
						return;
					}
					// 时间逻辑
					updateClock();
					// 角色逻辑
					updatePlayer();
					// 踩到陷阱掉下去
					if (!hero.hideTail
							&& tileAt(mapLayer, tileIndex(hero.posX + 12, hero.posY + 12)) == 10) {
						// The hero's centre (+12, +12) is on a tile of value 10: it snaps to that
						// tile's top-left and plays fall action 52, whose end leads to game over
						// in `updatePlayer`. `hideTail` keeps this from triggering again. Example:
						// with `mapCols` 20, a centre at (112, 62) gives tile 44 and snaps to (96,
						// 48).
						int idx = tileIndex(hero.posX + 12,
								hero.posY + 12);
						hero.hideTail = true;
						hero.posX = (idx % mapCols) * tileW;
						hero.posY = (idx / mapCols) * tileH;
						hero.setAnimation(52);
						hero.baseIndex = 52;
					}
					// May add one random item; it acts only when the seconds value is 0 or 40 and
					// `spawnReady` is set.
					spawnGoods();
					// 判断是否通过当前关卡
					if (collectedGoods == totalGoods) {
						// A level with no bonus items clears on its first tick.
						loadLevelBar();
					}
					// The tile the hero stepped on advances once the hero has moved off it
					// (`targetLocked` false) and finished its current step; index 0 is never
					// advanced.
					if (!targetLocked && (targetIndex > 0)) {
						if (hero.turnReady) {
							advanceTile();
						}
					}

					// After a removal, `idx--` makes the loop look again at the element that
					// shifted into this slot, so none is skipped.
					for (int idx = 0; idx < effects.size(); idx++) {
						currentEffect = (BulletManager) effects
								.elementAt(idx);
						if (!currentEffect.finished) {
							currentEffect.update();
						} else {
							currentEffect.shooter.growth -= 1;
							effects.removeElementAt(idx--);
						}
					}
					// Index 0 is the hero, which `updatePlayer` already handled.
					if (sprites.size() > 0) {
						// 下标0是玩家本身
						for (int idx = 1; idx < sprites
								.size(); idx++) {
							// Off-screen NPCs do not move or act; they only record history.
							if (isOnScreen((Snake) sprites
									.elementAt(idx))) {
								updateSprite((Snake) sprites
										.elementAt(idx));
								((Snake) sprites
										.elementAt(idx)).onScreen = true;
							} else {
								((Snake) sprites
										.elementAt(idx))
										.recordHistory();
								((Snake) sprites
										.elementAt(idx)).onScreen = false;
							}
						}
					}
					break;
				case GAME_OVER:
					// The letterbox starts only once the hero's death or fall action has finished.
					if (!sequenceActive) {
						if (hero.finished) {
							sequenceActive = true;
							sequenceTimer = 0;
						}
					}
					if (sequenceActive) {
						sequenceTimer++;
					}
					break;
				case SPLASH:
					advanceStage();
					break;
				case LOGO:
					// Moves on after 35 ticks, matching the point where `paint` stops drawing the
					// logo.
					if (globalTick > 35) {
						state = SOUND_PROMPT;
					}
					break;
				default:
					break;
			}

			// `repaintNow` blocks until `paint` returns, so state changes made in `paint` take
			// effect within this tick.
			if (state != -1) {
				repaintNow();
			}

			// 等待直到本帧用满规定时间
			while (System.currentTimeMillis() - startTime < frameDelay) {
				// Busy-waits with `yield`; for example, 12 ms of work at `frameDelay` 30 leaves
				// about 18 ms of yielding, and work that takes longer gets no wait.
				Thread.yield();
			}
		}
	}

	/**
	 * Counts down the level clock in game seconds of 20 ticks each, not in wall-clock time; with
	 * 30 ms ticks a game second lasts at least 600 ms. When the clock reaches 0:00, the game is
	 * over.
	 */
	private void updateClock() {
		if ((seconds >= 0) && (minutes >= 0)) {
			// `lastTickTime` is moved forward by the full delta below, so this only requires at
			// least 1 ms since the previous call.
			deltaTime = System.currentTimeMillis() - lastTickTime;
			if (deltaTime >= 1) {
				// 每20帧计一秒
				tickCount++;
				// Each completed game second also re-enables item spawning.
				if (tickCount >= 20) {
					spawnReady = true;
					tickCount = 0;
					seconds--;
					// Borrows from the minutes; for example, 3:00 becomes 2:59.
					if (seconds < 0) {
						seconds = 59;
						minutes--;
					}
				}
			}
			lastTickTime += deltaTime;
		}
		// `showGameOver` changes `state`, so this fires once.
		if ((seconds <= 0) && (minutes <= 0)) {
			showGameOver();
		}
	}

	/**
	 * Adds the font's width for each character, one at a time.
	 */
	public static int measureText(String text, Font font) {
		int textWidth = 0;
		for (int charIdx = 0; charIdx < text.length(); ++charIdx) {
			textWidth += font.charWidth(text.charAt(charIdx));
		}
		return textWidth;
	}

	public static void drawImageIfPresent(Graphics g, Image image, int x,
			int y) {
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Black bands 3 px tall per `sequenceTimer` tick close in from the top and bottom; at 320 px
	 * they meet once 3 × t reaches 160, at t = 54.
	 */
	private void drawLetterbox(Graphics g) {
		int bandHeight = 3 * sequenceTimer;
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, bandHeight);
		g.fillRect(0, screenHeight - bandHeight, screenWidth, bandHeight);
	}

	/**
	 * Each name letter is cut from `scoreTextImage` as a 15 × 12 cell at x = (letter − 'A') × 15,
	 * so 'C' uses x 30. Rows start at y 80 and are (320 − 100) / 5 = 44 px apart; names start at x
	 * 60 − 30 = 30 and scores at x 153. The row being edited shows `nameChars`, and its edited
	 * letter is hidden on half of the ticks to blink.
	 */
	private void drawHighScores(Graphics g, int newRow, int editColumn,
			int color) {
		g.setFont(smallFont);
		// 绘制背景
		g.drawImage(scoreBg, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		int x = (screenWidth / 4) - (10 * nameChars.length);
		int y = (screenHeight - 100) / highNames.length;
		int scoreX = (screenWidth / 4) * 3 - 27;
		for (byte i = 0; i < highNames.length; i++) {
			if (i == newRow) {
				for (byte j = 0; j < (highNames[i].length()); j++) {
					// 正在编辑的字母闪烁
					if ((j != editColumn) || (globalTick % 6 > 2)) {
						// Letters are placed 14 px apart.
						drawClipped(g, scoreTextImage, x + j * 7 * 2,
								80 + y * i, ((nameChars[j] - 65) * 15), 0, 15, 12);
					}
				}
			} else {
				for (byte j = 0; j < (highNames[i].length()); j++) {
					drawClipped(g, scoreTextImage, x + j * 7 * 2,
							80 + y * i, ((highNames[i].charAt(j) - 65) * 15), 0, 15,
							12);
				}
			}
			drawNumber(g, scoreNumImage, (String.valueOf(highScores[i])),
					scoreX, 80 + y * i, 8, 0);
		}
	}

	/**
	 * Draws the text four times, offset by one pixel in each direction in the outline colour, then
	 * once on top in the text colour.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x,
			int y, int outlineColor, int textColor) {
		g.setColor(outlineColor);
		g.setFont(smallFont);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Cuts an image into a row-major array of `tileWidth` × `tileHeight` cells. `offsetX` is a
	 * running horizontal offset: its remainder over the image width gives the cell x and its
	 * quotient gives the row. This lands on cell edges only when the width is a multiple of
	 * `tileWidth`. Example: a 36 × 12 image with 12 × 6 cells gives 6 tiles, and tile 3 (offset
	 * 36) starts at (0, 6).
	 */
	private static Image[] loadTileSheet(String path, int tileWidth,
			int tileHeight) {
		int idx;
		int columns;
		int rows;
		Image sourceImage;
		Image[] tiles;
		int offsetX = 0;
		sourceImage = loadImage(path);
		columns = sourceImage.getWidth()
				/ tileWidth;
		rows = sourceImage.getHeight()
				/ tileHeight;
		tiles = new Image[(columns * rows)];
		for (idx = 0; idx < (columns
				* rows); idx++) {
			tiles[idx] = Image.createImage(sourceImage, (offsetX
							% sourceImage.getWidth()),
					(offsetX / sourceImage.getWidth())
							*
							tileHeight,
					tileWidth,
					tileHeight,
					0);
			offsetX = offsetX + tileWidth;
		}
		System.gc();
		return tiles;
	}

	/**
	 * Splits text into lines no wider than `maxWidth` using `smallFont`; a trailing `'\n'` is
	 * appended so the last line is always emitted.
	 */
	public static String[] wrapText(String source, int maxWidth) {
		int lineStart = 0;
		int lineWidth = 0;
		int columnIdx = 0;
		Vector lines = new Vector();
		String augmentedText = new StringBuffer(String
				.valueOf(source)).append('\n').toString();
		for (columnIdx = 0; columnIdx < augmentedText
				.length(); columnIdx++) {
			lineWidth += smallFont.charWidth(augmentedText
					.charAt(columnIdx));
			// On overflow, the text before the current character becomes a line and the next line
			// starts at that character; a `'\n'` is dropped instead of carried, so two in a row
			// yield an empty line.
			if ((lineWidth >= maxWidth)
					|| (augmentedText.charAt(columnIdx) == '\n')) {
				lines.addElement(new String(augmentedText.substring(
						lineStart, columnIdx)));
				lineStart = columnIdx;
				if (augmentedText.charAt(columnIdx) == '\n') {
					lineStart++;
				}
				lineWidth = 0;
			}
		}
		String[] result = new String[lines.size()];
		// 分开再填充数组
		for (columnIdx = 0; columnIdx < lines.size(); columnIdx++) {
			result[columnIdx] = (String) lines.elementAt(columnIdx);
		}
		return result;
	}

	/**
	 * Deep-copies a grid; every row is sized like row 0, so the grid must be rectangular and have
	 * at least one row.
	 */
	private static short[][] copyGrid (short[][] source){
		short[][] copy;
		int rowIdx;
		copy = new short[source.length][(source[0]).length];
		for (rowIdx = 0; rowIdx < copy.length; rowIdx++) {
			System.arraycopy(source[rowIdx], 0,
					copy[rowIdx], 0,
					(source[rowIdx]).length);
		}
		return copy;
	}

	/**
	 * Builds a level. The map copy and its size come first because `tileIndex`, `tileAt` and the
	 * spawn code depend on them. The hero is added before the NPCs so it is element 0 of
	 * `sprites`, and the item arrays exist before `addItem` runs. The clock starts at 3:00 and the
	 * state switches to play last.
	 */
	private void initLevel() {
		canAct = true;
		delayTimer = 0;
		// 复制地图数据，关卡中会修改
		mapLayer = copyGrid(TileTables
				.getGroundLayer(selectedLevel));
		// `advanceTile` rewrites ground tiles, so the ground layer is copied and the table stays
		// unchanged for later replays of the level.
		overLayer = TileTables.getOverLayer(selectedLevel);
		// 列
		mapCols = (mapLayer[0]).length;
		// 行
		mapRows = mapLayer.length;
		tileW = 24;
		tileH = 24;
		// 视点范围
		viewCols = screenWidth / tileW;
		// 240 / 24 gives 10 full columns and 320 / 24 gives 13 full rows.
		viewRows = screenHeight / tileH;

		// 读取图标
		snowballImages = loadTileSheet("/Image/goods/snowball.png", 10,
				24);
		bedSnowballImages = loadTileSheet("/Image/goods/bedsnowball.png", 17, 17);
		footImages = loadTileSheet("/Image/person/foot.png", 13, 15);
		// 地图背景
		mapTiles = loadTileSheet("/Image/map/map.png",
				tileW, tileH);
		// 游戏状态栏
		timeImage = loadImage("/Image/bar/time.png");
		numImage = loadImage("/Image/bar/num.png");
		scoreIcon = loadImage("/Image/bar/score.png");
		barNumImage = loadImage("/Image/bar/barNum.png");
		barGoodsImage = loadImage("/Image/bar/barGoods.png");
		hudImages = new Image[2];
		hudImages[0] = loadImage("/Image/bar/bar.png");
		hudImages[1] = loadImage("/Image/bar/bar1.png");

		lifeImage = loadImage("/Image/bar/life.png");

		minutes = 3;
		seconds = 0;
		// 关卡结束后的计分榜返回标题画面
		prevState = GAME_PLAYING;

		// Prevents the time spent loading from counting as the first clock delta.
		lastTickTime = System.currentTimeMillis();

		// 奖励等物品
		goodsImages = loadTileSheet("/Image/goods/goods.png", 18, 15);
		itemX = new int[40];
		itemY = new int[40];
		itemType = new int[40];
		itemActive = new boolean[40];
		// 角色
		hero = new Snake("/Image/person/role.png", "/Image/person/role.bin");
		hero.step = 4;
		hero.mode = 1;
		hero.reset(0, 0);
		// Places the hero at the level's spawn tile, scrolling the view as walking there would.
		centerOn((TileTables.getSpawnX(selectedLevel)),
				(TileTables.getSpawnY(selectedLevel)));
		hero.heading = 0;
		hero.turnDir = 1;
		hero.setAction((byte) 0);
		// The tile the hero is snapped back to after a hit.
		hero.focusTile = tileIndex(hero.posX,
				hero.posY);
		sprites.addElement(hero);
		// 产生敌方
		for (int idx = 0; idx < NPC_COUNT; idx++) {
			// Ids whose spawn X is -1 for this level are skipped, so a level may have fewer than
			// five NPCs.
			spawnNpc(idx);
		}

		/** 道具创建 */
		int bonusTotal = TileTables.bonusTable[selectedLevel].length;
		for (int idx = 0; idx < bonusTotal; idx++) {
			// Bonus items get a random kind from 5 to 8; `awardGoods` counts those kinds toward
			// `collectedGoods`.
			addItem((5 + Math.abs(random.nextInt()) % 4),
					(TileTables.getBonusX(selectedLevel,
							idx)),
					(TileTables.getBonusY(selectedLevel,
							idx)));
		}
		totalGoods = bonusTotal;
		collectedGoods = 0;
		hideLoading();
		// 进入游戏运行状态
		state = GAME_PLAYING;
	}

	/**
	 * Writes unlocked level, selected level, level count and score as four ints into record 1 of
	 * store "S", replacing it if present; `loadProgress` reads them in the same order. Any failure
	 * is silently dropped.
	 */
	private void saveProgress() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(unlockedLevel);
			dos.writeInt(selectedLevel);
			dos.writeInt(levelCount);
			dos.writeInt(score);
			RecordStore rs = RecordStore.openRecordStore("S", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, bos.toByteArray(), 0,
						bos.toByteArray().length);
			} else {
				rs.addRecord(bos.toByteArray(), 0,
						bos.toByteArray().length);
			}
			dos.close();
			rs.closeRecordStore();
		} catch (Exception ex) {
			return;
		}
	}

	private void loadProgress() {
		RecordStore rs = null;
		try {
			rs = RecordStore
					.openRecordStore("S", true);
			if (rs.getNumRecords() > 0) {
				byte data[] = rs.getRecord(1);
				ByteArrayInputStream bos = new ByteArrayInputStream(
						data);
				DataInputStream dos = new DataInputStream(bos);
				// The field order must match `saveProgress`; without a record, the current values
				// stay as they are.
				unlockedLevel = dos.readInt();
				selectedLevel = dos.readInt();
				levelCount = dos.readInt();
				score = dos.readInt();
				dos.close();
			}
		} catch (Exception ex) {
		}
		// Runs even after a failed read; an exception while closing is ignored.
		try {
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		// 进入任务页面
		showMission();
	}

	/**
	 * Writes the five scores as ints, then the five names as UTF strings, into record 1 of store
	 * "RLS"; `loadHighScores` reads the same layout.
	 */
	private static void saveHighScores() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			RecordStore rs = RecordStore.openRecordStore("RLS",
					true);
			for (int idx = 0; idx < highScores.length; idx++) {
				dos.writeInt(highScores[idx]);
			}
			for (int idx = 0; idx < highNames.length; idx++) {
				dos.writeUTF(highNames[idx]);
			}
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, bos.toByteArray(), 0,
						bos.toByteArray().length);
			} else {
				rs.addRecord(bos.toByteArray(), 0,
						bos.toByteArray().length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			return;
		}
	}

	private static void loadHighScores() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RLS", true);
			// Throws when record 1 does not exist yet, leaving the default table; a read that
			// fails partway keeps the entries already read.
			byte data[] = rs.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(
					data);
			DataInputStream dis = new DataInputStream(bis);
			for (int idx = 0; idx < highScores.length; idx++) {
				highScores[idx] = dis.readInt();
			}
			for (int idx = 0; idx < highNames.length; idx++) {
				highNames[idx] = dis.readUTF();
			}
		} catch (Exception ex) {
			// 装载失败，使用缺省纪录
		}
		try {
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Drops every per-level object and image; `sprites` and `effects` are static, so they must be
	 * emptied before the next level adds to them.
	 */
	private void releaseLevel() {
		sprites.removeAllElements();
		effects.removeAllElements();
		hero = null;

		snowballImages = null;
		bedSnowballImages = null;
		footImages = null;

		mapTiles = null;
		timeImage = null;
		numImage = null;
		scoreIcon = null;
		hudImages = null;
		barNumImage = null;
		barGoodsImage = null;

		goodsImages = null;
		itemX = null;
		itemY = null;
		itemCount = 0;
		itemType = null;
		itemActive = null;
		lifeImage = null;
		System.gc();
	}

	/**
	 * `scrollX` is 0 or negative, so its absolute value is how far the view has scrolled; dividing
	 * by the tile width gives the first column. The guard covers the time before any level has set
	 * `tileW`.
	 */
	private int firstVisibleCol() {
		if (tileW <= 0) {
			return 0;
		}
		return (Math.abs(scrollX) / tileW);
	}

	private int firstVisibleRow() {
		if (tileH <= 0) {
			return 0;
		}
		return (Math.abs(scrollY) / tileH);
	}

	private int visibleColCount() {
		// When the map's right edge sits exactly at the screen edge, the view holds whole columns;
		// otherwise one extra partial column is shown. For example, 20 columns at `scrollX` −240
		// give 480 − 240 = 240, so `viewCols` is returned.
		if ((mapCols * tileW) + scrollX == screenWidth) {
			return viewCols;
		}
		return (viewCols + 1);
	}

	private int visibleRowCount() {
		if ((mapRows * tileH) + scrollY == screenHeight) {
			return viewRows;
		} else {
			return (viewRows + 1);
		}
	}

	/**
	 * Treats -6, -5 and `KEY_NUM5` as confirm; the help text calls 5 the OK key and -6 the left
	 * soft key.
	 */
	public static boolean isOkKey(int keyCode) {
		return (keyCode == -6)
				|| (keyCode == Canvas.KEY_NUM5)
				|| (keyCode == -5);
	}

	public final void keyPressed(int keyCode) {
		// Keys are dropped while loading or during the title fall.
		if (busy) {
			return;
		}

		switch (state) {
			case GAME_PLAYING:
				switch (keyCode) {
					case -7:
						// 暂停
						pauseGame();
						break;
					case -6:
						// 显示系统菜单
						showSystemMenu();
						break;
					case -5:
					case Canvas.KEY_NUM5:
						// 投掷雪球
						if (hero.baseIndex == 0 && !throwLock && (hero.growth < hero.maxLength)) {
							// A throw needs the hero standing (action 0), no throw in progress,
							// and fewer live snowballs (`growth`) than `maxLength`.
							throwLock = true;
							hero.growth++;
							spawnEffect(hero);
							hero.setAction((byte) 8);
						}
						break;
					case -4:
					case Canvas.KEY_NUM6:
						keyRight = true;
						break;
					case -3:
					case Canvas.KEY_NUM4:
						keyLeft = true;
						break;
					case -2:
					case Canvas.KEY_NUM8:
						keyDown = true;
						break;
					case -1:
					case Canvas.KEY_NUM2:
						keyUp = true;
						break;
					default:
						break;
				}
				// Any key press during play also checks for item pickup.
				collectItems();
				busy = false;
				return;

			case GAME_WAIT:
				state = GAME_PLAYING;
				return;

			case GAME_MISSION:
				// 选关
				switch (keyCode) {
					case -6:
					case -5:
					case Canvas.KEY_NUM5:
						// The loading screen is painted before the blocking `initLevel` call.
						showLoading();
						initLevel();
						return;
					case -4:
					case Canvas.KEY_NUM6:
						// Right moves to the next level and wraps from `unlockedLevel` back to 0;
						// left wraps the other way.
						selectedLevel++;
						if (selectedLevel > unlockedLevel) {
							selectedLevel = 0;
						}
						return;
					case -3:
					case Canvas.KEY_NUM4:
						selectedLevel--;
						if (selectedLevel < 0) {
							selectedLevel = unlockedLevel;
						}
						return;
					default:
						break;
				}
				return;

			case GAME_SYSTEM_MENU:
				selectMenu.handleKey(keyCode);
				if (keyCode == -7) {
					closeSystemMenu();
					return;
				}
				break;

			case GAME_PAUSE:
				if (keyCode == -7) {
					resumeGame();
					return;
				}
				break;

			// Three cases: entering a new record name; a read-only table opened from the main
			// menu, where soft keys return to the menu; and any other key, which resets to the
			// title.
			case GAME_RECORD:
				if (newRecord) {
					switch (keyCode) {
						// Leaves name entry without saving; the score placed in memory by
						// `showScoreBoard` is not written to the store here.
						case -7:
							scoreBg = null;
							scoreTextImage = null;
							scoreNumImage = null;
							newRecord = false;
							break;
						case -6:
						case -5:
						case Canvas.KEY_NUM5: {
							// 保存新纪录
							scoreBg = null;
							scoreTextImage = null;
							scoreNumImage = null;
							// Builds the name from the three entered letters, stores it with the
							// score, saves the table and returns to the title.
							StringBuffer strBuf = new StringBuffer();
							for (int idx = 0; idx < nameChars.length; idx++) {
								strBuf.append(nameChars[idx]);
							}
							highNames[newRecordIndex] = new String(strBuf);
							highScores[newRecordIndex] = score;
							score = 0;
							saveHighScores();
							newRecord = false;
							resetGame();
							return;
						}
						case -4:
						case Canvas.KEY_NUM6:
							if (nameCursor < (nameChars.length - 1)) {
								nameCursor++;
							}
							return;
						case -3:
						case Canvas.KEY_NUM4:
							if (nameCursor > 0) {
								nameCursor--;
							}
							return;
						case -2:
						case Canvas.KEY_NUM8:
							// Letters wrap both ways, Z to A on down and A to Z on up.
							if (nameChars[nameCursor] == 'Z') {
								nameChars[nameCursor] = 'A';
								return;
							}
							nameChars[nameCursor]++;
							return;
						case -1:
						case Canvas.KEY_NUM2:
							if (nameChars[nameCursor] == 'A') {
								nameChars[nameCursor] = 'Z';
								return;
							}
							nameChars[nameCursor]--;
							return;
						default:
							return;
					}
				} else if (prevState == GAME_MAIN_MENU) {
					// 从主菜单进入的排行榜
					switch (keyCode) {
						case -7:
						case -6:
							scoreBg = null;
							scoreTextImage = null;
							scoreNumImage = null;
							prevState = -1;
							score = 0;
							state = GAME_MAIN_MENU;
							break;
						default:
							break;
					}
					return;
				}
				score = 0;
				resetGame();
				break;

			// Any key pushes `winTimer` past 20, so the next `paint` opens the scoreboard.
			case GAME_WIN:
				winTimer = 60;
				return;

			case GAME_INTRO:
				return;

			case GAME_MAIN_MENU:
				// 主菜单事件
				mainMenu.handleKey(keyCode);
				// 取得当前选项
				menuChoice = mainMenu.getSelectedIndex();
				// Only confirm keys act; other keys just move the selection.
				if (!GameCanvas.isOkKey(keyCode)) {
					break;
				}
				switch (menuChoice) {
					case 0:// 开始游戏
					case 1:
						onStart();
						return;
					case 2:// 系统设置
						loadSetupScreen();
						return;
					case 3:// 等级排名
						prevState = state;
						showScoreBoard();
						return;
					case 4:// 游戏说明
					case 5:// 客服热线
					{
						// Choices 4 and 5 use `HELP_INFO` index 0 or 1.
						helpImage = loadImage("/Image/main/help.png");
						// 取得帮助信息
						String[] wrappedLines = GameCanvas.wrapText(
								HELP_INFO[(mainMenu
										.getSelectedIndex() - 4)], screenWidth - 16);
						// 加载帮助菜单
						helpMenu = new ListMenu(
								null,
								wrappedLines, -2, 20, 16, 1, screenWidth);
						helpMenu.enabled = false;
						helpMenu.textColor = 0;
						helpMenu.showBox = false;
						helpMenu.clipping = false;
						prevState = state;
						state = GAME_HELP_MENU;
						return;
					}
					case 6:// 退出游戏
						// Setting -1 stops `run` from repainting before the app exits.
						state = -1;
						music.setVolume(0);
						AppMidlet.exit();
						break;
					default:
						break;
				}
				return;

			case GAME_HELP_MENU:
				// 处理帮助上下滚动
				if (((keyCode == -1) || (keyCode == Canvas.KEY_NUM2)) && helpMenu.scrollOffset > 0) {
					// Scrolling stays between 0 and `rowCount - visibleRows`.
					helpMenu.scrollOffset--;
				}
				if (((keyCode == -2) || (keyCode == Canvas.KEY_NUM8))
						&& helpMenu.scrollOffset < (helpMenu.rowCount - helpMenu.visibleRows)) {
					helpMenu.scrollOffset++;
				}
				// 判断返回
				if (keyCode == -7) {
					// Returns to whichever menu opened the help.
					helpMenu = null;
					if (prevState == GAME_SYSTEM_MENU) {
						selectMenu.activate();
						helpImage = null;
						state = GAME_SYSTEM_MENU;
					} else {
						mainMenu.activate();
						helpImage = null;
						state = GAME_MAIN_MENU;
					}
				}
				repaint();
				return;

			// Up or down toggles between the sound row and the level-count row. On the sound row,
			// left turns sound on and right turns it off. On the level row, `levelChoice` is
			// clamped to 0–2 and sets `levelCount` to 5, 7 or 8.
			case SETTINGS:
				switch (keyCode) {
					case -7:
						setupBg = null;
						setupFg = null;
						setupTitle = null;
						setupSubTitle = null;
						setupKnobs = null;
						setupDigits = null;
						rectImage = null;
						selectImage = null;
						System.gc();
						state = GAME_MAIN_MENU;
						return;
					case -4:
					case Canvas.KEY_NUM6:
						if (setupActive) {
							soundChoice = 1;
							GameCanvas.soundOn = false;
							music.stop();
							return;
						}
						levelChoice++;
						if (levelChoice > 2) {
							levelChoice = 2;
						}
						if (levelChoice == 0) {
							levelCount = 5;
							return;
						}
						if (levelChoice == 1) {
							levelCount = 7;
							return;
						}
						levelCount = 8;
						break;
					case -3:
					case Canvas.KEY_NUM4:
						if (setupActive) {
							soundChoice = 0;
							GameCanvas.soundOn = true;
							music.play(true);
							return;
						}
						levelChoice--;
						if (levelChoice < 0) {
							levelChoice = 0;
						}
						if (levelChoice == 0) {
							levelCount = 5;
							return;
						}
						if (levelChoice == 1) {
							levelCount = 7;
							return;
						}
						levelCount = 8;
						return;
					case -2:
					case Canvas.KEY_NUM8:
					case -1:
					case Canvas.KEY_NUM2:
						setupActive = !setupActive;
						if (setupActive) {
							setupRow = 0;
							return;
						}
						setupRow = 1;
						return;
					default:
						break;
				}
				return;

			// Left soft key enables sound and starts the music, right soft key disables it; both
			// continue to the splash.
			case SOUND_PROMPT:
				if (keyCode == -6) {
					soundOn = true;
					music.play(true);
					state = SPLASH;
					return;
				}
				if (keyCode == -7) {
					soundOn = false;
					state = SPLASH;
					return;
				}
				break;

			default:
				break;
		}
	}

	private static void showMission() {// 显示任务页
		missionBg = loadImage("/Image/main/missionbg.png");
		missionHead = loadImage("/Image/main/missionhead.png");
		state = GAME_MISSION;
	}

	/**
	 * Clears all four direction flags whichever key is released.
	 */
	public final void keyReleased(int keyCode) {
		keyRight = false;
		keyLeft = false;
		keyDown = false;
		keyUp = false;
	}

	/**
	 * Starts a 60-frame blink during which `canAct` is false, so further contacts do not count. It
	 * also frees the throw lock. When `hitFlag` is clear, the hit is counted and the third hit
	 * ends the game.
	 */
	public final void onHeroHit() {
		canAct = false;
		delayTimer = 60;
		throwLock = false;
		if (hitFlag) {
			hero.setAction((byte) 12);
			return;
		}
		// 被击中三次则结束
		hero.hits++;
		if (hero.hits >= 3) {
			showGameOver();
		}
	}

	private BulletManager spawnEffect(Snake emitter) {
		BulletManager effect = new BulletManager((byte) 0, emitter, this);
		effects.addElement(effect);
		return effect;
	}

	/**
	 * Scores 50 points and stuns the target: action 12 leads to action 16, which waits out
	 * `stunTimer`.
	 */
	public final void awardBonus(Snake target) {
		if (target == null) {
			return;
		}
		target.setAction((byte) 12);
		scoreGain = 50;
		scoreShowTimer = 10;
		score += scoreGain;
		target.stunTimer = 10;
	}

	/**
	 * System-menu entries: 0 resumes, 1 saves, 2 toggles the sound flag, 3 opens help and 4
	 * returns to the title.
	 */
	public final void onMenuAction(Object sender, int menuIndex) {
		if (sender == selectMenu) {
			switch (menuIndex) {
				case 0:
					closeSystemMenu();
					return;
				case 1:
					saveProgress();
					closeSystemMenu();
					// `closeSystemMenu` sets play state, which is then overridden so `paint` shows
					// the saving message for 20 frames before resuming.
					saveTimer = 20;
					state = GAME_SAVING;
					return;
				case 2:
					soundOn = !soundOn;
					return;
				case 3: {
					helpImage = loadImage("/Image/main/help.png");
					String[] wrappedLines = GameCanvas.wrapText(
							HELP_INFO[0], screenWidth - 16);
					helpMenu = new ListMenu(
							null,
							wrappedLines, -2, 20,
							16, 1, screenWidth);
					helpMenu.enabled = false;
					helpMenu.textColor = 0;
					helpMenu.showBox = false;
					helpMenu.clipping = false;
					prevState = state;
					state = GAME_HELP_MENU;
					return;
				}
				case 4:
					// 返回主菜单
					music.setVolume(100);
					resetGame();
					break;
				default:
					break;
			}
		}
	}

	private void addItem(int itemKind, int slotX, int slotY) {
		int itemSlot = itemCount;
		// Items beyond the 40-slot capacity are ignored; positions are stored in pixels from tile
		// coordinates.
		if (itemCount >= 40) {
			return;
		}
		itemType[itemSlot] = itemKind;
		itemX[itemSlot] = slotX * tileW;
		itemY[itemSlot] = slotY * tileH;
		itemActive[itemSlot] = true;
		itemCount++;
	}

	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Steps the hero by its current action (`baseIndex`): 0 standing, 4 walking one tile, 8
	 * throwing, 12 hit and 52 falling into a pit.
	 */
	private void updatePlayer() {
		if (hero == null) {
			return;
		}
		hero.recordHistory();
		switch (hero.baseIndex) {
			case 0:
				// 站立：方向键按下时开始行走
				if (!keyUp && !keyDown && !keyLeft && !keyRight
						|| !hero.turnReady) {
					// Stays put if no direction is held or the previous tile step has not
					// finished.
					break;
				}
				// When several keys are held, up wins, then down, left and right.
				if (keyUp) {
					hero.heading = 1;
				} else if (keyDown) {
					hero.heading = 0;
				} else if (keyLeft) {
					hero.heading = 3;
				} else if (keyRight) {
					hero.heading = 2;
				}
				// The walk start point; `stepSprite`-style tile completion is measured from here.
				hero.turnX = hero.posX;
				hero.turnY = hero.posY;
				// 走完一格前不能换向
				hero.turnReady = false;
				hero.paused = true;
				hero.setAction((byte) 4);
				return;

			case 4:
				// 行走时
				switch (hero.heading) {
					// Heading 0, 1, 2 and 3 map to move codes 3, 1, 2 and 4, which `moveHero`
					// reads as down, up, right and left.
					case 0:
						movePlayer(3);
						break;
					case 1:
						movePlayer(1);
						break;
					case 2:
						movePlayer(2);
						break;
					case 3:
						movePlayer(4);
						break;
					default:
						break;
				}
				collectItems();
				// The hero stops at the end of every tile step; a held key restarts the walk on
				// the next tick through case 0.
				if ((!keyLeft && !keyRight && !keyUp && !keyDown || hero.turnReady)
						&& hero.turnReady) {
					hero.setAction((byte) 0);
					return;
				}
				break;
			case 8:
				if (hero.finished) {
					throwLock = false;
					hero.setAction((byte) 0);
					return;
				}
				break;
			case 12:
				if (hero.finished) {
					// After the hit animation, a hero with fewer than two hits is snapped to the
					// top-left of `focusTile` and counted. Example: tile 45 with 20 columns is
					// column 5, row 2, which is (120, 48). A third hit ends the game instead.
					if (hero.hits < 2) {
						// 回到所在格子
						int i
								= (hero.focusTile % mapCols) * tileW;

						int j
								= (hero.focusTile / mapCols)
								* tileH;

						if ((hero.posX != i) || (hero.posY != j)) {
							hero.posX = i;
							hero.posY = j;
						}
						hero.turnReady = true;
						hero.hits++;
						hero.setAction((byte) 0);
						return;
					}
					showGameOver();
					return;
				}
				break;
			// The pit fall ends the game once its animation finishes.
			case 52:
				if (hero.finished) {
					showGameOver();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * NPC behaviour by action. A standing NPC tries to walk on, and if blocked may throw or pick a
	 * new direction. A walking NPC stands again after each full tile. A hit NPC goes into a stun
	 * that ends by snapping back to its tile. The result is always false.
	 */
	private boolean updateSprite(Snake sp) {
		if (sp == null) {
			return false;
		}
		sp.recordHistory();
		switch (sp.baseIndex) {
			case 0: {
				sp.lastTile = tileIndex(sp.posX,
						sp.posY);
				// The remainder is signed (−4 to 4), so a clear path is taken unless r is exactly
				// 4, about one time in ten.
				int r = random.nextInt() % 5;
				if (canMoveTo(sp) && (r != 4)) {
					sp.turnX = sp.posX;
					sp.turnY = sp.posY;
					sp.turnReady = false;
					sp.setAction((byte) 4);
					break;
				}
				// True only for positive odd values, about one time in four.
				boolean willThrow = random.nextInt() % 2 == 1;
				if (willThrow && (sp.growth < sp.maxLength) && canAct) {
					sp.setAction((byte) 8);
					break;
				}
				// 随机换个方向
				chooseDirection(sp, 1);
				// With r = 1, any remainder is 0, so a blocked NPC always picks a new random
				// direction.
				break;
			}
			case 4:
				stepSprite(sp);
				// 走完一格
				if (sp.turnReady) {
					// After each tile there is about a 1-in-30 chance of turning.
					chooseDirection(sp, 30);
					sp.setAction((byte) 0);
				}
				break;
			case 8:
				if (sp.finished) {
					sp.growth++;
					spawnEffect(sp);
					sp.turnReady = true;
					sp.setAction((byte) 0);
				}
				break;
			case 12:
				if (sp.finished) {
					sp.setAction((byte) 16);
				}
				break;
			case 16:
				// Post-decrement: a `stunTimer` of 10 is checked at 10, 9, …, 0 and −1, so the
				// stun lasts 12 ticks before this branch runs.
				if (sp.stunTimer-- < 0) {
					if (sp.finished) {
						int i
								= (sp.focusTile % mapCols) * tileW;

						int j
								= (sp.focusTile / mapCols)
								* tileH;

						if ((sp.posX != i) || (sp.posY != j)) {
							sp.posX = i;
							sp.posY = j;
						}
						sp.setAction((byte) 0);
					}
					sp.stunTimer = 0;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Pauses when the canvas is hidden, unless it is already paused.
	 */
	public final void hideNotify() {
		System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz");
		if ((state != GAME_PAUSE)) {
			pauseGame();
			System.out.println("yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy");
		}
	}

	public final void showNotify() {
	}

	public final void paint(Graphics g) {
		g.setFont(smallFont);
		switch (state) {
			case GAME_PLAYING:
			// Play and level-clear share the map, sprite, item and effect drawing; the level-clear
			// banner is layered on top.
			case GAME_GONGXIN: {
				if (state == -1) {
					return;
				}
				// Background colour shows where the ground layer has empty (0) tiles.
				g.setColor(0xB3D465);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// 画背景
				int firstCol = firstVisibleCol();
				// Only the visible tile range plus one row and column is drawn; a tile value v
				// uses `mapTiles[v - 1]`.
				int firstRow = firstVisibleRow();
				int colCount = visibleColCount();
				int rowCount = visibleRowCount();
				g.setClip(0, 0, screenWidth, screenHeight);
				for (int row = firstRow; row < firstRow + rowCount + 1 && row < mapLayer.length; row++) {
					for (int col = firstCol; col < firstCol + colCount + 1 && col < mapLayer[0].length; col++) {
						if (row >= 0 && row <= mapLayer.length && col >= 0 && col <= mapLayer[0].length
								&& mapLayer[row][col] != 0) {
							g.drawImage(mapTiles[mapLayer[row][col] - 1],
									col * tileW + scrollX, row * tileH
											+ scrollY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				// 受伤后闪烁
				if (delayTimer > 0) {
					// Blinks the hero by toggling visibility every frame; the blink length follows
					// the paint rate.
					hero.visible = !hero.visible;
					delayTimer--;
				} else {
					canAct = true;
					hero.visible = true;
				}

				// 按纵坐标排序后绘制精灵
				int sprCnt = sprites.size();
				// Selection sort by `posY`, so sprites lower on screen are drawn later and overlap
				// those above. Example: y values [100, 40, 70] give draw order [1, 2, 0].
				int sprYPositions[] = new int[sprCnt];
				int spriteDrawOrder[] = new int[sprCnt];
				for (int idx = 0; idx < sprYPositions.length; idx++) {
					sprYPositions[idx]
							= ((Snake) sprites
							.elementAt(idx)).posY;
					spriteDrawOrder[idx] = idx;
				}
				for (int i = 0; i < (sprYPositions.length - 1); i++) {
					int minVal = sprYPositions[i];
					int minIdx = spriteDrawOrder[i];
					int swapIdx = i;
					for (int j = i + 1; j < sprYPositions.length; j++) {
						if (sprYPositions[j] < minVal) {
							minVal = sprYPositions[j];
							minIdx = spriteDrawOrder[j];
							swapIdx = j;
						}
					}
					sprYPositions[swapIdx] = sprYPositions[i];
					sprYPositions[i] = minVal;
					spriteDrawOrder[swapIdx] = spriteDrawOrder[i];
					spriteDrawOrder[i] = minIdx;
				}
				for (int idx = 0; idx < spriteDrawOrder.length; idx++) {
					Snake sprite = (Snake) sprites
							.elementAt(spriteDrawOrder[idx]);
					sprite.drawSnake(g);
				}
				// Items are drawn over sprites, effects over items, and the overlay layer over
				// everything.
				for (int idx = 0; idx < itemCount; idx++) {
					if (itemActive[idx]) {
						g.drawImage(goodsImages[itemType[idx]],
								itemX[idx] + scrollX, itemY[idx]
										+ scrollY, Graphics.TOP | Graphics.LEFT);
					}
				}
				for (int idx = 0; idx < effects.size(); idx++) {
					((BulletManager) effects.elementAt(idx)).draw(g,
							scrollX, scrollY);
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				// 前景图层
				for (int row = firstRow; row < firstRow + rowCount + 1 && row < overLayer.length; row++) {
					// Overlay tiles use the same tile sheet as the ground.
					for (int col = firstCol; col < firstCol + colCount + 1 && col < overLayer[0].length; col++) {
						if (row >= 0 && row <= overLayer.length && col >= 0 && col <= overLayer[0].length
								&& overLayer[row][col] != 0) {
							g.drawImage(mapTiles[overLayer[row][col] - 1],
									col * tileW + scrollX, row * tileH
											+ scrollY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				// 得分
				if (scoreShowTimer > 0) {
					// The number rises 1 px per frame, from 5 px above the hero at timer 10 to 14
					// px above at timer 1.
					StringBuffer strBuf = new StringBuffer();
					strBuf.append(this.scoreGain);
					drawNumber(g, scoreIcon, strBuf.toString(), hero.posX
							+ scrollX, hero.posY + scrollY + scoreShowTimer
							- 15, 7, 0);
					scoreShowTimer--;
				}
				// 绘制游戏状态栏
				drawHud(g);

				// 通关进入下一关
				if (state == GAME_GONGXIN) {
					// The two banner halves slide in 10 px per frame from opposite edges until
					// `levelBarX` reaches half the width (12 frames at 240 px). They are held
					// while `barAnim` climbs to 20 in steps of 2 (10 frames), and then the game is
					// won or moves on to the next level.
					int gongxinY = (screenHeight - levelBarImages[0].getHeight())
							/ 2;
					if (levelBarX < (screenWidth / 2)) {
						levelBarX = levelBarX + 10;
						g.drawImage(levelBarImages[0], levelBarX
								- levelBarImages[0].getWidth(), gongxinY,
								Graphics.TOP | Graphics.LEFT);
						g.drawImage(levelBarImages[1], (screenWidth - levelBarX),
								gongxinY, Graphics.TOP | Graphics.LEFT);
						return;
					}
					if (barAnim < 20) {
						barAnim = barAnim + 2;
						g.drawImage(levelBarImages[0], levelBarX
								- levelBarImages[0].getWidth(), gongxinY,
								Graphics.TOP | Graphics.LEFT);
						g.drawImage(levelBarImages[1], (screenWidth - levelBarX),
								gongxinY, Graphics.TOP | Graphics.LEFT);
						return;
					}
					if (selectedLevel == levelCount) {
						showWin();
						return;
					}
					nextLevel();
					return;
				}
				break;
			}

			case GAME_LOADING:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) / 2,
						screenHeight - loadingImage.getHeight() - 10,
						Graphics.TOP | Graphics.LEFT);
				break;

			case GAME_MISSION:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(missionBg, 0, 0, Graphics.TOP | Graphics.LEFT);
				// The marker is offset (32, 56) from the table position.
				g.drawImage(missionHead, missionX[selectedLevel] + 32, missionY[selectedLevel] + 56,
						Graphics.TOP | Graphics.LEFT);
				return;

			case GAME_SYSTEM_MENU:
			// The map is drawn without sprites behind the system menu and the saving message.
			case GAME_SAVING: {
				g.setColor(0xB3D465);
				g.fillRect(0, 0, screenWidth, screenHeight);
				int firstCol = this.firstVisibleCol();
				int firstRow = this.firstVisibleRow();
				int colCount = this.visibleColCount();
				int rowCount = this.visibleRowCount();
				g.setClip(0, 0, screenWidth, screenHeight);
				for (int row = firstRow; row < firstRow + rowCount + 1 && row < mapLayer.length; row++) {
					for (int col = firstCol; col < firstCol + colCount + 1 && col < mapLayer[0].length; col++) {
						if (row >= 0 && row <= mapLayer.length && col >= 0 && col <= mapLayer[0].length
								&& mapLayer[row][col] != 0) {
							g.drawImage(mapTiles[mapLayer[row][col] - 1],
									col * tileW + scrollX, row * tileH
											+ scrollY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				for (int row = firstRow; row < firstRow + rowCount + 1 && row < overLayer.length; row++) {
					for (int col = firstCol; col < firstCol + colCount + 1 && col < overLayer[0].length; col++) {
						if (row >= 0 && row <= overLayer.length && col >= 0 && col <= overLayer[0].length
								&& overLayer[row][col] != 0) {
							g.drawImage(mapTiles[overLayer[row][col] - 1],
									col * tileW + scrollX, row * tileH
											+ scrollY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				if (state == GAME_SYSTEM_MENU) {
					// Five row backgrounds 22 px apart from y 50, the highlight on the selected
					// row, each row's text, and the sound icon on the third row (y 97).
					int menuX = (screenWidth - systemBg.getWidth()) / 2;
					for (int idx = 0; idx < 5; idx++) {
						g.drawImage(systemBg, menuX, 50 + (idx * 22),
								Graphics.TOP | Graphics.LEFT);
					}
					g.drawImage(systemFg, menuX, (50 + (selectMenu
							.getSelectedIndex() * 22)),
							Graphics.TOP | Graphics.LEFT);
					for (int idx = 0; idx < 5; idx++) {
						g.drawImage(systemTextImages[idx], menuX + 10, 53
								+ (idx * 22), Graphics.TOP | Graphics.LEFT);
					}
					g.drawImage(soundIcons[soundOn ? 1 : 0], menuX + 50, 97,
							Graphics.TOP | Graphics.LEFT);
					// `buttonImage` holds two 23 × 22 buttons side by side; clipping shows the
					// left one at bottom-left and the right one at bottom-right.
					drawClipped(g, buttonImage, 4,
							screenHeight - buttonImage.getHeight() - 4, 0, 0, 23, 22);
					drawClipped(g, buttonImage, screenWidth - buttonImage.getHeight() - 4,
							screenHeight - buttonImage.getHeight() - 4, 23, 0, 23, 22);
				}
				if (state == GAME_SAVING) {
					// The saving message counts down here, then play resumes.
					if (saveTimer > 0) {
						g.setFont(largeFont);
						drawOutlinedText(g, "正在保存中...", 40, 100, 0, 0x00FFFFFF);
						g.setFont(smallFont);
						saveTimer--;
						return;
					}
					state = GAME_PLAYING;
					return;
				}
				break;
			}

			case GAME_PAUSE:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(pauseImage,
						(screenWidth - pauseImage.getWidth()) / 2,
						(screenHeight - pauseImage.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
				drawClipped(g, buttonImage, screenWidth - buttonImage.getHeight() - 4,
						screenHeight - buttonImage.getHeight() - 4, 23, 0, 23, 22);
				return;

			case GAME_RECORD:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(scoreBg, 0, 0, Graphics.TOP | Graphics.LEFT); // 绘制背景
				// Passing `newRecordIndex` (−1 when there is no record) selects which row shows
				// the editable name.
				drawHighScores(g, newRecordIndex, nameCursor, 0);
				drawClipped(g, buttonImage, 4,
						screenHeight - buttonImage.getHeight() - 4, 0, 0, 23, 22);
				drawClipped(g, buttonImage, screenWidth - buttonImage.getHeight() - 4,
						screenHeight - buttonImage.getHeight() - 4, 23, 0, 23, 22);
				return;

			case GAME_VISIT:
				drawPrompt(g);
				return;
			case GAME_QUIT:
				drawPrompt(g);
				return;
			case GAME_MORE:
				drawPrompt(g);
				return;

			case GAME_WIN:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 40);
				g.fillRect(0, screenHeight - 40, screenWidth, 40);
				g.drawImage(winImage, (screenWidth - winImage.getWidth()) / 2,
						(screenHeight - winImage.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
				// Counted per paint; after 20 frames the scoreboard takes over.
				winTimer++;
				if (winTimer > 20) {
					winImage = null;
					showScoreBoard();
					return;
				}
				break;

			// Game-over scene: map, hero (frame 97 once the letterbox has started) and overlay,
			// then the HUD without life icons, and bands that close until `sequenceTimer` passes
			// 55.
			case GAME_OVER: {
				if (state == -1) {
					return;
				}
				g.setColor(0xB3D465);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// 画背景
				int firstCol = this.firstVisibleCol();
				int firstRow = this.firstVisibleRow();
				int colCount = this.visibleColCount();
				int rowCount = this.visibleRowCount();
				g.setClip(0, 0, screenWidth, screenHeight);
				for (int row = firstRow; row < firstRow + rowCount + 1 && row < mapLayer.length; row++) {
					for (int col = firstCol; col < firstCol + colCount + 1 && col < mapLayer[0].length; col++) {
						if (row >= 0 && row <= mapLayer.length && col >= 0 && col <= mapLayer[0].length
								&& mapLayer[row][col] != 0) {
							g.drawImage(mapTiles[mapLayer[row][col] - 1],
									col * tileW + scrollX, row * tileH
											+ scrollY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				if (!hero.hideTail) {
					if (!sequenceActive) {
						hero.drawSnake(g);
					} else {
						// Frame 97 is drawn at a (+10, +24) offset from the hero's screen
						// position.
						Animation.drawFrame(
								hero,
								g,
								hero.posX + scrollX + 10,
								hero.posY + scrollY + 24,
								97);
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				for (int row = firstRow; row < firstRow + rowCount + 1 && row < overLayer.length; row++) {
					for (int col = firstCol; col < firstCol + colCount + 1 && col < overLayer[0].length; col++) {
						if (row >= 0 && row <= overLayer.length && col >= 0 && col <= overLayer[0].length
								&& overLayer[row][col] != 0) {
							g.drawImage(mapTiles[overLayer[row][col] - 1],
									col * tileW + scrollX, row * tileH
											+ scrollY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				g.drawImage(hudImages[0], 0, screenHeight - hudImages[0].getHeight(),
						Graphics.TOP | Graphics.LEFT);
				for (int idx = 0; idx < hero.maxLength; idx++) {
					g.drawImage(goodsImages[1], 49 + idx * 24, screenHeight
							- hudImages[0].getHeight() + 17,
							Graphics.TOP | Graphics.LEFT);
				}
				// 绘制状态栏
				drawHud(g);
				// 上下黑幕逐渐合拢
				if (sequenceActive) {
					drawLetterbox(g);
				}
				if (sequenceTimer > 55) {
					this.showScoreBoard();
					return;
				}
				break;
			}

			case SPLASH:
				drawIntroScene(g);
				return;

			case LOGO:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (logoImage == null) {
					return;
				}
				// The logo is shown clipped to the screen for the first 35 ticks.
				if (globalTick < 35) {
					drawClipped(g, logoImage, 0, 0, 0, 0, screenWidth, screenHeight);
					return;
				}
				break;

			case GAME_INTRO:
				introTicks++;
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(mainBg, 0, 0, Graphics.TOP | Graphics.LEFT);
				// 标题字落下
				drawBars(g);
				// The title images fall one step per paint through `drawBars`.
				return;

			// Title images are redrawn at their landed positions behind both the menu and the
			// settings panel.
			case GAME_MAIN_MENU:
			case SETTINGS:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(mainBg, 0, 0, Graphics.TOP | Graphics.LEFT);
				// 绘制标题字
				g.drawImage(barImages[0], 10, barY[0] - barImages[0].getHeight(),
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(barImages[3], 162, barY[3] - barImages[3].getHeight(),
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(barImages[2], 118, barY[2] - barImages[2].getHeight(),
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(barImages[1], 55, barY[1] - barImages[1].getHeight(),
						Graphics.TOP | Graphics.LEFT);
				if (state == GAME_MAIN_MENU) {
					// Advances every third tick; the post-increment lets `walkFrame` reach 4
					// before it resets to 0, so the pointers swing out 0 to 4 px.
					if ((globalTick % 3) == 0 && walkFrame++ > 3) {
						walkFrame = 0;
					}
					// Only the selected entry's text image is shown, centred, with a pointer on
					// each side.
					int menuX = (screenWidth - textImages[0].getWidth()) / 2;
					g.drawImage(pointImages[0], menuX - 14 - walkFrame, 249,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(pointImages[1], (menuX
							+ textImages[0].getWidth()) + 2 + walkFrame, 249,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(textImages[mainMenu.getSelectedIndex()], menuX, 243,
							Graphics.TOP | Graphics.LEFT);
				}
				if (state == SETTINGS) {
					// The panel is centred, 70 px below the middle. The row highlight moves 47 px
					// per row, and the two select markers move 77 px per sound choice and 48 px
					// per level choice.
					int panelX = (screenWidth - setupBg.getWidth()) / 2;
					int panelY = (screenHeight - setupBg.getHeight()) / 2 + 70;
					g.drawImage(setupBg, panelX, panelY,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(setupFg, panelX + 4,
							(panelY + 3) + (setupRow * 47),
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(setupTitle, panelX + 62, panelY + 5,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(setupKnobs[0], panelX + 22, panelY + 30,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(setupKnobs[1], panelX + 97, panelY + 29,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(setupSubTitle, panelX + 48, panelY + 54,
							Graphics.TOP | Graphics.LEFT);
					for (int idx = 0; idx < 3; idx++) {
						g.drawImage(setupDigits[idx], panelX + 5 + idx * 50, panelY + 76,
								Graphics.TOP | Graphics.LEFT);
					}
					for (int idx = 0; idx < 5; idx++) {
						g.drawImage(rectImage, panelX + knobX[idx],
								panelY + knobY[idx],
								Graphics.TOP | Graphics.LEFT);
					}
					g.drawImage(selectImage, panelX + 42 + soundChoice * 77, panelY + 28,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(selectImage, panelX + 36 + levelChoice * 48, panelY + 75,
							Graphics.TOP | Graphics.LEFT);
					drawClipped(g, buttonImage, screenWidth - buttonImage.getHeight() - 4,
							screenHeight - buttonImage.getHeight() - 4, 23, 0, 23, 22);
					return;
				}
				break;

			case GAME_HELP_MENU:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				helpMenu.paint(g);
				drawClipped(g, buttonImage, screenWidth - buttonImage.getHeight() - 4,
						screenHeight - buttonImage.getHeight() - 4, 23, 0, 23, 22);
				return;

			case SOUND_PROMPT:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(soundIcon, (screenWidth - soundIcon.getWidth()) / 2, 80,
						Graphics.TOP | Graphics.LEFT);
				drawClipped(g, buttonImage, 4,
						screenHeight - buttonImage.getHeight() - 4, 0, 0, 23, 22);
				drawClipped(g, buttonImage, screenWidth - buttonImage.getHeight() - 4,
						screenHeight - buttonImage.getHeight() - 4, 23, 0, 23, 22);
				return;

			default:
				break;
		}
	}

	/**
	 * Moves the hero one step if `canMoveTo` allows it, then checks the tile under the point (+10,
	 * +20). A tile of value 7, 8 or 9 is remembered and locked. The first step that lands
	 * elsewhere unlocks it, and `run` then advances that tile once.
	 */
	private void movePlayer(int dir) {
		if (canMoveTo(hero)) {
			moveHero(dir);
			int targetTile = tileIndex(
					hero.posX + 10,
					hero.posY + 20);
			// Tile value 10 is excluded, so a finished pit is not locked again.
			if (tileAt(mapLayer, targetTile) == 7 || tileAt(mapLayer, targetTile) == 8 || tileAt(mapLayer, targetTile) == 9) {
				targetLocked = true;
				targetIndex = targetTile;
				return;
			}
			targetLocked = false;
		}
	}

	/**
	 * Moves the remembered tile one stage along 7 → 8 → 9 → 10 and forgets it. Value 10 is the pit
	 * that `run` checks: the hero may enter it (limit 10 in `canMoveTo`), but NPCs (limit 9) may
	 * not.
	 */
	private void advanceTile() {
		if (this.tileAt(mapLayer, targetIndex) == 7) {
			this.setTile(mapLayer, targetIndex, (short) 8);
			targetIndex = -1;
			return;
		}
		if (this.tileAt(mapLayer, targetIndex) == 8) {
			this.setTile(mapLayer, targetIndex, (short) 9);
			targetIndex = -1;
			return;
		}
		if (this.tileAt(mapLayer, targetIndex) == 9) {
			this.setTile(mapLayer, targetIndex, (short) 10);
			targetIndex = -1;
		}
	}

	/**
	 * 检测精灵能否向当前方向前进一步，并处理与其他精灵的碰撞
	 *
	 * @return 不能走时返回false
	 */
	private boolean canMoveTo(Snake sprite) {
		// Probes a 22 × 22 box shifted in `turnDir` (1 down, 2 left, 3 up, 4 right). NPCs look a
		// full 24-px tile ahead and the hero only its own step. Leaving the map marks the step
		// done and refuses the move.
		int x = sprite.posX;
		int y = sprite.posY;
		int px2 = sprite.posX + 22;
		int py2 = sprite.posY + 22;
		int offset = 24;
		if (sprite.mode == 1) {
			// 玩家按自身步长检测
			offset = sprite.step;
		}
		switch (sprite.turnDir) {
			case 1:
				y += offset;
				py2 += offset;
				break;

			case 2:
				x -= offset;
				px2 -= offset;
				break;

			case 3:
				y -= offset;
				py2 -= offset;
				break;

			case 4:
				x += offset;
				px2 += offset;
				break;

			default:
				break;
		}
		if ((x < 0) || (y < 0) || (px2 >= mapCols * tileW)
				|| (py2 >= mapRows * tileH)) {
			sprite.turnReady = true;
			return false; // 超出地图
		}
		int passableLimit = 9;
		// 玩家可以走上陷阱格
		if (sprite.mode == 1) {
			// Each of the box's four corners must be on a tile no higher than the limit.
			passableLimit = 10;
		}
		if (tileAt(mapLayer, tileIndex(px2, py2)) <= passableLimit
				&& tileAt(mapLayer, tileIndex(px2 - 22, py2 - 22)) <= passableLimit
				&& tileAt(mapLayer, tileIndex(px2 - 22, py2)) <= passableLimit
				&& tileAt(mapLayer, tileIndex(px2, py2 - 22)) <= passableLimit) {
			// NPCs may not enter a tile holding an active item.
			if (sprite.mode != 1) {
				// 敌方不能走到道具上
				for (int i = 0; i < itemCount; i++) {
					if (tileIndex(x, y) == tileIndex(itemX[i], itemY[i]) && itemActive[i]) {
						return false;
					}
				}
			}
			// Records the target tile even if a contact below then ends the check.
			sprite.focusTile = tileIndex(x, y);
			boolean noContact = true;

			// Only sprites within one tile on both axes are checked, and the sprite itself is
			// skipped by `serial`.
			for (int i = 0; i < sprites.size(); i++) {
				Snake sp = (Snake) sprites
						.elementAt(i);
				int diffX = Math.abs(sp.posX - sprite.posX)
						/ tileW;
				int diffY = Math.abs(sp.posY - sprite.posY)
						/ tileH;
				if ((sp.serial != sprite.serial) && (diffX < 2)
						&& (diffY < 2)) {
					// Two NPCs whose current or last tiles overlap are allowed to move with no
					// further check.
					if ((sp.mode != 1)
							&& (sprite.mode != 1)
							&& ((sprite.focusTile == sp.lastTile)
							|| (sprite.focusTile == sp.focusTile)
							|| (sprite.lastTile == sp.focusTile) || (sprite.lastTile == sp.lastTile))) {
						return true;
					}
					// Contact is tested at the box corners (20 px apart) and at its centre.
					if (sp.collidesWith(px2, py2)) {
						noContact = false;
					} else if (sp.collidesWith(px2 - 20, py2)) {
						noContact = false;
					} else if (sp.collidesWith(px2, py2 - 20)) {
						noContact = false;
					} else if (sp.collidesWith(px2 - 20, py2 - 20)) {
						noContact = false;
					} else if (sp.collidesWith(px2 - 10, py2 - 10)) {
						noContact = false;
					}
					if (!noContact) {
						// An NPC touching the hero hurts it unless the hero is blinking or the NPC
						// is stunned.
						if ((sp.mode == 1)
								&& canAct
								&& (sprite.baseIndex != 12)
								&& (sprite.baseIndex != 16)) {
							// 敌方撞到玩家
							hitFlag = false;
							onHeroHit();
							return true;
						}
						// A hero touching an NPC is hurt only on a step that began a walk
						// (`paused`); clearing `paused` keeps the same walk from counting twice.
						if ((sprite.mode == 1)
								&& sprite.paused
								&& canAct
								&& (sp.baseIndex != 12)
								&& (sp.baseIndex != 16)) {
							// 玩家撞到敌方
							hitFlag = false;
							sprite.paused = false;
							onHeroHit();
							return true;
						}
						// Contact does not block movement; the move is still allowed.
						return true;
					}
				}
			}
			return true;
		}
		sprite.turnReady = true;
		return false;
	}

	/**
	 * 随机取方向
	 *
	 * @param s
	 *                要处理的Sprite
	 * @param r
	 *                改变方向的机率为1/r
	 */
	private static void chooseDirection(Snake s, int r) {
		if (s == null) {
			return;
		}
		// With a chance of about 1 in `r`, picks 1–4 and sets a matching heading and `turnDir`: 1
		// down, 2 left, 3 up, 4 right. Otherwise 0 is kept and nothing changes.
		int possibleMoves = 0;
		if ((random.nextInt() % r) == 0) {
			possibleMoves = Math.abs(random.nextInt() % 4) + 1;
		}
		switch (possibleMoves) {
			case 1:
				s.heading = 0;
				s.turnDir = 1;
				break;

			case 2:
				s.heading = 3;
				s.turnDir = 2;
				return;

			case 3:
				s.heading = 1;
				s.turnDir = 3;
				return;

			case 4:
				s.heading = 2;
				s.turnDir = 4;
				return;

			default:
				break;
		}
	}

	/**
	 * 行走
	 *
	 * @param s
	 *                要处理的Sprite
	 */
	private static void stepSprite(Snake s) {
		if (s == null) {
			return;
		}
		// `turnDir` 1 and 3 change y, 2 and 4 change x, using the same directions as `canMoveTo`.
		switch (s.turnDir) {
			case 1:
				s.posY += s.step;
				break;

			case 2:
				s.posX -= s.step;
				break;

			case 3:
				s.posY -= s.step;
				break;

			case 4:
				s.posX += s.step;
				break;

			default:
				break;
		}
		// 走满一格后才可转向
		if (((Math.abs(s.posX - s.turnX) < 24)
				&& (Math.abs(s.posY - s.turnY) < 24))
				|| s.turnReady) {
			return;
		}
		// Reached once the sprite has moved 24 px on either axis since the last start point; at
		// step 3 that takes 8 calls.
		s.turnReady = true;
		// 重新记录起点
		s.turnX = s.posX;
		s.turnY = s.posY;
	}

	/**
	 * Row-major tile index; for example, (50, 30) with 24-px tiles and 20 columns is row 1, column
	 * 2, index 22.
	 */
	public final int tileIndex(int x, int y) {
		return ((y / tileH) * mapCols + (x / tileW));
	}

	/**
	 * Inverse of `tileIndex`: the quotient gives the row and the remainder the column.
	 */
	public final short tileAt(short[][] grid, int tileIndex) {
		return grid[(tileIndex / mapCols)][(tileIndex % mapCols)];
	}

	private void setTile(short[][] grid, int tileIndex, short value) {
		grid[(tileIndex / mapCols)][(tileIndex % mapCols)] = value;
	}

	/**
	 * 判断精灵是否在屏幕可见范围内
	 */
	private static boolean isOnScreen(Snake s) {
		if (s == null) {
			return false;
		}
		if (s.posX + 20 <= Math.abs(scrollX) || s.posY + 28 <= Math.abs(scrollY)
				|| s.posX >= Math.abs(scrollX) + screenWidth || s.posY >= Math.abs(scrollY) + screenHeight) {
			// A sprite counts as visible if any part of its 20 × 28 box overlaps the screen
			// rectangle in world coordinates.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns true when the hero's screen position has reached the centre in the direction of
	 * travel (move codes 1 up, 2 right, 3 down, 4 left), so `moveHero` tries scrolling first.
	 */
	private static boolean isAtEdge(int direction) {
		final int midX = screenWidth / 2;
		final int midY = screenHeight / 2;

		switch (direction) {
			case 2:
				return (hero.screenX < midX) ? false : true;

			case 4:
				return (hero.screenX > midX) ? false : true;

			case 3:
				return (hero.screenY < midY) ? false : true;

			case 1:
				return (hero.screenY > midY) ? false : true;

			default:
				return true;
		}
	}

	private boolean scrollMap(int direction, int amount) {
		switch (direction) {
			// Scrolling up or left is allowed only while the view is not at the map's top or left
			// edge.
			case 1:
				if (scrollY < 0) {
					scrollY += amount;
					return true;
				}
				return false;

			case 2:
				// Stops at the map's right edge; for example, 20 columns give a limit of 240 − 480
				// = −240.
				if (scrollX - amount <= screenWidth - mapCols * tileW
						- amount) {
					return false;
				}
				scrollX -= amount;
				return true;

			case 3:
				// Stops at the bottom edge with 48 px of extra travel; for example, 20 rows give
				// 320 − 48 − 480 = −208.
				if (scrollY - amount <= screenHeight - 48 - mapRows
						* tileH - amount) {
					return false;
				}
				scrollY -= amount;
				return true;

			case 4:
				if (scrollX < 0) {
					scrollX += amount;
					return true;
				}
				return false;

			default:
				return true;
		}
	}

	private void moveHero(int move) {
		// Near the centre, the map scrolls and `hero.move` is applied; otherwise, or when the map
		// cannot scroll, the hero steps within the screen rectangle.
		if (isAtEdge(move)) {
			if (scrollMap(move, hero.step)) {
				hero.move(move);
				return;
			}
			hero.stepWithinBounds(move, 0, 0, screenWidth,
					screenHeight);
			return;
		}
		hero.stepWithinBounds(move, 0, 0, screenWidth,
				screenHeight);
	}

	/**
	 * Puts the hero at tile (x, y) by resetting scroll and position, then calling `moveHero` with
	 * a one-tile step x times right and y times down. The view ends up scrolled as if the hero had
	 * walked there. The hero's step is restored afterwards.
	 */
	private void centerOn(int x, int y) {
		scrollY = 0;
		scrollX = 0;
		hero.reset(0, 0);
		int stepBackup = hero.step;
		hero.step = tileW;
		for (int hor = 0; hor < (x * tileW); hor += hero.step) {
			moveHero(2);
		}
		hero.step = tileH;
		for (int ver = 0; ver < (y * tileH); ver += hero.step) {
			moveHero(3);
		}
		hero.step = stepBackup;
	}

	/**
	 * Frees the level and any system menu, clears the score and rebuilds the title screen.
	 */
	private void resetGame() {
		showLoading();
		winImage = null;
		releaseLevel();
		selectMenu = null;
		System.gc();
		score = 0;
		// 返回标题画面
		beginGameplay();
	}

	/**
	 * 判断格子是否有人或敌人
	 *
	 * @param x
	 *                x格坐标
	 * @param y
	 *                y格坐标
	 * @return true为有人或敌人, false为没有人或敌人
	 */
	private boolean isOccupied(int x, int y) {
		// Samples five points on each sprite (the corners of a 24-px box and its centre) and
		// reports a match if any falls in tile (x, y).
		for (int i = 0; i < sprites.size(); i++) {
			Animation snake = (Snake) sprites.elementAt(i);
			if (snake.posX / tileW == x && snake.posY / tileH == y) {
				return true;
			}
			if ((snake.posX + 24) / tileW == x && snake.posY / tileH == y) {
				return true;
			}
			if ((snake.posX + 12) / tileW == x && (snake.posY + 12) / tileH == y) {
				return true;
			}
			if (snake.posX / tileW == x && (snake.posY + 24) / tileH == y) {
				return true;
			}
			if ((snake.posX + 24) / tileW == x && (snake.posY + 24) / tileH == y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 产生NPC
	 *
	 * @param id NPC标识
	 */
	private Snake spawnNpc(int id) {
		// A spawn X of −1 in the table means this NPC does not appear in the level.
		if (TileTables.getNpcX(id, selectedLevel) == -1) {
			return null;
		}
		Image src = loadImage("/Image/person/npc" + (id + 1)
				+ ".png");
		SpriteData spriteData = SpriteData.load("/Image/person/npc"
				+ (id + 1) + ".bin");
		// The counter gives each spawned NPC a different second argument to `reset`.
		npcCounter++;
		Snake p = new Snake(src,
				spriteData);
		p.step = 3;
		p.setAction((byte) 0);
		p.reset(id, npcCounter);
		p.posX = TileTables.getNpcX(id,
				selectedLevel)
				* tileW;
		p.posY = (TileTables.getNpcY(id,
				selectedLevel)
				* tileH);
		sprites.addElement(p);
		return p;
	}

	private void showLoading() {
		if (loadingImage == null) {
			loadingImage = loadImage("/Image/main/loading.png");
		}
		state = GAME_LOADING;
		busy = true;
		// Paints at once, because the caller is about to block the loop thread with loading.
		repaintNow();
	}

	/**
	 * Re-enables keys and frees the loading image.
	 */
	private void hideLoading() {
		busy = false;
		loadingImage = null;
	}

	/**
	 * Draws a framed box from nine pieces of `frameImages`: 1 and 7 tiled along the top and
	 * bottom, 3 and 5 down the sides, and 0, 2, 6 and 8 in the corners. The inner area is filled
	 * first unless `redraw` is set.
	 */
	public static void drawPanel(Graphics g, int panelX, int panelY, int panelWidth, int panelHeight, boolean redraw) {
		if (!redraw) {
			g.setColor(14432);
			g.fillRect(panelX + 3, panelY + 3, panelWidth - 6, panelHeight - 6);
		}

		int idx;
		g.setClip(panelX - 3, panelY, panelWidth - 3, panelHeight);
		for (idx = 0; idx < panelWidth / frameImages[1].getWidth() + 1; idx++) {
			drawImageIfPresent(g, frameImages[1],
					panelX + frameImages[1].getWidth() * idx + 4, panelY);
			drawImageIfPresent(
					g,
					frameImages[7],
					panelX + frameImages[1].getWidth() * idx + 4,
					panelY + panelHeight - (frameImages[7].getHeight()));
		}
		g.setClip(panelX, panelY - 3, panelWidth, panelHeight - 6);
		if ((panelWidth > 8) && (panelHeight > 8)) {
			g.setClip(panelX, panelY + 3, panelWidth, panelHeight - 6);
			// Sides and corners are drawn only for boxes larger than 8 × 8, and only then is the
			// clip reset to the full screen.
			for (idx = 0; idx < panelHeight / frameImages[3].getHeight() + 1; idx++) {
				drawImageIfPresent(g, frameImages[3], panelX, panelY
						+ frameImages[3].getHeight() * idx);
				drawImageIfPresent(g, frameImages[5], panelX
						+ panelWidth - (frameImages[5].getWidth()), panelY
						+ frameImages[5].getHeight() * idx);
			}
		}
		if ((panelWidth > 8) && (panelHeight > 8)) {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawImageIfPresent(g, frameImages[0], panelX, panelY);
			drawImageIfPresent(g, frameImages[2], panelX
					+ panelWidth - (frameImages[2].getWidth()), panelY);
			drawImageIfPresent(g, frameImages[6], panelX, panelY
					+ panelHeight - (frameImages[6].getHeight()));
			drawImageIfPresent(
					g,
					frameImages[8],
					panelX + panelWidth - (frameImages[8].getWidth()),
					panelY + panelHeight - (frameImages[8].getHeight()));
		}
	}

	/*
	 * 随机在空地上产生道具
	 */
	private void spawnGoods() {
		// Runs only when the seconds value is 0 or 40, and only once for that second.
		if ((seconds % 40) != 0 || !spawnReady) {
			return;
		}
		try {
			int itemKind;
			int slotX = 0;
			int slotY = 0;
			boolean available = false;
			// More hits allow more item kinds: 0–2 with no hits, 0–3 after one hit, and 0–4 after
			// two hits, where 3 becomes 4.
			int kindBound = 3;
			if (hero.hits == 1) {
				kindBound = 4;
			} else if (hero.hits == 2) {
				kindBound = 5;
			}
			itemKind = Math.abs(random.nextInt()) % kindBound;

			if (hero.hits == 2 && itemKind >= 3) {
				itemKind = 4;
			}
			// Retries random map positions until it finds an empty ground tile (value 0) that no
			// sprite occupies.
			while (!available) {
				int x = Math.abs(random.nextInt() % (mapCols * tileW));
				int y = Math.abs(random.nextInt() % (mapRows * tileH));
				slotX = x / tileW;
				slotY = y / tileH;
				if ((slotX <= mapCols - 1) && (slotY <= mapRows - 1)
						&& tileAt(mapLayer, tileIndex(x, y)) == 0
						&& (!isOccupied(slotX, slotY))) {
					available = true;
				}
			}
			spawnReady = false;
			addItem(itemKind, slotX, slotY);
		} catch (Exception ex) {
		}
	}

	/**
	 * Applies an item's effect and score: kind 0 adds a minute (at most 10 minutes), 1 raises the
	 * snowball limit (at most 2), 2 sets `powerTimer` to at least 15, 3 and 4 remove a hit, and
	 * 5–8 are collectibles worth 200.
	 */
	private void awardGoods(int itemKind) {
		switch (itemKind) {
			case 0:// 增加一分钟
				scoreGain = 100;
				minutes++;
				if (minutes >= 10) {
					minutes = 10;
				}
				break;

			case 1:// 增加雪球上限
				scoreGain = 100;
				hero.maxLength++;
				if (hero.maxLength > 2) {
					hero.maxLength = 2;
				}
				break;

			case 2:
				scoreGain = 100;
				if (hero.powerTimer < 15) {
					hero.powerTimer = 15;
				}
				break;

			case 3: // 恢复一条命
			case 4:
				scoreGain = 100;
				if (hero.hits > 0) {
					hero.hits--;
				}
				break;

			case 5: // 收集品
			case 6:
			case 7:
			case 8:
				scoreGain = 200;
				collectedGoods++;
				break;

			default:
				break;
		}
		// Every pickup shows its points above the hero for 10 frames.
		scoreShowTimer = 10;
		score += scoreGain;
	}

	/**
	 * 绘制状态面板
	 */
	private void drawHud(Graphics g) {
		// Draws the collected/total counter at the top-left; `drawNumber` draws the '/' with the
		// ':' cell.
		g.drawImage(barGoodsImage, 2, 2, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, barNumImage, ((new StringBuffer(String
				.valueOf(collectedGoods)).append("/"))
				.append(totalGoods)).toString(), 2 + barGoodsImage.getWidth()
				+ 10, 2, 9, 1);

		// The bottom bar is anchored to the screen bottom; everything after it is placed relative
		// to `hudY`.
		int hudY = screenHeight - hudImages[0].getHeight();
		g.drawImage(hudImages[0], 0, hudY, Graphics.TOP | Graphics.LEFT);
		if (canAct) {
			g.drawImage(hudImages[1], 5, hudY + 5, Graphics.TOP
					| Graphics.LEFT);
		}
		// Shows 2 − hits life icons, except on the game-over screen.
		if (hero.hits < 2 && state != GAME_OVER) {
			for (int idx = 0; idx < 2 - (hero.hits); idx++) {
				g.drawImage(lifeImage, 60 + 16 * idx, hudY + 17,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		for (int idx = 0; idx < hero.maxLength; idx++) {
			g.drawImage(goodsImages[1], 112 + idx * 37, hudY + 15,
					Graphics.TOP | Graphics.LEFT);
		}
		// Six-digit score at the top-right, then the m:ss clock in the bar.
		drawNumber(g, numImage, padScore(score), screenWidth - 70, 4, 8, 0);
		setClockText(minutes, seconds);
		drawNumber(g, timeImage, (((new StringBuffer(String
				.valueOf(minuteText))).append(":")).append(secondText))
				.toString(), screenWidth - 35, hudY + 7, 7, 0);
	}

	private void setClockText(byte minuteValue, byte secondValue) {
		minuteText = String.valueOf(minuteValue);
		// Pads seconds to two digits (5 becomes "05"); minutes are not padded.
		if (secondValue < 10) {
			StringBuffer stringbuffer = new StringBuffer("0");
			secondText = stringbuffer.append(String.valueOf(secondValue))
					.toString();
			return;
		}
		secondText = String.valueOf(secondValue);
	}

	/** 左边补零 */
	private static String padScore(int scoreValue) {
		String scoreText = String.valueOf(scoreValue);
		// Pads to six digits for scores of 10 to 99999; for example, 250 becomes "000250". A
		// single-digit score gets five characters, and scores of 100000 and above are not padded.
		if (scoreValue < 100) {
			scoreText = new StringBuffer("0000").append(scoreText).toString();
		} else if (scoreValue < 1000) {
			scoreText = new StringBuffer("000").append(scoreText).toString();
		} else if (scoreValue < 10000) {
			scoreText = new StringBuffer("00").append(scoreText).toString();
		} else if (scoreValue < 100000) {
			scoreText = new StringBuffer("0").append(scoreText).toString();
		}
		return scoreText;
	}

	private static void drawNumber(Graphics g, Image numberImage, String number,
			int posX, int posY, int digitWidth, int gapSize) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int idx = 0; idx < number.length(); idx++) {
			// The hash of a one-character string is that character's code, so '7' gives 55 and
			// digit 7.
			int code = number.substring(idx, idx + 1).hashCode();
			int digitX = idx * (digitWidth + gapSize) + posX;
			// '/' 使用图中冒号之后的那一格
			if (code == 47) {
				// '/' (47) is drawn with the same cell as ':' (58), cell 10 of the strip.
				code = 58;
			}
			int digit = code - 48;
			// Clips to one cell and shifts the strip left by digit × width; for example, '7' at
			// width 8 is drawn at `digitX` − 56.
			g.setClip(digitX, posY, digitWidth, numberImage.getHeight());
			g.drawImage(numberImage, digitX - digit * digitWidth, posY, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the caller's clip, unlike `drawClipped`.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Loads the settings images and starts on the sound row, with the sound marker matching
	 * `soundOn`.
	 */
	private void loadSetupScreen() {
		setupBg = loadImage("/Image/main/setBg.png");
		setupFg = loadImage("/Image/main/setFg.png");
		setupTitle = loadImage("/Image/main/setupText11.png");
		setupSubTitle = loadImage("/Image/main/setupText21.png");
		setupKnobs = loadTileSheet("/Image/main/setupText12.png", 14, 14);
		setupDigits = loadTileSheet("/Image/main/setupText22.png", 28, 15);
		rectImage = loadImage("/Image/main/rect.png");
		selectImage = loadImage("/Image/main/select.png");
		setupRow = 0;
		if (soundOn) {
			soundChoice = 0;
		} else {
			soundChoice = 1;
		}
		setupActive = true;
		state = SETTINGS;
	}

	/**
	 * 装载系统菜单
	 */
	private void showSystemMenu() {
		// Music stops while the menu is open; `closeSystemMenu` restarts it.
		music.stop();
		systemBg = loadImage("/Image/system/systemBg.png");
		systemFg = loadImage("/Image/system/systemFg.png");
		systemTextImages = loadTileSheet("/Image/system/text.png", 56, 15);
		soundIcons = loadTileSheet("/Image/system/sound.png", 14, 14);
		selectMenu = new ListMenu(
				new Image[5],
				0, 0,
				5,
				1);
		selectMenu.wrapTitle();
		state = GAME_SYSTEM_MENU;
	}

	/**
	 * 关闭系统菜单
	 */
	private void closeSystemMenu() {
		// Frees the menu images and resumes play with music, whatever the sound setting.
		systemBg = null;
		systemFg = null;
		systemTextImages = null;
		soundIcons = null;
		selectMenu = null;
		System.gc();
		music.play(true);
		state = GAME_PLAYING;
	}

	/**
	 * 暂停
	 */
	private void pauseGame() {
		// Clears `busy` so the unpause key is accepted even when pausing during the title fall;
		// `resumeGame` sets it again in that case.
		busy = false;
		prevState = state;
		music.stop();
		pauseImage = loadImage("/Image/system/pause.png");
		state = GAME_PAUSE;
	}

	/**
	 * 回复暂停
	 */
	private void resumeGame() {
		// Restores `busy` for the title fall, then returns to the screen that was paused.
		if (prevState == GAME_INTRO) {
			busy = true;
		}
		pauseImage = null;
		System.gc();
		music.play(true);
		state = prevState;
	}

	/**
	 * 角色碰到道具，收集
	 */
	private void collectItems() {
		// Each active item is tested at five points inside its cell: the corners of a 16-px square
		// inset 4 px, and its centre. A hit deactivates the item and applies its effect.
		boolean contact = false;
		for (int i = 0; i < itemCount; i++) {
			if (itemActive[i] == true) {
				int itemLeft = itemX[i] + 4;
				int itemTop = itemY[i] + 4;
				if (hero.collidesWith(itemLeft, itemTop)) {
					contact = true;
				}
				else if (hero.collidesWith(itemLeft + 16, itemTop)) {
					contact = true;
				}
				else if (hero.collidesWith(itemLeft, itemTop + 16)) {
					contact = true;
				}
				else if (hero.collidesWith(itemLeft + 16, itemTop + 16)) {
					contact = true;
				}

				else if (hero.collidesWith(itemLeft + 8, itemTop + 8)) {
					contact = true;
				}
				if (contact) {
					itemActive[i] = false;
					awardGoods(itemType[i]);
					contact = false;
				}
			}
		}
	}

	/**
	 * Returns null when the image cannot be loaded, printing the path.
	 */
	private static Image loadImage(String filename) {
		Image image = null;
		try {
			image = Image.createImage(filename);
		} catch (Exception ex) {
			System.out.println("fileName " + filename);
		}
		return image;
	}

	/**
	 * Draws the `width` × `height` region at (`srcX`, `srcY`) of `image` at (`x`, `y`) by clipping
	 * and offsetting. The clip is then reset to the full screen, not to the caller's clip.
	 */
	private static void drawClipped(Graphics g, Image image, int x, int y,
			int srcX, int srcY, int width, int height) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static final String FORUM_WAP_3G = "wap.game.example";

	/**
	 * Full-screen prompt drawn over `bgImage`, with confirm and back labels in the bottom corners.
	 */
	private void drawExitConfirm(Graphics g) {
		// 清空屏幕
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.drawImage(bgImage, (screenWidth >> 1), (screenHeight >> 1),
				Graphics.VCENTER | Graphics.HCENTER);

		g.setColor(255, 255, 255);
		g.drawString("你确定访问游戏频道", screenWidth / 2, screenHeight / 3,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("并退出游戏吗？", screenWidth / 2, screenHeight / 3
				+ 20, Graphics.TOP | Graphics.HCENTER);

		g.drawString("确定", 0, (screenHeight - 20), Graphics.TOP
				| Graphics.LEFT);
		g.drawString("返回", (screenWidth - g.getFont().stringWidth(
				"返回")), (screenHeight - 20), Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * 绘制退出确认框
	 *
	 * @param g 画笔
	 */
	private void drawQuitConfirm(Graphics g) {
		// 清空屏幕
		g.setColor(0x000000);
		// Same layout as the other prompts, with a single centred question.
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.drawImage(bgImage, (screenWidth >> 1), (screenHeight >> 1),
				Graphics.VCENTER | Graphics.HCENTER);

		g.setColor(255, 255, 255);
		g.drawString("确认退出", screenWidth / 2, screenHeight / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("是", 0, (screenHeight - 20), Graphics.TOP
				| Graphics.LEFT);
		g.drawString("否", (screenWidth - g.getFont().stringWidth(
				"否")), (screenHeight - 20), Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * 更多游戏
	 *
	 * @param g 画笔
	 */
	private void drawMoreGames(Graphics g) {
		// 清空屏幕
		g.setColor(0x000000);
		// Adds a third centred line with the channel address held in `FORUM_WAP_3G`.
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.drawImage(bgImage, (screenWidth >> 1), (screenHeight >> 1),
				Graphics.VCENTER | Graphics.HCENTER);

		g.setColor(255, 255, 255);
		g.drawString("更多精彩游戏", screenWidth / 2, screenHeight / 3,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 3
				+ 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString(FORUM_WAP_3G, screenWidth / 2, screenHeight
				/ 3 + 20 + 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString("确定", 0, (screenHeight - 20), Graphics.TOP
				| Graphics.LEFT);
		g.drawString("退出", (screenWidth - g.getFont().stringWidth(
				"退出")), (screenHeight - 20), Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Picks the prompt screen matching the current state; `paint` calls it only for those three
	 * states.
	 */
	private void drawPrompt(Graphics g) {
		switch (state) {
			case GAME_VISIT:
				drawExitConfirm(g);
				return;
			case GAME_QUIT:
				drawQuitConfirm(g);
				return;
			case GAME_MORE:
				drawMoreGames(g);
				break;
			default:
				break;
		}
	}
}
