package CyteVia;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * State shared by the MIDlet and the canvas: the running MIDlet, the sound player, the pause and
 * redraw flags, the trig table and the sprite decoder.
 */
final public class GameContext {
    static CyteVia_2 midlet;
    static boolean appPaused;
    /** Sound is on (record byte 30 is 0). */
    static boolean soundOn;
    /** A sound was asked for and renderFrame has not served it yet. */
    static boolean soundRequested;
    /** The screen that was showing must be painted again from scratch. */
    static boolean redrawRequested;
    /** Set when the canvas is hidden or the MIDlet paused: the sound starts again on resume. */
    static boolean soundInterrupted;
    private static Player player;
    static int soundLevel;
    /** One full turn in 2048 steps, 16.16 fixed point, read from cosTable.bin. */
    private static int[] cosTable;

    static final void init() {
        byte[] data = ResourceLoader.loadResource(130);
        cosTable = new int[2048];
        for (int i = 0; i < 2048; i++) {
            int p = i << 2;
            cosTable[i] = data[p] << 24 | (data[p + 1] & 0xff) << 16 | (data[p + 2] & 0xff) << 8 | data[p + 3] & 0xff;
        }
    }

    static final int cosFixed(int angle) {
        return cosTable[angle & 2047];
    }

    static final int sinFixed(int angle) {
        return cosTable[angle - 512 & 2047];
    }

    static final void pause() {
        stopSound();
    }

    static final void release() {
        stopSound();
    }

    /**
     * After a pause, starts sound id again (renderFrame serves the request, looping when asked),
     * and has the next frame paint the whole screen.
     */
    static final void applyState(int id, boolean loop) {
        if (soundInterrupted) {
            soundInterrupted = false;
            stopSound();
            soundRequested = id >= 0;
        }
        redrawRequested = true;
    }

    /**
     * Plays sound id (131 menu, 132 won, 133 lost). Returns true once the request is served: also
     * when the id has no sound or the machine cannot play it, so the request is not tried again.
     */
    static final boolean playSound(int id, boolean loop) {
        stopSound();
        if (id < 2 || id - 2 >= ResourceLoader.resourcePaths.length) {
            return true;
        }
        try {
            InputStream in = midlet.getClass().getResourceAsStream(ResourceLoader.resourcePaths[id - 2]);
            if (in == null) {
                return true;
            }
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            if (loop) {
                player.setLoopCount(-1);
            }
            setSoundLevel(soundLevel);
            player.start();
        } catch (Throwable e) {
            // No audio device: the game goes on without sound.
            player = null;
        }
        return true;
    }

    static final void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /** Level 0 is high, 1 medium and 2 low, as the volume options are listed. */
    static final void setSoundLevel(int level) {
        soundLevel = level;
        if (player == null) {
            return;
        }
        try {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(100 - level * 40);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Decodes a sprite image. Variant 1 is player 1's colour, 2 the grey of fog, 3 the highlight
     * and 4 the grey of an unaffordable icon; 0 is the image as stored.
     */
    static final Image decodeImage(byte[] data, int width, int variant) {
        Image image = Image.createImage(data, 0, data.length);
        if (variant == 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            int r = c >> 16 & 0xff;
            int g = c >> 8 & 0xff;
            int b = c & 0xff;
            switch (variant) {
                case 1:
                    // player 0 is drawn blue, player 1 red
                    int t = r;
                    r = b;
                    b = t;
                    break;
                case 3:
                    r = r + 255 >> 1;
                    g = g + 255 >> 1;
                    b = b + 255 >> 1;
                    break;
                default:
                    r = (r + g + b) / 6 + 32;
                    g = r;
                    b = r;
                    break;
            }
            rgb[i] = c & 0xff000000 | r << 16 | g << 8 | b;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
