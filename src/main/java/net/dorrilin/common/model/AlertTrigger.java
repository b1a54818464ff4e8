package net.dorrilin.common.model;

import android.content.Context;

import net.dorrilin.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user is alerted about (push notifications).
 */
public class AlertTrigger
{
    public enum AlertType
    {
        NewMessage, OrgStatusChange, Attendance, MissingAssignment, ClassGradeDropped, LowAssignmentScore,
        ClassGradeUpdate, AssignmentGraded, CafeteriaBalance, Other;

        /**
         * The type of the name; Other for an unknown or no name.
         */
        public static AlertType fromString(String s)
        {
            for (AlertType type : values())
            {
                if (type.name().equals(s))
                {
                    return type;
                }
            }
            return Other;
        }

        /**
         * The one notification id of the type.
         */
        public int notificationID()
        {
            return ordinal() + 1;
        }

        public String multipleAlertsTickerText(Context c, int count)
        {
            return count + " " + c.getString(this == NewMessage ? R.string.new_messages : R.string.academic_alerts);
        }

        /**
         * The types whose alerts the inbox shows.
         */
        public static List<AlertType> inboxAlertTypes()
        {
            List<AlertType> types = new ArrayList<>();
            for (AlertType type : values())
            {
                if (type != OrgStatusChange && type != Other)
                {
                    types.add(type);
                }
            }
            return types;
        }
    }
}
