package app.face.verify;

/** A WishHandler that has work to do before it is initialized. */
public interface PreparableWish {
    void prepare();
}
