/*
 * Reads an XMLTV guide file with a pull parser and builds a map from channel display name to its
 * programmes. The map is later handed to TVData. Channel ids are first mapped to their display
 * names, and each programme is then copied under every display name of its channel. Channels must
 * appear before their programmes, or those programmes fall back to the bare channel id as their
 * key.
 */
package com.cyrano.tvlauncher.tv2;

import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TVxmlParseter {
    /**
     *  Parses an XMLTV file into a map of channel display name to programmes,
     *  joining <channel> and <programme> by channel id.
     */
    public static Map<String, List<TVProgramBean>> parseFromFile(String filePath) throws IOException {
        // LinkedHashMap keeps channels in the order their first programme appears.
        Map<String, List<TVProgramBean>> programMap = new LinkedHashMap<>();

        File file = new File(filePath);
        // A missing path, or a path that is a directory, returns an empty map instead of throwing.
        if (!file.exists() || !file.isFile()) {
            Log.e("TVxmlParseter", "parseFromFile: file not found, " + filePath);
            return programMap;
        }

        FileReader reader = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getAttributeValue(null, ...) matches plain attributes
            // that carry no namespace prefix.
            factory.setNamespaceAware(true);
            XmlPullParser myparser = factory.newPullParser();

            reader = new FileReader(file);
            myparser.setInput(reader);

            parseXml(myparser, programMap);

        } catch (XmlPullParserException e) {
            // Parser errors and all other failures, including I/O errors, are rethrown unchecked,
            // and the partly filled map is discarded.
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Closed in finally so the file is released whether parsing succeeds or throws.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return programMap;
    }

    private static void parseXml(XmlPullParser parser,
                          Map<String, List<TVProgramBean>> programMap)
            throws Exception {

        //  id -> display-names
        Map<String, List<String>> channelIdToNames = new LinkedHashMap<>();

        // Walks the whole document once; the inner loops below advance the same parser, so each
        // element is visited only one time.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is null for text and document events; equalsIgnoreCase then returns false,
            // so those events are skipped.
            String tagName = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("channel".equalsIgnoreCase(tagName)) {
                        String channelId = parser.getAttributeValue(null, "id");
                        // A repeated channel id replaces the names collected earlier, and a
                        // channel without an id is stored under a null key.
                        channelIdToNames.put(channelId, new ArrayList<>());

                        // collect every <display-name> until </channel>
                        int depth = 1;
                        // Scans forward until the first closing channel tag, picking up each
                        // display-name on the way.
                        while (depth != 0) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.END_TAG &&
                                    "channel".equalsIgnoreCase(parser.getName())) {
                                depth = 0;
                            } else if (eventType == XmlPullParser.START_TAG &&
                                    "display-name".equalsIgnoreCase(parser.getName())) {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, so the loop continues after the display-name.
                                String name = parser.nextText();
                                if (name != null && !name.trim().isEmpty()) {
                                    // Only non-empty names are kept, trimmed, so a channel with
                                    // only blank names has an empty list.
                                    channelIdToNames.get(channelId).add(name.trim());
                                }
                            }
                        }
                    } else if ("programme".equalsIgnoreCase(tagName)) {
                        // <programme channel="..." start="..." stop="...">
                        String channelId = parser.getAttributeValue(null, "channel");
                        String start = parser.getAttributeValue(null, "start");
                        String stop  = parser.getAttributeValue(null, "stop");

                        // If a programme has several title elements, the last one wins.
                        String title = null;
                        int depth = 1;
                        while (depth != 0) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.END_TAG &&
                                    "programme".equalsIgnoreCase(parser.getName())) {
                                depth = 0;
                            } else if (eventType == XmlPullParser.START_TAG &&
                                    "title".equalsIgnoreCase(parser.getName())) {
                                title = parser.nextText();
                            }
                        }

                        // Programmes with no title or no channel attribute are dropped.
                        if (title != null && channelId != null) {
                            List<String> names = channelIdToNames.get(channelId);
                            // no display names known: fall back to the channel id
                            if (names == null || names.isEmpty()) {
                                names = new ArrayList<>();
                                names.add(channelId);
                            }
                            // One bean is created per display name; a channel named "A" and "B"
                            // adds the programme to both lists.
                            for (String channelName : names) {
                                TVProgramBean program = new TVProgramBean(channelName, start, stop);
                                program.setTitle(title);

                                // The list is created on first use; later programmes append in
                                // document order.
                                if (!programMap.containsKey(channelName)) {
                                    programMap.put(channelName, new ArrayList<>());
                                }
                                programMap.get(channelName).add(program);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("channel".equalsIgnoreCase(tagName)) {
                    }
                    break;
            }
            // After the inner loops the parser sits on the closing channel or programme tag, so
            // next() moves past it.
            eventType = parser.next();
        }
    }
}
