package start;

/**
 * An outside event in the start's script: the line "!Name args" runs the class start.Name, for
 * what a user or a device does (a lock in range, a location fix, a tap on the map).
 */
public interface Step {
    void run(App app, String args) throws Exception;
}
