/*
 * Reads the API key from Prefs and sends the text through RestClient's translate service. The
 * answer reaches OnTranslated: the first translation's translatedText with HTML entities decoded,
 * or onFailed for a network error or an answer it can't read.
 */
package ru.lordanix.translate;

import android.content.Context;
import android.text.Html;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.rest.RestClient;
import ru.lordanix.utils.Prefs;

/**
 * Translates one text through RestClient's translate service. The API key is the "translate_api_key"
 * setting, empty by default. A null source lets the service detect the language.
 */
public class Translator {

    public static final String PREF_API_KEY = "translate_api_key";

    public interface OnTranslated {
        void onTranslated(String text);
        void onFailed();
    }

    public static void translate(Context context, String source, String target, String text, final OnTranslated listener) {
        String key = Prefs.with(context).getString(PREF_API_KEY);
        RestClient.getTranslateService().translate(source, target, text, key, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                try {
                    // Reads the raw Response body as UTF-8 and expects the shape
                    // {data:{translations:[{translatedText:...}]}}. A missing or mistyped part
                    // throws and ends in the catch below.
                    JsonObject json = new JsonParser().parse(new InputStreamReader(result.getBody().in(), "UTF-8")).getAsJsonObject();
                    String translated = json.getAsJsonObject("data").getAsJsonArray("translations")
                            .get(0).getAsJsonObject().get("translatedText").getAsString();
                    // the service escapes HTML entities in its answer
                    listener.onTranslated(Html.fromHtml(translated).toString());
                } catch (Exception e) {
                    // Covers any exception in the block, including an empty translations array and
                    // an exception thrown by onTranslated itself.
                    listener.onFailed();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Retrofit reports transport and HTTP errors here.
                listener.onFailed();
            }
        });
    }
}
