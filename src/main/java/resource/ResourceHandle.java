package resource;

import java.io.IOException;

/** Something that holds a resource until closed. */
public interface ResourceHandle {
    void close() throws IOException;
}
