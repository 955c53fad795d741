package tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Properties read in a given encoding (the language files are UTF-16).
 */
public class UnicodeProperties extends Properties {
    public void load(InputStream in, String encoding) throws IOException {
        load(new InputStreamReader(in, encoding));
    }
}
