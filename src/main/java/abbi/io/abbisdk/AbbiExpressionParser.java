/*
 * Rewrites a targeting expression by replacing APP_PUBLIC(...), APP(...), ABBI(...) and
 * GOAL_COUNT(...) calls with literal values. expandAbbiExpressions runs the passes in that fixed
 * order and hands each match to an evaluate method. That method strips the prefix with
 * extractArgument and looks the value up in SdkConfig, the user model, SdkStore, OnboardingStore
 * or ApiManager. Values come back either wrapped in single quotes or bare, depending on the
 * source, and appendRemainder carries over any text after the closing parenthesis. The extract
 * methods evaluate one kind of call and return only the last match's value.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import abbi.io.abbisdk.api.ApiManager;

public class AbbiExpressionParser {

    /**
     * Returns the current time in milliseconds minus the stored user.last_session_end_ts, as text.
     * It returns "0" when the value is absent or empty, which includes readUserString returning
     * null on the main thread, and also when parsing fails. Example: a current time of 1,000,000
     * and a stored 400,000 give "600000".
     */
    public static String getTimeSinceLastSession() {
        try {
            Long currentTime = System.currentTimeMillis();
            String lastSessionEpoch = SdkStore.getInstance().readUserString("io.abbi.app", "user.last_session_end_ts");
            if (lastSessionEpoch!= null && !lastSessionEpoch.isEmpty()) {
                Long epoch = Long.parseLong(lastSessionEpoch);
                return Long.toString(currentTime - epoch);
            }
            else {
                return "0";
            }

        } catch (Exception e) {

        }
        return "0";
    }


    /**
     * The first three passes scan the original expression for matches but call replaceFirst on the
     * evolving value, so the number of matches in the input decides how many leftmost occurrences
     * are replaced. Example: with the user attribute plan set to the String gold and a session
     * count of 5, "ABBI(sessions_cnt) > 3 && APP(plan) == 'pro'" becomes "5 > 3 && 'gold' ==
     * 'pro'".
     */
    public static String expandAbbiExpressions(String expression) {

        String value = expression;
        Matcher regexMatcher2 = null;
        if (expression.contains("APP_PUBLIC")) {
            // The argument may hold one level of parentheses, as getSharedPreferences("name", "key") does.
            regexMatcher2 = Pattern.compile("APP_PUBLIC\\(((?:[^()]|\\([^()]*\\))*)\\)").matcher(expression);

            while (regexMatcher2.find()) {
                String appPublic = evaluateAppPublicExpression(regexMatcher2.group());
                // The value is quoted because replaceFirst reads "$" and "\" in the replacement as
                // group references and escapes. An unquoted stored value such as "$5" would throw
                // or substitute wrongly.
                value = value.replaceFirst("APP_PUBLIC\\(((?:[^()]|\\([^()]*\\))*)\\)", Matcher.quoteReplacement(appPublic));
            }
        }

        Matcher regexMatcher1 = null;
        // The contains check is also true for text holding only APP_PUBLIC, but the pattern needs
        // "(" right after APP, so an APP_PUBLIC(...) call never matches here.
        if (expression.contains("APP")) {
            // The lazy group ends each match at the first ')' after APP(.
            regexMatcher1 = Pattern.compile("APP\\((.*?)\\)").matcher(expression);

            while (regexMatcher1.find()) {
                String appVar = evaluateAppExpression(regexMatcher1.group());
               value = value.replaceFirst("APP\\((.*?)\\)", Matcher.quoteReplacement(appVar));
            }
        }

        Matcher regexMatcher = null;
        if (expression.contains("ABBI")) {
            regexMatcher = Pattern.compile("ABBI\\((.*?)\\)").matcher(expression);
            while (regexMatcher.find()) {
                String abbiVal = evaluateAbbiFunction(regexMatcher.group());
                value = value.replaceFirst("ABBI\\((.*?)\\)", Matcher.quoteReplacement(abbiVal));
            }
        }


        Matcher regexGoalCount = null;
        // This pass scans value rather than expression, so it also sees text produced by the
        // earlier substitutions.
        if (value.contains("GOAL_COUNT")) {
            regexGoalCount = Pattern.compile("GOAL_COUNT\\((.*?)\\)").matcher(value.trim());
            while(regexGoalCount.find()) {
                String goal = evaluateGoalCount((regexGoalCount.group()));
                value = value.replaceFirst("GOAL_COUNT\\((.*?)\\)", goal);
            }
        }

        return value;

    }

    /**
     * Returns the text between "type(" and the last ')' in the expression. Example: ("ABBI",
     * "ABBI(network)") takes indices 5 to 12 and gives "network". If no ')' follows the prefix,
     * substring throws StringIndexOutOfBoundsException.
     */
    public static String extractArgument(String type, String expression) {
        return expression.substring(type.length()+1, expression.lastIndexOf(')'));

    }

    /**
     * Maps the ABBI argument to a device, session or configuration value. An argument with no
     * matching case leaves the result empty. If a getter that is not null-checked returns null,
     * toLowerCase throws, and the catch logs the error and returns an empty result.
     */
    public static String evaluateAbbiFunction(String expression) {

        String result = "";
        try {

            String arg = extractArgument("ABBI", expression);
            switch (arg) {

                case "network":
                    String networkType = SdkConfig.getInstance().getNetworkType().toLowerCase();
                    result = "'" + networkType + "'";
                    break;
                // Count-like values stay unquoted and are followed by any text after the closing
                // parenthesis. For input that comes from the matcher in expandAbbiExpressions,
                // that remainder is empty.
                case "sessions_cnt":
                    result = SdkConfig.getInstance().getSessionsCount();
                    if (result == null) {
                        result = "";
                    }
                    result = appendRemainder(result, expression);
                    break;
                case "session_duration":
                    result = String.valueOf(SdkConfig.getInstance().getSessionDuration());
                    result = appendRemainder(result, expression);
                    break;
                case "app_was_used":
                    result = getTimeSinceLastSession();
                    result = appendRemainder(result, expression);
                    break;
                case "time_on_screen":
                    result = String.valueOf(ApiManager.getInstance().getViewDuration());
                    result = appendRemainder(result, expression);
                    break;
                case "is_camera_enabled":
                    result = SdkConfig.getInstance().getCameraEnabled().toLowerCase();
                    result ="'"+ result + "'";

                    break;
                case "is_location_enabled":
                    result = SdkConfig.getInstance().getLocationEnabled().toLowerCase();
                    result = "'"+ result + "'";

                    break;
                case "is_contacts_enabled":
                    result = SdkConfig.getInstance().getContactsEnabled().toLowerCase();
                    result ="'"+ result + "'";

                    break;
                case "device_orientation":
                    result = SdkConfig.getInstance().getDeviceOrientation().toLowerCase();
                    result = "'"+ result + "'";

                    break;

                // A null locale becomes a quoted empty value rather than an error; the same
                // applies to country_code, app_user_id, did and language.
                case "locale":
                    result = SdkConfig.getInstance().getLocale();
                    if (result == null) {
                        result = "";
                    }
                    result = "'"+ result + "'";


                    break;

                case "country_code":
                    result = SdkConfig.getInstance().getCountryCode();
                    if (result == null) {
                        result = "";
                    }
                    result = "'"+ result + "'";
                    break;
                case "appvid":
                    result = SdkConfig.getInstance().getAppVersionId().toLowerCase();
                    result = "'"+ result + "'";
                    break;
                case "osid":
                    result = SdkConfig.getInstance().getOsId().toLowerCase();
                    result = "'"+ result + "'";
                    break;
                case "accessibility":
                    result = SdkConfig.getInstance().getAccessibility().toLowerCase();
                    result = "'"+ result + "'";
                    break;
                case "is_push_enabled":
                    result = SdkConfig.getInstance().getPushEnabled().toLowerCase();
                    break;
                case "is_biometric_enabled":
                    result = SdkConfig.getInstance().getBiometricEnabled().toLowerCase();
                    result = "'"+ result + "'";
                    break;
                case "app_user_id":
                    result = SdkConfig.getInstance().getAppUserId();
                    if (result == null) {
                        result = "";
                    }
                    result = "'"+ result + "'";
                    break;
                case "did":
                    result = SdkConfig.getInstance().getDeviceId();
                    if (result == null) {
                        result = "";
                    }
                    result = result.toLowerCase();
                    result = "'"+ result + "'";
                    break;
                case "language":
                    result = SdkConfig.getInstance().getLanguage();
                    if (result == null) {
                        result = "";
                    }
                    result = "'"+ result + "'";
                    break;
                // Formats the current local time as 24-hour HH:mm, for example '14:05'.
                case "time":
                    DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Date resultDate = Calendar.getInstance().getTime();
                    result = "'"+ sdf.format(resultDate) + "'";
                    break;
                case "screen_width":
                    // The pixel size is converted with ViewUtils.toDp before quoting.
                    Point screenSize = ViewUtils.getScreenSize();
                    result = "'"+ ViewUtils.toDp(screenSize.x) + "'";
                    break;
                case "screen_height":
                    Point screenSize2 = ViewUtils.getScreenSize();
                    result = "'"+ ViewUtils.toDp(screenSize2.y) + "'";
                    break;

            }
        } catch (Exception e) {
            SdkLog.error("Failed to parse ABBI Expression : " + expression + " , ERR " + e.getLocalizedMessage());
            result = "";
        }

        return result;

    }

    /**
     * Appends whatever follows the last ')' to the result. Example: result "5" and expression
     * "ABBI(sessions_cnt)*2" give "5*2"; an expression that ends in ')' adds nothing.
     */
    public static String appendRemainder(String result, String expression) {
        return result + expression.substring(expression.lastIndexOf(')') + 1);
    }


    /**
     * Evaluates each ABBI(...) call in the input but keeps only the last one's value, or an empty
     * string when there is none.
     */
    public static String extractAbbiExpression(String in) {
        String result = "";
        if (in.contains("ABBI")) {
            Matcher regexMatcher1 = Pattern.compile("ABBI\\((.*?)\\)").matcher(in);
            while (regexMatcher1.find()) {
                result = evaluateAbbiFunction(regexMatcher1.group());
            }
        }

        return result;

    }



    /**
     * Looks up APP(key) in the user model attributes. Numbers and Booleans are returned bare,
     * other types are quoted, and a missing or empty value yields "".
     */
    public static String evaluateAppExpression(String appKey) {
        String appVar = "";
        try {

            String arg = extractArgument("APP", appKey);

            // If the user model or its attribute map is null, the resulting exception is caught
            // and logged, and the result stays empty.
            Object wmUserMap = SdkConfig.getInstance().getUserModel().getAttributes().get(arg);

            String appVal = null;
            if (wmUserMap!= null) {
                appVal = wmUserMap.toString();
            }

            if (!TextUtils.isEmpty(appVal)) {

                // Example: an Integer 42 gives 42, and the String gold gives 'gold'.
                if (wmUserMap instanceof Number || wmUserMap instanceof Boolean) {
                    appVar = appVal;
                }
                else {
                    appVar = "'" +appVal + "'";
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
        return appVar;
    }

    /**
     * Matches a greedy run of non-whitespace, so the argument cannot contain spaces and the match
     * runs to the last ')' before the next whitespace. Only the last match's value is returned, or
     * an empty string when there is none.
     */
    public static String extractAppExpression(String in) {
        String appVar = "";

        if (in.contains("APP")) {
            Matcher regexMatcher1 = Pattern.compile("APP\\(([^\\s]+)\\)").matcher(in);

            while (regexMatcher1.find()) {
                appVar = evaluateAppExpression(regexMatcher1.group());
            }
        }

        return appVar;
    }

    /**
     * Has no try block, so an exception from extractArgument reaches the caller;
     * evaluateStoredValue handles its own failures.
     */
    public static String evaluateAppPublicExpression(String appKey) {

        String key = extractArgument("APP_PUBLIC", appKey);
        return evaluateStoredValue(key);

    }

    /**
     * Uses the same pattern and last-match rule as extractAppExpression, applied to
     * APP_PUBLIC(...).
     */
    public static String extractAppPublicExpression(String in) {
        String appVar = "";
        if (in.contains("APP_PUBLIC")) {
            Matcher regexMatcher1 = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)").matcher(in);

            while (regexMatcher1.find()) {
                appVar = evaluateAppPublicExpression(regexMatcher1.group());
            }
        }
        return appVar;
    }

    /**
     * Reads how many times the named goal was counted and appends any trailing text. On any
     * failure it gives "-1" plus the remainder. Example: "GOAL_COUNT(signup)" with a count of 3
     * gives "3".
     */
    public static String evaluateGoalCount(String expression) {
        String goalCount = "";
        try {
            String goal = extractArgument("GOAL_COUNT", expression);
                goalCount = String.valueOf(OnboardingStore.getInstance().getGoalCount(goal));
                goalCount = appendRemainder(goalCount, expression);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
            goalCount = String.valueOf(-1);
            goalCount = appendRemainder(goalCount, expression);
        }
        return goalCount;
    }

    /**
     * Accepts either a plain key or getSharedPreferences("name", "key"), which becomes the key
     * "name.key", and reads that public attribute from the user model. Numbers and Booleans come
     * back bare and other non-empty values quoted. A missing or empty value, or any failure, gives
     * a quoted empty string.
     */
    public static String evaluateStoredValue(String expression) {


        String result = "''";
        String value = null;
        try {
            String key = expression;

            if (expression.startsWith("getSharedPreferences")) {
                int prefsSeparator = expression.indexOf(',');
                // The name is the text between the first '(' and the first comma; without a comma,
                // substring throws and the catch returns the quoted empty value.
                String prefsName = expression.substring(expression.indexOf('(') + 1, prefsSeparator);
                // strip the surrounding quotes
                prefsName = prefsName.substring(prefsName.indexOf('"') + 1, prefsName.lastIndexOf('"'));

                // This segment starts at the comma itself and ends at the first ')'; the quote
                // stripping below drops the comma and spaces. Example:
                // getSharedPreferences("settings", "theme") yields settings and theme, so the key
                // is settings.theme.
                String prefsKey = expression.substring(prefsSeparator, expression.indexOf(')'));
                // strip the surrounding quotes
                prefsKey = prefsKey.substring(prefsKey.indexOf('"') + 1, prefsKey.lastIndexOf('"'));

                key = prefsName + "." + prefsKey;

            }

            Object objectValue = SdkConfig.getInstance().getUserModel().getPublicAttribute(key);

            if (objectValue != null) {
                value = objectValue.toString();
            }


            if (!TextUtils.isEmpty(value)) {
                if (objectValue instanceof Number || objectValue instanceof Boolean) {
                    result = value;
                }
                else {
                    result = "'" + value + "'";
                }

            }
        } catch (Exception e) {
            // The failure path returns early, so the debug line below is written only for
            // successful lookups.
            SdkLog.error("Failed to parse ABBI Expression : " + expression + " , ERR " + e.getLocalizedMessage());
            return "''";
        }
        SdkLog.debug("ABBI Expression [" + expression +"], output : [" + result + "]");
        return result;

    }
}
