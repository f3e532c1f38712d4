// Stand-in for MediaPipe's TaskRunner (MediaPipe is not served here). No graph runs here, so no
// packets ever come out of one.
package com.google.mediapipe.tasks.core;

import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.tasks.core.logging.TasksStatsLogger;
import java.util.List;

public class TaskRunner {
    public static void a(OutputHandler handler, TasksStatsLogger logger, List<Packet> packets) {
        throw new UnsupportedOperationException("no MediaPipe graph runs here");
    }
}
