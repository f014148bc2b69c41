package result;

/** The decoded fields of a 13-byte configuration frame. */
public interface ResultBuffer {
    void setRawBytes(Byte[] bytes);

    void setFirstWord(int value);

    void setSecondWord(int value);

    void setThirdWord(int value);

    /** The 8 flag bits of the frame's seventh byte, written in place. */
    int[] getFlags();

    void setFourthWord(int value);

    void setFifthWord(int value);

    void setSixthWord(int value);
}
