package result;

/** Takes the values decoded from a device frame. */
public interface ResultSink {
    void setFrameValues(int[] values);

    ResultBuffer getBuffer();

    void setLocation(double[] latLng);

    void setTriple(int[] values);

    void setIntValue(int value);
}
