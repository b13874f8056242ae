package com.dalvorio.staticlayout;

abstract class WordCharacters {

    /** Basic Latin and Latin-1 letters (without the multiply and divide signs), Latin Extended-A
     * up to U+0178, basic Cyrillic letters with Ё/ё, the apostrophe and the caret count as word characters. */
    public static boolean isWordChar(char __c) {
        // Ranges are inclusive. Digits, hyphens and all other characters are not word characters.
        return
            ('a'<=__c && __c<='z') ||
            ('A'<=__c && __c<='Z') ||
            __c=='\'' ||
            __c=='^' ||
            ('\u00C0'<=__c && __c<='\u00FF' && __c!='\u00D7' && __c!='\u00F7') ||
            ('\u0100'<=__c && __c<='\u0178') ||
            ('\u0410'<=__c && __c<='\u044F') ||
            __c=='\u0401' ||
            __c=='\u0451';
    }
}
