// Stand-in for the Flutter engine's StandardMessageCodec. Messages stay Java objects in-process, so
// nothing is encoded; the codec only names how creation arguments arrive.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
