/*
 * Turns an XML error body into a list of error strings. A fresh deserializer registered for
 * AmazonError reads the body. The error code becomes the first entry, and a RequestTimeout message
 * adds a readable second entry.
 */
package com.quickblox.content.parsers;

import com.quickblox.content.model.amazon.AmazonError;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.Lo;
import com.quickblox.core.interfaces.QBErrorParser;
import com.quickblox.core.parser.xml.XMLDeserializer;
import com.quickblox.core.parser.xml.exception.QBXMLParserSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class QBAmazonErrorParser implements QBErrorParser {

    @Override
    public List<String> parseError(String responseBody) throws QBResponseException {
        List<String> errors = new ArrayList<String>();

        XMLDeserializer.Builder builder = new XMLDeserializer.Builder();
        builder.registerDeserializer(AmazonError.class);
        XMLDeserializer xmlDeserializer = builder.build();

        AmazonError amazonError  = null;

        // A syntax error is logged and rethrown as QBResponseException, so callers never get a
        // partial list.
        try {
            amazonError = xmlDeserializer.deserialize(AmazonError.class, responseBody);
        } catch (QBXMLParserSyntaxException e) {
            Lo.g("Problem has occurred during parsing errors");
            throw new QBResponseException(e.getLocalizedMessage());
        }

        // A null result gives an empty list rather than an exception.
        if (amazonError != null) {
            errors.add(amazonError.getCode());

            if ("RequestTimeout".equals(amazonError.getMessage())) {
                errors.add("Amazon request timeout");
            }
        }

        return errors;
    }
}
