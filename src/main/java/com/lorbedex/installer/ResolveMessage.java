/*
 * Looks up user-facing text by ID from properties files on the classpath and replaces numbered
 * placeholders with the given arguments. The default file is loaded once, then overlaid by the
 * file for the system language, and the merged table is cached for later lookups.
 */
package com.lorbedex.installer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

final class ResolveMessage {

    /**
     * Null until the first lookup, which fills it.
     */
    private static Properties p = null;

    /**
     * Example: resolve("SUMMARY_TEXT", "Other", "/x") replaces "$0" with "Other" and "$1" with
     * "/x". A null argument is inserted as "null".
     */
    public static String resolve(String ID, String... args) {
        try {
            String txt = rawResolve(ID, Locale.getDefault().getLanguage());
            for (int i = 0; i < args.length; i++) {
                String argument = args[i];
                String parameterString = "$" + i;
                txt = txt.replace(parameterString, argument==null?"null":argument);
            }
            return txt;
        } catch (NullPointerException e) {
            e.printStackTrace(System.err);
            return null;
        }
    }

    private static String rawResolve(String ID, String lang) {
        if(p==null) {
            Properties p = new Properties();
            try {
                try (InputStreamReader isr = new InputStreamReader(getLangStream("default"))) {
                    p.load(isr);
                }
                // Keys from the language file override the default ones. A missing language file
                // gives a null stream, and the resulting NullPointerException is ignored, so the
                // defaults remain.
                try (InputStreamReader isr = new InputStreamReader(getLangStream(lang))) {
                    p.load(isr);
                } catch (FileNotFoundException | NullPointerException ignored) {
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The cache is set only after both loads, so a failed default load leaves it null and
            // the next lookup tries again.
            ResolveMessage.p = p;
            // Literal backslash-n pairs left after loading become real newlines, which callers
            // split into separate labels.
            return p.getProperty(ID).replace("\\n", "\n");
        } else {
            return p.getProperty(ID).replace("\\n", "\n");
        }
    }

    private static InputStream getLangStream(String lang) {
        // Example: language "fr" reads "/lang/fr.lang".
        return ResolveMessage.class.getResourceAsStream("/lang/"+(lang.toLowerCase())+".lang");
    }

}
