package com.brirorix.instateam.api;

import com.brirorix.instateam.model.AddMultiTeamItemsRequest;
import com.brirorix.instateam.model.AppPropertyResponse;
import com.brirorix.instateam.model.AppVersionCheckResponse;
import com.brirorix.instateam.model.Attendance;
import com.brirorix.instateam.model.ChatGroupResponse;
import com.brirorix.instateam.model.CoachDetail;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ContactMembers;
import com.brirorix.instateam.model.CreateChatGroupResponse;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.model.CreateEventResponse;
import com.brirorix.instateam.model.DeleteMemberList;
import com.brirorix.instateam.model.ItemsToSignupResponse;
import com.brirorix.instateam.model.LiveScheduleDetailResponse;
import com.brirorix.instateam.model.LiveScheduleListResponse;
import com.brirorix.instateam.model.MatchPeriodResponse;
import com.brirorix.instateam.model.NonSignupPersonResponse;
import com.brirorix.instateam.model.NotificationDetailResponse;
import com.brirorix.instateam.model.OrganizationInfoResponse;
import com.brirorix.instateam.model.OtherMemberDetail;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.PaymentHistoryResponse;
import com.brirorix.instateam.model.RecentNotificationsResponse;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.ScheduleRuleResponse;
import com.brirorix.instateam.model.TeamItemListResponse;
import com.brirorix.instateam.model.TeamItemRequest;
import com.brirorix.instateam.model.TeamItemResponse;
import com.brirorix.instateam.model.TeamLevelSettingsResponse;
import com.brirorix.instateam.model.TeamTrackItemDetailResponse;
import com.brirorix.instateam.model.TeamTrackItemJson;
import com.brirorix.instateam.model.TeamTrackItemListResponse;
import com.brirorix.instateam.model.TrackItemCategoryListResponse;
import com.brirorix.instateam.model.TrackItemListPostRequest;
import com.brirorix.instateam.model.UserProfileResponse;
import com.brirorix.instateam.model.post.PostBulkAttendance;
import java.util.HashMap;
import java.util.Map;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

/**
 * Holds the Retrofit instance and the service proxies of the REST API.
 */
public class RequestManager {

    private ScheduleNameService scheduleNameService;
    private Retrofit retrofit;
    private AccountLookupApi accountLookupApi;
    private ContactsRepository contactsRepository;
    private AccountApi accountApi;
    private ChatGroupCreateApi chatGroupCreateApi;
    private SponsorsApi sponsorsApi;
    private AccountInfoRepository accountInfoRepository;
    private AccountLoginService accountLoginService;
    private AccountCreateApi accountCreateApi;
    private TeamRepository teamRepository;
    private ScheduleInviteRepository scheduleInviteRepository;
    private ReminderService reminderService;
    private LocationRepository locationRepository;
    private LeagueSportsService leagueSportsService;
    private AccountActivationApi accountActivationApi;
    private ChatGroupUpdateApi chatGroupUpdateApi;
    private MarkAsReadRepository markAsReadRepository;
    private OccupationsRepository occupationsRepository;
    private PaymentHistoryApi paymentHistoryApi;
    private FundraiserRepository fundraiserRepository;
    private TeamMembersAddApi teamMembersAddApi;
    private FirebaseUpdatesApi firebaseUpdatesApi;
    private CoachRepository coachRepository;
    private SignupListApi signupListApi;
    private MessageReviewApi messageReviewApi;
    private EventCreateApi eventCreateApi;
    private SettingsViewApi settingsViewApi;
    private PasswordApi passwordApi;
    private CoachAddApi coachAddApi;
    private CoachUpdateApi coachUpdateApi;
    private EventService eventService;
    private OtherMemberUpdateApi otherMemberUpdateApi;
    private AppVersionApi appVersionApi;
    private ScheduleCallbackRepository scheduleCallbackRepository;

    // ── API Interfaces ─────────────────────────────────────────────────────────
    // Each interface maps to a set of related REST endpoints.

    public interface AppConfigApi {
        /**
         * Fetches server-side app properties.
         */
        @GET("/config")
        Call<AppPropertyResponse> getConfig();
    }

    public interface AppUpdatesApi {
        /**
         * Nested interfaces are implicitly static, so
         * retrofit.create(RequestManager.AppUpdatesApi.class) needs no RequestManager instance.
         * Each returned Call is single-use: clone it to retry after execute or enqueue.
         */
        @GET("/message/app/updates")
        Call<AppVersionCheckResponse> getAppUpdates();
    }

    public interface SignupListApi {
        /**
         * Every path here starts with "/". Retrofit treats that as absolute, so it replaces any
         * path segment of the base URL and keeps only its scheme and host. Dropping the slash
         * would make the path relative to the base URL's path instead.
         */
        @GET("/team/schedule/signup/list")
        Call<ItemsToSignupResponse> getSignupList(@Query("scheduleId") String scheduleId);
    }

    public interface LiveScheduleRepository {

        @GET("/team/schedule/live")
        Call<LiveScheduleListResponse> getLiveScheduleEvents();

        @GET("/team/schedule/match/periods")
        Call<MatchPeriodResponse> getMatchPeriods(@Query("scheduleId") String scheduleId);

        @GET("/team/schedule/conv/details")
        Call<LiveScheduleDetailResponse> getLiveScheduleDetails(@Query("scheduleId") String scheduleId);

        @FormUrlEncoded
        @POST("/team/schedule/live/notifications")
        Call<CommonResponse> setLiveNotifications(@Field("scheduleId") String scheduleId, @Field("enable") boolean enable);

        /**
         * The score fields come entirely from the map, and Retrofit checks nothing about its keys.
         * An empty map still sends a form post with no fields.
         */
        @FormUrlEncoded
        @POST("/team/schedule/match/score")
        Call<CommonResponse> updateMatchScore(@FieldMap Map<String, String> params);
    }

    public interface ScheduleSignupApi {

        @GET("/team/schedule/signup/members")
        Call<NonSignupPersonResponse> getNonSignupPersons(@Query("teamId") String teamId);

    }

    public interface ScheduleNotesApi {

        @FormUrlEncoded
        @POST("/team/schedule/update/notes")
        Call<CommonResponse> updateScheduleNotes(@FieldMap Map<String, String> map);

        @FormUrlEncoded
        @POST("/team/schedule/update/notes/admin")
        Call<CommonResponse> updateScheduleNotesAdmin(@FieldMap Map<String, String> map);

        /**
         * This uses the same path as the form-encoded updateScheduleNotesAdmin above, so the
         * server must accept both multipart and url-encoded bodies there. Use this variant only
         * when an image part is present.
         */
        @Multipart
        @POST("/team/schedule/update/notes/admin")
        Call<CommonResponse> updateScheduleNotesWithImageAdmin(@PartMap Map<String, String> map,
                                                               @Part MultipartBody.Part image);

        @Multipart
        @POST("/team/schedule/update/notes")
        Call<CommonResponse> updateScheduleNotesWithImage(@PartMap Map<String, String> map,
                                                          @Part MultipartBody.Part image);

    }

    public interface DeleteEventNameApi {

        @FormUrlEncoded
        @POST("/team/schedule/name/delete")
        Call<CommonResponse> deleteScheduleName(@Field("scheduleNameId") String scheduleNameId);

    }

    public interface ScheduleRepository {

        @FormUrlEncoded
        @POST("/team/schedule/cancel")
        Call<CommonResponse> cancelSchedule(@Field("scheduleId") String scheduleId);

    }

    public interface FavoriteScheduleListService {

        @GET("/team/schedule/favs/list")
        Call<ScheduleListResponse> getFavoriteSchedules();

    }

    public interface OrganizationRepository {

        @FormUrlEncoded
        @POST("/team/apply/orginfo")
        Call<CommonResponse> applyInstateAmbassador(@FieldMap Map<String, String> map);

        @GET("/team/orginfo")
        Call<OrganizationInfoResponse> getOrganizationInfo(@Query("teamId") String teamId);

    }

    public interface PaymentHistoryApi {
        @GET("/payment/history")
        Call<PaymentHistoryResponse> getPaymentHistory();
    }

    public interface TrackingItemRepository {

        @GET("/team/tracking/item/list")
        Call<TeamTrackItemListResponse> getTrackingItem(@Query("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/tracking/item/create")
        Call<CommonResponse> createTrackingItem(@FieldMap Map<String, String> data);

        @Multipart
        @POST("/team/tracking/item/create")
        Call<CommonResponse> createTrackingItem(@PartMap Map<String, String> data, @Part MultipartBody.Part file, @Part MultipartBody.Part image);

        @Multipart
        @POST("/team/tracking/item/update")
        Call<CommonResponse> updateTrackingItem(@PartMap Map<String, String> data, @Part MultipartBody.Part file, @Part MultipartBody.Part image);

        @GET("/team/tracking/item/details")
        Call<TeamTrackItemDetailResponse> getTrackItemDetails(@Query("itemId") String id, @Query("memberId") String memberId);

        /**
         * A null itemId is omitted. The request then goes out with an empty form body rather than
         * failing on the client.
         */
        @FormUrlEncoded
        @POST("/team/tracking/item/delete")
        Call<CommonResponse> deleteTrackingItem(@Field("itemId") String itemId);

        @FormUrlEncoded
        @POST("/team/tracking/item/member/update")
        Call<CommonResponse> updateMemberTrackingItem(@FieldMap Map<String, String> data);

        @Multipart
        @POST("/team/tracking/item/member/update")
        Call<CommonResponse> updateMemberTrackingItemWithImage(@PartMap Map<String, String> data, @Part MultipartBody.Part image);

        @GET("/team/tracking/item/member/list")
        Call<TeamTrackItemListResponse> getMemberTrackItems(@Query("memberId") String memberId, @Query("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/tracking/item/reminder")
        Call<CommonResponse> sendTrackItemReminder(@FieldMap Map<String, String> data);

        @POST("/team/tracking/item/update")
        Call<CommonResponse> updateTrackItem(@Body TeamTrackItemJson json);

        @POST("/team/tracking/item/member/status/apply")
        Call<CommonResponse> applyTrackStatus(@Body TrackItemListPostRequest json);

        @GET("/team/tracking/category/list")
        Call<TrackItemCategoryListResponse> getTrackingCategoryList();

    }

    public interface CoachUpdateApi {

        @POST("/team/coach/update")
        Call<CommonResponse> updateCoach(@Body CoachDetail coachDetail);

        @Multipart
        @POST("/team/coach/update")
        Call<CommonResponse> updateCoachWithImage(@PartMap Map<String, String> data, @Part MultipartBody.Part image, @Part MultipartBody.Part file);

    }

    public interface ParentAddApi {

        @POST("/team/parent/add")
        Call<CommonResponse> addParent(@Body ParentDetail parentDetail);

        @Multipart
        @POST("/team/parent/add")
        Call<CommonResponse> addParentWithFiles(@PartMap Map<String, String> data, @Part MultipartBody.Part image, @Part MultipartBody.Part file);

    }

    public interface OtherMemberUpdateApi {

        @POST("/team/other/update")
        Call<CommonResponse> updateOtherMember(@Body OtherMemberDetail otherMemberDetail);

        @Multipart
        @POST("/team/other/update")
        Call<CommonResponse> updateOtherMemberWithImage(@PartMap Map<String, String> data, @Part MultipartBody.Part image, @Part MultipartBody.Part file);

    }

    public interface AddPlayersApi {
        @POST("/team/players/add")
        Call<CommonResponse> addPlayers(@Body ContactMembers contactMembers);
    }

    public interface MembersDeleteApi {

        @POST("/team/member/delete/mul")
        Call<CommonResponse> deleteMembers(@Body DeleteMemberList deleteMembers);

        /**
         * This overload differs from the one above by parameters, path and encoding. This one is a
         * form post to "/team/members/delete", while the other posts a JSON body to
         * "/team/member/delete/mul". memberIds is a single field, so callers must join the ids
         * into one string themselves. A null teamId or memberIds is omitted from the form, not
         * sent empty.
         */
        @FormUrlEncoded
        @POST("/team/members/delete")
        Call<CommonResponse> deleteMembers(@Field("teamId") String teamId,
                                           @Field("memberIds") String memberIds);
    }

    public interface CoachDeleteApi {

        @FormUrlEncoded
        @POST("/team/coach/delete")
        Call<CommonResponse> deleteCoach(@Field("teamId") String teamId,
                                         @Field("coachId") String coachId);

    }

    public interface PlayerDeleteApi {

        @FormUrlEncoded
        @POST("/team/player/delete")
        Call<CommonResponse> deletePlayer(@FieldMap Map<String, String> params);
    }

    public interface OtherMemberDeleteApi {

        @FormUrlEncoded
        @POST("/team/other/delete")
        Call<CommonResponse> deleteOtherMember(@Field("teamId") String teamId,
                                          @Field("id") String id);
    }

    public interface AttendanceApi {

        @POST("/team/schedule/attendance/members")
        Call<CommonResponse> updateAttendanceMembers(@Body Attendance attendance);

        /**
         * "v2" is part of the literal path, and this call takes PostBulkAttendance. The members
         * call above takes Attendance instead, and the two bodies are not interchangeable.
         */
        @POST("/team/schedule/attendance/defaults/v2")
        Call<CommonResponse> updateAttendanceDefaults(@Body PostBulkAttendance postAttendance);

    }

    public interface ScheduleAttendanceRepository {

        @POST("/team/schedule/attendance/status/members")
        Call<CommonResponse> updateAttendanceStatus(@Body Attendance attendance);

    }

    public interface AccountEmailApi {

        /**
         * This is a POST with no body. The email travels in the URL query string, and a null email
         * drops the parameter entirely.
         */
        @POST("/account/update/email")
        Call<CommonResponse> updateEmail(@Query("email") String email);

    }

    public interface PaymentService {

        @GET("/team/payment/items")
        Call<TeamItemListResponse> getPaymentItems(@Query("teamId") String teamId);

        /**
         * The boolean is sent as "true" or "false". Any null String argument is left out of the
         * URL, not sent as an empty value.
         */
        @GET("/team/member/payment/items")
        Call<TeamItemListResponse> getMemberPaymentItems(@Query("teamId") String teamId,
                                                         @Query("memberId") String memberId,
                                                         @Query("members") boolean members,
                                                         @Query("paymentItemId") String paymentItemId);

        @GET("/team/payment/item/details")
        Call<TeamItemResponse> getPaymentItemDetails(@Query("paymentItemId") String paymentItemId);

        @GET("/team/member/payment/item/details")
        Call<TeamItemResponse> getMemberPaymentItemDetails(@Query("memberPaymentItemId") String memberPaymentItemId);

        @GET("/team/member/payment/items/not")
        Call<TeamItemListResponse> getUnpaidPaymentItems(@Query("teamId") String teamId,
                                                         @Query("memberId") String memberId,
                                                         @Query("paymentItemId") String paymentItemId);

        @FormUrlEncoded
        @POST("/team/member/payment/item/update")
        Call<CommonResponse> updateMemberPaymentItem(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/member/payment/item/add")
        Call<CommonResponse> addMemberPaymentItem(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/member/payment/item/delete")
        Call<CommonResponse> deleteMemberPaymentItem(@Field("memberPaymentItemId") String memberPaymentItemId);

        @FormUrlEncoded
        @POST("/team/payment/item/delete")
        Call<CommonResponse> deletePaymentItem(@Field("paymentItemId") String paymentItemId);

        /**
         * The path is "/team/member/payment/items/add", with plural items and a member prefix. It
         * is a different endpoint from "/team/payment/item/add" used by addPaymentItem.
         */
        @POST("/team/member/payment/items/add")
        Call<CommonResponse> addMultiPaymentItems(@Body AddMultiTeamItemsRequest request);

        @POST("/team/payment/item/update")
        Call<CommonResponse> updatePaymentItem(@Body TeamItemRequest request);

        @POST("/team/payment/item/add")
        Call<CommonResponse> addPaymentItem(@Body TeamItemRequest request);

        @Multipart
        @POST("/team/payment/item/add")
        Call<CommonResponse> addPaymentItemWithImage(@PartMap Map<String, String> data, @Part MultipartBody.Part image, @Part MultipartBody.Part file);

        @Multipart
        @POST("/team/payment/item/update")
        Call<CommonResponse> updatePaymentItemWithImage(@PartMap Map<String, String> data, @Part MultipartBody.Part image, @Part MultipartBody.Part file);

    }

    public interface AccountCreateApi {

        @FormUrlEncoded
        @POST("/account/create")
        Call<UserProfileResponse> createAccount(@FieldMap Map<String, String> data);

    }

    public interface EventCreateApi {

        @Multipart
        @POST("/team/schedule/create")
        Call<CreateEventResponse> createEventWithImage(@PartMap Map<String, String> data, @Part MultipartBody.Part image);

        @POST("/team/schedule/create")
        Call<CreateEventResponse> createEvent(@Body CreateEvent createEvent);

    }

    public interface NotificationDetailRepository {

        @GET("/account/notification/details")
        Call<NotificationDetailResponse> getNotificationDetails(@Query("id") String id);

    }

    public interface NotificationRepository {

        /**
         * An int cannot be null, so type is always sent, as its decimal string.
         */
        @GET("/account/notifications")
        Call<RecentNotificationsResponse> getRecentNotifications(@Query("type") int type);

    }

    public interface ChatRepository {

        /**
         * The teamId and message parts are Strings, not RequestBody. Retrofit therefore runs them
         * through the request-body converter configured on the Retrofit instance, and that
         * converter decides their encoding. createMessage sends the same names as plain form
         * fields.
         */
        @Multipart
        @POST("/team/chat/message/create")
        Call<CommonResponse> createMessageWithFile(@Part("teamId") String teamId, @Part("message") String message,
                                                   @Part MultipartBody.Part file);

        @FormUrlEncoded
        @POST("/team/chat/message/reply")
        Call<CommonResponse> replyMessage(@Field("chatId") String chatId, @Field("message") String message);

        @Multipart
        @POST("/team/chat/message/reply")
        Call<CommonResponse> replyMessageWithFile(@Part("chatId") String chatId, @Part("message") String message,
                                                  @Part MultipartBody.Part file);

        @FormUrlEncoded
        @POST("/team/chat/message/create")
        Call<CommonResponse> createMessage(@Field("teamId") String teamId, @Field("message") String message);

    }

    public interface ReportAbuseApi {

        @FormUrlEncoded
        @POST("/message/report/abuse")
        Call<CommonResponse> reportAbuse(@Field("mcId") String mcId);

    }

    public interface ChatGroupDetailsApi {

        @GET("/message/group/details")
        Call<ChatGroupResponse> getChatGroupDetails(@Query("groupId") String groupId);

    }

    public interface ChatGroupCreateApi {

        /**
         * The parameter type is HashMap, not Map, so callers holding another Map implementation
         * must copy it first. Null keys or values still throw at call time.
         */
        @FormUrlEncoded
        @POST("/message/group/create")
        Call<CreateChatGroupResponse> createGroup(@FieldMap HashMap<String, String> data);

        @Multipart
        @POST("/message/group/create")
        Call<CreateChatGroupResponse> createGroupWithImage(@PartMap HashMap<String, String> data,
                                                           @Part MultipartBody.Part image);

    }

    public interface ChatGroupUpdateApi {

        /**
         * The form and multipart variants post to the same path and both return ChatGroupResponse.
         * Pick the multipart one only when there is an image part.
         */
        @FormUrlEncoded
        @POST("/message/group/update")
        Call<ChatGroupResponse> updateChatGroup(@FieldMap HashMap<String, String> data);

        @Multipart
        @POST("/message/group/update")
        Call<ChatGroupResponse> updateChatGroupWithImage(@PartMap HashMap<String, String> data,
                                                         @Part MultipartBody.Part image);
    }

    public interface GroupExitApi {

        @FormUrlEncoded
        @POST("/message/group/exit")
        Call<CommonResponse> exitGroup(@Field("groupId") String groupId);

    }

    public interface ChatGroupDeleteApi {

        @FormUrlEncoded
        @POST("/message/group/delete")
        Call<CommonResponse> deleteChatGroup(@Field("groupId") String groupId);

    }

    public interface ChatGroupMemberUpdateApi {

        /**
         * This returns CommonResponse, while removing members or admins on the same group returns
         * ChatGroupResponse. Callers cannot read an updated group from this call. members is one
         * string that the caller must build.
         */
        @FormUrlEncoded
        @POST("/message/group/member/update")
        Call<CommonResponse> updateChatGroupMembers(@Field("groupId") String groupId, @Field("members") String members);

    }

    public interface ChatGroupMemberRemoveApi {

        @FormUrlEncoded
        @POST("/message/group/member/remove")
        Call<ChatGroupResponse> removeChatGroupMembers(@Field("groupId") String groupId, @Field("members") String members);

    }

    public interface ChatGroupAdminRemoveApi {

        @FormUrlEncoded
        @POST("/message/group/admin/remove")
        Call<ChatGroupResponse> removeChatGroupAdmin(@Field("groupId") String groupId, @Field("memberId") String memberId);

    }

    public interface ChatGroupAdminAddApi {

        @FormUrlEncoded
        @POST("/message/group/admin/add")
        Call<ChatGroupResponse> addChatGroupAdmin(@Field("groupId") String groupId, @Field("memberId") String memberId);

    }

    public interface SettingsViewApi {

        @GET("/team/member/setting/view")
        Call<TeamLevelSettingsResponse> getMemberSettings(@Query("teamId") String teamId);

        @GET("/team/follower/setting/view")
        Call<TeamLevelSettingsResponse> getFollowerSettings(@Query("teamId") String teamId);

    }

    public interface SettingsUpdateApi {

        @FormUrlEncoded
        @POST("/team/member/setting/update")
        Call<CommonResponse> updateMemberSettings(@FieldMap Map<String, String> data);

        @FormUrlEncoded
        @POST("/team/follower/setting/update")
        Call<CommonResponse> updateFollowerSettings(@FieldMap Map<String, String> data);

    }

    public interface OtherAddApi {

        @FormUrlEncoded
        @POST("/team/other/add")
        Call<CommonResponse> addOther(@FieldMap Map<String, String> data);

    }

    public interface CoachAddApi {

        @FormUrlEncoded
        @POST("/team/coach/add")
        Call<CommonResponse> addCoach(@FieldMap Map<String, String> data);

    }

    public interface TeamMembersAddApi {

        @FormUrlEncoded
        @POST("/team/members/add/team")
        Call<CommonResponse> addTeamMembers(@FieldMap Map<String, String> data);

    }

    public interface ScheduleTypeApi {

        @FormUrlEncoded
        @POST("/team/schedule/type/delete")
        Call<CommonResponse> deleteScheduleType(@Field("teamId") String teamId, @Field("customType") String customType);

    }

    public interface ScheduleRuleApi {

        /**
         * teamIds is one field, so several teams must be packed into a single string by the
         * caller. Any of the three fields that is null is left out of the form.
         */
        @FormUrlEncoded
        @POST("/team/schedule/rule/check")
        Call<ScheduleRuleResponse> checkScheduleRule(@Field("teamIds") String teamIds,
                                                     @Field("eventType") String eventType,
                                                     @Field("opponentTeamName") String opponentTeamName);

    }

}
