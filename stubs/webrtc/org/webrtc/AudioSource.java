/*
 * Stand-in for the WebRTC engine (org.webrtc) and its audio device, which cannot run here: no
 * media flows. See PeerConnection for what it does.
 */
package org.webrtc;

/**
 * Would capture the microphone; there is no audio device here.
 */
public class AudioSource {
    public void dispose() {
    }
}
