package work.core;

import androidx.annotation.NonNull;
import androidx.work.Data;

import java.util.List;

import app.util.Strings;

/**
 * A component that merges the input {@link Data}s of prerequisite work into a single
 * input {@link Data}. Sub-classes must implement {@link #merge(List)}.
 *
 * @see androidx.work.OverwritingInputMerger
 */
public abstract class InputMerger {

    public InputMerger() {
    }

    /**
     * Create an instance of {@link InputMerger}.
     *
     * @param className The class that represents the merger implementation
     * @return the new instance of {@link InputMerger}, or null if it could not be created
     */
    public static InputMerger fromClassName(String className) {
        // Stays null when lookup or construction fails, and callers get that null back.
        InputMerger instance = null;
        try {
            //noinspection unchecked
            Class<? extends InputMerger> clazz =
                    (Class<? extends InputMerger>) Class.forName(className);
            // The result is cast to InputMerger inside the try. A class of another type, a missing
            // class, or one without an accessible no-arg constructor all end in the catch.
            instance = clazz.newInstance();
        } catch (Exception e) {
            Logger.get().error(TAG, Strings.concat(
                            "Trouble instantiating + ", className), e);
        }
        return instance;
    }

    /**
     * Merges a {@link List} of {@link Data}s into a new {@link Data} instance.
     *
     * @param inputs The input {@link Data}s to merge
     * @return The merged output {@link Data}
     */
    public abstract Data merge(@NonNull List<Data> inputs);

    private static final String TAG = Logger.makeLogTag("InputMerger");
}
