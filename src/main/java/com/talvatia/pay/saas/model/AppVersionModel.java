/*
 * Turns a backend JSON object into an update-check record and decides whether it offers a newer
 * build than the installed app. parse copies selected string fields through the string helper,
 * which maps absent, null or non-primitive values to empty text. isUpdateVersion first filters by
 * updateType. It then hands the installed version name and code, plus the backend version, to
 * isHigherVersion. That method matches both strings against VERSION_PATTERN and compares the
 * dotted names part by part before falling back to the bracketed build number.
 */
package com.talvatia.pay.saas.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.saas.BuildConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppVersionModel {

    /**
     * Accepts a dotted numeric name with an optional build number in parentheses, allowing
     * surrounding spaces: " 1.2.3 (45) " gives group 1 "1.2.3" and group 2 "45", while "1.2-beta"
     * does not match.
     */
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("^\\s*([0-9]+(?:\\.[0-9]+)*)(?:\\s*\\(\\s*([0-9]+)\\s*\\))?\\s*$");

    public String updateType = "";
    public String remark = "";
    public String checkCode = "";
    public String versionUrl = "";

    // Backend version code. It may contain a build number: 1.0.0 (20260929).
    public String version = "";
    public String versionName = "";
    public String versionId = "";
    public String companyType = "";
    public String applicationId = "";

    /**
     * Returns null for anything that is not a JSON object; an object with none of the keys still
     * yields a model whose fields are all empty strings.
     */
    public static AppVersionModel parse(JsonElement data) {
        if (data == null || data.isJsonNull() || !data.isJsonObject()) {
            return null;
        }

        JsonObject object = data.getAsJsonObject();
        AppVersionModel result = new AppVersionModel();
        result.updateType = string(object, "updateType");
        result.remark = string(object, "remark");
        result.checkCode = string(object, "checkCode");
        result.versionUrl = string(object, "versionUrl");
        result.version = string(object, "version");
        result.versionName = string(object, "versionName");
        result.versionId = string(object, "versionId");
        return result;
    }

    /**
     * Only updateType "01" or "02" can report an update, and then only when the backend version is
     * strictly newer than the installed one; any other or empty type returns false without
     * comparing.
     */
    public boolean isUpdateVersion() {
        boolean updateRequired = "01".equals(updateType) || "02".equals(updateType);
        return updateRequired
                && isHigherVersion(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, version);
    }

    /**
     * Returns true only when targetVersion is strictly newer. A bracketed build inside minVersion
     * is ignored because minBuild is used instead. Unparsable strings, or number parts too large
     * for a long, give false.
     */
    static boolean isHigherVersion(String minVersion,
                                   long minBuild,
                                   String targetVersion) {
        Matcher minimum = matcher(minVersion);
        Matcher target = matcher(targetVersion);
        if (minimum == null || target == null) {
            return false;
        }
        try {
            int nameResult = compareVersionName(target.group(1), minimum.group(1));
            if (nameResult != 0) {
                return nameResult > 0;
            }

            // The names are equal here, so only a build number above minBuild counts; with
            // minBuild 14, "1.2.0 (15)" against "1.2" gives true, and "1.2.0" without a build
            // gives false.
            String build = target.group(2);
            return build != null && !build.isEmpty()
                    && Long.parseLong(build) > minBuild;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static Matcher matcher(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        Matcher matcher = VERSION_PATTERN.matcher(value);
        return matcher.matches() ? matcher : null;
    }

    private static int compareVersionName(String targetName,
                                          String minimumName) {
        // Missing parts count as zero, so "1.2" equals "1.2.0"; parts compare numerically, so
        // "1.10" is newer than "1.9".
        String[] target = targetName.split("\\.");
        String[] minimum = minimumName.split("\\.");
        int length = Math.max(target.length, minimum.length);
        for (int index = 0; index < length; index++) {
            long targetPart = index < target.length ? Long.parseLong(target[index]) : 0L;
            long minimumPart = index < minimum.length ? Long.parseLong(minimum[index]) : 0L;
            int result = Long.compare(targetPart, minimumPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Only "02" counts here, so every must-update record also passes the type check in
     * isUpdateVersion.
     */
    public boolean isMustUpdate() {
        return "02".equals(updateType);
    }

    public String displayVersion() {
        // TextUtils treats null and empty alike, so version is shown whenever versionName is null
        // or empty.
        return TextUtils.isEmpty(versionName) ? version : versionName;
    }

    private static String string(JsonObject source, String key) {
        JsonElement value = source.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive()
                ? "" : value.getAsString();
    }
}
