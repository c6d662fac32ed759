package com.renverel.adapter;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * BetterHTMLEditorKit is an HTMLEditorKit whose style sheet belongs to this kit alone, so rules
 * added for one pane do not change the others (HTMLEditorKit shares one sheet among all kits).
 */
public class BetterHTMLEditorKit extends HTMLEditorKit {

    private StyleSheet styleSheet;

    public StyleSheet getStyleSheet() {
        if (styleSheet == null) {
            styleSheet = new StyleSheet();
            styleSheet.addStyleSheet(super.getStyleSheet());
        }
        return styleSheet;
    }
}
