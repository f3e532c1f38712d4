// Stand-in for a callback type of the export library named under app.* (not served here).
package app.util;

public interface CodecRanker {
    void invoke(Object value);
}
