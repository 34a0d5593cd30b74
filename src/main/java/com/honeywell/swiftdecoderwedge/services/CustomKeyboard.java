/*
 * Keyboard whose keys are built as OffsetKey while the base class parses the layout XML. As each
 * key is created its first code is checked, and the enter, space, delete and -101 keys are kept in
 * fields. Delete and -101 each get a second key built from the same parser position.
 */
package com.honeywell.swiftdecoderwedge.services;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

public final class CustomKeyboard extends Keyboard {

    Key enterKey;
    private Key spaceKey;
    private Key deleteKey;
    private Key shiftKey;
    private Key deleteRepeatKey;
    private Key shiftRepeatKey;

    public CustomKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Called by Keyboard once per key element during construction, so the fields are filled only
     * after the constructor returns.
     */
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Keyboard.Key key = new OffsetKey(res, parent, x, y, parser);
        int keyCode = key.codes[0];
        if (keyCode == '\n') {
            enterKey = key;
        } else if (keyCode == ' ') {
            spaceKey = key;
        } else if (keyCode == Keyboard.KEYCODE_DELETE) {
            deleteKey = key;
            deleteRepeatKey = new OffsetKey(res, parent, x, y, parser);
        } else if (keyCode == -101) {
            shiftKey = key;
            shiftRepeatKey = new OffsetKey(res, parent, x, y, parser);
        }
        return key;
    }

    final static class OffsetKey extends Key {

        public OffsetKey(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }

        /**
         * Shifts the touch point 10 pixels up for KEYCODE_CANCEL keys, moving their hit area down:
         * for a key spanning y 100 to 150, a touch at y 155 is tested as 145 and counts as inside.
         */
        public boolean isInside(int x0, int y0) {
            int y = codes[0] == Keyboard.KEYCODE_CANCEL ? y0 - 10 : y0;
            return super.isInside(x0, y);
        }
    }

}
