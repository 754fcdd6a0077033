import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in this JVM in MicroEmulator's headless host and presses keys on
 * the emulator's event thread, as a phone does.
 */
public final class Midlet {
	public interface Condition {
		boolean holds();
	}

	private Midlet() {
	}

	public static synchronized void start() throws Exception {
		if (AppMidlet.midlet == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "AppMidlet"});
		}
		await("the sound prompt", new Condition() {
			public boolean holds() {
				return AppMidlet.canvas != null && AppMidlet.canvas.isShown();
			}
		});
	}

	/** Runs the action on the emulator's event thread and waits until it has run. */
	public static void onEventThread(final Runnable action) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		AppMidlet.display.callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} finally {
					done.countDown();
				}
			}
		});
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the event thread did not run the key");
		}
	}

	/** Presses and releases a key on the game canvas. */
	public static void press(final int keyCode) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				AppMidlet.canvas.keyPressed(keyCode);
				AppMidlet.canvas.keyReleased(keyCode);
			}
		});
	}

	public static void await(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
			}
			Thread.sleep(20);
		}
	}

	public static void awaitState(final int state) throws InterruptedException {
		await("state " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.state == state;
			}
		});
	}
}
