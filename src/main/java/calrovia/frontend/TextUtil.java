package calrovia.frontend;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Provides some Methods for Text-Formatting.
 *
 */
public final class TextUtil {

    /**
     * Returns a formatted String, based on the long-value passed.
     * Smaller values will be bulked to days, hours, min, sec
     *
     * @param time the time in milliseconds that should be transformed into a String representation
     * @return the String representation of the timeValue @param
     */
    public static String formatTime(long time) {
        // Negative input short-circuits here, so the modulo steps below never see a negative
        // value.
        if(time<0)
            return "a long time";
        String res = "";
        // Integer division drops the milliseconds; 999 ms becomes 0 and is shown as "<1s".
        time=time/1000;
        if(time<1)
            res = "<1s";
        else{
            res=(time%60)+"s";
            if((time=time/60)>0){
                res=(time%60)+"m "+res;
                if((time=time/60)>0){
                    // Once hours are present, split keeps only the minutes and drops the seconds,
                    // so 3725 s gives "1h 2m".
                    res=(time%24)+"h "+res.split(" ")[0];
                    if((time=time/24)>0){
                        // Days likewise keep only the hours; 90000 s gives "1d 1h".
                        res=(time)+"d "+res.split(" ")[0];
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the given String unchanged.
     * 
     */
    public static String tooltipify(String s) {
        return s;
    }
    
    /**
     * Returns the number of chars in the string, ignoring formatting tags 
     * like <user>, <i>, <b> and so on.
     * (@param) String s The String to count the chars in, ignoring formatting tags
     * (@return) int The number of characters in the string, ignoring formatting tags.
     */
    private static int rawCharLength(String s) {
        // Removes every "<...>" tag before counting, so "<b>ab</b>" counts 2 characters.
        s = s.replaceAll("<[^>]+>", "");
        return s.length();
    }

    /**
     * Returns the given @param s String with <html> tags around it.
     *
     */
    public static String wrapInHtmlTags(String s) {
        return "<html>" + s + "</html>";
    }

    /**
     * Returns the given @param String, or an empty String if null was passed.
     */
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

     /**
     *
     * Adds disabled formatting (the inactive text color) to the given html String.
     *
     */
    public static String disabledText(String text) {
        if (text != null && text.startsWith("<html>")) {
            Color inactive = UIManager.getLookAndFeel().getDefaults().getColor("textInactiveText");
            // getRGB packs alpha into the top byte; dropping the first two hex digits leaves
            // RRGGBB. A colour whose alpha is 0 has fewer than eight hex digits and would lose red
            // digits instead.
            String color = "#" + Integer.toHexString(inactive.getRGB()).substring(2);
            // The font tag is opened but never closed; reenabledText relies on this exact
            // "<html><font color" prefix.
            return "<html><font color=\"" + color + "\">" + text.replaceFirst("<html>", "");
        }
        return text;
    }

    /**
     *
     * Removes disabled formatting from the given html String.
     *
     */
    public static String reenabledText(String text) {
        //assert that disabled flag was really turned on for this text field
        if (!text.startsWith("<html><font color")) {
            return text;
        }
        // Removes only the first font tag, the one disabledText added.
        return text.replaceFirst("<font color[^>]*?>", "");
    }
}
