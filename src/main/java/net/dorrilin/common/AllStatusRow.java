package net.dorrilin.common;

/**
 * The one status shared by every organization of a directory.
 */
public class AllStatusRow
{
    public String status;
    public String statusDescription;
    public String statusStartTime;

    public AllStatusRow(String status, String statusDescription, String statusStartTime)
    {
        this.status = status;
        this.statusDescription = statusDescription;
        this.statusStartTime = statusStartTime;
    }
}
