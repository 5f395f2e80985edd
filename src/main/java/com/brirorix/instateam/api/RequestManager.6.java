package com.brirorix.instateam.api;
import com.brirorix.instateam.model.AdsOnOffResponse;
import com.brirorix.instateam.model.AdsSettingsRequest;
import com.brirorix.instateam.model.AllSponsorResponse;
import com.brirorix.instateam.model.AppPropertyResponse;
import com.brirorix.instateam.model.AppVersionCheckResponse;
import com.brirorix.instateam.model.CalculateFeeSaleItemRequest;
import com.brirorix.instateam.model.CalculateFeeSaleItemResponse;
import com.brirorix.instateam.model.CardAddResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ContactMembers;
import com.brirorix.instateam.model.CreateChatGroupResponse;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.model.CreateEventResponse;
import com.brirorix.instateam.model.CustomParamListResponse;
import com.brirorix.instateam.model.DeleteLiveMessage;
import com.brirorix.instateam.model.EventReminderListResponse;
import com.brirorix.instateam.model.EventReminderResponse;
import com.brirorix.instateam.model.FundraiserDocsRequest;
import com.brirorix.instateam.model.FundraiserImagesRequest;
import com.brirorix.instateam.model.FundraiserWebLinksRequest;
import com.brirorix.instateam.model.ItemCategoryResponse;
import com.brirorix.instateam.model.ItemPriceDetailResponse;
import com.brirorix.instateam.model.MemberDetailResponse;
import com.brirorix.instateam.model.MemberMessageStatusResponse;
import com.brirorix.instateam.model.MemberVolunteerHoursResponse;
import com.brirorix.instateam.model.MyOffersListResponse;
import com.brirorix.instateam.model.OfferSignupSuccessResponse;
import com.brirorix.instateam.model.ParentAttendanceResponse;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.PastWinnersListResponse;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.PayPalEventConnectRequest;
import com.brirorix.instateam.model.PayPalExecuteRequest;
import com.brirorix.instateam.model.PayPalTeamConnectRequest;
import com.brirorix.instateam.model.PaymentAccountsResponse;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.PaymentReminderListResponse;
import com.brirorix.instateam.model.PaymentReminderResponse;
import com.brirorix.instateam.model.PaymentSuccessResponse;
import com.brirorix.instateam.model.SaleItemModel;
import com.brirorix.instateam.model.SalesPaymentSuccessResponse;
import com.brirorix.instateam.model.ScheduleRuleResponse;
import com.brirorix.instateam.model.SendMessageInConversationResponse;
import com.brirorix.instateam.model.SponsoredOffersResponse;
import com.brirorix.instateam.model.StripeLinkResponse;
import com.brirorix.instateam.model.StripeLinkWithEventResponse;
import com.brirorix.instateam.model.SubscriptionResponse;
import com.brirorix.instateam.model.TeamAccountConnectResponse;
import com.brirorix.instateam.model.TeamDocDeleteIds;
import com.brirorix.instateam.model.TeamDocumentResponse;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.model.TeamMessageModel;
import com.brirorix.instateam.model.TimezoneListResponse;
import com.brirorix.instateam.model.UserProfileResponse;
import com.brirorix.instateam.model.post.RequestPaymentCategory;
import com.brirorix.instateam.model.post.RequestStripeLink;
import com.brirorix.instateam.model.post.RequestStripeLinkWithEvent;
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

/**
 * Holds the backend's service interfaces. Each method returns a Retrofit Call, which runs only
 * once, so a retry needs clone(). Paths starting with "/" resolve from the host root and drop any
 * path in the base URL. The few without it (volunteer hours, member attachment, conversation
 * delete, document list, member view and reinvite) resolve under the base URL's path. Both forms
 * reach the same place only when the base URL ends at the host.
 */
public class RequestManager {
    private AccountCreateApi accountCreateApi;
    private AccountApi accountApi;
    private AdsService adsApi;
    private SponsorApi sponsorApi;
    private AttachmentApi attachmentApi;
    private BannerAdService bannerAdsApi;
    private InterstitialAdsApi interstitialAdsApi;
    private CarpoolApi carpoolApi;
    private CoachApi coachRepository;
    private CreateVenueService createVenueService;
    private CustomParamApi customParamApi;
    private DeleteScheduleService customApi;
    private DeviceTokenApi deviceTokenApi;
    private EmergencyApi emergencyRepository;
    private FavoriteRepository favoriteRepository;
    private ForgotPasswordService forgotPasswordService;
    private LiveGeoApi getScheduleDetailsService;
    private GroupApi groupApi;
    private GroupChatApi chatGroupService;
    private LoginSignupService loginSignupService;
    private MarkApi markApi;
    private MemberAttendanceApi attendanceRepository;
    private OrganizationRepository organizationRepository;
    private AccountPasswordApi passwordApi;
    private ProfileRepository profileRepository;
    private StripeApi stripeApi;
    private retrofit2.Retrofit retrofit;
    private ScheduleCreateApi scheduleCreateApi;
    private ScheduleRepository scheduleRepository;

    public interface ScheduleRuleApi {
        @FormUrlEncoded
        @POST("/team/schedule/rule/check")
        Call<ScheduleRuleResponse> checkScheduleRule(@Field("teamIds") String teamIds, @Field("eventType") String eventType, @Field("opponentTeamName") String opponentTeamName);
    }

    public interface ScheduleCreateApi {
        /**
         * A null teamProfileImage part is skipped, so this also creates a schedule without an
         * image. A null value inside params makes Retrofit throw before sending.
         */
        @Multipart
        @POST("/team/schedule/create")
        Call<CreateEventResponse> createSchedule(@PartMap Map<String, String> params, @Part MultipartBody.Part teamProfileImage);

        /**
         * Same path as createSchedule but sent as JSON, so this endpoint receives both multipart
         * and JSON bodies.
         */
        @POST("/team/schedule/create")
        Call<CreateEventResponse> createScheduleFromEvent(@Body CreateEvent event);
    }

    public interface AddPlayersApi {
        @POST("/team/players/add")
        Call<CommonResponse> addPlayers(@Body ContactMembers contactMembers);
    }

    public interface TeamMembersAddApi {
        @FormUrlEncoded
        @POST("/team/members/add/team")
        Call<CommonResponse> addTeamMembers(@FieldMap Map<String, String> values);
    }

    public interface ScheduleTypeApi {
        @FormUrlEncoded
        @POST("/team/schedule/type/delete")
        Call<CommonResponse> deleteScheduleType(@Field("teamId") String teamId, @Field("customType") String scheduleType);
    }

    public interface ParentAddApi {
        @POST("/team/parent/add")
        Call<CommonResponse> addParent(@Body ParentDetail parentDetail);

        /**
         * Either file part may be null and is then left out of the request.
         */
        @Multipart
        @POST("/team/parent/add")
        Call<CommonResponse> addParentWithFiles(@PartMap Map<String, String> params, @Part MultipartBody.Part teamProfileImage, @Part MultipartBody.Part teamProfileImageBig);
    }

    public interface TeamDetailCache {
        /**
         * No leading slash, so this resolves under the base URL's path.
         */
        @GET("team/member/volunteer/hours")
        Call<MemberVolunteerHoursResponse> getVolunteerHours(@QueryMap Map<String, String> values);
    }

    public interface MemberAttachmentApi {
        /**
         * DELETE carrying only query parameters; all attachments are passed as one string value.
         */
        @DELETE("team/member/attachment")
        Call<CommonResponse> deleteMemberAttachment(@Query("teamId") String teamId, @Query("memberId") String memberId, @Query("attachments") String attachments);
    }

    public interface OtherAddApi {
        @FormUrlEncoded
        @POST("/team/other/add")
        Call<CommonResponse> addOther(@FieldMap Map<String, String> values);
    }

    public interface ConversationDeleteApi {
        /**
         * No leading slash, so this resolves under the base URL's path.
         */
        @POST("team/schedule/conv/delete")
        Call<CommonResponse> deleteConversation(@Body DeleteLiveMessage deleteLiveMessage);
    }

    public interface TeamDocumentApi {
        @FormUrlEncoded
        @POST("/team/document/update")
        Call<CommonResponse> updateDocument(@FieldMap Map<String, String> params);

        @Multipart
        @POST("/team/document/update")
        Call<CommonResponse> updateDocumentWithFiles(@PartMap Map<String, String> params, @Part MultipartBody.Part imageOrDoc);

        /**
         * No leading slash, unlike the other document calls on this interface.
         */
        @GET("team/document/list")
        Call<TeamDocumentResponse> listDocuments(@Query("teamId") String teamId);

        /**
         * Deletion here is a POST with a JSON body, not an HTTP DELETE.
         */
        @POST("/team/document/delete")
        Call<CommonResponse> deleteDocuments(@Body TeamDocDeleteIds teamDocDeleteIds);
    }

    public interface SubscriptionApi {
        @GET("/subscription/list")
        Call<SubscriptionResponse> listSubscriptions();

        @FormUrlEncoded
        @POST("/subscription/unsubscribe")
        Call<CommonResponse> unsubscribe(@Field("subscriptionId") String subscriptionId);
    }

    public interface ChatGroupCreateApi {
        /**
         * Form-encoded twin of createGroupWithImage on the same path. A method cannot be both
         * form-encoded and multipart, so the image case needs its own method.
         */
        @FormUrlEncoded
        @POST("/message/group/create")
        Call<CreateChatGroupResponse> createGroup(@FieldMap HashMap<String, String> params);

        @POST("/message/group/create")
        @Multipart
        Call<CreateChatGroupResponse> createGroupWithImage(@PartMap HashMap<String, String> params, @Part MultipartBody.Part image);
    }

    public interface GroupExitApi {
        @FormUrlEncoded
        @POST("/message/group/exit")
        Call<CommonResponse> exitGroup(@Field("groupId") String groupId);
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

    public interface TeamListApi {
        @GET("/app/team/list")
        Call<TeamListResponse> listTeams();
    }

    public interface ScheduleCancelApi {
        @FormUrlEncoded
        @POST("/team/schedule/cancel")
        Call<CommonResponse> cancelSchedule(@Field("scheduleId") String scheduleId);
    }

    public interface ScheduleAttendanceApi {
        @GET("/team/schedule/players/attendance")
        Call<ParentAttendanceResponse> getAttendance(@Query("scheduleId") String scheduleId);
    }

    public interface ScheduleReminderApi {
        @FormUrlEncoded
        @POST("/team/schedule/reminder/delete")
        Call<CommonResponse> deleteReminder(@Field("reminderId") String reminderId);

        @FormUrlEncoded
        @POST("/team/schedule/attend/reminder")
        Call<EventReminderResponse> attendReminder(@FieldMap Map<String, String> params);

        @GET("/team/schedule/attend/reminder/list")
        Call<EventReminderListResponse> listAttendReminders(@Query("scheduleId") String scheduleId);
    }

    public interface SponsorApi {
        @FormUrlEncoded
        @POST("/spns/signup")
        Call<OfferSignupSuccessResponse> signUpOffer(@Field("offerId") String offerId);

        @GET("/spns/winners")
        Call<PastWinnersListResponse> listWinners();

        @GET("/spns/signup/myoffers")
        Call<MyOffersListResponse> listMyOffers();

        @FormUrlEncoded
        @POST("/spns/offer/redeem")
        Call<CommonResponse> redeemOffer(@Field("offerId") String offerId);
    }

    public interface SponsorFeedApi {
        /**
         * Coordinates are sent as strings exactly as passed; a null one is left out of the query.
         */
        @GET("/spns/feed")
        Call<SponsoredOffersResponse> getSponsoredFeed(@Query("lat") String latitude, @Query("lon") String longitude);
    }

    public interface AllSponsorsApi {
        @GET("/spns/list/all")
        Call<AllSponsorResponse> listAllSponsors(@Query("lat") String latitude, @Query("lon") String longitude);
    }

    public interface SaleItemApi {
        /**
         * scheduleId is percent-encoded into a single path segment. A null value throws instead of
         * building a URL.
         */
        @POST("/schedule/{scheduleId}/sale/item/buy")
        Call<SalesPaymentSuccessResponse> buySaleItem(@Path("scheduleId") String scheduleId, @Body SaleItemModel saleItemModel);

        @POST("/payment/saleitem/amount/calculate")
        Call<CalculateFeeSaleItemResponse> calculateSaleItemFee(@Body CalculateFeeSaleItemRequest calculateFeeRequest);
    }

    public interface PayPalApi {
        /**
         * This shares its path with linkPayPalTeam, so only the HTTP method tells unlink from
         * link. It sends the same timestamp and signature headers.
         */
        @HTTP(hasBody = true, method = "DELETE", path = "/paypal/team/link")
        Call<CommonResponse> disconnectPayPalTeam(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body PayPalTeamConnectRequest payPalTeamRequest);

        @HTTP(hasBody = true, method = "DELETE", path = "/paypal/schedule/link")
        Call<CommonResponse> disconnectPayPalSchedule(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body PayPalEventConnectRequest payPalTeamRequest);

        /**
         * A null feedback is dropped from the query string, so the request then carries
         * payeeAccountId alone.
         */
        @DELETE("/paypal/connect")
        Call<CommonResponse> disconnectPayPal(@Query("payeeAccountId") String payeeAccountId, @Query("feedback") String deleteFeedback);

        /**
         * The long timestamp goes out as its decimal string in a header, next to the signature.
         */
        @POST("/paypal/team/link")
        Call<TeamAccountConnectResponse> linkPayPalTeam(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body PayPalTeamConnectRequest payPalTeamRequest);

        /**
         * The execute step lives under /payment, not /paypal; entityType picks the path segment.
         */
        @POST("/payment/{entityType}/execute")
        Call<PaymentSuccessResponse> executePayPal(@Path("entityType") String entityType, @Body PayPalExecuteRequest executeRequest);

        @POST("/paypal/schedule/link")
        Call<TeamAccountConnectResponse> linkPayPalSchedule(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body PayPalEventConnectRequest payPalEventRequest);

        @POST("/paypal/connect")
        Call<TeamAccountConnectResponse> connectPayPalTeam(@Body PayPalTeamConnectRequest payPalTeamRequest);
    }

    public interface PaymentApi {
        /**
         * Takes the same PayNowModel and entityType path segment as payPayment.
         */
        @POST("/payment/{entityType}/amount/calculate")
        Call<ItemPriceDetailResponse> calculatePaymentAmount(@Path("entityType") String entityType, @Body PayNowModel payNowModel);

        @POST("/payment/{entityType}/pay")
        Call<PaymentSuccessResponse> payPayment(@Path("entityType") String entityType, @Body PayNowModel payNowModel);

        @POST("/payment/paymentitem/refund")
        Call<PaymentSuccessResponse> refundPaymentItem(@Body PayNowModel payNowModel);

        /**
         * usageDetails is sent as the literal text true or false.
         */
        @GET("/payment/cards")
        Call<PaymentCardsResponse> listPaymentCards(@Query("memberId") String memberId, @Query("teamId") String teamId, @Query("usageDetails") boolean usageDetails);

        @FormUrlEncoded
        @POST("/team/member/payment/item/payment")
        Call<CommonResponse> payItemPayment(@FieldMap Map<String, String> params);

        /**
         * A null field is omitted, so the server may receive only one of the two ids.
         */
        @FormUrlEncoded
        @POST("/team/member/payment/item/payment/delete")
        Call<CommonResponse> deletePaymentItemPayment(@Field("memberPaymentItemId") String memberPaymentItemId, @Field("paymentId") String paymentId);

        @FormUrlEncoded
        @POST("/team/payment/reminder/delete")
        Call<CommonResponse> deletePaymentReminder(@Field("reminderId") String reminderId);

        @FormUrlEncoded
        @POST("/payment/card/add")
        Call<CardAddResponse> addPaymentCard(@Field("paymentToken") String paymentToken, @Field("teamId") String teamId, @Field("memberId") String memberId);

        @FormUrlEncoded
        @POST("/payment/card/delete")
        Call<CommonResponse> deletePaymentCard(@Field("cardId") String cardId, @Field("teamId") String teamId, @Field("memberId") String memberId);

        /**
         * PUT with no body; both ids are carried only in the path.
         */
        @PUT("/team/member/payment/item/{memberPaymentItemId}/card/{cardId}")
        Call<CommonResponse> setMemberPaymentCard(@Path("memberPaymentItemId") String memberPaymentItemId, @Path("cardId") String cardId);

        @DELETE("/team/member/payment/item/{memberPaymentItemId}/card")
        Call<CommonResponse> deleteMemberPaymentCard(@Path("memberPaymentItemId") String memberPaymentItemId);

        /**
         * Declared as HashMap, so callers must pass a HashMap, not just any Map.
         */
        @FormUrlEncoded
        @POST("/team/player/nodues/reminder")
        Call<PaymentReminderResponse> sendNoDuesReminder(@FieldMap HashMap<String, String> params);

        @DELETE("/team/payment/item/category")
        Call<CommonResponse> deletePaymentCategory(@Query("customCategory") String category);

        @POST("/team/payment/item/categories")
        Call<ItemCategoryResponse> listItemCategories(@Body RequestPaymentCategory requestPaymentCategory);

        @GET("/payment/profile")
        Call<PaymentAccountsResponse> getPaymentProfile();

        @FormUrlEncoded
        @POST("/stripe/connect")
        Call<TeamAccountConnectResponse> connectStripe(@Field("authorizationCode") String authorizationCode);

        /**
         * Unlike the PayPal disconnect, this one sends no feedback parameter.
         */
        @DELETE("/stripe/connect")
        Call<CommonResponse> disconnectStripe(@Query("payeeAccountId") String payeeAccountId);

        @POST("/stripe/team/link")
        Call<StripeLinkResponse> linkStripeTeam(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body RequestStripeLink stripeRequest);

        /**
         * Unlike the PayPal team unlink, this one returns TeamAccountConnectResponse, so callers
         * parse a different body for each provider.
         */
        @HTTP(hasBody = true, method = "DELETE", path = "/stripe/team/link")
        Call<TeamAccountConnectResponse> disconnectStripeTeam(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body RequestStripeLink requestStripeLink);

        @POST("/stripe/schedule/link")
        Call<StripeLinkWithEventResponse> linkStripeSchedule(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body RequestStripeLinkWithEvent payPalEventRequest);

        @HTTP(hasBody = true, method = "DELETE", path = "/stripe/schedule/link")
        Call<CommonResponse> disconnectStripeSchedule(@Header("timestamp") long timestamp, @Header("signature") String signature, @Body RequestStripeLinkWithEvent requestStripeLink);

        @GET("/team/payment/reminder/list")
        Call<PaymentReminderListResponse> listPaymentReminders(@Query("teamId") String teamId);
    }

    public interface ConversationApi {
        /**
         * POST with no body: Retrofit sends an empty request body, and mcId travels in the query
         * string.
         */
        @POST("/message/conversation/mark/delete")
        Call<CommonResponse> markConversationDeleted(@Query("mcId") String mcId);
    }

    public interface AccountEmailApi {
        /**
         * The email goes in the URL query string, not in a request body.
         */
        @POST("/account/update/email")
        Call<CommonResponse> updateEmail(@Query("email") String data);
    }

    public interface AccountCreateApi {
        @FormUrlEncoded
        @POST("/account/create")
        Call<UserProfileResponse> createAccount(@FieldMap Map<String, String> params);
    }

    public interface CustomParameterService {
        /**
         * Both query values are optional on the client: a null one is simply left out.
         */
        @GET("/team/member/custom/params/list")
        Call<CustomParamListResponse> getCustomParameters(@Query("teamId") String teamId, @Query("memberType") String memberCategory);

        @POST("/team/member/custom/params/save")
        @FormUrlEncoded
        Call<CommonResponse> saveCustomParameters(@FieldMap Map<String, String> params);
    }

    public interface MemberMessageStatusService {
        @GET("/message/conversation/info")
        Call<MemberMessageStatusResponse> getConversationInfo(@Query("messageId") String messageId, @Query("mcId") String mcId);
    }

    public interface MemberDetailService {
        /**
         * No leading slash, so this resolves under the base URL's path, like reinviteMember.
         */
        @GET("team/member/view")
        Call<MemberDetailResponse> getMemberView(@Query("teamId") String teamId, @Query("memberId") String memberId);

        @POST("team/member/reinvite")
        @FormUrlEncoded
        Call<CommonResponse> reinviteMember(@Field("memberId") String memberId, @Field("teamId") String teamId);
    }

    public interface AppConfigApi {
        @GET("/config")
        Call<AppPropertyResponse> getConfig();
    }

    public interface AdsSettingsApi {
        @GET("/account/settings/ads")
        Call<AdsOnOffResponse> getAdsSettings();

        /**
         * Reads and writes the ads setting on the same path, told apart by GET and POST.
         */
        @POST("/account/settings/ads")
        Call<CommonResponse> updateAdsSettings(@Body AdsSettingsRequest status);
    }

    public interface AppUpdatesApi {
        @GET("/message/app/updates")
        Call<AppVersionCheckResponse> getAppUpdates();
    }

    public interface TimezoneApi {
        @GET("/timezones")
        Call<TimezoneListResponse> getTimezones();
    }
}
