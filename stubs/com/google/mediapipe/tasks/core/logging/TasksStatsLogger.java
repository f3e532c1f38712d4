// Stand-in for MediaPipe's TasksStatsLogger (MediaPipe is not served here).
package com.google.mediapipe.tasks.core.logging;

public class TasksStatsLogger {
}
