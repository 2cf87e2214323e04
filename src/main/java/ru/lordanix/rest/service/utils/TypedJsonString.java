/*
 * Retrofit request body that sends the string unchanged but labels it as UTF-8 JSON through the
 * overridden MIME type.
 */
package ru.lordanix.rest.service.utils;

import retrofit.mime.TypedString;

public class TypedJsonString extends TypedString {

    public TypedJsonString(String body) {
        super(body);
    }

    @Override
    public String mimeType() {
        return "application/json; charset=UTF-8";
    }
}
