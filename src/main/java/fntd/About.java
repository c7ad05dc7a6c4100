/*
 * Builds the text of the plugin's about message: a fixed title, plus a body that starts with the
 * version and build date read from the version.txt resource on the classpath. getMessageBody calls
 * getBuildInfo, which scans the resource line by line and keeps "n/a" for any value it does not
 * find. If the resource is missing or unreadable, it shows an ImageJ message.
 */
package fntd;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class to handle info about version and author
 *
 */
public class About {
    
    public static String getMessageTitle() {
        return "Example Lab FNTD ImageJ Plugin";
    }
    
    public static String getBuildInfo() {
        String version = "n/a";
        String timestamp = "n/a";
        try {
            InputStream in = About.class.getResourceAsStream("/version.txt");
            // getResourceAsStream signals a missing resource with null
            if (in == null) {
                throw new FileNotFoundException("version.txt");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String aLine;
            while ((aLine = reader.readLine()) != null) {
                // Keys are matched by prefix and a later matching line overwrites an earlier one;
                // "version=1.2" yields "1.2".
                if (aLine.startsWith("version")) {
                    String[] parts = aLine.split("=");
                    version = parts[1];
                }
                if (aLine.startsWith("build.date")) {
                    String[] parts = aLine.split("=");
                    timestamp = parts[1];
                }
            }
            reader.close();
        } catch (FileNotFoundException ex) {
            IJ.showMessage("Could not find version.txt");
        } catch (IOException ex) {
            IJ.showMessage("Error reading version.txt");
        }

        // With no build.date line, this gives for example "Version: 1.2 (n/a)".
        return "Version: " + version + " (" + timestamp + ")";
    }
        
    public static String getMessageBody() {
        return getBuildInfo()
                + "\n" + "This collection is intended for use with FNTD images.\n"
                + "Maintainer: Jane Doe <jane.doe@lab.example>\n"
                + "URL: www.lab.example";
    }

}
