package com.solmetro.gt.sidechannel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.solmetro.gt.icc.IccQueries;
import com.solmetro.gt.icc.IccQueryResult;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SideChannelService {

    private static final String logTag = SideChannelService.class.getSimpleName();

    // Annotation values are strings, boxed primitives, byte arrays and the HashMap and ArrayList
    // of a Bundle's values. Strings are stream primitives and need no entry; Number is the
    // superclass of the boxed numbers.
    private static final List<String> annotationClasses = Arrays.asList(HashMap.class.getName(),
            ArrayList.class.getName(), Boolean.class.getName(), Character.class.getName(), Number.class.getName(),
            Byte.class.getName(), Short.class.getName(), Integer.class.getName(), Long.class.getName(),
            Float.class.getName(), Double.class.getName(), byte[].class.getName());

    /**
     * Used by the instance methods both to look up ICC activities and to start the outgoing
     * intent; its package name is also sent as the sender package.
     */
    private final Context context;

    public SideChannelService(Context context) {
        GTLog.log(16, logTag, "SideChannelSignallingServiceImpl(): IN\n");
        this.context = context;
        GTLog.log(16, logTag, "SideChannelSignallingServiceImpl(): OUT\n");
    }

    /**
     * Returns null when the app id is missing, the scheme does not end in sc2, or the version or
     * command is absent; otherwise it returns a message even if some annotations failed to decode.
     */
    public static synchronized SideChannelMessage parseIncomingIntent(Intent p_intent, String p_appId){
        GTLog.log(16, logTag, "onReceivedIntent() IN: intent=" + p_intent.toString() + "\n");

        SideChannelMessage message = null;
        String appId;
        String senderPkg;
        String senderActivity;

        // With no app id given, the sender identity comes from the TITLE, CC and BCC extras that
        // sendSideChannelData puts on every intent it sends.
        if (p_appId == null) {
            appId = p_intent.getStringExtra(Intent.EXTRA_TITLE);
            senderPkg = p_intent.getStringExtra(Intent.EXTRA_CC);
            senderActivity = p_intent.getStringExtra(Intent.EXTRA_BCC);
        } else {
            appId = p_appId;
            // p_appId must contain '/': it is split at the last one, so com.a.app/com.a.Main gives
            // package com.a.app and activity com.a.Main; without '/' lastIndexOf returns -1 and
            // substring throws.
            senderPkg = appId.substring(0, appId.lastIndexOf("/"));
            senderActivity = appId.substring(appId.lastIndexOf("/") + 1, appId.length());

        }
        GTLog.log(16, logTag, "onReceivedIntent(): targetAppId: " + appId + ", senderAppPkg: " + senderPkg + ", senderAppActivity: " + senderActivity + "\n");

        if (appId == null) {
            GTLog.log(16, logTag, "onReceivedIntent(): app id unavailable\n");
            return message;
        }

        Uri p_data = p_intent.getData();

        // This check also rejects a missing data URI or scheme, so p_data is non-null from here
        // on.
        if(!ifOurIntentReceived(p_intent))
        {
            return message;
        }

        // The host part of the URI carries the protocol version, in the position
        // sendSideChannelData's format string writes it.
        String version = p_data.getHost();
        GTLog.log(16, logTag, "onReceivedIntent(): version:" + version + "\n");

        String commandType = getCommandType(p_data);

        if ((version == null) || (commandType == null)) {
            GTLog.log(16, logTag, "onReceivedIntent(): wrong ICC syntax.\n");
            return message;
        }


        // A URI with no query yields an empty string, which skips the loop below and produces an
        // empty annotation map.
        String queryString = p_data.getQuery() == null ? "" : p_data.getQuery();
        GTLog.log(16, logTag, "onReceivedIntent(): query:" + queryString + "\n");
        Map<String, Object> annotations = new HashMap<>();
        // indexAmpersand marks the end of the current pair; with no '&' left, the pair runs to the
        // end of the remaining query.
        int indexAmpersand = queryString.indexOf('&');
        if (indexAmpersand == -1) {
            indexAmpersand = queryString.length();
        }

        // Walks the pairs left to right, cutting each consumed pair off queryString. For a=X&b=Y
        // the first pair is a=X and the rest becomes b=Y, whose end is 3; since 3+1 is not below
        // its length, the loop ends. A leading '&' gives an end of 0, so nothing is parsed.
        while (indexAmpersand > 0) {
            //separate key/value pair
            String pair = queryString.substring(0, indexAmpersand);
            int delimeterIndex = pair.indexOf('=');

            // The key must be non-empty: a pair with no '=', or one starting with '=', ends
            // annotation parsing, and any pairs after it are dropped.
            if (delimeterIndex > 0)  // when it's property
            {
                String key = pair.substring(0, delimeterIndex);
                // Only the first '=' splits the pair, so the value may contain further '=' signs.
                String val = pair.substring(delimeterIndex + 1);
                // encodeAnnotations writes Base64 padding '=' as %3D; any %3D still present is
                // turned back into '=' before decoding.
                val = val.replaceAll("%3D", "=");
                try {
                    byte[] data = Base64.decode(val, Base64.URL_SAFE);
                    // Each value is read as one serialized object, with class resolution going
                    // through the filtered stream below.
                    ObjectInputStream in = createAnnotationInputStream(new ByteArrayInputStream(data));
                    Object o = in.readObject();
                    in.close();

                    annotations.put(key, o);
                    GTLog.log(16, logTag, "onReceivedIntent() added to annotations: key:" + key + ", obj:" + o);

                } catch (IOException e) {
                    // A rejected class or a corrupt stream lands here, since InvalidClassException
                    // is an IOException; the key is skipped and parsing moves on to the next pair.
                    GTLog.log(12, logTag, "receiveIntent(): IOException thrown\n");
                } catch (ClassNotFoundException e) {
                    GTLog.log(12, logTag, "receiveIntent(): ClassNotFoundException thrown\n");
                }
            } else {
                break;  // when there is a pair without a value, we stop parsing annotations
            }

            //go to the next pair
            if (indexAmpersand + 1 >= queryString.length()) break;
            // Reached only when another pair follows; a trailing '&' triggers the break above
            // instead.
            queryString = queryString.substring(indexAmpersand + 1);
            indexAmpersand = queryString.indexOf('&');
            if (indexAmpersand == -1) {
                indexAmpersand = queryString.length();
            }
        }

        GTLog.log(16, logTag, "onReceivedIntent() processed annotations.size()=" + annotations.size());

        message = new SideChannelMessage();
        message.targetAppId = appId;
        message.senderPackage = senderPkg;
        message.senderActivity = senderActivity;
        // The scheme is recorded as sc2 whatever prefix the incoming scheme carried.
        message.scheme  = "sc2";
        message.version = version;
        message.commandType = commandType;
        message.annotations = annotations;

        GTLog.log(16, logTag, "onReceivedIntent() OUT\n");
        return message;
    }

    private static ObjectInputStream createAnnotationInputStream(final InputStream in) throws IOException {
        // The query comes from another app, so class resolution is limited to the annotation
        // classes. Anything else fails with InvalidClassException before it is loaded.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // resolveClass runs for every class descriptor in the stream, including
                // superclasses and elements nested in a HashMap or ArrayList, so one unlisted type
                // rejects the whole value.
                if (!annotationClasses.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in side-channel annotation");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Searches the ICC activities for a target given as a package name, an activity name, or
     * package and activity joined by a dot. Returns a not-found result when the query returns null
     * or nothing matches.
     */
    private static IccQueryResult findTargetActivity(Context context, String targetApplication) {
        List<ResolveInfo> resovleInfos = IccQueries.queryIccActivities(context);

        IccQueryResult iccQueryResult = new IccQueryResult(false, null, null);

        if (resovleInfos != null)
        {
            for (ResolveInfo resolveInfo : resovleInfos) {
                // The library's own IccActivity is never chosen as a target.
                if (!resolveInfo.activityInfo.name.equalsIgnoreCase(IccActivity.class.getName()))
                {
                    // An exact package-plus-activity match always replaces the current choice,
                    // including an earlier match.
                    if (targetApplication.equalsIgnoreCase(resolveInfo.activityInfo.packageName + "." + resolveInfo.activityInfo.name)) {
                        GTLog.log(16, logTag, "isAppInstalled(" + targetApplication + ") TRUE \n");
                        iccQueryResult = new IccQueryResult(true, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    }
                    else if (targetApplication.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
                        // We ignore Icc activities if there is non-Icc in the same package
                        if (!iccQueryResult.isFound())
                        {
                            // A package match is taken when nothing is found yet, and it replaces
                            // a found GDIccReceivingActivity. Example: if package com.a.app lists
                            // GDIccReceivingActivity and then Other, the result is Other; in the
                            // reverse order, Other is kept.
                            iccQueryResult = new IccQueryResult(true, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        }
                        else if (iccQueryResult.isFound() && iccQueryResult.getActivityName().equals("com.solmetro.gd.GDIccReceivingActivity"))
                        {
                            iccQueryResult = new IccQueryResult(true, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        }
                    }
                    else if (targetApplication.equalsIgnoreCase(resolveInfo.activityInfo.name))
                    {
                        GTLog.log(16, logTag, "isAppInstalled(" + targetApplication + ") TRUE \n");

                        // A bare activity-name match only fills an empty result and never
                        // overrides a package match.
                        if (!iccQueryResult.isFound())
                        {
                            iccQueryResult =  new IccQueryResult(true, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        }
                    }
                }
            }

            // Fallback: the text after the last dot is treated as an activity name and the package
            // before it is matched, with the same preference against GDIccReceivingActivity;
            // com.a.app.Main is searched as package com.a.app.
            if (!iccQueryResult.isFound()) {

                // No dot at all, or a dot only at position 0, counts as badly formatted and
                // returns not found.
                int delimiterIndex = targetApplication.lastIndexOf(".");
                if (delimiterIndex > 0) {
                    String targetPackage = targetApplication.substring(0, delimiterIndex); // removing activity name from target application

                    for (ResolveInfo resolveInfo : resovleInfos) {
                        if (!resolveInfo.activityInfo.name.equalsIgnoreCase(IccActivity.class.getName()) && (targetPackage.equalsIgnoreCase(resolveInfo.activityInfo.packageName))) {
                            // We ignore Icc activities if there is non-Icc in the same package
                            if (!iccQueryResult.isFound())
                            {
                                iccQueryResult = new IccQueryResult(true, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                            }
                            else if (iccQueryResult.isFound() && iccQueryResult.getActivityName().equals("com.solmetro.gd.GDIccReceivingActivity"))
                            {
                                iccQueryResult = new IccQueryResult(true, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                            }
                        }
                    }
                } else {
                    GTLog.log(12, logTag, "isAppInstalled(" + targetApplication + ") IN - badly formatted Activity name");
                    return iccQueryResult;
                }
            }

        }

        GTLog.log(16, logTag, "isAppInstalled(" + targetApplication + ") " + iccQueryResult.isFound() + "\n");
        return iccQueryResult;

    }

    /**
     * Returns the first path segment only if it is one of six known commands, so a URI with no
     * path or an unknown command gives null, which parseIncomingIntent rejects.
     */
    public static String getCommandType(Uri intentURI) {
        List<String> urlPaths = intentURI.getPathSegments();
        GTLog.log(16, logTag, "getIntentICCCommandType(): urlPaths:" + urlPaths + "\n");

        String command = null;
        if (!urlPaths.isEmpty()) {
            command = urlPaths.get(0);
            GTLog.log(16, logTag, "getIntentICCCommandType(): command:" + command + "\n");
        }

        String commandType;
        if ("CON_REQ".equals(command)) {
            commandType = "CON_REQ";
        } else if ("CON_RESP".equals(command)) {
            commandType = "CON_RESP";
        } else if ("ACT_REQ".equals(command)) {
            commandType = "ACT_REQ";
        } else if ("ACT_RESP".equals(command)) {
            commandType = "ACT_RESP";
        } else if ("STREAM_PUSH".equals(command)) {
            commandType = "STREAM_PUSH";
        } else if ("FRONT".equals(command)) {
            commandType = "FRONT";
        } else {
            commandType = null;
        }
        return commandType;
    }


    /**
     * Builds key=value pairs joined by '&', in the map's iteration order. An empty map gives an
     * empty string, leaving the URI ending in '?'. Keys are written as they are, so a key
     * containing '=' or '&' would be split differently when parsed.
     */
    private static String encodeAnnotations(Map<String, Object> annotations) {
        GTLog.log(16, logTag, "processAnnotationsForURL() IN:  annotations.size:" + annotations.size() + "\n");

        String encodedAnnotations = "";
        // build key1=value1&key2=value2...
        boolean isfirstAnnotiation = true;
        for (Map.Entry<String, Object> entry : annotations.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] data = null;
            try {
                ObjectOutputStream oo = new ObjectOutputStream(bo);
                oo.writeObject(value);
                oo.flush();
                oo.close();
                data = bo.toByteArray();
                bo.close();
            } catch (IOException e) {
                // A value that fails to serialize leaves data null and is dropped;
                // isfirstAnnotiation stays unchanged, so the next written pair still starts
                // without '&'.
                GTLog.log(12, logTag, "processAnnotationsForURL(): IOException\n");
            }
            if (data != null) {
                String encodedValue = Base64.encodeToString(data, Base64.URL_SAFE);
                // Padding '=' is written as %3D, which parseIncomingIntent turns back before
                // decoding.
                encodedValue = encodedValue.replaceAll("=","%3D");

                String kvstring = null;
                if (isfirstAnnotiation) {
                    kvstring = String.format("%s=%s", key, encodedValue);
                    isfirstAnnotiation = false;
                } else {
                    kvstring = String.format("&%s=%s", key, encodedValue);
                }

                encodedAnnotations = encodedAnnotations.concat(kvstring);
            }
        }
        return  encodedAnnotations;
    }


    /**
     * Accepts only a data URI whose scheme is longer than three characters and ends in sc2, such
     * as com.a.app.sc2; a bare sc2 scheme fails the length test.
     */
    public static boolean ifOurIntentReceived(Intent p_intent) {
        boolean ok = false;
        Uri p_data = p_intent.getData();
        if (p_data == null || p_data.getScheme() == null) {
            return ok;
        }
        String scheme = p_data.getScheme();

        int urlLen = scheme.length();
        if (urlLen > 3) {
            int schemePartLen = 3;
            int indexOfScheme = urlLen - schemePartLen;
            String separatedValue = scheme.substring(indexOfScheme);
            if (!"sc2".equals(separatedValue)) {
                GTLog.log(16, logTag, "checkICCScheme(): sent intent is not consumed, suffix=" + separatedValue + "\n");
            } else {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Returns 1 when the intent was started, 2 when no activity matches, and 3 when the platform
     * denies the launch; other exceptions from startActivity propagate to the caller.
     */
    public final int sendSideChannelData(String senderAppId, String targetPackageName, String targetActivityName,
                                          String p_scheme, String p_version, String command,
                                          Map<String, Object> annotations) {
        GTLog.log(16, logTag, "sendSideChannelData(): IN " + senderAppId + " "+ targetPackageName + " "+targetActivityName+"\n");

        // Setting direct command to the specified activity
        GTLog.log(14, logTag, "sendSideChannelData() sending: " + command + "=>" + targetPackageName + "\n");

        String encodedAnnotations = encodeAnnotations(annotations);
        String str_uri = String.format("%s.%s://%s/%s?%s", senderAppId, p_scheme, p_version, command, encodedAnnotations);
        Uri uri = Uri.parse(str_uri);
        GTLog.log(16, logTag, "sendSideChannelData(): uri string is: " + uri.toString());

        // build intent
        Intent intent = new Intent();

        intent.setAction(String.format("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
        intent.setAction("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
        intent.setData(uri);
        // Restricting the intent to the target package keeps it from resolving to another app.
        intent.setPackage(targetPackageName);


        // A null activity name falls back to the IccActivity class inside the target package.
        if (targetActivityName != null) {
            GTLog.log(16, logTag, "sendSideChannelData() dest activity:" + targetActivityName + "\n");
            GTLog.log(16, logTag, "sendSideChannelData() dest package:" + targetPackageName + "\n");
            intent.setClassName(targetPackageName, targetActivityName);
        } else {
            GTLog.log(16, logTag, "sendSideChannelData() dest activity:" + IccActivity.class.getName() + "\n");
            intent.setClassName(targetPackageName, IccActivity.class.getName());
        }
        // NEW_TASK lets startActivity succeed when context is not an Activity;
        // EXCLUDE_FROM_RECENTS keeps the launched screen out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        try {
            GTLog.log(16, logTag, "sendSideChannelData(): target app is: " + targetPackageName + ", sender is: " + context.getPackageName() + "/" +
                    (targetActivityName == null ? IccActivity.class.getName() : targetActivityName) + "\n");
            // These three extras are what parseIncomingIntent reads when it is called without an
            // app id.
            intent.putExtra(Intent.EXTRA_TITLE, senderAppId);
            intent.putExtra(Intent.EXTRA_CC, context.getPackageName());
            intent.putExtra(Intent.EXTRA_BCC, IccActivity.class.getName());
            context.startActivity(intent);
            GTLog.log(16, logTag, "sendSideChannelData(): sent intent\n");
        } catch (ActivityNotFoundException e) {
            GTLog.log(12, logTag, "sendSideChannelData(): activity not found\n");
            return 2;
        } catch (SecurityException e) {
            GTLog.log(12, logTag, "sendSideChannelData(): permission denied. App is not able to communicate with specified app\n");
            return 3;
        }

        GTLog.log(16, logTag, "sendSideChannelData(): OUT\n");
        return 1;
    }

    /**
     * Returns the full lookup result, so the caller can pass its package and activity names on to
     * sendSideChannelData.
     */
    public final IccQueryResult canSendSideChannelData(String targetApplication) {

        GTLog.log(16, logTag, "canSendSideChannelData(" + targetApplication + ") IN\n");

        IccQueryResult iccQueryResult = findTargetActivity(context, targetApplication);

        boolean result = iccQueryResult.isFound();

        GTLog.log(16, logTag, "canSendSideChannelData(" + targetApplication + ") OUT: " + result + "\n");

        return iccQueryResult;
    }

}
