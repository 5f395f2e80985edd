package com.brirorix.instateam.api;

import android.content.Context;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.FeedbackTypeListResponse;
import com.brirorix.instateam.model.NotificationDetailResponse;
import com.brirorix.instateam.model.OrganizationInfoResponse;
import com.brirorix.instateam.model.PendingJoinRequestResponse;
import com.brirorix.instateam.model.RecentNotificationsResponse;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.ScheduleRuleResponse;
import com.brirorix.instateam.model.UserLocationResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

// Singleton that lazily creates and caches the Retrofit service interfaces.
public class RequestManager {

    public interface FeedbackService {
        /**
         * The leading slash makes Retrofit resolve this path from the host root, so any path
         * segment in the base URL is dropped. Every route declared in this class starts with a
         * slash and behaves the same way.
         */
        @GET("/feedback/types")
        Call<FeedbackTypeListResponse> getFeedbackTypes();

        /**
         * The HashMap is serialized by whatever converter the Retrofit instance carries. An empty
         * map is still sent as a body.
         */
        @POST("/feedback")
        Call<CommonResponse> postFeedback(@Body HashMap<String, String> feedback);
    }

    public interface TfaService {
        /**
         * The long timestamp goes out as its decimal string in the timestamp header, beside the
         * signature header. entityName is URL-encoded into the path, and the body maps each key to
         * a list of strings serialized by the Retrofit converter.
         */
        @PUT("/tfa/{entityName}/enable")
        Call<CommonResponse> enableTfa(@Header("timestamp") long timestamp, @Header("signature") String signature,
                @Path("entityName") String entityName, @Body HashMap<String, ArrayList<String>> body);

        /**
         * This method has no relative path of its own, so the whole target comes from the url
         * argument. Retrofit resolves that argument against the base URL, and a full absolute URL
         * replaces the base host entirely. The Authorization header is sent exactly as passed.
         */
        @POST
        Call<CommonResponse> postToUrl(@Header("Authorization") String authorization, @Url String url);

        /**
         * This takes the same headers, path value and body shape as enableTfa but targets the
         * disable route, so callers must build the signature the same way for both.
         */
        @PUT("/tfa/{entityName}/disable")
        Call<CommonResponse> disableTfa(@Header("timestamp") long timestamp, @Header("signature") String signature,
                @Path("entityName") String entityName, @Body HashMap<String, ArrayList<String>> body);
    }

    public interface FavoriteScheduleListService {
        /**
         * This takes no parameters, so the request carries only what the Retrofit instance adds.
         */
        @GET("/team/schedule/favs/list")
        Call<ScheduleListResponse> getFavoriteSchedules();
    }

    public interface OrganizationInfoService {
        @FormUrlEncoded
        @POST("/team/apply/orginfo")
        Call<CommonResponse> applyOrganizationInfo(@FieldMap Map<String, String> params);

        /**
         * Retrofit leaves a null teamId out of the query string instead of sending the word null.
         */
        @GET("/team/orginfo")
        Call<OrganizationInfoResponse> getOrganizationInfo(@Query("teamId") String teamId);
    }

    public interface ScheduleRuleCheckService {
        /**
         * Each argument becomes one form field, and teamIds is a single value. Any argument passed
         * as null is left out of the body.
         */
        @FormUrlEncoded
        @POST("/team/schedule/rule/check")
        Call<ScheduleRuleResponse> checkScheduleRule(@Field("teamIds") String teamIds,
                @Field("eventType") String eventType, @Field("opponentTeamName") String opponentTeamName);
    }

    public interface CancelScheduleService {
        @FormUrlEncoded
        @POST("/team/schedule/cancel")
        Call<CommonResponse> cancelSchedule(@Field("scheduleId") String scheduleId);
    }

    public interface RecentNotificationListService {
        /**
         * The int type is always sent, including zero, because a primitive cannot be null.
         */
        @GET("/account/notifications")
        Call<RecentNotificationsResponse> getRecentNotifications(@Query("type") int type);
    }

    public interface NotificationDetailService {
        /**
         * If id is null, the query parameter is omitted and the request has no id.
         */
        @GET("/account/notification/details")
        Call<NotificationDetailResponse> getNotificationDetails(@Query("id") String id);
    }

    public interface DeleteEventNameService {
        /**
         * If scheduleNameId is null, the field is left out of the form body.
         */
        @FormUrlEncoded
        @POST("/team/schedule/name/delete")
        Call<CommonResponse> deleteEventName(@Field("scheduleNameId") String scheduleNameId);
    }

    public interface RemoveParentService {
        @FormUrlEncoded
        @POST("/team/parent/delete")
        Call<CommonResponse> removeParent(@FieldMap Map<String, String> params);
    }

    public interface JoinRequestActionService {
        /**
         * The boolean action goes out as the text true or false next to requestId.
         */
        @FormUrlEncoded
        @POST("/team/join/accept")
        Call<CommonResponse> respondToJoinRequest(@Field("action") boolean action, @Field("requestId") String requestId);
    }

    public interface PendingJoinRequestListService {
        /**
         * This takes no parameters and reads the list from a fixed path.
         */
        @GET("/team/join/list")
        Call<PendingJoinRequestResponse> getPendingJoinRequests();
    }

    public interface UserLogoutService {
        /**
         * There are no parameters, so Retrofit sends the POST with an empty body.
         */
        @POST("/account/logout")
        Call<CommonResponse> logout();
    }

    public interface SetUserLocationService {
        /**
         * This shares its path with UserLocationService. The POST here writes the location and the
         * GET there reads it.
         */
        @FormUrlEncoded
        @POST("/account/location")
        Call<CommonResponse> setUserLocation(@FieldMap Map<String, String> params);
    }

    public interface UserLocationService {
        /**
         * This is the same path as SetUserLocationService, but as a GET with no parameters.
         */
        @GET("/account/location")
        Call<UserLocationResponse> getLocation();
    }

    /**
     * The boolean assign is sent as the text true or false. A null teamId or memberId is left out
     * of the form.
     */
    public interface SetAdminPrivilegeService {
        @FormUrlEncoded
        @POST("/team/assign/admin")
        Call<CommonResponse> setAdminPrivilege(@Field("teamId") String teamId, @Field("memberId") String memberId,
                @Field("assign") boolean assign);
    }

    public interface DeleteTeamService {
        /**
         * The boolean forceDelete is always sent as true or false. A null teamId is omitted from
         * the form.
         */
        @FormUrlEncoded
        @POST("/team/delete")
        Call<CommonResponse> deleteTeam(@Field("teamId") String teamId, @Field("forceDelete") boolean forceDelete);
    }
    private static RequestManager instance;
    /**
     * Each service field stays null until its getter runs for the first time, and a reset method
     * sets it back to null.
     */
    private DeleteTeamService deleteTeamService;
    private PaymentService paymentService;
    private SubscriptionService subscriptionService;
    private ChangePasswordService changePasswordService;
    private DeleteEventNameService deleteEventNameService;
    private TfaService tfaService;
    private SetAdminPrivilegeService setAdminPrivilegeService;
    private NotificationDetailService notificationDetailService;
    private FeedbackService feedbackService;
    private UserLocationService userLocationService;
    private RecentNotificationListService recentNotificationListService;
    private SetUserLocationService setUserLocationService;
    private CancelScheduleService cancelScheduleService;
    private UserLogoutService userLogoutService;
    private ScheduleRuleCheckService scheduleRuleCheckService;
    private PendingJoinRequestListService pendingJoinRequestListService;
    private OrganizationInfoService organizationInfoService;
    private JoinRequestActionService joinRequestActionService;
    private InviteMemberService inviteMemberService;
    private UserProfileService userProfileService;
    private FavoriteScheduleListService favoriteScheduleListService;
    private RemoveParentService removeParentService;
    private UpdateAccountService updateAccountService;
    private AddParentService addParentService;
    private SendWallMessageService sendWallMessageService;
    private InboxItemListService inboxItemListService;
    private AddMembersService addMembersService;
    private TeamPhotoService teamPhotoService;
    private RemoveMemberService removeMemberService;
    private TeamRosterService teamRosterService;
    private SignupMemberService signupMemberService;
    private OrganizationSearchService organizationSearchService;
    private RemoveCoachService removeCoachService;
    private SendMessageService sendMessageService;
    private RemovePlayerService removePlayerService;
    private MemberProfileService memberProfileService;
    private RemoveOtherMemberService removeOtherMemberService;
    private TeamScheduleService teamScheduleService;
    private LiveScheduleService liveScheduleService;
    private DeleteMessageConversationService deleteMessageConversationService;
    private TeamStatsService teamStatsService;
    private UpdatePlayerService updatePlayerService;
    private CreateVenueService createVenueService;
    private DeleteVenueService deleteVenueService;
    private ChatConversationService chatConversationService;
    private ScheduleTypeApi scheduleTypeApi;
    private MemberListService memberListService;
    private PendingRequestCountService pendingRequestCountService;
    private OpponentListService opponentListService;
    private PromoMessageService promoMessageService;
    private TimezoneListService timezoneListService;
    private DeleteOpponentTeamNameService deleteOpponentTeamNameService;
    private MessageRepliesService messageRepliesService;
    private MemberDetailService memberDetailService;
    private SponsoredOffersService sponsoredOffersService;
    private AttendanceService attendanceService;
    private SponsorStoreService sponsorStoreService;
    private AppUpdateService appUpdateService;
    private SignedUpOffersService signedUpOffersService;
    private Retrofit retrofit;
    private ExistingTeamListService existingTeamListService;
    private PaymentDetailService paymentDetailService;
    private ChatMessageService chatMessageService;
    private ForgotPasswordService forgotPasswordService;
    private ScheduleEditService scheduleEditService;
    private EventService eventService;
    private ConversationListService conversationListService;
    private UploadFileService uploadFileService;
    private InterstitialAdsApi interstitialAdsApi;
    private ChatGroupDetailsApi chatGroupDetailsApi;
    private AdsFlagService adsFlagService;
    private InHouseCustomAdsService inHouseCustomAdsService;
    private DeleteMessagingGroupService deleteMessagingGroupService;
    private AppConfigService appConfigService;
    private CoachListService coachListService;
    private MessagingGroupListService messagingGroupListService;
    private TeamDocService teamDocService;
    private UserLoginService userLoginService;
    private ChatGroupMembersService chatGroupMembersService;
    private VolunteerHoursService volunteerHoursService;
    private TeamSettingsService teamSettingsService;
    private RevokeAdminToMessagingGroupService revokeAdminToMessagingGroupService;
    private DeleteLiveConversationService deleteLiveConversationService;
    private ScheduleNameListService scheduleNameListService;
    private ChatGroupMemberRemoveApi chatGroupMemberRemoveApi;
    private NotificationSettingsService notificationSettingsService;
    private TeamDetailService teamDetailService;
    private UpdateMembersToMessagingGroupService updateMembersToMessagingGroupService;
    private DeleteMemberAttachmentService deleteMemberAttachmentService;
    private DocumentService documentService;
    private ChatGroupUpdateApi chatGroupUpdateApi;
    private SurveyService surveyService;
    private TeamMemberListService teamMemberListService;
    private PaymentHistoryService paymentHistoryService;
    private PaymentMethodService paymentMethodService;
    private ScheduleListService scheduleListService;
    private AddExistingPlayerService addExistingPlayerService;
    private ParentListService parentListService;
    private UnlinkedPlayerListService unlinkedPlayerListService;
    private ScheduleSignupItemsService scheduleSignupItemsService;
    private TeamWallService teamWallService;
    private MuteNotificationService muteNotificationService;
    private SignupItemService signupItemService;
    private ScheduleCommentService scheduleCommentService;
    private CreateScheduleService createScheduleService;
    private TeamLevelSettingsService teamLevelSettingsService;
    private PasswordResetService passwordResetService;
    private SearchTeamService searchTeamService;
    private PostTeamLevelSettingsService postTeamLevelSettingsService;
    private RsvpService rsvpService;
    private CreateTeamService createTeamService;
    private AddOtherMemberService addOtherMemberService;
    private SendMessagePaidEventService sendMessagePaidEventService;
    private DeleteScheduleService deleteScheduleService;
    private AddCoachService addCoachService;
    private AttachmentService attachmentService;
    private MessageListService messageListService;
    private EditUnRegCoachService editUnRegCoachService;
    private OrganizationListService organizationListService;
    private ViewScheduleService viewScheduleService;
    private EditUnRegOtherMemberService editUnRegOtherMemberService;
    private OpponentTeamNameService opponentTeamNameService;
    private ScheduleDetailsService scheduleDetailsService;
    private JoinTeamService joinTeamService;
    private PaymentEventService paymentEventService;
    private UpdateScheduleService updateScheduleService;
    private ScheduleReminderApi scheduleReminderApi;
    private ChatGroupListService chatGroupListService;
    private AddPlayerService addPlayerService;
    private TeamListService teamListService;
    private SocialApiService socialApiService;
    private boolean flag = false;
    private String contentType = "application/json";

    /**
     * The constructor is private so getInstance is the only way to obtain the shared instance.
     */
    private RequestManager() {}

    /**
     * The instance is created on the first call and takes no context. All cached services hang off
     * this one object and stay alive as long as the static field holds it.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Every getter in this class follows the same pattern. It builds the service from
     * getRestAdapter2(context) only while its field is null, then hands back that same object
     * until a matching reset clears the field.
     */
    public DeleteEventNameService getDeleteEventNameService(Context context) {
        Logger.d("RequestManager", "getDeleteEventNameService()");
        // The context only matters on the first call. Once the field is set, later calls return
        // the cached instance and never look at the context they pass, so a different context
        // cannot change the Retrofit instance in use.
        if (deleteEventNameService == null) {
            Logger.d("RequestManager", "getDeleteEventNameService() create new ");
            deleteEventNameService = getRestAdapter2(context).create(DeleteEventNameService.class);
        }
        return deleteEventNameService;
    }

    public PaymentHistoryService getPaymentHistoryService(Context context) {
        Logger.d("RequestManager", "getPaymentHistoryService()");
        // The service is built only on the first call and reused afterwards.
        if (paymentHistoryService == null) {
            Logger.d("RequestManager", "getPaymentHistoryService() create new ");
            // getRestAdapter2 runs only on this first-call path.
            paymentHistoryService = getRestAdapter2(context).create(PaymentHistoryService.class);
        }
        return paymentHistoryService;
    }

    public UploadFileService getUploadFileService(Context context) {
        Logger.d("RequestManager", "getUploadFileService()");
        if (uploadFileService == null) {
            Logger.d("RequestManager", "getUploadFileService(): Create New");
            uploadFileService = getRestAdapter2(context).create(UploadFileService.class);
        }
        return uploadFileService;
    }

    /**
     * This only nulls the cached reference. Call objects already created from the old instance
     * keep their own reference and still run.
     */
    public void resetRevokeAdminToMessagingGroupService() {
        Logger.d("RequestManager", "resetGetRevokeAdminToMessagingGroupService");
        revokeAdminToMessagingGroupService = null;
    }

    /**
     * Only the field is cleared, and no request is cancelled.
     */
    public void resetSendMessageService() {
        Logger.d("RequestManager", "resetSendMessage()");
        sendMessageService = null;
    }

    /**
     * The cache behind this getter is the scheduleTypeApi field, not a field named after the
     * method. Anything that clears or reads scheduleTypeApi changes what this method returns.
     */
    public ScheduleTypeApi getDeleteEventTypeService(Context context) {
        Logger.d("RequestManager", "getDeleteEventTypeService()");
        if (scheduleTypeApi == null) {
            Logger.d("RequestManager", "getDeleteEventTypeService() create new ");
            scheduleTypeApi = getRestAdapter2(context).create(ScheduleTypeApi.class);
        }
        return scheduleTypeApi;
    }

    public PaymentMethodService getPaymentMethodService(Context context) {
        Logger.d("RequestManager", "getPaymentMethodService()");
        if (paymentMethodService == null) {
            Logger.d("RequestManager", "getPaymentMethodService(): Create New");
            paymentMethodService = getRestAdapter2(context).create(PaymentMethodService.class);
        }
        return paymentMethodService;
    }

    public UserLoginService getUserLoginService(Context context) {
        Logger.d("RequestManager", "getUserLoginService()");
        if (userLoginService == null) {
            Logger.d("RequestManager", "getUserLoginService() create new ");
            userLoginService = getRestAdapter2(context).create(UserLoginService.class);
        }
        return userLoginService;
    }

    /**
     * Only the field is cleared, and no request is cancelled.
     */
    public void resetScheduleDetailsService() {
        Logger.d("RequestManager", "resetGetScheduleDetailsService()");
        scheduleDetailsService = null;
    }

    public void resetSendMessagePaidEventService() {
        Logger.d("RequestManager", "resetSendMessagePaidEventService()");
        sendMessagePaidEventService = null;
    }

    public DeleteLiveConversationService getDeleteLiveConversationService(Context context) {
        Logger.d("RequestManager", "getDeleteLiveConversationService()");
        if (deleteLiveConversationService == null) {
            Logger.d("RequestManager", "getDeleteLiveConversationService(): Create New");
            deleteLiveConversationService = getRestAdapter2(context).create(DeleteLiveConversationService.class);
        }
        return deleteLiveConversationService;
    }

    public PaymentService getPaymentService(Context context) {
        Logger.d("RequestManager", "getPaymentService()");
        if (paymentService == null) {
            Logger.d("RequestManager", "getPaymentService() create new ");
            paymentService = getRestAdapter2(context).create(PaymentService.class);
        }
        return paymentService;
    }

    public UserLogoutService getUserLogoutService(Context context) {
        Logger.d("RequestManager", "getUserLogoutService()");
        if (userLogoutService == null) {
            Logger.d("RequestManager", "getUserLogoutService() create new ");
            userLogoutService = getRestAdapter2(context).create(UserLogoutService.class);
        }
        return userLogoutService;
    }

    public void resetScheduleSignupItemsService() {
        Logger.d("RequestManager", "resetGetScheduleSignupItemsService()");
        scheduleSignupItemsService = null;
    }

    public void resetSendWallMessageService() {
        Logger.d("RequestManager", "resetSendWallMessageService()");
        sendWallMessageService = null;
    }

    public DeleteMemberAttachmentService getDeleteMemberAttachmentService(Context context) {
        Logger.d("RequestManager", "getDeleteMemberAttachmentService()");
        if (deleteMemberAttachmentService == null) {
            Logger.d("RequestManager", "getDeleteMemberAttachmentService(): Create New");
            deleteMemberAttachmentService = getRestAdapter2(context).create(DeleteMemberAttachmentService.class);
        }
        return deleteMemberAttachmentService;
    }

    public PendingRequestCountService getPendingRequestCountService(Context context) {
        // The log text reads getGetPendingRequestCountService, so logs must be searched with that
        // spelling rather than the method name.
        Logger.d("RequestManager", "getGetPendingRequestCountService()");
        if (pendingRequestCountService == null) {
            Logger.d("RequestManager", "getGetPendingRequestCountService() create new ");
            pendingRequestCountService = getRestAdapter2(context).create(PendingRequestCountService.class);
        }
        return pendingRequestCountService;
    }

    public UserProfileService getUserProfileService(Context context) {
        Logger.d("RequestManager", "getUserProfileService()");
        if (userProfileService == null) {
            Logger.d("RequestManager", "getUserProfileService() create new ");
            userProfileService = getRestAdapter2(context).create(UserProfileService.class);
        }
        return userProfileService;
    }

    /**
     * Only the field is cleared, and any request already created keeps running.
     */
    public void resetSponsoredOffersService() {
        Logger.d("RequestManager", "resetGetSponsoredOffersService()");
        sponsoredOffersService = null;
    }

    public void resetSetAdminPrivilegeService() {
        Logger.d("RequestManager", "resetSetAdminPrivilegeService()");
        setAdminPrivilegeService = null;
    }

    public DeleteMessageConversationService getDeleteMessageConversationService(Context context) {
        Logger.d("RequestManager", "getDeleteMessageConversationService()");
        if (deleteMessageConversationService == null) {
            Logger.d("RequestManager", "getDeleteMessageConversationService(): Create New");
            deleteMessageConversationService = getRestAdapter2(context).create(DeleteMessageConversationService.class);
        }
        return deleteMessageConversationService;
    }

    public PostTeamLevelSettingsService getPostTeamLevelSettingsService(Context context) {
        Logger.d("RequestManager", "getPostTeamLevelSettingsService()");
        if (postTeamLevelSettingsService == null) {
            Logger.d("RequestManager", "getPostTeamLevelSettingsService() create new ");
            postTeamLevelSettingsService = getRestAdapter2(context).create(PostTeamLevelSettingsService.class);
        }
        return postTeamLevelSettingsService;
    }

    public ViewScheduleService getViewScheduleService(Context context) {
        Logger.d("RequestManager", "getViewScheduleService()");
        if (viewScheduleService == null) {
            Logger.d("RequestManager", "getViewScheduleService(): Create New");
            viewScheduleService = getRestAdapter2(context).create(ViewScheduleService.class);
        }
        return viewScheduleService;
    }

    /**
     * Only the field is cleared, and any request already created keeps running.
     */
    public void resetTeamLevelSettingsService() {
        Logger.d("RequestManager", "resetGetTeamLevelSettingsService()");
        teamLevelSettingsService = null;
    }

    public void resetSignedUpOffersService() {
        Logger.d("RequestManager", "resetSignedUpOffersService()");
        signedUpOffersService = null;
    }

    public DeleteMessagingGroupService getDeleteMessagingGroupService(Context context) {
        Logger.d("RequestManager", "getDeleteMessagingGroupService");
        if (deleteMessagingGroupService == null) {
            Logger.d("RequestManager", "getDeleteMessagingGroupService: create new");
            deleteMessagingGroupService = getRestAdapter2(context).create(DeleteMessagingGroupService.class);
        }
        return deleteMessagingGroupService;
    }

    public PromoMessageService getPromoMessageService(Context context) {
        Logger.d("RequestManager", "getPromoMessageService()");
        if (promoMessageService == null) {
            Logger.d("RequestManager", "getPromoMessageService() create new ");
            promoMessageService = getRestAdapter2(context).create(PromoMessageService.class);
        }
        return promoMessageService;
    }

    public VolunteerHoursService getVolunteerHoursService(Context context) {
        Logger.d("RequestManager", "getVolunteerHoursService()");
        if (volunteerHoursService == null) {
            Logger.d("RequestManager", "getVolunteerHoursService(): Create New");
            volunteerHoursService = getRestAdapter2(context).create(VolunteerHoursService.class);
        }
        return volunteerHoursService;
    }

    /**
     * Only the field is cleared, and any request already created keeps running.
     */
    public void resetTimezoneListService() {
        Logger.d("RequestManager", "resetGetTimezoneListService()");
        timezoneListService = null;
    }

    public void resetSignupItemService() {
        Logger.d("RequestManager", "resetSignupItemService)");
        signupItemService = null;
    }

    public DeleteOpponentTeamNameService getDeleteOpponentTeamNameService(Context context) {
        Logger.d("RequestManager", "getDeleteOpponentTeamNameService()");
        if (deleteOpponentTeamNameService == null) {
            Logger.d("RequestManager", "getDeleteOpponentTeamNameService() create new ");
            deleteOpponentTeamNameService = getRestAdapter2(context).create(DeleteOpponentTeamNameService.class);
        }
        return deleteOpponentTeamNameService;
    }

    public RecentNotificationListService getRecentNotificationListService(Context context) {
        Logger.d("RequestManager", "getRecentNotificationListService()");
        if (recentNotificationListService == null) {
            Logger.d("RequestManager", "getRecentNotificationListService() create new ");
            recentNotificationListService = getRestAdapter2(context).create(RecentNotificationListService.class);
        }
        return recentNotificationListService;
    }

    public void resetAddCoachService() {
        Logger.d("RequestManager", "resetAddCoachService()");
        addCoachService = null;
    }

    public void resetUnlinkedPlayerListService() {
        Logger.d("RequestManager", "resetGetUnlinkedPlayerListService()");
        unlinkedPlayerListService = null;
    }

    public void resetSignupMemberService() {
        Logger.d("RequestManager", "resetSignupMemberService()");
        signupMemberService = null;
    }

    public DeleteScheduleService getDeleteScheduleService(Context context) {
        Logger.d("RequestManager", "getDeleteScheduleService()");
        if (deleteScheduleService == null) {
            Logger.d("RequestManager", "getDeleteScheduleService(): Create New");
            deleteScheduleService = getRestAdapter2(context).create(DeleteScheduleService.class);
        }
        return deleteScheduleService;
    }

    public RemoveCoachService getRemoveCoachService(Context context) {
        Logger.d("RequestManager", "getRemoveCoachService()");
        if (removeCoachService == null) {
            Logger.d("RequestManager", "getRemoveCoachService(): Create New");
            removeCoachService = getRestAdapter2(context).create(RemoveCoachService.class);
        }
        return removeCoachService;
    }

    public void resetAddExistingPlayerService() {
        Logger.d("RequestManager", "resetAddExistingPlayerService()");
        addExistingPlayerService = null;
    }

    /**
     * Only the field is cleared, and any request already created keeps running.
     */
    public void resetUpdateMembersToMessagingGroupService() {
        Logger.d("RequestManager", "resetGetUpdateMembersToMessagingGroupService");
        updateMembersToMessagingGroupService = null;
    }

    public void resetSocialApiService() {
        Logger.d("RequestManager", "resetSocialApiService()");
        socialApiService = null;
    }

    public DeleteTeamService getDeleteTeamService(Context context) {
        Logger.d("RequestManager", "getDeleteTeamService()");
        if (deleteTeamService == null) {
            Logger.d("RequestManager", "getDeleteTeamService(): Create New");
            deleteTeamService = getRestAdapter2(context).create(DeleteTeamService.class);
        }
        return deleteTeamService;
    }

    /**
     * This caches into chatGroupMemberRemoveApi, so the method name and the field name do not
     * match when searching for where it is set or cleared.
     */
    public ChatGroupMemberRemoveApi getRemoveMemberFromMessagingGroupService(Context context) {
        Logger.d("RequestManager", "getRemoveMemberFromMessagingGroupService");
        if (chatGroupMemberRemoveApi == null) {
            Logger.d("RequestManager", "getRemoveMemberFromMessagingGroupService: create new");
            chatGroupMemberRemoveApi = getRestAdapter2(context).create(ChatGroupMemberRemoveApi.class);
        }
        return chatGroupMemberRemoveApi;
    }

    public void resetAddMembersService() {
        Logger.d("RequestManager", "resetAddMembersService()");
        addMembersService = null;
    }

    /**
     * This clears chatGroupUpdateApi, whose name differs from the method name.
     */
    public void resetUpdateMessagingGroupService() {
        Logger.d("RequestManager", "resetGetUpdateMessagingGroupService");
        chatGroupUpdateApi = null;
    }

    public void resetSponsorStoreService() {
        Logger.d("RequestManager", "resetSponsorStoreService()");
        sponsorStoreService = null;
    }

    public DeleteVenueService getDeleteVenueService(Context context) {
        Logger.d("RequestManager", "getDeleteVenueService()");
        if (deleteVenueService == null) {
            Logger.d("RequestManager", "getDeleteVenueService() create new ");
            deleteVenueService = getRestAdapter2(context).create(DeleteVenueService.class);
        }
        return deleteVenueService;
    }

    public RemoveMemberService getRemoveMemberService(Context context) {
        // The log text reads RemoveMemberService without the get prefix, so logs must be searched
        // with that spelling.
        Logger.d("RequestManager", "RemoveMemberService()");
        if (removeMemberService == null) {
            Logger.d("RequestManager", "RemoveMemberService() create new ");
            removeMemberService = getRestAdapter2(context).create(RemoveMemberService.class);
        }
        return removeMemberService;
    }

    public void resetAddOtherMemberService() {
        Logger.d("RequestManager", "resetAddOtherMemberService()");
        addOtherMemberService = null;
    }

    /**
     * This clears the cache that backs the GET location service, while the set-location service
     * keeps its own separate cache.
     */
    public void resetUserLocationService() {
        Logger.d("RequestManager", "resetGetUserLocationService()");
        userLocationService = null;
    }

    public void resetSubscriptionService() {
        Logger.d("RequestManager", "resetSubscriptionService()");
        subscriptionService = null;
    }

    public EditUnRegCoachService getEditUnRegCoachService(Context context) {
        Logger.d("RequestManager", "getEditUnRegCoachService()");
        if (editUnRegCoachService == null) {
            Logger.d("RequestManager", "getEditUnRegCoachService() create new ");
            editUnRegCoachService = getRestAdapter2(context).create(EditUnRegCoachService.class);
        }
        return editUnRegCoachService;
    }

    public RemoveOtherMemberService getRemoveOtherMemberService(Context context) {
        Logger.d("RequestManager", "getRemoveOtherMemberService()");
        if (removeOtherMemberService == null) {
            Logger.d("RequestManager", "getRemoveOtherMemberService() create new ");
            removeOtherMemberService = getRestAdapter2(context).create(RemoveOtherMemberService.class);
        }
        return removeOtherMemberService;
    }

    public void resetAddParentService() {
        Logger.d("RequestManager", "resetAddParentService()");
        addParentService = null;
    }

    public void resetInHouseCustomAdsService() {
        Logger.d("RequestManager", "resetInHouseCustomAdsService()");
        inHouseCustomAdsService = null;
    }

    public void resetSurveyService() {
        Logger.d("RequestManager", "resetSurveyService()");
        surveyService = null;
    }

    public EditUnRegOtherMemberService getEditUnRegOtherMemberService(Context context) {
        Logger.d("RequestManager", "getEditUnRegOtherMemberService()");
        if (editUnRegOtherMemberService == null) {
            Logger.d("RequestManager", "getEditUnRegOtherMemberService() create new ");
            editUnRegOtherMemberService = getRestAdapter2(context).create(EditUnRegOtherMemberService.class);
        }
        return editUnRegOtherMemberService;
    }

    public RemoveParentService getRemoveParentService(Context context) {
        Logger.d("RequestManager", "getRemoveParentService()");
        if (removeParentService == null) {
            Logger.d("RequestManager", "getRemoveParentService() create new ");
            removeParentService = getRestAdapter2(context).create(RemoveParentService.class);
        }
        return removeParentService;
    }

    public void resetAddPlayerService() {
        Logger.d("RequestManager", "resetAddPlayerService()");
        addPlayerService = null;
    }

    public void resetInboxItemListService() {
        Logger.d("RequestManager", "resetInboxItemListService()");
        inboxItemListService = null;
    }

    /**
     * Only the field is cleared, and any request already created keeps running.
     */
    public void resetTeamDetailService() {
        Logger.d("RequestManager", "resetTeamDetailService()");
        teamDetailService = null;
    }

    /**
     * This caches into scheduleReminderApi, whose name differs from the method name.
     */
    public ScheduleReminderApi getEventReminderService(Context context) {
        Logger.d("RequestManager", "getEventReminderService()");
        if (scheduleReminderApi == null) {
            Logger.d("RequestManager", "getEventReminderService(): Create New");
            scheduleReminderApi = getRestAdapter2(context).create(ScheduleReminderApi.class);
        }
        return scheduleReminderApi;
    }

    public RemovePlayerService getRemovePlayerService(Context context) {
        Logger.d("RequestManager", "getRemovePlayerService()");
        if (removePlayerService == null) {
            Logger.d("RequestManager", "getRemovePlayerService(): Create New");
            removePlayerService = getRestAdapter2(context).create(RemovePlayerService.class);
        }
        return removePlayerService;
    }

    public void resetAdsFlagService() {
        Logger.d("RequestManager", "resetAdsFlagService()");
        adsFlagService = null;
    }

    /**
     * This clears interstitialAdsApi, whose name differs from the method name.
     */
    public void resetInterstitialAdService() {
        Logger.d("RequestManager", "resetInterstitialAdService()");
        interstitialAdsApi = null;
    }

    public void resetTeamDocService() {
        Logger.d("RequestManager", "resetTeamDocService()");
        teamDocService = null;
    }
}
