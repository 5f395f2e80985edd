package com.brirorix.instateam.api;

import android.content.Context;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.BlockedMembersResponse;
import com.brirorix.instateam.model.ChatGroupResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DeleteScheduleResponse;
import com.brirorix.instateam.model.InHouseCustomAdResponse;
import com.brirorix.instateam.model.InboxMessageResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.NonSignupPersonResponse;
import com.brirorix.instateam.model.PaidMemberListResponse;
import com.brirorix.instateam.model.ProfileResponse;
import com.brirorix.instateam.model.RequestMemberHolder;
import com.brirorix.instateam.model.SalesPaymentSuccessResponse;
import com.brirorix.instateam.model.TeamLevelSettingsResponse;
import com.brirorix.instateam.model.TimezoneListResponse;
import java.util.HashMap;
import java.util.Map;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Lazily creates and caches the Retrofit service interfaces; each reset method drops the cached
 * instance so that the next getter call creates a new one.
 */
public class RequestManager {
    /**
     * Each field is null until its getter first runs, and null again after its reset method. A
     * reset does not touch references already handed out, so a caller that kept the old proxy
     * keeps sending through it while later getter calls receive a new one.
     */
    private DeleteEventNameApi deleteEventNameService;
    private SetAdminPrivilegeApi setAdminPrivilegeService;
    private UserLogoutService userLogoutService;
    private InboxItemListService inboxItemListService;
    private OpponentTeamNameApi opponentTeamNameService;
    private RemoveCoachApi removeCoachService;
    private DeleteEventTypeApi deleteEventTypeService;
    private SponsorStoreApi sponsorStoreService;
    private SignedUpOffersApi signedUpOffersService;
    private ParentAttendanceApi parentAttendanceService;
    private PasswordApi passwordService;
    private UploadFileApi uploadFileService;
    private BannerAdsApi inHouseCustomAdsService;
    private AdsFreeSubscriptionApi adsFreeSubscriptionService;
    private TeamDocApi teamDocService;
    private AccountLoginService userLoginService;
    private SignupItemApi signupItemService;
    private MessageDeleteApi messageDeleteService;

    /**
     * The leading slash on this and every other path here makes Retrofit resolve it from the host
     * root. Any path segments in the base URL are therefore dropped, so a base ending in /v1/ does
     * not add /v1 to these requests. GET and POST on /account/message/block are told apart only by
     * the HTTP method.
     */
    public interface MessagingBlockApi {
        @POST("/account/message/unblock")
        Call<CommonResponse> unblockMember(@Body MessagingBlockRequest request);

        @POST("/account/message/block")
        Call<CommonResponse> blockMember(@Body MessagingBlockRequest request);

        @GET("/account/message/block")
        Call<BlockedMembersResponse> getBlockedMembers();
    }

    /**
     * Add and remove use paid/member, while the list uses paid/members. A null scheduleId or
     * memberId makes Retrofit reject the call when it builds the URL.
     */
    public interface PaidMemberApi {
        @DELETE("/schedule/{scheduleId}/paid/member/{memberId}")
        Call<CommonResponse> removePaidMember(@Path("scheduleId") String scheduleId, @Path("memberId") String memberId);

        @POST("/schedule/{scheduleId}/paid/member")
        Call<SalesPaymentSuccessResponse> addPaidMember(@Path("scheduleId") String scheduleId,
                @Body RequestMemberHolder members);

        /**
         * checked is a boxed Boolean so it can be null. getPaidMembers("42", null) requests
         * /schedule/42/paid/members with no query, while getPaidMembers("42", true) requests
         * /schedule/42/paid/members?checked=true.
         */
        @GET("/schedule/{scheduleId}/paid/members")
        Call<PaidMemberListResponse> getPaidMembers(@Path("scheduleId") String scheduleId,
                @Query("checked") Boolean checked);
    }

    public interface TimezoneApi {
        @GET("/timezones")
        Call<TimezoneListResponse> getTimezones();
    }

    /**
     * A null teamId leaves the parameter out of the query instead of sending it empty.
     */
    public interface SignupMemberApi {
        @GET("/team/schedule/signup/members")
        Call<NonSignupPersonResponse> getSignupMembers(@Query("teamId") String teamId);
    }

    /**
     * Member and follower settings share one response type, so only the path tells them apart.
     */
    public interface TeamLevelSettingsApi {
        @GET("/team/member/setting/view")
        Call<TeamLevelSettingsResponse> getMemberSettings(@Query("teamId") String teamId);

        @GET("/team/follower/setting/view")
        Call<TeamLevelSettingsResponse> getFollowerSettings(@Query("teamId") String teamId);
    }

    /**
     * Both methods hit the same endpoint. A file cannot travel in a form-url-encoded body, so
     * callers pick the multipart variant only when an image is attached. Keys and values in either
     * map must be non-null, or Retrofit throws while building the request.
     */
    public interface ChatGroupUpdateApi {
        @Multipart
        @POST("/message/group/update")
        Call<ChatGroupResponse> updateGroupWithImage(@PartMap HashMap<String, String> parts, @Part MultipartBody.Part image);

        @FormUrlEncoded
        @POST("/message/group/update")
        Call<ChatGroupResponse> updateGroup(@FieldMap HashMap<String, String> fields);
    }

    /**
     * Each map entry becomes a query parameter. A null key or value throws when the request is
     * built rather than being skipped.
     */
    public interface InboxItemListService {
        @GET("/message/inbox")
        Call<InboxMessageResponse> getInboxMessages(@QueryMap HashMap<String, String> query);
    }

    /**
     * This accepts any Map, unlike the inbox call, which requires a HashMap. Null keys or values
     * are rejected the same way.
     */
    public interface BannerAdsApi {
        @GET("/banner")
        Call<InHouseCustomAdResponse> getBanners(@QueryMap Map<String, String> query);
    }

    /**
     * Both values are form-encoded, so an opponent name with spaces or symbols is escaped instead
     * of breaking the body. A null value drops that field from the request.
     */
    public interface OpponentNameDeleteApi {
        @FormUrlEncoded
        @POST("/team/schedule/oppname/delete")
        Call<CommonResponse> deleteOpponentName(@Field("teamId") String teamId, @Field("oppName") String oppName);
    }

    /**
     * Profile updates come in two encodings on the same path, as with the group update: form
     * fields without an image, multipart with one. The map rules match ChatGroupUpdateApi.
     */
    public interface AccountProfileApi {
        @FormUrlEncoded
        @POST("/account/emailchange")
        Call<CommonResponse> changeEmail(@Field("email") String email);

        @FormUrlEncoded
        @POST("/account/profile")
        Call<CommonResponse> updateProfile(@FieldMap Map<String, String> fields);

        /**
         * There are no parameters, so Retrofit sends this POST with an empty body. The same
         * applies to sendConfirmation.
         */
        @POST("/account/delete")
        Call<CommonResponse> deleteAccount();

        @Multipart
        @POST("/account/profile")
        Call<CommonResponse> updateProfileWithImage(@PartMap Map<String, String> parts, @Part MultipartBody.Part image);

        @GET("/account/profile")
        Call<ProfileResponse> getProfile();

        @POST("/account/confirmation")
        Call<CommonResponse> sendConfirmation();
    }

    /**
     * assign is a primitive, so it is always sent, as "true" or "false". The one endpoint both
     * grants and revokes admin rights.
     */
    public interface SetAdminPrivilegeApi {
        @FormUrlEncoded
        @POST("/team/assign/admin")
        Call<CommonResponse> assignAdmin(@Field("teamId") String teamId, @Field("memberId") String memberId,
                @Field("assign") boolean assign);
    }

    /**
     * This returns its own response type rather than CommonResponse. The field map follows the
     * same non-null rule as the other maps.
     */
    public interface DeleteScheduleApi {
        @FormUrlEncoded
        @POST("/team/schedule/delete")
        Call<DeleteScheduleResponse> deleteSchedule(@FieldMap Map<String, String> fields);
    }

    /**
     * Resets only null the field. Nothing here cancels calls already made on the old proxy, and
     * the matching getter builds a new proxy from getRestAdapter2 on its next call.
     */
    public void resetUploadFileService() {
        Logger.logMessage("RequestManager", "resetUploadFileService()");
        uploadFileService = null;
    }

    /**
     * The Context is read only when the proxy is created, on the first call or the first call
     * after a reset. Later calls ignore it and return the cached instance, so the adapter the
     * proxy uses is fixed at creation.
     */
    public BannerAdsApi getInHouseCustomAdsService2(Context context) {
        Logger.logMessage("RequestManager", "getInHouseCustomAdsService()");
        if (inHouseCustomAdsService == null) {
            Logger.logMessage("RequestManager", "getInHouseCustomAdsService(): Create New");
            // getRestAdapter2 runs at most once per reset cycle. While the field is non-null, it
            // is never called again.
            inHouseCustomAdsService = getRestAdapter2(context).create(BannerAdsApi.class);
        }
        return inHouseCustomAdsService;
    }

    public SetAdminPrivilegeApi getSetAdminPrivilegeService(Context context) {
        Logger.logMessage("RequestManager", "getSetAdminPrivilegeService()");
        if (setAdminPrivilegeService == null) {
            Logger.logMessage("RequestManager", "getSetAdminPrivilegeService(): Create New");
            setAdminPrivilegeService = getRestAdapter2(context).create(SetAdminPrivilegeApi.class);
        }
        return setAdminPrivilegeService;
    }

    public void resetDeleteEventNameService() {
        Logger.logMessage("RequestManager", "resetDeleteEventNameService()");
        deleteEventNameService = null;
    }

    public void resetMessageDeleteService2() {
        Logger.logMessage("RequestManager", "resetMessageDeleteService()");
        messageDeleteService = null;
    }

    public void resetUserLoginService() {
        Logger.logMessage("RequestManager", "resetUserLoginService()");
        userLoginService = null;
    }

    public InboxItemListService getInboxItemListService2(Context context) {
        Logger.logMessage("RequestManager", "getInboxItemListService()");
        if (inboxItemListService == null) {
            Logger.logMessage("RequestManager", "getInboxItemListService(): Create New");
            inboxItemListService = getRestAdapter2(context).create(InboxItemListService.class);
        }
        return inboxItemListService;
    }

    public SignedUpOffersApi getSignedUpOffersService(Context context) {
        Logger.logMessage("RequestManager", "getSignedUpOffersService()");
        if (signedUpOffersService == null) {
            Logger.logMessage("RequestManager", "getSignedUpOffersService(): Create New");
            signedUpOffersService = getRestAdapter2(context).create(SignedUpOffersApi.class);
        }
        return signedUpOffersService;
    }

    public void resetDeleteEventTypeService() {
        Logger.logMessage("RequestManager", "resetDeleteEventTypeService()");
        deleteEventTypeService = null;
    }

    public void resetOpponentTeamNameService() {
        Logger.logMessage("RequestManager", "resetOpponentTeamNameService()");
        opponentTeamNameService = null;
    }

    public void resetUserLogoutService2() {
        Logger.logMessage("RequestManager", "resetUserLogoutService()");
        userLogoutService = null;
    }

    public SignupItemApi getSignupItemService2(Context context) {
        Logger.logMessage("RequestManager", "getSignupItemService()");
        if (signupItemService == null) {
            Logger.logMessage("RequestManager", "getSignupItemService() create new ");
            signupItemService = getRestAdapter2(context).create(SignupItemApi.class);
        }
        return signupItemService;
    }

    public void resetDeleteLiveConversationService() {
        Logger.logMessage("RequestManager", "resetDeleteLiveConversationService()");
        deleteLiveConversationService = null;
    }

    public void resetOrganizationService2() {
        Logger.logMessage("RequestManager", "resetOrganizationService()");
        organizationService = null;
    }

    public void resetUserProfileService2() {
        Logger.logMessage("RequestManager", "resetUserProfileService()");
        userProfileService = null;
    }

    public InterstitialAdsApi getInterstitialAdService2(Context context) {
        Logger.logMessage("RequestManager", "getInterstitialAdService()");
        if (interstitialAdService == null) {
            Logger.logMessage("RequestManager", "getInterstitialAdService(): Create New");
            interstitialAdService = getRestAdapter2(context).create(InterstitialAdsApi.class);
        }
        return interstitialAdService;
    }

    public SignupMemberApi getSignupMemberService(Context context) {
        Logger.logMessage("RequestManager", "SignupMemberService()");
        if (signupMemberService == null) {
            Logger.logMessage("RequestManager", "SignupMemberService() create new ");
            signupMemberService = getRestAdapter2(context).create(SignupMemberApi.class);
        }
        return signupMemberService;
    }

    public void resetDeleteMemberAttachmentService() {
        Logger.logMessage("RequestManager", "resetDeleteMemberAttachmentService()");
        deleteMemberAttachmentService = null;
    }

    public void resetPaidEventService() {
        Logger.logMessage("RequestManager", "resetPaidEventService()");
        paidEventService = null;
    }

    public void resetViewScheduleService() {
        Logger.logMessage("RequestManager", "resetViewScheduleService()");
        viewScheduleService = null;
    }

    public AddCoachApi getAddCoachService2(Context context) {
        Logger.logMessage("RequestManager", "getAddCoachService()");
        if (addCoachService == null) {
            Logger.logMessage("RequestManager", "getAddCoachService() create new ");
            addCoachService = getRestAdapter2(context).create(AddCoachApi.class);
        }
        return addCoachService;
    }

    public CarpoolApi getJoinTeamRequestService2(Context context) {
        Logger.logMessage("RequestManager", "getJoinTeamRequestService()");
        if (joinTeamRequestService == null) {
            Logger.logMessage("RequestManager", "getJoinTeamRequestService(): Create New");
            joinTeamRequestService = getRestAdapter2(context).create(CarpoolApi.class);
        }
        return joinTeamRequestService;
    }

    public ChatRepository getSocialApiService2(Context context) {
        Logger.logMessage("RequestManager", "getSocialApiService()");
        if (socialApiService == null) {
            Logger.logMessage("RequestManager", "getSocialApiService(): Create New");
            socialApiService = getRestAdapter2(context).create(ChatRepository.class);
        }
        return socialApiService;
    }

    public void resetDeleteMessageConversationService() {
        Logger.logMessage("RequestManager", "resetDeleteMessageConversationService()");
        deleteMessageConversationService = null;
    }

    public void resetPaidMemberService() {
        Logger.logMessage("RequestManager", "resetPaidMemberService()");
        paidMemberService = null;
    }

    public void resetVolunteerHoursService() {
        Logger.logMessage("RequestManager", "resetVolunteerHoursService()");
        volunteerHoursService = null;
    }

    public AddExistingPlayerApi getAddExistingPlayerService(Context context) {
        Logger.logMessage("RequestManager", "getAddExistingPlayerService()");
        if (addExistingPlayerService == null) {
            Logger.logMessage("RequestManager", "getAddExistingPlayerService() create new ");
            addExistingPlayerService = getRestAdapter2(context).create(AddExistingPlayerApi.class);
        }
        return addExistingPlayerService;
    }

    public LiveCoverageApi getLiveCoverageService(Context context) {
        Logger.logMessage("RequestManager", "LiveCoverageService()");
        if (liveCoverageService == null) {
            Logger.logMessage("RequestManager", "LiveCoverageService() create new ");
            liveCoverageService = getRestAdapter2(context).create(LiveCoverageApi.class);
        }
        return liveCoverageService;
    }

    public SponsorStoreApi getSponsorStoreService(Context context) {
        Logger.logMessage("RequestManager", "getSponsorStoreService()");
        if (sponsorStoreService == null) {
            Logger.logMessage("RequestManager", "getSponsorStoreService(): Create New");
            sponsorStoreService = getRestAdapter2(context).create(SponsorStoreApi.class);
        }
        return sponsorStoreService;
    }

    public void resetDeleteOpponentTeamNameService() {
        Logger.logMessage("RequestManager", "resetDeleteOpponentTeamNameService()");
        deleteOpponentTeamNameService = null;
    }

    public void resetParentAttendanceService() {
        Logger.logMessage("RequestManager", "resetParentAttendanceService()");
        parentAttendanceService = null;
    }

    /**
     * This only stores the key. No cached proxy is reset here, so getters keep returning the
     * instances they already built.
     */
    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public AddMembersApi getAddMembersService(Context context) {
        Logger.logMessage("RequestManager", "AddMembersService()");
        if (addMembersService == null) {
            Logger.logMessage("RequestManager", "AddMembersService() create new ");
            addMembersService = getRestAdapter2(context).create(AddMembersApi.class);
        }
        return addMembersService;
    }

    public ManagerApi getManagerService(Context context) {
        Logger.logMessage("RequestManager", "getManagerService()");
        if (managerService == null) {
            Logger.logMessage("RequestManager", "getManagerService(): Create New");
            managerService = getRestAdapter2(context).create(ManagerApi.class);
        }
        return managerService;
    }

    public SubscriptionApi getSubscriptionService(Context context) {
        Logger.logMessage("RequestManager", "getSubscriptionService()");
        if (subscriptionService == null) {
            Logger.logMessage("RequestManager", "getSubscriptionService(): Create New");
            subscriptionService = getRestAdapter2(context).create(SubscriptionApi.class);
        }
        return subscriptionService;
    }

    public void resetDeleteScheduleService() {
        Logger.logMessage("RequestManager", "resetDeleteScheduleService()");
        deleteScheduleService = null;
    }

    public void resetPayPalService() {
        Logger.logMessage("RequestManager", "resetPayPalService()");
        payPalService = null;
    }

    /**
     * This only stores the flag and resets no cached proxy.
     */
    public void setLaunchedForProduction(boolean isLaunchedForProduction) {
        this.isLaunchedForProduction = isLaunchedForProduction;
    }

    public AddOtherMemberApi getAddOtherMemberService(Context context) {
        Logger.logMessage("RequestManager", "getAddOtherMemberService()");
        if (addOtherMemberService == null) {
            Logger.logMessage("RequestManager", "getAddOtherMemberService() create new ");
            addOtherMemberService = getRestAdapter2(context).create(AddOtherMemberApi.class);
        }
        return addOtherMemberService;
    }

    public MarkAttendanceByAdminApi getMarkAttendanceByAdminService(Context context) {
        Logger.logMessage("RequestManager", "getMarkAttendanceByAdminService()");
        if (markAttendanceByAdminService == null) {
            Logger.logMessage("RequestManager", "getMarkAttendanceByAdminService() create new ");
            markAttendanceByAdminService = getRestAdapter2(context).create(MarkAttendanceByAdminApi.class);
        }
        return markAttendanceByAdminService;
    }

    public SurveyApi getSurveyService(Context context) {
        Logger.logMessage("RequestManager", "getSurveyService()");
        if (surveyService == null) {
            Logger.logMessage("RequestManager", "getSurveyService(): Create New");
            surveyService = getRestAdapter2(context).create(SurveyApi.class);
        }
        return surveyService;
    }

    public void resetDeleteTeamService() {
        Logger.logMessage("RequestManager", "resetDeleteTeamService()");
        deleteTeamService = null;
    }

    public void resetPaymentHistoryService() {
        Logger.logMessage("RequestManager", "resetPaymentHistoryService()");
        paymentHistoryService = null;
    }

    public AddParentApi getAddParentService(Context context) {
        Logger.logMessage("RequestManager", "getAddParentService()");
        if (addParentService == null) {
            Logger.logMessage("RequestManager", "getAddParentService() create new ");
            addParentService = getRestAdapter2(context).create(AddParentApi.class);
        }
        return addParentService;
    }

    public MarkGoingStatusAdminApi getMarkGoingStatusAdminService(Context context) {
        Logger.logMessage("RequestManager", "getMarkGoingStatusAdminService()");
        if (markGoingStatusAdminService == null) {
            Logger.logMessage("RequestManager", "getMarkGoingStatusAdminService() create new ");
            markGoingStatusAdminService = getRestAdapter2(context).create(MarkGoingStatusAdminApi.class);
        }
        return markGoingStatusAdminService;
    }

    public TeamDetailCache getTeamDetailService2(Context context) {
        Logger.logMessage("RequestManager", "getTeamDetailService()");
        if (teamDetailService == null) {
            Logger.logMessage("RequestManager", "getTeamDetailService(): Create New");
            teamDetailService = getRestAdapter2(context).create(TeamDetailCache.class);
        }
        return teamDetailService;
    }

    public void resetDeleteVenueService() {
        Logger.logMessage("RequestManager", "resetDeleteVenueService()");
        deleteVenueService = null;
    }

    public void resetPaymentMethodService() {
        Logger.logMessage("RequestManager", "resetPaymentMethodService()");
        paymentMethodService = null;
    }

    public AddPlayerApi getAddPlayerService(Context context) {
        Logger.logMessage("RequestManager", "getAddPlayerService()");
        if (addPlayerService == null) {
            Logger.logMessage("RequestManager", "getAddPlayerService(): Create New");
            addPlayerService = getRestAdapter2(context).create(AddPlayerApi.class);
        }
        return addPlayerService;
    }

    public MarkMessageAsAbuseApi getMarkMessageAsAbuseService(Context context) {
        Logger.logMessage("RequestManager", "getMarkMessageAsAbuseService()");
        if (markMessageAsAbuseService == null) {
            Logger.logMessage("RequestManager", "getMarkMessageAsAbuseService(): Create New");
            markMessageAsAbuseService = getRestAdapter2(context).create(MarkMessageAsAbuseApi.class);
        }
        return markMessageAsAbuseService;
    }

    public TeamDocApi getTeamDocService(Context context) {
        Logger.logMessage("RequestManager", "getTeamDocService()");
        if (teamDocService == null) {
            Logger.logMessage("RequestManager", "getTeamDocService(): Create New");
            teamDocService = getRestAdapter2(context).create(TeamDocApi.class);
        }
        return teamDocService;
    }

    public void resetEditUnRegCoachService2() {
        Logger.logMessage("RequestManager", "resetEditUnRegCoachService()");
        editUnRegCoachService = null;
    }

    public void resetPaymentService() {
        Logger.logMessage("RequestManager", "resetPaymentService()");
        paymentService = null;
    }

    public AdsFlagApi getAdsFlagService(Context context) {
        Logger.logMessage("RequestManager", "getAdsFlagService()");
        if (adsFlagService == null) {
            Logger.logMessage("RequestManager", "getAdsFlagService(): Create New");
            adsFlagService = getRestAdapter2(context).create(AdsFlagApi.class);
        }
        return adsFlagService;
    }

    public MarkMessageAsDeleteApi getMarkMessageAsDeleteService(Context context) {
        Logger.logMessage("RequestManager", "getMarkMessageAsDeleteService()");
        if (markMessageAsDeleteService == null) {
            Logger.logMessage("RequestManager", "getMarkMessageAsDeleteService() create new ");
            markMessageAsDeleteService = getRestAdapter2(context).create(MarkMessageAsDeleteApi.class);
        }
        return markMessageAsDeleteService;
    }

    public TeamItemApi getTeamItemService2(Context context) {
        Logger.logMessage("RequestManager", "getTeamItemService()");
        if (teamItemService == null) {
            Logger.logMessage("RequestManager", "getTeamItemService() create new ");
            teamItemService = getRestAdapter2(context).create(TeamItemApi.class);
        }
        return teamItemService;
    }

    public void resetEditUnRegOtherMemberService() {
        Logger.logMessage("RequestManager", "resetEditUnRegOtherMemberService()");
        editUnRegOtherMemberService = null;
    }

    public void resetPostTeamLevelSettingsService() {
        Logger.logMessage("RequestManager", "resetPostTeamLevelSettingsService()");
        postTeamLevelSettingsService = null;
    }

    public AdsFreeSubscriptionApi getAdsFreeSubscriptionService(Context context) {
        Logger.logMessage("RequestManager", "getAdsFreeSubscriptionService()");
        if (adsFreeSubscriptionService == null) {
            Logger.logMessage("RequestManager", "getAdsFreeSubscriptionService(): Create New");
            adsFreeSubscriptionService = getRestAdapter2(context).create(AdsFreeSubscriptionApi.class);
        }
        return adsFreeSubscriptionService;
    }

    public MarkScheduleAttendanceApi getMarkScheduleAttendanceService(Context context) {
        Logger.logMessage("RequestManager", "getMarkScheduleAttendanceService()");
        if (markScheduleAttendanceService == null) {
            Logger.logMessage("RequestManager", "getMarkScheduleAttendanceService(): Create New");
            markScheduleAttendanceService = getRestAdapter2(context).create(MarkScheduleAttendanceApi.class);
        }
        return markScheduleAttendanceService;
    }

    public TeamLevelSettingsApi getTeamLevelSettingsService(Context context) {
        Logger.logMessage("RequestManager", "getTeamLevelSettingsService()");
        if (teamLevelSettingsService == null) {
            Logger.logMessage("RequestManager", "getTeamLevelSettingsService() create new ");
            teamLevelSettingsService = getRestAdapter2(context).create(TeamLevelSettingsApi.class);
        }
        return teamLevelSettingsService;
    }

    public void resetEventReminderService() {
        Logger.logMessage("RequestManager", "resetEventReminderService()");
        eventReminderService = null;
    }

    public void resetPromoMessageService() {
        Logger.logMessage("RequestManager", "resetPromoMessageService()");
        promoMessageService = null;
    }

    public AppPropertiesApi getAppPropertiesService(Context context) {
        Logger.logMessage("RequestManager", "getAppPropertiesService()");
        if (appPropertiesService == null) {
            Logger.logMessage("RequestManager", "getAppPropertiesService(): Create New");
            appPropertiesService = getRestAdapter2(context).create(AppPropertiesApi.class);
        }
        return appPropertiesService;
    }

    public MarkScheduleAttendanceStatusApi getMarkScheduleAttendanceStatusService(Context context) {
        Logger.logMessage("RequestManager", "getMarkScheduleAttendanceStatusService()");
        if (markScheduleAttendanceStatusService == null) {
            Logger.logMessage("RequestManager", "getMarkScheduleAttendanceStatusService(): Create New");
            markScheduleAttendanceStatusService = getRestAdapter2(context).create(MarkScheduleAttendanceStatusApi.class);
        }
        return markScheduleAttendanceStatusService;
    }

    public TeamListApi getTeamListService2(Context context) {
        Logger.logMessage("RequestManager", "getTeamListService()");
        if (teamListService == null) {
            Logger.logMessage("RequestManager", "getTeamListService(): Create New");
            teamListService = getRestAdapter2(context).create(TeamListApi.class);
        }
        return teamListService;
    }

    public void resetFavoriteService() {
        Logger.logMessage("RequestManager", "resetFavoriteService()");
        favoriteService = null;
    }

    public void resetRemoveCoachService() {
        Logger.logMessage("RequestManager", "resetRemoveCoachService()");
        removeCoachService = null;
    }

    public AppUpdatesApi getAppUpdateCheckService2(Context context) {
        Logger.logMessage("RequestManager", "getAppUpdateCheckService()");
        if (appUpdateCheckService == null) {
            Logger.logMessage("RequestManager", "getAppUpdateCheckService() create new ");
            appUpdateCheckService = getRestAdapter2(context).create(AppUpdatesApi.class);
        }
        return appUpdateCheckService;
    }

    public MatchTypeApi getMatchTypeService2(Context context) {
        Logger.logMessage("RequestManager", "getMatchTypeService()");
        if (matchTypeService == null) {
            Logger.logMessage("RequestManager", "getMatchTypeService(): Create New");
            matchTypeService = getRestAdapter2(context).create(MatchTypeApi.class);
        }
        return matchTypeService;
    }

    public TeamMsgDetailListApi getTeamMsgDetailListService(Context context) {
        Logger.logMessage("RequestManager", "getTeamMsgDetailListService()");
        if (teamMsgDetailListService == null) {
            Logger.logMessage("RequestManager", "getTeamMsgDetailListService(): Create New");
            teamMsgDetailListService = getRestAdapter2(context).create(TeamMsgDetailListApi.class);
        }
        return teamMsgDetailListService;
    }

    public void resetFeedbackService2() {
        Logger.logMessage("RequestManager", "resetFeedbackService()");
        feedbackService = null;
    }

    public void resetRemoveMemberService() {
        Logger.logMessage("RequestManager", "resetRemoveMemberService()");
        removeMemberService = null;
    }

    public AssignAdminToMessagingGroupApi getAssignAdminToMessagingGroupService(Context context) {
        Logger.logMessage("RequestManager", "getAssignAdminToMessagingGroupService");
        if (assignAdminToMessagingGroupService == null) {
            Logger.logMessage("RequestManager", "getAssignAdminToMessagingGroupService: create new");
            assignAdminToMessagingGroupService = getRestAdapter2(context).create(AssignAdminToMessagingGroupApi.class);
        }
        return assignAdminToMessagingGroupService;
    }
}
