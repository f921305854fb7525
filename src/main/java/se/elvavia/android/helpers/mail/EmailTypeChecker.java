/*
 * Case-insensitive checks of an account type string against the fixed names "gmail", "exchange",
 * "outlook" and "all". Each throws NullPointerException for a null type.
 */
package se.elvavia.android.helpers.mail;

public class EmailTypeChecker {

     public static boolean isGmail(String emailType) {
          return (emailType.equalsIgnoreCase("gmail"));
     }

     public static boolean isExchange(String emailType) {
          return (emailType.equalsIgnoreCase("exchange"));
     }

     public static boolean isOutlook(String emailType) {
          return (emailType.equalsIgnoreCase("outlook"));
     }

     public static boolean isAll(String emailType) {
          return (emailType.equalsIgnoreCase("all"));
     }
}
