// Stand-in for MediaPipe's Packet (MediaPipe is not served here; no graph runs).
package com.google.mediapipe.framework;

public class Packet {
}
