/*
 * Gives the app one way to reach its HTTP API: one shared RequestManager builds a single
 * OkHttp-backed Retrofit on first use and turns the many nested route interfaces into proxies when
 * they are first asked for. Each route interface maps Java calls onto paths, query keys, form
 * fields, multipart parts or JSON bodies. Many interfaces only extend another one, so several
 * getters hand out proxies for the same routes under different names and cached fields. Every
 * request passes a host-rewriting interceptor and then a header interceptor that adds session,
 * device, platform and locale headers and may apply a one-shot Content-Type. String bodies go
 * through a plain-text converter and everything else through Gson, whose adapter factory hands
 * each JSON object it reads to the current activity on the UI thread.
 */
package com.brirorix.instateam.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.AddMultiTeamItemsRequest;
import com.brirorix.instateam.model.AddSaleItemRequest;
import com.brirorix.instateam.model.AddSignupItemResponse;
import com.brirorix.instateam.model.AdsOnOffResponse;
import com.brirorix.instateam.model.AdsSettingsRequest;
import com.brirorix.instateam.model.AllSponsorResponse;
import com.brirorix.instateam.model.AppPropertyResponse;
import com.brirorix.instateam.model.AppVersionCheckResponse;
import com.brirorix.instateam.model.Attendance;
import com.brirorix.instateam.model.BlockedMembersResponse;
import com.brirorix.instateam.model.CalculateFeeSaleItemRequest;
import com.brirorix.instateam.model.CalculateFeeSaleItemResponse;
import com.brirorix.instateam.model.CarPoolListResponse;
import com.brirorix.instateam.model.CardAddResponse;
import com.brirorix.instateam.model.ChatGroupResponse;
import com.brirorix.instateam.model.CheckInRequest;
import com.brirorix.instateam.model.CoachDetail;
import com.brirorix.instateam.model.CommentListResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ContactMembers;
import com.brirorix.instateam.model.CreateChatGroupResponse;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.model.CreateEventResponse;
import com.brirorix.instateam.model.CreateTeamResponse;
import com.brirorix.instateam.model.CreateVenueResponse;
import com.brirorix.instateam.model.CustomParamListResponse;
import com.brirorix.instateam.model.DeleteLiveMessage;
import com.brirorix.instateam.model.DeleteMemberFromTeamResponse;
import com.brirorix.instateam.model.DeleteMemberList;
import com.brirorix.instateam.model.DeleteMessagesRequest;
import com.brirorix.instateam.model.DeleteScheduleResponse;
import com.brirorix.instateam.model.DonateRequestModel;
import com.brirorix.instateam.model.DonationFeeResponse;
import com.brirorix.instateam.model.DonationPaySuccessResponse;
import com.brirorix.instateam.model.EventReminderListResponse;
import com.brirorix.instateam.model.EventReminderResponse;
import com.brirorix.instateam.model.FeedbackTypeListResponse;
import com.brirorix.instateam.model.Fundraiser;
import com.brirorix.instateam.model.FundraiserCreateResponse;
import com.brirorix.instateam.model.FundraiserDocsRequest;
import com.brirorix.instateam.model.FundraiserGetResponse;
import com.brirorix.instateam.model.FundraiserImagesRequest;
import com.brirorix.instateam.model.FundraiserListResponse;
import com.brirorix.instateam.model.FundraiserWebLinksRequest;
import com.brirorix.instateam.model.GuestListResponse;
import com.brirorix.instateam.model.InHouseCustomAdResponse;
import com.brirorix.instateam.model.InboxMessageResponse;
import com.brirorix.instateam.model.InterstitialAdsResponse;
import com.brirorix.instateam.model.ItemCategoryResponse;
import com.brirorix.instateam.model.ItemPriceDetailResponse;
import com.brirorix.instateam.model.ItemsToSignupResponse;
import com.brirorix.instateam.model.LiveScheduleDetailResponse;
import com.brirorix.instateam.model.LiveScheduleListResponse;
import com.brirorix.instateam.model.ManagerListResponse;
import com.brirorix.instateam.model.MatchPeriodResponse;
import com.brirorix.instateam.model.MatchTypeResponse;
import com.brirorix.instateam.model.MemberDetail;
import com.brirorix.instateam.model.MemberDetailResponse;
import com.brirorix.instateam.model.MemberMessageStatusResponse;
import com.brirorix.instateam.model.MemberSubscriptionDetailResponse;
import com.brirorix.instateam.model.MemberSubscriptionListResponse;
import com.brirorix.instateam.model.MemberVolunteerHoursResponse;
import com.brirorix.instateam.model.MessageRequest;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.MyOffersListResponse;
import com.brirorix.instateam.model.NonSignupPersonResponse;
import com.brirorix.instateam.model.NotificationDetailResponse;
import com.brirorix.instateam.model.OfferSignupSuccessResponse;
import com.brirorix.instateam.model.OpponentTeamNameResponse;
import com.brirorix.instateam.model.OrganizationInfoResponse;
import com.brirorix.instateam.model.OrganizationNamesResponse;
import com.brirorix.instateam.model.OtherMemberDetail;
import com.brirorix.instateam.model.PaidMemberListResponse;
import com.brirorix.instateam.model.ParentAttendanceResponse;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.PastWinnersListResponse;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.PayPalEventConnectRequest;
import com.brirorix.instateam.model.PayPalExecuteRequest;
import com.brirorix.instateam.model.PayPalTeamConnectRequest;
import com.brirorix.instateam.model.PaymentAccountsResponse;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.PaymentHistoryResponse;
import com.brirorix.instateam.model.PaymentMethodResponse;
import com.brirorix.instateam.model.PaymentReminderListResponse;
import com.brirorix.instateam.model.PaymentReminderResponse;
import com.brirorix.instateam.model.PaymentSuccessResponse;
import com.brirorix.instateam.model.PendingJoinRequestResponse;
import com.brirorix.instateam.model.PendingRequestCountResponse;
import com.brirorix.instateam.model.PersonStatusResponse;
import com.brirorix.instateam.model.PostDetailResponse;
import com.brirorix.instateam.model.PostEditRequest;
import com.brirorix.instateam.model.PostFilterMembersResponse;
import com.brirorix.instateam.model.ProfileResponse;
import com.brirorix.instateam.model.PromoMsgResponse;
import com.brirorix.instateam.model.RecentNotificationsResponse;
import com.brirorix.instateam.model.RequestManagerHolder;
import com.brirorix.instateam.model.RequestMemberHolder;
import com.brirorix.instateam.model.SaleItemListResponse;
import com.brirorix.instateam.model.SaleItemModel;
import com.brirorix.instateam.model.SalesPaymentSuccessResponse;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.ScheduleRuleResponse;
import com.brirorix.instateam.model.SearchMemberResponse;
import com.brirorix.instateam.model.SearchVenueResponse;
import com.brirorix.instateam.model.SendMessageInConversationResponse;
import com.brirorix.instateam.model.SendTicketRequest;
import com.brirorix.instateam.model.SignupItemListResponse;
import com.brirorix.instateam.model.SocialTabListResponse;
import com.brirorix.instateam.model.SponsoredOffersResponse;
import com.brirorix.instateam.model.StripeLinkResponse;
import com.brirorix.instateam.model.StripeLinkWithEventResponse;
import com.brirorix.instateam.model.SubscriptionCreate;
import com.brirorix.instateam.model.SubscriptionDetailResponse;
import com.brirorix.instateam.model.SubscriptionFrequencyListResponse;
import com.brirorix.instateam.model.SubscriptionPaymentReminder;
import com.brirorix.instateam.model.SubscriptionResponse;
import com.brirorix.instateam.model.SupportersListResponse;
import com.brirorix.instateam.model.SurveyDetailResponse;
import com.brirorix.instateam.model.TeamAccountConnectResponse;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.TeamDocDeleteIds;
import com.brirorix.instateam.model.TeamDocumentResponse;
import com.brirorix.instateam.model.TeamInformation;
import com.brirorix.instateam.model.TeamItemListResponse;
import com.brirorix.instateam.model.TeamItemRequest;
import com.brirorix.instateam.model.TeamItemResponse;
import com.brirorix.instateam.model.TeamJoinResponse;
import com.brirorix.instateam.model.TeamLevelSettingsResponse;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.model.TeamMessageModel;
import com.brirorix.instateam.model.TeamMsgDetailListResponse;
import com.brirorix.instateam.model.TeamMsgFlagListResponse;
import com.brirorix.instateam.model.TeamMsgRepliesListResponse;
import com.brirorix.instateam.model.TeamSignupItemChangeList;
import com.brirorix.instateam.model.TeamSignupItemListResponse;
import com.brirorix.instateam.model.TeamSubscriptionListResponse;
import com.brirorix.instateam.model.TeamSurveyResponse;
import com.brirorix.instateam.model.TeamTrackItemDetailResponse;
import com.brirorix.instateam.model.TeamTrackItemJson;
import com.brirorix.instateam.model.TeamTrackItemListResponse;
import com.brirorix.instateam.model.TeamTypeResponse;
import com.brirorix.instateam.model.TentativeInvoiceResponse;
import com.brirorix.instateam.model.TicketBuyFeeResponse;
import com.brirorix.instateam.model.TicketDetailResponse;
import com.brirorix.instateam.model.TimezoneListResponse;
import com.brirorix.instateam.model.TrackItemCategoryListResponse;
import com.brirorix.instateam.model.TrackItemListPostRequest;
import com.brirorix.instateam.model.UnlinkedPlayerListResponse;
import com.brirorix.instateam.model.UserLocationResponse;
import com.brirorix.instateam.model.UserProfileResponse;
import com.brirorix.instateam.model.post.BuyTicketRequestModel;
import com.brirorix.instateam.model.post.PostBulkAttendance;
import com.brirorix.instateam.model.post.PostComment;
import com.brirorix.instateam.model.post.RequestPaymentCategory;
import com.brirorix.instateam.model.post.RequestPaymentItemMethod;
import com.brirorix.instateam.model.post.RequestStripeLink;
import com.brirorix.instateam.model.post.RequestStripeLinkWithEvent;
import com.brirorix.instateam.model.post.SurveyDetail;
import com.brirorix.instateam.model.post.SurveyQuestionDelete;
import com.brirorix.instateam.model.post.TeamSurvey;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AppFlavor;
import com.brirorix.instateam.util.UiUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

// Singleton that lazily creates and caches the Retrofit service interfaces.
/**
 * Holds one lazily built Retrofit and a lazily created proxy per service interface. Each getter
 * builds its proxy once from that shared Retrofit and then returns the same instance. The reset
 * methods null a field so that the next matching getter creates a fresh proxy. The Retrofit itself
 * is dropped only by resetRestAdapter.
 */
public class RequestManager {


    /**
     * Feedback routes grouped with one team lookup. postFeedback and sendFeedback build the same
     * request, a JSON POST to /feedback, so callers can use either. viewTeam sends the same GET
     * /team/view/v2 as TeamDetailCache.getTeamDetails, with teamId and code as query keys; a null
     * code leaves that key off the URL.
     */
    public interface FeedbackService {
        @GET("/feedback/types")
        Call<FeedbackTypeListResponse> getFeedbackTypes();

        /**
         * The HashMap is written by Gson, because the plain-text factory only claims String. A map
         * with entries type=2 and text=hi goes out as a JSON object with those two keys. Because
         * the Gson instance uses serializeNulls, an entry with a null value is written as null
         * rather than dropped.
         */
        @POST("/feedback")
        Call<CommonResponse> postFeedback(@Body HashMap<String, String> feedback);

        @POST("/feedback")
        Call<CommonResponse> sendFeedback(@Body HashMap<String, String> params);

        @GET("/team/view/v2")
        Call<TeamDetailResponse> viewTeam(@Query("teamId") String teamId, @Query("code") String code);
    }

    public interface TfaService {
        /**
         * entityName fills the path segment with path encoding, so a value that contains a slash
         * is sent as %2F and stays one segment. The long timestamp becomes decimal text in its
         * header, so 12345 is sent as the characters 12345. The body map of string lists becomes a
         * JSON object whose values are arrays.
         */
        @PUT("/tfa/{entityName}/enable")
        Call<CommonResponse> enableTfa(@Header("timestamp") long timestamp, @Header("signature") String signature,
                @Path("entityName") String entityName, @Body HashMap<String, ArrayList<String>> body);

        @POST
        Call<CommonResponse> postToUrl(@Header("Authorization") String authorization, @Url String url);

        @PUT("/tfa/{entityName}/disable")
        Call<CommonResponse> disableTfa(@Header("timestamp") long timestamp, @Header("signature") String signature,
                @Path("entityName") String entityName, @Body HashMap<String, ArrayList<String>> body);

        /**
         * Builds the same request as postToUrl: a POST to the caller's URL with an empty body and
         * an optional Authorization header.
         */
        @retrofit2.http.POST
        retrofit2.Call<CommonResponse> submitTwoFactorAuthCode(
                @retrofit2.http.Header("Authorization") String authorization,
                @retrofit2.http.Url String url);

        /**
         * Same route, headers and JSON body as enableTfa, so either method can be called.
         */
        @retrofit2.http.PUT("/tfa/{entityName}/enable")
        retrofit2.Call<CommonResponse> enableTwoFactorAuth(
                @retrofit2.http.Header("timestamp") long timestamp,
                @retrofit2.http.Header("signature") String signature,
                @retrofit2.http.Path("entityName") String entityName,
                @retrofit2.http.Body HashMap<String, ArrayList<String>> request);

        /**
         * Same request as disableTfa: PUT /tfa/{entityName}/disable with timestamp and signature
         * headers and a JSON map of string lists.
         */
        @retrofit2.http.PUT("/tfa/{entityName}/disable")
        retrofit2.Call<CommonResponse> disableTwoFactorAuth(
                @retrofit2.http.Header("timestamp") long timestamp,
                @retrofit2.http.Header("signature") String signature,
                @retrofit2.http.Path("entityName") String entityName,
                @retrofit2.http.Body HashMap<String, ArrayList<String>> request);
    }

    /**
     * Reads the favorites list only; adding and removing a favorite go through FavoriteService.
     */
    public interface FavoriteScheduleListService {
        @GET("/team/schedule/favs/list")
        Call<ScheduleListResponse> getFavorites();
    }

    public interface OrganizationInfoService {
        @FormUrlEncoded
        @POST("/team/apply/orginfo")
        Call<CommonResponse> saveOrganizationInfo(@FieldMap Map<String, String> params);

        @GET("/team/orginfo")
        Call<OrganizationInfoResponse> getOrganizationInfo(@Query("teamId") String teamId);
    }

    /**
     * Each argument is one form field, so a list of team ids must be joined into a single string
     * by the caller. A null argument leaves that field out of the body.
     */
    public interface ScheduleRuleCheckService {
        @FormUrlEncoded
        @POST("/team/schedule/rule/check")
        Call<ScheduleRuleResponse> checkScheduleRule(@Field("teamIds") String teamIds,
                @Field("eventType") String eventType, @Field("opponentTeamName") String opponentTeamName);
    }

    /**
     * Same form POST as ScheduleCancelApi and ScheduleRepository; getCancelScheduleService returns
     * ScheduleCancelApi, not this interface.
     */
    public interface CancelScheduleService {
        @FormUrlEncoded
        @POST("/team/schedule/cancel")
        Call<CommonResponse> cancelSchedule(@Field("scheduleId") String scheduleId);
    }

    /**
     * type is a primitive int, so it is always on the URL; passing 0 gives type=0.
     */
    public interface RecentNotificationListService {
        @GET("/account/notifications")
        Call<RecentNotificationsResponse> getRecentNotifications(@Query("type") int type);
    }

    public interface NotificationDetailService {
        @GET("/account/notification/details")
        Call<NotificationDetailResponse> getNotificationDetail(@Query("id") String id);
    }

    /**
     * deleteEventName and deleteScheduleName send the identical form POST with one scheduleNameId
     * field.
     */
    public interface DeleteEventNameService {
        @FormUrlEncoded
        @POST("/team/schedule/name/delete")
        Call<CommonResponse> deleteEventName(@Field("scheduleNameId") String scheduleNameId);

        @FormUrlEncoded
        @POST("/team/schedule/name/delete")
        Call<CommonResponse> deleteScheduleName(@Field("scheduleNameId") String scheduleNameId);
    }

    public interface RemoveParentService {
        @FormUrlEncoded
        @POST("/team/parent/delete")
        Call<CommonResponse> removeParent(@FieldMap Map<String, String> params);
    }

    /**
     * action is a primitive boolean and is written into the form as the text true or false. A null
     * requestId leaves that field out, and only action is sent.
     */
    public interface JoinRequestActionService {
        @FormUrlEncoded
        @POST("/team/join/accept")
        Call<CommonResponse> respondToJoinRequest(@Field("action") boolean action, @Field("requestId") String requestId);
    }

    public interface PendingJoinRequestListService {
        @GET("/team/join/list")
        Call<PendingJoinRequestResponse> getPendingJoinRequests();
    }

    /**
     * A POST with no parameters, so Retrofit sends an empty body; the request carries only the
     * headers the interceptors add.
     */
    public interface UserLogoutService {
        @POST("/account/logout")
        Call<CommonResponse> buildCall();
    }

    public interface SetUserLocationService {
        @FormUrlEncoded
        @POST("/account/location")
        Call<CommonResponse> setUserLocation(@FieldMap Map<String, String> params);
    }

    public interface UserLocationService {
        @GET("/account/location")
        Call<UserLocationResponse> getLocation();
    }

    /**
     * assign is a primitive boolean, so the form always holds teamId, memberId and assign=true or
     * assign=false; a null id drops only that field.
     */
    public interface SetAdminPrivilegeService {
        @FormUrlEncoded
        @POST("/team/assign/admin")
        Call<CommonResponse> setAdminPrivilege(@Field("teamId") String teamId, @Field("memberId") String memberId,
                @Field("assign") boolean assign);
    }

    /**
     * forceDelete is a primitive boolean and is sent with every call, false included.
     */
    public interface DeleteTeamService {
        @FormUrlEncoded
        @POST("/team/delete")
        Call<CommonResponse> deleteTeam(@Field("teamId") String teamId, @Field("forceDelete") boolean forceDelete);
    }
    /**
     * Set on the first getInstance call and never replaced, so the cached proxies and the shared
     * Retrofit below live as long as the process.
     */
    private static RequestManager instance;
    private DeleteTeamService deleteTeamService;
    private PaymentService paymentService;
    private SubscriptionApi subscriptionService;
    private DeleteEventNameService deleteEventNameService;
    private TfaService tfaService;
    private SetAdminPrivilegeApi setAdminPrivilegeService;
    private NotificationDetailService notificationDetailService;
    private FeedbackService feedbackService;
    private LocationApi userLocationService;
    private RecentNotificationListService recentNotificationListService;
    private SetUserLocationService setUserLocationService;
    private ScheduleCancelApi cancelScheduleService;
    private UserLogoutService userLogoutService;
    private ScheduleRuleApi scheduleRuleCheckService;
    private PendingJoinRequestListService pendingJoinRequestListService;
    private OrganizationInfoApi organizationInfoService;
    private JoinRequestActionService joinRequestActionService;
    private UserProfileService userProfileService;
    private FavoriteScheduleListService favoriteScheduleListService;
    private RemoveParentService removeParentService;
    private AddParentApi addParentService;
    private ChatMessageApi sendWallMessageService;
    private InboxItemListService inboxItemListService;
    private AddMembersApi addMembersService;
    private RemoveMemberService removeMemberService;
    private SignupMemberApi signupMemberService;
    private RemoveCoachService removeCoachService;
    private MessagePostApi sendMessageService;
    private RemovePlayerService removePlayerService;
    private RemoveOtherMemberService removeOtherMemberService;
    private DeleteMessageConversationService deleteMessageConversationService;
    private CreateVenueApi createVenueService;
    private DeleteVenueService deleteVenueService;
    private ScheduleTypeApi scheduleTypeApi;
    private PendingRequestCountService pendingRequestCountService;
    private PromoMessageService promoMessageService;
    private DeleteOpponentTeamNameService deleteOpponentTeamNameService;
    private MemberDetailService memberDetailService;
    private AttendApi attendanceService;
    private SponsorStoreApi sponsorStoreService;
    private SignedUpOffersApi signedUpOffersService;
    /**
     * The Retrofit every getter builds from. getRestAdapter fills it on demand and
     * resetRestAdapter clears it. A proxy keeps the Retrofit it was created from, so clearing this
     * field leaves proxies already cached unchanged.
     */
    private Retrofit retrofit;
    private EventService forgotPasswordService;
    private EventService eventService;
    private UploadFileService uploadFileService;
    private InterstitialAdsApi interstitialAdsApi;
    private ChatGroupDetailsApi chatGroupDetailsApi;
    private AdsFlagApi adsFlagService;
    private BannerAdsApi inHouseCustomAdsService;
    private DeleteMessagingGroupService deleteMessagingGroupService;
    private TeamDocApi teamDocService;
    private UserLoginService userLoginService;
    private VolunteerHoursService volunteerHoursService;
    private ChatGroupAdminRemoveApi revokeAdminToMessagingGroupService;
    private DeleteLiveConversationService deleteLiveConversationService;
    private ChatGroupMemberRemoveApi chatGroupMemberRemoveApi;
    private TeamDetailCache teamDetailService;
    private DeleteMemberAttachmentService deleteMemberAttachmentService;
    private DocumentService documentService;
    private ChatGroupUpdateApi chatGroupUpdateApi;
    private SurveyApi surveyService;
    private PaymentHistoryService paymentHistoryService;
    private PaymentMethodService paymentMethodService;
    private ScheduleListService scheduleListService;
    private AddExistingPlayerApi addExistingPlayerService;
    private SignupItemApi signupItemService;
    private CreateScheduleApi createScheduleService;
    private TeamLevelSettingsApi teamLevelSettingsService;
    private PostTeamLevelSettingsService postTeamLevelSettingsService;
    private AddOtherMemberApi addOtherMemberService;
    private DeleteScheduleService deleteScheduleService;
    private AddCoachApi addCoachService;
    private AttachmentService attachmentService;
    private EditUnRegCoachService editUnRegCoachService;
    private ViewScheduleService viewScheduleService;
    private EditUnRegOtherMemberService editUnRegOtherMemberService;
    private OpponentDefaultsApi opponentTeamNameService;
    private ScheduleReminderApi scheduleReminderApi;
    private AddPlayerApi addPlayerService;
    private TeamListApi teamListService;
    private ChatRepository socialApiService;
    private boolean flag = false;
    /**
     * Content-Type used for the next request while contentTypeOverridden is true. The interceptor
     * applies it once and then sets it back to application/json. It is read and written only under
     * the RequestManager monitor, together with the flag.
     */
    private String contentType = "application/json";

    /**
     * Private so that the only instance comes from getInstance.
     */
    private RequestManager() {}

    /**
     * The first call creates the instance and each later call returns that same object; the field
     * is not cleared anywhere.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Every getter in this class follows the same pattern. It builds the service from
     * getRestAdapter(context) only while its field is null, then hands back that same object
     * until a matching reset clears the field.
     */
    public DeleteEventNameService getDeleteEventNameService(Context context) {
        Logger.d("RequestManager", "getDeleteEventNameService()");
        if (deleteEventNameService == null) {
            Logger.d("RequestManager", "getDeleteEventNameService() create new ");
            // DeleteEventNameService has two methods, and both post one scheduleNameId form field
            // to /team/schedule/name/delete.
            deleteEventNameService = getRestAdapter(context).create(DeleteEventNameService.class);
        }
        return deleteEventNameService;
    }

    /**
     * PaymentHistoryService adds nothing to PaymentHistoryApi: a parameterless GET
     * /payment/history that reads a PaymentHistoryResponse.
     */
    public PaymentHistoryService getPaymentHistoryService(Context context) {
        Logger.d("RequestManager", "getPaymentHistoryService()");
        if (paymentHistoryService == null) {
            Logger.d("RequestManager", "getPaymentHistoryService() create new ");
            // getRestAdapter runs only on this first-call path.
            paymentHistoryService = getRestAdapter(context).create(PaymentHistoryService.class);
        }
        return paymentHistoryService;
    }

    public UploadFileService getUploadFileService(Context context) {
        Logger.d("RequestManager", "getUploadFileService()");
        if (uploadFileService == null) {
            Logger.d("RequestManager", "getUploadFileService(): Create New");
            uploadFileService = getRestAdapter(context).create(UploadFileService.class);
        }
        return uploadFileService;
    }

    /**
     * Clears the ChatGroupAdminRemoveApi proxy that getRevokeAdminToMessagingGroupService caches.
     */
    public void resetGetRevokeAdminToMessagingGroupService() {
        Logger.d("RequestManager", "resetGetRevokeAdminToMessagingGroupService");
        revokeAdminToMessagingGroupService = null;
    }

    /**
     * Clears the MessagePostApi proxy returned by sendMessage(Context); the next sendMessage call
     * builds a new one.
     */
    public void resetSendMessageService() {
        Logger.d("RequestManager", "resetSendMessage()");
        sendMessageService = null;
    }

    /**
     * Returns ScheduleTypeApi, whose two methods post the same teamId and customType form to
     * /team/schedule/type/delete. resetDeleteEventTypeService clears this same scheduleTypeApi
     * field.
     */
    public ScheduleTypeApi getDeleteEventTypeService(Context context) {
        Logger.d("RequestManager", "getDeleteEventTypeService()");
        if (scheduleTypeApi == null) {
            Logger.d("RequestManager", "getDeleteEventTypeService() create new ");
            scheduleTypeApi = getRestAdapter(context).create(ScheduleTypeApi.class);
        }
        return scheduleTypeApi;
    }

    /**
     * PaymentMethodService posts a RequestPaymentItemMethod as a JSON body to
     * /team/payment/methods/v2 and reads a PaymentMethodResponse; lookups on this route use POST.
     */
    public PaymentMethodService getPaymentMethodService(Context context) {
        Logger.d("RequestManager", "getPaymentMethodService()");
        if (paymentMethodService == null) {
            Logger.d("RequestManager", "getPaymentMethodService(): Create New");
            paymentMethodService = getRestAdapter(context).create(PaymentMethodService.class);
        }
        return paymentMethodService;
    }

    /**
     * UserLoginService inherits one form POST to /account/login. The header interceptor adds token
     * and session only when the stored values are non-empty, so a login made without them sends
     * neither header.
     */
    public UserLoginService getUserLoginService(Context context) {
        Logger.d("RequestManager", "getUserLoginService()");
        if (userLoginService == null) {
            Logger.d("RequestManager", "getUserLoginService() create new ");
            userLoginService = getRestAdapter(context).create(UserLoginService.class);
        }
        return userLoginService;
    }

    /**
     * Clears getScheduleDetailsService, the LiveService field that getGetScheduleDetailsService
     * fills.
     */
    public void resetScheduleDetailsService() {
        Logger.d("RequestManager", "resetGetScheduleDetailsService()");
        getScheduleDetailsService = null;
    }

    /**
     * Clears customParamsApi, the CustomParamsService proxy behind getSendMessagePaidEventService.
     */
    public void resetSendMessagePaidEventService() {
        Logger.d("RequestManager", "resetSendMessagePaidEventService()");
        customParamsApi = null;
    }

    /**
     * The inherited ConversationDeleteApi overloads deleteConversation. A DeleteLiveMessage
     * argument posts JSON to team/schedule/conv/delete, and two strings post a messageId and mcId
     * form to /message/conversation/delete. The argument types decide the route at compile time.
     */
    public DeleteLiveConversationService getDeleteLiveConversationService(Context context) {
        Logger.d("RequestManager", "getDeleteLiveConversationService()");
        if (deleteLiveConversationService == null) {
            Logger.d("RequestManager", "getDeleteLiveConversationService(): Create New");
            deleteLiveConversationService = getRestAdapter(context).create(DeleteLiveConversationService.class);
        }
        return deleteLiveConversationService;
    }

    /**
     * Returns PaymentService, which joins PaymentApi, TeamService and VenueSearchService to its
     * own payment-item routes. getTeamService builds another proxy of the same interface into
     * messageApi; the two caches are separate and are reset by different methods.
     */
    public PaymentService getPaymentService(Context context) {
        Logger.d("RequestManager", "getPaymentService()");
        if (paymentService == null) {
            Logger.d("RequestManager", "getPaymentService() create new ");
            paymentService = getRestAdapter(context).create(PaymentService.class);
        }
        return paymentService;
    }

    /**
     * UserLogoutService has one call: an empty-bodied POST to /account/logout.
     */
    public UserLogoutService getUserLogoutService(Context context) {
        Logger.d("RequestManager", "getUserLogoutService()");
        if (userLogoutService == null) {
            Logger.d("RequestManager", "getUserLogoutService() create new ");
            userLogoutService = getRestAdapter(context).create(UserLogoutService.class);
        }
        return userLogoutService;
    }

    /**
     * Clears chatGroupService, the field getGetScheduleSignupItemsService fills.
     */
    public void resetScheduleSignupItemsService() {
        Logger.d("RequestManager", "resetGetScheduleSignupItemsService()");
        chatGroupService = null;
    }

    /**
     * Clears the ChatMessageApi proxy that sendWallMessageService(Context) caches.
     */
    public void resetSendWallMessageService() {
        Logger.d("RequestManager", "resetSendWallMessageService()");
        sendWallMessageService = null;
    }

    /**
     * The DELETE carries teamId, memberId and attachments as query parameters with no body.
     * attachments is one string, so several names must be joined by the caller; a null argument
     * leaves its key off.
     */
    public DeleteMemberAttachmentService getDeleteMemberAttachmentService(Context context) {
        Logger.d("RequestManager", "getDeleteMemberAttachmentService()");
        if (deleteMemberAttachmentService == null) {
            Logger.d("RequestManager", "getDeleteMemberAttachmentService(): Create New");
            deleteMemberAttachmentService = getRestAdapter(context).create(DeleteMemberAttachmentService.class);
        }
        return deleteMemberAttachmentService;
    }

    /**
     * PendingRequestCountService inherits a single GET /team/join/list/count with no parameters.
     */
    public PendingRequestCountService getGetPendingRequestCountService(Context context) {
        Logger.d("RequestManager", "getGetPendingRequestCountService()");
        if (pendingRequestCountService == null) {
            Logger.d("RequestManager", "getGetPendingRequestCountService() create new ");
            pendingRequestCountService = getRestAdapter(context).create(PendingRequestCountService.class);
        }
        return pendingRequestCountService;
    }

    /**
     * UserProfileService inherits AccountProfileApi. There, updateProfile with a map only sends a
     * form, and updateProfile with a map plus a part sends multipart. updateProfileWithImage
     * builds the same multipart request as the two-argument updateProfile.
     */
    public UserProfileService getUserProfileService(Context context) {
        Logger.d("RequestManager", "getUserProfileService()");
        if (userProfileService == null) {
            Logger.d("RequestManager", "getUserProfileService() create new ");
            userProfileService = getRestAdapter(context).create(UserProfileService.class);
        }
        return userProfileService;
    }

    /**
     * Clears sponsorFeedApi, the SponsorFeedApi proxy from getSponsoredOffersApi.
     */
    public void resetSponsoredOffersApi() {
        Logger.d("RequestManager", "resetGetSponsoredOffersService()");
        sponsorFeedApi = null;
    }

    public void resetSetAdminPrivilegeService() {
        Logger.d("RequestManager", "resetSetAdminPrivilegeService()");
        setAdminPrivilegeService = null;
    }

    /**
     * MessageConversationDeleteApi posts messageId and mcId as form fields to
     * /message/conversation/delete. The two-string overload on DeleteLiveConversationService
     * reaches the same route.
     */
    public DeleteMessageConversationService getDeleteMessageConversationService(Context context) {
        Logger.d("RequestManager", "getDeleteMessageConversationService()");
        if (deleteMessageConversationService == null) {
            Logger.d("RequestManager", "getDeleteMessageConversationService(): Create New");
            deleteMessageConversationService = getRestAdapter(context).create(DeleteMessageConversationService.class);
        }
        return deleteMessageConversationService;
    }

    /**
     * PostTeamLevelSettingsService posts member settings and follower settings as form maps to two
     * separate update routes. Reading the settings goes through getTeamLevelSettingsService.
     */
    public PostTeamLevelSettingsService getPostTeamLevelSettingsService(Context context) {
        Logger.d("RequestManager", "getPostTeamLevelSettingsService()");
        if (postTeamLevelSettingsService == null) {
            Logger.d("RequestManager", "getPostTeamLevelSettingsService() create new ");
            postTeamLevelSettingsService = getRestAdapter(context).create(PostTeamLevelSettingsService.class);
        }
        return postTeamLevelSettingsService;
    }

    /**
     * ViewScheduleService inherits ScheduleGuestApi: the schedule view, guest list, guest add and
     * remove, and refreshment add and remove.
     */
    public ViewScheduleService getViewScheduleService(Context context) {
        Logger.d("RequestManager", "getViewScheduleService()");
        if (viewScheduleService == null) {
            Logger.d("RequestManager", "getViewScheduleService(): Create New");
            viewScheduleService = getRestAdapter(context).create(ViewScheduleService.class);
        }
        return viewScheduleService;
    }

    /**
     * Clears teamLevelSettingsService, the field getTeamLevelSettingsService fills.
     */
    public void resetGetTeamLevelSettingsService() {
        Logger.d("RequestManager", "resetGetTeamLevelSettingsService()");
        teamLevelSettingsService = null;
    }

    public void resetSignedUpOffersService() {
        Logger.d("RequestManager", "resetSignedUpOffersService()");
        signedUpOffersService = null;
    }

    /**
     * ChatGroupDeleteApi posts a single groupId form field to /message/group/delete.
     */
    public DeleteMessagingGroupService getDeleteMessagingGroupService(Context context) {
        Logger.d("RequestManager", "getDeleteMessagingGroupService");
        if (deleteMessagingGroupService == null) {
            Logger.d("RequestManager", "getDeleteMessagingGroupService: create new");
            deleteMessagingGroupService = getRestAdapter(context).create(DeleteMessagingGroupService.class);
        }
        return deleteMessagingGroupService;
    }

    /**
     * Cached in promoMessageService. The method name differs from the field, and
     * resetPromoMessageApi clears it.
     */
    public PromoMessageService getPromoMessageApi(Context context) {
        Logger.d("RequestManager", "getPromoMessageService()");
        if (promoMessageService == null) {
            Logger.d("RequestManager", "getPromoMessageService() create new ");
            promoMessageService = getRestAdapter(context).create(PromoMessageService.class);
        }
        return promoMessageService;
    }

    /**
     * VolunteerHoursService sends the query map to team/member/volunteer/hours.
     * TeamDetailCache.getVolunteerHours maps the same route and map through a different proxy.
     */
    public VolunteerHoursService getVolunteerHoursService(Context context) {
        Logger.d("RequestManager", "getVolunteerHoursService()");
        if (volunteerHoursService == null) {
            Logger.d("RequestManager", "getVolunteerHoursService(): Create New");
            volunteerHoursService = getRestAdapter(context).create(VolunteerHoursService.class);
        }
        return volunteerHoursService;
    }

    /**
     * Clears timezoneApi, the TimezoneApi proxy from getTimezoneListService.
     */
    public void resetTimezoneListService() {
        Logger.d("RequestManager", "resetGetTimezoneListService()");
        timezoneApi = null;
    }

    /**
     * Clears signupItemService, so the next getSignupItemService call builds a new SignupItemApi
     * proxy.
     */
    public void resetSignupItemService() {
        Logger.d("RequestManager", "resetSignupItemService)");
        signupItemService = null;
    }

    /**
     * OpponentNameDeleteApi posts teamId and oppName as form fields; OppNameDeleteService declares
     * the same request.
     */
    public DeleteOpponentTeamNameService getDeleteOpponentTeamNameService(Context context) {
        Logger.d("RequestManager", "getDeleteOpponentTeamNameService()");
        if (deleteOpponentTeamNameService == null) {
            Logger.d("RequestManager", "getDeleteOpponentTeamNameService() create new ");
            deleteOpponentTeamNameService = getRestAdapter(context).create(DeleteOpponentTeamNameService.class);
        }
        return deleteOpponentTeamNameService;
    }

    /**
     * RecentNotificationListService has one GET /account/notifications with a required int type.
     */
    public RecentNotificationListService getRecentNotificationListService(Context context) {
        Logger.d("RequestManager", "getRecentNotificationListService()");
        if (recentNotificationListService == null) {
            Logger.d("RequestManager", "getRecentNotificationListService() create new ");
            recentNotificationListService = getRestAdapter(context).create(RecentNotificationListService.class);
        }
        return recentNotificationListService;
    }

    public void resetAddCoachService() {
        Logger.d("RequestManager", "resetAddCoachService()");
        addCoachService = null;
    }

    /**
     * Clears ruleRepository, the RuleRepository proxy that getGetUnlinkedPlayerListService builds
     * for GET /team/unlink/players.
     */
    public void resetGetUnlinkedPlayerListService() {
        Logger.d("RequestManager", "resetGetUnlinkedPlayerListService()");
        ruleRepository = null;
    }

    public void resetSignupMemberService() {
        Logger.d("RequestManager", "resetSignupMemberService()");
        signupMemberService = null;
    }

    /**
     * DeleteScheduleService posts the map as form fields and parses the reply as
     * DeleteScheduleResponse rather than CommonResponse.
     */
    public DeleteScheduleService getDeleteScheduleService(Context context) {
        Logger.d("RequestManager", "getDeleteScheduleService()");
        if (deleteScheduleService == null) {
            Logger.d("RequestManager", "getDeleteScheduleService(): Create New");
            deleteScheduleService = getRestAdapter(context).create(DeleteScheduleService.class);
        }
        return deleteScheduleService;
    }

    /**
     * RemoveCoachService inherits CoachDeleteApi: a teamId and coachId form POST to
     * /team/coach/delete.
     */
    public RemoveCoachService getRemoveCoachService(Context context) {
        Logger.d("RequestManager", "getRemoveCoachService()");
        if (removeCoachService == null) {
            Logger.d("RequestManager", "getRemoveCoachService(): Create New");
            removeCoachService = getRestAdapter(context).create(RemoveCoachService.class);
        }
        return removeCoachService;
    }

    public void resetAddExistingPlayerService() {
        Logger.d("RequestManager", "resetAddExistingPlayerService()");
        addExistingPlayerService = null;
    }

    /**
     * Clears updateMembersService, the ChatGroupMemberUpdateApi proxy behind
     * getUpdateMembersToMessagingGroupService.
     */
    public void resetGetUpdateMembersToMessagingGroupService() {
        Logger.d("RequestManager", "resetGetUpdateMembersToMessagingGroupService");
        updateMembersService = null;
    }

    /**
     * Clears socialApiService, the ChatRepository proxy behind getSocialApiService.
     */
    public void resetSocialApiService() {
        Logger.d("RequestManager", "resetSocialApiService()");
        socialApiService = null;
    }

    /**
     * DeleteTeamService takes a primitive forceDelete, so every call sends it as true or false.
     */
    public DeleteTeamService getDeleteTeamService(Context context) {
        Logger.d("RequestManager", "getDeleteTeamService()");
        if (deleteTeamService == null) {
            Logger.d("RequestManager", "getDeleteTeamService(): Create New");
            deleteTeamService = getRestAdapter(context).create(DeleteTeamService.class);
        }
        return deleteTeamService;
    }

    /**
     * ChatGroupMemberRemoveApi posts groupId and members as two form fields. members is one
     * string, so several ids must be joined by the caller. The reply is read as a
     * ChatGroupResponse.
     */
    public ChatGroupMemberRemoveApi getRemoveMemberFromMessagingGroupService(Context context) {
        Logger.d("RequestManager", "getRemoveMemberFromMessagingGroupService");
        if (chatGroupMemberRemoveApi == null) {
            Logger.d("RequestManager", "getRemoveMemberFromMessagingGroupService: create new");
            chatGroupMemberRemoveApi = getRestAdapter(context).create(ChatGroupMemberRemoveApi.class);
        }
        return chatGroupMemberRemoveApi;
    }

    public void resetAddMembersService() {
        Logger.d("RequestManager", "resetAddMembersService()");
        addMembersService = null;
    }

    /**
     * Clears chatGroupUpdateApi, the ChatGroupUpdateApi proxy behind
     * getUpdateMessagingGroupService.
     */
    public void resetGetUpdateMessagingGroupService() {
        Logger.d("RequestManager", "resetGetUpdateMessagingGroupService");
        chatGroupUpdateApi = null;
    }

    public void resetSponsorStoreService() {
        Logger.d("RequestManager", "resetSponsorStoreService()");
        sponsorStoreService = null;
    }

    /**
     * DeleteVenueService inherits VenueDeleteApi: venueId and teamId posted as form fields to
     * /venue/delete.
     */
    public DeleteVenueService getDeleteVenueService(Context context) {
        Logger.d("RequestManager", "getDeleteVenueService()");
        if (deleteVenueService == null) {
            Logger.d("RequestManager", "getDeleteVenueService() create new ");
            deleteVenueService = getRestAdapter(context).create(DeleteVenueService.class);
        }
        return deleteVenueService;
    }

    /**
     * RemoveMemberService adds removeMembers overloads that match the inherited deleteMembers. A
     * DeleteMemberList body posts JSON to /team/member/delete/mul, while two strings post a teamId
     * and memberIds form to /team/members/delete.
     */
    public RemoveMemberService getRemoveMemberService(Context context) {
        Logger.d("RequestManager", "RemoveMemberService()");
        if (removeMemberService == null) {
            Logger.d("RequestManager", "RemoveMemberService() create new ");
            removeMemberService = getRestAdapter(context).create(RemoveMemberService.class);
        }
        return removeMemberService;
    }

    public void resetAddOtherMemberService() {
        Logger.d("RequestManager", "resetAddOtherMemberService()");
        addOtherMemberService = null;
    }

    /**
     * Clears userLocationService, the LocationApi proxy used for reading the location.
     */
    public void resetUserLocationService() {
        Logger.d("RequestManager", "resetGetUserLocationService()");
        userLocationService = null;
    }

    public void resetSubscriptionService() {
        Logger.d("RequestManager", "resetSubscriptionService()");
        subscriptionService = null;
    }

    /**
     * EditUnRegCoachService inherits CoachUpdateApi. updateCoach posts a CoachDetail as JSON, and
     * updateCoachWithImage sends multipart with an image part and a file part. A null part is left
     * out of the body.
     */
    public EditUnRegCoachService getEditUnRegCoachService(Context context) {
        Logger.d("RequestManager", "getEditUnRegCoachService()");
        if (editUnRegCoachService == null) {
            Logger.d("RequestManager", "getEditUnRegCoachService() create new ");
            editUnRegCoachService = getRestAdapter(context).create(EditUnRegCoachService.class);
        }
        return editUnRegCoachService;
    }

    /**
     * RemoveOtherMemberService posts teamId and id form fields to /team/other/delete.
     */
    public RemoveOtherMemberService getRemoveOtherMemberService(Context context) {
        Logger.d("RequestManager", "getRemoveOtherMemberService()");
        if (removeOtherMemberService == null) {
            Logger.d("RequestManager", "getRemoveOtherMemberService() create new ");
            removeOtherMemberService = getRestAdapter(context).create(RemoveOtherMemberService.class);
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

    /**
     * EditUnRegOtherMemberService inherits OtherMemberUpdateApi: a JSON OtherMemberDetail update
     * or a multipart update with image and file parts, on /team/other/update.
     */
    public EditUnRegOtherMemberService getEditUnRegOtherMemberService(Context context) {
        Logger.d("RequestManager", "getEditUnRegOtherMemberService()");
        if (editUnRegOtherMemberService == null) {
            Logger.d("RequestManager", "getEditUnRegOtherMemberService() create new ");
            editUnRegOtherMemberService = getRestAdapter(context).create(EditUnRegOtherMemberService.class);
        }
        return editUnRegOtherMemberService;
    }

    /**
     * RemoveParentService posts the map as form fields to /team/parent/delete, so the map must
     * hold no null key or value.
     */
    public RemoveParentService getRemoveParentService(Context context) {
        Logger.d("RequestManager", "getRemoveParentService()");
        if (removeParentService == null) {
            Logger.d("RequestManager", "getRemoveParentService() create new ");
            removeParentService = getRestAdapter(context).create(RemoveParentService.class);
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
     * Clears teamDetailService, the TeamDetailCache proxy behind getTeamDetailService.
     */
    public void resetTeamDetailService() {
        Logger.d("RequestManager", "resetTeamDetailService()");
        teamDetailService = null;
    }

    /**
     * ScheduleReminderApi deletes a reminder, sends attend reminders from a form map, and lists a
     * schedule's attend reminders. resetEventReminderService clears this same scheduleReminderApi
     * field.
     */
    public ScheduleReminderApi getEventReminderService(Context context) {
        Logger.d("RequestManager", "getEventReminderService()");
        if (scheduleReminderApi == null) {
            Logger.d("RequestManager", "getEventReminderService(): Create New");
            scheduleReminderApi = getRestAdapter(context).create(ScheduleReminderApi.class);
        }
        return scheduleReminderApi;
    }

    /**
     * RemovePlayerService posts its map as form fields to /team/player/delete.
     */
    public RemovePlayerService getRemovePlayerService(Context context) {
        Logger.d("RequestManager", "getRemovePlayerService()");
        if (removePlayerService == null) {
            Logger.d("RequestManager", "getRemovePlayerService(): Create New");
            removePlayerService = getRestAdapter(context).create(RemovePlayerService.class);
        }
        return removePlayerService;
    }

    public void resetAdsFlagService() {
        Logger.d("RequestManager", "resetAdsFlagService()");
        adsFlagService = null;
    }

    /**
     * Clears interstitialAdService, the field getInterstitialAdService fills.
     */
    public void resetInterstitialAdService() {
        Logger.d("RequestManager", "resetInterstitialAdService()");
        interstitialAdService = null;
    }

    public void resetTeamDocService() {
        Logger.d("RequestManager", "resetTeamDocService()");
        teamDocService = null;
    }
    /**
     * Set by setContentType and cleared by the interceptor once it has applied contentType to one
     * request. It is read and written only while holding the RequestManager monitor.
     */
    private boolean contentTypeOverridden = false;
    /**
     * Cache for getGetScheduleSignupItemsService; resetScheduleSignupItemsService clears it.
     */
    private ChatGroupService chatGroupService;
    /**
     * Holds the LiveService proxy from getGetScheduleDetailsService; resetScheduleDetailsService
     * clears it.
     */
    private LiveService getScheduleDetailsService;

    /**
     * Form POST to /account/create whose reply is read as UserProfileResponse, the same type login
     * returns.
     */
    public interface AccountCreateApi {
        @FormUrlEncoded
        @POST("/account/create")
        Call<UserProfileResponse> createAccount(@FieldMap Map<String, String> params);
    
    }

    /**
     * Adding and removing a favorite post the same single scheduleId field to two sibling routes.
     */
    public interface FavoriteService {
        @FormUrlEncoded
        @POST("/team/schedule/favs/add")
        Call<CommonResponse> addFavorite(@Field("scheduleId") String scheduleId);

        @FormUrlEncoded
        @POST("/team/schedule/favs/delete")
        Call<CommonResponse> removeFavorite(@Field("scheduleId") String scheduleId);

    
    }

    private FavoriteService favoriteService;

    /**
     * Posts one groupId form field to /message/group/exit.
     */
    public interface GroupExitApi {
        @FormUrlEncoded
        @POST("/message/group/exit")
        Call<CommonResponse> exitGroup(@Field("groupId") String groupId);
    
    }

    private GroupExitApi exitGroupApi;

    private AppPropertiesApi appPropertiesService;

    private AppUpdatesApi appUpdateCheckService;

    private LocationUpdateApi updateUserLocationService;

    /**
     * respondToJoinRequest and performActionOnRequest send the identical form, the same one
     * JoinRequestActionService sends: action as true or false, plus requestId.
     */
    public interface JoinAcceptApi {
        @FormUrlEncoded
        @POST("/team/join/accept")
        Call<CommonResponse> respondToJoinRequest(@Field("action")boolean action, @Field("requestId") String requestId);

        @FormUrlEncoded
        @POST("/team/join/accept")
        Call<CommonResponse> performActionOnRequest(@Field("action") boolean action, @Field("requestId") String requestId);
    
    }
    private JoinAcceptApi joinAcceptService;

    private MessageFlagApi teamMsgFlagListService;

    public interface DeleteScheduleService {
        @FormUrlEncoded
        @POST("/team/schedule/delete")
        Call<DeleteScheduleResponse> deleteSchedule(@FieldMap Map<String, String> queryParams);
    
    }

    private DeleteScheduleService customApi;

    private PlayerAddApi playerAddApi;

    /**
     * The two deleteConversation overloads differ in both route and encoding. The
     * DeleteLiveMessage one posts a Gson JSON body, and the two-string one posts a url-encoded
     * form.
     */
    public interface ConversationDeleteApi {
                @POST("team/schedule/conv/delete")
        Call<CommonResponse> deleteConversation(@Body DeleteLiveMessage data);

        @FormUrlEncoded
        @POST("/message/conversation/delete")
        Call<CommonResponse> deleteConversation(@Field("messageId") String messageId, @Field("mcId") String mcId);
    
    }

    private TeamMsgDetailListApi teamMsgDetailListService;

    private SignupMemberService pendingJoinService;

    private AddPlayersApi addPlayersApi;





    /**
     * Both methods send the same GET /spns/feed. lat and lon are strings, so the caller chooses
     * the decimal format; a null value leaves that key off the URL.
     */
    public interface SponsorFeedApi {
        @GET("/spns/feed")
        Call<SponsoredOffersResponse> getSponsoredOffers(@Query("lat") String lat, @Query("lon") String lon);

        @GET("/spns/feed")
        Call<SponsoredOffersResponse> getSponsoredFeed(@Query("lat") String latitude, @Query("lon") String longitude);
    
    }

    public interface CustomParameterService {
        @GET("/team/member/custom/params/list")
        Call<CustomParamListResponse> fetchCustomParams(@Query("teamId") String teamId,
                @Query("memberType") String memberType);

        @FormUrlEncoded
        @POST("/team/member/custom/params/save")
        Call<CommonResponse> saveCustomParams(@FieldMap Map<String, String> params);

        @GET("/team/member/custom/params/list")
        Call<CustomParamListResponse> getCustomParameters(@Query("teamId") String teamId, @Query("memberType") String memberCategory);

        @POST("/team/member/custom/params/save")
        @FormUrlEncoded
        Call<CommonResponse> saveCustomParameters(@FieldMap Map<String, String> params);
    
    }

    /**
     * Posts the map as form fields to /team/members/add/team; TeamMembersAddApi declares the same
     * request twice.
     */
    public interface AddTeamMembersApi {
        @FormUrlEncoded
        @POST("/team/members/add/team")
        Call<CommonResponse> addMembersToTeam(@FieldMap Map<String, String> params);
    
    }

    public interface DeleteTeamApi {
        @FormUrlEncoded
        @POST("/team/delete")
        Call<CommonResponse> deleteTeam(@Field("teamId") String teamId, @Field("forceDelete") boolean forceDelete);
    
    }

    /**
     * Posts venue fields as a form and reads the new venue as CreateVenueResponse.
     */
    public interface CreateVenueService {
                @FormUrlEncoded
        @POST("/venue/create")
        Call<CreateVenueResponse> createVenue(@FieldMap Map<String, String> queryParams);

    
    }

    public interface MessageConversationDeleteApi {
        @FormUrlEncoded
        @POST("/message/conversation/delete")
        Call<CommonResponse> deleteConversation(@Field("messageId") String messageId, @Field("mcId") String mcId);

    
    }

    /**
     * updateEmail puts email in the query string of a POST with an empty body. Query encoding
     * turns a plus sign into %2B, so the address arrives intact. changeEmail instead sends email
     * as a form field to /account/emailchange.
     */
    public interface AccountEmailApi {
                @POST("/account/update/email")
        Call<CommonResponse> updateEmail(@Query("email") String email);

        @FormUrlEncoded
        @POST("/account/emailchange")
        Call<CommonResponse> changeEmail(@Field("email") String email);

    
    }

    private PasswordApi passwordApi;

    private AdsService adsApi;

    /**
     * Same GET /banner as BannerAdService and BannerAdsApi; each query-map entry becomes one query
     * parameter.
     */
    public interface BannerApi {
        @GET("/banner")
        Call<InHouseCustomAdResponse> bannerAds(@QueryMap Map<String, String> queryParams);
    
    }

    private BannerApi bannerAdsApi;

    private AdsFreeSubscriptionApi adsFreeSubscriptionService;


    /**
     * GroupExitApi has one call, the groupId form POST to /message/group/exit.
     */
    public GroupExitApi getExitMessagingGroupService(Context context){
        Logger.logMessage("RequestManager", "getExitMessagingGroupService");
        if (exitGroupApi == null){
            Logger.logMessage("RequestManager", "getExitMessagingGroupService: create new");
            exitGroupApi = getRestAdapter(context).create(GroupExitApi.class);
        }
        return exitGroupApi;
    }

    /**
     * Returns JoinAcceptApi, whose two methods build the same form POST.
     * resetRespondTeamJoinRequestService clears the joinAcceptService field.
     */
    public JoinAcceptApi getRespondTeamJoinRequestService(Context context){
        Logger.logMessage("RequestManager", "getRespondTeamJoinRequestService()");
        if(joinAcceptService == null){
            Logger.logMessage("RequestManager", "getRespondTeamJoinRequestService() create new ");
            joinAcceptService = getRestAdapter(context).create(JoinAcceptApi.class);
        }
        return joinAcceptService;
    }

    public void resetAdsFreeSubscriptionService(){
        Logger.logMessage("RequestManager", "resetAdsFreeSubscriptionService()");
        adsFreeSubscriptionService = null;
    }

    /**
     * Clears joinTeamRequestService, the CarpoolApi proxy from getJoinTeamRequestService. The
     * carPoolUsersService proxy of the same type is unaffected.
     */
    public void resetJoinTeamRequestService(){
        Logger.logMessage("RequestManager", "resetJoinTeamRequestService()");
        joinTeamRequestService = null;
    }

    /**
     * Clears teamItemService, the TeamItemApi proxy behind getTeamItemService.
     */
    public void resetTeamItemService(){
        Logger.logMessage("RequestManager", "resetTeamItemService()");
        teamItemService = null;
    }

    /**
     * FavoriteService adds or removes one schedule as a favorite by scheduleId.
     */
    public FavoriteService getFavoriteService(Context context){
        Logger.logMessage("RequestManager", "getFavoriteService()");
        if(favoriteService == null){
            Logger.logMessage("RequestManager", "getFavoriteService(): Create New");
            favoriteService = getRestAdapter(context).create(FavoriteService.class);
        }
        return favoriteService;
    }

    /**
     * Builds the shared Retrofit once and returns it on every later call. The context matters only
     * on the call that builds it: the header interceptor keeps that context for ANDROID_ID and the
     * screen-size checks. Contexts passed later are ignored until resetRestAdapter clears the
     * adapter.
     */
    public Retrofit getRestAdapter(final Context context ){
        Logger.logMessage("RequestManager", "getRestAdapter()");
        if(retrofit == null){
            Logger.logMessage("RequestManager", "getRestAdapter() create adapter");
            //Setup okhttp interceptor
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            // The server-address setting rules every call to the app's own service: a URL on one
            // of its hosts (those under .example, as the @Url targets name them) or on the address
            // this adapter is built on (relative paths) goes to the scheme, host and port of
            // AppConfig.baseUrl, keeping its path and query. A URL on any other host (a file kept
            // elsewhere) is fetched from that host.
            final HttpUrl builtBase = HttpUrl.get(AppConfig.baseUrl);
            b.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    HttpUrl named = original.url();
                    // HttpUrl.port() gives the effective port, so an https URL written without a
                    // port counts as 443 and matches a base that spells :443 out.
                    if (!named.host().endsWith(".example")
                            && !(named.host().equals(builtBase.host()) && named.port() == builtBase.port())) {
                        return chain.proceed(original);
                    }
                    // AppConfig.baseUrl is parsed again for each rewritten request. builtBase,
                    // taken when the adapter was built, is used only to recognise the base host in
                    // the test above.
                    HttpUrl base = HttpUrl.get(AppConfig.baseUrl);
                    HttpUrl url = original.url().newBuilder()
                            .scheme(base.scheme()).host(base.host()).port(base.port()).build();
                    // newBuilder carries the method, headers and body over, so only the URL
                    // differs from the original request.
                    return chain.proceed(original.newBuilder().url(url).build());
                }
            });
            // Runs after the URL interceptor, because OkHttp calls application interceptors in the
            // order they were added. header() replaces any header of the same name instead of
            // adding a second one.
            b.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    Request.Builder toSend = original.newBuilder();
                    String tok = PreferenceStore.getLoginToken();
                    // TextUtils.isEmpty treats null and empty alike, so a missing token sends no
                    // token header at all rather than an empty one.
                    if(!TextUtils.isEmpty(tok)){
                        toSend.header("token", tok);
                    }
                    String ses = PreferenceStore.getUserSession();
                    // The session header follows the same rule: it is sent only when non-empty.
                    if(!TextUtils.isEmpty(ses)){
                        toSend.header("session", ses);
                    }
                    String adId = PreferenceStore.getGoogleAdvertisementId();
                    String uid = PreferenceStore.getUserDeviceId();
                    if(!TextUtils.isEmpty(uid)){
                        // The advertising id is appended after a colon whenever it is non-null.
                        // Device id abc with ad id xyz gives abc:xyz, and with a null ad id it
                        // gives just abc. device and unique-id are both skipped when the device id
                        // is empty.
                        toSend.header("device",uid + (adId != null ? ":" + adId : ""));
                        toSend.header("unique-id", uid);
                    }
                    // google-ad-id does not depend on the device id; it is sent whenever the ad id
                    // is non-empty.
                    if(!TextUtils.isEmpty(adId)){
                        toSend.header("google-ad-id", adId);
                    }

                    // ANDROID_ID is read on every request through the context captured when the
                    // adapter was built, and it is sent whenever it is non-null.
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if(androidId != null){
                        toSend.header("android-id", androidId);
                    }

                    String osVersion = Build.VERSION.RELEASE;
                    StringBuilder sb = new StringBuilder();
                    // isLargeScreen is checked first. When isHoneycombOrNewer returns true,
                    // isTablet is never reached, so on such devices only isLargeScreen can produce
                    // Tablet.
                    if (UiUtils.isLargeScreen(context)) {
                        sb.append("Android Tablet");
                    } else if (UiUtils.isHoneycombOrNewer()) {
                        sb.append("Android Phone");
                    } else if (UiUtils.isTablet(context)) {
                        sb.append("Android Tablet");
                    } else {
                        sb.append("Android Phone");
                    }
                    // Example: a phone whose model is M, running SDK 30 and made by K, yields the
                    // description Android Phone: M-30 K.
                    sb.append(": ")
                            .append(Build.MODEL)
                            .append("-")
                            .append(Build.VERSION.SDK_INT)
                            .append(" ")
                            .append(Build.MANUFACTURER);

                    // platform joins the app version, build number, OS release and the device
                    // description with single spaces. app-version and build-version repeat the
                    // first two as separate headers, and version is a fixed value.
                    toSend.header("platform", "5.6.2" + " " + "516" + " " + osVersion + " " + sb);
                    toSend.header("app-version", "5.6.2");
                    toSend.header("build-version", "516");
                    toSend.header("version", "1.3");
                    toSend.header("Accept-Charset", "UTF-8");
                    // Locks the same monitor setContentType uses, so checking the flag, applying
                    // the type and resetting both happen together. One override is used by exactly
                    // one request: whichever request reaches this point first, whatever service it
                    // belongs to.
                    synchronized (RequestManager.this) {
                        if(contentTypeOverridden){
                            toSend.header("Content-Type", contentType);
                            contentTypeOverridden = false;
                            contentType = "application/json";
                        }
                    }
                    // utc-offset is whatever getTimeZoneOffsetHours returns, turned into text by
                    // string concatenation.
                    toSend.header("utc-offset", UiUtils.getTimeZoneOffsetHours() + "");
                    // MainApplication.locale must be non-null when a request goes out, because
                    // OkHttp's header() throws on a null value.
                    toSend.header("locale", MainApplication.locale);

                    // The first flavor check that passes picks app-id; when none passes, no app-id
                    // header is sent.
                    if(AppFlavor.isRewardsForFans()){
                        toSend.header("app-id", "REWARDS-FOR-FANS");
                    }
                    else if(AppFlavor.isLakeside()){
                        toSend.header("app-id", "LAKESIDE");
                    }
                    else if(AppFlavor.isSanMarcos()){
                        toSend.header("app-id", "SAN_MARCOS");
                    }

                    // Sets the original method and body again, so the body and its own content
                    // type pass through this interceptor unchanged.
                    Request.Builder requestBuilder =
                            toSend.method(original.method(), original.body());
                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
            // Connecting gives up after 20 seconds. Reads and writes each allow 30 seconds without
            // progress, which is not a limit on the whole call.
            b.connectTimeout(20000, TimeUnit.MILLISECONDS);
            b.readTimeout(30000, TimeUnit.MILLISECONDS);
            b.writeTimeout(30000, TimeUnit.MILLISECONDS);
            //custom deserializers can be added here
            GsonBuilder gsonb = new GsonBuilder()
                    .registerTypeAdapterFactory(new ActivityCallbackAdapterFactory())
                    .serializeNulls()
                    .setPrettyPrinting()
                    .setLenient();
            // The registered factory wraps the adapter for every type. serializeNulls writes null
            // fields into JSON bodies, and pretty printing indents those bodies across several
            // lines. Lenient parsing lets Gson accept relaxed JSON in responses.
            Gson gson = gsonb.create();

            // Built once here and shared by every proxy from this Retrofit; cancelAllRequests
            // reaches it through retrofit.callFactory().
            OkHttpClient client = b.build();

            // Converter order decides who handles a type. The plain-text factory is asked first
            // and claims only String; Gson, which claims any type, comes last. Retrofit also uses
            // these request converters for @Part and @PartMap values, so String parts such as
            // teamId in multipart calls go out as raw text rather than JSON-quoted strings.
            Retrofit.Builder builder = new Retrofit.Builder();
            // The server-address setting. Its default has no path segment, so paths with and
            // without a leading slash both resolve from the host root.
            builder.baseUrl(AppConfig.baseUrl);
            //converters applied one at a time and used in the order added
            builder.addConverterFactory(new PlainTextConverterFactory());

            // custom json, gson here
            builder.addConverterFactory(GsonConverterFactory.create(gson));
            builder.client(client);

            retrofit = builder.build();
        }
        return retrofit;
    }

    public void resetAppPropertiesService(){
        Logger.logMessage("RequestManager", "resetAppPropertiesService()");
        appPropertiesService = null;
    }

    /**
     * Clears liveCoverageService, the LiveCoverageApi proxy behind getLiveCoverageService.
     */
    public void resetLiveCoverageService(){
        Logger.logMessage("RequestManager","resetLiveCoverageService()");
        liveCoverageService = null;
    }

    /**
     * Clears teamListService only. The separate TeamListApi proxy in teamRepository, which
     * getSanMarcosTeamsService returns, is left as is.
     */
    public void resetTeamListService(){
        Logger.logMessage("RequestManager", "resetTeamListService()");
        teamListService = null;
    }

    /**
     * FeedbackService adds a team view GET besides the feedback type list and the two feedback
     * posts.
     */
    public FeedbackService getFeedbackService(Context context){
        Logger.logMessage("RequestManager", "getFeedbackService()");
        if(feedbackService == null){
            Logger.logMessage("RequestManager", "getFeedbackService(): Create New");
            feedbackService = getRestAdapter(context).create(FeedbackService.class);
        }
        return feedbackService;
    }

    /**
     * ChatGroupAdminRemoveApi posts groupId and memberId and reads the updated group as
     * ChatGroupResponse.
     */
    public ChatGroupAdminRemoveApi getRevokeAdminToMessagingGroupService(Context context){
        Logger.logMessage("RequestManager", "getRevokeAdminToMessagingGroupService");
        if (revokeAdminToMessagingGroupService == null){
            Logger.logMessage("RequestManager", "getRevokeAdminToMessagingGroupService: create new");
            revokeAdminToMessagingGroupService = getRestAdapter(context).create(ChatGroupAdminRemoveApi.class);
        }
        return revokeAdminToMessagingGroupService;
    }

    public void resetAppUpdateCheckService(){
        Logger.logMessage("RequestManager", "resetAppUpdateCheckService()");
        appUpdateCheckService = null;
    }

    /**
     * Clears managerService, the ManagerApi proxy from getManagerService.
     */
    public void resetManagerApi(){
        Logger.logMessage("RequestManager", "resetManagerService()");
        managerService = null;
    }

    public void resetTeamMsgDetailListService(){
        Logger.logMessage("RequestManager", "resetTeamMsgDetailListService()");
        teamMsgDetailListService = null;
    }

    /**
     * FileDownloadApi GETs whatever URL it is given and returns the raw ResponseBody. Retrofit
     * hands that body over without Gson or the text converter, and the caller must close it once
     * read.
     */
    public FileDownloadApi getFileService(Context context){
        Logger.logMessage("RequestManager", "getFileService()");
        if(fileDownloadApi == null){
            Logger.logMessage("RequestManager", "getFileService(): Create New");
            fileDownloadApi = getRestAdapter(context).create(FileDownloadApi.class);
        }
        return fileDownloadApi;
    }

    /**
     * SaleItemService lists, adds, deletes and toggles a schedule's sale items. Buying an item and
     * calculating its fee are on SaleItemApi, from getSalesPaymentService.
     */
    public SaleItemService getSaleItemService(Context context){
        Logger.logMessage("RequestManager", "getSaleItemService()");
        if(saleItemService == null){
            Logger.logMessage("RequestManager", "getSaleItemService(): Create New");
            saleItemService = getRestAdapter(context).create(SaleItemService.class);
        }
        return saleItemService;
    }

    public void resetCancelScheduleService(){
        Logger.logMessage("RequestManager", "resetCancelScheduleService()");
        cancelScheduleService = null;
    }

    /**
     * Clears markAttendanceByAdminService, the field getMarkAttendanceByAdminService fills.
     */
    public void resetMarkAttendanceByAdminService(){
        Logger.logMessage("RequestManager", "resetMarkAttendanceByAdminService()");
        markAttendanceByAdminService = null;
    }

    public void resetTeamMsgFlagListService(){
        Logger.logMessage("RequestManager", "resetTeamMsgFlagListService()");
        teamMsgFlagListService = null;
    }

    /**
     * EventService holds only the forgot-password form POST with one email field.
     */
    public EventService getForgotPasswordService(Context context){
        Logger.logMessage("RequestManager", "getForgotPasswordService()");
        if(forgotPasswordService == null){
            Logger.logMessage("RequestManager", "getForgotPasswordService() create new ");
            forgotPasswordService = getRestAdapter(context).create(EventService.class);
        }
        return forgotPasswordService;
    }

    /**
     * SaleItemApi buys a sale item for a schedule with a SaleItemModel JSON body and calculates
     * its fee with a CalculateFeeSaleItemRequest.
     */
    public SaleItemApi getSalesPaymentService(Context context){
        Logger.logMessage("RequestManager", "getSalesPaymentService()");
        if(saleItemApi == null){
            Logger.logMessage("RequestManager", "getSalesPaymentService(): Create New");
            saleItemApi = getRestAdapter(context).create(SaleItemApi.class);
        }
        return saleItemApi;
    }

    public void resetCarPoolUsersService(){
        Logger.logMessage("RequestManager", "resetCarPoolUsersService()");
        carPoolUsersService = null;
    }

    public void resetMarkGoingStatusAdminService(){
        Logger.logMessage("RequestManager", "resetMarkGoingStatusAdminService()");
        markGoingStatusAdminService = null;
    }

    public void resetTeamScoreListService(){
        Logger.logMessage("RequestManager", "resetTeamScoreListService()");
        teamScoreListService = null;
    }

    /**
     * FundraiserApi covers fundraiser create, read, update, delete, donations, supporters, fee
     * calculation, custom URL checks and abuse reports. Cached in fundraiserApi.
     */
    public FundraiserApi getFundraiserService(Context context){
        Logger.logMessage("RequestManager", "getFundraiserService()");
        if(fundraiserApi == null){
            Logger.logMessage("RequestManager", "getFundraiserService(): Create New");
            fundraiserApi = getRestAdapter(context).create(FundraiserApi.class);
        }
        return fundraiserApi;
    }

    /**
     * Returns a TeamListApi proxy cached in teamRepository, which resetPartnerTeamsService and
     * resetSanMarcosTeamsService both clear. Through AdsService, TeamListApi inherits FeedService,
     * so besides /app/team/list it carries team list, media, comment, like and abuse routes.
     */
    public TeamListApi getSanMarcosTeamsService(Context context){
        Logger.logMessage("RequestManager", "getLakesideTeamsService()");
        if(teamRepository == null){
            Logger.logMessage("RequestManager", "getLakesideTeamsService(): Create New");
            teamRepository = getRestAdapter(context).create(TeamListApi.class);
        }
        return teamRepository;
    }

    public void resetChangeEmailService(){
        Logger.logMessage("RequestManager","resetChangeEmailService()");
        changeEmailService = null;
    }

    public void resetMarkMessageAsAbuseService(){
        Logger.logMessage("RequestManager","resetMarkMessageAsAbuseService()");
        markMessageAsAbuseService = null;
    }

    /**
     * Clears messageApi, the PaymentService proxy that getTeamService fills; the proxy in
     * paymentService is kept.
     */
    public void resetTeamService () {
        Logger.logMessage("RequestManager", "resetTeamService()");
        messageApi = null;
    }

    /**
     * JoinListApi sends a parameterless GET /team/join/list, the same request as
     * PendingJoinRequestListService.
     */
    public JoinListApi getPendingJoinRequestsService(Context context){
        Logger.logMessage("RequestManager", "getGetPendingJoinRequestsService()");
        if(joinListService == null){
            Logger.logMessage("RequestManager", "getGetPendingJoinRequestsService() create new ");
            joinListService = getRestAdapter(context).create(JoinListApi.class);
        }
        return joinListService;
    }

    /**
     * Cached in scheduleFavoriteListService and cleared by resetScheduleFavoriteListService; the
     * request is a parameterless GET of the favorites list.
     */
    public FavoriteScheduleListService getScheduleFavoriteListService(Context context){
        Logger.logMessage("RequestManager", "ScheduleFavoriteListService()");
        if(scheduleFavoriteListService == null){
            Logger.logMessage("RequestManager", "ScheduleFavoriteListService() create new ");
            scheduleFavoriteListService = getRestAdapter(context).create(FavoriteScheduleListService.class);
        }
        return scheduleFavoriteListService;
    }

    public void resetChangePasswordService(){
        Logger.logMessage("RequestManager", "resetChangePasswordService()");
        passwordApi = null;
    }

    public void resetMarkMessageAsDeleteService(){
        Logger.logMessage("RequestManager", "resetMarkMessageAsDeleteService()");
        markMessageAsDeleteService = null;
    }

    public void resetTeamTrackItemsService(){
        Logger.logMessage("RequestManager", "resetTeamTrackItemsService()");
        teamTrackItemsService = null;
    }

    /**
     * LiveService sends the whole map as query parameters to GET /team/schedule/detail. The view
     * that takes only a scheduleId is ScheduleGuestApi.getScheduleDetails.
     */
    public LiveService getGetScheduleDetailsService(Context context){
        Logger.logMessage("RequestManager", "getGetScheduleDetailsService()");
        if(getScheduleDetailsService == null){
            Logger.logMessage("RequestManager", "getGetScheduleDetailsService(): Create New");
            getScheduleDetailsService = getRestAdapter(context).create(LiveService.class);
        }
        return getScheduleDetailsService;
    }

    /**
     * Returns CardService, cached in cardApi: the schedule list GET and the form check-in POST.
     * getScheduleService builds a ScheduleListService with the same two routes plus a check-in
     * that takes a raw RequestBody, and its cache is separate.
     */
    public CardService getScheduleListService(Context context){
        Logger.logMessage("RequestManager", "getScheduleListService()");
        if(cardApi == null){
            Logger.logMessage("RequestManager", "getScheduleListService(): Create New");
            cardApi = getRestAdapter(context).create(CardService.class);
        }
        return cardApi;
    }

    public void resetCheckScheduleRuleService(){
        Logger.logMessage("RequestManager", "resetCheckScheduleRuleService()");
        scheduleRuleCheckService = null;
    }

    public void resetMarkScheduleAttendanceService(){
        Logger.logMessage("RequestManager", "resetMarkScheduleAttendanceService()");
        markScheduleAttendanceService = null;
    }

    /**
     * Clears markApi, the MarkService proxy that getTicketService returns.
     */
    public void resetTicketService(){
        Logger.logMessage("RequestManager", "resetTicketService()");
        markApi = null;
    }

    public ChatGroupService getGetScheduleSignupItemsService(Context context){
        Logger.logMessage("RequestManager", "getGetScheduleSignupItemsService()");
        if(chatGroupService == null){
            Logger.logMessage("RequestManager", "getGetScheduleSignupItemsService() create new ");
            chatGroupService = getRestAdapter(context).create( ChatGroupService.class);
        }
        return chatGroupService;
    }

    /**
     * Returns PaymentProfileService, cached in attendanceRepository, whose only call is the GET
     * /team/search with a query map. resetSearchTeamService clears it.
     */
    public PaymentProfileService getSearchTeamService(Context context){
        Logger.logMessage("RequestManager", "getSearchTeamService()");
        if(attendanceRepository == null){
            Logger.logMessage("RequestManager", "getSearchTeamService(): Create New");
            attendanceRepository = getRestAdapter(context).create(PaymentProfileService.class);
        }
        return attendanceRepository;
    }

    /**
     * Clears accountCreateApi, the AccountCreateApi proxy from getCreateAccountService.
     */
    public void resetCreateAccountService(){
        Logger.logMessage("RequestManager", "resetCreateAccountService()");
        accountCreateApi = null;
    }

    public void resetMarkScheduleAttendanceStatusService(){
        Logger.logMessage("RequestManager", "resetMarkScheduleAttendanceStatusService()");
        markScheduleAttendanceStatusService = null;
    }

    /**
     * Clears scheduleNotesApi, the ScheduleNotesApi proxy behind
     * getUpdateNotesAndAttachmentService.
     */
    public void resetUpdateNotesAndAttachmentService(){
        Logger.logMessage("RequestManager", "resetUpdateNotesAndAttachmentService()");
        scheduleNotesApi = null;
    }

    /**
     * Cached in sponsorFeedApi; resetSponsoredOffersApi clears it. Both methods of SponsorFeedApi
     * send the same GET.
     */
    public SponsorFeedApi getSponsoredOffersApi(Context context){
        Logger.logMessage("RequestManager", "getGetSponsoredOffersService()");
        if(sponsorFeedApi == null){
            Logger.logMessage("RequestManager", "getGetSponsoredOffersService(): Create New");
            sponsorFeedApi = getRestAdapter(context).create(SponsorFeedApi.class);
        }
        return sponsorFeedApi;
    }

    /**
     * Returns TeamService, cached in scheduleRepository. Its venue search is inherited from
     * VenueSearchService, and it also creates, updates and inactivates teams.
     */
    public TeamService getSearchVenueService(Context context){
        Logger.logMessage("RequestManager", "getSearchVenueService()");
        if(scheduleRepository == null){
            Logger.logMessage("RequestManager", "getSearchVenueService(): Create New");
            scheduleRepository = getRestAdapter(context).create(TeamService.class);
        }
        return scheduleRepository;
    }

    public void resetCreateNewChatGroupService(){
        Logger.logMessage("RequestManager", "resetCreateNewChatGroupService()");
        chatGroupCreateApi = null;
    }

    public void resetMatchTypeService(){
        Logger.logMessage("RequestManager", "resetMatchTypeService()");
        matchTypeService = null;
    }

    /**
     * Clears memberStatusApi, the MemberStatusApi proxy from getUpdatePlayerDetailService.
     */
    public void resetUpdatePlayerDetailService(){
        Logger.logMessage("RequestManager", "resetUpdatePlayerDetailService()");
        memberStatusApi = null;
    }

    /**
     * TimezoneApi has a single parameterless GET /timezones.
     */
    public TimezoneApi getTimezoneListService(Context context){
        Logger.logMessage("RequestManager", "getGetTimezoneListService()");
        if(timezoneApi == null){
            Logger.logMessage("RequestManager", "getGetTimezoneListService(): Create New");
            timezoneApi = getRestAdapter(context).create(TimezoneApi.class);
        }
        return timezoneApi;
    }

    /**
     * Returns CustomParamsService, whose one call posts a MessageRequest as a JSON body to
     * /message/email.
     */
    public CustomParamsService getSendMessagePaidEventService(Context context){
        Logger.logMessage("RequestManager", "getSendMessagePaidEventService()");
        if(customParamsApi == null){
            Logger.logMessage("RequestManager", "getSendMessagePaidEventService(): Create New");
            customParamsApi = getRestAdapter(context).create(CustomParamsService.class);
        }
        return customParamsApi;
    }

    public void resetCreateScheduleService(){
        Logger.logMessage("RequestManager", "resetCreateScheduleService()");
        createScheduleService = null;
    }

    /**
     * Clears liveScheduleRepository, the field that holds the MemberDetailService proxy.
     */
    public void resetMemberDetailService(){
        Logger.logMessage("RequestManager", "resetMemberDetailService()");
        liveScheduleRepository = null;
    }

    /**
     * Clears scheduleUpdateApi, the ScheduleUpdateApi proxy behind
     * getUpdateScheduleDetailsService.
     */
    public void resetUpdateScheduleDetailsService(){
        Logger.logMessage("RequestManager", "resetUpdateScheduleDetailsService()");
        scheduleUpdateApi = null;
    }

    /**
     * RuleRepository inherits ReminderService: one GET /team/unlink/players whose query comes from
     * a HashMap.
     */
    public RuleRepository getGetUnlinkedPlayerListService(Context context){
        Logger.logMessage("RequestManager", "getGetUnlinkedPlayerListService()");
        if(ruleRepository == null){
            Logger.logMessage("RequestManager", "getGetUnlinkedPlayerListService(): Create New");
            ruleRepository = getRestAdapter(context).create(RuleRepository.class);
        }
        return ruleRepository;

    }

    /**
     * Returns the MessagePostApi proxy and sends nothing itself. Its form overloads post a map,
     * and its multipart overloads add an image part and an audio part, each left out of the body
     * when null.
     */
    public MessagePostApi sendMessage (Context context) {
        Logger.logMessage("RequestManager", "sendMessage()");
        if(sendMessageService == null){
            Logger.logMessage("RequestManager", "sendMessage() create new ");
            sendMessageService = getRestAdapter(context).create(MessagePostApi.class);
        }
        return sendMessageService;
    }

    public void resetCreateVenueService(){
        Logger.logMessage("RequestManager", "resetCreateVenueService()");
        createVenueService = null;
    }

    public void resetMemberMessageStatusService(){
        Logger.logMessage("RequestManager", "resetMemberMessageStatusService()");
        memberMessageStatusService = null;
    }

    public void resetUpdateUserLocationService(){
        Logger.logMessage("RequestManager", "resetUpdateUserLocationService()");
        updateUserLocationService = null;
    }

    /**
     * LocationApi only reads the location with GET /account/location; writing it goes through
     * getUpdateUserLocationService.
     */
    public LocationApi getUserLocationService(Context context){
        Logger.logMessage("RequestManager", "getGetUserLocationService()");
        if(userLocationService == null){
            Logger.logMessage("RequestManager", "getGetUserLocationService(): Create New");
            userLocationService = getRestAdapter(context).create(LocationApi.class);
        }
        return userLocationService;
    }

    /**
     * ChatMessageApi creates wall messages and replies, each either as a form or as multipart with
     * a file part.
     */
    public ChatMessageApi sendWallMessageService(Context context){
        Logger.logMessage("RequestManager", "SendWallMessageService()");
        if(sendWallMessageService == null){
            Logger.logMessage("RequestManager", "SendWallMessageService() create new ");
            sendWallMessageService = getRestAdapter(context).create(ChatMessageApi.class);
        }
        return sendWallMessageService;
    }

    /**
     * Clears customParameterService, the field getCustomParameterService fills.
     */
    public void resetCustomParameterService(){
        Logger.logMessage("RequestManager", "resetCustomParameterService()");
        customParameterService = null;
    }

    public void resetMemberMessagingBlockService(){
        Logger.logMessage("RequestManager", "resetMemberMessagingBlockService()");
        messagingBlockService = null;
    }
    private ScheduleAttendanceApi parentAttendanceService;
    private PasswordApi passwordService;
    private MessageDeleteApi messageDeleteService;

    /**
     * The same three routes as MessageBlockService, which is the interface
     * getMemberMessagingBlockService builds.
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
     * checked is a boxed Boolean. null leaves the query key off entirely, while TRUE or FALSE is
     * sent as true or false.
     */
    public interface PaidMemberApi {
        @DELETE("/schedule/{scheduleId}/paid/member/{memberId}")
        Call<CommonResponse> removePaidMember(@Path("scheduleId") String scheduleId, @Path("memberId") String memberId);

        @POST("/schedule/{scheduleId}/paid/member")
        Call<SalesPaymentSuccessResponse> addPaidMember(@Path("scheduleId") String scheduleId,
                @Body RequestMemberHolder members);

        @GET("/schedule/{scheduleId}/paid/members")
        Call<PaidMemberListResponse> getPaidMembers(@Path("scheduleId") String scheduleId,
                @Query("checked") Boolean checked);
    }

    public interface TimezoneApi {
        @GET("/timezones")
        Call<TimezoneListResponse> getTimezones();
    }

    public interface SignupMemberApi {
        @GET("/team/schedule/signup/members")
        Call<NonSignupPersonResponse> getNonSignupMembers(@Query("teamId") String teamId);
    }

    /**
     * Redeclares both SettingsViewApi methods with identical signatures and routes, so a call
     * behaves the same whichever declaration it resolves to.
     */
    public interface TeamLevelSettingsApi extends SettingsViewApi {
        @GET("/team/member/setting/view")
        Call<TeamLevelSettingsResponse> getMemberSettings(@Query("teamId") String teamId);

        @GET("/team/follower/setting/view")
        Call<TeamLevelSettingsResponse> getFollowerSettings(@Query("teamId") String teamId);
    }

    /**
     * The form methods and the multipart methods all post to /message/group/update. In the
     * multipart ones each map value becomes a text/plain part through the plain-text converter. A
     * null image part is left out, so the multipart call works with or without a new image.
     */
    public interface ChatGroupUpdateApi {
        @Multipart
        @POST("/message/group/update")
        Call<ChatGroupResponse> updateGroupWithImage(@PartMap HashMap<String, String> parts, @Part MultipartBody.Part image);

        @FormUrlEncoded
        @POST("/message/group/update")
        Call<ChatGroupResponse> updateGroup(@FieldMap HashMap<String, String> fields);

        @FormUrlEncoded
        @POST("/message/group/update")
        Call<ChatGroupResponse> updateChatGroup(@FieldMap HashMap<String, String> data);

        @Multipart
        @POST("/message/group/update")
        Call<ChatGroupResponse> updateChatGroupWithImage(@PartMap HashMap<String, String> data,
                                                         @Part MultipartBody.Part image);
    }

    /**
     * The HashMap is spread into one query parameter per entry; a null key or value makes Retrofit
     * refuse the call.
     */
    public interface InboxItemListService {
        @GET("/message/inbox")
        Call<InboxMessageResponse> fetchInboxItems(@QueryMap HashMap<String, String> query);
    }

    /**
     * getBanners and the inherited bannerAds send the same GET /banner with a query map.
     */
    public interface BannerAdsApi extends BannerAdService {
        @GET("/banner")
        Call<InHouseCustomAdResponse> getBanners(@QueryMap Map<String, String> query);
    }

    public interface OpponentNameDeleteApi {
        @FormUrlEncoded
        @POST("/team/schedule/oppname/delete")
        Call<CommonResponse> deleteTeamName(@Field("teamId") String teamId, @Field("oppName") String oppName);
    }

    /**
     * deleteAccount, sendConfirmation and resendConfirmation are POSTs with no parameters, so each
     * sends an empty body. sendConfirmation and resendConfirmation build the same request.
     */
    public interface AccountProfileApi {
        @FormUrlEncoded
        @POST("/account/emailchange")
        Call<CommonResponse> changeEmail(@Field("email") String email);

        @FormUrlEncoded
        @POST("/account/profile")
        Call<CommonResponse> updateProfile(@FieldMap Map<String, String> fields);

        @POST("/account/delete")
        Call<CommonResponse> deleteAccount();

        @Multipart
        @POST("/account/profile")
        Call<CommonResponse> updateProfileWithImage(@PartMap Map<String, String> parts, @Part MultipartBody.Part image);

        @GET("/account/profile")
        Call<ProfileResponse> getProfile();

        @POST("/account/confirmation")
        Call<CommonResponse> sendConfirmation();

        @Multipart
        @POST("/account/profile")
        Call<CommonResponse> updateProfile(@PartMap Map<String, String> params, @Part MultipartBody.Part file);

        @POST("/account/confirmation")
        Call<CommonResponse> resendConfirmation();
    }

    /**
     * assignAdmin here overrides AssignAdminApi.assignAdmin with the same signature and route, so
     * both declarations build one request.
     */
    public interface SetAdminPrivilegeApi extends AssignAdminApi {
        @FormUrlEncoded
        @POST("/team/assign/admin")
        Call<CommonResponse> assignAdmin(@Field("teamId") String teamId, @Field("memberId") String memberId,
                @Field("assign") boolean assign);
    }

    /**
     * Same form POST to /team/schedule/delete as DeleteScheduleService, with a
     * DeleteScheduleResponse reply.
     */
    public interface DeleteScheduleApi {
        @FormUrlEncoded
        @POST("/team/schedule/delete")
        Call<DeleteScheduleResponse> deleteSchedule(@FieldMap Map<String, String> fields);
    }

    /**
     * Resets only null the field. Nothing here cancels calls already made on the old proxy, and
     * the matching getter builds a new proxy from getRestAdapter on its next call.
     */
    public void resetUploadFileService() {
        Logger.logMessage("RequestManager", "resetUploadFileService()");
        uploadFileService = null;
    }

    /**
     * BannerAdsApi offers getBanners and the inherited bannerAds, and both send GET /banner with
     * the query map.
     */
    public BannerAdsApi getInHouseCustomAdsService(Context context) {
        Logger.logMessage("RequestManager", "getInHouseCustomAdsService()");
        if (inHouseCustomAdsService == null) {
            Logger.logMessage("RequestManager", "getInHouseCustomAdsService(): Create New");
            // getRestAdapter runs at most once per reset cycle. While the field is non-null, it
            // is never called again.
            inHouseCustomAdsService = getRestAdapter(context).create(BannerAdsApi.class);
        }
        return inHouseCustomAdsService;
    }

    /**
     * Returns SetAdminPrivilegeApi. assign is a primitive boolean, so it is always sent as true or
     * false next to teamId and memberId.
     */
    public SetAdminPrivilegeApi getSetAdminPrivilegeService(Context context) {
        Logger.logMessage("RequestManager", "getSetAdminPrivilegeService()");
        if (setAdminPrivilegeService == null) {
            Logger.logMessage("RequestManager", "getSetAdminPrivilegeService(): Create New");
            setAdminPrivilegeService = getRestAdapter(context).create(SetAdminPrivilegeApi.class);
        }
        return setAdminPrivilegeService;
    }

    public void resetDeleteEventNameService() {
        Logger.logMessage("RequestManager", "resetDeleteEventNameService()");
        deleteEventNameService = null;
    }

    /**
     * Clears messageDeleteService, the MessageDeleteApi proxy from getMessageDeleteService.
     */
    public void resetMessageDeleteService() {
        Logger.logMessage("RequestManager", "resetMessageDeleteService()");
        messageDeleteService = null;
    }

    public void resetUserLoginService() {
        Logger.logMessage("RequestManager", "resetUserLoginService()");
        userLoginService = null;
    }

    /**
     * InboxItemListService spreads its HashMap into query parameters on GET /message/inbox;
     * InboxService declares the same request.
     */
    public InboxItemListService getInboxItemListService(Context context) {
        Logger.logMessage("RequestManager", "getInboxItemListService()");
        if (inboxItemListService == null) {
            Logger.logMessage("RequestManager", "getInboxItemListService(): Create New");
            inboxItemListService = getRestAdapter(context).create(InboxItemListService.class);
        }
        return inboxItemListService;
    }

    /**
     * SignedUpOffersApi inherits SponsorApi: offer signup, past winners, the user's offers list
     * and offer redemption.
     */
    public SignedUpOffersApi getSignedUpOffersService(Context context) {
        Logger.logMessage("RequestManager", "getSignedUpOffersService()");
        if (signedUpOffersService == null) {
            Logger.logMessage("RequestManager", "getSignedUpOffersService(): Create New");
            signedUpOffersService = getRestAdapter(context).create(SignedUpOffersApi.class);
        }
        return signedUpOffersService;
    }

    public void resetDeleteEventTypeService() {
        Logger.logMessage("RequestManager", "resetDeleteEventTypeService()");
        scheduleTypeApi = null;
    }

    public void resetOpponentTeamNameService() {
        Logger.logMessage("RequestManager", "resetOpponentTeamNameService()");
        opponentTeamNameService = null;
    }

    public void resetUserLogoutService() {
        Logger.logMessage("RequestManager", "resetUserLogoutService()");
        userLogoutService = null;
    }

    /**
     * In SignupItemApi, addSignupItem and updateSignupItem each have a form overload and a
     * multipart overload. volunteerForSignupItems and registerToSignupItems each take either three
     * form fields or a TeamSignupItemChangeList JSON body, and all of these reach the same
     * volunteer route.
     */
    public SignupItemApi getSignupItemService(Context context) {
        Logger.logMessage("RequestManager", "getSignupItemService()");
        if (signupItemService == null) {
            Logger.logMessage("RequestManager", "getSignupItemService() create new ");
            signupItemService = getRestAdapter(context).create(SignupItemApi.class);
        }
        return signupItemService;
    }

    public void resetDeleteLiveConversationService() {
        Logger.logMessage("RequestManager", "resetDeleteLiveConversationService()");
        deleteLiveConversationService = null;
    }

    public void resetOrganizationService() {
        Logger.logMessage("RequestManager", "resetOrganizationService()");
        organizationInfoService = null;
    }

    public void resetUserProfileService() {
        Logger.logMessage("RequestManager", "resetUserProfileService()");
        userProfileService = null;
    }

    /**
     * InterstitialAdsApi sends the map as query parameters to GET /intad.
     */
    public InterstitialAdsApi getInterstitialAdService(Context context) {
        Logger.logMessage("RequestManager", "getInterstitialAdService()");
        if (interstitialAdService == null) {
            Logger.logMessage("RequestManager", "getInterstitialAdService(): Create New");
            interstitialAdService = getRestAdapter(context).create(InterstitialAdsApi.class);
        }
        return interstitialAdService;
    }

    /**
     * SignupMemberApi has one GET /team/schedule/signup/members keyed by teamId.
     */
    public SignupMemberApi getSignupMemberService(Context context) {
        Logger.logMessage("RequestManager", "SignupMemberService()");
        if (signupMemberService == null) {
            Logger.logMessage("RequestManager", "SignupMemberService() create new ");
            signupMemberService = getRestAdapter(context).create(SignupMemberApi.class);
        }
        return signupMemberService;
    }

    public void resetDeleteMemberAttachmentService() {
        Logger.logMessage("RequestManager", "resetDeleteMemberAttachmentService()");
        deleteMemberAttachmentService = null;
    }

    public void resetPaidEventService() {
        Logger.logMessage("RequestManager", "resetPaidEventService()");
        ticketBuyApi = null;
    }

    public void resetViewScheduleService() {
        Logger.logMessage("RequestManager", "resetViewScheduleService()");
        viewScheduleService = null;
    }

    /**
     * AddCoachApi adds nothing to CoachAddApi: a form map posted to /team/coach/add.
     */
    public AddCoachApi getAddCoachService(Context context) {
        Logger.logMessage("RequestManager", "getAddCoachService()");
        if (addCoachService == null) {
            Logger.logMessage("RequestManager", "getAddCoachService() create new ");
            addCoachService = getRestAdapter(context).create(AddCoachApi.class);
        }
        return addCoachService;
    }

    /**
     * Returns CarpoolApi, cached in joinTeamRequestService. CarpoolApi extends DocumentService, so
     * besides the carpool routes it carries the team join form and multipart posts and the account
     * suggestions lookup.
     */
    public CarpoolApi getJoinTeamRequestService(Context context) {
        Logger.logMessage("RequestManager", "getJoinTeamRequestService()");
        if (joinTeamRequestService == null) {
            Logger.logMessage("RequestManager", "getJoinTeamRequestService(): Create New");
            joinTeamRequestService = getRestAdapter(context).create(CarpoolApi.class);
        }
        return joinTeamRequestService;
    }

    /**
     * ChatRepository inherits TeamPostApi, so the one proxy loads, edits and deletes posts, reads
     * comments, and creates or replies to chat messages with or without a file.
     */
    public ChatRepository getSocialApiService(Context context) {
        Logger.logMessage("RequestManager", "getSocialApiService()");
        if (socialApiService == null) {
            Logger.logMessage("RequestManager", "getSocialApiService(): Create New");
            socialApiService = getRestAdapter(context).create(ChatRepository.class);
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

    /**
     * AddExistingPlayerApi takes a prebuilt RequestBody, which Retrofit sends unchanged, content
     * type included, so the caller decides how the request is encoded.
     */
    public AddExistingPlayerApi getAddExistingPlayerService(Context context) {
        Logger.logMessage("RequestManager", "getAddExistingPlayerService()");
        if (addExistingPlayerService == null) {
            Logger.logMessage("RequestManager", "getAddExistingPlayerService() create new ");
            addExistingPlayerService = getRestAdapter(context).create(AddExistingPlayerApi.class);
        }
        return addExistingPlayerService;
    }

    /**
     * LiveCoverageApi inherits LiveScheduleApi: live schedules, match periods, live details, score
     * updates and the live notification switch.
     */
    public LiveCoverageApi getLiveCoverageService(Context context) {
        Logger.logMessage("RequestManager", "LiveCoverageService()");
        if (liveCoverageService == null) {
            Logger.logMessage("RequestManager", "LiveCoverageService() create new ");
            liveCoverageService = getRestAdapter(context).create(LiveCoverageApi.class);
        }
        return liveCoverageService;
    }

    /**
     * SponsorStoreApi has one GET /spns/list/all with lat and lon as query keys.
     */
    public SponsorStoreApi getSponsorStoreService(Context context) {
        Logger.logMessage("RequestManager", "getSponsorStoreService()");
        if (sponsorStoreService == null) {
            Logger.logMessage("RequestManager", "getSponsorStoreService(): Create New");
            sponsorStoreService = getRestAdapter(context).create(SponsorStoreApi.class);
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

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    /**
     * AddMembersApi inherits AddPlayersApi. Both methods post a ContactMembers object as JSON to
     * /team/players/add.
     */
    public AddMembersApi getAddMembersService(Context context) {
        Logger.logMessage("RequestManager", "AddMembersService()");
        if (addMembersService == null) {
            Logger.logMessage("RequestManager", "AddMembersService() create new ");
            addMembersService = getRestAdapter(context).create(AddMembersApi.class);
        }
        return addMembersService;
    }

    /**
     * ManagerApi inherits AttachmentService, whose routes list, add and delete a schedule's
     * managers.
     */
    public ManagerApi getManagerService(Context context) {
        Logger.logMessage("RequestManager", "getManagerService()");
        if (managerService == null) {
            Logger.logMessage("RequestManager", "getManagerService(): Create New");
            managerService = getRestAdapter(context).create(ManagerApi.class);
        }
        return managerService;
    }

    /**
     * SubscriptionApi inherits every SubscriptionItemApi route and adds its own.
     * getAdsFreeSubscriptionService builds a separate proxy of an interface extending this one, so
     * the same routes are reachable through two caches.
     */
    public SubscriptionApi getSubscriptionService(Context context) {
        Logger.logMessage("RequestManager", "getSubscriptionService()");
        if (subscriptionService == null) {
            Logger.logMessage("RequestManager", "getSubscriptionService(): Create New");
            subscriptionService = getRestAdapter(context).create(SubscriptionApi.class);
        }
        return subscriptionService;
    }

    public void resetDeleteScheduleService() {
        Logger.logMessage("RequestManager", "resetDeleteScheduleService()");
        deleteScheduleService = null;
    }

    public void resetPayPalService() {
        Logger.logMessage("RequestManager", "resetPayPalService()");
        payPalApi = null;
    }

    public void setLaunchedForProduction(boolean isLaunchedForProduction) {
        this.isLaunchedForProduction = isLaunchedForProduction;
    }

    /**
     * AddOtherMemberApi inherits OtherAddApi, whose two methods post the same form map to
     * /team/other/add.
     */
    public AddOtherMemberApi getAddOtherMemberService(Context context) {
        Logger.logMessage("RequestManager", "getAddOtherMemberService()");
        if (addOtherMemberService == null) {
            Logger.logMessage("RequestManager", "getAddOtherMemberService() create new ");
            addOtherMemberService = getRestAdapter(context).create(AddOtherMemberApi.class);
        }
        return addOtherMemberService;
    }

    /**
     * MarkAttendanceByAdminApi posts an Attendance JSON body to
     * /team/schedule/attendance/status/members. getMarkGoingStatusAdminService posts the same type
     * to /team/schedule/attendance/members.
     */
    public MarkAttendanceByAdminApi getMarkAttendanceByAdminService(Context context) {
        Logger.logMessage("RequestManager", "getMarkAttendanceByAdminService()");
        if (markAttendanceByAdminService == null) {
            Logger.logMessage("RequestManager", "getMarkAttendanceByAdminService() create new ");
            markAttendanceByAdminService = getRestAdapter(context).create(MarkAttendanceByAdminApi.class);
        }
        return markAttendanceByAdminService;
    }

    /**
     * SurveyApi inherits TeamSurveyApi, whose paths have no leading slash.
     */
    public SurveyApi getSurveyService(Context context) {
        Logger.logMessage("RequestManager", "getSurveyService()");
        if (surveyService == null) {
            Logger.logMessage("RequestManager", "getSurveyService(): Create New");
            surveyService = getRestAdapter(context).create(SurveyApi.class);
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

    /**
     * AddParentApi inherits ParentAddApi. addParent with a ParentDetail sends JSON, while the
     * map-plus-two-parts overload and addParentWithFiles send the same multipart request.
     */
    public AddParentApi getAddParentService(Context context) {
        Logger.logMessage("RequestManager", "getAddParentService()");
        if (addParentService == null) {
            Logger.logMessage("RequestManager", "getAddParentService() create new ");
            addParentService = getRestAdapter(context).create(AddParentApi.class);
        }
        return addParentService;
    }

    /**
     * MarkGoingStatusAdminApi inherits AttendanceApi: member attendance as an Attendance body and
     * bulk defaults as a PostBulkAttendance body, both JSON.
     */
    public MarkGoingStatusAdminApi getMarkGoingStatusAdminService(Context context) {
        Logger.logMessage("RequestManager", "getMarkGoingStatusAdminService()");
        if (markGoingStatusAdminService == null) {
            Logger.logMessage("RequestManager", "getMarkGoingStatusAdminService() create new ");
            markGoingStatusAdminService = getRestAdapter(context).create(MarkGoingStatusAdminApi.class);
        }
        return markGoingStatusAdminService;
    }

    /**
     * TeamDetailCache is a route interface like the others. Its proxy sends the team view GET and
     * the volunteer-hours GET, and this class keeps no response data for it.
     */
    public TeamDetailCache getTeamDetailService(Context context) {
        Logger.logMessage("RequestManager", "getTeamDetailService()");
        if (teamDetailService == null) {
            Logger.logMessage("RequestManager", "getTeamDetailService(): Create New");
            teamDetailService = getRestAdapter(context).create(TeamDetailCache.class);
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

    /**
     * AddPlayerApi inherits PlayerAddApi: a MemberDetail JSON body or a multipart map with one
     * file part, both posted to /team/player/add.
     */
    public AddPlayerApi getAddPlayerService(Context context) {
        Logger.logMessage("RequestManager", "getAddPlayerService()");
        if (addPlayerService == null) {
            Logger.logMessage("RequestManager", "getAddPlayerService(): Create New");
            addPlayerService = getRestAdapter(context).create(AddPlayerApi.class);
        }
        return addPlayerService;
    }

    /**
     * MarkMessageAsAbuseApi inherits ReportAbuseApi: one mcId form field posted to
     * /message/report/abuse.
     */
    public MarkMessageAsAbuseApi getMarkMessageAsAbuseService(Context context) {
        Logger.logMessage("RequestManager", "getMarkMessageAsAbuseService()");
        if (markMessageAsAbuseService == null) {
            Logger.logMessage("RequestManager", "getMarkMessageAsAbuseService(): Create New");
            markMessageAsAbuseService = getRestAdapter(context).create(MarkMessageAsAbuseApi.class);
        }
        return markMessageAsAbuseService;
    }

    /**
     * TeamDocApi inherits TeamDocumentApi: document update as a form or as multipart, the list by
     * teamId, and deletion with a TeamDocDeleteIds JSON body.
     */
    public TeamDocApi getTeamDocService(Context context) {
        Logger.logMessage("RequestManager", "getTeamDocService()");
        if (teamDocService == null) {
            Logger.logMessage("RequestManager", "getTeamDocService(): Create New");
            teamDocService = getRestAdapter(context).create(TeamDocApi.class);
        }
        return teamDocService;
    }

    public void resetEditUnRegCoachService() {
        Logger.logMessage("RequestManager", "resetEditUnRegCoachService()");
        editUnRegCoachService = null;
    }

    public void resetPaymentService() {
        Logger.logMessage("RequestManager", "resetPaymentService()");
        paymentService = null;
    }

    /**
     * AdsFlagApi inherits AdsSettingsApi: a GET and a JSON POST on /account/settings/ads.
     */
    public AdsFlagApi getAdsFlagService(Context context) {
        Logger.logMessage("RequestManager", "getAdsFlagService()");
        if (adsFlagService == null) {
            Logger.logMessage("RequestManager", "getAdsFlagService(): Create New");
            adsFlagService = getRestAdapter(context).create(AdsFlagApi.class);
        }
        return adsFlagService;
    }

    /**
     * MarkMessageAsDeleteApi inherits ConversationApi, which posts with mcId in the query string
     * and an empty body.
     */
    public MarkMessageAsDeleteApi getMarkMessageAsDeleteService(Context context) {
        Logger.logMessage("RequestManager", "getMarkMessageAsDeleteService()");
        if (markMessageAsDeleteService == null) {
            Logger.logMessage("RequestManager", "getMarkMessageAsDeleteService() create new ");
            markMessageAsDeleteService = getRestAdapter(context).create(MarkMessageAsDeleteApi.class);
        }
        return markMessageAsDeleteService;
    }

    /**
     * TeamItemApi repeats several of PaymentService's team and member payment-item routes under
     * other method names, on a proxy of its own.
     */
    public TeamItemApi getTeamItemService(Context context) {
        Logger.logMessage("RequestManager", "getTeamItemService()");
        if (teamItemService == null) {
            Logger.logMessage("RequestManager", "getTeamItemService() create new ");
            teamItemService = getRestAdapter(context).create(TeamItemApi.class);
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

    /**
     * AdsFreeSubscriptionApi adds nothing to SubscriptionApi; this cache is separate from
     * subscriptionService.
     */
    public AdsFreeSubscriptionApi getAdsFreeSubscriptionService(Context context) {
        Logger.logMessage("RequestManager", "getAdsFreeSubscriptionService()");
        if (adsFreeSubscriptionService == null) {
            Logger.logMessage("RequestManager", "getAdsFreeSubscriptionService(): Create New");
            adsFreeSubscriptionService = getRestAdapter(context).create(AdsFreeSubscriptionApi.class);
        }
        return adsFreeSubscriptionService;
    }

    /**
     * MarkScheduleAttendanceApi adds nothing to AttendApi. getAttendanceService builds another
     * AttendApi proxy into attendanceService, a separate cache for the same form POST.
     */
    public MarkScheduleAttendanceApi getMarkScheduleAttendanceService(Context context) {
        Logger.logMessage("RequestManager", "getMarkScheduleAttendanceService()");
        if (markScheduleAttendanceService == null) {
            Logger.logMessage("RequestManager", "getMarkScheduleAttendanceService(): Create New");
            markScheduleAttendanceService = getRestAdapter(context).create(MarkScheduleAttendanceApi.class);
        }
        return markScheduleAttendanceService;
    }

    /**
     * TeamLevelSettingsApi reads member or follower settings by teamId; the matching updates go
     * through getPostTeamLevelSettingsService.
     */
    public TeamLevelSettingsApi getTeamLevelSettingsService(Context context) {
        Logger.logMessage("RequestManager", "getTeamLevelSettingsService()");
        if (teamLevelSettingsService == null) {
            Logger.logMessage("RequestManager", "getTeamLevelSettingsService() create new ");
            teamLevelSettingsService = getRestAdapter(context).create(TeamLevelSettingsApi.class);
        }
        return teamLevelSettingsService;
    }

    public void resetEventReminderService() {
        Logger.logMessage("RequestManager", "resetEventReminderService()");
        scheduleReminderApi = null;
    }

    public void resetPromoMessageApi() {
        Logger.logMessage("RequestManager", "resetPromoMessageService()");
        promoMessageService = null;
    }

    /**
     * AppPropertiesApi inherits getConfig and getAppProperties, which both send GET /config. Like
     * every JSON object this Retrofit parses, the reply is also passed to the current activity's
     * applyServerSettings.
     */
    public AppPropertiesApi getAppPropertyApi(Context context) {
        Logger.logMessage("RequestManager", "getAppPropertiesService()");
        if (appPropertiesService == null) {
            Logger.logMessage("RequestManager", "getAppPropertiesService(): Create New");
            appPropertiesService = getRestAdapter(context).create(AppPropertiesApi.class);
        }
        return appPropertiesService;
    }

    /**
     * MarkScheduleAttendanceStatusApi adds setVolunteerHoursByAdmin, which posts a form map to the
     * same route as the inherited markAttendanceStatus.
     */
    public MarkScheduleAttendanceStatusApi getMarkScheduleAttendanceStatusService(Context context) {
        Logger.logMessage("RequestManager", "getMarkScheduleAttendanceStatusService()");
        if (markScheduleAttendanceStatusService == null) {
            Logger.logMessage("RequestManager", "getMarkScheduleAttendanceStatusService(): Create New");
            markScheduleAttendanceStatusService = getRestAdapter(context).create(MarkScheduleAttendanceStatusApi.class);
        }
        return markScheduleAttendanceStatusService;
    }

    /**
     * Cached in teamListService, separate from the teamRepository proxy of the same TeamListApi
     * type.
     */
    public TeamListApi getTeamListService(Context context) {
        Logger.logMessage("RequestManager", "getTeamListService()");
        if (teamListService == null) {
            Logger.logMessage("RequestManager", "getTeamListService(): Create New");
            teamListService = getRestAdapter(context).create(TeamListApi.class);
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

    /**
     * AppUpdatesApi has two methods that build the same GET /message/app/updates.
     */
    public AppUpdatesApi getAppUpdateCheckService(Context context) {
        Logger.logMessage("RequestManager", "getAppUpdateCheckService()");
        if (appUpdateCheckService == null) {
            Logger.logMessage("RequestManager", "getAppUpdateCheckService() create new ");
            appUpdateCheckService = getRestAdapter(context).create(AppUpdatesApi.class);
        }
        return appUpdateCheckService;
    }

    /**
     * MatchTypeApi inherits one GET /team/schedule/types keyed by teamId.
     */
    public MatchTypeApi getMatchTypeService(Context context) {
        Logger.logMessage("RequestManager", "getMatchTypeService()");
        if (matchTypeService == null) {
            Logger.logMessage("RequestManager", "getMatchTypeService(): Create New");
            matchTypeService = getRestAdapter(context).create(MatchTypeApi.class);
        }
        return matchTypeService;
    }

    /**
     * TeamMsgDetailListApi inherits MessageRepliesApi. Replies need both mcId and messageId, while
     * the message detail needs messageId only.
     */
    public TeamMsgDetailListApi getTeamMsgDetailListService(Context context) {
        Logger.logMessage("RequestManager", "getTeamMsgDetailListService()");
        if (teamMsgDetailListService == null) {
            Logger.logMessage("RequestManager", "getTeamMsgDetailListService(): Create New");
            teamMsgDetailListService = getRestAdapter(context).create(TeamMsgDetailListApi.class);
        }
        return teamMsgDetailListService;
    }

    public void resetFeedbackService() {
        Logger.logMessage("RequestManager", "resetFeedbackService()");
        feedbackService = null;
    }

    public void resetRemoveMemberService() {
        Logger.logMessage("RequestManager", "resetRemoveMemberService()");
        removeMemberService = null;
    }

    /**
     * AssignAdminToMessagingGroupApi inherits ChatGroupAdminAddApi: groupId and memberId posted to
     * /message/group/admin/add.
     */
    public AssignAdminToMessagingGroupApi getAssignAdminToMessagingGroupService(Context context) {
        Logger.logMessage("RequestManager", "getAssignAdminToMessagingGroupService");
        if (assignAdminToMessagingGroupService == null) {
            Logger.logMessage("RequestManager", "getAssignAdminToMessagingGroupService: create new");
            assignAdminToMessagingGroupService = getRestAdapter(context).create(AssignAdminToMessagingGroupApi.class);
        }
        return assignAdminToMessagingGroupService;
    }

    private CarpoolApi carPoolUsersService;

    /**
     * Holds the MemberDetailService proxy from getMemberDetailService; resetMemberDetailService
     * clears it.
     */
    private MemberDetailService liveScheduleRepository;

    private MemberMessageStatusService memberMessageStatusService;

    private MatchScoreApi teamScoreListService;

    private MessageBlockService messagingBlockService;

    /**
     * Holds the PaymentService proxy returned by getTeamService; resetTeamService clears it.
     */
    private PaymentService messageApi;

    private AccountEmailApi changeEmailService;

    /**
     * Holds the MarkService proxy returned by getTicketService; resetTicketService clears it.
     */
    private MarkService markApi;

    private SaleItemApi saleItemApi;

    private FundraiserApi fundraiserApi;

    private PaymentHistoryApi paymentHistoryApi;

    private SettingsViewApi settingsViewApi;

    private ScheduleGuestApi scheduleGuestApi;



    private TeamService teamService;


    private AssignAdminApi assignAdminService;

    private TicketBuyApi ticketBuyApi;

    /**
     * MemberDetailService reads a member with teamId then memberId, but posts reinvite with
     * memberId then teamId. Both are Strings, so a swapped call still compiles.
     */
    public MemberDetailService getMemberDetailService(Context context) {
        Logger.logMessage("RequestManager", "getMemberDetailService()");
        if (liveScheduleRepository == null) {
            Logger.logMessage("RequestManager", "getMemberDetailService(): Create New");
            liveScheduleRepository = getRestAdapter(context).create(MemberDetailService.class);
        }
        return liveScheduleRepository;
    }

    /**
     * MessageFlagApi's flagList and getTeamMsgFlagList build the same GET from a query map.
     */
    public MessageFlagApi getTeamMsgFlagListService(Context context) {
        Logger.logMessage("RequestManager", "getTeamMsgFlagListService()");
        if (teamMsgFlagListService == null) {
            Logger.logMessage("RequestManager", "getTeamMsgFlagListService(): Create New");
            teamMsgFlagListService = getRestAdapter(context).create(MessageFlagApi.class);
        }
        return teamMsgFlagListService;
    }

    /**
     * Clears forgotPasswordService.
     */
    public void resetForgotPasswordService() {
        Logger.logMessage("RequestManager", "resetForgotPasswordService()");
        forgotPasswordService = null;
    }

    public void resetRemoveOtherMemberService() {
        Logger.logMessage("RequestManager", "resetRemoveOtherMemberService()");
        removeOtherMemberService = null;
    }

    /**
     * ScheduleCancelApi posts one scheduleId form field to /team/schedule/cancel.
     */
    public ScheduleCancelApi getCancelScheduleService(Context context) {
        Logger.logMessage("RequestManager", "CancelScheduleService()");
        if (cancelScheduleService == null) {
            Logger.logMessage("RequestManager", "CancelScheduleService() create new ");
            cancelScheduleService = getRestAdapter(context).create(ScheduleCancelApi.class);
        }
        return cancelScheduleService;
    }

    /**
     * MemberMessageStatusService sends messageId and mcId as query keys on GET
     * /message/conversation/info.
     */
    public MemberMessageStatusService getMemberMessageStatusService(Context context) {
        Logger.logMessage("RequestManager", "getMemberMessageStatusService()");
        if (memberMessageStatusService == null) {
            Logger.logMessage("RequestManager", "getMemberMessageStatusService() create new ");
            memberMessageStatusService = getRestAdapter(context).create(MemberMessageStatusService.class);
        }
        return memberMessageStatusService;
    }

    /**
     * MatchScoreApi has form and multipart updates to /team/match/score/update under several
     * names. A null file part sends the multipart request without it, and deletion needs teamId
     * and scoreId.
     */
    public MatchScoreApi getTeamScoreListService(Context context) {
        Logger.logMessage("RequestManager", "getTeamScoreListService()");
        if (teamScoreListService == null) {
            Logger.logMessage("RequestManager", "getTeamScoreListService() create new ");
            teamScoreListService = getRestAdapter(context).create(MatchScoreApi.class);
        }
        return teamScoreListService;
    }

    /**
     * Clears fundraiserApi, which holds the FundraiserApi proxy.
     */
    public void resetFundraiserService() {
        Logger.logMessage("RequestManager", "resetFundraiserService()");
        fundraiserApi = null;
    }

    public void resetRemoveParentService() {
        Logger.logMessage("RequestManager", "resetRemoveParentService()");
        removeParentService = null;
    }

    /**
     * Cached in carPoolUsersService, separate from the CarpoolApi proxy in joinTeamRequestService,
     * so resetting one leaves the other in place.
     */
    public CarpoolApi getCarPoolUsersService(Context context) {
        Logger.logMessage("RequestManager", "getCarPoolUsersService()");
        if (carPoolUsersService == null) {
            Logger.logMessage("RequestManager", "getCarPoolUsersService(): Create New");
            carPoolUsersService = getRestAdapter(context).create(CarpoolApi.class);
        }
        return carPoolUsersService;
    }

    /**
     * MessageBlockService posts a MessagingBlockRequest as JSON to block or unblock and reads the
     * blocked list with a GET.
     */
    public MessageBlockService getMemberMessagingBlockService(Context context) {
        Logger.logMessage("RequestManager", "getMemberMessagingBlockService()");
        if (messagingBlockService == null) {
            Logger.logMessage("RequestManager", "getMemberMessagingBlockService(): Create New");
            messagingBlockService = getRestAdapter(context).create(MessageBlockService.class);
        }
        return messagingBlockService;
    }

    /**
     * Returns PaymentService, not a team-only interface; its team create, update and inactivate
     * routes come from TeamService, and its cache is messageApi.
     */
    public PaymentService getTeamService(Context context) {
        Logger.logMessage("RequestManager", "getTeamService()");
        if (messageApi == null) {
            Logger.logMessage("RequestManager", "getTeamService(): Create New");
            messageApi = getRestAdapter(context).create(PaymentService.class);
        }
        return messageApi;
    }

    public void resetAssignAdminService() {
        Logger.logMessage("RequestManager", "resetGetAssignAdminToMessagingGroupService");
        assignAdminService = null;
    }

    public void resetRemovePlayerService() {
        Logger.logMessage("RequestManager", "resetRemovePlayerService()");
        removePlayerService = null;
    }

    /**
     * Returns AccountEmailApi, whose two methods use different routes and encodings: a
     * query-string POST and a form POST.
     */
    public AccountEmailApi getChangeEmailService(Context context) {
        Logger.logMessage("RequestManager", "getChangeEmailService()");
        if (changeEmailService == null) {
            Logger.logMessage("RequestManager", "getChangeEmailService() create new ");
            changeEmailService = getRestAdapter(context).create(AccountEmailApi.class);
        }
        return changeEmailService;
    }

    /**
     * ConversationListApi sends the HashMap as query parameters to GET /message/conversations.
     */
    public ConversationListApi getMessageConversationListService(Context context) {
        Logger.logMessage("RequestManager", "getMessageConversationListService()");
        if (messageConversationListService == null) {
            Logger.logMessage("RequestManager", "getMessageConversationListService() create new ");
            messageConversationListService = getRestAdapter(context).create(ConversationListApi.class);
        }
        return messageConversationListService;
    }

    /**
     * TrackingItemApi inherits TrackingItemRepository. createTrackingItem has a form overload and
     * a multipart overload, and updateTrackingItem has a multipart overload and a
     * TeamTrackItemJson JSON overload on the same route.
     */
    public TrackingItemApi getTeamTrackItemsService(Context context) {
        Logger.logMessage("RequestManager", "getTeamTrackItemsService()");
        if (teamTrackItemsService == null) {
            Logger.logMessage("RequestManager", "getTeamTrackItemsService() create new ");
            teamTrackItemsService = getRestAdapter(context).create(TrackingItemApi.class);
        }
        return teamTrackItemsService;
    }

    /**
     * Clears the proxy returned by getChatGroupDetailService, so its next call builds a new one
     * from the current adapter.
     */
    public void resetChatGroupDetailService() {
        Logger.logMessage("RequestManager", "resetGetChatGroupDetailService()");
        chatGroupDetailsApi = null;
    }

    public void resetRespondTeamJoinRequestService() {
        Logger.logMessage("RequestManager", "resetRespondTeamJoinRequestService()");
        joinAcceptService = null;
    }

    /**
     * PasswordApi posts oldPassword and newPassword as form fields to /account/changepass.
     */
    public PasswordApi getChangePasswordService(Context context) {
        Logger.logMessage("RequestManager", "getChangePasswordService()");
        if (passwordApi == null) {
            Logger.logMessage("RequestManager", "getChangePasswordService() create new ");
            passwordApi = getRestAdapter(context).create(PasswordApi.class);
        }
        return passwordApi;
    }

    /**
     * MessageDeleteApi posts a DeleteMessagesRequest as JSON to /message/mark/delete.
     */
    public MessageDeleteApi getMessageDeleteService(Context context) {
        Logger.logMessage("RequestManager", "getMessageDeleteService()");
        if (messageDeleteService == null) {
            Logger.logMessage("RequestManager", "getMessageDeleteService(): Create New");
            messageDeleteService = getRestAdapter(context).create(MessageDeleteApi.class);
        }
        return messageDeleteService;
    }

    /**
     * MarkService carries the ticket routes: fetch a ticket from a map body, check in, cancel a
     * check-in and send a ticket.
     */
    public MarkService getTicketService(Context context) {
        Logger.logMessage("RequestManager", "getTicketService()");
        if (markApi == null) {
            Logger.logMessage("RequestManager", "getTicketService(): Create New");
            markApi = getRestAdapter(context).create(MarkService.class);
        }
        return markApi;
    }

    /**
     * Clears deleteMessagingGroupService.
     */
    public void resetDeleteMessagingGroupService() {
        Logger.logMessage("RequestManager", "resetGetDeleteMessagingGroupService");
        deleteMessagingGroupService = null;
    }

    /**
     * Drops only the shared Retrofit. Cached proxies still use the Retrofit and client they were
     * built from, with its base URL and captured context, until each is reset. Until
     * getRestAdapter builds again, cancelAllRequests has nothing to cancel.
     */
    public void resetRestAdapter() {
        Logger.logMessage("RequestManager", "resetRestAdapter()");
        retrofit = null;
    }

    /**
     * ChatGroupDetailsApi reads one group by groupId with GET /message/group/details.
     */
    public ChatGroupDetailsApi getChatGroupDetailService(Context context) {
        Logger.logMessage("RequestManager", "getChatGroupDetailService()");
        if (chatGroupDetailsApi == null) {
            Logger.logMessage("RequestManager", "getChatGroupDetailService(): Create New");
            chatGroupDetailsApi = getRestAdapter(context).create(ChatGroupDetailsApi.class);
        }
        return chatGroupDetailsApi;
    }

    /**
     * NotificationDetailService reads one notification by id with GET
     * /account/notification/details.
     */
    public NotificationDetailService getNotificationDetailService(Context context) {
        Logger.logMessage("RequestManager", "getNotificationDetailService()");
        if (notificationDetailService == null) {
            Logger.logMessage("RequestManager", "getNotificationDetailService() create new ");
            notificationDetailService = getRestAdapter(context).create(NotificationDetailService.class);
        }
        return notificationDetailService;
    }

    /**
     * TfaService enables or disables two-factor auth with signed headers and posts codes to a
     * caller-supplied URL.
     */
    public TfaService getTwoFactorAuthService(Context context) {
        Logger.logMessage("RequestManager", "getTwoFactorAuthService()");
        if (tfaService == null) {
            Logger.logMessage("RequestManager", "getTwoFactorAuthService(): Create New");
            tfaService = getRestAdapter(context).create(TfaService.class);
        }
        return tfaService;
    }

    /**
     * Clears exitGroupApi, the GroupExitApi proxy from getExitMessagingGroupService.
     */
    public void resetExitGroupMessagingService() {
        Logger.logMessage("RequestManager", "resetGetExitGroupMessagingservice");
        exitGroupApi = null;
    }

    /**
     * Clears saleItemService.
     */
    public void resetSaleItemService() {
        Logger.logMessage("RequestManager", "resetSaleItemService()");
        saleItemService = null;
    }

    /**
     * ScheduleRuleApi posts teamIds, eventType and opponentTeamName as form fields, the same
     * request ScheduleRuleCheckService declares.
     */
    public ScheduleRuleApi getCheckScheduleRuleService(Context context) {
        Logger.logMessage("RequestManager", "CheckScheduleRuleService()");
        if (scheduleRuleCheckService == null) {
            Logger.logMessage("RequestManager", "CheckScheduleRuleService() create new ");
            scheduleRuleCheckService = getRestAdapter(context).create(ScheduleRuleApi.class);
        }
        return scheduleRuleCheckService;
    }

    /**
     * OpponentDefaultsApi reads default opponent names with a type query; a null type leaves the
     * key off.
     */
    public OpponentDefaultsApi getOpponentTeamNameService(Context context) {
        Logger.logMessage("RequestManager", "getOpponentTeamNameService()");
        if (opponentTeamNameService == null) {
            Logger.logMessage("RequestManager", "getOpponentTeamNameService(): Create New");
            opponentTeamNameService = getRestAdapter(context).create(OpponentDefaultsApi.class);
        }
        return opponentTeamNameService;
    }

    /**
     * ChatGroupMemberUpdateApi posts groupId and a single members string to
     * /message/group/member/update.
     */
    public ChatGroupMemberUpdateApi getUpdateMembersToMessagingGroupService(Context context) {
        Logger.logMessage("RequestManager", "getUpdateMembersToMessagingGroupService");
        if (updateMembersService == null) {
            Logger.logMessage("RequestManager", "getUpdateMembersToMessagingGroupService: create new");
            updateMembersService = getRestAdapter(context).create(ChatGroupMemberUpdateApi.class);
        }
        return updateMembersService;
    }

    /**
     * Clears the proxy returned by getMessageConversationListService, so its next call builds a
     * new one.
     */
    public void resetMessageConversationListService() {
        Logger.logMessage("RequestManager", "resetGetMessageConversationListService()");
        messageConversationListService = null;
    }

    /**
     * Clears saleItemApi, which holds the SaleItemApi proxy.
     */
    public void resetSalesPaymentService() {
        Logger.logMessage("RequestManager", "resetSalesPaymentService()");
        saleItemApi = null;
    }

    /**
     * AccountCreateApi posts the sign-up form and reads a UserProfileResponse.
     */
    public AccountCreateApi getCreateAccountService(Context context) {
        Logger.logMessage("RequestManager", "getCreateAccountService()");
        if (accountCreateApi == null) {
            Logger.logMessage("RequestManager", "getCreateAccountService(): Create New");
            accountCreateApi = getRestAdapter(context).create(AccountCreateApi.class);
        }
        return accountCreateApi;
    }

    /**
     * OrganizationInfoApi inherits the info form POST and the info GET from
     * OrganizationInfoService.
     */
    public OrganizationInfoApi getOrganizationService(Context context) {
        Logger.logMessage("RequestManager", "OrganizationService()");
        if (organizationInfoService == null) {
            Logger.logMessage("RequestManager", "OrganizationService() create new ");
            organizationInfoService = getRestAdapter(context).create(OrganizationInfoApi.class);
        }
        return organizationInfoService;
    }

    /**
     * ChatGroupUpdateApi updates a group either as a form or as multipart with an image part.
     */
    public ChatGroupUpdateApi getUpdateMessagingGroupService(Context context) {
        Logger.logMessage("RequestManager", "getUpdateMessagingGroupService");
        if (chatGroupUpdateApi == null) {
            Logger.logMessage("RequestManager", "getUpdateMessagingGroupService: create new");
            chatGroupUpdateApi = getRestAdapter(context).create(ChatGroupUpdateApi.class);
        }
        return chatGroupUpdateApi;
    }

    /**
     * Clears the proxy returned by getNotificationDetailService, so its next call builds a new
     * one.
     */
    public void resetNotificationDetailService() {
        Logger.logMessage("RequestManager", "resetNotificationDetailService()");
        notificationDetailService = null;
    }

    /**
     * Clears teamRepository, the same field resetSanMarcosTeamsService clears.
     */
    public void resetPartnerTeamsService() {
        Logger.logMessage("RequestManager", "resetPartnerTeamsService()");
        teamRepository = null;
    }

    /**
     * ChatGroupCreateApi creates a group from a form map or from multipart with an image part, and
     * reads CreateChatGroupResponse.
     */
    public ChatGroupCreateApi getCreateNewChatGroupService(Context context) {
        Logger.logMessage("RequestManager", "getCreateNewChatGroupService()");
        if (chatGroupCreateApi == null) {
            Logger.logMessage("RequestManager", "getCreateNewChatGroupService(): Create New");
            chatGroupCreateApi = getRestAdapter(context).create(ChatGroupCreateApi.class);
        }
        return chatGroupCreateApi;
    }

    /**
     * Despite the method name, this returns the TicketBuyApi proxy, cached in
     * ticketBuyApi.
     */
    public TicketBuyApi getPaidEventService(Context context) {
        Logger.logMessage("RequestManager", "getPaidEventService()");
        if (ticketBuyApi == null) {
            Logger.logMessage("RequestManager", "getPaidEventService(): Create New");
            ticketBuyApi = getRestAdapter(context).create(TicketBuyApi.class);
        }
        return ticketBuyApi;
    }

    /**
     * ScheduleNotesApi posts member notes and admin notes to separate routes, each as a form or as
     * multipart.
     */
    public ScheduleNotesApi getUpdateNotesAndAttachmentService(Context context) {
        Logger.logMessage("RequestManager", "UpdateNotesAndAttachmentService()");
        if (scheduleNotesApi == null) {
            Logger.logMessage("RequestManager", "UpdateNotesAndAttachmentService() create new ");
            scheduleNotesApi = getRestAdapter(context).create(ScheduleNotesApi.class);
        }
        return scheduleNotesApi;
    }

    /**
     * Clears joinListService, the JoinListApi proxy from getPendingJoinRequestsService.
     */
    public void resetPendingJoinRequestsService() {
        Logger.logMessage("RequestManager", "resetGetPendingJoinRequestsService()");
        joinListService = null;
    }

    public void resetScheduleFavoriteListService() {
        Logger.logMessage("RequestManager", "resetScheduleFavoriteListService()");
        scheduleFavoriteListService = null;
    }

    /**
     * CreateScheduleApi inherits EventCreateApi. createEvent posts a CreateEvent as JSON, and
     * createEventWithImage sends a multipart map with an image part.
     */
    public CreateScheduleApi getCreateScheduleService(Context context) {
        Logger.logMessage("RequestManager", "getCreateScheduleService()");
        if (createScheduleService == null) {
            Logger.logMessage("RequestManager", "getCreateScheduleService(): Create New");
            createScheduleService = getRestAdapter(context).create(CreateScheduleApi.class);
        }
        return createScheduleService;
    }

    /**
     * Returns the PaidMemberService proxy, cached in paidMemberService.
     */
    public PaidMemberService getPaidMemberService(Context context) {
        Logger.logMessage("RequestManager", "getPaidMemberService()");
        if (paidMemberService == null) {
            Logger.logMessage("RequestManager", "getPaidMemberService(): Create New");
            paidMemberService = getRestAdapter(context).create(PaidMemberService.class);
        }
        return paidMemberService;
    }

    /**
     * Returns the MemberStatusApi proxy, cached in memberStatusApi. The log text below uses a
     * different method name.
     */
    public MemberStatusApi getUpdatePlayerDetailService(Context context) {
        Logger.logMessage("RequestManager", "getUpdatePlayerDetailService()");
        if (memberStatusApi == null) {
            Logger.logMessage("RequestManager", "getUpdatePlayerService() create new ");
            memberStatusApi = getRestAdapter(context).create(MemberStatusApi.class);
        }
        return memberStatusApi;
    }

    /**
     * Clears pendingRequestCountService.
     */
    public void resetPendingRequestCountService() {
        Logger.logMessage("RequestManager", "resetGetPendingRequestCountService");
        pendingRequestCountService = null;
    }

    /**
     * Clears scheduleListService, the field getScheduleService fills, not the cardApi field behind
     * getScheduleListService.
     */
    public void resetScheduleListService() {
        Logger.logMessage("RequestManager", "resetScheduleListService()");
        scheduleListService = null;
    }

    /**
     * CreateVenueApi inherits CreateVenueService, the venue-create form POST.
     */
    public CreateVenueApi getCreateVenueService(Context context) {
        Logger.logMessage("RequestManager", "getCreateVenueService()");
        if (createVenueService == null) {
            Logger.logMessage("RequestManager", "getCreateVenueService(): Create New");
            createVenueService = getRestAdapter(context).create(CreateVenueApi.class);
        }
        return createVenueService;
    }

    /**
     * ScheduleAttendanceApi reads players' attendance for one schedule with GET
     * /team/schedule/players/attendance.
     */
    public ScheduleAttendanceApi getParentAttendanceService(Context context) {
        Logger.logMessage("RequestManager", "getParentAttendanceService()");
        if (parentAttendanceService == null) {
            Logger.logMessage("RequestManager", "getParentAttendanceService(): Create New");
            parentAttendanceService = getRestAdapter(context).create(ScheduleAttendanceApi.class);
        }
        return parentAttendanceService;
    }

    /**
     * Returns the ScheduleUpdateApi proxy, cached in scheduleUpdateApi.
     */
    public ScheduleUpdateApi getUpdateScheduleDetailsService(Context context) {
        Logger.logMessage("RequestManager", "getUpdateScheduleDetailsService()");
        if (scheduleUpdateApi == null) {
            Logger.logMessage("RequestManager", "getUpdateScheduleDetailsService(): Create New");
            scheduleUpdateApi = getRestAdapter(context).create(ScheduleUpdateApi.class);
        }
        return scheduleUpdateApi;
    }

    public void resetRecentNotificationListService() {
        Logger.logMessage("RequestManager", "resetGetRecentNotificationListService()");
        recentNotificationListService = null;
    }

    /**
     * Clears attendanceRepository, the PaymentProfileService proxy from getSearchTeamService.
     */
    public void resetSearchTeamService() {
        Logger.logMessage("RequestManager", "resetSearchTeamService()");
        attendanceRepository = null;
    }

    /**
     * CustomParameterService reads custom parameters by teamId and memberType and saves them from
     * a form map, each through two same-route methods.
     */
    public CustomParameterService getCustomParameterService(Context context) {
        Logger.logMessage("RequestManager", "getCustomParameterService()");
        if (customParameterService == null) {
            Logger.logMessage("RequestManager", "getCustomParameterService() create new ");
            customParameterService = getRestAdapter(context).create(CustomParameterService.class);
        }
        return customParameterService;
    }

    /**
     * Returns the PayPalApi proxy, cached in payPalApi.
     */
    public PayPalApi getPayPalService(Context context) {
        Logger.logMessage("RequestManager", "getPayPalService()");
        if (payPalApi == null) {
            Logger.logMessage("RequestManager", "getPayPalService(): Create New");
            payPalApi = getRestAdapter(context).create(PayPalApi.class);
        }
        return payPalApi;
    }

    /**
     * LocationUpdateApi posts the location map as a form to /account/location, the same path the
     * read uses with GET.
     */
    public LocationUpdateApi getUpdateUserLocationService(Context context) {
        Logger.logMessage("RequestManager", "getUpdateUserLocationService()");
        if (updateUserLocationService == null) {
            Logger.logMessage("RequestManager", "getUpdateUserLocationService(): Create New");
            updateUserLocationService = getRestAdapter(context).create(LocationUpdateApi.class);
        }
        return updateUserLocationService;
    }

    /**
     * Clears chatGroupMemberRemoveApi.
     */
    public void resetRemoveMemberFromMessagingGroupService() {
        Logger.logMessage("RequestManager", "resetGetRemoveMemberFromMessagingGroupService");
        chatGroupMemberRemoveApi = null;
    }

    /**
     * Clears scheduleRepository, the TeamService proxy from getSearchVenueService.
     */
    public void resetSearchVenueService() {
        Logger.logMessage("RequestManager", "resetSearchVenueService()");
        scheduleRepository = null;
    }

    /**
     * activeOnly is sent as the query key active and, being a primitive boolean, is always
     * present. scheduleId and itemId are path-encoded, so each stays a single segment.
     */
    public interface SaleItemService {
        @retrofit2.http.GET("/schedule/{scheduleId}/sale/items")
        retrofit2.Call<SaleItemListResponse> getSaleItems(
                @retrofit2.http.Path("scheduleId") String scheduleId,
                @retrofit2.http.Query("active") boolean activeOnly);

        @retrofit2.http.POST("/schedule/{scheduleId}/sale/item")
        retrofit2.Call<CommonResponse> addSaleItem(
                @retrofit2.http.Path("scheduleId") String scheduleId,
                @retrofit2.http.Body AddSaleItemRequest request);

        @retrofit2.http.DELETE("/schedule/{scheduleId}/sale/item/{itemId}")
        retrofit2.Call<CommonResponse> deleteSaleItem(
                @retrofit2.http.Path("scheduleId") String scheduleId,
                @retrofit2.http.Path("itemId") String itemId);

        @retrofit2.http.PUT("/schedule/{scheduleId}/sale/item/{itemId}/toggle")
        retrofit2.Call<CommonResponse> toggleSaleItem(
                @retrofit2.http.Path("scheduleId") String scheduleId,
                @retrofit2.http.Path("itemId") String itemId);
    }

    /**
     * POST with mcId in the query string and no body parameter, so Retrofit sends an empty body.
     */
    public interface ConversationApi {
        @retrofit2.http.POST("/message/conversation/mark/delete")
        retrofit2.Call<CommonResponse> deleteMessage(
                @retrofit2.http.Query("mcId") String mcId);
    }

    public interface ReportAbuseApi {
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/message/report/abuse")
        retrofit2.Call<CommonResponse> reportAbuse(
                @retrofit2.http.Field("mcId") String mcId);
    }

    /**
     * Both paths lack a leading slash; the Retrofit base rules in getRestAdapter make them resolve
     * like the slash-prefixed paths.
     */
    public interface MemberDetailService {
        @retrofit2.http.GET("team/member/view")
        retrofit2.Call<MemberDetailResponse> getMemberView(
                @retrofit2.http.Query("teamId") String teamId,
                @retrofit2.http.Query("memberId") String memberId);

        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("team/member/reinvite")
        retrofit2.Call<CommonResponse> reinviteMember(
                @retrofit2.http.Field("memberId") String memberId,
                @retrofit2.http.Field("teamId") String teamId);
    }

    public interface MessageFlagApi {
        @retrofit2.http.GET("/message/conversation/response/flag/v2")
        retrofit2.Call<TeamMsgFlagListResponse> flagList(
                @retrofit2.http.QueryMap HashMap<String, String> request);

        @GET("/message/conversation/response/flag/v2")
        Call<TeamMsgFlagListResponse> getTeamMsgFlagList(@QueryMap HashMap<String, String> params);
    }

    /**
     * Same form POST as ScheduleRuleCheckService, written with fully qualified annotations.
     */
    public interface ScheduleRuleApi {
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/team/schedule/rule/check")
        retrofit2.Call<ScheduleRuleResponse> checkScheduleRule(
                @retrofit2.http.Field("teamIds") String teamIds,
                @retrofit2.http.Field("eventType") String eventType,
                @retrofit2.http.Field("opponentTeamName") String opponentTeamName);
    }

    public interface MemberMessageStatusService {
        @retrofit2.http.GET("/message/conversation/info")
        retrofit2.Call<MemberMessageStatusResponse> getMemberMessageStatus(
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
        retrofit2.Call<CommonResponse> deleteGroup(
                @retrofit2.http.Field("groupId") String groupId);
    }

    /**
     * updateMatchScore takes a free-form field map, and enable is a primitive boolean that is
     * always sent as true or false.
     */
    public interface LiveScheduleApi {
        @retrofit2.http.GET("/team/schedule/match/periods")
        retrofit2.Call<MatchPeriodResponse> getEventPeriods(
                @retrofit2.http.Query("scheduleId") String scheduleId);

        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/team/schedule/match/score")
        retrofit2.Call<CommonResponse> updateMatchScore(
                @retrofit2.http.FieldMap Map<String, String> request);

        @retrofit2.http.GET("/team/schedule/live")
        retrofit2.Call<LiveScheduleListResponse> fetchLiveSchedules();

        @retrofit2.http.GET("/team/schedule/conv/details")
        retrofit2.Call<LiveScheduleDetailResponse> fetchDetail(
                @retrofit2.http.Query("scheduleId") String scheduleId);

        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/team/schedule/live/notifications")
        retrofit2.Call<CommonResponse> updateNotificationFlag(
                @retrofit2.http.Field("scheduleId") String scheduleId,
                @retrofit2.http.Field("enable") boolean enable);
    }
    private Retrofit retrofitClient;
    private AccountLoginService accountLoginService;
    private AccountCreateApi accountCreateApi;
    private OrganizationRepository organizationRepository;
    private ReminderService reminderService;
    private CardService cardService;
    private AdsService adsService;
    private BannerAdService bannerAdService;
    private MarkService markService;
    private ChatGroupMemberUpdateApi chatGroupMemberUpdateApi;
    private ScheduleCreateApi scheduleCreateApi;

    /**
     * Paths here have no leading slash. getSurveyDetails fills its path from an argument named
     * teamId, and getSurveyStatus fills two path segments.
     */
    public interface TeamSurveyApi {

        @POST("team/survey")
        Call<CommonResponse> createSurvey(@Body TeamSurvey survey);

        @HTTP(method = "DELETE", path = "team/survey/questions", hasBody = true)
        Call<CommonResponse> deleteSurveyQuestions(@Body SurveyQuestionDelete surveyQuestionDelete);

        @GET("team/survey")
        Call<TeamSurveyResponse> fetchSurveys();

        @GET("team/survey/{teamId}")
        Call<SurveyDetailResponse> getSurveyDetails(@Path("teamId") String teamId);

        @POST("team/survey/flag")
        Call<CommonResponse> submitSurveyAnswer(@Body SurveyDetail details);

        @GET("team/survey/response/{surveyId}/{questionId}")
        Call<PersonStatusResponse> getSurveyStatus(@Path("surveyId") String surveyId, @Path("questionId") String questionId);

        @POST("team/survey/update")
        Call<CommonResponse> updateSurvey(@Body SurveyDetail details);
    }

    /**
     * Payment methods are fetched with a POST whose JSON body is a RequestPaymentItemMethod.
     */
    public interface TeamPaymentMethodApi {
        @POST("/team/payment/methods/v2")
        Call<PaymentMethodResponse> getPaymentMethods(@Body RequestPaymentItemMethod method);
    }

    /**
     * Subscription item management: create, update, list, detail and delete items, manage member
     * subscriptions, calculate amounts and send reminders. Body types range from model classes to
     * raw maps, and Gson serializes every one of them.
     */
    public interface SubscriptionItemApi {

        @POST("/team/subscription/item")
        Call<CommonResponse> createSubscriptionItem(@Body SubscriptionCreate subscriptionCreate);

        @PUT("/team/subscription/item/{subscriptionItemId}")
        Call<CommonResponse> updateSubscriptionItem(@Path("subscriptionItemId") String subscriptionItemId,
                                                    @Body SubscriptionCreate subscriptionCreate);

        @GET("/team/{teamId}/subscription/items")
        Call<TeamSubscriptionListResponse> getSubscriptions(@Path("teamId") String teamId);

        @GET("/team/subscription/item/frequency")
        Call<SubscriptionFrequencyListResponse> getFrequencies();

        @GET("/team/subscription/item/{subscriptionItemId}")
        Call<SubscriptionDetailResponse> getSubscriptionDetail(@Path("subscriptionItemId") String subscriptionItemId);

        @DELETE("/team/subscription/item/{subscriptionItemId}")
        Call<CommonResponse> deleteSubscription(@Path("subscriptionItemId") String subscriptionItemId);

        @DELETE("/team/subscription/item/category")
        Call<CommonResponse> deleteSubscriptionCategory(@Query("customCategory") String customCategory);

        @GET("/team/member/subscription/items")
        Call<MemberSubscriptionListResponse> getMemberSubscriptionItems(@QueryMap Map<String, String> query);

        /**
         * Gson writes the HashMap of Object to Object with each key in its string form and each
         * value by its runtime type.
         */
        @POST("/payment/subscriptionitem/amount/calculate")
        Call<ItemPriceDetailResponse> calculateItemAmount(@Body HashMap<Object, Object> object);

        @POST("/payment/subscriptionitem/pay")
        Call<PaymentSuccessResponse> payNow(@Body PayNowModel payNowModel);

        @POST("/team/member/subscription/item/{memberSubscriptionItemId}/subscribe")
        Call<CommonResponse> subscribeMemberItem( @Path("memberSubscriptionItemId")String itemId,
                                                         @Body HashMap<String, String> member);

        @DELETE("/team/member/subscription/item/{memberSubscriptionItemId}/subscribe")
        Call<CommonResponse> unsubscribeMember(@Path("memberSubscriptionItemId")String itemId);

        @DELETE("/team/member/subscription/item/{memberSubscriptionItemId}")
        Call<CommonResponse> removeMember(@Path("memberSubscriptionItemId")String itemId);

        /**
         * The nested HashMap becomes a nested JSON object: one outer key whose value is an object
         * of string pairs.
         */
        @PUT("/team/member/subscription/item/{memberSubscriptionItemId}")
        Call<CommonResponse> updateMemberSubscription(@Path("memberSubscriptionItemId")String itemId,
                                   @Body HashMap<String, HashMap<String,String>> newCustom);

        @GET("/team/member/subscription/item/{memberSubscriptionItemId}")
        Call<MemberSubscriptionDetailResponse> getMemberSubscriptionItem(@Path("memberSubscriptionItemId")String itemId);

        @POST("/team/subscription/item/reminder")
        Call<CommonResponse> sendPaymentReminder(@Body SubscriptionPaymentReminder reminder);

        @POST("/team/subscription/item/categories")
        Call<ItemCategoryResponse> createItemCategories(@Body RequestPaymentCategory category);

        /**
         * amount is a double written with Double.toString, so 10 becomes 10.0 and 12.5 stays 12.5.
         * paymentMethod and memberProcessingFee are primitives and are always on the URL; a null
         * currencyCode leaves its key off.
         */
        @GET("/payment/amount/calculate")
        Call<ItemPriceDetailResponse> calculatePaymentAmount(@Query("amount") double amount,
                                     @Query("currencyCode") String currencyCode,
                                     @Query("paymentMethod") int paymentMethod,
                                                             @Query("memberProcessingFee") boolean memberProcessingFee);

        /**
         * Values typed Object are serialized by their runtime type, so a nested model or map
         * inside the HashMap is written out in full.
         */
        @POST("/team/subscription/invoice/tentative")
        Call<TentativeInvoiceResponse> tentativeInvoice(@Body HashMap<String, Object> object);
    }

    public interface SubscriptionApi extends SubscriptionItemApi {
        @GET("/subscription/list")
        Call<SubscriptionResponse> b();

        @POST("/subscription/unsubscribe")
        @FormUrlEncoded
        Call<CommonResponse> a(@Field("subscriptionId") String subscriptionId);

        /**
         * Same route as the inherited subscribeMemberItem, but it accepts any Map rather than a
         * HashMap.
         */
        @POST("/team/member/subscription/item/{memberSubscriptionItemId}/subscribe")
        Call<CommonResponse> subscribeMember(@Path("memberSubscriptionItemId") String itemId, @Body Map<String, String> member);

        /**
         * Same route as the inherited calculateItemAmount, with a String-keyed map body.
         */
        @POST("/payment/subscriptionitem/amount/calculate")
        Call<ItemPriceDetailResponse> getItemPriceDetails(@Body HashMap<String, Object> object);

    }

    public interface FundraiserApi {
        @GET("/team/fundraiser/{fundraiserId}/supporters")
        Call<SupportersListResponse> getSupporters(@Path("fundraiserId") String fundraiserId);

        @DELETE("/team/fundraiser/{fundraiserId}")
        Call<CommonResponse> deleteFundraiser(@Path("fundraiserId") String fundraiserId);

        /**
         * createFundraiser sends a Fundraiser as JSON, and createFundraiserWithImage sends a
         * multipart map with an image part to the same route.
         */
        @POST("/team/fundraiser")
        Call<FundraiserCreateResponse> createFundraiser(@Body Fundraiser fundraiser);

        @POST("/team/fundraiser")
        @Multipart
        Call<FundraiserCreateResponse> createFundraiserWithImage(@PartMap HashMap<String, String> options,
                                                                 @Part MultipartBody.Part imagePart);

        /**
         * Updates carry timestamp and signature headers next to the JSON body, and the long
         * timestamp is written as decimal text.
         */
        @PUT("/team/fundraiser/{fundraiserId}")
        Call<CommonResponse> updateFundraiser(@Path("fundraiserId") String fundraiserId,
                                              @Header("timestamp") long timestamp,
                                              @Header("signature") String signature,
                                              @Body Fundraiser fundraiser);

        @GET("/team/fundraiser/{fundraiserId}")
        Call<FundraiserGetResponse> getFundraiser(@Path("fundraiserId") String fundraiserId);

        @FormUrlEncoded
        @POST("/team/fundraiser/{fundraiserId}/report/abuse")
        Call<CommonResponse> reportAbuse(@Path("fundraiserId") String fundraiserId,
                                                      @Field("comment") String comment);

        @FormUrlEncoded
        @POST("/url/custom/check")
        Call<CommonResponse> checkCustomUrl(@Field("url") String customUrl);

        /**
         * hasBody lets this DELETE carry the FundraiserDocsRequest as JSON; deleteFundraiserImage
         * below uses the same construction.
         */
        @HTTP(method = "DELETE", path = "/team/fundraiser/{fundraiserId}/document", hasBody = true)
        Call<CommonResponse> deleteFundraiserDocument (@Path("fundraiserId") String fundraiserId,
                                                                    @Body FundraiserDocsRequest fpd);

        @HTTP(method = "DELETE", path = "/team/fundraiser/{fundraiserId}/image", hasBody = true)
        Call<CommonResponse> deleteFundraiserImage(@Path("fundraiserId") String fundraiserId,
                                                                @Body FundraiserImagesRequest request);

        @POST("/fundraiser/{fundraiserId}/pay")
        Call<DonationPaySuccessResponse> donate(@Path("fundraiserId") String fundraiserId,
                              @Body DonateRequestModel donate);

        @GET("/team/fundraiser")
        Call<FundraiserListResponse> getFundraisers(@Query("viewPublic") String viewPublic);

        /**
         * calculateDonationFee takes a raw HashMap and getDonationFee a String map, and both post
         * JSON to the same route.
         */
        @POST("/payment/fundraiser/amount/calculate")
        Call<DonationFeeResponse> calculateDonationFee(@Body HashMap feeRequest);

        @POST("/payment/fundraiser/amount/calculate")
        Call<DonationFeeResponse> getDonationFee(@Body Map<String, String> feeRequest);

    }

    /**
     * Team post feed routes. loadSocialPosts and getPost take query maps, updatePost posts a
     * PostEditRequest as JSON, and deleteMediaMultiple sends a form map.
     */
    public interface TeamPostApi {
        @GET("/team/post")
        Call<SocialTabListResponse> loadSocialPosts(@QueryMap HashMap<String, String> options);

        @DELETE("/team/post/{postId}")
        Call<CommonResponse> deletePost(@Path("postId") String postId);

        /**
         * entityType and entityId fill two path segments, each path-encoded as one segment.
         */
        @GET("/team/{entityType}/{entityId}/comments")
        Call<CommentListResponse> getComments(@Path("entityType") String entityType, @Path("entityId") String entityId);

        @GET("/team/mutual/members")
        Call<PostFilterMembersResponse> getPostFilterMembers();

        @POST("/team/post/{postId}")
        Call<CommonResponse> updatePost(@Path("postId")String postId, @Body PostEditRequest request);

        @GET("/team/post/{postId}")
        Call<PostDetailResponse> getPost(@Path("postId") String postId,  @QueryMap HashMap<String, String> options);

        @FormUrlEncoded
        @POST("/team/media/delete/mul")
        Call<CommonResponse> deleteMediaMultiple (@FieldMap Map<String, String> option);
    }

    /**
     * Ticket routes despite the interface name; every call posts a JSON body.
     */
    public interface MarkService {
        @POST("/ticket")
        Call<TicketDetailResponse> getTicket(@Body HashMap<String, String> body);

        @POST("/ticket/checkin")
        Call<CommonResponse> checkIn(@Body CheckInRequest checkInRequest);

        @POST("/ticket/checkin/cancel")
        Call<CommonResponse> cancelCheckIn(@Body CheckInRequest checkInRequest);

        @POST("/ticket/send")
        Call<CommonResponse> sendTicket(@Body SendTicketRequest request);
    }

    /**
     * Same routes as PaidMemberApi. checked follows the same rule: null omits the query key.
     */
    public interface PaidMemberService {
        @GET("/schedule/{scheduleId}/paid/members")
        Call<PaidMemberListResponse> loadPaidMembers(@Path("scheduleId") String scheduleId,
                                                    @Query("checked") Boolean checked);

        @POST("/schedule/{scheduleId}/paid/member")
        Call<SalesPaymentSuccessResponse> addPaidMember(@Path("scheduleId") String scheduleId,
                                                                            @Body RequestMemberHolder memberHolder);

        @DELETE("/schedule/{scheduleId}/paid/member/{memberId}")
        Call<CommonResponse> deleteMember(@Path("scheduleId") String scheduleId,
                                                             @Path("memberId") String memberId);
    }

    /**
     * Despite the name, these routes manage a schedule's managers: list them, add a
     * RequestManagerHolder as JSON, or delete one by id.
     */
    public interface AttachmentService {
        @GET("/team/schedule/{scheduleId}/managers")
        Call<ManagerListResponse> getManagers(@Path("scheduleId") String scheduleId);

        @POST("/team/schedule/{scheduleId}/manager")
        Call<CommonResponse> addManager(@Path("scheduleId") String scheduleId,
                                                         @Body RequestManagerHolder managerHolder);

        @DELETE("/team/schedule/{scheduleId}/manager/{managerId}")
        Call<CommonResponse> deleteManager(@Path("scheduleId") String scheduleId,
                                                            @Path("managerId") String managerId);
    }

    /**
     * deleteScheduleType and deleteCustomScheduleType build the same form POST.
     */
    public interface ScheduleTypeApi {
        @POST("/team/schedule/type/delete")
        @FormUrlEncoded
        Call<CommonResponse> deleteScheduleType(@Field("teamId") String teamId,
                                                @Field("customType") String customType);

        @FormUrlEncoded
        @POST("/team/schedule/type/delete")
        Call<CommonResponse> deleteCustomScheduleType(@Field("teamId") String teamId, @Field("customType") String customType);
    }

    public interface MessageDeleteApi {
        @POST("/message/mark/delete")
        Call<CommonResponse> deleteMessages(@Body DeleteMessagesRequest body);
    }

    public interface MessageBlockService {
        @POST("/account/message/block")
        Call<CommonResponse>blockMember(@Body MessagingBlockRequest messagingBlock);

        @POST("/account/message/unblock")
        Call<CommonResponse>unblockMember(@Body MessagingBlockRequest messagingBlock);

        @GET("/account/message/block")
        Call<BlockedMembersResponse> getBlockedMembers();
    }

    public interface CustomParamsService {
        @POST("/message/email")
        Call<CommonResponse> sendEmail(@Body MessageRequest messageRequest);
    }

    /**
     * createGroup posts a form map, and createGroupWithImage sends multipart with the map as text
     * parts and one image part.
     */
    public interface ChatGroupCreateApi {
        @POST("/message/group/create")
        @FormUrlEncoded
        Call<CreateChatGroupResponse> createGroup(@FieldMap HashMap<String, String> data);

        @POST("/message/group/create")
        @Multipart
        Call<CreateChatGroupResponse>
            createGroupWithImage(@PartMap HashMap<String, String> options,
                             @Part MultipartBody.Part image);
    }

    public interface PasswordApi {
        @POST("/account/changepass")
        @FormUrlEncoded
        Call<CommonResponse>
            changePassword(@Field("oldPassword") String oldPw,
                           @Field("newPassword") String newPw);
    }

    public interface ParentAddApi {
        @POST("/team/parent/add")
        Call<CommonResponse> addParent(@Body ParentDetail parentDetail);

        /**
         * addParentWithFiles and the three-argument addParent build the same multipart request,
         * and either file part may be null.
         */
        @POST("/team/parent/add")
        @Multipart
        Call<CommonResponse>
        addParentWithFiles(@PartMap Map<String, String> options,
                                    @Part MultipartBody.Part userImage,
                                    @Part MultipartBody.Part permissionImage);

        @Multipart
        @POST("/team/parent/add")
        Call<CommonResponse> addParent(@PartMap Map<String, String> params, @Part MultipartBody.Part firstFile, @Part MultipartBody.Part secondFile);
    }

    /**
     * The two single-argument CreateEvent methods send identical JSON, and the multipart pair send
     * the same map-plus-image request.
     */
    public interface ScheduleCreateApi {
        @POST("/team/schedule/create")
        Call<CreateEventResponse> createSchedule(@Body CreateEvent event);

        @POST("/team/schedule/create")
        @Multipart
        Call<CreateEventResponse>
        createScheduleWithImage(@PartMap Map<String, String> options,
                                    @Part MultipartBody.Part image);

        @Multipart
        @POST("/team/schedule/create")
        Call<CreateEventResponse> createSchedule(@PartMap Map<String, String> params, @Part MultipartBody.Part teamProfileImage);

        @POST("/team/schedule/create")
        Call<CreateEventResponse> createScheduleFromEvent(@Body CreateEvent event);
    }

    public interface AppConfigApi {
        /**
         * Fetches server-side app properties.
         */
        @GET("/config")
        Call<AppPropertyResponse> getConfig();

        /**
         * Same GET /config as getConfig.
         */
        @GET("/config")
        Call<AppPropertyResponse> getAppProperties();
    }

    public interface AppUpdatesApi {
        @GET("/message/app/updates")
        Call<AppVersionCheckResponse> buildCall();

        @GET("/message/app/updates")
        Call<AppVersionCheckResponse> checkAppVersion();
    }

    /**
     * addMembers and addContacts post the same ContactMembers JSON to /team/players/add.
     */
    public interface AddPlayersApi {
        @POST("/team/players/add")
        Call<CommonResponse> addMembers(@Body ContactMembers contactMembers);

        @POST("/team/players/add")
        Call<CommonResponse> addContacts(@Body ContactMembers contactMembers);
    }

    /**
     * addOtherMember and addContact build the same form POST.
     */
    public interface OtherAddApi {
        @POST("/team/other/add")
        @FormUrlEncoded
        Call<CommonResponse> addOtherMember(@FieldMap Map<String, String> options);

        @FormUrlEncoded
        @POST("/team/other/add")
        Call<CommonResponse> addContact(@FieldMap Map<String, String> bodyParams);
    }

    /**
     * calculateFee and searchMembers take raw HashMaps that Gson serializes by runtime type;
     * buyTicket posts a BuyTicketRequestModel for the schedule in the path.
     */
    public interface TicketBuyApi {
        @POST("/payment/schedule/amount/calculate")
        Call<TicketBuyFeeResponse> calculateFee(@Body HashMap options);

        @POST("/schedule/{scheduleId}/member/search")
        Call<SearchMemberResponse> searchMembers(@Path("scheduleId") String scheduleId,
                                                 @Body HashMap filterModel);

        @POST("/schedule/{scheduleId}/ticket/buy")
        Call<PaymentSuccessResponse> buyTicket(@Path("scheduleId") String scheduleId,
                                                        @Body BuyTicketRequestModel buyTicketRequestModel);
    }
    /**
     * Holds the RuleRepository proxy from getGetUnlinkedPlayerListService.
     */
    private RuleRepository ruleRepository;
    private SponsorApi sponsorApi;
    private CarpoolApi carpoolApi;
    /**
     * Holds the PaymentProfileService proxy from getSearchTeamService.
     */
    private PaymentProfileService attendanceRepository;
    /**
     * Holds the TeamService proxy from getSearchVenueService.
     */
    private TeamService scheduleRepository;

    public interface TeamMembersAddApi {
        @FormUrlEncoded
        @POST("/team/members/add/team")
        Call<CommonResponse> addTeamMembers(@FieldMap Map<String, String> values);

        @FormUrlEncoded
        @POST("/team/members/add/team")
        Call<CommonResponse> addTeamMember(@FieldMap Map<String, String> bodyParams);
    }

    /**
     * Two read routes: volunteer hours from a query map, and the team view by teamId and code.
     */
    public interface TeamDetailCache {
        @GET("team/member/volunteer/hours")
        Call<MemberVolunteerHoursResponse> getVolunteerHours(@QueryMap Map<String, String> values);

        @GET("/team/view/v2")
        Call<TeamDetailResponse> getTeamDetails(@Query("teamId") String teamId, @Query("code") String code);

    }

    /**
     * A DELETE with only query parameters and no body.
     */
    public interface MemberAttachmentApi {
        @DELETE("team/member/attachment")
        Call<CommonResponse> deleteMemberAttachment(@Query("teamId") String teamId, @Query("memberId") String memberId, @Query("attachments") String attachments);
    }

    /**
     * getTeamDocs uses a path without a leading slash. deleteDocuments posts a TeamDocDeleteIds
     * JSON body, while updates use a form or multipart.
     */
    public interface TeamDocumentApi {
        @FormUrlEncoded
        @POST("/team/document/update")
        Call<CommonResponse> updateDocument(@FieldMap Map<String, String> params);

        @Multipart
        @POST("/team/document/update")
        Call<CommonResponse> updateDocumentWithFiles(@PartMap Map<String, String> params, @Part MultipartBody.Part imageOrDoc);

        @GET("team/document/list")
        Call<TeamDocumentResponse> getTeamDocs(@Query("teamId") String teamId);

        @POST("/team/document/delete")
        Call<CommonResponse> deleteDocuments(@Body TeamDocDeleteIds teamDocDeleteIds);
    }

    public interface ConversationMessageApi {
        @FormUrlEncoded
        @POST
        Call<SendMessageInConversationResponse> sendConversationForm(@Url String url, @FieldMap HashMap<String, String> params);

        @POST
        @Multipart
        Call<SendMessageInConversationResponse> sendConversationMessage(@Url String url, @PartMap HashMap<String, String> params, @Part MultipartBody.Part image);

        @POST
        Call<SendMessageInConversationResponse> sendTeamMessage(@Url String url, @Body TeamMessageModel messageModel);

        @HTTP(hasBody = true, method = "DELETE")
        Call<SendMessageInConversationResponse> deleteFundraiserDocs(@Url String url, @Body FundraiserDocsRequest fundraiserDocsRequest);

        @POST
        Call<SendMessageInConversationResponse> sendFundraiserLinks(@Url String url, @Body FundraiserWebLinksRequest fundraiserWebLinksRequest);

        @HTTP(hasBody = true, method = "DELETE")
        Call<SendMessageInConversationResponse> deleteFundraiserImages(@Url String url, @Body FundraiserImagesRequest fundraiserImagesRequest);
    }

    /**
     * Adds /app/team/list to everything FeedService offers through AdsService.
     */
    public interface TeamListApi extends AdsService {
        @GET("/app/team/list")
        Call<TeamListResponse> getTeamList();
    }

    public interface ScheduleAttendanceApi {
        @GET("/team/schedule/players/attendance")
        Call<ParentAttendanceResponse> getParentAttendance(@Query("scheduleId") String scheduleId);
    }

    /**
     * Deleting a reminder takes one id, and sending attend reminders takes a form map whose reply
     * is EventReminderResponse.
     */
    public interface ScheduleReminderApi {
        @FormUrlEncoded
        @POST("/team/schedule/reminder/delete")
        Call<CommonResponse> deleteReminder(@Field("reminderId") String reminderId);

        @FormUrlEncoded
        @POST("/team/schedule/attend/reminder")
        Call<EventReminderResponse> sendEventReminders(@FieldMap Map<String, String> params);

        @GET("/team/schedule/attend/reminder/list")
        Call<EventReminderListResponse> listAttendReminders(@Query("scheduleId") String scheduleId);
    }

    /**
     * Offer signup and redeem post one offerId form field; the winners and my-offers lists are
     * parameterless GETs.
     */
    public interface SponsorApi {
        @FormUrlEncoded
        @POST("/spns/signup")
        Call<OfferSignupSuccessResponse> signUpOffer(@Field("offerId") String offerId);

        @GET("/spns/winners")
        Call<PastWinnersListResponse> listWinners();

        @GET("/spns/signup/myoffers")
        Call<MyOffersListResponse> createCall();

        @FormUrlEncoded
        @POST("/spns/offer/redeem")
        Call<CommonResponse> redeemOffer(@Field("offerId") String offerId);
    }

    public interface AllSponsorsApi {
        @GET("/spns/list/all")
        Call<AllSponsorResponse> getAllSponsors(@Query("lat") String latitude, @Query("lon") String longitude);
    }

    /**
     * buySaleItem puts scheduleId in the path and a SaleItemModel in the JSON body.
     */
    public interface SaleItemApi {
        @POST("/schedule/{scheduleId}/sale/item/buy")
        Call<SalesPaymentSuccessResponse> buySaleItem(@Path("scheduleId") String scheduleId, @Body SaleItemModel saleItemModel);

        @POST("/payment/saleitem/amount/calculate")
        Call<CalculateFeeSaleItemResponse> calculateFee(@Body CalculateFeeSaleItemRequest calculateFeeRequest);
    }

    public interface PayPalApi {
        /**
         * This shares its path with linkPayPal, so only the HTTP method tells unlink from
         * link. It sends the same timestamp and signature headers.
         */
        @HTTP(hasBody = true, method = "DELETE", path = "/paypal/team/link")
        Call<CommonResponse> unlinkPayPalTeamAccount(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body PayPalTeamConnectRequest payPalTeamRequest);

        /**
         * Unlinks for a schedule on the same path linkAccount posts to, using DELETE with a JSON
         * body and the same signature headers.
         */
        @HTTP(hasBody = true, method = "DELETE", path = "/paypal/schedule/link")
        Call<CommonResponse> unlinkAccount(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body PayPalEventConnectRequest payPalTeamRequest);

        /**
         * A DELETE with no body. payeeAccountId and feedback travel as query parameters, and a
         * null feedback is left off.
         */
        @DELETE("/paypal/connect")
        Call<CommonResponse> disconnectPayPalAccount(@Query("payeeAccountId") String payeeAccountId, @Query("feedback") String deleteFeedback);

        @POST("/paypal/team/link")
        Call<TeamAccountConnectResponse> linkPayPal(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body PayPalTeamConnectRequest payPalTeamRequest);

        /**
         * executePayPal and executePayment build the same request; entityType is a path segment.
         */
        @POST("/payment/{entityType}/execute")
        Call<PaymentSuccessResponse> executePayPal(@Path("entityType") String entityType, @Body PayPalExecuteRequest executeRequest);

        @POST("/paypal/schedule/link")
        Call<TeamAccountConnectResponse> linkAccount(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body PayPalEventConnectRequest payPalEventRequest);

        /**
         * The only link-style call here without timestamp and signature headers.
         */
        @POST("/paypal/connect")
        Call<TeamAccountConnectResponse> connectPayPal(@Body PayPalTeamConnectRequest payPalTeamRequest);

        @POST("/payment/{entityType}/execute")
        Call<PaymentSuccessResponse> executePayment(@Path("entityType") String entityType, @Body PayPalExecuteRequest executeRequest);

    }

    public interface PaymentApi {
        /**
         * Takes the same PayNowModel and entityType path segment as makePayment.
         */
        @POST("/payment/{entityType}/amount/calculate")
        Call<ItemPriceDetailResponse> calculatePaymentAmount(@Path("entityType") String entityType, @Body PayNowModel payNowModel);

        @POST("/payment/{entityType}/pay")
        Call<PaymentSuccessResponse> makePayment(@Path("entityType") String entityType, @Body PayNowModel payNowModel);

        @POST("/payment/paymentitem/refund")
        Call<PaymentSuccessResponse> makeRefund(@Body PayNowModel payNowModel);

        /**
         * Same GET as PaymentService.getPaymentCards. usageDetails is primitive and always sent,
         * while null ids are left off.
         */
        @GET("/payment/cards")
        Call<PaymentCardsResponse> listPaymentCards(@Query("memberId") String memberId, @Query("teamId") String teamId, @Query("usageDetails") boolean usageDetails);

        @FormUrlEncoded
        @POST("/team/member/payment/item/payment")
        Call<CommonResponse> updatePayment(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/member/payment/item/payment/delete")
        Call<CommonResponse> deletePayment(@Field("memberPaymentItemId") String memberPaymentItemId, @Field("paymentId") String paymentId);

        @FormUrlEncoded
        @POST("/team/payment/reminder/delete")
        Call<CommonResponse> deletePaymentReminder(@Field("reminderId") String reminderId);

        /**
         * Adding a card posts paymentToken, teamId and memberId as form fields; deleting posts
         * cardId with the same two ids.
         */
        @FormUrlEncoded
        @POST("/payment/card/add")
        Call<CardAddResponse> addPaymentCard(@Field("paymentToken") String paymentToken, @Field("teamId") String teamId, @Field("memberId") String memberId);

        @FormUrlEncoded
        @POST("/payment/card/delete")
        Call<CommonResponse> deletePaymentCard(@Field("cardId") String cardId, @Field("teamId") String teamId, @Field("memberId") String memberId);

        /**
         * linkCard puts both ids in the path with PUT and no body; unlinkCard removes the link
         * with DELETE.
         */
        @PUT("/team/member/payment/item/{memberPaymentItemId}/card/{cardId}")
        Call<CommonResponse> linkCard(@Path("memberPaymentItemId") String memberPaymentItemId, @Path("cardId") String cardId);

        @DELETE("/team/member/payment/item/{memberPaymentItemId}/card")
        Call<CommonResponse> unlinkCard(@Path("memberPaymentItemId") String memberPaymentItemId);

        @FormUrlEncoded
        @POST("/team/player/nodues/reminder")
        Call<PaymentReminderResponse> sendPaymentReminder(@FieldMap HashMap<String, String> params);

        /**
         * customCategory rides in the query string of a bodyless DELETE.
         */
        @DELETE("/team/payment/item/category")
        Call<CommonResponse> deletePaymentCategory(@Query("customCategory") String category);

        @POST("/team/payment/item/categories")
        Call<ItemCategoryResponse> listItemCategories(@Body RequestPaymentCategory requestPaymentCategory);

        @GET("/payment/profile")
        Call<PaymentAccountsResponse> loadPaymentAccounts();

        @FormUrlEncoded
        @POST("/stripe/connect")
        Call<TeamAccountConnectResponse> connectStripe(@Field("authorizationCode") String authorizationCode);

        @DELETE("/stripe/connect")
        Call<CommonResponse> disconnectStripeAccount(@Query("payeeAccountId") String payeeAccountId);

        @POST("/stripe/team/link")
        Call<StripeLinkResponse> linkStripe(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body RequestStripeLink stripeRequest);

        /**
         * hasBody lets this DELETE carry the RequestStripeLink JSON that linkStripe posts on the
         * same path.
         */
        @HTTP(hasBody = true, method = "DELETE", path = "/stripe/team/link")
        Call<TeamAccountConnectResponse> unlinkStripeTeamAccount(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body RequestStripeLink requestStripeLink);

        @POST("/stripe/schedule/link")
        Call<StripeLinkWithEventResponse> linkAccount(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body RequestStripeLinkWithEvent payPalEventRequest);

        /**
         * Same pattern for schedules: DELETE with a RequestStripeLinkWithEvent JSON body on the
         * path linkAccount posts to.
         */
        @HTTP(hasBody = true, method = "DELETE", path = "/stripe/schedule/link")
        Call<CommonResponse> unlinkAccount(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body RequestStripeLinkWithEvent requestStripeLink);

        @GET("/team/payment/reminder/list")
        Call<PaymentReminderListResponse> getPaymentReminderList(@Query("teamId") String teamId);
    }

    /**
     * buildCall reads the ad settings, and updateAdsSettings posts an AdsSettingsRequest as JSON
     * on the same path.
     */
    public interface AdsSettingsApi {
        @GET("/account/settings/ads")
        Call<AdsOnOffResponse> buildCall();

        @POST("/account/settings/ads")
        Call<CommonResponse> updateAdsSettings(@Body AdsSettingsRequest status);
    }

    private ChatGroupCreateApi chatGroupCreateApi;
    /**
     * Holds the TeamListApi proxy from getSanMarcosTeamsService, cleared by
     * resetSanMarcosTeamsService and resetPartnerTeamsService.
     */
    private TeamListApi teamRepository;
    private TeamMembersAddApi teamMembersAddApi;
    private SignupListApi signupListApi;
    private EventCreateApi eventCreateApi;
    private CoachAddApi coachAddApi;
    private CoachUpdateApi coachUpdateApi;
    private OtherMemberUpdateApi otherMemberUpdateApi;

    public interface SignupListApi {
        @GET("/team/schedule/signup/list")
        Call<ItemsToSignupResponse> getSignupList(@Query("scheduleId") String scheduleId);
    }

    /**
     * Same routes as LiveScheduleApi, under different method names.
     */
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

        @FormUrlEncoded
        @POST("/team/schedule/match/score")
        Call<CommonResponse> updateMatchScore(@FieldMap Map<String, String> params);
    }

    public interface ScheduleSignupApi {

        @GET("/team/schedule/signup/members")
        Call<NonSignupPersonResponse> getNonSignupPersons(@Query("teamId") String teamId);
    }

    public interface ScheduleNotesApi {

        /**
         * Member notes and admin notes post to different routes, and each has a form variant and a
         * multipart variant.
         */
        @FormUrlEncoded
        @POST("/team/schedule/update/notes")
        Call<CommonResponse> updateNotes(@FieldMap Map<String, String> map);

        @FormUrlEncoded
        @POST("/team/schedule/update/notes/admin")
        Call<CommonResponse> updateAdminNotes(@FieldMap Map<String, String> map);

        /**
         * This uses the same path as the form-encoded updateAdminNotes above, so the
         * server must accept both multipart and url-encoded bodies there. Use this variant only
         * when an image part is present.
         */
        @Multipart
        @POST("/team/schedule/update/notes/admin")
        Call<CommonResponse> updateAdminNotesWithAttachment(@PartMap Map<String, String> map,
                                                               @Part MultipartBody.Part image);

        @Multipart
        @POST("/team/schedule/update/notes")
        Call<CommonResponse> updateNotesWithAttachment(@PartMap Map<String, String> map,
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

    /**
     * Tracking item routes. Create and update accept a form, multipart with file and image parts,
     * or a TeamTrackItemJson body, and member status updates accept a form or multipart with an
     * image.
     */
    public interface TrackingItemRepository {

        @GET("/team/tracking/item/list")
        Call<TeamTrackItemListResponse> getTrackItems(@Query("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/tracking/item/create")
        Call<CommonResponse> createTrackingItem(@FieldMap Map<String, String> data);

        /**
         * Either part may be null and is then left out, so this overload also serves a create with
         * only one attachment.
         */
        @Multipart
        @POST("/team/tracking/item/create")
        Call<CommonResponse> createTrackingItem(@PartMap Map<String, String> data, @Part MultipartBody.Part file, @Part MultipartBody.Part image);

        @Multipart
        @POST("/team/tracking/item/update")
        Call<CommonResponse> updateTrackingItem(@PartMap Map<String, String> data, @Part MultipartBody.Part file, @Part MultipartBody.Part image);

        /**
         * The id argument is sent under the query key itemId.
         */
        @GET("/team/tracking/item/details")
        Call<TeamTrackItemDetailResponse> getTrackingItemDetails(@Query("itemId") String id, @Query("memberId") String memberId);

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
        Call<TeamTrackItemListResponse> getMemberTrackingItems(@Query("memberId") String memberId, @Query("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/tracking/item/reminder")
        Call<CommonResponse> sendTrackItemReminder(@FieldMap Map<String, String> data);

        @POST("/team/tracking/item/update")
        Call<CommonResponse> updateTrackingItem(@Body TeamTrackItemJson json);

        /**
         * Member item statuses are applied in one JSON body, a TrackItemListPostRequest.
         */
        @POST("/team/tracking/item/member/status/apply")
        Call<CommonResponse> saveMemberTrackItems(@Body TrackItemListPostRequest json);

        @GET("/team/tracking/category/list")
        Call<TrackItemCategoryListResponse> getTrackItemCategories();
    }

    public interface CoachUpdateApi {

        @POST("/team/coach/update")
        Call<CommonResponse> updateCoach(@Body CoachDetail coachDetail);

        @Multipart
        @POST("/team/coach/update")
        Call<CommonResponse> updateCoachWithImage(@PartMap Map<String, String> data, @Part MultipartBody.Part image, @Part MultipartBody.Part file);
    }

    public interface OtherMemberUpdateApi {

        @POST("/team/other/update")
        Call<CommonResponse> update(@Body OtherMemberDetail otherMemberDetail);

        @Multipart
        @POST("/team/other/update")
        Call<CommonResponse> updateWithImages(@PartMap Map<String, String> data, @Part MultipartBody.Part image, @Part MultipartBody.Part file);
    }

    /**
     * The overloads use different routes: a DeleteMemberList JSON body goes to
     * /team/member/delete/mul, and two strings go as a form to /team/members/delete.
     */
    public interface MembersDeleteApi {

        @POST("/team/member/delete/mul")
        Call<CommonResponse> deleteMembers(@Body DeleteMemberList deleteMembers);

        @FormUrlEncoded
        @POST("/team/members/delete")
        Call<CommonResponse> deleteMembers(@Field("teamId") String teamId,
                                           @Field("memberIds") String memberIds);
    }

    public interface CoachDeleteApi {

        @FormUrlEncoded
        @POST("/team/coach/delete")
        Call<CommonResponse> removeCoach(@Field("teamId") String teamId,
                                         @Field("coachId") String coachId);
    }

    public interface PlayerDeleteApi {

        @FormUrlEncoded
        @POST("/team/player/delete")
        Call<CommonResponse> removePlayer(@FieldMap Map<String, String> params);
    }

    /**
     * The other member is identified by the form field id, next to teamId.
     */
    public interface OtherMemberDeleteApi {

        @FormUrlEncoded
        @POST("/team/other/delete")
        Call<CommonResponse> removeOtherMember(@Field("teamId") String teamId,
                                          @Field("id") String id);
    }

    public interface AttendanceApi {

        @POST("/team/schedule/attendance/members")
        Call<CommonResponse> markAttendance(@Body Attendance attendance);

        @POST("/team/schedule/attendance/defaults/v2")
        Call<CommonResponse> setBulkAttendance(@Body PostBulkAttendance postAttendance);
    }

    public interface ScheduleAttendanceRepository {

        @POST("/team/schedule/attendance/status/members")
        Call<CommonResponse> markAttendanceByAdmin(@Body Attendance attendance);
    }

    /**
     * Joins PaymentApi and TeamService to payment-item routes. The team create and update methods
     * here repeat TeamService's signatures, and inactivateTeam sends the same form as
     * TeamService.deactivateTeam.
     */
    public interface PaymentService extends PaymentApi, TeamService {

        @GET("/team/payment/items")
        Call<TeamItemListResponse> getPaymentItems(@Query("teamId") String teamId);

        /**
         * members is primitive and always sent, while a null paymentItemId leaves that key off the
         * URL.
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

        @POST("/team/member/payment/items/add")
        Call<CommonResponse> addMultiPaymentItems(@Body AddMultiTeamItemsRequest request);

        @POST("/team/payment/item/update")
        Call<CommonResponse> updatePaymentItem(@Body TeamItemRequest request);

        @POST("/team/payment/item/add")
        Call<CommonResponse> addPaymentItem(@Body TeamItemRequest request);

        /**
         * Both multipart parts may be null; only non-null parts are added to the body.
         */
        @Multipart
        @POST("/team/payment/item/add")
        Call<CommonResponse> addPaymentItemWithImage(@PartMap Map<String, String> data, @Part MultipartBody.Part image, @Part MultipartBody.Part file);

        @Multipart
        @POST("/team/payment/item/update")
        Call<CommonResponse> updatePaymentItemWithImage(@PartMap Map<String, String> data, @Part MultipartBody.Part image, @Part MultipartBody.Part file);

        @FormUrlEncoded()
        @POST("/team/create")
        Call<CreateTeamResponse> createTeam(@FieldMap HashMap<String, String> map);

        @Multipart
        @POST("/team/create")
        Call<CreateTeamResponse> createTeamMultipart(@PartMap Map<String, String> map,
                                                     @Part MultipartBody.Part logo, @Part MultipartBody.Part teamImage);

        @FormUrlEncoded()
        @POST("/team/update")
        Call<CommonResponse> updateTeam(@FieldMap HashMap<String, String> map);

        @Multipart
        @POST("/team/update")
        Call<CommonResponse> updateTeamMultipart(@PartMap Map<String, String> map,
                                                 @Part MultipartBody.Part teamImage);

        @FormUrlEncoded()
        @POST("/team/inactivate")
        Call<CommonResponse> inactivateTeam(@Field("teamId") String teamId);

        /**
         * Same request as PaymentApi.listPaymentCards, which this interface also inherits under
         * that name.
         */
        @GET("/payment/cards")
        Call<PaymentCardsResponse> getPaymentCards(@Query("memberId") String memberId, @Query("teamId") String teamId, @Query("usageDetails") boolean usageDetails);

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

        @GET("/account/notifications")
        Call<RecentNotificationsResponse> getRecentNotifications(@Query("type") int type);
    }

    public interface ChatRepository extends TeamPostApi {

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

    public interface ChatGroupDetailsApi {

        @GET("/message/group/details")
        Call<ChatGroupResponse> getGroupDetail(@Query("groupId") String groupId);
    }

    public interface ChatGroupMemberUpdateApi {

        @FormUrlEncoded
        @POST("/message/group/member/update")
        Call<CommonResponse> updateMembers(@Field("groupId") String groupId, @Field("members") String members);
    }

    /**
     * members is one string field, so several member ids must be joined by the caller.
     */
    public interface ChatGroupMemberRemoveApi {

        @FormUrlEncoded
        @POST("/message/group/member/remove")
        Call<ChatGroupResponse> removeMember(@Field("groupId") String groupId, @Field("members") String members);
    }

    public interface ChatGroupAdminRemoveApi {

        @FormUrlEncoded
        @POST("/message/group/admin/remove")
        Call<ChatGroupResponse> revokeAdmin(@Field("groupId") String groupId, @Field("memberId") String memberId);
    }

    public interface ChatGroupAdminAddApi {

        @FormUrlEncoded
        @POST("/message/group/admin/add")
        Call<ChatGroupResponse> assignAdmin(@Field("groupId") String groupId, @Field("memberId") String memberId);
    }

    public interface SettingsViewApi {

        @GET("/team/member/setting/view")
        Call<TeamLevelSettingsResponse> getMemberSettings(@Query("teamId") String teamId);

        @GET("/team/follower/setting/view")
        Call<TeamLevelSettingsResponse> getFollowerSettings(@Query("teamId") String teamId);
    }

    /**
     * Member and follower settings are saved through separate routes, each from a form map.
     */
    public interface SettingsUpdateApi {

        @FormUrlEncoded
        @POST("/team/member/setting/update")
        Call<CommonResponse> updateMemberSettings(@FieldMap Map<String, String> data);

        @FormUrlEncoded
        @POST("/team/follower/setting/update")
        Call<CommonResponse> updateFollowerSettings(@FieldMap Map<String, String> data);
    }

    public interface CoachAddApi {

        @FormUrlEncoded
        @POST("/team/coach/add")
        Call<CommonResponse> addCoach(@FieldMap Map<String, String> data);
    }
    private FileDownloadApi fileDownloadApi;
    private TeamListApi teamListApi;
    private SignupItemApi signupItemApi;
    private VenueSearchService venueApi;
    private OtherAddApi teamOtherApi;

    /**
     * Each map entry becomes one query parameter of GET /venue/search.
     */
    public interface VenueSearchService {
        @GET("/venue/search")
        Call<SearchVenueResponse> searchVenue(@QueryMap Map<String, String> requestBody);
    }

    public interface VenueDeleteApi {
        @FormUrlEncoded
        @POST("/venue/delete")
        Call<CommonResponse> deleteVenue(@Field("venueId") String venueId, @Field("teamId") String teamId);
    }

    /**
     * Holds only the forgot-password form POST with an email field, whatever the interface name
     * suggests.
     */
    public interface EventService {
        @FormUrlEncoded
        @POST("/account/forgotpass")
        Call<CommonResponse> recoverPassword(@Field("email") String email);
    }

    public interface FileDownloadApi {
        @GET
        Call<ResponseBody> downloadFile(@Url String url);
    }

    public interface InterstitialAdsApi {
        @GET("/intad")
        Call<InterstitialAdsResponse> interstitialAds(@QueryMap Map<String, String> bodyParams);
    }

    public interface BannerAdService {
        @GET("/banner")
        Call<InHouseCustomAdResponse> bannerAds(@QueryMap Map<String, String> options);
    }

    /**
     * updateSchedule is overloaded: a CreateEvent goes as JSON, and a map plus a part goes as
     * multipart. updateEvent sends the same JSON request as the first overload.
     */
    public interface ScheduleUpdateApi {
        @POST("/team/schedule/update")
        Call<CommonResponse> updateSchedule(@Body CreateEvent createEvent);

        @Multipart
        @POST("/team/schedule/update")
        Call<CommonResponse> updateSchedule(@PartMap Map<String, String> reqBody, @Part MultipartBody.Part fileBody);

        @POST("/team/schedule/update")
        Call<CommonResponse> updateEvent(@Body CreateEvent createEvent);

    }

    public interface TeamDeleteApi {
        @FormUrlEncoded
        @POST("/team/delete")
        Call<CommonResponse> deleteTeam(@Field("teamId") String teamId, @Field("forceDelete") boolean forceDelete);
    }

    public interface AttendApi {
        @FormUrlEncoded
        @POST("/team/schedule/attend")
        Call<CommonResponse> attend(@FieldMap() Map<String, String> bodyParams);
    }

    public interface AttendStatusApi {
        @FormUrlEncoded
        @POST("/team/schedule/attend/status")
        Call<CommonResponse> markAttendanceStatus(@FieldMap() Map<String, String> bodyParams);
    }

    /**
     * The map is spread into query parameters of GET /team/schedule/detail.
     */
    public interface LiveService {
        @GET("/team/schedule/detail")
        Call<ScheduleDetailsResponse> scheduleDetail(@QueryMap Map<String, String> reqBody);
    }

    public interface SignupItemApi {
        @GET("/team/signup/list")
        Call<TeamSignupItemListResponse> getTeamSignupItems(@Query("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/schedule/signup/delete")
        Call<CommonResponse> deleteSignupItem(@FieldMap() Map<String, String> reqBody);

        @FormUrlEncoded
        @POST("/team/schedule/signup/add")
        Call<AddSignupItemResponse> addSignupItem(@FieldMap Map<String, String> reqBody);

        @GET("/team/schedule/signup/list")
        Call<SignupItemListResponse> getSignupItems(@Query("scheduleId") String scheduleId);

        /**
         * scheduleId, signupItemId and signoutItemId are separate form fields, and a null one is
         * left out.
         */
        @FormUrlEncoded
        @POST("/team/schedule/signup/volunteer")
        Call<CommonResponse> volunteerForSignupItems(@Field("scheduleId") String scheduleId, @Field("signupItemId") String signupItemId, @Field("signoutItemId") String signoutItemId);

        @Multipart
        @POST("/team/schedule/signup/update")
        Call<CommonResponse> updateSignupItem(@PartMap Map<String, String> reqBody, @Part MultipartBody.Part fileBody);

        @FormUrlEncoded
        @POST("/team/schedule/signup/update")
        Call<CommonResponse> updateSignupItem(@FieldMap Map<String, String> reqBody);

        @Multipart
        @POST("/team/schedule/signup/add")
        Call<AddSignupItemResponse> addSignupItem(@PartMap Map<String, String> reqBody, @Part MultipartBody.Part fileBody);

        @FormUrlEncoded
        @POST("/team/schedule/signup/reminder")
        Call<CommonResponse> sendReminder(@FieldMap Map<String, String> reqBody);

        /**
         * The JSON-body variant of the volunteer post, using a TeamSignupItemChangeList.
         */
        @POST("/team/schedule/signup/volunteer")
        Call<CommonResponse> volunteerForSignupItems(@Body TeamSignupItemChangeList signupItemChangeList);

        @FormUrlEncoded
        @POST("/team/schedule/signup/volunteer")
        Call<CommonResponse> registerToSignupItems(@Field("scheduleId") String scheduleId, @Field("signupItemId") String signupItemId, @Field("signoutItemId") String signoutItemId);

        @GET("/team/schedule/signup/list")
        Call<ItemsToSignupResponse> getItemsToSignup(@Query("scheduleId") String scheduleId);

        @POST("/team/schedule/signup/volunteer")
        Call<CommonResponse> registerToSignupItems(@Body TeamSignupItemChangeList signupItemChangeList);

    }

    /**
     * Guest, refreshment and schedule-view routes for one schedule.
     */
    public interface ScheduleGuestApi {

        @GET("/team/schedule/view")
        Call<ScheduleDetailsResponse> getScheduleDetails(@Query("scheduleId") String scheduleId);

        @GET("/team/schedule/guest/list")
        Call<GuestListResponse> getGuests(@Query("scheduleId") String scheduleId, @Query("memberId") String memberId);

        /**
         * memberId goes in the query string while scheduleId, firstName and lastName go in the
         * form body; addGuest below splits its arguments the same way.
         */
        @FormUrlEncoded
        @POST("/team/schedule/guest/remove")
        Call<CommonResponse> removeGuest(@Field("scheduleId") String scheduleId, @Query("memberId") String memberId, @Field("firstName") String firstName, @Field("lastName") String lastName);

        @FormUrlEncoded
        @POST("/team/schedule/guest/add")
        Call<CommonResponse> addGuest(@Field("scheduleId") String scheduleId, @Query("memberId") String memberId, @Field("firstName") String firstName, @Field("lastName") String lastName);

        /**
         * items is a single form field, so several items must be joined by the caller.
         */
        @FormUrlEncoded
        @POST("/team/schedule/refreshment/member/add")
        Call<CommonResponse> saveRefreshment(@Field("scheduleId") String scheduleId, @Field("memberId") String memberId, @Field("items") String items);

        @FormUrlEncoded
        @POST("/team/schedule/refreshment/member/remove")
        Call<CommonResponse> deleteRefreshment(@Field("scheduleId") String scheduleId, @Field("memberId") String memberId);
    }

    public interface InboxService {
        @GET("/message/inbox")
        Call<InboxMessageResponse> getInboxMessages(@QueryMap HashMap<String, String> bodyParams);
    }

    public interface PlayerAddApi {
        @POST("/team/player/add")
        Call<CommonResponse> addPlayer(@Body MemberDetail memberDetail);

        @Multipart
        @POST("/team/player/add")
        Call<CommonResponse> addPlayer(@PartMap Map<String, String> params, @Part MultipartBody.Part file);
    }

    /**
     * updatePlayer has three overloads on /team/player/update: a Map body sent as JSON, multipart
     * with two file parts, and a MemberDetail body sent as JSON.
     */
    public interface MemberUpdateApi {
        @FormUrlEncoded
        @POST("/team/member/inactivate")
        Call<CommonResponse> inactivateMember(@Field("memberId") String memberId, @Field("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/member/activate")
        Call<CommonResponse> activatePlayer(@Field("memberId") String memberId, @Field("teamId") String teamId);

        @POST("/team/player/update")
        Call<CommonResponse> updatePlayer(@Body Map<String, String> params);

        @Multipart
        @POST("/team/player/update")
        Call<CommonResponse> updatePlayer(@PartMap Map<String, String> params, @Part MultipartBody.Part firstFile, @Part MultipartBody.Part secondFile);

        @POST("/team/player/update")
        Call<CommonResponse> updatePlayer(@Body MemberDetail memberDetail);
    }

    public interface ParentDeleteApi {
        @FormUrlEncoded
        @POST("/team/parent/delete")
        Call<CommonResponse> deleteParent(@FieldMap Map<String, String> params);
    }

    /**
     * Carpool routes for one schedule, plus the inherited team join posts and GET
     * /account/suggestions.
     */
    public interface CarpoolApi extends DocumentService {
        @FormUrlEncoded
        @POST("/team/schedule/carpool/transport")
        Call<CommonResponse> addTransport(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/ride/transport/add")
        Call<CommonResponse> addTransportRiders(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/update")
        Call<CommonResponse> updateStatus(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/ride/add")
        Call<CommonResponse> addDrivingRiders(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/transport/update")
        Call<CommonResponse> editTransport(@FieldMap Map<String, String> params);

        @GET("/account/suggestions")
        Call<OrganizationNamesResponse> getOrganizationNames(@Query("key") String key);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/ride/transport/remove")
        Call<CommonResponse> removeTransportRiders(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/ride/remove")
        Call<CommonResponse> removeDrivingRiders(@FieldMap Map<String, String> params);

        @GET("/team/schedule/carpool/ride/members")
        Call<CarPoolListResponse> getOtherMembers(@Query("scheduleId") String scheduleId);

        @GET("/team/schedule/carpool/members/v2")
        Call<CarPoolListResponse> getCarPoolList(@Query("scheduleId") String scheduleId);

        @FormUrlEncoded
        @POST("/team/schedule/carpool/transport/delete")
        Call<CommonResponse> deleteTransport(@Field("scheduleId") String scheduleId, @Field("transportId") String transportId);
    }

    public interface LogoutApi {
        @POST("/account/logout")
        Call<CommonResponse> logout();
    }

    public interface LocationApi {
        @GET("/account/location")
        Call<UserLocationResponse> getLocation();
    }

    public interface LocationUpdateApi {
        @FormUrlEncoded
        @POST("/account/location")
        Call<CommonResponse> updateUserLocation(@FieldMap Map<String, String> reqBody);
    }

    public interface OpponentDefaultsApi {
        @GET("/team/schedule/oppnames/dflts")
        Call<OpponentTeamNameResponse> loadTeamNames(@Query("type") String type);
    }

    public interface OppNameDeleteService {
        @FormUrlEncoded
        @POST("/team/schedule/oppname/delete")
        Call<CommonResponse> deleteOpponentName(@Field("teamId") String teamId, @Field("oppName") String oppName);
    }

    public interface AssignAdminApi {
        @FormUrlEncoded
        @POST("/team/assign/admin")
        Call<CommonResponse> assignAdmin(@Field("teamId") String teamId, @Field("memberId") String memberId, @Field("assign") boolean assign);
    }

    public interface JoinCountApi {
        @GET("/team/join/list/count")
        Call<PendingRequestCountResponse> getPendingRequestCount();
    }

    public interface JoinListApi {
        @GET("/team/join/list")
        Call<PendingJoinRequestResponse> getPendingJoinRequests();
    }

    /**
     * postPrivateMessage is overloaded as multipart with image and audio parts or as a form map.
     * postWithAttachment and postMessage repeat those two requests under other names.
     */
    public interface MessagePostApi {
        @Multipart
        @POST("/message/post")
        Call<SendMessageInConversationResponse> postPrivateMessage(@PartMap HashMap<String, String> params, @Part MultipartBody.Part imageFile, @Part MultipartBody.Part audioFile);

        @FormUrlEncoded
        @POST("/message/post")
        Call<SendMessageInConversationResponse> postPrivateMessage(@FieldMap HashMap<String, String> reqBody);

        @Multipart
        @POST("/message/post")
        Call<SendMessageInConversationResponse> postWithAttachment(@PartMap HashMap<String, String> params, @Part MultipartBody.Part imageFile, @Part MultipartBody.Part audioFile);

        @FormUrlEncoded
        @POST("/message/post")
        Call<SendMessageInConversationResponse> postMessage(@FieldMap HashMap<String, String> reqBody);

    }

    /**
     * Replies need mcId and messageId, while the detail GET needs messageId only.
     */
    public interface MessageRepliesApi {
        @GET("/message/conversation/replies")
        Call<TeamMsgRepliesListResponse> getTeamMsgReplies(@Query("mcId") String mcId, @Query("messageId") String messageId);

        @GET("/message/detail")
        Call<TeamMsgDetailListResponse> loadMessageDetails(@Query("messageId") String messageId);
    }

    public interface ConversationListApi {
        @GET("/message/conversations")
        Call<TeamMsgDetailListResponse> getMessageDetails(@QueryMap HashMap<String, String> params);
    }

    public interface PromoMessageApi {
        @GET("/message/appmsg")
        Call<PromoMsgResponse> getPromoMessage();
    }

    /**
     * updateScore, updateMatchScore and updateMatchScoreWithAttachment all target
     * /team/match/score/update, as forms or as multipart with one file part.
     */
    public interface MatchScoreApi {

        @Multipart
        @POST("/team/match/score/update")
        Call<CommonResponse> updateScore(@PartMap Map<String, String> bodyParams, @Part MultipartBody.Part file);

        @FormUrlEncoded
        @POST("/team/match/score/delete")
        Call<CommonResponse> deleteMatchScore(@Field("teamId") String teamId, @Field("scoreId") String scoreId);

        @FormUrlEncoded
        @POST("/team/match/score/update")
        Call<CommonResponse> updateScore(@FieldMap Map<String, String> bodyParams);

        @Multipart
        @POST("/team/match/score/update")
        Call<CommonResponse> updateMatchScoreWithAttachment(@PartMap Map<String, String> bodyParams, @Part MultipartBody.Part file);

        @FormUrlEncoded
        @POST("/team/match/score/update")
        Call<CommonResponse> updateMatchScore(@FieldMap Map<String, String> bodyParams);

    }

    private ConversationDeleteApi conversationDeleteApi;
    private ScheduleAttendanceApi scheduleAttendanceApi;
    private MemberStatusApi memberStatusApi;
    private PaymentProfileService paymentProfileService;
    private FeedService feedService;
    private SaleItemService saleItemService;
    private MatchTypeListApi matchTypeListApi;

    public interface AccountLoginService {
        @FormUrlEncoded()
        @POST("/account/login")
        Call<UserProfileResponse> login(@FieldMap Map<String, String> map);
    }

    /**
     * The schedule list GET takes its query from a HashMap, and check-in posts a form map.
     */
    public interface CardService {
        @GET("/team/schedule/list/v2")
        Call<ScheduleListResponse> getSchedules(@QueryMap HashMap<String, String> map);

        @FormUrlEncoded()
        @POST("/team/schedule/checkin")
        Call<CommonResponse> checkIn(@FieldMap HashMap<String, String> map);
    }

    /**
     * Despite the name, its only call is the team search GET with a query map.
     */
    public interface PaymentProfileService {
        @GET("/team/search")
        Call<TeamListResponse> searchTeams(@QueryMap Map<String, String> params);
    }

    public interface FeedService {
        @GET("/team/list")
        Call<TeamListResponse> listTeams();

        @GET("/team/create/info")
        Call<TeamInformation> getTeamInformation();

        @FormUrlEncoded()
        @POST("/team/media/update")
        Call<CommonResponse> updateMedia(@FieldMap HashMap<String, String> map);

        @FormUrlEncoded()
        @POST("/team/media/add")
        Call<CommonResponse> addMedia(@FieldMap HashMap<String, String> map);

        /**
         * The query keys follow argument position: the first argument goes out as teamId and the
         * second as memberId, whatever the parameter names say.
         */
        @GET("/member/delete/team/list")
        Call<DeleteMemberFromTeamResponse> getTeamsOfMember(@Query("teamId") String entityId, @Query("memberId") String entityType);

        @GET("/team/types")
        Call<TeamTypeResponse> getTeamTypes();

        @GET("/team/{entityType}/{entityId}/abuse/members")
        Call<PersonStatusResponse> getAbuseMembers(@Path("entityType") String entityType, @Path("entityId") String entityId);

        @GET("/team/{entityType}/{entityId}/like/members")
        Call<PersonStatusResponse> getLikeMembers(@Path("entityType") String entityType, @Path("entityId") String entityId);

        /**
         * The argument is sent under the query key clubName.
         */
        @GET("/team/search/clubnames")
        Call<OrganizationNamesResponse> getOrganizationNames(@Query("clubName") String entityType);

        @POST("/team/{entityType}/{entityId}/abuse")
        Call<CommonResponse> reportAbuse(@Path("entityType") String entityType, @Path("entityId") String entityId);

        @DELETE("/team/comment/{commentId}")
        Call<CommonResponse> deleteComment(@Path("commentId") String commentId);

        @POST("/team/{entityType}/{entityId}/comment")
        Call<CommonResponse> postComment(@Path("entityType") String entityType, @Path("entityId") String entityId, @Body PostComment postComment);

        /**
         * Like and unlike share a path and differ only by POST versus DELETE.
         */
        @POST("/team/{entityType}/{entityId}/like")
        Call<CommonResponse> like(@Path("entityType") String entityType, @Path("entityId") String entityId);

        @DELETE("/team/{entityType}/{entityId}/like")
        Call<CommonResponse> unlike(@Path("entityType") String entityType, @Path("entityId") String entityId);
    }

    /**
     * One GET /team/unlink/players whose query comes from a HashMap.
     */
    public interface ReminderService {
        @GET("/team/unlink/players")
        Call<UnlinkedPlayerListResponse> getUnlinkedPlayers(@QueryMap HashMap<String, String> params);
    }

    /**
     * Despite the name, both calls post team join requests, one as multipart with a file part and
     * one as a form.
     */
    public interface DocumentService {
        @Multipart
        @POST("/team/join")
        Call<TeamJoinResponse> joinTeamMultipart(@PartMap Map<String, String> map, @Part MultipartBody.Part file);

        @FormUrlEncoded
        @POST("/team/join")
        Call<TeamJoinResponse> joinTeam(@FieldMap Map<String, String> params);
    }

    public interface MatchTypeListApi {
        @GET("/team/schedule/types")
        Call<MatchTypeResponse> getMatchTypes(@Query("teamId") String teamId);
    }

    // Sends and receives String bodies as plain text
    private class PlainTextConverterFactory extends Converter.Factory {

        /**
         * Parsed once and reused for every String body this factory converts.
         */
        private final MediaType mediaType = MediaType.parse("text/plain");

        /**
         * Only an exact String type is claimed. Returning null for every other type lets Retrofit
         * move on to the Gson factory.
         */
        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            if (String.class.equals(type)) {
                Converter<String, RequestBody> converter =
                        new Converter<String, RequestBody>() {
                            @Override
                            public RequestBody convert(String value) throws IOException {
                                // OkHttp's create with a text/plain type and no charset adds
                                // charset=utf-8 to the content type and encodes the string as
                                // UTF-8.
                                return RequestBody.create(mediaType, value);
                            }
                        };
                return converter;
            }
            return null;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (String.class.equals(type)) {
                Converter<ResponseBody, String> converter =
                        new Converter<ResponseBody, String>() {
                            @Override
                            public String convert(ResponseBody value) throws IOException {
                                // string() reads the whole body, decodes it with the response
                                // charset or UTF-8 when none is given, and closes the body.
                                return value.string();
                            }
                        };
                return converter;
            }
            return null;
        }
    }

    /**
     * Claims every type Gson asks about, because create never returns null. It keeps the adapter
     * Gson would otherwise use and adds a side effect to reads.
     */
    private class ActivityCallbackAdapterFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // getDelegateAdapter returns the adapter next in line after this factory, which keeps
            // create from wrapping its own wrapper.
            final TypeAdapter<T> delegateAdapter = gson.getDelegateAdapter(this, typeToken);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // nullSafe lets a JSON null read as null and a null value write as null without
            // reaching read or write.
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T src) throws IOException {
                    // Writing is passed straight to the delegate, so request bodies are not
                    // affected by this factory.
                    delegateAdapter.write(out, src);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole value is read into a tree first, so it can be inspected and then
                    // converted from the same data.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // Intercept the JsonElement
                    if (jsonElement.isJsonObject()) {
                        // Only JSON objects reach the activity; arrays and primitives go straight
                        // to conversion.
                        final JsonObject jsonObject = jsonElement.getAsJsonObject();
                        Activity activity = BaseActivity.currentActivity;
                        if (activity != null) {
                            // runOnUiThread runs the task at once on the UI thread and otherwise
                            // posts it, so parsing continues here without waiting for the
                            // activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // currentActivity is read again inside the task because it can
                                    // change or become null between posting and running; the
                                    // object goes to whichever activity is current then.
                                    BaseActivity currentActivity = BaseActivity.currentActivity;
                                    if (currentActivity != null)
                                        currentActivity.applyServerSettings(jsonObject);
                                }
                            });
                        }
                    }
                    // The value returned comes only from the delegate's conversion of the tree.
                    return delegateAdapter.fromJsonTree(jsonElement);
                }
            }.nullSafe();
        }
    }

    private AssignAdminToMessagingGroupApi assignAdminToMessagingGroupService;
    private PaidMemberService paidMemberService;
    private CardService cardApi;
    private CustomParameterService customParameterService;
    private CustomParamsService customParamsApi;
    /**
     * Holds the InterstitialAdsApi proxy from getInterstitialAdService.
     */
    private InterstitialAdsApi interstitialAdService;
    private JoinListApi joinListService;
    /**
     * Holds the CarpoolApi proxy from getJoinTeamRequestService, separate from
     * carPoolUsersService.
     */
    private CarpoolApi joinTeamRequestService;
    private LiveCoverageApi liveCoverageService;
    private ManagerApi managerService;
    private MarkAttendanceByAdminApi markAttendanceByAdminService;
    private MarkGoingStatusAdminApi markGoingStatusAdminService;
    private MarkMessageAsAbuseApi markMessageAsAbuseService;
    private MarkMessageAsDeleteApi markMessageAsDeleteService;
    private MarkScheduleAttendanceApi markScheduleAttendanceService;
    private MarkScheduleAttendanceStatusApi markScheduleAttendanceStatusService;
    private MatchTypeApi matchTypeService;
    private ConversationListApi messageConversationListService;
    private PayPalApi payPalApi;
    private FavoriteScheduleListService scheduleFavoriteListService;
    private ScheduleNotesApi scheduleNotesApi;
    private SponsorFeedApi sponsorFeedApi;
    private ScheduleUpdateApi scheduleUpdateApi;
    private TeamItemApi teamItemService;
    private TrackingItemApi teamTrackItemsService;
    private TimezoneApi timezoneApi;
    private ChatGroupMemberUpdateApi updateMembersService;
    private String businessKey;
    private boolean isLaunchedForProduction;



    // Below: getters, resets and services the screens call that the earlier parts did not
    // declare. Each route is the one its declared twin (same response model) already uses.
    public AttendApi getAttendanceService(Context context) {
        // Cached in attendanceService and cleared by resetAttendanceService; AttendApi posts a
        // form map to /team/schedule/attend.
        Logger.logMessage("RequestManager", "getAttendanceService()");
        if (attendanceService == null) {
            Logger.logMessage("RequestManager", "getAttendanceService(): Create New");
            attendanceService = getRestAdapter(context).create(AttendApi.class);
        }
        return attendanceService;
    }

    public void resetAttendanceService() {
        Logger.logMessage("RequestManager", "resetAttendanceService()");
        attendanceService = null;
    }

    /**
     * Cached in scheduleListService and cleared by resetScheduleListService. ScheduleListService
     * has the same two routes as CardService plus a check-in that takes a raw RequestBody.
     */
    public ScheduleListService getScheduleService(Context context) {
        Logger.logMessage("RequestManager", "getScheduleService()");
        if (scheduleListService == null) {
            Logger.logMessage("RequestManager", "getScheduleService(): Create New");
            scheduleListService = getRestAdapter(context).create(ScheduleListService.class);
        }
        return scheduleListService;
    }

    /**
     * Clears teamRepository, the same field resetPartnerTeamsService clears.
     */
    public void resetSanMarcosTeamsService() {
        Logger.logMessage("RequestManager", "resetSanMarcosTeamsService()");
        teamRepository = null;
    }

    /**
     * The next request, whatever service it belongs to, goes out with this Content-Type. The
     * interceptor in getRestAdapter applies it once and then restores the default.
     */
    public void setContentType(String contentType) {
        // Both writes happen under the monitor the interceptor locks, so it never sees the new
        // type without the flag or the flag without the type. Two calls before any request leave
        // only the last type in force.
        synchronized (this) {
            this.contentType = contentType;
            contentTypeOverridden = true;
        }
    }

    /**
     * Only stores the flag. The Content-Type of a request is set through setContentType.
     */
    public void setJsonRequest(boolean jsonRequest) {
        flag = jsonRequest;
    }

    /**
     * Cancels every call queued or running on the shared client. Nothing is cancelled before the
     * client is built.
     */
    public void cancelAllRequests() {
        Logger.logMessage("RequestManager", "cancelAllRequests()");
        // callFactory is the OkHttpClient set in getRestAdapter, so the cast holds. cancelAll
        // cancels queued and running calls, and their callbacks then report a failure.
        if (retrofit != null) {
            ((OkHttpClient) retrofit.callFactory()).dispatcher().cancelAll();
        }
    }

    // Completion notices from the screens. They are only logged.
    public void onRequestComplete() {
        Logger.logMessage("RequestManager", "onRequestComplete()");
    }

    public void onPaymentCallFinished() {
        Logger.logMessage("RequestManager", "onPaymentCallFinished()");
    }

    public void onSubscriptionCallFinished() {
        Logger.logMessage("RequestManager", "onSubscriptionCallFinished()");
    }

    public void onScheduleListLoaded() {
        Logger.logMessage("RequestManager", "onScheduleListLoaded()");
    }

    public void onMessageSendCompleted() {
        Logger.logMessage("RequestManager", "onMessageSendCompleted()");
    }

    public interface AddCoachApi extends CoachAddApi {
    }

    /**
     * Retrofit sends the prebuilt RequestBody as given, content type included, so the caller
     * decides how the add-to-team request is encoded.
     */
    public interface AddExistingPlayerApi {
        @POST("/team/members/add/team")
        Call<CommonResponse> addExistingMembers(@Body RequestBody body);
    }

    public interface AddMembersApi extends AddPlayersApi {
    }

    public interface AddOtherMemberApi extends OtherAddApi {
    }

    public interface AddParentApi extends ParentAddApi {
    }

    public interface AddPlayerApi extends PlayerAddApi {
    }

    public interface AdsFlagApi extends AdsSettingsApi {
    }

    public interface AdsFreeSubscriptionApi extends SubscriptionApi {
    }

    public interface AdsService extends FeedService {
    }

    public interface AppPropertiesApi extends AppConfigApi {
    }

    public interface AssignAdminToMessagingGroupApi extends ChatGroupAdminAddApi {
    }

    public interface ChatGroupService {
    }

    /**
     * Wall messages and replies, each as a form or as multipart. String parts go as plain text and
     * a null file part is left out.
     */
    public interface ChatMessageApi {
        @FormUrlEncoded
        @POST("/team/chat/message/create")
        Call<CommonResponse> sendWallMessage(@Field("teamId") String teamId, @Field("message") String message);

        @Multipart
        @POST("/team/chat/message/create")
        Call<CommonResponse> sendWallMessageWithImage(@Part("teamId") String teamId, @Part("message") String message, @Part MultipartBody.Part file);

        @FormUrlEncoded
        @POST("/team/chat/message/reply")
        Call<CommonResponse> postComment(@Field("chatId") String chatId, @Field("message") String message);

        @Multipart
        @POST("/team/chat/message/reply")
        Call<CommonResponse> postCommentWithImage(@Part("chatId") String chatId, @Part("message") String message, @Part MultipartBody.Part file);
    }

    public interface CreateScheduleApi extends EventCreateApi {
    }

    public interface CreateVenueApi extends CreateVenueService {
    }

    public interface DeleteLiveConversationService extends ConversationDeleteApi {
    }

    public interface DeleteMemberAttachmentService extends MemberAttachmentApi {
    }

    public interface DeleteMessageConversationService extends MessageConversationDeleteApi {
    }

    public interface DeleteMessagingGroupService extends ChatGroupDeleteApi {
    }

    public interface DeleteOpponentTeamNameService extends OpponentNameDeleteApi {
    }

    public interface DeleteVenueService extends VenueDeleteApi {
    }

    public interface EditUnRegCoachService extends CoachUpdateApi {
    }

    public interface EditUnRegOtherMemberService extends OtherMemberUpdateApi {
    }

    public interface LiveCoverageApi extends LiveScheduleApi {
    }

    public interface ManagerApi extends AttachmentService {
    }

    public interface MarkAttendanceByAdminApi extends ScheduleAttendanceRepository {
    }

    public interface MarkGoingStatusAdminApi extends AttendanceApi {
    }

    public interface MarkMessageAsAbuseApi extends ReportAbuseApi {
    }

    public interface MarkMessageAsDeleteApi extends ConversationApi {
    }

    public interface MarkScheduleAttendanceApi extends AttendApi {
    }

    /**
     * Adds setVolunteerHoursByAdmin, which builds the same form POST as the inherited
     * markAttendanceStatus.
     */
    public interface MarkScheduleAttendanceStatusApi extends AttendStatusApi {
        @FormUrlEncoded
        @POST("/team/schedule/attend/status")
        Call<CommonResponse> setVolunteerHoursByAdmin(@FieldMap Map<String, String> bodyParams);
    }

    public interface MatchTypeApi extends MatchTypeListApi {
    }

    public interface MemberStatusApi extends MemberUpdateApi {
    }

    public interface OrganizationInfoApi extends OrganizationInfoService {
    }

    public interface PaymentHistoryService extends PaymentHistoryApi {
    }

    public interface PaymentMethodService extends TeamPaymentMethodApi {
    }

    public interface PendingRequestCountService extends JoinCountApi {
    }

    public interface PostTeamLevelSettingsService extends SettingsUpdateApi {
    }

    public interface PromoMessageService extends PromoMessageApi {
    }

    public interface RemoveCoachService extends CoachDeleteApi {
    }

    /**
     * Both removeMembers overloads repeat requests MembersDeleteApi already declares, one JSON and
     * one form.
     */
    public interface RemoveMemberService extends MembersDeleteApi {
        @FormUrlEncoded
        @POST("/team/members/delete")
        Call<CommonResponse> removeMembers(@Field("teamId") String teamId, @Field("memberIds") String memberIds);

        @POST("/team/member/delete/mul")
        Call<CommonResponse> removeMembers(@Body DeleteMemberList deleteMembers);
    }

    public interface RemoveOtherMemberService extends OtherMemberDeleteApi {
    }

    public interface RemovePlayerService extends PlayerDeleteApi {
    }

    public interface RuleRepository extends ReminderService {
    }

    /**
     * Same list and form check-in routes as CardService, with one more check-in overload.
     */
    public interface ScheduleListService {
        @GET("/team/schedule/list/v2")
        Call<ScheduleListResponse> getSchedules(@QueryMap HashMap<String, String> map);

        @FormUrlEncoded
        @POST("/team/schedule/checkin")
        Call<CommonResponse> checkIn(@FieldMap HashMap<String, String> map);

        @POST("/team/schedule/checkin")
        Call<CommonResponse> checkIn(@Body RequestBody body);
    }

    public interface SignedUpOffersApi extends SponsorApi {
    }

    public interface SignupMemberService {
    }

    public interface SponsorStoreApi extends AllSponsorsApi {
    }

    public interface SurveyApi extends TeamSurveyApi {
    }

    public interface TeamDocApi extends TeamDocumentApi {
    }

    /**
     * Team and member payment-item routes under their own method names. The members flag in
     * fetchTeamItems is primitive and always sent.
     */
    public interface TeamItemApi {
        @FormUrlEncoded
        @POST("/team/member/payment/item/add")
        Call<CommonResponse> addMemberPaymentItem(@FieldMap Map<String, String> params);

        @POST("/team/member/payment/items/add")
        Call<CommonResponse> addMultiPaymentItems(@Body AddMultiTeamItemsRequest request);

        @GET("/team/member/payment/items/not")
        Call<TeamItemListResponse> getUnpaidPaymentItems(@Query("teamId") String teamId, @Query("memberId") String memberId, @Query("paymentItemId") String paymentItemId);

        @GET("/team/member/payment/item/details")
        Call<TeamItemResponse> getItemDetails(@Query("memberPaymentItemId") String memberPaymentItemId);

        @FormUrlEncoded
        @POST("/team/member/payment/item/update")
        Call<CommonResponse> updateItem(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/team/member/payment/item/delete")
        Call<CommonResponse> removeTeamItem(@Field("memberPaymentItemId") String memberPaymentItemId);

        @GET("/team/payment/item/details")
        Call<TeamItemResponse> getTeamItem(@Query("paymentItemId") String paymentItemId);

        @GET("/team/payment/items")
        Call<TeamItemListResponse> getTeamItems(@Query("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/payment/item/delete")
        Call<CommonResponse> deleteTeamItem(@Field("paymentItemId") String paymentItemId);

        @GET("/team/member/payment/items")
        Call<TeamItemListResponse> fetchTeamItems(@Query("teamId") String teamId, @Query("memberId") String memberId, @Query("members") boolean members, @Query("paymentItemId") String paymentItemId);
    }

    public interface TeamMsgDetailListApi extends MessageRepliesApi {
    }

    /**
     * Inherits venue search and adds team create, update and inactivate, each as a form or as
     * multipart with image parts.
     */
    public interface TeamService extends VenueSearchService {
        @FormUrlEncoded
        @POST("/team/create")
        Call<CreateTeamResponse> createTeam(@FieldMap HashMap<String, String> map);

        @Multipart
        @POST("/team/create")
        Call<CreateTeamResponse> createTeamMultipart(@PartMap Map<String, String> map, @Part MultipartBody.Part logo, @Part MultipartBody.Part teamImage);

        @FormUrlEncoded
        @POST("/team/inactivate")
        Call<CommonResponse> deactivateTeam(@Field("teamId") String teamId);

        @FormUrlEncoded
        @POST("/team/update")
        Call<CommonResponse> updateTeam(@FieldMap HashMap<String, String> map);

        @Multipart
        @POST("/team/update")
        Call<CommonResponse> updateTeamMultipart(@PartMap Map<String, String> map, @Part MultipartBody.Part teamImage);
    }

    public interface TrackingItemApi extends TrackingItemRepository {
    }

    public interface UploadFileService extends ConversationMessageApi {
    }

    public interface UserLoginService extends AccountLoginService {
    }

    public interface UserProfileService extends AccountProfileApi {
    }

    public interface ViewScheduleService extends ScheduleGuestApi {
    }

    /**
     * Relative path without a leading slash; each query-map entry becomes one parameter.
     */
    public interface VolunteerHoursService {
        @GET("team/member/volunteer/hours")
        Call<MemberVolunteerHoursResponse> getMemberVolunteerHours(@QueryMap Map<String, String> values);
    }
}
