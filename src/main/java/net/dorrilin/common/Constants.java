package net.dorrilin.common;

/**
 * Constants of the library; the app's Constants extends this class.
 */
public class Constants
{
    public static final String GCM_SENDER_ID = "000000000000";

    public static int one_line_row_height = (int) (48 * PLApplication.getContext().getResources().getDisplayMetrics().density);
}
