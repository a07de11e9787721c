// Stand-in for the Samsung handset audio API (com.samsung.util.AudioClip): the emulator has no
// such sound device, so a clip only keeps its bytes and whether it is playing.
package com.samsung.util;

public class AudioClip
{
    private final byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length)
    {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    /**
     * Loop and volume are ignored; the Samsung clip uses both.
     */
    public void play(int loop, int volume)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
