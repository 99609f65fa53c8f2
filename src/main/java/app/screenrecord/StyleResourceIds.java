/*
 * Exposes the recordDialog style id from the generated R class as a constant.
 */
package app.screenrecord;

public final class StyleResourceIds {
        public static final int styleId = app.screenrecord.R.style.recordDialog;
}
