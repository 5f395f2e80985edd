package com.brirorix.instateam.api;

import android.content.Context;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AddSaleItemRequest;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.FeedbackTypeListResponse;
import com.brirorix.instateam.model.LiveScheduleDetailResponse;
import com.brirorix.instateam.model.LiveScheduleListResponse;
import com.brirorix.instateam.model.MatchPeriodResponse;
import com.brirorix.instateam.model.MemberDetailResponse;
import com.brirorix.instateam.model.MemberMessageStatusResponse;
import com.brirorix.instateam.model.SaleItemListResponse;
import com.brirorix.instateam.model.ScheduleRuleResponse;
import com.brirorix.instateam.model.TeamMsgFlagListResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches one Retrofit proxy per API interface for this instance. Each getter builds its proxy on
 * first use with getRestAdapter2(context) and returns the same object afterwards. Each reset
 * method nulls one cache field, so whatever reads that field next sees null until something
 * assigns it again. A getter and a reset with matching names do not always share a field, so check
 * the field each one touches before pairing them.
 */
public class RequestManager {


    private CarpoolApi carPoolUsersService;

    private MemberDetailService liveScheduleRepository;

    private MessageFlagApi teamMsgFlagListService;

    private ScheduleCancelApi cancelScheduleService;

    private MemberMessageStatusService memberMessageStatusService;

    private MatchScoreApi teamScoreListService;

    private ParentDeleteApi removeParentService;

    private MessageBlockService messagingBlockService;

    private PaymentService messageApi;

    private MessageDeleteApi messageDeleteService;

    private AccountEmailApi changeEmailService;

    private PasswordApi passwordApi;

    private MarkService markApi;

    private SaleItemApi joinRequestApi;

    private FundraiserApi accountRepository;

    private PaymentHistoryApi paymentHistoryApi;

    private SettingsViewApi settingsViewApi;

    private AdsService adsApi;

    private ScheduleGuestApi scheduleGuestApi;

    private PlayerDeleteApi removePlayerService;

    private ScheduleReminderApi scheduleReminderApi;

    private CoachRepository coachRepository;

    private PersonalizeApi personalizeApi;

    private DocumentService documentService;

    private TeamService teamService;

    private ChatGroupApi chatGroupApi;

    private ForgotPasswordApi forgotPasswordService;

    private MemberDeleteApi removeOtherMemberService;

    private AssignAdminApi assignAdminService;

    private TicketBuyApi notificationRepository;


    /**
     * The context is used only when the proxy is first built. Later calls return the cached proxy
     * and ignore the context passed in. This one is held in liveScheduleRepository.
     */
    public MemberDetailService getMemberDetailService2(Context context) {
        Logger.logMessage("RequestManager", "getMemberDetailService()");
        if (liveScheduleRepository == null) {
            Logger.logMessage("RequestManager", "getMemberDetailService(): Create New");
            liveScheduleRepository = getRestAdapter2(context).create(MemberDetailService.class);
        }
        return liveScheduleRepository;
    }

    public MessageFlagApi getTeamMsgFlagListService2(Context context) {
        Logger.logMessage("RequestManager", "getTeamMsgFlagListService()");
        if (teamMsgFlagListService == null) {
            Logger.logMessage("RequestManager", "getTeamMsgFlagListService(): Create New");
            teamMsgFlagListService = getRestAdapter2(context).create(MessageFlagApi.class);
        }
        return teamMsgFlagListService;
    }

    /**
     * Clears forgotPasswordService. No getter in this class reads that field.
     */
    public void resetForgotPasswordService2() {
        Logger.logMessage("RequestManager", "resetForgotPasswordService()");
        forgotPasswordService = null;
    }

    public void resetRemoveOtherMemberService2() {
        Logger.logMessage("RequestManager", "resetRemoveOtherMemberService()");
        removeOtherMemberService = null;
    }

    public ScheduleCancelApi getCancelScheduleService(Context context) {
        Logger.logMessage("RequestManager", "CancelScheduleService()");
        if (cancelScheduleService == null) {
            Logger.logMessage("RequestManager", "CancelScheduleService() create new ");
            cancelScheduleService = getRestAdapter2(context).create(ScheduleCancelApi.class);
        }
        return cancelScheduleService;
    }

    public MemberMessageStatusService getMemberMessageStatusService2(Context context) {
        Logger.logMessage("RequestManager", "getMemberMessageStatusService()");
        if (memberMessageStatusService == null) {
            Logger.logMessage("RequestManager", "getMemberMessageStatusService() create new ");
            memberMessageStatusService = getRestAdapter2(context).create(MemberMessageStatusService.class);
        }
        return memberMessageStatusService;
    }

    public MatchScoreApi getTeamScoreListService2(Context context) {
        Logger.logMessage("RequestManager", "getTeamScoreListService()");
        if (teamScoreListService == null) {
            Logger.logMessage("RequestManager", "getTeamScoreListService() create new ");
            teamScoreListService = getRestAdapter2(context).create(MatchScoreApi.class);
        }
        return teamScoreListService;
    }

    /**
     * Clears accountRepository, which holds the FundraiserApi proxy.
     */
    public void resetFundraiserService2() {
        Logger.logMessage("RequestManager", "resetFundraiserService()");
        accountRepository = null;
    }

    public void resetRemoveParentService2() {
        Logger.logMessage("RequestManager", "resetRemoveParentService()");
        removeParentService = null;
    }

    public CarpoolApi getCarPoolUsersService(Context context) {
        Logger.logMessage("RequestManager", "getCarPoolUsersService()");
        if (carPoolUsersService == null) {
            Logger.logMessage("RequestManager", "getCarPoolUsersService(): Create New");
            carPoolUsersService = getRestAdapter2(context).create(CarpoolApi.class);
        }
        return carPoolUsersService;
    }

    public MessageBlockService getMemberMessagingBlockService2(Context context) {
        Logger.logMessage("RequestManager", "getMemberMessagingBlockService()");
        if (messagingBlockService == null) {
            Logger.logMessage("RequestManager", "getMemberMessagingBlockService(): Create New");
            messagingBlockService = getRestAdapter2(context).create(MessageBlockService.class);
        }
        return messagingBlockService;
    }

    /**
     * Despite the method name, this returns the PaymentService proxy, cached in messageApi.
     */
    public PaymentService getTeamService2(Context context) {
        Logger.logMessage("RequestManager", "getTeamService()");
        if (messageApi == null) {
            Logger.logMessage("RequestManager", "getTeamService(): Create New");
            messageApi = getRestAdapter2(context).create(PaymentService.class);
        }
        return messageApi;
    }

    /**
     * Clears assignAdminService. No getter in this class reads that field.
     */
    public void resetAssignAdminService() {
        Logger.logMessage("RequestManager", "resetGetAssignAdminToMessagingGroupService");
        assignAdminService = null;
    }

    public void resetRemovePlayerService2() {
        Logger.logMessage("RequestManager", "resetRemovePlayerService()");
        removePlayerService = null;
    }

    public AccountEmailApi getChangeEmailService2(Context context) {
        Logger.logMessage("RequestManager", "getChangeEmailService()");
        if (changeEmailService == null) {
            Logger.logMessage("RequestManager", "getChangeEmailService() create new ");
            changeEmailService = getRestAdapter2(context).create(AccountEmailApi.class);
        }
        return changeEmailService;
    }

    public ConversationListApi getMessageConversationListService2(Context context) {
        Logger.logMessage("RequestManager", "getMessageConversationListService()");
        if (messageConversationListService == null) {
            Logger.logMessage("RequestManager", "getMessageConversationListService() create new ");
            messageConversationListService = getRestAdapter2(context).create(ConversationListApi.class);
        }
        return messageConversationListService;
    }

    public TrackingItemApi getTeamTrackItemsService2(Context context) {
        Logger.logMessage("RequestManager", "getTeamTrackItemsService()");
        if (teamTrackItemsService == null) {
            Logger.logMessage("RequestManager", "getTeamTrackItemsService() create new ");
            teamTrackItemsService = getRestAdapter2(context).create(TrackingItemApi.class);
        }
        return teamTrackItemsService;
    }

    /**
     * Clears the proxy returned by getChatGroupDetailService2, so its next call builds a new one
     * from the current adapter.
     */
    public void resetChatGroupDetailService() {
        Logger.logMessage("RequestManager", "resetGetChatGroupDetailService()");
        chatGroupDetailsApi = null;
    }

    /**
     * Clears joinAcceptService.
     */
    public void resetRespondTeamJoinRequestService2() {
        Logger.logMessage("RequestManager", "resetRespondTeamJoinRequestService()");
        joinAcceptService = null;
    }

    public PasswordApi getChangePasswordService2(Context context) {
        Logger.logMessage("RequestManager", "getChangePasswordService()");
        if (passwordApi == null) {
            Logger.logMessage("RequestManager", "getChangePasswordService() create new ");
            passwordApi = getRestAdapter2(context).create(PasswordApi.class);
        }
        return passwordApi;
    }

    public MessageDeleteApi getMessageDeleteService2(Context context) {
        Logger.logMessage("RequestManager", "getMessageDeleteService()");
        if (messageDeleteService == null) {
            Logger.logMessage("RequestManager", "getMessageDeleteService(): Create New");
            messageDeleteService = getRestAdapter2(context).create(MessageDeleteApi.class);
        }
        return messageDeleteService;
    }

    /**
     * Despite the method name, this returns the MarkService proxy, cached in markApi.
     */
    public MarkService getTicketService2(Context context) {
        Logger.logMessage("RequestManager", "getTicketService()");
        if (markApi == null) {
            Logger.logMessage("RequestManager", "getTicketService(): Create New");
            markApi = getRestAdapter2(context).create(MarkService.class);
        }
        return markApi;
    }

    /**
     * Clears groupApi.
     */
    public void resetDeleteMessagingGroupService() {
        Logger.logMessage("RequestManager", "resetGetDeleteMessagingGroupService");
        groupApi = null;
    }

    /**
     * Only the shared adapter is dropped here. Proxies already cached keep the adapter they were
     * built with until their own field is cleared. A change of base URL or client therefore
     * reaches an API only after that API's cache is reset as well.
     */
    public void resetScheduleRestAdapter2() {
        Logger.logMessage("RequestManager", "resetRestAdapter()");
        retrofit = null;
    }

    public ChatGroupDetailsApi getChatGroupDetailService2(Context context) {
        Logger.logMessage("RequestManager", "getChatGroupDetailService()");
        if (chatGroupDetailsApi == null) {
            Logger.logMessage("RequestManager", "getChatGroupDetailService(): Create New");
            chatGroupDetailsApi = getRestAdapter2(context).create(ChatGroupDetailsApi.class);
        }
        return chatGroupDetailsApi;
    }

    public NotificationDetailService getNotificationDetailService2(Context context) {
        Logger.logMessage("RequestManager", "getNotificationDetailService()");
        if (notificationDetailService == null) {
            Logger.logMessage("RequestManager", "getNotificationDetailService() create new ");
            notificationDetailService = getRestAdapter2(context).create(NotificationDetailService.class);
        }
        return notificationDetailService;
    }

    public TfaService getTwoFactorAuthService2(Context context) {
        Logger.logMessage("RequestManager", "getTwoFactorAuthService()");
        if (tfaService == null) {
            Logger.logMessage("RequestManager", "getTwoFactorAuthService(): Create New");
            tfaService = getRestAdapter2(context).create(TfaService.class);
        }
        return tfaService;
    }

    /**
     * Clears exitGroupApi.
     */
    public void resetExitGroupMessagingService() {
        Logger.logMessage("RequestManager", "resetGetExitGroupMessagingservice");
        exitGroupApi = null;
    }

    /**
     * Clears teamInviteService.
     */
    public void resetSaleItemService2() {
        Logger.logMessage("RequestManager", "resetSaleItemService()");
        teamInviteService = null;
    }

    public ScheduleRuleApi getCheckScheduleRuleService(Context context) {
        Logger.logMessage("RequestManager", "CheckScheduleRuleService()");
        if (scheduleRuleCheckService == null) {
            Logger.logMessage("RequestManager", "CheckScheduleRuleService() create new ");
            scheduleRuleCheckService = getRestAdapter2(context).create(ScheduleRuleApi.class);
        }
        return scheduleRuleCheckService;
    }

    public OpponentDefaultsApi getOpponentTeamNameService2(Context context) {
        Logger.logMessage("RequestManager", "getOpponentTeamNameService()");
        if (opponentTeamNameService == null) {
            Logger.logMessage("RequestManager", "getOpponentTeamNameService(): Create New");
            opponentTeamNameService = getRestAdapter2(context).create(OpponentDefaultsApi.class);
        }
        return opponentTeamNameService;
    }

    public ChatGroupMemberUpdateApi getUpdateMembersToMessagingGroupService(Context context) {
        Logger.logMessage("RequestManager", "getUpdateMembersToMessagingGroupService");
        if (updateMembersService == null) {
            Logger.logMessage("RequestManager", "getUpdateMembersToMessagingGroupService: create new");
            updateMembersService = getRestAdapter2(context).create(ChatGroupMemberUpdateApi.class);
        }
        return updateMembersService;
    }

    /**
     * Clears the proxy returned by getMessageConversationListService2, so its next call builds a
     * new one.
     */
    public void resetMessageConversationListService() {
        Logger.logMessage("RequestManager", "resetGetMessageConversationListService()");
        messageConversationListService = null;
    }

    /**
     * Clears joinRequestApi, which holds the SaleItemApi proxy.
     */
    public void resetSalesPaymentService2() {
        Logger.logMessage("RequestManager", "resetSalesPaymentService()");
        joinRequestApi = null;
    }

    public AccountCreateApi getCreateAccountService2(Context context) {
        Logger.logMessage("RequestManager", "getCreateAccountService()");
        if (accountCreateApi == null) {
            Logger.logMessage("RequestManager", "getCreateAccountService(): Create New");
            accountCreateApi = getRestAdapter2(context).create(AccountCreateApi.class);
        }
        return accountCreateApi;
    }

    public OrganizationInfoApi getOrganizationService(Context context) {
        Logger.logMessage("RequestManager", "OrganizationService()");
        if (organizationInfoService == null) {
            Logger.logMessage("RequestManager", "OrganizationService() create new ");
            organizationInfoService = getRestAdapter2(context).create(OrganizationInfoApi.class);
        }
        return organizationInfoService;
    }

    public ChatGroupUpdateApi getUpdateMessagingGroupService(Context context) {
        Logger.logMessage("RequestManager", "getUpdateMessagingGroupService");
        if (chatGroupUpdateApi == null) {
            Logger.logMessage("RequestManager", "getUpdateMessagingGroupService: create new");
            chatGroupUpdateApi = getRestAdapter2(context).create(ChatGroupUpdateApi.class);
        }
        return chatGroupUpdateApi;
    }

    /**
     * Clears the proxy returned by getNotificationDetailService2, so its next call builds a new
     * one.
     */
    public void resetNotificationDetailService2() {
        Logger.logMessage("RequestManager", "resetNotificationDetailService()");
        notificationDetailService = null;
    }

    /**
     * Clears teamRepository.
     */
    public void resetPartnerTeamsService2() {
        Logger.logMessage("RequestManager", "resetPartnerTeamsService()");
        teamRepository = null;
    }

    public ChatGroupCreateApi getCreateNewChatGroupService2(Context context) {
        Logger.logMessage("RequestManager", "getCreateNewChatGroupService()");
        if (chatGroupCreateApi == null) {
            Logger.logMessage("RequestManager", "getCreateNewChatGroupService(): Create New");
            chatGroupCreateApi = getRestAdapter2(context).create(ChatGroupCreateApi.class);
        }
        return chatGroupCreateApi;
    }

    /**
     * Despite the method name, this returns the TicketBuyApi proxy, cached in
     * notificationRepository.
     */
    public TicketBuyApi getPaidEventService2(Context context) {
        Logger.logMessage("RequestManager", "getPaidEventService()");
        if (notificationRepository == null) {
            Logger.logMessage("RequestManager", "getPaidEventService(): Create New");
            notificationRepository = getRestAdapter2(context).create(TicketBuyApi.class);
        }
        return notificationRepository;
    }

    public ScheduleNotesApi getUpdateNotesAndAttachmentService(Context context) {
        Logger.logMessage("RequestManager", "UpdateNotesAndAttachmentService()");
        if (scheduleNotesApi == null) {
            Logger.logMessage("RequestManager", "UpdateNotesAndAttachmentService() create new ");
            scheduleNotesApi = getRestAdapter2(context).create(ScheduleNotesApi.class);
        }
        return scheduleNotesApi;
    }

    /**
     * Clears joinListService.
     */
    public void resetPendingJoinRequestsService() {
        Logger.logMessage("RequestManager", "resetGetPendingJoinRequestsService()");
        joinListService = null;
    }

    public void resetScheduleFavoriteListService2() {
        Logger.logMessage("RequestManager", "resetScheduleFavoriteListService()");
        favoriteScheduleListService = null;
    }

    public CreateScheduleApi getCreateScheduleService(Context context) {
        Logger.logMessage("RequestManager", "getCreateScheduleService()");
        if (createScheduleService == null) {
            Logger.logMessage("RequestManager", "getCreateScheduleService(): Create New");
            createScheduleService = getRestAdapter2(context).create(CreateScheduleApi.class);
        }
        return createScheduleService;
    }

    /**
     * Returns the PaidMemberService proxy, cached in attendanceApi.
     */
    public PaidMemberService getPaidMemberService2(Context context) {
        Logger.logMessage("RequestManager", "getPaidMemberService()");
        if (attendanceApi == null) {
            Logger.logMessage("RequestManager", "getPaidMemberService(): Create New");
            attendanceApi = getRestAdapter2(context).create(PaidMemberService.class);
        }
        return attendanceApi;
    }

    /**
     * Returns the MemberStatusApi proxy, cached in teamTagService. The log text below uses a
     * different method name.
     */
    public MemberStatusApi getUpdatePlayerDetailService2(Context context) {
        Logger.logMessage("RequestManager", "getUpdatePlayerDetailService()");
        if (teamTagService == null) {
            Logger.logMessage("RequestManager", "getUpdatePlayerService() create new ");
            teamTagService = getRestAdapter2(context).create(MemberStatusApi.class);
        }
        return teamTagService;
    }

    /**
     * Clears joinCountService.
     */
    public void resetPendingRequestCountService() {
        Logger.logMessage("RequestManager", "resetGetPendingRequestCountService");
        joinCountService = null;
    }

    public void resetScheduleListService() {
        Logger.logMessage("RequestManager", "resetScheduleListService()");
        scheduleListService = null;
    }

    public CreateVenueApi getCreateVenueService(Context context) {
        Logger.logMessage("RequestManager", "getCreateVenueService()");
        if (createVenueService == null) {
            Logger.logMessage("RequestManager", "getCreateVenueService(): Create New");
            createVenueService = getRestAdapter2(context).create(CreateVenueApi.class);
        }
        return createVenueService;
    }

    public ScheduleAttendanceApi getParentAttendanceService2(Context context) {
        Logger.logMessage("RequestManager", "getParentAttendanceService()");
        if (parentAttendanceService == null) {
            Logger.logMessage("RequestManager", "getParentAttendanceService(): Create New");
            parentAttendanceService = getRestAdapter2(context).create(ScheduleAttendanceApi.class);
        }
        return parentAttendanceService;
    }

    /**
     * Returns the ScheduleUpdateApi proxy, cached in sponsorOfferApi.
     */
    public ScheduleUpdateApi getUpdateScheduleDetailsService2(Context context) {
        Logger.logMessage("RequestManager", "getUpdateScheduleDetailsService()");
        if (sponsorOfferApi == null) {
            Logger.logMessage("RequestManager", "getUpdateScheduleDetailsService(): Create New");
            sponsorOfferApi = getRestAdapter2(context).create(ScheduleUpdateApi.class);
        }
        return sponsorOfferApi;
    }

    public void resetRecentNotificationListService() {
        Logger.logMessage("RequestManager", "resetGetRecentNotificationListService()");
        recentNotificationListService = null;
    }

    /**
     * Clears attendanceRepository.
     */
    public void resetSearchTeamService2() {
        Logger.logMessage("RequestManager", "resetSearchTeamService()");
        attendanceRepository = null;
    }

    public CustomParameterService getCustomParameterService2(Context context) {
        Logger.logMessage("RequestManager", "getCustomParameterService()");
        if (customParameterService == null) {
            Logger.logMessage("RequestManager", "getCustomParameterService() create new ");
            customParameterService = getRestAdapter2(context).create(CustomParameterService.class);
        }
        return customParameterService;
    }

    /**
     * Returns the PayPalApi proxy, cached in oppNameApi.
     */
    public PayPalApi getPayPalService2(Context context) {
        Logger.logMessage("RequestManager", "getPayPalService()");
        if (oppNameApi == null) {
            Logger.logMessage("RequestManager", "getPayPalService(): Create New");
            oppNameApi = getRestAdapter2(context).create(PayPalApi.class);
        }
        return oppNameApi;
    }

    public LocationUpdateApi getUpdateUserLocationService2(Context context) {
        Logger.logMessage("RequestManager", "getUpdateUserLocationService()");
        if (updateUserLocationService == null) {
            Logger.logMessage("RequestManager", "getUpdateUserLocationService(): Create New");
            updateUserLocationService = getRestAdapter2(context).create(LocationUpdateApi.class);
        }
        return updateUserLocationService;
    }

    /**
     * Clears scoreApi.
     */
    public void resetRemoveMemberFromMessagingGroupService() {
        Logger.logMessage("RequestManager", "resetGetRemoveMemberFromMessagingGroupService");
        scoreApi = null;
    }

    /**
     * Clears scheduleRepository.
     */
    public void resetSearchVenueService2() {
        Logger.logMessage("RequestManager", "resetSearchVenueService()");
        scheduleRepository = null;
    }

    public interface FeedbackService {
        /**
         * The map is serialized by whatever converter the adapter is configured with, so its keys
         * become that body's field names.
         */
        @retrofit2.http.POST("/feedback")
        retrofit2.Call<CommonResponse> postFeedback(
                @retrofit2.http.Body HashMap<String, String> request);

        //feedback api

        @retrofit2.http.GET("/feedback/types")
        retrofit2.Call<FeedbackTypeListResponse> getFeedbackTypes();
    }



    public interface TfaService {
        @retrofit2.http.POST
        retrofit2.Call<CommonResponse> submitTwoFactorAuthCode(
                @retrofit2.http.Header("Authorization") String authorization,
                @retrofit2.http.Url String url);

        /**
         * timestamp is a long and goes out as its decimal text. signature is sent unchanged, so
         * the server must be able to rebuild it from the same timestamp and request. A null
         * entityName makes Retrofit throw when the call is built, because path values cannot be
         * null.
         */
        @retrofit2.http.PUT("/tfa/{entityName}/enable")
        retrofit2.Call<CommonResponse> enableTwoFactorAuth(
                @retrofit2.http.Header("timestamp") long timestamp,
                @retrofit2.http.Header("signature") String signature,
                @retrofit2.http.Path("entityName") String entityName,
                @retrofit2.http.Body HashMap<String, ArrayList<String>> request);

        @retrofit2.http.PUT("/tfa/{entityName}/disable")
        retrofit2.Call<CommonResponse> disableTwoFactorAuth(
                @retrofit2.http.Header("timestamp") long timestamp,
                @retrofit2.http.Header("signature") String signature,
                @retrofit2.http.Path("entityName") String entityName,
                @retrofit2.http.Body HashMap<String, ArrayList<String>> request);
    }

    public interface SaleItemService {
        /**
         * activeOnly is written into the query as the text "true" or "false". A null scheduleId
         * throws, since it is a path value.
         */
        @retrofit2.http.GET("/schedule/{scheduleId}/sale/items")
        retrofit2.Call<SaleItemListResponse> getSaleItems(
                @retrofit2.http.Path("scheduleId") String scheduleId,
                @retrofit2.http.Query("active") boolean activeOnly);

        @retrofit2.http.POST("/schedule/{scheduleId}/sale/item")
        retrofit2.Call<CommonResponse> addSaleItem(
                @retrofit2.http.Path("scheduleId") String scheduleId,
                @retrofit2.http.Body AddSaleItemRequest request);

        /**
         * Both ids are path segments and Retrofit encodes them. A null for either one throws when
         * the call is built.
         */
        @retrofit2.http.DELETE("/schedule/{scheduleId}/sale/item/{itemId}")
        retrofit2.Call<CommonResponse> deleteSaleItem(
                @retrofit2.http.Path("scheduleId") String scheduleId,
                @retrofit2.http.Path("itemId") String itemId);

        /**
         * This is a PUT with no body. The request carries nothing beyond the two ids in the path.
         */
        @retrofit2.http.PUT("/schedule/{scheduleId}/sale/item/{itemId}/toggle")
        retrofit2.Call<CommonResponse> toggleSaleItem(
                @retrofit2.http.Path("scheduleId") String scheduleId,
                @retrofit2.http.Path("itemId") String itemId);
    }

    public interface ConversationApi {
        /**
         * mcId travels in the URL query, not in a body, even though this is a POST. ReportAbuseApi
         * below sends the same id as a form field instead. Do not swap one for the other without
         * the server changing too.
         */
        @retrofit2.http.POST("/message/conversation/mark/delete")
        retrofit2.Call<CommonResponse> markConversationDeleted(
                @retrofit2.http.Query("mcId") String mcId);
    }

    public interface ReportAbuseApi {
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/message/report/abuse")
        retrofit2.Call<CommonResponse> reportAbuse(
                @retrofit2.http.Field("mcId") String mcId);
    }

    public interface MemberDetailService {
        /**
         * This path and the one below have no leading slash, unlike the others in this file.
         * Retrofit appends such a path to any path segment in the base URL. A leading slash
         * resolves against the host root and discards that segment.
         */
        @retrofit2.http.GET("team/member/view")
        retrofit2.Call<MemberDetailResponse> getMemberView(
                @retrofit2.http.Query("teamId") String teamId,
                @retrofit2.http.Query("memberId") String memberId);

        /**
         * Both ids go in the form body, so they do not appear in the URL.
         */
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("team/member/reinvite")
        retrofit2.Call<CommonResponse> reinviteMember(
                @retrofit2.http.Field("memberId") String memberId,
                @retrofit2.http.Field("teamId") String teamId);
    }

    public interface MessageFlagApi {
        /**
         * Each map entry becomes a query parameter. A null key or value makes Retrofit throw, and
         * an empty map sends no parameters.
         */
        @retrofit2.http.GET("/message/conversation/response/flag/v2")
        retrofit2.Call<TeamMsgFlagListResponse> flagList(
                @retrofit2.http.QueryMap HashMap<String, String> request);
    }

    public interface ScheduleRuleApi {
        /**
         * teamIds is one string, sent exactly as the caller formats it. Any null argument drops
         * that field from the form.
         */
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/team/schedule/rule/check")
        retrofit2.Call<ScheduleRuleResponse> checkScheduleRule(
                @retrofit2.http.Field("teamIds") String teamIds,
                @retrofit2.http.Field("eventType") String eventType,
                @retrofit2.http.Field("opponentTeamName") String opponentTeamName);
    }

    public interface MemberMessageStatusService {
        /**
         * Both ids go in the query string. A null one is left out, not sent as empty.
         */
        @retrofit2.http.GET("/message/conversation/info")
        retrofit2.Call<MemberMessageStatusResponse> getConversationInfo(
                @retrofit2.http.Query("messageId") String messageId,
                @retrofit2.http.Query("mcId") String mcId);
    }

    public interface ScheduleCancelApi {
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/team/schedule/cancel")
        retrofit2.Call<CommonResponse> cancelSchedule(
                @retrofit2.http.Field("scheduleId") String scheduleId);
    }

    public interface ChatGroupDeleteApi {
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/message/group/delete")
        retrofit2.Call<CommonResponse> deleteChatGroup(
                @retrofit2.http.Field("groupId") String groupId);
    }

    public interface GroupExitApi {
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/message/group/exit")
        retrofit2.Call<CommonResponse> exitGroup(
                @retrofit2.http.Field("groupId") String groupId);
    }

    public interface LiveScheduleApi {
        @retrofit2.http.GET("/team/schedule/match/periods")
        retrofit2.Call<MatchPeriodResponse> getMatchPeriods(
                @retrofit2.http.Query("scheduleId") String scheduleId);

        /**
         * Every key and value in the map becomes a form field. Retrofit throws if the map holds a
         * null key or a null value, so callers must leave such entries out.
         */
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/team/schedule/match/score")
        retrofit2.Call<CommonResponse> updateMatchScore(
                @retrofit2.http.FieldMap Map<String, String> request);

        /**
         * This GET has no parameters, so any filtering is done by the server.
         */
        @retrofit2.http.GET("/team/schedule/live")
        retrofit2.Call<LiveScheduleListResponse> getLiveSchedules();

        @retrofit2.http.GET("/team/schedule/conv/details")
        retrofit2.Call<LiveScheduleDetailResponse> getConversationDetails(
                @retrofit2.http.Query("scheduleId") String scheduleId);

        /**
         * enable goes in the form body as "true" or "false".
         */
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/team/schedule/live/notifications")
        retrofit2.Call<CommonResponse> setLiveNotifications(
                @retrofit2.http.Field("scheduleId") String scheduleId,
                @retrofit2.http.Field("enable") boolean enable);
    }
}
