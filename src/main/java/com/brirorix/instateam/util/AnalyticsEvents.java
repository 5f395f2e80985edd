/*
 * Sends app usage events to Firebase Analytics. Every public log method gets a base Bundle from
 * createBundle, adds parameters for its own action, and logs the bundle as a SELECT_CONTENT event.
 * createBundle stamps each bundle with the stored member id, a category and a content type. The
 * FirebaseAnalytics instance lives in one static field that getAnalytics fills on first use, so
 * callers do not have to call initAnalytics first. Most methods fix their own category string, but
 * logContentSelect, logTeamIdSelect and logItemClick take it from the caller.
 */
package com.brirorix.instateam.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brirorix.instateam.log.PreferenceStore;

public class AnalyticsEvents {
    /**
     * Null until initAnalytics or the first getAnalytics call sets it, and then shared by every
     * log method. It is replaced only when initAnalytics is called again.
     */
    private static FirebaseAnalytics analytics;

    /**
     * The signup type goes into ITEM_NAME. The email is added to VALUE, with the prefix
     * 'Email_Id:_', only when it is non-empty, so a signup without an email logs an event with no
     * VALUE key.
     */
    public static void logAccountCreate(Context context, String type, String email){
        Bundle bundle = createBundle("account_create","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,type);
        if(!TextUtils.isEmpty(email))
            bundle.putString(FirebaseAnalytics.Param.VALUE,"Email_Id:_"+email);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Builds the parameters shared by every event. ITEM_ID is 'User_id:_' plus the stored member
     * id, or null when no member id is stored. ITEM_CATEGORY is analyticsType and CONTENT_TYPE is
     * contentType. Callers add their own keys to the returned bundle before logging it.
     */
    private static Bundle createBundle(String analyticsType,String contentType){
        String userId = null;
        // The member id is checked for null before it is joined, so a missing id leaves userId
        // null instead of producing the text 'User_id:_null'.
        if(PreferenceStore.getUserMemberId()!= null)
            userId = "User_id:_" + PreferenceStore.getUserMemberId();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, userId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, analyticsType);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        return bundle;
    }
    /**
     * Binds the shared field to the FirebaseAnalytics instance for this context. Calling it at
     * startup is optional, because getAnalytics calls it on demand.
     */
    public static void initAnalytics(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The email is read from PreferenceStore, not passed in, so this must run while the email is
     * still stored. If the stored email is empty, ITEM_NAME is left out.
     */
    public static void logAccountDelete(Context context){
        Bundle bundle = createBundle("account_delete","click");
        if(!TextUtils.isEmpty(PreferenceStore.getUserEmailId()))
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,"Email_id:_"+PreferenceStore.getUserEmailId());
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * teamCode is joined without any check, so a null code is sent as 'Team_Code:_null'.
     */
    public static void logAddMember(Context context, String type,String teamCode){
        Bundle bundle = createBundle("add_member","add");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, type);
        bundle.putString(FirebaseAnalytics.Param.VALUE,"Team_Code:_"+teamCode);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Turns the push type code into a screen label in ITEM_NAME, and sends launchSrc unchanged in
     * VALUE. Example: '3' gives 'Push_Type:_view_pending_join_request'. A code with no branch,
     * such as '7', gives 'Push_Type:_no_type'. An empty or null pushType leaves ITEM_NAME as the
     * empty string.
     */
    public static void logAppLaunch(Context context,String launchSrc,String pushType){
        String type ="";
        if(!TextUtils.isEmpty(pushType)) {
            type = "Push_Type:_";
            // The match is exact string equality, so '03' or ' 3' also fall through to no_type.
            if ("1".equals(pushType))
                type += "inbox_msg";
            else if("2".equals(pushType))
                type += "event_list_screen";
            else if("3".equals(pushType))
                type += "view_pending_join_request";
            else if("4".equals(pushType))
                type += "team_detail_screen";
            else if("5".equals(pushType))
                type += "event_detail_screen";
            else if("6".equals(pushType))
                type += "carpool_screen";
            else if("8".equals(pushType))
                type += "match_score_screen";
            else if("9".equals(pushType))
                type += "view_signup_items";
            else if("16".equals(pushType))
                type += "view_survey";
            else
                type += "no_type";
        }
        Bundle bundle = createBundle("app_launched","launch");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, type);
        bundle.putString(FirebaseAnalytics.Param.VALUE, launchSrc);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Status 2 is sent as 'absent', and every other value, including 0 and negatives, as
     * 'present'.
     */
    public static void logAttendanceClick(Context context,int status,String teamId){
        Bundle bundle = createBundle("attendance_click","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamId);
        bundle.putString(FirebaseAnalytics.Param.VALUE,status == 2?"absent":"present");
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Status 0 becomes 'maybe' and 1 becomes 'on'. Every other value, such as 2 or -1, becomes
     * 'off'.
     */
    public static void logGoingClick(Context context,int status,String teamId){
        Bundle bundle = createBundle("going_click","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamId);
        bundle.putString(FirebaseAnalytics.Param.VALUE,status == 0?"maybe":(status == 1?"on":"off"));
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * The carpool action type is passed through unchanged as VALUE.
     */
    public static void logCarpoolClick(Context context,String type,String teamId){
        Bundle bundle = createBundle("carpool_click","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamId);
        bundle.putString(FirebaseAnalytics.Param.VALUE,type);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Sends only the team id beyond the base parameters, under content type 'create'.
     */
    public static void logChatGroupCreate(Context context,String teamId){
        Bundle bundle = createBundle("chat_group_create","create");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Id:_"+teamId);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Sets no ITEM_NAME. VALUE holds whatever text ShareUtil.getDeviceInfo returns for this
     * context.
     */
    public static void logDeviceInfo(Context context){
        Bundle bundle = createBundle("device_info","click");
        bundle.putString(FirebaseAnalytics.Param.VALUE,ShareUtil.getDeviceInfo(context));
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * A selected flag of true is sent as 'marked' and false as 'unmarked'.
     */
    public static void logFavoriteClick(Context context,boolean selected,String scheduleId){
        Bundle bundle = createBundle("favorite_click","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Schedule_Id:_"+scheduleId);
        bundle.putString(FirebaseAnalytics.Param.VALUE,selected?"marked":"unmarked");
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Joins the non-empty ids into one ITEM_NAME string that always ends with a period. Example:
     * teamId '7', an empty teamItemId and memberPaymentItemId '9' give 'Team_Id:_7,
     * _Member_Payment_Item_Id:_9.'. If all three are empty, the result is just '.'. The ', '
     * separator follows each of the first two ids, so when the last id is empty the string ends in
     * ', .'.
     */
    public static void logTeamItemDetails(Context context, String itemStatus,String teamId,String teamItemId,String memberPaymentItemId){
        StringBuilder object = new StringBuilder();
        if(!TextUtils.isEmpty(teamId)){
            object.append("Team_Id:_"+teamId);
            object.append(", ");
        }
        if(!TextUtils.isEmpty(teamItemId)){
            object.append("_Item_Id:_"+teamItemId);
            object.append(", ");
        }
        if(!TextUtils.isEmpty(memberPaymentItemId)){
            object.append("_Member_Payment_Item_Id:_"+memberPaymentItemId);
        }
        object.append(".");
        Bundle bundle = createBundle("team_item", "click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, object.toString());
        bundle.putString(FirebaseAnalytics.Param.VALUE, itemStatus);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Uses the same name and code layout as logTeamJoinRequest, and also sends the caller-supplied
     * source under SOURCE.
     */
    public static void logTeamJoinInvite(Context context, String source,String teamName,String teamCode){
        Bundle bundle = createBundle("team_join_invite","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamName);
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Team_Code:_"+teamCode);
        bundle.putString(FirebaseAnalytics.Param.SOURCE, source);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logTeamJoinRequest(Context context,String source,String teamName,String teamCode){
        Bundle bundle = createBundle("team_join_request","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamName);
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Team_Code:_"+teamCode);
        bundle.putString(FirebaseAnalytics.Param.SOURCE, source);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * The permit flag is turned into the text 'true' or 'false' by string concatenation and sent
     * under SOURCE.
     */
    public static void logTeamJoinResult(Context context, boolean permit,String teamName,String teamCode){
        Bundle bundle = createBundle("team_join_result","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamName);
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Team_Code:_"+teamCode);
        bundle.putString(FirebaseAnalytics.Param.SOURCE, permit+"");
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Records only the schedule id beyond the base parameters.
     */
    public static void logLiveEventMsgSent(Context context,String scheduleId){
        Bundle bundle = createBundle("live_event_msg_sent","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Schedule_Id:_"+scheduleId);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Unlike logAccountCreate, the email is not checked for emptiness, so a null email is sent as
     * 'Email_id:_null'.
     */
    public static void logLogin(Context context,String source,String emailId){
        Bundle bundle = createBundle("login_event","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Email_id:_"+emailId);
        bundle.putString(FirebaseAnalytics.Param.VALUE, source);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    public static void logLogout(Context context,String emailId){
        Bundle bundle = createBundle("logout_event","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Email_id:_"+emailId);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    public static void logMemberMsgSent(Context context,String teamId){
        Bundle bundle = createBundle("member_msg_sent","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Id:_"+teamId);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    public static void logMoreTabItemClick(Context context,String menu){
        Bundle bundle = createBundle("more_tab_item_clicked","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, menu);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Builds ITEM_NAME the same way as logTeamItemDetails, from two ids. Example: '12' and 'P5'
     * give 'Member_Payment_Item_Id:_12, _Payment_Id:_P5.'. With an empty payment id the result is
     * 'Member_Payment_Item_Id:_12, .'.
     */
    public static void logPayment(Context context,String type,String memberPaymentItemId,String paymentId){
        StringBuilder object = new StringBuilder();
        if(!TextUtils.isEmpty(memberPaymentItemId)){
            object.append("Member_Payment_Item_Id:_"+memberPaymentItemId);
            object.append(", ");
        }
        if(!TextUtils.isEmpty(paymentId)){
            object.append("_Payment_Id:_"+paymentId);
        }
        object.append(".");
        Bundle bundle = createBundle("payment", "click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, object.toString());
        bundle.putString(FirebaseAnalytics.Param.VALUE, type);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Sends only the base parameters from createBundle, as do logRateApp and
     * logRegisteredToSignup.
     */
    public static void logShareApp(Context context){
        Bundle bundle = createBundle("share_app","click");
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    public static void logRateApp(Context context){
        Bundle bundle = createBundle("rate_app","click");
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * ITEM_NAME joins the non-empty team, schedule and event type parts and ends with a period.
     * VALUE always repeats teamId as 'TeamId_' plus the raw value, even when it is empty or null.
     * SOURCE records the caller. It shares the 'event' category with logEventDetails.
     */
    public static void logScheduleEvent(Context context,String caller,String teamId,String scheduleId,String eventType){
        StringBuilder object = new StringBuilder();
        if(!TextUtils.isEmpty(teamId)){
            object.append("Team_Id:_"+teamId);
            object.append(", ");
        }
        if(!TextUtils.isEmpty(scheduleId)){
            object.append("_Schedule_Id:_"+scheduleId);
            object.append(", ");
        }
        if(!TextUtils.isEmpty(eventType)){
            object.append("_Event_Type:_"+eventType);
        }
        object.append(".");
        Bundle bundle = createBundle("event","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, object.toString());
        bundle.putString(FirebaseAnalytics.Param.VALUE, "TeamId_"+teamId);
        bundle.putString(FirebaseAnalytics.Param.SOURCE, caller);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Uses content type 'tab' instead of 'click'. The tab name goes into ITEM_NAME unchanged.
     */
    public static void logTabSwitch(Context context,String name){
        Bundle bundle = createBundle("tab_switch","tab");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logTeamClick(Context context,String teamName,String teamCode){
        Bundle bundle = createBundle("team_click","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamName);
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Team_Code:_"+teamCode);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Replaces the role code in amId with a label before sending it as VALUE: '1' becomes
     * player_over_13, '2' parent, '3' coach, '4' player_under_13 and '5' other_member. Any other
     * non-empty code is sent unchanged, and an empty or null amId is passed through as is.
     */
    public static void logTeamCreate(Context context,String amId,String teamName){
        if(!TextUtils.isEmpty(amId)){
            if(amId.equals("3"))
                amId = "coach";
            else if(amId.equals("2"))
                amId = "parent";
            else if(amId.equals("1"))
                amId = "player_over_13";
            else if(amId.equals("4"))
                amId = "player_under_13";
            else if(amId.equals("5"))
                amId = "other_member";
        }
        Bundle bundle = createBundle("team_create","create");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamName);
        bundle.putString(FirebaseAnalytics.Param.VALUE, amId);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    public static void logTeamDelete(Context context,String teamName,String teamCode){
        Bundle bundle = createBundle("team_delete","delete");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamName);
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Team_Code:_"+teamCode);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    public static void logTeamEdit(Context context,String teamName,String teamCode){
        Bundle bundle = createBundle("team_edit","edit");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamName);
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Team_Code:_"+teamCode);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Shares the 'team_item' category with logTeamItemDetails, but sends a team name and code
     * instead of a joined id string.
     */
    public static void logTeamItem(Context context,String teamName,String teamCode){
        Bundle bundle = createBundle("team_item","click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+teamName);
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Team_Code:_"+teamCode);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * The caller's source becomes the event category. ITEM_NAME is set only for a non-empty
     * teamId, while from is always written to VALUE, even when it is null.
     */
    public static void logContentSelect(Context context,String source,String from,String teamId){
        Bundle bundle = createBundle(source,"click");
        if(!TextUtils.isEmpty(teamId))
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,"Team_Id:_"+teamId);
        bundle.putString(FirebaseAnalytics.Param.VALUE,from);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    /**
     * Follows the same join pattern as logScheduleEvent. invoiceId is labelled
     * '_Subscription_Id:_' and eventId is labelled '_Category:_'. eventType goes into VALUE.
     */
    public static void logEventDetails(Context context,String eventType,String teamId,String invoiceId,String eventId){
        StringBuilder object = new StringBuilder();
        if(!TextUtils.isEmpty(teamId)){
            object.append("Team_Id:_"+teamId);
            object.append(", ");
        }
        if(!TextUtils.isEmpty(invoiceId)){
            object.append("_Subscription_Id:_"+invoiceId);
            object.append(", ");
        }
        if(!TextUtils.isEmpty(eventId)){
            object.append("_Category:_"+eventId);
        }
        object.append(".");
        Bundle bundle = createBundle("event", "click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, object.toString());
        bundle.putString(FirebaseAnalytics.Param.VALUE, eventType);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Works like logContentSelect, but always writes ITEM_NAME, so an empty teamId gives
     * 'Team_id:_'.
     */
    public static void logTeamIdSelect(Context context,String source, String teamId){
        Bundle bundle = createBundle(source,"click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,"Team_id:_"+ teamId);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * The query is always sent. The search type is added to VALUE only when it is non-empty.
     */
    public static void logTeamSearch(Context context,String searchType,String query){
        Bundle bundle = createBundle("team_search","search");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Team_Name:_"+query);
        if(!TextUtils.isEmpty(searchType))
        bundle.putString(FirebaseAnalytics.Param.VALUE,"Team_Type:_"+searchType);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Every part comes from the caller, and ITEM_NAME and VALUE are each left out when empty. A
     * call with only a source therefore logs just the base parameters.
     */
    public static void logItemClick(Context context, String source, String value,String name){
        Bundle bundle = createBundle(source,"click");
        if(!TextUtils.isEmpty(name))
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,name);
        if(!TextUtils.isEmpty(value))
            bundle.putString(FirebaseAnalytics.Param.VALUE,value);
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    public static void logRegisteredToSignup(Context context){
        Bundle bundle = createBundle("registered_to_signup_item","click");
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Creates the shared instance from the given context on first use, so every log method works
     * even if initAnalytics was never called. On later calls the context is ignored.
     */
    public static FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            initAnalytics(context);
        }
        return analytics;
    }
}
