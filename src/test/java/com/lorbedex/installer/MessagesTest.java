package com.lorbedex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void languageFileOverlaysTheDefaultAndArgumentsReplaceTheirMarks() {
        // The test's lang/xx.lang gives NEXT only; every other key falls back to default.lang.
        Locale.setDefault(new Locale("xx"));
        assertEquals("Weiter", ResolveMessage.resolve("NEXT"));
        assertEquals("Back", ResolveMessage.resolve("BACK"));
        assertEquals("Extracting mods/a.txt (50%)", ResolveMessage.resolve("EXTRACTING", "mods/a.txt", "50%"));
    }
}
