// Stand-in for a datatransport internal (not served here); no job reaches it.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import java.util.HashMap;

public class Uploader {
    public static Object e(Uploader uploader, Iterable<?> events) {
        return events;
    }

    public static Object h(Uploader uploader, HashMap<?, ?> counts) {
        return counts;
    }
}
