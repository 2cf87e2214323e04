/*
 * Robolectric test that feeds QBAmazonErrorParser an XML error body and checks the list of strings
 * it returns. A RequestTimeout code whose message is also RequestTimeout yields the code plus
 * "Amazon request timeout". The same code with a different message yields only the code.
 */
package com.quickblox.content.parsers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Job 35: the file store's XML error body becomes error strings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QBAmazonErrorParserTest {
    /**
     * Wraps the given code and message in a minimal XML error document with a fixed RequestId.
     */
    private static String body(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>4442587FB7D0A2F9</RequestId></Error>";
    }

    @Test
    public void requestTimeoutBodyYieldsErrorStrings() throws Exception {
        QBAmazonErrorParser parser = new QBAmazonErrorParser();
        assertEquals(Arrays.asList("RequestTimeout", "Amazon request timeout"),
                parser.parseError(body("RequestTimeout", "RequestTimeout")));
        // The same code with another message text drops the extra string, so the result depends on
        // the message as well as the code.
        assertEquals(Arrays.asList("RequestTimeout"), parser.parseError(body("RequestTimeout",
                "Your socket connection to the server was not read from or written to within the timeout period.")));
    }
}
