package recorder;

/** Something that records during a capture and must be let go with the screen. */
public interface Recorder {
    void release();
}
