import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas {
    public static GameCanvas instance = null;

    boolean exitFlag;
    boolean needRedraw;
    public static boolean fullRedraw;

    volatile boolean needPaint;
    CTmidlet midlet;
    Display display;

    boolean timerRunning;
    long timerDeadline;
    boolean timerExpired;

    BluetoothLink link;
    boolean linkAvailable;
    boolean linkLostNotice;
    long linkLostNoticeEnd;
    boolean quitRequested;

    MenuScreen menuScreen;
    byte[] playerStats;
    byte screenId;
    SeededRandom random;

    volatile boolean exited;
    volatile boolean hidden;

    long nextFrameTime;
    int frameTick;

    int linkSeed;

    // input state
    int[] keyStates;
    int keysHeld;
    int keysPressed;

    // settings and progress; only the first 40 bytes are stored, the rest is session state
    byte[] saveBytes;

    String[] mimeTypes;
    int[] soundTypes;
    String[] soundPaths;
    Object[] soundObjects;
    boolean[] soundIsPlayer;
    int[] soundStates;
    int currentSoundIndex;

    String[] textPaths;

    String[] textTable;
    short textCount;
    int[][] textOffsets;

    // text id tables
    int itemChoice;
    int[] menuTextIds;
    int[] itemOffsets;     // sprite offsets for each slot (16 entries)
    int[] itemTextIds;     // item label text ids (16 entries)
    int[] subTextIds;      // sub-action text ids (3 entries)
    int[] actionTextIds;   // action text ids (2 entries)

    int turnTimer;         // frames spent waiting for the link
    boolean stepPending;

    int[] portraitImages;
    int portraitPalette;
    int menuImages;       // high 16 bits = base image index
    int menuPalette;

    int cursorSlot;       // selected entry on the selection screen (0-7)
    int cursorSubSlot;
    int cursorFrame;
    boolean inMatch;          // true while a network match is in progress
    int[] scriptTable;    // menu scripts run by runScript

    // image / render state
    Image cursorImage;
    Image bgImage;
    Image boardImage;
    Image frameImage;
    int screenMode;      // current screen type
    int commandId;       // current command/menu id
    int commandCount;    // total label slots in use
    int rowCount;        // number of wrapped text rows
    int pendingCommand;  // command to open after a script has run
    int repeatCount;     // how many stack frames to pop on return
    int currentCmdIdx;   // index of the current command
    int cmdSlot;         // selection cursor pointing into label index
    int[] cmdTable;       // menu layout table

    int[] cmdReturnSlots;    // selection cursor per command id
    int[] returnStack;      // command id stack for hierarchical menus
    int stackDepth;        // current depth of returnStack

    int scrollOffset;   // vertical scroll offset of the list
    int hold1;
    int transitionPhase;
    int frameCounter;

    // label slots (populated per screen layout)
    short[] labelX;
    short[] labelY;
    short[] labelFlags;
    short[] labelCmd;
    String[] labelText;

    boolean menuReady;
    boolean initDone;
    boolean imagesLoaded;
    int menuStep;

    boolean dirty;
    int lastTierIndex;
    // paint flags (managed with &=~, |=)
    int paintFlags;

    // help / more-games screen
    Image menuHelpImage;
    int helpIdx;
    String[] helpPaths;      // 4 entries
    int[] helpTextIds; // first text id of each help page, 0 = page disabled

    boolean attractPending;

    // attract mode state machine
    int attractState;
    int attractTicks;
    Image[] attractFrames;  // 4 rotated images
    Image attractLogo;
    int[] rotationAngles;
    int attractImages;
    int attractPalette;

    // sprite engine fields
    int spriteCapacity;
    int labelCapacity;
    int spriteCount;
    int[] spriteOrder;
    int[] spriteIndex;
    int[] drawOrder;
    int[] spriteX;
    int[] spriteY;
    int[] spriteZ;
    int[] spriteFlags;

    short[] spriteAnimation;
    short[] spriteFrameIdx;
    short[] spriteTimer;
    short[] spriteSpeed;
    short[][] spritePalettes;      // palette per sprite
    short[][] spritePalettesBackup;    // backup of spritePalettes for restore

    short[] decodeBuffer;

    String[] labelTexts;
    byte[] labelAnchors;
    short[] labelSlot;
    int[] labelZ;
    short[] freeLabelList;
    int freeLabelTop;
    short[] labelWidth;
    short[] labelHeight;
    short[] labelAlign;
    short[] labelPad;
    short[] labelIndex;       // labelIndex[spriteSlot] = label slot index

    // sprite resource loader pending lists
    String[] imageSetPaths;
    int imageSetCount;
    int animationTotal;
    int frameTotal;
    int imageTotal;

    int[] sheetOffsets;
    String[] sheetPaths;
    int sheetCount;
    int nextSheetFrame;

    // loaded frame/image data
    int[] animationFlags;
    short[] animationLast;
    short[] animationFirst;
    short[] frameDurations;
    short[][] frameOffsets;  // [frame][0]=x, [frame][1]=y
    short[] frameImageIdx;
    short[] imageSetStart;
    short[] imageWidth;
    short[] imageHeight;
    short[] imageX;
    short[] imageY;
    short[][] imageData;
    byte[] imageEncoding;
    short[][] decodedImages;
    short[][] sheetFrames;

    void initSounds() {
        currentSoundIndex = -1;
        soundObjects = new Object[5];
        soundIsPlayer = new boolean[5];
        soundStates = new int[5];
        for (int i = 0; i < soundStates.length; i++) {
            soundStates[i] = -1;
        }
        for (int i = 0; i < 5; i++) {
            soundIsPlayer[i] = false;
            try {
                Class playerClass = Class.forName("javax.microedition.media.Player");
                if (soundTypes[i] == 3 || soundTypes[i] == 4 || soundStates[soundTypes[i]] == 0 || playerClass == null) {
                    // falls back to the Nokia sound API
                    throw new Exception();
                }
                soundObjects[i] = new SoundPlayer(soundPaths[i], mimeTypes[soundTypes[i]]);
                if (soundStates[soundTypes[i]] != 1) {
                    int savedVolume = ((SoundPlayer) soundObjects[i]).volume;
                    ((SoundPlayer) soundObjects[i]).setVolume(0);
                    ((SoundPlayer) soundObjects[i]).play();
                    ((SoundPlayer) soundObjects[i]).reopenIfClosed();
                    ((SoundPlayer) soundObjects[i]).setVolume(savedVolume);
                    soundStates[soundTypes[i]] = 1;
                }
                soundIsPlayer[i] = true;
            } catch (Exception ex1) {
                try {
                    soundStates[soundTypes[i]] = 0;
                    byte[] data = new byte[readTableValue(2 + i, 1)];
                    loadBytes(data, 2 + i);
                    soundObjects[i] = new Sound(data, 1);
                } catch (Exception ex2) {
                }
            }
        }
    }

    void stopSounds() {
        for (int i = 0; i < 5; i++) {
            try {
                if (soundIsPlayer[i]) {
                    ((SoundPlayer) soundObjects[i]).reopenIfClosed();
                } else {
                    ((Sound) soundObjects[i]).stop();
                }
            } catch (Exception ex1) {
            }
        }
        currentSoundIndex = -1;
    }

    void playSound(int soundIndex) {
        if (soundIndex == -1) {
            return;
        }
        if (instance.saveBytes[7] != 0) {
            if (soundIndex != this.currentSoundIndex) {
                stopSounds();
            }
            this.currentSoundIndex = soundIndex;
            try {
                if (soundIsPlayer[soundIndex]) {
                    ((SoundPlayer) soundObjects[soundIndex]).play();
                } else {
                    ((Sound) soundObjects[soundIndex]).play(1);
                }
            } catch (Exception ex1) {
            }
        }
    }


    public DataInputStream openResource(String path, int offset) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            skipStream(stream, offset);
            return stream;
        } catch (Exception ex1) {
            return null;
        }
    }

    public void skipStream(DataInputStream stream, int count) {
        if (count > 0) {
            try {
                stream.skipBytes(count);
            } catch (Exception ex1) {
            }
        }
    }

    public void closeStream(DataInputStream stream) {
        try {
            stream.close();
        } catch (Exception ex1) {
        }
    }

    public short readShort(DataInputStream stream) {
        try {
            return stream.readShort();
        } catch (Exception ex1) {
            return -1;
        }
    }

    public byte readByte(DataInputStream stream) {
        try {
            return stream.readByte();
        } catch (Exception ex1) {
            return -1;
        }
    }

    public int readInt(DataInputStream stream) {
        try {
            return stream.readInt();
        } catch (Exception ex1) {
            return -1;
        }
    }

    public void readBytes(DataInputStream stream, byte[] bytes) {
        try {
            stream.readFully(bytes);
        } catch (Exception ex1) {
        }
    }

    public void readShorts(DataInputStream stream, short[] shorts) {
        byte[] bs = new byte[shorts.length * 2];
        readBytes(stream, bs);
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((bs[i * 2] & 255) << 8 | bs[i * 2 + 1] & 255);
        }
        bs = null;
    }

    public void readInts(DataInputStream stream, int[] ints) {
        byte[] bs = new byte[ints.length * 4];
        readBytes(stream, bs);
        for (int i = 0; i < ints.length; i++) {
            ints[i] = (bs[i * 4] & 255) << 24 | (bs[i * 4 + 1] & 255) << 16 | (bs[i * 4 + 2] & 255) << 8
                    | bs[i * 4 + 3] & 255;
        }
        bs = null;
    }

    public int readTableValue(int index, int kind) {
        int value = -1;
        DataInputStream stream = openResource("22", 0);
        skipStream(stream, index * 2);
        skipStream(stream, readShort(stream) - 2);
        if (kind == 2) {
            value = readInt(stream);
        }
        if (kind == 1) {
            value = readShort(stream);
        }
        closeStream(stream);
        return value;
    }

    public void loadBytes(byte[] bytes, int index) {
        DataInputStream stream = openResource("22", 0);
        skipStream(stream, index * 2);
        skipStream(stream, readShort(stream));
        readBytes(stream, bytes);
        closeStream(stream);
    }

    public void loadInts(int[] ints, int index) {
        DataInputStream stream = openResource("22", 0);
        skipStream(stream, index * 2);
        skipStream(stream, readShort(stream));
        readInts(stream, ints);
        closeStream(stream);
    }

    public void loadByteRows(byte[][] rows, int index) {
        DataInputStream stream = openResource("22", 0);
        skipStream(stream, index * 2);
        skipStream(stream, readShort(stream) + 2);
        for (int row = 0; row < rows.length; row++) {
            readBytes(stream, rows[row]);
        }
        closeStream(stream);
    }

    Image loadImageCopy(String path) {
        Image source;
        try {
            source = Image.createImage(path);
        }
        catch (Exception ex1) {
            return null;
        }
        Image copy = Image.createImage(source.getWidth(), source.getHeight());
        Graphics graphics = copy.getGraphics();
        graphics.setClip(0, 0, copy.getWidth(), copy.getHeight());
        graphics.drawImage(source, 0, 0, 0);
        source = null;
        graphics = null;
        return copy;
    }

    Image loadImage(String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception ex1) { return null; }
    }

    void loadTexts() {
        for (int file = 0; file < 5; file++) {
            DataInputStream stream = instance.openResource(textPaths[file], 0);
            textCount = instance.readShort(stream);
            if (textOffsets == null) {
                textOffsets = new int[5][textCount + 1];
                textTable = new String[5];
            }
            textTable[file] = new String();
            int entry = 0;
            int offset = 0;
            for (; entry < textCount; entry++) {
                short length = (short)(instance.readShort(stream) - 1);
                byte[] bs = new byte[length];
                instance.readBytes(stream, bs);
                instance.readByte(stream);
                char[] cs = new char[length];
                for (int ch = 0; ch < length; ++ch) {
                    if (bs[ch] == -73) {
                        bs[ch] = 35;
                    }
                    cs[ch] = (char)bs[ch];
                    cs[ch] = (char)(cs[ch] & 255);
                }
                String piece = new String(cs);
                bs = null;
                cs = null;
                StringBuffer buffer = new StringBuffer();
                textTable[file] = buffer.append(textTable[file]).append(piece).toString();
                piece = null;
                buffer = null;
                textOffsets[file][entry] = offset;
                offset += length;
            }
            textOffsets[file][entry] = offset;
            instance.closeStream(stream);
        }
    }

    String getText(int index) {
        try {
            byte fileIdx = saveBytes[9];
            return textTable[fileIdx].substring(textOffsets[fileIdx][index], textOffsets[fileIdx][index + 1]);
        }
        catch (Exception ex1) {
            return "Invalid Text Pointer";
        }
    }

    boolean loadSave(byte[] bytes) {
        boolean ok = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("S", true);
            if (store.getNumRecords() == 0) {
                return false;
            }
            store.getRecord(1, bytes, 0);
            ok = true;
        }
        catch (Exception ex1) {
        }
        finally {
            try { store.closeRecordStore(); } catch (Exception ex1) {}
        }
        return ok;
    }

    void saveData(byte[] bytes, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("S", true);
            if (store.getNumRecords() != 0) {
                store.setRecord(1, bytes, 0, length);
            } else {
                store.addRecord(bytes, 0, length);
            }
        }
        catch (Exception ex1) {
        }
        finally {
            try { store.closeRecordStore(); } catch (Exception ex1) {}
        }
    }

    void loadTables() {
        cmdTable = new int[instance.readTableValue(0, 1)];
        instance.loadInts(cmdTable, 0);
        scriptTable = new int[instance.readTableValue(1, 1)];
        instance.loadInts(scriptTable, 1);
    }

    void loadImages() {
        frameImage = instance.loadImage("/9");
        cursorImage = instance.loadImage("/10");
        boardImage = instance.loadImage("/11");
        imagesLoaded = true;
    }

    void loadLayout() {
        menuImages = instance.registerImageSet("13");
        menuPalette = instance.addSpriteSheet("16", 448);
        portraitPalette = instance.addSpriteSheet("16", 176);
        for (int i = 0; i < 8; i++) {
            portraitImages[i] = instance.registerImageSet("12");
        }
    }

    void loadSpriteSheets() {
        instance.loadSheetData();
        instance.loadSpriteData();
    }

    void onPrepare() {
    }

    void loadMenus() {
        if (instance.linkAvailable) {
            instance.link.reset();
            inMatch = false;
            instance.linkLostNotice = false;
            instance.linkLostNoticeEnd = 0L;
            instance.link.packets[instance.link.sentSlot][12] = -1;
            instance.link.packets[instance.link.sentSlot ^ 1][12] = -1;
        }
        paintFlags = 0;
        frameCounter = 0;
        instance.quitRequested = false;
        instance.initSpriteBuffers(0, 0);
        instance.freeSpriteData();
        loadLayout();
        loadSpriteSheets();
        onPrepare();
        instance.initSpriteBuffers(0, 14400);
        labelX = new short[50];
        labelY = new short[50];
        labelFlags = new short[50];
        labelCmd = new short[50];
        labelText = new String[50];
        rowCount = 0;
        commandCount = 0;
        returnStack = new int[37];
        stackDepth = 0;
        if (!initDone) {
            cmdReturnSlots = new int[25];
            instance.saveBytes[45] = (byte)instance.midlet.getMoreGamesMode();
            instance.midlet.loadMoreGamesUrls();
            instance.saveBytes[46] = instance.linkAvailable ? (byte) 1 : (byte) 0;
        }
        loadTables();
        loadImages();
        initDone = true;
        menuReady = false;
        System.gc();
        int nextCmd = Integer.MIN_VALUE;
        stackDepth = 0;
        if (instance.saveBytes[10] == 0) {
            nextCmd = -2147483624;
        }
        if (instance.saveBytes[41] == 3) {
            if (instance.saveBytes[40] == 2) {
                lastTierIndex = 0;
                instance.saveBytes[41] = 0;
            } else {
                nextCmd = -2147483641;
                if (instance.saveBytes[40] == 0) {
                    lastTierIndex = instance.saveBytes[22];
                    if (instance.saveBytes[22] < 6) {
                        instance.saveBytes[22]++;
                        instance.saveBytes[6] = instance.saveBytes[15 + instance.saveBytes[22]];
                        instance.saveBytes[25] = 1;
                    } else {
                        instance.saveBytes[25] = 0;
                    }
                } else if (instance.saveBytes[22] == 0) {
                    instance.saveBytes[25] = 0;
                } else {
                    instance.saveBytes[25] = 1;
                }
                instance.saveData(instance.saveBytes, 40);
            }
        } else {
            instance.saveBytes[41] = 0;
        }
        menuStep = 0;
        if (nextCmd == Integer.MIN_VALUE) {
            setState(Integer.MIN_VALUE, 0);
        } else {
            setState(nextCmd, 1);
        }
        hold1 = 0;
        transitionPhase = 0;
        instance.saveBytes[30] = 0;
    }

    void unloadMenus() {
        transitionPhase = 2;
        menuReady = false;
        frameImage = null;
        bgImage = null;
        cursorImage = null;
        boardImage = null;
        instance.stopSounds();
        if (instance.exited) {
            return;
        }
        clearCommands();
        labelCmd = null;
        labelFlags = null;
        labelY = null;
        labelX = null;
        labelText = null;
        returnStack = null;
        cmdTable = null;
        scriptTable = null;
        instance.initSpriteBuffers(0, 0);
        instance.freeSpriteData();
        System.gc();
    }

    void renderFrame(Graphics graphics) {
        if (instance.needRedraw) {
            paintFlags = 65535;
            instance.needRedraw = false;
        }
        if (!menuReady) {
            return;
        }
        int leftCmd = 0;
        int rightCmd = 1;
        if (stackDepth == 0) {
            rightCmd = 2;
        }
        if (screenMode == 3) {
            leftCmd = -1;
            rightCmd = -1;
        }
        if (screenMode == 2) {
            leftCmd = -1;
        }
        if (screenMode == 1 && commandId == -2147483645) {
            leftCmd = -1;
        }
        if (screenMode == 6) {
            leftCmd = -1;
        }
        if (screenMode == 7) {
            int textY = 112;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            if (CTmidlet.moreGamesUrls[helpIdx] == null) {
                leftCmd = -1;
            }
            if (menuHelpImage != null) {
                if (helpIdx < helpPaths.length - 1) {
                    graphics.drawImage(menuHelpImage, 128 - menuHelpImage.getWidth() >> 1, 12, 0);
                } else if (instance.saveBytes[45] != 2) {
                    graphics.drawImage(menuHelpImage, 128 - menuHelpImage.getWidth() >> 1, 160 - menuHelpImage.getHeight() >> 1, 0);
                } else {
                    textY = 60;
                }
            } else {
                textY = 60;
            }
            int lineIdx = 0;
            if (helpIdx < helpPaths.length - 1 || instance.saveBytes[45] == 2) {
                while (instance.getText(helpTextIds[helpIdx] + lineIdx).compareTo("ENDT") != 0) {
                    drawCentered(graphics, instance.getText(helpTextIds[helpIdx] + lineIdx), textY + 13 * lineIdx);
                    ++lineIdx;
                }
            }
            if (findNextHelpPage(1, helpIdx) != helpIdx) {
                instance.drawSpriteFrame(graphics, 64 - (instance.getSpriteWidth(247 + ((menuImages & 0xFFFF0000) >> 16)) + instance.getSpriteWidth(247 + ((menuImages & 0xFFFF0000) >> 16)) / 4), 160 - instance.getSpriteHeight(247 + ((menuImages & 0xFFFF0000) >> 16)), 249, 0, instance.getFrameData(menuPalette, 3));
            }
            if (findNextHelpPage(-1, helpIdx) != helpIdx) {
                instance.drawSpriteFrame(graphics, 64 + instance.getSpriteWidth(247 + ((menuImages & 0xFFFF0000) >> 16)) / 4, 160 - instance.getSpriteHeight(247 + ((menuImages & 0xFFFF0000) >> 16)), 250, 0, instance.getFrameData(menuPalette, 3));
            }
            if (leftCmd >= 0) {
                instance.drawSpriteFrame(graphics, 2, 146, leftCmd, 0, instance.getFrameData(menuPalette, 3));
            }
            if (rightCmd >= 0) {
                instance.drawSpriteFrame(graphics, 107, 146, rightCmd, 0, instance.getFrameData(menuPalette, 3));
            }
        }
        if ((paintFlags & 1) == 1) {
            paintFlags &= ~1;
            if (screenMode == 1 && frameCounter >= 1) {
                if (screenMode != 7) {
                    graphics.drawImage(frameImage, 0, 0, 0);
                    graphics.drawImage(cursorImage, 0, 0, 0);
                }
                hold1 = 1;
            } else if (screenMode != 7) {
                graphics.setColor(16726319);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(frameImage, 0, 0, 0);
                graphics.drawImage(cursorImage, 0, 0, 0);
            }
            if (screenMode == 0 && instance.linkAvailable && inMatch && instance.link.sentSlot == 1
                    || screenMode == 5 && instance.linkAvailable && inMatch && instance.link.packets[instance.link.sentSlot][12] != -1) {
                if ((instance.frameTick & 15) < 8) {
                    drawCentered(graphics, instance.getText(51), 147);
                }
            } else {
                if (((!inMatch || screenMode != 5 || (instance.link.packets[instance.link.sentSlot ^ 1][12] & -9) != (cursorSlot & -9))) && leftCmd >= 0) {
                    instance.drawSpriteFrame(graphics, 2, 146, leftCmd, 0, instance.getFrameData(menuPalette, 3));
                }
                if ((!inMatch || screenMode != 5 || instance.link.sentSlot != 1) && rightCmd >= 0) {
                    instance.drawSpriteFrame(graphics, 107, 146, rightCmd, 0, instance.getFrameData(menuPalette, 3));
                }
            }
            if (screenMode == 6) {
                if (instance.saveBytes[44] == 3) {
                    if ((instance.frameTick & 15) < 8) {
                        drawCentered(graphics, instance.getText(47), 80);
                    }
                } else if (instance.saveBytes[44] == 2) {
                    if ((instance.frameTick & 15) < 8) {
                        if (itemChoice == 0) {
                            drawCentered(graphics, instance.getText(51), 60);
                        } else {
                            drawCentered(graphics, instance.getText(44), 60);
                        }
                    }
                    drawCentered(graphics, instance.getText(45), 80);
                    drawCentered(graphics, instance.getText(46), 95);
                } else if ((instance.frameTick & 15) < 8) {
                    drawCentered(graphics, instance.getText(43), 80);
                }
            }
        }
        if ((paintFlags & 4) == 4) {
            paintFlags &= ~4;
            drawItems(graphics);
        }
        if (screenMode == 1) {
            if (scrollOffset > -(rowCount - (160 - cursorImage.getHeight() - 14 - 2 - 2 - 8) / 15)) {
                instance.drawSpriteFrame(graphics, 64 - (instance.getSpriteWidth(247 + ((menuImages & 0xFFFF0000) >> 16)) + instance.getSpriteWidth(247 + ((menuImages & 0xFFFF0000) >> 16)) / 4), 160 - instance.getSpriteHeight(247 + ((menuImages & 0xFFFF0000) >> 16)), 249, 0, instance.getFrameData(menuPalette, 3));
            }
            if (scrollOffset < 0) {
                instance.drawSpriteFrame(graphics, 64 + instance.getSpriteWidth(247 + ((menuImages & 0xFFFF0000) >> 16)) / 4, 160 - instance.getSpriteHeight(247 + ((menuImages & 0xFFFF0000) >> 16)), 250, 0, instance.getFrameData(menuPalette, 3));
            }
        }
        if (instance.linkAvailable && instance.linkLostNotice) {
            graphics.drawImage(frameImage, 0, 0, 0);
            graphics.drawImage(cursorImage, 0, 0, 0);
            if ((instance.frameTick & 7) > 2) {
                drawCentered(graphics, instance.getText(49), 80);
            }
        }
        onFrame();
        ++frameCounter;
    }

    byte updateFrame() {
        int selectPressed;
        if (instance.quitRequested) {
            menuReady = false;
            return 3;
        }
        if (!instance.timerExpired) {
            return 0;
        }
        if (!menuReady) {
            menuReady = true;
            if (screenMode != 3) {
                instance.playSound(1);
            }
            return 0;
        }
        if (inMatch) {
            if (instance.linkAvailable && instance.link.isFailed()) {
                instance.link.reset();
                instance.linkLostNotice = true;
                instance.linkLostNoticeEnd = System.currentTimeMillis() + 5000L;
                inMatch = false;
            }
            selectPressed = instance.link.keysPressed[0] & 256;
        } else {
            selectPressed = instance.keysPressed & 256;
        }
        if (instance.linkAvailable && instance.linkLostNotice) {
            if (System.currentTimeMillis() <= instance.linkLostNoticeEnd) {
                return 0;
            }
            instance.linkLostNotice = false;
            setState(Integer.MIN_VALUE, 0);
        }
        if (screenMode == 6) {
            if (instance.saveBytes[44] == 0) {
                if (instance.linkAvailable) {
                    if (instance.link.isConnected()) {
                        instance.link.beginMode(1);
                        instance.saveBytes[44] = 2;
                        itemChoice = 0;
                        return 0;
                    }
                    setState(0, 2);
                    setState(-2147483631, 1);
                }
            } else if (instance.saveBytes[44] == 1) {
                if (instance.linkAvailable) {
                    if (instance.link.isConnected()) {
                        instance.link.beginMode(2);
                        instance.saveBytes[44] = 2;
                        itemChoice = 1;
                        return 0;
                    }
                    setState(0, 2);
                    setState(-2147483631, 1);
                }
            } else if (instance.linkAvailable && instance.saveBytes[44] == 2) {
                paintFlags |= 65535;
                if (instance.link.isReady()) {
                    instance.saveBytes[44] = 3;
                    inMatch = true;
                    turnTimer = 0;
                    instance.saveBytes[11] = 1;
                    instance.saveBytes[1] = 3;
                    instance.saveBytes[2] = 2;
                    instance.saveBytes[3] = 1;
                    instance.link.packets[instance.link.sentSlot][13] = 1;
                }
                if (instance.link.isFailed()) {
                    instance.link.reset();
                    inMatch = false;
                    setState(0, 2);
                    setState(-2147483630, 1);
                } else if (selectPressed != 0 && !inMatch) {
                    setState(0, 2);
                    instance.link.reset();
                    inMatch = false;
                }
                return 0;
            } else {
                paintFlags |= 65535;
                if (turnTimer > 30) {
                    setState(0, 2);
                    setState(-2147483637, 1);
                }
                ++turnTimer;
                return 0;
            }
        }
        if (screenMode == 7) {
            int nextHelp = helpIdx;
            if ((instance.keysPressed & 2) != 0) {
                nextHelp = findNextHelpPage(1, helpIdx);
            }
            if ((instance.keysPressed & 1) != 0) {
                nextHelp = findNextHelpPage(-1, helpIdx);
            }
            if ((instance.keysPressed & 144) != 0) {
                if (CTmidlet.moreGamesUrls[helpIdx] != null) {
                    setState(-2147483627, 1);
                    return 0;
                }
            }
            if (nextHelp != helpIdx) {
                helpIdx = nextHelp;
                if (helpPaths[helpIdx] != "") {
                    menuHelpImage = instance.loadImage(helpPaths[helpIdx]);
                } else {
                    menuHelpImage = null;
                }
                paintFlags |= 65535;
            }
        }
        if (screenMode == 2 && (instance.keysPressed & 256) != 0) {
            setState(0, 2);
            return 0;
        }
        if (screenMode == 1) {
            if ((instance.keysPressed & 10) != 0 && scrollOffset > -(rowCount - (160 - cursorImage.getHeight() - 14 - 2 - 2 - 8) / 15)) {
                --scrollOffset;
                paintFlags |= 65535;
            }
            if ((instance.keysPressed & 5) != 0 && scrollOffset < 0) {
                ++scrollOffset;
                paintFlags |= 65535;
            }
            int selectMask;
            if (commandId == -2147483645) {
                selectMask = 256;
            }
            else {
                selectMask =  144;
            }
            if ((instance.keysPressed & selectMask) != 0) {
                if (commandId != -2147483645 && commandId != -2147483631 && commandId != -2147483630) {
                    setState(-2147483643, 0);
                } else {
                    setState(0, 2);
                }
                return 0;
            }
        }
        if (screenMode == 0) {
            int nextPressed;
            int prevPressed;
            int okPressed;
            if (inMatch && instance.linkAvailable) {
                nextPressed = instance.link.keysPressed[0] & 10;
                prevPressed = instance.link.keysPressed[0] & 5;
                okPressed = instance.link.keysPressed[0] & 144;
                paintFlags |= 65535;
            } else {
                nextPressed = instance.keysPressed & 10;
                prevPressed = instance.keysPressed & 5;
                okPressed = instance.keysPressed & 144;
            }
            if (nextPressed != 0) {
                setCommandFlag((byte)0, cmdSlot);
                ++cmdSlot;
                if (cmdSlot >= commandCount) {
                    cmdSlot = 0;
                }
                setCommandFlag((byte)1, cmdSlot);
            }
            if (prevPressed != 0) {
                setCommandFlag((byte)0, cmdSlot);
                --cmdSlot;
                if (cmdSlot < 0) {
                    cmdSlot = commandCount - 1;
                }
                setCommandFlag((byte)1, cmdSlot);
            }
            if (okPressed != 0) {
                byte result = runScript(labelCmd[cmdSlot], scriptTable);
                if (instance.saveBytes[30] != 0) {
                    if (instance.saveBytes[30] == 1) {
                        return 1;
                    }
                    if (instance.saveBytes[30] == 2) {
                        if (CTmidlet.moreGamesUrls[helpIdx] != null) {
                            CTmidlet.platformUrl = CTmidlet.moreGamesUrls[helpIdx];
                            return 1;
                        }
                    }
                }
                if (instance.saveBytes[43] == 1) {
                    instance.saveBytes[43] = 0;
                    if (instance.saveBytes[41] == 3) {
                        for (int slot = 0; slot < 7; ++slot) {
                            int picked = 0;
                            while (picked == 0) {
                                int dup = 0;
                                byte candidate = (byte)((instance.random.nextInt() & 255) % 8 | instance.saveBytes[5] & 8);
                                if (candidate != instance.saveBytes[5]) {
                                    for (int k = 0; k < slot; ++k) {
                                        if (instance.saveBytes[15 + k] == candidate) {
                                            dup = 1;
                                        }
                                    }
                                    if (dup == 0) {
                                        instance.saveBytes[15 + slot] = candidate;
                                        picked = 1;
                                    }
                                }
                            }
                        }
                        if (!instance.linkAvailable || instance.linkAvailable && !inMatch) {
                            instance.saveBytes[6] = instance.saveBytes[15];
                        }
                    } else if (!instance.linkAvailable || instance.linkAvailable && !inMatch) {
                        byte candidate;
                        for (candidate = instance.saveBytes[5]; candidate == instance.saveBytes[5]; candidate = (byte)((instance.random.nextInt() & 255) % 8 | instance.saveBytes[5] & 8)) {
                        }
                        instance.saveBytes[6] = candidate;
                    }
                }
                if (result == 1) {
                    setState(pendingCommand, 1);
                    if (repeatCount != 0) {
                        stackDepth -= repeatCount;
                        if (stackDepth < 0) {
                            stackDepth = 0;
                        }

                        repeatCount = 0;
                    }
                    return 0;
                }
            }
        } else if (screenMode == 3) {
            instance.startTimer(1500);
            instance.quitRequested = true;
            return 0;
        } else {
            if (screenMode == 4) {
                if ((instance.keysPressed & 144) != 0) {
                    if (instance.saveBytes[40] == 0) {
                        if (lastTierIndex == 6) {
                            setState(Integer.MIN_VALUE, 0);
                        } else {
                            setState(-2147483643, 0);
                        }
                    } else {
                        setState(Integer.MIN_VALUE, 0);
                    }
                    return 0;
                }
                if ((instance.keysPressed & 256) != 0) {
                    setState(Integer.MIN_VALUE, 0);
                    return 0;
                }
            } else if (screenMode == 5) {
                int leftPressed;
                int rightPressed;
                int okPressed;
                if (inMatch && instance.linkAvailable) {
                    leftPressed = instance.link.keysPressed[instance.link.sentSlot] & 8;
                    rightPressed = instance.link.keysPressed[instance.link.sentSlot] & 4;
                    okPressed = instance.link.keysPressed[instance.link.sentSlot] & 144;
                } else {
                    leftPressed = instance.keysPressed & 8;
                    rightPressed = instance.keysPressed & 4;
                    okPressed = instance.keysPressed & 144;
                }
                if (!instance.linkAvailable || instance.linkAvailable && (!inMatch || inMatch && instance.link.packets[instance.link.sentSlot][12] == -1)) {
                    if (leftPressed != 0) {
                        ++cursorSlot;
                        cursorSlot &= 7;
                        instance.needRedraw = true;
                    }
                    if (rightPressed != 0) {
                        --cursorSlot;
                        cursorSlot &= 7;
                        instance.needRedraw = true;
                    }
                }
                if (instance.saveBytes[11] == 0) {
                    instance.saveBytes[12] = (byte)cursorSlot;
                } else {
                    instance.saveBytes[13] = (byte)cursorSlot;
                }
                instance.saveBytes[14] = (byte)cursorSlot;
                instance.saveBytes[5] = (byte)cursorSlot;
                int needScript = 0;
                if (instance.linkAvailable && inMatch) {
                    if (instance.link.packets[instance.link.sentSlot ^ 1][14] != 0) {
                        instance.link.packets[instance.link.sentSlot ^ 1][14] = 0;
                        paintFlags |= 65535;
                    }
                    if (instance.link.packets[instance.link.sentSlot][12] == -1 && okPressed != 0
                            && (instance.saveBytes[5] & -9) != (instance.link.packets[instance.link.sentSlot ^ 1][12] & -9)) {
                        instance.link.packets[instance.link.sentSlot][12] = (byte)(instance.saveBytes[5] | 8);
                        instance.link.packets[instance.link.sentSlot][14] = 1;
                        paintFlags |= 65535;
                        return 0;
                    }
                    if (instance.link.packets[instance.link.sentSlot][12] != -1 && instance.link.packets[instance.link.sentSlot ^ 1][12] != -1) {
                        needScript = 1;
                    } else if (instance.link.packets[instance.link.sentSlot][12] != -1) {
                        paintFlags |= 65535;
                    }
                } else if (okPressed != 0) {
                    needScript = 1;
                }
                if (needScript != 0) {
                    if (instance.linkAvailable && inMatch) {
                        instance.saveBytes[6] = (byte)(instance.link.packets[instance.link.sentSlot ^ 1][12] & -9);
                        instance.link.packets[instance.link.sentSlot][12] = -1;
                    }
                    if (runScript(labelCmd[cmdSlot], scriptTable) == 1) {
                        setState(pendingCommand, 1);
                        if (repeatCount != 0) {
                            stackDepth -= repeatCount;
                            if (stackDepth < 0) {
                                stackDepth = 0;
                            }

                            repeatCount = 0;
                        }
                        return 0;
                    }
                }
            }
        }
        if (screenMode != 3 && screenMode != 4 && selectPressed != 0) {
            if (instance.linkAvailable && inMatch && instance.link.packets[0][12] != -1) {
                return 0;
            }
            if (instance.linkAvailable) {
                instance.link.packets[instance.link.sentSlot][12] = -1;
            }
            if (instance.saveBytes[10] == 0) {
                return 1;
            }
            if (stackDepth != 0) {
                setState(0, 2);
                if (commandId == -2147483636 && instance.linkAvailable) {
                    instance.link.reset();
                    inMatch = false;
                }
            } else {
                setState(-2147483628, 1);
            }
        }
        return 0;
    }

    void setState(int cmd, int mode) {
        clearCommands();
        rowCount = 0;
        switch (mode) {
            case 0: {
                stackDepth = 0;
                break;
            }
            case 1: {
                cmdReturnSlots[currentCmdIdx] = cmdSlot;
                returnStack[stackDepth++] = currentCmdIdx | Integer.MIN_VALUE;
                break;
            }
            case 2: {
                cmdReturnSlots[currentCmdIdx] = cmdSlot;
                cmd = returnStack[--stackDepth];
                break;
            }
        }
        int idx = 0;
        while (idx < cmdTable.length) {
            if (cmdTable[idx++] == cmd) {
                break;
            }
        }
        int entry = cmdTable[idx++];
        screenMode = entry & 15;
        commandId = cmd;
        int word;
        while ((word = cmdTable[idx++]) != -1) {
            labelCmd[commandCount] = (short)(word & 4095);
            layoutItem(commandCount, word);
            ++commandCount;
        }
        currentCmdIdx = cmd & Integer.MAX_VALUE;
        setCommandFlag((byte)0, -1);
        cmdSlot = 0;
        if (screenMode == 7) {
            helpIdx = 0;
            for (int ii = 0; ii < helpTextIds.length; ++ii) {
                if (helpTextIds[ii] != 0) {
                    helpIdx = ii;
                    break;
                }
            }
            if (helpPaths[helpIdx] != "") {
                menuHelpImage = instance.loadImage(helpPaths[helpIdx]);
            } else {
                menuHelpImage = null;
            }
        }
        if (screenMode == 0) {
            if (commandId == -2147483626) {
                scrollOffset = (144 - cursorImage.getHeight() - 75) / 2 + cursorImage.getHeight() + 45;
            }
            else {
                scrollOffset = (160 - cursorImage.getHeight() - 14 - 2 - 2 - 15 * commandCount) / 2 + cursorImage.getHeight();
            }
            for (int ii = 0; ii < commandCount; ++ii) {
                labelY[ii] = (short)(15 * ii);
            }
            if ((entry & 240) >> 4 == 15) {
                cmdSlot = cmdReturnSlots[currentCmdIdx];
            } else if ((entry & 240) >> 4 == 14) {
                cmdSlot = instance.saveBytes[(entry & 3840) >> 8];
            } else {
                cmdSlot = (entry & 240) >> 4;
            }
            setCommandFlag((byte)1, cmdSlot);
        }
        if (screenMode == 1) {
            scrollOffset = 0;
        }
        if (screenMode == 5) {
            if (instance.saveBytes[0] < 3) {
                cursorSlot = instance.saveBytes[14];
                if (cursorSlot < 0 || cursorSlot > 7) {
                    cursorSlot = 0;
                }
                cursorSubSlot = 0;
                cursorFrame = 7;
            } else if (instance.saveBytes[11] == 0) {
                cursorSlot = instance.saveBytes[12];
                if (cursorSlot < 0 || cursorSlot > 7) {
                    cursorSlot = 0;
                }
                cursorSubSlot = 0;
                cursorFrame = 7;
            }
        }
        paintFlags |= 65535;
        menuStep = cmd;
        if (screenMode == 0 && cmd == Integer.MIN_VALUE) {
            instance.saveBytes[41] = 0;
        }
    }

    void clearCommands() {
        while (commandCount > 0) {
            --commandCount;
            labelFlags[commandCount] = 0;
            labelText[commandCount] = null;
        }
    }

    void layoutItem(int slot, int entry) {
        int textId = (entry & 0x7ff000) >> 12;
        int argIdx = (entry & 0x1f800000) >> 23;
        switch (entry & 0xe0000000) {
            case Integer.MIN_VALUE: {
                if (instance.saveBytes[argIdx + 40] == 0) {
                    --commandCount;
                    return;
                }
                break;
            }
        }
        if (screenMode == 1 || screenMode == 2) {
            int count = commandCount;
            String text = instance.getText(textId);
            int wordEnd = 0;
            int lineEnd = 0;
            int overflow = 0;
            int done = 0;
            String word = "";
            String line = "";
            int alignX = 1;
            int nextAlignX = 1;
            short yPos = (short)(count * 15 + (cursorImage.getHeight() + (160 - cursorImage.getHeight() - 14 - 2 - 2 - (160 - cursorImage.getHeight() - 14 - 2 - 2 - 8) / 15 * 15) / 2 + 15));
            int charIdx = 0;
            while (done == 0) {
                char ch = text.charAt(charIdx);
                switch (ch) {
                    case '\u00b7': {
                        word = new StringBuffer().append(word).append('#').toString();
                        break;
                    }
                    case '\n': {
                        lineEnd = 1;
                        wordEnd = 1;
                        nextAlignX = 1;
                        break;
                    }
                    case '\t': {
                        wordEnd = 1;
                        nextAlignX = 11;
                        alignX = 11;
                        break;
                    }
                    case ' ': {
                        wordEnd = 1;
                        break;
                    }
                    default: {
                        word = new StringBuffer().append(word).append(ch).toString();
                    }
                }
                if (charIdx == text.length() - 1) {
                    lineEnd = 1;
                    wordEnd = 1;
                    done = 1;
                }
                while (wordEnd != 0 || lineEnd != 0 || overflow != 0) {
                    if (wordEnd != 0) {
                        String prevLine = line;
                        if (line.length() == 0) {
                            line = word;
                        } else {
                            line = new StringBuffer().append(line).append(" ").append(word).toString();
                        }
                        if (instance.measureText(line, 1, 0, 4) < 123) {
                            word = "";
                            wordEnd = 0;
                            if (done != 0) {
                                lineEnd = 1;
                            }
                        } else {
                            line = prevLine;
                            overflow = 1;
                            nextAlignX = 1;
                        }
                    }
                    if (lineEnd == 0 && overflow == 0) continue;
                    labelText[count] = line;
                    labelX[count] = (short)alignX;
                    labelY[count] = yPos;
                    yPos += 15;
                    ++count;
                    line = "";
                    ++rowCount;
                    if (overflow != 0) {
                        overflow = 0;
                        alignX = nextAlignX;
                        continue;
                    }
                    lineEnd = 0;
                    alignX = nextAlignX;
                }
                ++charIdx;
            }
            commandCount = count - 1;
        } else {
            switch (entry & 0xe0000000) {
                case 1073741824: {
                    labelText[slot] = new StringBuffer().append(instance.getText(textId)).append(" ").append(instance.getText(actionTextIds[instance.saveBytes[argIdx]])).toString();
                    break;
                }
                case 1610612736: {
                    labelText[slot] = new StringBuffer().append(instance.getText(textId)).append(" ").append(instance.getText(subTextIds[instance.saveBytes[argIdx]])).toString();
                    break;
                }
                case 536870912: {
                    labelText[slot] = new StringBuffer().append(instance.getText(textId)).append(" ").append(instance.saveBytes[argIdx]).toString();
                    break;
                }
                default: {
                    labelText[slot] = instance.getText(textId);
                    break;
                }
            }
            labelX[slot] = (short)((128 - instance.measureText(labelText[slot], 0, 0, 4)) / 2);
        }
    }


    byte runScript(int target, int[] script) {
        int depth = 0;
        boolean[] condStack = new boolean[10];
        for (int k = 0; k < 10; ++k) {
            condStack[k] = true;
        }
        boolean cond = true;
        int retCode = 0;
        for (int pos = 0; pos < script.length; ++pos) {
            if (script[pos] == target) {
                for (; script[pos] != -1; ++pos) {
                    int field = script[pos] & 268435455;
                    int idx = (script[pos] & 65280) >> 8;
                    byte value = (byte)(script[pos] & 255);
                    int op = script[pos] & -268435456;
                    switch (op) {
                        case 268435456: {
                            condStack[depth++] = cond;
                            if (cond) {
                                cond = instance.saveBytes[idx] == value;
                            }
                            break;
                        }
                        case 536870912: {
                            if (condStack[depth - 1]) {
                                cond = !cond;
                            }
                            break;
                        }
                        case 805306368: {
                            --depth;
                            cond = condStack[depth];
                            break;
                        }
                    }
                    if (cond) {
                        switch (op) {
                            case Integer.MIN_VALUE: {
                                instance.saveBytes[idx] = value;
                                instance.saveData(instance.saveBytes, 40);
                                break;
                            }
                            case -1879048192: {
                                retCode = 5;
                                break;
                            }
                            case -1610612736: {
                                layoutItem(cmdSlot, field << 12);
                                paintFlags |= 65535;
                                break;
                            }
                            case -1342177280: {
                                repeatCount = field;
                                break;
                            }
                            case -1073741824: {
                                instance.playSound(1);
                                break;
                            }
                            case -805306368: {
                                instance.stopSounds();
                                break;
                            }
                            case -268435456: {
                                setState(0, 2);
                                break;
                            }
                            case 1073741824: {
                                return (byte)retCode;
                            }
                            case 1342177280: {
                                instance.saveBytes[idx] = instance.saveBytes[value];
                                break;
                            }
                            case 1879048192: {
                                int newCmd = idx | Integer.MIN_VALUE;
                                retCode = 1;
                                pendingCommand = newCmd;
                                break;
                            }
                        }
                    }
                }
                return (byte)retCode;
            }
        }
        return 6;
    }

    void setCommandFlag(byte flag, int slot) {
        if (slot == -1) {
            int count = commandCount;
            while (count > 0) {
                --count;
                applyFlag(count, flag);
            }
        } else {
            applyFlag(slot, flag);
        }
    }

    void applyFlag(int slot, int flag) {
        if (flag == 0) {
            labelFlags[slot] &= -129;
            paintFlags |= 65535;
            return;
        }
        if (flag == 1) {
            labelFlags[slot] |= 128;
            paintFlags |= 65535;
            return;
        }
    }

    void drawItems(Graphics graphics) {
        for (int idx = 0; idx < commandCount; ++idx) {
            if (screenMode == 1) {
                if (labelY[idx] + scrollOffset * 15 < (160 - cursorImage.getHeight() - 14 - 2 - 2 - 8) / 15 * 15 + (cursorImage.getHeight() + (160 - cursorImage.getHeight() - 14 - 2 - 2 - (160 - cursorImage.getHeight() - 14 - 2 - 2 - 8) / 15 * 15) / 2 + 15) - 1
                        && labelY[idx] + scrollOffset * 15 >= cursorImage.getHeight() + (160 - cursorImage.getHeight() - 14 - 2 - 2 - (160 - cursorImage.getHeight() - 14 - 2 - 2 - 8) / 15 * 15) / 2 + 15 - 1) {
                    instance.drawString(graphics, labelText[idx], labelX[idx], labelY[idx] + scrollOffset * 15 - 15, 1, 0, 4, instance.getFrameData(menuPalette, 0));
                }
            } else if (screenMode == 0) {
                if (commandId == -2147483628 || commandId == -2147483627) {
                    drawCentered(graphics, instance.getText(105), cursorImage.getHeight() + 8);
                }
                if (commandId == -2147483626) {
                    drawCentered(graphics, instance.getText(38), (144 - cursorImage.getHeight() - 75) / 2 + cursorImage.getHeight());
                    drawCentered(graphics, instance.getText(39), (144 - cursorImage.getHeight() - 75) / 2 + cursorImage.getHeight() + 15);
                    drawCentered(graphics, instance.getText(40), (144 - cursorImage.getHeight() - 75) / 2 + cursorImage.getHeight() + 30);
                }
                String text = labelText[idx];
                short textX = labelX[idx];
                if ((labelFlags[idx] & 128) != 0) {
                    graphics.setColor(14639);
                    instance.drawRows(graphics, 2, scrollOffset + labelY[idx], 124, 15, 2);
                    graphics.setColor(1067327);
                    instance.drawRows(graphics, 2, scrollOffset + labelY[idx], 123, 14, 2);
                }
                instance.drawString(graphics, text, textX, labelY[idx] + scrollOffset + 1, 0, 0, 4, instance.getFrameData(menuPalette, 0));
            }
        }
        if (screenMode == 5) {
            graphics.setColor(1067327);
            graphics.setColor(14639);
            instance.drawRows(graphics, 1, 128, 126, 15, 2);
            graphics.setColor(1067327);
            instance.drawRows(graphics, 1, 128, 125, 14, 2);
            drawCentered(graphics, instance.getText(itemTextIds[cursorSlot]), 129);
            instance.drawSpriteFrame(graphics, 2, 135 - instance.getSpriteHeight(247 + ((menuImages & 0xFFFF0000) >> 16)) / 2, 247 + ((menuImages & 0xFFFF0000) >> 16), 0, instance.getFrameData(menuPalette, 3));
            instance.drawSpriteFrame(graphics, 126 - instance.getSpriteWidth(247 + ((menuImages & 0xFFFF0000) >> 16)), 135 - instance.getSpriteHeight(247 + ((menuImages & 0xFFFF0000) >> 16)) / 2, 248 + ((menuImages & 0xFFFF0000) >> 16), 0, instance.getFrameData(menuPalette, 3));
            graphics.drawImage(boardImage, (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3, 36, 0);
            instance.drawSpriteFrame(graphics, (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3, 36, itemOffsets[cursorSlot] + ((portraitImages[cursorSlot] & 0xFFFF0000) >> 16), 0, instance.getFrameData(portraitPalette, cursorSlot));
            if (instance.linkAvailable && inMatch && screenMode == 5 && (instance.link.packets[instance.link.sentSlot ^ 1][12] & -9) == (cursorSlot & -9)) {
                instance.drawSpriteFrame(graphics, (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3, 36, 3 + ((menuImages & 0xFFFF0000) >> 16), 0, instance.getFrameData(menuPalette, 1));
            }
            drawBar(graphics, (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3 + 46 + (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3 + 5, 54, 62, 2, instance.playerStats[cursorSlot * 5 + 2]);
            instance.drawSpriteFrame(graphics, (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3 + 46 + (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3, 36, 244 + ((menuImages & 0xFFFF0000) >> 16), 0, instance.getFrameData(menuPalette, 2));
            drawBar(graphics, (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3 + 46 + (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3 + 5, 36 + instance.getSpriteHeight(244 + ((menuImages & 0xFFFF0000) >> 16)) + (87 - instance.getSpriteHeight(244 + ((menuImages & 0xFFFF0000) >> 16)) * 3) / 2 + 18, 62, 2, instance.playerStats[cursorSlot * 5 + 4]);
            instance.drawSpriteFrame(graphics, (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3 + 46 + (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3, 36 + instance.getSpriteHeight(244 + ((menuImages & 0xFFFF0000) >> 16)) + (87 - instance.getSpriteHeight(244 + ((menuImages & 0xFFFF0000) >> 16)) * 3) / 2, 245 + ((menuImages & 0xFFFF0000) >> 16), 0, instance.getFrameData(menuPalette, 2));
            drawBar(graphics, (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3 + 46 + (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3 + 5, 123 - instance.getSpriteHeight(244 + ((menuImages & 0xFFFF0000) >> 16)) + 18, 62, 2, instance.playerStats[cursorSlot * 5 + 0]);
            instance.drawSpriteFrame(graphics, (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3 + 46 + (128 - (46 + instance.getSpriteWidth(244 + ((menuImages & 0xFFFF0000) >> 16)))) / 3, 123 - instance.getSpriteHeight(244 + ((menuImages & 0xFFFF0000) >> 16)), 246 + ((menuImages & 0xFFFF0000) >> 16), 0, instance.getFrameData(menuPalette, 2));
        }
        if (screenMode == 3) {
            if (instance.saveBytes[41] == 3) {
                int top = cursorImage.getHeight() + 16;
                int step = (160 - top) / 6;
                drawCentered(graphics, instance.getText(menuTextIds[instance.saveBytes[22]]), top + step * 0);
                drawCentered(graphics, instance.getText(itemTextIds[instance.saveBytes[5]]), top + step * 2);
                drawCentered(graphics, instance.getText(52), top + step * 3);
                drawCentered(graphics, instance.getText(itemTextIds[instance.saveBytes[15 + instance.saveBytes[22]]]), top + step * 4);
            } else if (instance.saveBytes[41] == 2) {
                int top = cursorImage.getHeight() + 16;
                int step = (160 - top) / 6;
                drawCentered(graphics, instance.getText(itemTextIds[instance.saveBytes[5]]), top + step * 0);
                drawCentered(graphics, instance.getText(52), top + step * 1);
                drawCentered(graphics, instance.getText(itemTextIds[instance.saveBytes[6]]), top + step * 2);
                drawCentered(graphics, instance.getText(93), top + step * 4);
            } else {
                drawCentered(graphics, instance.getText(93), 80);
            }
        } else if (screenMode == 4) {
            if (instance.saveBytes[41] == 3) {
                int firstId;
                int secondId;
                int thirdId;
                if (instance.saveBytes[40] == 0) {
                    if (lastTierIndex == 6) {
                        firstId = 64;
                        secondId = 65;
                        thirdId = 66;
                    } else {
                        firstId = 58;
                        secondId = 59;
                        thirdId = 60;
                    }
                } else {
                    firstId = 61;
                    secondId = 62;
                    thirdId = 63;
                }
                int height = cursorImage.getHeight();
                int gap = (146 - height) / 5;
                drawCentered(graphics, instance.getText(firstId), height + gap * 0);
                drawCentered(graphics, instance.getText(secondId), height + gap * 1);
                drawCentered(graphics, instance.getText(thirdId), height + gap * 2);
            }
        } else if (screenMode == 2) {
            String title = "RolandGarros 2007";
            String name = "STUDIO";
            String version = "1.0.1";
            if (title != null) {
                drawCentered(graphics, title, 74 + (cursorImage.getHeight() - cursorImage.getHeight() / 2) - 19 - 19);
            }
            if (name != null) {
                drawCentered(graphics, name, 74 + (cursorImage.getHeight() - cursorImage.getHeight() / 2) - 19);
            }
            if (version != null) {
                drawCentered(graphics, version, 74 + (cursorImage.getHeight() - cursorImage.getHeight() / 2));
            }
            drawCentered(graphics, "www.studio.example", 74 + (cursorImage.getHeight() - cursorImage.getHeight() / 2) + 19);
        }
    }

    void drawBar(Graphics graphics, int x, int y, int width, int height, int percent) {
        graphics.setColor(16747008);
        drawRect(graphics, x, y, width, height);
        graphics.setColor(16771113);
        drawRect(graphics, x, y, width * (percent - 60) / 40, height);
    }

    void drawCentered(Graphics graphics, String text, int y) {
        instance.drawString(graphics, text, (128 - instance.measureText(text, 0, 0, 4)) / 2, y, 0, 0, 4, instance.getFrameData(menuPalette, 0));
    }

    void onFrame() {
    }

    void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    int findNextHelpPage(int dir, int current) {
        int found = 0;
        int index = current;
        search: {
            if (dir == 1) {
                do {
                    if (index >= helpPaths.length - 1) break search;
                } while (helpTextIds[++index] == 0);
                found = 1;
            } else {
                while (index > 0) {
                    if (helpTextIds[--index] != 0) {
                        found = 1;
                        break;
                    }
                }
            }
        }
        if (found != 0) {
            return index;
        }
        return current;
    }

    void loadAttract() {
        instance.initSpriteBuffers(0, 4096);
        instance.freeSpriteData();
        attractImages = instance.registerImageSet("/6");
        attractPalette = instance.addSpriteSheet("/16", 48);
        instance.loadSheetData();
        instance.loadSpriteData();
        short[] sprite = instance.getFrameData(attractPalette, 0);
        sprite[15] &= ~0xf000;
        sprite[14] &= ~0xf000;
        sprite[13] &= ~0xf000;
        sprite[12] &= ~0xf000;
        sprite[15] = 12288;
        sprite[14] = 24576;
        sprite[13] = -28672;
        sprite[12] = -16384;
        sprite = null;
        attractFrames = new Image[4];
        for (int frame = 0; frame < 4; ++frame) {
            attractFrames[frame] = Image.createImage(32, 32);
            Graphics graphics = attractFrames[frame].getGraphics();
            graphics.setClip(0, 0, 32, 32);
            drawSpriteFrame(graphics, 0, 0, 1, rotationAngles[frame], instance.getFrameData(attractPalette, 1));
            attractFrames[frame] = Image.createImage(attractFrames[frame]);
        }
        attractLogo = instance.loadImage("/18");
        setAttractState(3, 11000);
        attractPending = false;
        attractTicks = 0;
        System.gc();
    }

    void setAttractState(int state, int timeout) {
        attractState = state;
        instance.startTimer(timeout);
    }

    void unloadAttract() {
        attractFrames = null;
        instance.initSpriteBuffers(0, 0);
        instance.freeSpriteData();
        attractLogo = null;
        System.gc();
    }

    byte updateAttract() {
        switch (attractState) {
            case 0: {
                instance.timerExpired = true;
                return 2;
            }
            case 1: 
            case 3: {
                if (attractTicks == 0) {
                    instance.playSound(0);
                    break;
                }
                if (attractTicks == 1 || attractTicks <= 15) break;
                if (attractPending) {
                    instance.stopSounds();
                    unloadAttract();
                    instance.loadMenus();
                    attractPending = false;
                }
                if ((instance.timerExpired || (keysPressed & 511) != 0)) {
                    ++attractState;
                }
                break;
            }
            case 2: {
                setAttractState(0, 0);
                break;
            }
            case 4: {
                setAttractState(1, 4000);
                attractPending = true;
            }
        }
        ++attractTicks;
        return 0;
    }

    void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor, Font font) {
        graphics.setFont(font);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    void paintAttract(Graphics graphics) {
        switch (attractState) {
            case 1: 
            case 2: {
                if (attractLogo != null) {
                    graphics.drawImage(attractLogo, 128 - attractLogo.getWidth() >> 1, 160 - attractLogo.getHeight(), 0);
                    drawOutlinedText(graphics, instance.getText(93), 0, 148, 0, 16777215, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                }
                break;
            }
            case 3: 
            case 4: {
                int step = randomInt(15) + 1;
                int phase = frameTick % step * 2 / step;
                for (int row = 0; row < 5; ++row) {
                    int frameIdx = frameTick + row;
                    for (int col = 0; col < 4; ++col) {
                        graphics.drawImage(attractFrames[frameIdx++ & 3], col * 32, row * 32, 0);
                    }
                }
                graphics.setColor(10070528);
                for (int line = 0; line < 80; ++line) {
                    graphics.drawLine(0, line * 2, 128, line * 2);
                }
                if (frameTick % (30 + randomInt(5)) != 0) {
                    drawSpriteFrame(graphics, randomInt(4) * phase, 66 + randomInt(3) * phase, 0, 0, instance.getFrameData(attractPalette, 0));
                }
                if (frameTick % (20 + randomInt(6)) != 0) {
                    drawSpriteFrame(graphics, 44 + randomInt(2) * phase, 120 + randomInt(1) * phase, 5, 0, instance.getFrameData(attractPalette, 0));
                }
                break;
            }
            default: {
                return;
            }
        }
    }

    int randomInt(int max) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % (max + 1);
    }


    public int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small;
        int big;
        if (dx < dy) {
            small = dx;
            big = dy;
        } else {
            small = dy;
            big = dx;
        }
        return (big << 8) + (big << 3) - (big << 4) - (big << 1) + (small << 7) - (small << 5) + (small << 3) - (small << 1) >> 8;
    }

    public int sqrtApprox(int value) {
        int result = 0;
        int bit = 32768;
        int shift = 15;
        do {
            int trial = (result << 1) + bit << shift--;
            if (value >= trial) {
                result += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);
        return result;
    }

    public int distance(int[] pointA, int[] pointB) {
        int dx = pointA[0] - pointB[0];
        int dy = pointA[2] - pointB[2];
        return approxDistance(abs(dx), abs(dy));
    }

    public int abs(int value) {
        return value < 0 ? -value : value;
    }

    public int jitter(int value, int magnitude) {
        return value < 0 ? -magnitude : magnitude;
    }


    void initSpriteBuffers(int spriteCap, int labelCap) {
        spriteCapacity = spriteCap;
        labelCapacity = labelCap;
        allocateArrays();
    }

    void allocateArrays() {
        spriteOrder = new int[spriteCapacity];
        spriteIndex = new int[spriteCapacity];
        drawOrder = new int[spriteCapacity];
        spriteCount = 0;
        spriteX = new int[spriteCapacity];
        spriteY = new int[spriteCapacity];
        spriteZ = new int[spriteCapacity];
        spriteFlags = new int[spriteCapacity];
        spriteAnimation = new short[spriteCapacity];
        spriteFrameIdx = new short[spriteCapacity];
        spritePalettes = new short[spriteCapacity][];
        spritePalettesBackup = new short[spriteCapacity][];
        spriteTimer = new short[spriteCapacity];
        spriteSpeed = new short[spriteCapacity];
        labelTexts = new String[20];
        labelAnchors = new byte[20];
        labelSlot = new short[20];
        labelZ = new int[20];
        freeLabelList = new short[20];
        labelWidth = new short[20];
        labelHeight = new short[20];
        labelAlign = new short[20];
        labelPad = new short[20];
        labelIndex = new short[spriteCapacity];
        freeLabelTop = 19;
        for (short slot = 0; slot < 20; ++slot) {
            freeLabelList[slot] = slot;
        }
        for (short slot = 0; slot < spriteCapacity; ++slot) {
            labelIndex[slot] = 2048;
        }
        for (int i = 0; i < spriteCapacity; ++i) {
            spriteOrder[i] = i;
            spriteIndex[i] = i;
            spriteFlags[i] = 32768;
        }
        decodeBuffer = new short[labelCapacity];
    }

    void freeSpriteData() {
        resetSpriteLists();
        resetSpriteSheets();
        sheetFrames = null;
        imageEncoding = null;
        imageData = null;
        decodedImages = null;
        animationFlags = null;
        animationLast = null;
        animationFirst = null;
        frameDurations = null;
        frameOffsets = null;
        frameImageIdx = null;
        imageWidth = null;
        imageHeight = null;
        imageX = null;
        imageY = null;
        imageSetStart = new short[17];
    }

    int registerImageSet(String path) {
        int id = animationTotal & 65535 | imageTotal << 16 & -65536;
        DataInputStream stream = openResource(path, 0);
        readShort(stream);
        short animationCount = readShort(stream);
        short frameCount = readShort(stream);
        short imageCount = readShort(stream);
        animationTotal += animationCount;
        frameTotal += frameCount;
        imageTotal += imageCount;
        closeStream(stream);
        imageSetPaths[imageSetCount++] = path;
        return id;
    }

    void loadSpriteData() {
        int animIdx = 0;
        int tileIdx = 0;
        short imageIdx = 0;
        animationFlags = new int[animationTotal];
        animationLast = new short[animationTotal];
        animationFirst = new short[animationTotal];
        frameDurations = new short[frameTotal];
        frameOffsets = new short[frameTotal][2];
        frameImageIdx = new short[frameTotal];
        imageWidth = new short[imageTotal];
        imageHeight = new short[imageTotal];
        imageX = new short[imageTotal];
        imageY = new short[imageTotal];
        imageData = new short[imageTotal][];
        imageEncoding = new byte[imageTotal];
        decodedImages = new short[imageTotal][];
        for (int set = 0; set < imageSetCount; ++set) {
            DataInputStream stream = openResource(imageSetPaths[set], 0);
            short encoding = readShort(stream);
            short animationCount = readShort(stream);
            readShort(stream);
            short imageCount = readShort(stream);
            imageSetStart[set] = imageIdx;
            short firstImage = imageIdx;
            for (int k = 0; k < imageCount; ++k) {
                short packed = readShort(stream);
                if ((packed & 16384) == 16384) {
                    // reuses the data of an earlier image in the same set
                    short refImage = (short)((packed & -16385) + firstImage);
                    imageWidth[imageIdx] = imageWidth[refImage];
                    imageHeight[imageIdx] = imageHeight[refImage];
                    imageX[imageIdx] = imageX[refImage];
                    imageY[imageIdx] = imageY[refImage];
                    imageData[imageIdx] = imageData[refImage];
                } else {
                    imageWidth[imageIdx] = readShort(stream);
                    imageHeight[imageIdx] = readShort(stream);
                    imageX[imageIdx] = readShort(stream);
                    imageY[imageIdx] = readShort(stream);
                    imageData[imageIdx] = new short[packed];
                    readShorts(stream, imageData[imageIdx]);
                }
                imageEncoding[imageIdx] = (byte)(encoding & 255);
                ++imageIdx;
            }
            for (int anim = 0; anim < animationCount; ++anim) {
                short packed = readShort(stream);
                int tiles = (packed & 65280) >> 8;
                int flags = packed & 255;
                animationFlags[animIdx] = 0;
                if (flags == 1) {
                    animationFlags[animIdx] |= 1;
                }
                animationFirst[animIdx] = (short)(tileIdx & 65535);
                animationLast[animIdx] = (short)(animationFirst[animIdx] + tiles - 1 & 65535);
                for (int t = 0; t < tiles; ++t) {
                    short tileA = readShort(stream);
                    byte offX = (byte)((tileA & 65280) >> 8);
                    byte offY = (byte)(tileA & 255);
                    short tileB = readShort(stream);
                    short image = (short)((tileB & 65280) >> 8);
                    int duration = tileB & 255;
                    if (t == tiles - 1 && (animationFlags[animIdx] & 1) == 0) {
                        duration -= 256;
                    }
                    frameDurations[tileIdx] = (short)(duration << 8 & 65535);
                    frameOffsets[tileIdx][0] = (short)(offX & 65535);
                    frameOffsets[tileIdx][1] = (short)(offY & 65535);
                    frameImageIdx[tileIdx] = (short)(image + firstImage);
                    ++tileIdx;
                }
                ++animIdx;
            }
            closeStream(stream);
        }
        resetSpriteLists();
    }

    int addSpriteSheet(String path, int offset) {
        int start = nextSheetFrame;
        nextSheetFrame += 16;
        sheetPaths[sheetCount] = path;
        sheetOffsets[sheetCount++] = offset;
        return start;
    }

    void loadSheetData() {
        int base = 0;
        sheetFrames = new short[nextSheetFrame][];
        for (int sheet = 0; sheet < sheetCount; ++sheet) {
            DataInputStream stream = openResource(sheetPaths[sheet], sheetOffsets[sheet]);
            short frameSize = readShort(stream);
            short frameCount = readShort(stream);
            for (int f = 0; f < frameCount; ++f) {
                sheetFrames[base + f] = new short[frameSize];
                readShorts(stream, sheetFrames[base + f]);
            }
            base += 16;
            closeStream(stream);
        }
        resetSpriteSheets();
    }

    int createSprite(int flags, int imageSet, int animation, int palette, int paletteFrame) {
        int spriteIdx = allocSprite(flags);
        setSpriteAnimation(spriteIdx, imageSet, animation);
        setSpritePalette(spriteIdx, palette, paletteFrame);
        return spriteIdx;
    }

    int allocSprite(int flags) {
        int idx = spriteOrder[spriteCount];
        spriteIndex[idx] = spriteCount;
        spriteFlags[idx] = flags;
        if ((flags & 1073741824) != 1073741824 && (flags & 268435456) != 268435456) {
            initSpriteStatus(idx);
        }
        showSprite(idx);
        ++spriteCount;
        return idx;
    }

    void setSpriteData(int sprite, int x, int y, int z) {
        spriteX[sprite] = x;
        spriteY[sprite] = y;
        spriteZ[sprite] = z;
    }

    void initSpriteStatus(int sprite) {
        setSpriteFrame(sprite, 0);
        spriteSpeed[sprite] = 256;
        updateSpriteFlags(sprite);
    }

    void setSpriteAnimation(int sprite, int imageSet, int animation) {
        int anim = animation + (imageSet & 65535);
        if (spriteAnimation[sprite] != anim) {
            spriteAnimation[sprite] = (short)(anim & 65535);
            initSpriteStatus(sprite);
        }
    }

    void setSpriteFrame(int sprite, int offset) {
        spriteFrameIdx[sprite] = (short)(animationFirst[spriteAnimation[sprite]] + offset & 65535);
        spriteTimer[sprite] = 0;
    }

    int getSpriteFrame(int sprite) {
        return spriteFrameIdx[sprite] - animationFirst[spriteAnimation[sprite]];
    }

    void setSpritePalette(int sprite, int sheet, int frame) {
        spritePalettes[sprite] = getFrameData(sheet, frame);
    }

    short[] getFrameData(int sheet, int frame) {
        return sheetFrames[sheet + frame];
    }

    void setSpriteSpeed(int sprite, int speed) {
       spriteSpeed[sprite] = (short)(speed & 65535);
    }

    void updateSpriteFlags(int sprite) {
        spriteFlags[sprite] |= 65536;
        if ((animationFlags[spriteAnimation[sprite]] & 1) != 0) {
            spriteFlags[sprite] |= 131072;
        } else {
            spriteFlags[sprite] &= -131073;
        }
    }

    void clearSpriteFlags(int sprite) {
        spriteFlags[sprite] &= -65537;
        spriteFlags[sprite] |= 131072;
    }

    boolean isAnimationDone(int sprite) {
        return (spriteFlags[sprite] & 131072) != 0;
    }

    int getFrameCount(int sprite) {
        return animationLast[spriteAnimation[sprite]] - animationFirst[spriteAnimation[sprite]] + 1;
    }

    void showSprite(int sprite) {
        spriteFlags[sprite] |= 2;
    }

    void hideSprite(int sprite) {
        spriteFlags[sprite] &= -3;
    }

    void drawSprites(Graphics graphics) {
        DirectUtils.getDirectGraphics(graphics);
        for (int i = 0; i < spriteCount; ++i) {
            drawOrder[i] = spriteOrder[i];
        }
        sortSprites();
        for (int i = 0; i < spriteCount; ++i) {
            int sprite = drawOrder[i];
            if ((spriteFlags[sprite] & 2) == 0) continue;
            if ((spriteFlags[sprite] & 268435456) == 268435456) {
                drawLabel(graphics, sprite, spritePalettes[sprite]);
                continue;
            }
            short frameSlot;
            short imageIdx;
            if ((spriteFlags[sprite] & 1073741824) == 1073741824) {
                frameSlot = 0;
                imageIdx = spriteFrameIdx[sprite];
            } else {
                frameSlot = spriteFrameIdx[sprite];
                imageIdx = frameImageIdx[frameSlot];
            }
            int x;
            int y;
            if ((spriteFlags[sprite] & 1073741824) == 1073741824) {
                x = spriteX[sprite];
                y = spriteY[sprite];
            } else {
                x = spriteX[sprite] + frameOffsets[frameSlot][0];
                y = spriteY[sprite] + frameOffsets[frameSlot][1];
            }
            drawSpriteFrame(graphics, x, y, imageIdx, 0, spritePalettes[sprite]);
        }
    }

    void updateSprites() {
        for (int i = 0; i < spriteCount; ++i) {
            int sprite = spriteOrder[i];
            if ((spriteFlags[sprite] & 65538) != 65538) continue;
            short duration = frameDurations[spriteFrameIdx[sprite]];
            short last = animationLast[spriteAnimation[sprite]];
            if (spriteTimer[sprite] >= duration) {
                spriteTimer[sprite] -= duration;
                ++spriteFrameIdx[sprite];
                if (spriteFrameIdx[sprite] > last) {
                    if ((animationFlags[spriteAnimation[sprite]] & 1) == 0) {
                        spriteFrameIdx[sprite] = last;
                        clearSpriteFlags(sprite);
                        spriteFlags[sprite] |= 131072;
                    } else {
                        spriteFrameIdx[sprite] = animationFirst[spriteAnimation[sprite]];
                    }
                }
            }
            spriteTimer[sprite] += spriteSpeed[sprite];
        }
    }

    void sortSprites() {
        int count = spriteCount;
        while (--count >= 0) {
            boolean swapped = false;
            for (int j = 0; j < count; ++j) {
                int firstId = drawOrder[j];
                int secondId = drawOrder[j + 1];
                if (spriteZ[firstId] >= spriteZ[secondId]) continue;
                int tmp = drawOrder[j];
                drawOrder[j] = drawOrder[j + 1];
                drawOrder[j + 1] = tmp;
                swapped = true;
            }
            if (swapped) continue;
            return;
        }
    }

    void resetSpriteLists() {
        imageSetPaths = new String[17];
        imageTotal = 0;
        frameTotal = 0;
        animationTotal = 0;
        imageSetCount = 0;
    }

    void resetSpriteSheets() {
        sheetPaths = new String[17];
        sheetOffsets = new int[17];
        nextSheetFrame = 0;
        sheetCount = 0;
    }

    int getSpriteWidth(int sprite) {
        return imageWidth[sprite];
    }

    int getSpriteHeight(int sprite) {
        return imageHeight[sprite];
    }

    int createTextSprite(int xy, int yOffset, String text, int flags) {
        int finalY = yOffset + ((xy & -65536) >> 16);
        int spriteIdx = allocSprite(flags | 268435456);
        short labelIdx = allocLabelIndex();
        labelIndex[spriteIdx] = labelIdx;
        labelTexts[labelIdx] = text;
        labelZ[labelIdx] = finalY;
        labelAlign[labelIdx] = -1;
        labelPad[labelIdx] = 1;
        int size = measureLabel(labelIdx);
        labelWidth[labelIdx] = (short)(size >> 16);
        labelHeight[labelIdx] = (short)(size & 65535);
        labelAnchors[labelIdx] = 0;
        return spriteIdx;
    }

    short getLabelWidth(int label) {
        return labelWidth[labelIndex[label]];
    }

    short getLabelHeight(int label) {
        return labelHeight[labelIndex[label]];
    }

    void setSpriteText(int label, String text) {
        short slot = labelIndex[label];
        labelTexts[slot] = text;
        int size = measureLabel(slot);
        labelWidth[slot] = (short)(size >> 16);
        labelHeight[slot] = (short)(size & 65535);
    }

    void setSpriteAnchor(int label, byte flags) {
        short slot = labelIndex[label];
        labelAnchors[slot] &= -16;
        labelAnchors[slot] |= (byte)(flags & 15);
    }

    short allocLabelIndex() {
        return freeLabelList[freeLabelTop--];
    }

    int measureLabel(short slot) {
        return drawString(null, labelTexts[slot], 0, 0, labelAlign[slot], 0, labelZ[slot], null);
    }

    int computeLabelPos(short slot, int sprite) {
        int x = spriteX[sprite];
        int y = spriteY[sprite];
        byte flags = (byte)(labelAnchors[slot] & 15);
        if ((flags & 4) == 4) {
            y -= labelHeight[slot] >> 1;
        }
        if ((flags & 2) == 2) {
            y -= labelHeight[slot];
        }
        if ((flags & 8) == 8) {
            x -= labelWidth[slot] >> 1;
        }
        if ((flags & 1) == 1) {
            x -= labelWidth[slot];
        }
        return x << 16 | y & 65535;
    }

    void drawLabel(Graphics graphics, int sprite, short[] palette) {
        short slot = labelIndex[sprite];
        int pos = computeLabelPos(slot, sprite);
        drawString(graphics, labelTexts[slot], pos >> 16, pos & 65535, labelAlign[slot], 0, labelZ[slot], palette);
    }

    void setSpritesHidden(boolean hide) {
        for (int i = 0; i < spriteCount; ++i) {
            int sprite = spriteOrder[i];
            if ((spriteFlags[sprite] & 268435456) != 268435456) continue;
            if (hide && (spriteFlags[sprite] & 2) == 2) {
                spriteFlags[sprite] &= -3;
                spriteFlags[sprite] |= Integer.MIN_VALUE;
                continue;
            }
            if (hide || (spriteFlags[sprite] & Integer.MIN_VALUE) != Integer.MIN_VALUE) continue;
            spriteFlags[sprite] &= Integer.MAX_VALUE;
            spriteFlags[sprite] |= 2;
        }
    }

    int measureText(String text, int gap, int imageSet, int glyphBase) {
        return drawString(null, text, 0, 0, gap, imageSet, glyphBase, null) >> 16;
    }

    int drawString(Graphics graphics, String text, int x, int y, int gap, int imageSet, int glyphBase, short[] palette) {
        if (text.length() == 0) {
            return 0;
        }
        int textWidth = -1;
        short textHeight = -1;
        int curW = 0;
        boolean atWordStart = true;
        boolean newLine = false;
        boolean tabbed = false;
        int glyphOffset = glyphBase + ((imageSet & -65536) >> 16);
        int lineStart = x;
        int length = text.length();
        int highlight = 0;
        int pos = 0;
        do {
            char ch = text.charAt(pos);
            switch (ch) {
                case '\u0008': {
                    highlight ^= 128;
                    break;
                }
                case '\r': {
                    x = lineStart;
                    atWordStart = true;
                    break;
                }
                case '\n': {
                    newLine = true;
                    atWordStart = true;
                    tabbed = false;
                    break;
                }
                case '\t': {
                    newLine = true;
                    atWordStart = true;
                    tabbed = true;
                    break;
                }
                default: {
                    int glyph = glyphOffset + (ch - 32) + highlight;
                    if (ch != ' ' && atWordStart) {
                        if (tabbed) {
                            curW = 6;
                        } else {
                            curW = imageHeight[glyph];
                        }
                        tabbed = false;
                        curW += 1;
                        atWordStart = false;
                    }
                    if (newLine) {
                        y += curW;
                        x = lineStart;
                        newLine = false;
                    }
                    if (ch == ' ') {
                        x += 2;
                        break;
                    }
                    if (graphics != null) {
                        drawSpriteFrame(graphics, x, y, glyph, 0, palette);
                    }
                    int glyphRight = x + (imageWidth[glyph] + imageX[glyph]);
                    short glyphBottom = (short)(imageHeight[glyph] + (y + imageY[glyph]));
                    if (glyphRight > textWidth) {
                        textWidth = glyphRight;
                    }
                    if (glyphBottom > textHeight) {
                        textHeight = glyphBottom;
                    }
                    x = glyphRight + gap;
                }
            }
        } while (++pos < length);
        return textWidth << 16 | textHeight & 65535;
    }

    void predecodeImage(int image, short[] palette) {
        if (imageEncoding[image] != 0) {
            short[] buffer = new short[imageWidth[image] * imageHeight[image] + 32 / imageEncoding[image]];
            decodedImages[image] = decodeImage(image, palette, buffer);
            imageData[image] = null;
            imageEncoding[image] = 0;
        }
    }

    void predecodeAnimation(int imageSet, int animation, int palette, int paletteFrame) {
        int anim = animation + (imageSet & 65535);
        int paletteIdx = paletteFrame + palette;
        int count = animationLast[anim] - animationFirst[anim] + 1;
        int frame = animationFirst[anim];
        do {
            predecodeImage(frameImageIdx[frame], sheetFrames[paletteIdx]);
            ++frame;
        } while (--count != 0);
    }

    void drawSpriteFrame(Graphics graphics, int x, int y, int image, int transform, short[] palette) {
        if (x + imageX[image] + imageWidth[image] < 0 || x + imageX[image] >= 128 || y + imageY[image] + imageHeight[image] < 0 || y + imageY[image] >= 160) {
            return;
        }
        DirectUtils.getDirectGraphics(graphics).drawPixels(decodeImage(image, palette, decodeBuffer), true, 0, imageWidth[image], x + imageX[image], y + imageY[image], imageWidth[image], imageHeight[image], transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    short[] decodeImage(int image, short[] palette, short[] buffer) {
        switch (imageEncoding[image]) {
            case 0: {
                return decodedImages[image];
            }
            case 2: {
                decodeBits(buffer, imageData[image], palette);
                return buffer;
            }
            case 4: {
                decodeNibbles(buffer, imageData[image], palette);
                return buffer;
            }
        }
        return null;
    }

    void decodeNibbles(short[] out, short[] in, short[] palette) {
        int src = 0;
        int dst = 0;
        int length = in.length;
        if (length != 0) {
            do {
                short word = in[src++];
                out[dst++] = palette[word & 15];
                out[dst++] = palette[word >> 4 & 15];
                out[dst++] = palette[word >> 8 & 15];
                out[dst++] = palette[word >> 12 & 15];
            } while (--length != 0);
        }
    }

    void decodeBits(short[] out, short[] in, short[] palette) {
        int src = 0;
        int dst = 0;
        int length = in.length;
        if (length != 0) {
            do {
                short word = in[src++];
                out[dst++] = palette[word & 3];
                out[dst++] = palette[word >> 2 & 3];
                out[dst++] = palette[word >> 4 & 3];
                out[dst++] = palette[word >> 6 & 3];
                out[dst++] = palette[word >> 8 & 3];
                out[dst++] = palette[word >> 10 & 3];
                out[dst++] = palette[word >> 12 & 3];
                out[dst++] = palette[word >> 14 & 3];
            } while (--length != 0);
        }
    }

    void setSpriteFade(int sprite, byte step) {
        if (step == 0) {
            if ((spriteFlags[sprite] & 536870912) == 536870912) {
                spritePalettes[sprite] = spritePalettesBackup[sprite];
            }
            spriteFlags[sprite] &= -536870913;
            return;
        }
        byte alpha = (byte)(~step & 15);
        if (alpha == 0) {
            alpha = 1;
        }
        if ((spriteFlags[sprite] & 536870912) != 536870912) {
            spritePalettesBackup[sprite] = spritePalettes[sprite];
            short[] copy = new short[spritePalettes[sprite].length];
            System.arraycopy(spritePalettes[sprite], 0, copy, 0, spritePalettes[sprite].length);
            spritePalettes[sprite] = copy;
            spriteFlags[sprite] |= 536870912;
        }
        int length = spritePalettes[sprite].length;
        while (length != 0) {
            --length;
            short pixel = spritePalettes[sprite][length];
            if ((pixel & 61440) == 0) continue;
            spritePalettes[sprite][length] = (short)(pixel & -61441 | alpha << 12);
        }
    }

    void tintSprite(int sprite, int color) {
        if ((spriteFlags[sprite] & 536870912) != 536870912) {
            spritePalettesBackup[sprite] = spritePalettes[sprite];
            short[] copy = new short[spritePalettes[sprite].length];
            System.arraycopy(spritePalettes[sprite], 0, copy, 0, spritePalettes[sprite].length);
            spritePalettes[sprite] = copy;
            spriteFlags[sprite] |= 536870912;
        }
        short packedColor = (short)((color & -268435456) >> 16 | (color & 15728640) >> 12 | (color & 61440) >> 8 | (color & 240) >> 4);
        int length = spritePalettes[sprite].length;
        while (length != 0) {
            --length;
            short pixel = (short)(spritePalettes[sprite][length] & 61440);
            if (pixel == 0) continue;
            spritePalettes[sprite][length] = (short)(pixel | packedColor & -61441);
        }
    }

    void clearTint(int sprite) {
        if ((spriteFlags[sprite] & 536870912) == 536870912) {
            spritePalettes[sprite] = spritePalettesBackup[sprite];
        }
        spriteFlags[sprite] &= -536870913;
    }

    public GameCanvas(CTmidlet midlet, Display display) {
        exitFlag = false;
        mimeTypes = new String[]{"audio/amr", "audio/x-wav", "audio/midi"};
        soundTypes = new int[]{2, 2, 2, 2, 2};
        soundPaths = new String[]{"/28", "/8", "/19", "/21", "/20"};
        textPaths = new String[]{"/24", "/26", "/27", "/23", "/25"};
        textTable = null;
        textCount = 0;
        textOffsets = null;
        menuTextIds = new int[]{3, 4, 5, 6, 7, 8, 9};
        itemOffsets = new int[]{7, 6, 5, 4, 3, 2, 1, 0, 7, 6, 5, 4, 3, 2, 1, 0};
        itemTextIds = new int[]{132, 133, 134, 135, 136, 137, 138, 139, 132, 133, 134, 135, 136, 137, 138, 139};
        subTextIds = new int[]{27, 28, 29};
        actionTextIds = new int[]{34, 35};
        stepPending = false;
        portraitImages = new int[16];
        inMatch = false;
        dirty = false;
        lastTierIndex = 0;
        helpPaths = new String[]{"/0", "/1", "/2", "/3"};
        helpTextIds = new int[]{107, 110, 113, 115};
        rotationAngles = new int[]{0, 90, 180, 270};
        linkSeed = 0;
        keyStates = new int[5];
        saveBytes = new byte[47];
        instance = this;
        this.midlet = midlet;
        this.display = display;
        System.gc();
        needPaint = false;
        timerRunning = false;
        timerExpired = true;
        this.random = new SeededRandom(System.currentTimeMillis());
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            link = new BluetoothLink(2, "FINAL".hashCode(), "".hashCode());
            linkAvailable = true;
        }
        catch (Exception ex1) {
            link = null;
            linkAvailable = false;
        }
        initSounds();
        initSaveData();
        playerStats = new byte[readTableValue(5, 1)];
        loadBytes(playerStats, 5);
        loadAttract();
        screenId = 3;
        System.gc();
        nextFrameTime = System.currentTimeMillis();
        frameTick = 0;
        exited = false;
        needPaint = false;
        this.display.setCurrent(this);
    }

    public void runLoop() {
        hidden = false;
        nextFrameTime = System.currentTimeMillis();
        while (!exited) {
            if (linkAvailable) {
                if (hidden) {
                    link.packets[link.sentSlot][2] = 1;
                } else {
                    link.packets[link.sentSlot][2] = 0;
                }
            } else if (hidden) {
                pauseGame();
                hidden = false;
            }
            tickInput();
            if (!timerExpired) {
                if (linkAvailable) {
                    if (timerRunning && link.sentSlot == 0) {
                        if (System.currentTimeMillis() >= timerDeadline) {
                            timerRunning = false;
                            link.packets[0][1] = 1;
                        }
                    } else if (link.packets[0][1] == 1) {
                        link.packets[0][1] = 0;
                        timerExpired = true;
                    }
                } else if (System.currentTimeMillis() >= timerDeadline) {
                    timerExpired = true;
                    timerRunning = false;
                }
            }
            if (!exited) {
                instance.needPaint = true;
                instance.repaint(0, 0, 128, 160);
                instance.serviceRepaints();
                Thread.yield();
            }
            if (!linkAvailable || link.sentSlot == 0) {
                do {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (Exception ex1) {}
                } while (nextFrameTime > System.currentTimeMillis());
                do {
                    nextFrameTime += 66L;
                } while (nextFrameTime <= System.currentTimeMillis());
            } else {
                Thread.yield();
            }
            ++frameTick;
            if (linkAvailable) {
                link.sendDataSlot();
            }
        }
        if (linkAvailable) {
            link.reset();
        }
        linkAvailable = false;
        link = null;
        midlet.destroyApp(true);
    }

    protected void paint(Graphics graphics) {
        if (exited) {
            return;
        }
        if (needPaint) {
            switch (screenId) {
                case 1: {
                    instance.renderFrame(graphics);
                    break;
                }
                case 2: {
                    menuScreen.draw(graphics);
                    break;
                }
                case 3: {
                    paintAttract(graphics);
                    break;
                }
            }
        }
        needPaint = false;
    }

    void stopGame() {
        if (!exited) {
            stopSounds();
            menuScreen = null;
            exited = true;
        }
    }

    void pauseGame() {
        if (!exited) {
            stopSounds();
            if (instance != null && instance.screenMode == 3 && instance.commandId == -2147483643 && screenId != 2) {
                exitFlag = true;
            }
            if (instance.quitRequested) {
                exitFlag = true;
            }
            if (screenId == 2 && menuScreen != null) {
                menuScreen.openPauseMenu();
            }
            keysHeld = 0;
            keysPressed = 0;
            for (int i = 0; i < 5; ++i) {
                keyStates[i] = 0;
            }
            needRedraw = true;
            fullRedraw = true;
            nextFrameTime = System.currentTimeMillis();
        }
    }

    protected void hideNotify() {
        hidden = true;
    }

    void tickInput() {
        pollKeys();
        if (linkAvailable) {
            for (int i = 0; i < link.slotCount; ++i) {
                if (link.packets[i][2] == 0) continue;
                pauseGame();
                hidden = false;
            }
        }
        switch (screenId) {
            case 1: {
                switch (instance.updateFrame()) {
                    case 1: {
                        stopGame();
                        break;
                    }
                    case 3: {
                        instance.unloadMenus();
                        menuScreen = new MenuScreen();
                        menuScreen.load();
                        screenId = 2;
                        onStateChange();
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (menuScreen.update()) {
                    case 1: {
                        if (instance.linkAvailable) {
                            instance.link.reset();
                        }
                        menuScreen.unload();
                        menuScreen = null;
                        instance.loadMenus();
                        screenId = 1;
                        onStateChange();
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (updateAttract()) {
                    case 2: {
                        screenId = 1;
                        onStateChange();
                        break;
                    }
                }
                break;
            }
        }
    }

    void pollKeys() {
        synchronized (this) {
            keysPressed = keyStates[1];
            keysHeld = keyStates[0];
            keyStates[1] &= ~keyStates[0];
            keyStates[0] &= ~keyStates[2];
            keyStates[2] = 0;
        }
        if (linkAvailable) {
            link.exchangeKeys();
        }
    }

    void onStateChange() {
    }

    protected void keyPressed(int keyCode) {
        handleKey(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        handleKey(keyCode, 2);
    }

    void handleKey(int keyCode, int phase) {
        int mask;
        switch (keyCode) {
            case -7: {
                mask = 256;
                break;
            }
            case -6: {
                mask = 128;
                break;
            }
            case -5:
            case KEY_NUM0:
            case KEY_NUM5: {
                mask = 16;
                break;
            }
            case -4:
            case KEY_NUM6: {
                mask = 8;
                break;
            }
            case -3:
            case KEY_NUM4: {
                mask = 4;
                break;
            }
            case -2:
            case KEY_NUM8: {
                mask = 2;
                break;
            }
            case -1:
            case KEY_NUM2: {
                mask = 1;
                break;
            }
            case KEY_POUND:
            case KEY_NUM3:
            case KEY_NUM9: {
                mask = 64;
                break;
            }
            case KEY_STAR:
            case KEY_NUM1:
            case KEY_NUM7: {
                mask = 32;
                break;
            }
            default: {
                return;
            }
        }
        synchronized (this) {
            keyStates[phase] |= mask;
            keyStates[phase + 1] |= mask;
            keyStates[phase + 2] &= ~mask;
        }
    }

    void resetSaveData() {
        for (int i = 0; i < saveBytes.length; ++i) {
            saveBytes[i] = 0;
        }
        saveBytes[0] = 5;
        saveBytes[26] = saveBytes[31] = saveBytes[1] = 1;
        saveBytes[27] = saveBytes[32] = saveBytes[2] = 2;
        saveBytes[28] = saveBytes[33] = saveBytes[3] = 0;
        saveBytes[5] = 0;
        saveBytes[6] = 1;
        saveBytes[7] = 1;
        saveBytes[8] = 1;
        saveBytes[29] = 1;
        saveData(saveBytes, 40);
    }

    void initSaveData() {
        if (!loadSave(saveBytes)) {
            resetSaveData();
        }
        if (saveBytes[10] == 0) {
            saveBytes[10] = 1;
            saveBytes[9] = (byte)midlet.getLanguageIndex();
            saveData(saveBytes, 40);
        }
        loadTexts();
        for (int i = 40; i < saveBytes.length; ++i) {
            saveBytes[i] = 0;
        }
    }

    void startTimer(int ms) {
        timerDeadline = System.currentTimeMillis() + ms;
        timerExpired = false;
        timerRunning = true;
    }

    void onTimer(int ms) {
    }

    void drawRows(Graphics graphics, int x, int y, int width, int height, int rows) {
        int rowW;
        int startX;
        x -= 1;
        width += 2;
        startX = x + rows;
        rowW = width - (rows << 1);
        for (int row = 0; row < rows; ++row) {
            instance.drawRect(graphics, startX, y, rowW, height);
            height -= 2;
            rowW += 2;
            --startX;
            ++y;
        }
    }
}
