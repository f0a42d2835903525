// Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, the phone's tone player, which
// no registry serves. The emulator has no tone device, so the sound plays nothing.
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
