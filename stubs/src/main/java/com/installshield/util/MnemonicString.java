// Stand-in for the installer host's caption with a mnemonic (com.installshield.util.MnemonicString): '&' marks the mnemonic character.
package com.installshield.util;

public class MnemonicString {

    private final String text;
    private final char mnemonic;

    public MnemonicString(String caption) {
        int marker = caption.indexOf('&');
        mnemonic = marker >= 0 && marker + 1 < caption.length() ? caption.charAt(marker + 1) : 0;
        text = stripMn(caption);
    }

    public static String stripMn(String caption) {
        return caption.replaceFirst("&(?=.)", "");
    }

    public char getMnemonicChar() {
        return mnemonic;
    }

    @Override
    public String toString() {
        return text;
    }
}
