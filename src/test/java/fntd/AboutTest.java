/*
 * Checks that About's message body starts with a "Version: 0." line and holds no "n/a".
 */
package fntd;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void messageBodyCarriesTheBuildVersion() {
        String body = About.getMessageBody();
        assertTrue(body, body.startsWith("Version: 0.") && !body.contains("n/a"));
    }
}
