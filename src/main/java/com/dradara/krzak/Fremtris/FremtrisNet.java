/*
 * Sends a nick and score to a score server as an HTTP GET and reports whether the exchange
 * completed. publishScore builds the query from the percent-encoded nick and the raw score string,
 * reads the whole response, then closes the stream and connection before returning true. Any
 * IOException along the way yields false.
 */
package com.dradara.krzak.Fremtris;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

/**
 * Publishes scores on the web server.
 */
public class FremtrisNet {

    /**
     * publishes score on the server
     * 
     * @param score
     * @param nick
     * @return true - on publish score true
     */
    public boolean publishScore(
            final String score,
            final String nick
    ) {
        final StringBuffer response = new StringBuffer();
        try {
            final ContentConnection connection = (ContentConnection)Connector.open(
                    "http://www.scores.example/f/data/hs.php?dradara=" 
                    + encode(nick) + "&haxore=" + score);
            final InputStream input = connection.openInputStream();
            int ch;
            // Reads one byte at a time until end of stream, casting each straight to a char.
            while ((ch = input.read()) != -1) {
                response.append((char)(ch));
            }
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    } 

    /**
     * Percent-encodes a value for use in a URL query.
     */
    private static String encode(final String s) {
        // A null nick is sent as the literal text null.
        if (s == null) {
            return "null";
        }
        final StringBuffer out = new StringBuffer();
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns negative Java bytes into 0 to 255, so the range checks and
            // hex output work.
            final int b = bytes[i] & 0xff;
            // Only ASCII letters and digits pass unchanged; every other byte, including each byte
            // of a multi-byte character, is escaped.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
                    || (b >= '0' && b <= '9')) {
                out.append((char) b);
            } else {
                out.append('%');
                // OR-ing with 0x100 forces three hex digits so dropping the first keeps a leading
                // zero: a space, 0x20, gives 120, then 20, then %20.
                out.append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return out.toString();
    }
}
