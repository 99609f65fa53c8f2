/*
 * Copies four view ids from the generated R.id class into static constants.
 */
package app.screenrecord;

public final class ResourceIds {
    public static final int firstId = app.screenrecord.R.id.first;
    public static final int secondId = app.screenrecord.R.id.second;
    public static final int thirdId = app.screenrecord.R.id.third;
    public static final int fourthId = app.screenrecord.R.id.fourth;
}
