package app.tuning;

import android.net.Uri;

import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import com.ralletix.dsp.datuner.App;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The temperaments offered by the settings: equal temperament first, then those of the text file
 * whose URI is in temperament 4. Each line of the file is a name and 12 offsets in cents, one per
 * pitch class starting from A, separated by commas; empty lines and lines starting with '#' are
 * skipped. The list is read on first use and again after clear().
 */
public class TemperamentManager {
    private static TemperamentManager instance;

    private final DspParams params;
    private ArrayList<String> names;
    private ArrayList<float[]> offsets;

    private TemperamentManager(DspParams params) {
        this.params = params;
    }

    public static synchronized TemperamentManager getInstance() {
        if (instance == null)
            instance = new TemperamentManager(null);
        return instance;
    }

    /**
     * Makes a manager reading the file named in params, and makes it the shared instance.
     */
    public static synchronized TemperamentManager createDeferred(DspParams params) {
        return instance = new TemperamentManager(params);
    }

    public int getCount() {
        return load().size();
    }

    public String getName(int index) {
        return load().get(index);
    }

    public synchronized float[] getOffsets(int index) {
        load();
        return offsets.get(index);
    }

    public synchronized void clear() {
        names = null;
        offsets = null;
    }

    private synchronized ArrayList<String> load() {
        if (names != null)
            return names;
        names = new ArrayList<>();
        offsets = new ArrayList<>();
        names.add("Equal temperament");
        offsets.add(new float[12]);
        DspParams.Param file = (params != null) ? params.find("temperament", 4) : null;
        String uri = (file != null) ? file.getStringValue() : null;
        if (uri == null || uri.isEmpty() || App.getInstance() == null)
            return names;
        try (InputStream in = App.getInstance().getContentResolver().openInputStream(Uri.parse(uri))) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                if (line.trim().isEmpty() || line.trim().startsWith("#") || fields.length != 13)
                    continue;
                float[] cents = new float[12];
                try {
                    for (int i = 0; i < 12; i++)
                        cents[i] = Float.parseFloat(fields[i + 1].trim());
                } catch (NumberFormatException e) {
                    AppLog.warningWithException("TemperamentManager", "Skipping line in " + uri, e);
                    continue;
                }
                names.add(fields[0].trim());
                offsets.add(cents);
            }
        } catch (Exception e) {
            AppLog.warningWithException("TemperamentManager", "Could not read " + uri, e);
        }
        return names;
    }
}
