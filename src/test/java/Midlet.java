import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in this JVM in MicroEmulator's headless host and works its keys on
 * the emulator's event thread, as a phone does.
 */
public final class Midlet {
	public interface Condition {
		boolean holds();
	}

	/** Random rolls that the test chooses; the game draws them from GameCanvas.random. */
	public static final class Rolls extends Random {
		/**
		 * Volatile because the test thread sets it while the game's thread reads it. Only
		 * nextInt() is fixed; other Random methods still draw from the seed.
		 */
		public volatile int value = 4;

		public int nextInt() {
			return value;
		}
	}

	private Midlet() {
	}

	public static GameCanvas game() {
		return AppMidlet.canvas;
	}

	/** What ended the game's thread, if anything did: the timeouts report it. */
	private static volatile Throwable uncaught;

	/**
	 * The MIDlet starts only once per JVM; later calls just wait for the game screen.
	 */
	public static synchronized void start() throws Exception {
		if (AppMidlet.midlet == null) {
			// Records what ended the game's thread so a timeout can report it instead of only
			// timing out.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable e) {
					uncaught = e;
					e.printStackTrace();
				}
			});
			// The system class loader loads the MIDlet with the tests' classes, so the static
			// fields the tests read are the game's own. The screen is 240x320, which the taps rely
			// on.
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "AppMidlet"});
		}
		await("the game screen", new Condition() {
			public boolean holds() {
				return AppMidlet.canvas != null && AppMidlet.canvas.isShown();
			}
		});
	}

	/**
	 * Runs the action on the emulator's event thread and waits until it and what it queued have run,
	 * then until the game's thread has finished the frame it was in: no key comes within a frame of
	 * the one before, as on a phone.
	 */
	public static void onEventThread(final Runnable action) throws InterruptedException {
		// The second, empty round runs after anything the action queued with callSerially, since
		// the event thread runs them in order.
		for (int i = 0; i < 2; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			final Runnable step = i == 0 ? action : null;
			AppMidlet.display.callSerially(new Runnable() {
				public void run() {
					try {
						if (step != null) {
							step.run();
						}
					} finally {
						done.countDown();
					}
				}
			});
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the event thread did not run the key");
			}
		}
		// The tick is read after the key has been handled, so the wait ends only once the game's
		// thread has run another frame.
		final int tick = game().globalTick;
		await("a frame after the key", new Condition() {
			public boolean holds() {
				return game().globalTick != tick;
			}
		});
	}

	static DisplayAccess phone() {
		return MIDletBridge.getMIDletAccess(AppMidlet.midlet).getDisplayAccess();
	}

	/** Presses and releases keys one after another: the emulator hands each to the screen shown. */
	public static void press(int... keyCodes) throws InterruptedException {
		for (int i = 0; i < keyCodes.length; i++) {
			final int keyCode = keyCodes[i];
			onEventThread(new Runnable() {
				public void run() {
					phone().keyPressed(keyCode);
					phone().keyReleased(keyCode);
				}
			});
		}
	}

	public static void hold(final int keyCode) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				phone().keyPressed(keyCode);
			}
		});
	}

	public static void release(final int keyCode) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				phone().keyReleased(keyCode);
			}
		});
	}

	/** Taps the screen at x, y. */
	public static void tap(final int x, final int y) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				phone().pointerPressed(x, y);
				phone().pointerReleased(x, y);
			}
		});
	}

	public static void await(String what, Condition condition) throws InterruptedException {
		// Polls every 5 ms for up to 20 s, then reports the state and the game's thread's stack,
		// or what ended it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				StringBuffer game = new StringBuffer();
				for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
					StackTraceElement[] stack = (StackTraceElement[]) i.next();
					if (Arrays.asList(stack).toString().indexOf("GameCanvas.run") >= 0) {
						game.append(" in ").append(Arrays.asList(stack));
					}
				}
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state
						+ "); the game's thread: " + (uncaught != null ? "ended by " + uncaught : "runs" + game));
			}
			Thread.sleep(5);
		}
	}

	public static void awaitState(final int state) throws InterruptedException {
		await("state " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.state == state;
			}
		});
	}

	/** Waits until the game has run the given number of frames. */
	public static void frames(int count) throws InterruptedException {
		final int end = game().globalTick + count;
		await(count + " frames", new Condition() {
			public boolean holds() {
				return game().globalTick >= end;
			}
		});
	}

	/** Moves the main menu's cursor to the item with right presses and takes it. */
	public static void choose(int item) throws InterruptedException {
		awaitState(GameCanvas.GAME_MAIN_MENU);
		// Right presses wrap, so any item is reached from any start.
		while (game().mainMenu.getSelectedIndex() != item) {
			press(-4);
		}
		press(-5);
	}

	/** Starts the game with the sound off, then new game: three sends on the activation screen, then resume. */
	public static void activate() throws Exception {
		start();
		// Right soft at the sound prompt leaves the sound off.
		press(-7);
		choose(0);
		final SmsCanvas form = game().form;
		for (int i = 0; i < 3; i++) {
			await("the fee text", new Condition() {
				public boolean holds() {
					return form.isShown() && form.state == 0;
				}
			});
			// Left soft sends. Once the sent message shows, left soft goes back to the fee text,
			// and after the third send to the game.
			press(-6);
			await("the sent message", new Condition() {
				public boolean holds() {
					return form.state == 3;
				}
			});
			press(-6);
		}
		await("the game screen", new Condition() {
			public boolean holds() {
				return game().isShown();
			}
		});
		awaitState(GameCanvas.GAME_PAUSE);
		press(-7);
		awaitState(GameCanvas.GAME_MAIN_MENU);
	}

	/** From the main menu of an activated game: mission select, the level, fire. */
	public static void startLevel(int level) throws InterruptedException {
		choose(0);
		awaitState(GameCanvas.GAME_MISSION);
		// Mission select offers only unlocked levels, so the test unlocks the wanted one first.
		if (game().unlockedLevel < level) {
			game().unlockedLevel = level;
		}
		while (game().selectedLevel != level) {
			press(-4);
		}
		press(-5);
		awaitState(GameCanvas.GAME_PLAYING);
	}

	/** Back to the main menu from play, pause, the game over or the score board. */
	public static void toMainMenu() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.state != GameCanvas.GAME_MAIN_MENU) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no way back to the main menu from state " + GameCanvas.state);
			}
			switch (GameCanvas.state) {
				case GameCanvas.GAME_MISSION:
					// Fire at mission select starts play, which the next pass leaves.
					press(-5);
					awaitState(GameCanvas.GAME_PLAYING);
					break;
				case GameCanvas.GAME_PLAYING:
					// A throw cut short leaves the hero unable to throw in the next game.
					await("the throw to end", new Condition() {
						public boolean holds() {
							return !GameCanvas.throwLock;
						}
					});
					// Left soft opens the system menu, and up from its first item wraps to its
					// last, back to the title.
					press(-6, -1, -5);
					break;
				case GameCanvas.GAME_PAUSE:
				case GameCanvas.GAME_RECORD:
					press(-7);
					break;
				default:
					// Other states pass on their own, so it only waits for them.
					Thread.sleep(20);
			}
		}
	}

	/** One tile's walk: holds the arrow until the hero sets off, then lets the step finish. */
	public static void step(int keyCode) throws InterruptedException {
		hold(keyCode);
		// The arrow is held three frames so the hero sets off before it is released.
		frames(3);
		release(keyCode);
		await("the hero standing on a tile", new Condition() {
			public boolean holds() {
				Snake hero = GameCanvas.hero;
				// The hero stands on a tile when it is at its first frame, ready to turn and on a
				// 24-pixel boundary. Leaving play also ends the wait.
				return hero == null || GameCanvas.state != GameCanvas.GAME_PLAYING
						|| (hero.baseIndex == 0 && hero.turnReady && hero.posX % 24 == 0 && hero.posY % 24 == 0);
			}
		});
		frames(1);
	}

	public static int col() {
		return GameCanvas.hero.posX / 24;
	}

	public static int row() {
		return GameCanvas.hero.posY / 24;
	}

	/** Walks the hero to a tile along open ground (tiles 0 to 6), by a shortest path. */
	public static void walkTo(int col, int row) throws InterruptedException {
		// A breadth-first search over open tiles. from holds each tile's predecessor, -1 for
		// unseen, and the start points to itself.
		short[][] map = GameCanvas.mapLayer;
		int cols = map[0].length;
		int[] from = new int[map.length * cols];
		java.util.Arrays.fill(from, -1);
		int[] queue = new int[from.length];
		int head = 0;
		int tail = 0;
		int start = row() * cols + col();
		from[start] = start;
		queue[tail++] = start;
		int[][] moves = {{0, -1, -1}, {0, 1, -2}, {-1, 0, -3}, {1, 0, -4}};
		while (head < tail) {
			int at = queue[head++];
			for (int[] m : moves) {
				int c = at % cols + m[0];
				int r = at / cols + m[1];
				if (c >= 0 && r >= 0 && c < cols && r < map.length && map[r][c] <= 6 && from[r * cols + c] < 0) {
					from[r * cols + c] = at;
					queue[tail++] = r * cols + c;
				}
			}
		}
		java.util.Vector path = new java.util.Vector();
		// The path is read back from the target to the start, with each tile put in front.
		for (int at = row * cols + col; at != start; at = from[at]) {
			path.insertElementAt(Integer.valueOf(at), 0);
		}
		for (int i = 0; i < path.size(); i++) {
			int at = ((Integer) path.elementAt(i)).intValue();
			// Each step is worked out from where the hero stands now, so one step across gives one
			// arrow.
			int dc = at % cols - col();
			int dr = at / cols - row();
			step(dc < 0 ? -3 : dc > 0 ? -4 : dr < 0 ? -1 : -2);
		}
	}
}
