/*
 * Exposes three string resource identifiers as constants copied from the R class.
 */
package app.time;

@SuppressWarnings("javadoc")
public final class ResIds
{
   public static final int idFirst  = R.string.fileFirst_fn;
   public static final int idSecond = R.string.fileSecond_fn;
   public static final int idThird  = R.string.fileThird_fn;
}
