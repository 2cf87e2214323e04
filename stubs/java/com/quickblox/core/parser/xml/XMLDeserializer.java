// Stand-in for the QuickBlox SDK: reads an XML document into a registered class, each child element of the root into the String field of the same name.
package com.quickblox.core.parser.xml;

import com.quickblox.core.parser.xml.exception.QBXMLParserSyntaxException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLDeserializer {
    private final Set<Class<?>> classes;

    private XMLDeserializer(Set<Class<?>> classes) {
        this.classes = classes;
    }

    public <T> T deserialize(Class<T> cls, String xml) throws QBXMLParserSyntaxException {
        if (!classes.contains(cls)) {
            return null;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            T result = cls.newInstance();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                for (Field f : cls.getDeclaredFields()) {
                    if (f.getName().equalsIgnoreCase(n.getNodeName()) && f.getType() == String.class) {
                        f.setAccessible(true);
                        f.set(result, n.getTextContent());
                    }
                }
            }
            return result;
        } catch (Exception e) {
            throw new QBXMLParserSyntaxException(String.valueOf(e.getMessage()));
        }
    }

    public static class Builder {
        private final Set<Class<?>> classes = new HashSet<>();

        public Builder registerDeserializer(Class<?> cls) {
            classes.add(cls);
            return this;
        }

        public XMLDeserializer build() {
            return new XMLDeserializer(classes);
        }
    }
}
