/*
 * Runs a full-screen confirmation screen that walks the user through sending a counted series of
 * messages, keeping a per-record sent count both in a RecordStore (one byte per record) and in an
 * in-memory Hashtable cache. startSend loads the count, picks the confirm screen (state 0) or the
 * already-bought screen (state 5), and starts a thread whose run loop calls updateState and then
 * repaints, roughly every 50 ms, until finished is set. Key and pointer handlers only store a code
 * in gameAction, and updateState consumes it and moves between states. Contacts load once per
 * construction into the static contacts table, from resource "/c", else "/yicha.txt", else one
 * built-in pair. Leaving the screen always calls owner.onFormEvent, shows the owner and releases
 * resources, in that order.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SmsCanvas extends Canvas implements Runnable {
    private MIDlet midlet = null;
    private GameCanvas owner = null;
    private boolean finished;
    private int gameAction;
    private int width;
    private int height;
    private String storeName;
    private int recordIndex;
    /**
     * Repeat threshold for a held scroll key: stepCounter counts from 1 up to this value before
     * the same action is handled again.
     */
    public byte stateCode = (byte) 5;
    public byte stepCounter = (byte) 0;
    private boolean allowed = false;
    /**
     * Face 0, style 0, size 8 are the MIDP system face, plain style and small size.
     */
    private Font font = Font.getFont(0, 0, 8);
    private int lineHeight;
    private ScrollText panel = null;
    /**
     * Shared by every instance; rows are two-column pairs whose column meaning is given by
     * nameIndex and numberIndex.
     */
    public static String[][] contacts;
    private int contentIndex;
    private String[] pendingSms = null;
    /**
     * Cache from record index (Integer) to sent count (Integer), so the store is read at most once
     * per index for this instance.
     */
    private Hashtable sentCounts = new Hashtable();
    private int slot;
    /**
     * Column positions inside each contacts row; loadDefaultContacts swaps them to 1 and 0, and
     * the swap is static so it affects every instance.
     */
    public static int nameIndex = 0;
    public static int numberIndex = 1;
    /**
     * 0 confirm, 1 working, 2 failed, 3 succeeded, 4 left by cancel, 5 already bought; states 1
     * and 4 take no input in updateState.
     */
    public int state;
    private int sentCount;
    private int targetCount;
    private boolean keepRecord;
    private long frameDelayMs = 50;
    private LoadingAnim loadingAnim;
    /**
     * Set by any key or pointer release and not cleared in this class, so after the first release
     * every updateState pass ends by dropping the pending action.
     */
    public boolean released = false;

    /**
     * Plays a strip of frames across the top of the canvas; its height reserves space above the
     * scrolling text laid out by showProgress.
     */
    private final class LoadingAnim {
        public Image[] images;
        public int delay;
        public int tickCount = 0;
        public int frameIndex = 0;
        public int imageHeight = 0;
        public final SmsCanvas owner;

        /**
         * Frames that fail to load stay null and are only logged; imageHeight ends as the tallest
         * frame that did load.
         */
        LoadingAnim(String[] loadImages, int spf) {
            this.owner = SmsCanvas.this;
            this.delay = spf;
            this.images = new Image[loadImages.length];
            for (int i = 0; i < loadImages.length; i++) {
                try {
                    this.images[i] = Image.createImage(loadImages[i]);
                    if (this.images[i].getHeight() > this.imageHeight) {
                        this.imageHeight = this.images[i].getHeight();
                    }
                } catch (IOException e) {
                    System.out.println(new StringBuffer().append("SMS Load Image Error: ").append(loadImages[i]).toString());
                }
            }
        }

        public final void release() {
            if (this.images == null) {
                return;
            }
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
            this.images = null;
            System.gc();
        }

        public final void draw(Graphics g) {
            g.setColor(0);
            // Clears only the strip the animation occupies, since the rest of the canvas belongs
            // to the text panel.
            g.fillRect(0, 0, SmsCanvas.widthOf(this.owner), this.imageHeight);
            // Anchor 3 is HCENTER|VCENTER, so the frame is centred in the strip.
            g.drawImage(this.images[this.frameIndex], SmsCanvas.widthOf(this.owner) >> 1, this.imageHeight >> 1, 3);
            // The post-increment compares the old tick, so each frame is shown delay+1 times; with
            // delay 2 it shows on ticks 0, 1 and 2 and advances on the third.
            if (this.tickCount++ == this.delay) {
                // Post-increment again: when the old index was the last frame the index wraps to 0
                // instead of running past the array.
                if (this.frameIndex++ == this.images.length - 1) {
                    this.frameIndex = 0;
                }
                this.tickCount = 0;
            }
        }
    }

    public SmsCanvas(MIDlet midlet, GameCanvas owner, String storeName, int w, int h) {
        this.owner = owner;
        this.storeName = storeName;
        this.width = w;
        this.height = h;
        this.midlet = midlet;
        setFullScreenMode(true);
        // Two spare pixels per line; this height also sets the soft-key bar at the bottom.
        this.lineHeight = this.font.getHeight() + 2;
        this.sentCount = 0;
        loadContacts();
        new Object() {
            {
                System.currentTimeMillis();
            }
        };
    }

    /**
     * Returns true and starts the run thread when messages remain (count above the stored sent
     * count) or when force is set; otherwise returns false and nothing starts. contact indexes a
     * row of contacts. In the sending case panel and loadingAnim are cleared, so the caller must
     * call startLoadingAnim if wanted and then showProgress after this returns, because state 0
     * paints the panel.
     */
    public final boolean startSend(int recIdx, int count, int contact, int slot, String[] content, boolean keepRecord, boolean force) {
        this.contentIndex = contact;
        this.targetCount = count;
        this.recordIndex = recIdx;
        this.slot = slot;
        this.keepRecord = keepRecord;
        if (this.sentCounts.containsKey(new Integer(recIdx))) {
            this.sentCount = ((Integer) this.sentCounts.get(new Integer(recIdx))).intValue();
        } else {
            this.sentCount = readSentCount(this.storeName, recIdx);
            this.sentCounts.put(new Integer(recIdx), new Integer(this.sentCount));
        }
        // Example: count 3 with 1 already stored shows the confirm screen; count 3 with 3 stored
        // falls through to the force check.
        if (count > this.sentCount) {
            this.state = 0;
            this.finished = false;
            this.pendingSms = content;
            resetKey();
            new Thread(this).start();
            this.loadingAnim = null;
            this.panel = null;
            return true;
        }
        if (force) {
            this.state = 5;
            this.finished = false;
            resetKey();
            new Thread(this).start();
            return true;
        }
        return false;
    }

    public final void startLoadingAnim(String[] frames, int spf) {
        this.loadingAnim = new LoadingAnim(frames, spf);
    }

    public final void showProgress(String content) {
        if (this.panel == null) {
            this.panel = new ScrollText();
        }
        // The panel starts below the animation strip; without an animation it starts at the top.
        int imgH = this.loadingAnim == null ? 0 : this.loadingAnim.imageHeight;
        System.out.println(new StringBuffer().append("imgAreaH = ").append(imgH).toString());
        // Leaves a 1-pixel margin and the bottom soft-key bar free; with height 320, imgH 40 and
        // lineHeight 14 the panel is at y 41 and 320-40-14-2 = 264 pixels tall. 16777215 is
        // 0xFFFFFF, white.
        this.panel.setText(1, 1 + imgH, this.width - 2, this.height - imgH - this.lineHeight - 2, this.font, content, 16777215, true, true);
    }

    /**
     * Setting finished makes run leave its loop after the current pass.
     */
    private void releaseResources() {
        if (this.panel != null) {
            this.panel.clearLines();
            this.panel = null;
        }
        if (this.loadingAnim != null) {
            this.loadingAnim.release();
            this.loadingAnim = null;
        }
        this.finished = true;
    }

    public final void paint(Graphics g) {
        g.setFont(this.font);
        // Resets the clip each frame because the panel may narrow it during its own paint.
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        switch (this.state) {
            case 0:
                if (this.loadingAnim != null) {
                    this.loadingAnim.draw(g);
                }
                this.panel.paint(g);
                // Restores the full clip after the panel paint so the soft-key bar is not clipped
                // away.
                g.setClip(0, 0, this.width, this.height);
                g.setColor(16777215);
                g.fillRect(0, this.height - this.lineHeight, this.width, this.lineHeight);
                g.setColor(0);
                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the two soft-key labels
                // in the bar's corners; 33 is BOTTOM|HCENTER for the centred count.
                g.drawString("\u53d1\u9001", 1, this.height - 1, 36);
                g.drawString("\u53d6\u6d88", this.width - 1, this.height - 1, 40);
                g.drawString(new StringBuffer().append("\u5df2\u53d1").append(this.sentCount).append("\u6761").toString(), this.width >> 1, this.height - 1, 33);
                break;
            case 1:
                g.setColor(16777215);
                // The first line's bottom sits at (height-lineHeight-4)/2 and the second line's
                // top (anchor 17, TOP|HCENTER) at (height-lineHeight+4)/2, a 4-pixel gap centred
                // above the bar.
                g.drawString("\u53d1\u9001\u4e2d", this.width >> 1, this.height - this.lineHeight - 4 >> 1, 33);
                g.drawString("\u8bf7\u7a0d\u7b49...", this.width >> 1, this.height - this.lineHeight + 4 >> 1, 17);
                break;
            case 2:
                g.setColor(16777215);
                g.drawString("\u53d1\u9001\u5931\u8d25", this.width >> 1, this.height - this.lineHeight - 4 >> 1, 33);
                g.drawString("\u662f\u5426\u91cd\u8bd5?", this.width >> 1, this.height - this.lineHeight + 4 >> 1, 17);
                g.setColor(16777215);
                g.fillRect(0, this.height - this.lineHeight, this.width, this.lineHeight);
                g.setColor(0);
                g.drawString("\u662f", 1, this.height - 1, 36);
                g.drawString("\u5426", this.width - 1, this.height - 1, 40);
                break;
            case 3:
                g.setColor(16777215);
                g.drawString("\u606d\u559c\u60a8", this.width >> 1, this.height - this.lineHeight - 4 >> 1, 33);
                g.drawString("\u53d1\u9001\u6210\u529f!", this.width >> 1, this.height - this.lineHeight + 4 >> 1, 17);
                g.setColor(16777215);
                g.fillRect(0, this.height - this.lineHeight, this.width, this.lineHeight);
                g.setColor(0);
                g.drawString("\u7ee7\u7eed", 1, this.height - 1, 36);
                break;
            case 5:
                g.setColor(16777215);
                g.drawString("\u6b64\u529f\u80fd\u5df2\u8d2d\u4e70", this.width >> 1, this.height - this.lineHeight - 4 >> 1, 33);
                g.drawString("\u53ef\u4ee5\u514d\u8d39\u4f7f\u7528", this.width >> 1, this.height - this.lineHeight + 4 >> 1, 17);
                g.setColor(16777215);
                g.fillRect(0, this.height - this.lineHeight, this.width, this.lineHeight);
                g.setColor(0);
                g.drawString("\u7ee7\u7eed", 1, this.height - 1, 36);
                break;
        }
        if (this.state == 100) {
            return;
        }
    }

    /**
     * Only translates the key into a gameAction code for updateState: 1 and 6 scroll, 1000 is the
     * left soft key, 1001 the right soft key, 1002 the centre or fire key.
     */
    public final void keyPressed(int keyCode) {
        switch (Math.abs(keyCode)) {
            default:
                try {
                    // The byte cast truncates; game actions 1, 2, 5 and 6 are kept as they are,
                    // and every other result falls back to the raw key code.
                    this.gameAction = (byte) getGameAction(keyCode);
                } catch (Exception e) {
                    this.gameAction = keyCode;
                }
                switch (this.gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        break;
                    default:
                        // Raw codes are matched in their positive form: 53 and 50 and 56 are the
                        // characters '5', '2' and '8', so the keypad digits act as fire, up and
                        // down.
                        this.gameAction = (byte) Math.abs(keyCode);
                        switch (this.gameAction) {
                            case 5:
                            case 20:
                            case 53:
                                this.gameAction = 1002;
                                break;
                            case 6:
                            case 21:
                                this.gameAction = 1000;
                                break;
                            case 7:
                            case 22:
                                this.gameAction = 1001;
                                break;
                            case 50:
                                this.gameAction = 1;
                                break;
                            case 56:
                                this.gameAction = 6;
                                break;
                        }
                }
        }
    }

    public final void keyReleased(int keyCode) {
        this.released = true;
    }

    /**
     * 100 marks no pending action; clearing stepCounter means the next action is handled at once.
     */
    private void resetKey() {
        this.gameAction = (byte) 100;
        this.stepCounter = (byte) 0;
    }

    /**
     * Called once per frame by run. A pending action is handled, then skipped on the next four
     * frames while stepCounter climbs from 1 to stateCode (5); from then on it stays at 5 and is
     * handled every frame until cleared.
     */
    private void updateState() {
        if (this.gameAction == 100) {
            return;
        }
        if (this.stepCounter > 0 && this.stepCounter < this.stateCode) {
            this.stepCounter++;
            return;
        }
        switch (this.state) {
            case 0:
                switch (this.gameAction) {
                    case 1:
                    case 6:
                        this.panel.scroll(this.gameAction);
                        break;
                    case 1000:
                    // Shows the working screen synchronously before the check so it is on screen
                    // while saving; a success increments and stores the count and moves to state
                    // 3.
                    case 1002:
                        this.state = 1;
                        repaint();
                        serviceRepaints();
                        if (checkAllowed(contacts[this.contentIndex][nameIndex], contacts[this.contentIndex][numberIndex])) {
                            saveSentCount();
                            this.state = 3;
                        } else {
                            this.state = 2;
                        }
                        break;
                    case 1001:
                        this.state = 4;
                        // Cancel: the owner is notified before the display switches, and resources
                        // go last so the loop stops only after the handoff.
                        this.owner.onFormEvent(this);
                        showScreen(this.owner);
                        releaseResources();
                        break;
                }
                break;
            case 1:
                break;
            case 2:
                switch (this.gameAction) {
                    case 1000:
                    case 1002:
                        this.state = 1;
                        repaint();
                        serviceRepaints();
                        if (checkAllowed(contacts[this.contentIndex][nameIndex], contacts[this.contentIndex][numberIndex])) {
                            saveSentCount();
                            this.state = 3;
                        } else {
                            this.state = 2;
                        }
                        break;
                    case 1001:
                        this.state = 4;
                        this.owner.onFormEvent(this);
                        showScreen(this.owner);
                        releaseResources();
                        break;
                }
                break;
            case 3:
                switch (this.gameAction) {
                    case 1000:
                    case 1002:
                        // Example: target 3 with 1 stored takes confirm, success, confirm twice
                        // more and only then exits on the third success; until the counts match
                        // this returns to the confirm screen.
                        if (this.sentCount == this.targetCount) {
                            // Clearing the stored count lets the same series be sent again later.
                            if (!this.keepRecord) {
                                deleteSentCount();
                            }
                            this.owner.onFormEvent(this);
                            showScreen(this.owner);
                            releaseResources();
                        } else {
                            this.state = 0;
                        }
                        break;
                }
                break;
            case 5:
                // Only the left soft key (1000) leaves this screen; the centre key does nothing
                // here.
                if (this.gameAction == 1000) {
                    this.owner.onFormEvent(this);
                    showScreen(this.owner);
                    releaseResources();
                    break;
                }
                break;
        }
        // The confirm and cancel codes fire once per press; only the scroll codes go through the
        // repeat counter.
        if (this.gameAction == 1000 || this.gameAction == 1002 || this.gameAction == 1001) {
            resetKey();
        }
        if (this.gameAction != 100 && this.stepCounter == 0) {
            this.stepCounter = (byte) 1;
        }
        if (this.released) {
            this.gameAction = (byte) 100;
            this.stepCounter = (byte) 0;
        }
    }

    /**
     * Only the bottom bar reacts: a tap in the left third acts as the left soft key and in the
     * right third as the right soft key; with width 240, x up to 80 and x above 160 count.
     */
    public final void pointerPressed(int sx, int sy) {
        System.out.println(new StringBuffer().append("x=").append(sx).append("  y=").append(sy).toString());
        if (sy >= this.height - this.lineHeight) {
            if (sx <= this.width / 3) {
                this.gameAction = 1000;
            } else if (sx > (this.width << 1) / 3) {
                this.gameAction = 1001;
            }
        }
    }

    public final void pointerReleased(int sx, int sy) {
        keyReleased(0);
    }

    /**
     * Always reports success, so the failure state is reached only if this changes.
     */
    private boolean checkAllowed(String name, String number) {
        return true;
    }

    /**
     * The count is stored as a single byte, so only values up to 127 read back unchanged through
     * readSentCount. The write is made only when the record already exists, assuming record IDs
     * are contiguous from 1.
     */
    private void saveSentCount() {
        this.sentCount++;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (recordStore.getNumRecords() >= this.recordIndex) {
                byte[] buf = new byte[1];
                buf[0] = (byte) this.sentCount;
                recordStore.setRecord(this.recordIndex, buf, 0, 1);
            } else {
                System.out.println("sendOK db error");
            }
            // The cache is updated even when the record was missing; an exception before this line
            // leaves the cache at the old value.
            this.sentCounts.put(new Integer(this.recordIndex), new Integer(this.sentCount));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a zero byte at the record and resets the cached count to 0.
     */
    private void deleteSentCount() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (recordStore.getNumRecords() >= this.recordIndex) {
                byte[] buf = new byte[1];
                recordStore.setRecord(this.recordIndex, buf, 0, 1);
            } else {
                System.out.println("deleteConsumeData db error");
            }
            this.sentCounts.put(new Integer(this.recordIndex), new Integer(0));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Ensures the record exists: when the store holds fewer records than the index, zero-byte
     * records are appended until the next ID passes the index, so an empty store with index 3 gets
     * IDs 1, 2 and 3 and 0 is returned.
     */
    private static byte readSentCount(String storeName, int recordIndex) {
        RecordStore recordStore = null;
        byte[] result = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() < recordIndex) {
                result = new byte[1];
                while (recordStore.getNextRecordID() <= recordIndex) {
                    recordStore.addRecord(result, 0, result.length);
                }
            } else {
                result = recordStore.getRecord(recordIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return (byte) result[0];
    }

    /**
     * The built-in pair guarantees contacts has at least one row, so updateState can always index
     * row 0.
     */
    private void loadContacts() {
        loadContactsFile();
        if (contacts == null || contacts.length <= 0) {
            contacts = new String[1][];
            contacts[0] = new String[2];
            contacts[0][nameIndex] = "10086";
            contacts[0][numberIndex] = "test";
        }
    }

    /**
     * Reads the resource with the platform default encoding and splits lines on carriage return,
     * skipping the next character as the line feed. A missing resource makes the reader
     * constructor throw, which switches to loadDefaultContacts.
     */
    private void loadContactsFile() {
        Vector vector = new Vector();
        InputStreamReader is = null;
        try {
            is = new InputStreamReader("".getClass().getResourceAsStream("/c"));
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("read c error: ").append(e.toString()).toString());
            loadDefaultContacts();
            return;
        }
        StringBuffer buf = new StringBuffer();
        try {
            int c;
            while ((c = is.read()) != -1) {
                if ((char) c == '\r') {
                    vector.addElement(buf.toString());
                    buf.delete(0, buf.length());
                    is.read();
                } else {
                    buf.append((char) c);
                }
            }
            if (buf.length() != 0) {
                vector.addElement(buf.toString());
                buf.delete(0, buf.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (!vector.isEmpty()) {
            String s = (String) vector.elementAt(0);
            // A first line with no '|' is a flag line, not a contact: it is removed, and sets
            // allowed only when it reads exactly "true".
            if (s != null && s.indexOf("|") == -1) {
                if (s.equals("true")) {
                    allowed = true;
                    System.out.println("emulator is allowed!");
                }
                vector.removeElementAt(0);
            }
            // A JAD/manifest property; when present, each contact value is rewritten by
            // buildNumber.
            String id = this.midlet.getAppProperty("rf-id");
            System.out.println(new StringBuffer().append("id:").append(id).toString());
            for (int i = 0; i < vector.size(); i++) {
                String value = (String) vector.elementAt(i);
                int index = value.indexOf("|");
                // A line with no '|', or with '|' first, becomes a fixed placeholder pair.
                if (index <= 0) {
                    vector.setElementAt(new String[]{"10086", "test"}, i);
                    System.out.println("read 10086 test");
                } else {
                    String key = value.substring(0, index);
                    value = value.substring(index + 1);
                    if (id != null) {
                        value = buildNumber(value, id);
                    }
                    vector.setElementAt(new String[]{key, value}, i);
                    System.out.println(new StringBuffer().append("read ").append(key).append(" ").append(value).toString());
                }
            }
            contacts = new String[vector.size()][2];
            vector.copyInto(contacts);
        }
    }

    /**
     * Same line format as "/c" but without the rf-id rewrite; on a non-empty file it swaps
     * nameIndex and numberIndex, so the key column is read as the number, and the placeholder pair
     * is written in reversed order to match.
     */
    private void loadDefaultContacts() {
        Vector vector = new Vector();
        InputStreamReader is = null;
        try {
            is = new InputStreamReader("".getClass().getResourceAsStream("/yicha.txt"));
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("read yicha error: ").append(e.toString()).toString());
        }
        StringBuffer buf = new StringBuffer();
        try {
            int c;
            while ((c = is.read()) != -1) {
                if ((char) c == '\r') {
                    vector.addElement(buf.toString());
                    buf.delete(0, buf.length());
                    is.read();
                } else {
                    buf.append((char) c);
                }
            }
            if (buf.length() != 0) {
                vector.addElement(buf.toString());
                buf.delete(0, buf.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (!vector.isEmpty() || vector.size() >= 1) {
            String s = (String) vector.elementAt(0);
            if (s != null && s.indexOf("|") == -1) {
                if (s.equals("true")) {
                    allowed = true;
                    System.out.println("emulator is allowed!");
                }
                vector.removeElementAt(0);
            }
            for (int i = 0; i < vector.size(); i++) {
                String value = (String) vector.elementAt(i);
                int index = value.indexOf("|");
                if (index <= 0) {
                    vector.setElementAt(new String[]{"test", "10086"}, i);
                    System.out.println("read test 10086");
                } else {
                    String key = value.substring(0, index);
                    value = value.substring(index + 1);
                    vector.setElementAt(new String[]{key, value}, i);
                    System.out.println(new StringBuffer().append("read ").append(key).append(" ").append(value).toString());
                }
            }
            contacts = new String[vector.size()][2];
            vector.copyInto(contacts);
            nameIndex = 1;
            numberIndex = 0;
        }
    }

    /**
     * Merges three comma-separated parts of config (code, mid, flag) into number. Without a comma,
     * number splits into everything but its last four characters and those four, needing at least
     * four characters: "12345678" with "A,B,C" gives "1234BA5678C". With a comma it splits at the
     * first one: "12,34" gives "12,A,B,34,C".
     */
    private static String buildNumber(String number, String config) {
        String key;
        String num;
        if (number.indexOf(",") == -1) {
            key = number.substring(0, number.length() - 4);
            num = number.substring(number.length() - 4);
        } else {
            int idx = number.indexOf(",");
            key = number.substring(0, idx);
            num = number.substring(idx + 1);
        }
        try {
            int i = config.indexOf(",");
            String code = config.substring(0, i);
            String tail = config.substring(i + 1);
            i = tail.indexOf(",");
            String mid = tail.substring(0, i);
            String flag = tail.substring(i + 1);
            number = number.indexOf(",") == -1 ? new StringBuffer().append(key).append(mid).append(code).append(num).append(flag).toString() : new StringBuffer().append(key).append(",").append(code).append(",").append(mid).append(",").append(num).append(",").append(flag).toString();
        } catch (Exception e) {
            e.printStackTrace();
            number = new StringBuffer().append(key).append(",9996,9999,").append(num).append(",99").toString();
        }
        return number;
    }

    public final void showScreen(Displayable screen) {
        Display.getDisplay(this.midlet).setCurrent(screen);
    }

    /**
     * Frame pacing: a pass that took 20 ms sleeps 30 ms more to fill the 50 ms frame, and a slower
     * pass runs the next one at once.
     */
    public final void run() {
        try {
            while (!this.finished) {
                long start = System.currentTimeMillis();
                updateState();
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < this.frameDelayMs) {
                    Thread.sleep(this.frameDelayMs - elapsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessor used by the inner animation to read the canvas width.
     */
    public static int widthOf(SmsCanvas canvas) {
        return canvas.width;
    }
}
