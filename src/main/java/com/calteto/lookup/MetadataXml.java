/*
 * Two static helpers: parseXml turns a string into a DOM Document, and getField reads the text of
 * one child element. Callers chain parseXml, a lookup of an element, and then getField for each
 * value. Both report failure by returning null instead of throwing.
 */
package com.calteto.lookup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * DOM helpers for the now-playing XML that MetadataFetcher reads.
 */
public class MetadataXml {

    /**
     * Returns the document, or null when the text is null or not well-formed XML.
     */
    public static Document parseXml(String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // DefaultHandler throws on a fatal error without printing it.
            builder.setErrorHandler(new DefaultHandler());
            // A null string makes StringReader throw, and the catch turns that into a null result
            // like any other parse error.
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the text of the element's first child element called name, or null when there is
     * none or the element itself is null.
     */
    public static String getField(Element element, String name) {
        if (element == null) {
            return null;
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                // Only direct children are searched, but getTextContent joins the text of all
                // descendants, so <a><b>x</b>y</a> gives xy.
                return child.getTextContent();
            }
        }
        return null;
    }
}
