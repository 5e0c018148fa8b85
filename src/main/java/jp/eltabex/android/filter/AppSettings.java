/*
 * Keeps the app-wide settings as public fields and persists them to a private app file as a small
 * XML document. The constructor and a failed load both go through resetDefaults, which copies the
 * static defaultResolution at that moment, so a default set by setDefaultResolution reaches only
 * objects reset after the call. save writes one empty element per field, with the value in a
 * single attribute whose name marks its type. load walks the file with a pull parser and assigns a
 * field whenever it meets that field's element. All element and attribute names come from string
 * resources, so save and load match only while they share those resources.
 */
package jp.eltabex.android.filter;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import jp.eltabex.android.settings.IntParser;
import jp.eltabex.android.settings.MathUtils;
import jp.eltabex.android.wataamecamera.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class AppSettings {
    public int versionCode = 0;
    public boolean hintStarted = false;
    public boolean hintShown = false;
    public boolean saveSessionHint = false;
    public boolean undoRecordBlur = false;
    /**
     * Not a fixed default: resetDefaults copies the static defaultResolution into it, and load
     * passes that same default as the fallback for both parsing and clamping.
     */
    public int imageResolution = 0;
    /**
     * Kept as text; load turns a missing attribute into the empty string rather than null.
     */
    public String sessionDateTime = "";
    public int reviewEnabled = 0;
    public String reviewDate = "";
    public int reviewAfterCount = 0;
    public int reviewDateCount = 0;
    public int reviewDateSaveCount = 0;
    public int toolColorItem = 0;
    /**
     * Shared by every instance. It is package-private, so code in this package can also assign it
     * directly and skip the clamping done in setDefaultResolution.
     */
    static int defaultResolution = 1;

    public static void setDefaultResolution(int resolution) {
        // The argument goes through MathUtils.clampOrDefault with 0 as the fallback before it is
        // stored.
        defaultResolution = MathUtils.clampOrDefault(resolution, 0);
    }

    /**
     * Fields get their initial values twice, from the declarations and then from resetDefaults.
     * Only the second pass sets imageResolution to the shared default and toolColorItem to 2.
     */
    public AppSettings() {
        resetDefaults();
    }

    /**
     * Shared by the constructor and the failure path of load, so both leave an object in the same
     * state. Any new field must be reset here as well as written in save and read in load.
     */
    private void resetDefaults() {
        this.versionCode = 0;
        this.hintStarted = false;
        this.hintShown = false;
        this.saveSessionHint = false;
        this.undoRecordBlur = false;
        this.imageResolution = defaultResolution;
        this.sessionDateTime = "";
        this.reviewEnabled = 0;
        this.reviewDate = "";
        this.reviewAfterCount = 0;
        this.reviewDateCount = 0;
        this.reviewDateSaveCount = 0;
        // load uses 0, not 2, as the fallback for an unreadable tool color value, so a file with a
        // bad value does not restore this default.
        this.toolColorItem = 2;
    }

    /**
     * Returns true only after the whole document has been written, flushed and closed; an
     * IOException at any step is caught and reported as false. Mode 0 is Context.MODE_PRIVATE, so
     * an existing file of the same name is replaced.
     */
    public final boolean save(Context context, String fileName) {
        boolean result = false;
        try {
            FileOutputStream fileOutputStream = context.openFileOutput(fileName, 0);
            // UTF-8 here must match the charset load uses to read the file back.
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(bufferedWriter);
            // No explicit encoding is declared, and the document is marked standalone.
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.startTag(null, context.getString(R.string.app_setting_start_tag));

            // Each setting becomes an empty element with one attribute. Integers use the integer
            // attribute name, booleans the enable name and text the string name, and load looks
            // each value up under that same name.
            serializer.startTag(null, context.getString(R.string.app_setting_version_code_tag));
            // Concatenation writes the decimal form, so 3 becomes "3".
            serializer.attribute(null, context.getString(R.string.integer), "" + this.versionCode);
            serializer.endTag(null, context.getString(R.string.app_setting_version_code_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_hint_start_tag));
            // Booleans are written as "true" or "false", which Boolean.parseBoolean in load maps
            // back exactly.
            serializer.attribute(null, context.getString(R.string.enable), "" + this.hintStarted);
            serializer.endTag(null, context.getString(R.string.app_setting_hint_start_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_hint_show_tag));
            serializer.attribute(null, context.getString(R.string.enable), "" + this.hintShown);
            serializer.endTag(null, context.getString(R.string.app_setting_hint_show_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_hint_save_session_tag));
            serializer.attribute(null, context.getString(R.string.enable), "" + this.saveSessionHint);
            serializer.endTag(null, context.getString(R.string.app_setting_hint_save_session_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_undo_record_blur_tag));
            serializer.attribute(null, context.getString(R.string.enable), "" + this.undoRecordBlur);
            serializer.endTag(null, context.getString(R.string.app_setting_undo_record_blur_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_image_resolution_tag));
            serializer.attribute(null, context.getString(R.string.integer), "" + this.imageResolution);
            serializer.endTag(null, context.getString(R.string.app_setting_image_resolution_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_session_date_time_tag));
            // Concatenation with "" turns a null field into the text "null", which load would then
            // read back as that four-letter string.
            serializer.attribute(null, context.getString(R.string.string), "" + this.sessionDateTime);
            serializer.endTag(null, context.getString(R.string.app_setting_session_date_time_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_review_enabled_tag));
            serializer.attribute(null, context.getString(R.string.integer), "" + this.reviewEnabled);
            serializer.endTag(null, context.getString(R.string.app_setting_review_enabled_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_review_yyyymmdd_tag));
            serializer.attribute(null, context.getString(R.string.string), "" + this.reviewDate);
            serializer.endTag(null, context.getString(R.string.app_setting_review_yyyymmdd_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_review_after_count_tag));
            serializer.attribute(null, context.getString(R.string.integer), "" + this.reviewAfterCount);
            serializer.endTag(null, context.getString(R.string.app_setting_review_after_count_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_review_yyyymmdd_count_tag));
            serializer.attribute(null, context.getString(R.string.integer), "" + this.reviewDateCount);
            serializer.endTag(null, context.getString(R.string.app_setting_review_yyyymmdd_count_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_review_yyyymmdd_save_count_tag));
            serializer.attribute(null, context.getString(R.string.integer), "" + this.reviewDateSaveCount);
            serializer.endTag(null, context.getString(R.string.app_setting_review_yyyymmdd_save_count_tag));

            serializer.startTag(null, context.getString(R.string.app_setting_tool_color_item_tag));
            serializer.attribute(null, context.getString(R.string.integer), "" + this.toolColorItem);
            serializer.endTag(null, context.getString(R.string.app_setting_tool_color_item_tag));

            // Closes the root element opened first; every field element sits directly inside it.
            serializer.endTag(null, context.getString(R.string.app_setting_start_tag));
            serializer.setFeature(context.getString(R.string.xml_set_feature), true);
            serializer.endDocument();
            // Closing the BufferedWriter also closes the wrapped writer and file stream. result
            // becomes true only after this succeeds.
            serializer.flush();
            bufferedWriter.close();
            result = true;
        } catch (IOException ioException) {
        }
        return result;
    }

    /**
     * Only elements that appear in the file overwrite fields. A field whose element is missing
     * keeps the value the object already held, and unknown elements, including the root, are
     * ignored. On any IOException or XmlPullParserException the method returns false and resets
     * every field.
     */
    public final boolean load(Context context, String fileName) {
        boolean result = true;
        FileInputStream fileInputStream = null;
        try {
            // A missing file makes openFileInput throw FileNotFoundException, which is an
            // IOException, so a run with no settings file ends in false and the defaults.
            fileInputStream = context.openFileInput(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(bufferedReader);
            IntParser intParser = new IntParser();

            // The event type is read again at the top of each pass, and next() is called at the
            // bottom, so each event is dispatched before the parser advances.
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = pullParser.getEventType();
                // The name is dereferenced only inside the START_TAG case, where the element has
                // one.
                String name = pullParser.getName();

                switch (eventType) {
                // Only start tags matter, because each value lives in an attribute; end tags, text
                // and whitespace pass through untouched.
                case XmlPullParser.START_TAG:
                    // The chain fetches each resource string again for every comparison and takes
                    // the first match, so element names must be distinct.
                    if (name.equals(context.getString(R.string.app_setting_version_code_tag))) {
                        // getAttributeValue returns null when the attribute is absent; 0 is the
                        // fallback passed to IntParser.
                        this.versionCode = intParser.parseIntOrDefault(pullParser.getAttributeValue(null, context.getString(R.string.integer)), 0);
                    } else if (name.equals(context.getString(R.string.app_setting_hint_start_tag))) {
                        // Boolean.parseBoolean yields true only for "true" in any letter case;
                        // null, "yes" or "1" all give false.
                        this.hintStarted = Boolean.parseBoolean(pullParser.getAttributeValue(null, context.getString(R.string.enable)));
                    } else if (name.equals(context.getString(R.string.app_setting_hint_show_tag))) {
                        this.hintShown = Boolean.parseBoolean(pullParser.getAttributeValue(null, context.getString(R.string.enable)));
                    } else if (name.equals(context.getString(R.string.app_setting_hint_save_session_tag))) {
                        this.saveSessionHint = Boolean.parseBoolean(pullParser.getAttributeValue(null, context.getString(R.string.enable)));
                    } else if (name.equals(context.getString(R.string.app_setting_undo_record_blur_tag))) {
                        this.undoRecordBlur = Boolean.parseBoolean(pullParser.getAttributeValue(null, context.getString(R.string.enable)));
                    } else if (name.equals(context.getString(R.string.app_setting_image_resolution_tag))) {
                        // Unlike the other integer fields, which fall back to 0, both the parse
                        // and the clamp here receive defaultResolution as the fallback.
                        this.imageResolution = intParser.parseIntOrDefault(pullParser.getAttributeValue(null, context.getString(R.string.integer)), defaultResolution);
                        this.imageResolution = MathUtils.clampOrDefault(this.imageResolution, defaultResolution);
                    } else if (name.equals(context.getString(R.string.app_setting_session_date_time_tag))) {
                        String value = pullParser.getAttributeValue(null, context.getString(R.string.string));
                        // Null is replaced with the empty string so the field never becomes null.
                        if (value == null) value = "";
                        try {
                            this.sessionDateTime = value;
                        } catch (Exception ignoredException) {
                        }
                    } else if (name.equals(context.getString(R.string.app_setting_review_enabled_tag))) {
                        this.reviewEnabled = intParser.parseIntOrDefault(pullParser.getAttributeValue(null, context.getString(R.string.integer)), 0);
                    } else if (name.equals(context.getString(R.string.app_setting_review_yyyymmdd_tag))) {
                        String value = pullParser.getAttributeValue(null, context.getString(R.string.string));
                        if (value == null) value = "";
                        try {
                            this.reviewDate = value;
                        } catch (Exception ignoredException) {
                        }
                    } else if (name.equals(context.getString(R.string.app_setting_review_after_count_tag))) {
                        this.reviewAfterCount = intParser.parseIntOrDefault(pullParser.getAttributeValue(null, context.getString(R.string.integer)), 0);
                    } else if (name.equals(context.getString(R.string.app_setting_review_yyyymmdd_count_tag))) {
                        this.reviewDateCount = intParser.parseIntOrDefault(pullParser.getAttributeValue(null, context.getString(R.string.integer)), 0);
                    } else if (name.equals(context.getString(R.string.app_setting_review_yyyymmdd_save_count_tag))) {
                        this.reviewDateSaveCount = intParser.parseIntOrDefault(pullParser.getAttributeValue(null, context.getString(R.string.integer)), 0);
                    } else if (name.equals(context.getString(R.string.app_setting_tool_color_item_tag))) {
                        this.toolColorItem = intParser.parseIntOrDefault(pullParser.getAttributeValue(null, context.getString(R.string.integer)), 0);
                    }
                    break;
                }

                // Advancing only after dispatch keeps the start tag current while its attributes
                // are read.
                pullParser.next();
            }
        } catch (IOException | XmlPullParserException e) {
            result = false;
        } finally {
            // The null check covers the case where openFileInput itself threw and no stream
            // exists.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignoredException) {
                }
            }
        }

        // A failed read falls back to the defaults
        if (!result) {
            // The reset covers every field. If versionCode was read as 5 before a later parse
            // error, for example, it returns to 0 along with everything else.
            resetDefaults();
        }
        return result;
    }
}
