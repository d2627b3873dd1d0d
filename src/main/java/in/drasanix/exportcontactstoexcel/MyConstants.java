package in.drasanix.exportcontactstoexcel;

import android.content.Context;
import android.content.SharedPreferences;

public class MyConstants {
    /**
     * True while MainActivity is resumed; the exporters show their result dialog only then.
     */
    public static boolean isactivityVisible = false;

    /**
     * The fields that the Excel and PDF exports hold, in the order of getSettings.
     */
    private static final String[] FIELDS = {"name", "phone", "email", "address"};

    private static SharedPreferences preferences(Context context) {
        // getSettings and setSetting share this one private file.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Returns "true" or "false" for 0 name, 1 phone, 2 email and 3 address; each is "true" until
     * chosen otherwise.
     */
    public static String[] getSettings(Context context) {
        SharedPreferences preferences = preferences(context);
        String[] setting = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            // Values are kept as the strings "true" and "false". The default "true" makes a fresh
            // install export every field.
            setting[i] = preferences.getString(FIELDS[i], "true");
        }
        return setting;
    }

    public static void setSetting(Context context, int index, boolean value) {
        // index must be 0 to 3. apply() writes to disk in the background, but getSettings sees the
        // new value at once.
        preferences(context).edit().putString(FIELDS[index], String.valueOf(value)).apply();
    }
}
