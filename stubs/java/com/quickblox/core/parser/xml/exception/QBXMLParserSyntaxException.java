// Stand-in for the QuickBlox SDK: an XML body that can't be read.
package com.quickblox.core.parser.xml.exception;

public class QBXMLParserSyntaxException extends Exception {
    public QBXMLParserSyntaxException(String message) {
        super(message);
    }
}
