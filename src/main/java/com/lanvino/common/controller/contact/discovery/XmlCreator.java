/*
 * Builds an XML document as text in one StringBuilder, keeping a stack of the tag names it has
 * opened so that closeTag() can close the most recently opened one without being told its name.
 * Each public method is synchronized on the instance, so the buffer and the stack change together.
 * Callers must balance each openTag or openTagWithAttributes with a closeTag.
 */
package com.lanvino.common.controller.contact.discovery;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class XmlCreator {

    private StringBuilder sb;

    /**
     * A null builder gets a fresh one; otherwise the caller's builder is written into directly,
     * and clear() empties it too.
     */
    public XmlCreator(StringBuilder sb) {
        if (sb == null) {
            this.sb = new StringBuilder();
        } else {
            this.sb = sb;
        }
    }

    /**
     * Holds trimmed names of the tags that are still open, most recent first.
     */
    private LinkedBlockingDeque<String> tagStack = new LinkedBlockingDeque<String>();

    public synchronized void clear() {
        sb.setLength(0);
        tagStack.clear();
    }

    public synchronized String toString() {
        return sb.toString();
    }

    public synchronized void addHeader() {
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    public synchronized void openTagWithAttributes(String tag, List<String[]> attributes) {
        if (tag != null && attributes != null) {
            StringBuilder sba = new StringBuilder();
            for (int i = 0; i < attributes.size(); i++) {
                // Entries that are null, are not exactly a name/value pair, or have a null half
                // are skipped. Each kept pair is written as name="value" with both halves trimmed.
                if (attributes.get(i) != null && attributes.get(i).length == 2) {
                    if (attributes.get(i)[0] != null && attributes.get(i)[1] != null) {
                        sba.append(attributes.get(i)[0].trim() + "=\"" + attributes.get(i)[1].trim() + "\" ");
                    }
                }
            }
            // Drops the trailing space after the last pair and adds one leading space, so a list
            // with no usable pairs yields "<tag>".
            String attribute = sba.toString().trim();
            if (attribute.length() > 0) {
                attribute = " " + attribute;
            }
            sb.append("<" + tag.trim() +  attribute + ">");
            tagStack.push(tag.trim());
        }
    }

    public synchronized void openTag(String tag) {
        if (tag != null) {
            sb.append("<" + tag.trim() + ">");
            tagStack.push(tag.trim());
        }
    }

    private synchronized void closeTag(String tag) {
        if (tag != null) {
            sb.append("</" + tag.trim() + ">");
        }
    }

    /**
     * The name comes from the stack, so closing with nothing open makes LinkedBlockingDeque.pop
     * throw NoSuchElementException.
     */
    public synchronized void closeTag() {
        closeTag(tagStack.pop());
    }

    public synchronized void addData(String data) {
        if (data != null) {
            sb.append(data.trim());
        }
    }
}
