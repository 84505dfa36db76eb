package comparators;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files for settings_apk. Mode 1, the only one the app uses, puts the newest first by
 * last-modified time.
 */
public final class ModeComparator implements Comparator<File> {
    public final int mode;

    public ModeComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
