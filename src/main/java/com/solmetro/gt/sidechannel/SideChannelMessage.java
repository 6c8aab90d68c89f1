package com.solmetro.gt.sidechannel;

import java.util.Map;

/**
 * One ICC command parsed from a side-channel intent by SideChannelService.parseIncomingIntent.
 */
public final class SideChannelMessage {
    /** Name under which the sender addressed this application. */
    public String targetAppId;
    public String senderPackage;
    /** Activity of the sender that receives the answers. */
    public String senderActivity;
    public String scheme;
    public String version;
    /** CON_REQ, CON_RESP, ACT_REQ, ACT_RESP, STREAM_PUSH or FRONT. */
    public String commandType;
    /** The key/value pairs carried in the intent's query. */
    public Map<String, Object> annotations;
}
