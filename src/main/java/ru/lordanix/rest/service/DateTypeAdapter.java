/*
 * Gson deserializer that turns a JSON string into a Date: it first rewrites a trailing "Z" or a
 * "+hh:mm" offset into the "+hhmm" form that the Z pattern letter reads, then tries each pattern
 * of FORMATS in order and returns the first successful parse.
 */
package ru.lordanix.rest.service;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the server's ISO 8601 dates, e.g. "2016-03-01T12:34:56.000Z" or "2016-03-01T15:34:56+03:00".
 */
public class DateTypeAdapter implements JsonDeserializer<Date> {
    /**
     * Tried in order. "2016-03-01T12:34:56.000+0000" matches the first pattern.
     * "2016-03-01T12:34:56+0000" fails it at the missing '.', so the second pattern parses it.
     */
    private static final String[] FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"};

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsString();
        // An empty string gives a null Date instead of a parse error.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // SimpleDateFormat's Z reads "+0300": turn "Z" and "+03:00" into that form
        value = value.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : FORMATS) {
            try {
                // A new formatter is built for each attempt, so no SimpleDateFormat instance is
                // shared. Locale.US keeps the parsing independent of the device locale.
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException ignored) {
            }
        }
        // Reached only when neither pattern matched the rewritten value.
        throw new JsonParseException("Unparseable date: " + json);
    }
}
